/*
 * call is the shared helper for BridgeTest and ChannelTest. It sends through
 * ShopSession.sendChannelMessage and then pumps Robolectric's main looper until an outcome
 * arrives, so answers posted to the main thread are delivered inside the test. launch builds its
 * arguments the way the Dart side passes them: a JSON object becomes a map of strings, and any
 * other text stays a string.
 */
package kr.anilabs.kuji.shop;

import static org.robolectric.Shadows.shadowOf;

import callback.ResultCallback;
import shop.http.ShopSession;
import stubs.AndroidKeyStore;
import stubs.ShopServer;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts ShopActivity under Robolectric with the stand-ins of stubs/host, sends the bridge call given
 * as -Dmethod and -Darguments (a JSON object or a string) on "kuji/shop" as the Dart side would, and
 * prints the answer. Run it with: mvn -B test -Dtest=ShopLauncher -Dmethod=... -Darguments=...
 */
@RunWith(RobolectricTestRunner.class)
public class ShopLauncher {
    /** Starts the shop's server and the device's key store once for this JVM. */
    public static void startHost() throws Exception {
        // The AndroidKeyStore provider serves as a once-only flag: after it is installed, later
        // calls return without starting ShopServer again.
        if (Security.getProvider("AndroidKeyStore") != null) return;
        Security.addProvider(new AndroidKeyStore());
        // Every HttpsURLConnection made after this uses the socket factory from ShopServer.start's
        // result, which is how requests reach that server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ShopServer.start().getSocketFactory());
    }

    /** Sends one call on the channel and returns [success, result], [error, code, message] or [notImplemented]. */
    public static List<Object> call(ShopSession channel, String method, Object arguments) throws InterruptedException {
        var answer = new ArrayList<Object>();
        channel.sendChannelMessage(method, arguments, new ResultCallback() {
            @Override
            public void success(Object result) {
                answer.addAll(Arrays.asList("success", result));
            }

            @Override
            public void error(String code, String message, Object details) {
                // details is dropped, so an error answer always has three slots.
                answer.addAll(Arrays.asList("error", code, message));
            }

            @Override
            public void notImplemented() {
                answer.add("notImplemented");
            }
        });
        // Polls every 5 ms for up to 30 seconds and idles the main looper on each pass so that
        // tasks posted there run. If nothing arrives, the empty list is returned instead of
        // failing.
        for (long end = System.currentTimeMillis() + 30_000; answer.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    @Test
    public void launch() throws Exception {
        startHost();
        var activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        String method = System.getProperty("method", "request");
        String text = System.getProperty("arguments", "");
        Object arguments = text;
        if (text.startsWith("{")) {
            var json = new JSONObject(text);
            var map = new HashMap<String, String>();
            for (var keys = json.keys(); keys.hasNext(); ) {
                var key = keys.next();
                // Values are flattened to strings, and a JSON null stays a Java null. For example,
                // {"path":"/x/","body":null} gives path /x/ and body null.
                map.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
            arguments = map;
        }
        // Prints the method, the raw argument text, an arrow and the answer list.
        System.out.println(method + " " + text + " -> " + call(activity.bridge, method, arguments));
    }
}
