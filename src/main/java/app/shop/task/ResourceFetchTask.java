/*
 * Runs one bridge call on a worker thread and picks a branch from its method name: a JSON request,
 * a cached board image, or a Korean address lookup. Each handled branch sets a serializable
 * answer, which is posted to the UI thread in a ResultDeliveryTask with mode 0. Any exception is
 * posted with mode 1 instead. An unknown method posts an ErrorRunnable and returns early. The
 * activity supplies the client, the cache directory and the UI thread.
 */
package app.shop.task;

import bridge.JsCall;
import callback.ResultCallback;
import runner.ErrorRunnable;

import android.graphics.Bitmap;
import android.location.Geocoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import kr.anilabs.kuji.shop.ShopActivity;

// Handles a bridge call off the UI thread and posts the outcome back to the callback.
public final class ResourceFetchTask implements Runnable {
    public final ShopActivity activity;
    public final JsCall call;
    public final ResultCallback callback;

    public ResourceFetchTask(ShopActivity activity, JsCall call, ResultCallback callback) {
        this.activity = activity;
        this.call = call;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Serializable answer;
        try {
            switch (call.method) {
                case "request" -> answer = activity.client
                        .requestJson(call.argument("path"), call.argument("body"), call.argument("type")).toString();
                case "image" -> {
                    String value = (String) call.arguments;
                    // The whole path must match this shape, so its last segment, later used as the
                    // file name, is always 64 lowercase hex digits.
                    if (!value.matches("/stations/[a-zA-Z0-9-]+/boards/[a-f0-9-]+/image/[a-f0-9]{64}")) {
                        throw new IllegalArgumentException();
                    }
                    // Images are cached in the cache dir under the last path segment.
                    File file = new File(activity.getCacheDir(), value.substring(value.lastIndexOf('/') + 1) + ".webp");
                    if (!file.isFile()) {
                        var bitmap = activity.client.loadBoardImage(value);
                        if (bitmap == null) throw new IllegalStateException("이미지를 받을 수 없습니다.");
                        // The bitmap is first written to a uniquely named temp file and then
                        // renamed, so the cache name appears only once writing has finished.
                        var partFile = File.createTempFile("art", ".part", activity.getCacheDir());
                        try (var stream = new FileOutputStream(partFile)) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP, 90, stream);
                        } finally {
                            // Recycling in finally frees the bitmap's memory even when compression
                            // or the stream throws.
                            bitmap.recycle();
                        }
                        if (!partFile.renameTo(file)) partFile.delete();
                    }
                    answer = file.getAbsolutePath();
                }
                case "addresses" -> {
                    var result = new ArrayList<HashMap<String, String>>();
                    // The answer points at the list before it is filled, so the result is an empty
                    // list when nothing matches.
                    answer = result;
                    // noinspection deprecation
                    var addresses = new Geocoder(activity, Locale.KOREA).getFromLocationName((String) call.arguments, 12);
                    if (addresses != null) for (var address : addresses) {
                        // Only results coded KR that have a first address line are kept, and a
                        // missing postal code becomes an empty string.
                        if ("KR".equals(address.getCountryCode()) && address.getAddressLine(0) != null) {
                            var v = new HashMap<String, String>();
                            v.put("address", address.getAddressLine(0));
                            v.put("zip", address.getPostalCode() == null ? "" : address.getPostalCode());
                            result.add(v);
                        }
                    }
                }
                default -> {
                    // Unknown methods are answered as not implemented, with no result.
                    activity.runOnUiThread(new ErrorRunnable(4, callback));
                    return;
                }
            }
            // Only the three handled branches reach this line.
            activity.runOnUiThread(new ResultDeliveryTask(callback, answer, 0));
        } catch (Exception e) {
            // Failures from any branch, including the failed path check, are delivered with the
            // exception itself as the result.
            activity.runOnUiThread(new ResultDeliveryTask(callback, e, 1));
        }
    }
}
