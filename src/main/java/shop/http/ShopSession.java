/*
 * Stores the shop's session cookies in SharedPreferences, encrypted with an AES-GCM key kept in
 * the Android Keystore, and attaches them to HTTPS requests against one fixed host. It also
 * fetches JSON replies and size-capped board images. Other constructors reuse the same three
 * Object fields for unrelated roles: a Flutter accessibility bridge, a keyboard dispatcher that
 * redispatches unhandled keys, per-activity window layout tracking, and a message channel with a
 * codec. Each method casts the fields to whatever its constructor stored, so calling a method on
 * an instance built for another role throws ClassCastException. For the shop role, call
 * loadSession first; requestJson then attaches cookies, saves Set-Cookie changes and keeps the
 * latest "csrf" value for the next POST.
 */
package shop.http;

import app.shop.task.LoginRequiredException;
import bridge.JsCall;
import channel.CallCodec;
import channel.ChannelHandler;
import channel.DefaultCodec;
import channel.MessageReply;
import channel.MessageSender;
import channel.PayloadCodec;
import channel.ReplyAdapter;
import engine.EngineMessenger;
import layout.WindowLayout;
import messaging.KeyChannel;
import callback.ResultCallback;
import tracking.LayoutCallback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import kotlin.jvm.internal.Intrinsics;

import kr.anilabs.kuji.shop.ShopActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
    상점 세션 쿠키의 암호화 저장과 요청에 붙이기, 그리고 상점 JSON 요청
 **/

public final class ShopSession {
  /**
   * Each request URL is this prefix plus the caller's path, and POSTs also send it as the Origin
   * header.
   */
  private static final String BASE = "https://shop.example";
  /**
   * matches() must cover the whole path. The station id allows letters, digits and hyphens, the
   * board id allows lowercase hex and hyphens, and the image name must be exactly 64 lowercase hex
   * characters, so query strings or extra segments are rejected.
   */
  private static final Pattern BOARD_IMAGE_PATH = Pattern.compile(
      "/stations/[a-zA-Z0-9-]+/boards/[a-f0-9-]+/image/[a-f0-9]{64}");
  /**
   * Only these names are restored by loadSession and accepted from Set-Cookie headers;
   * attachCookies sends whatever the map holds.
   */
  private static final List<String> COOKIE_NAMES = Arrays.asList("sessionid", "csrftoken");
  private static final String KEYSTORE_ALIAS = "kuji-shop-session";
  private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
  /**
   * JSON bodies above 2,000,000 bytes make requestJson throw instead of returning.
   */
  private static final int MAX_RESPONSE_BYTES = 2_000_000;
  /**
   * Equals 12 × 1,048,576 bytes; a larger image download makes loadBoardImage return null.
   */
  private static final int MAX_IMAGE_BYTES = 12_582_912;
  /**
   * A 4000×4000 image (16,000,000 pixels) passes, while 4001×4000 is rejected.
   */
  private static final int MAX_IMAGE_PIXELS = 16_000_000;
  /**
   * Longest side allowed after power-of-two subsampling.
   */
  private static final int MAX_IMAGE_SIDE = 1_700;

  /**
   * Holds SharedPreferences for the shop role, a MessageSender for channel instances, a
   * KeyResponder array for the keyboard role, a WindowBackend for layout tracking, or the inner
   * channel session for accessibility.
   */
  public final Object store;
  /**
   * Holds the cookie HashMap, channel name, FlutterJNI, redispatch set or ReentrantLock, depending
   * on the constructor.
   */
  public Object cookies;
  /**
   * Holds the latest CSRF string, the codec, the KeyboardHost or the per-activity layout map,
   * depending on the constructor.
   */
  public Object csrfToken;

  /**
   * Used for channel instances, where store must be a MessageSender, second the channel name and
   * third a CallCodec or PayloadCodec.
   */
  public ShopSession(Object first, Object second, Object third) {
    store = first;
    cookies = second;
    csrfToken = third;
  }

  /**
   * Starts with an empty cookie map and a null CSRF token; loadSession must be called to restore
   * saved cookies.
   */
  public ShopSession(ShopActivity context) {
    cookies = new HashMap<>();
    store = context.getSharedPreferences("shop", Context.MODE_PRIVATE);
  }

  /**
   * Wraps the "flutter/accessibility" channel in an inner three-argument session with DefaultCodec
   * and registers a handler on it. The JNI handle stored in cookies is what both
   * sendSemanticsAction methods cast and call.
   */
  public ShopSession(EngineMessenger messenger, FlutterJNI jni) {
    ChannelAdapter callback = new ChannelAdapter(5, this);
    store = new ShopSession(messenger, "flutter/accessibility", DefaultCodec.INSTANCE);
    messenger.setHandler("flutter/accessibility", new JsCall(11, store, callback));
    this.cookies = jni;
  }

  /**
   * The set in cookies records events being redispatched by applyKeyToEditor. Every event passed
   * to handleKeyEvent goes to both responders in store.
   */
  public ShopSession(KeyboardHost host) {
    cookies = new HashSet<>();
    csrfToken = host;
    store = new KeyResponder[]{new RawKeyResponder(host.getBinaryMessenger()), new JsCall(new KeyChannel(host.getBinaryMessenger()))};
    new ChannelAdapter(host.getBinaryMessenger()).handler = this;
  }

  /**
   * Sets only store, to an empty concurrent queue; cookies and csrfToken stay null.
   */
  public ShopSession() {
    this.store = new ConcurrentLinkedQueue();
  }

  /**
   * The lock guards the WeakHashMap of the last layout per activity. Its weak keys do not keep
   * activities alive.
   */
  public ShopSession(io.flutter.plugin.platform.WindowBackend platform) {
    this.store = platform;
    cookies = new ReentrantLock();
    csrfToken = new WeakHashMap<>();
  }

  /**
   * Loading with null initialises the Keystore. The AES-GCM key is generated only when the alias
   * is absent, so later calls return the same key. Because the spec supplies no IV, encrypt mode
   * lets the cipher choose one, and saveSession reads it back with getIV.
   */
  public static SecretKey getSessionKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    var keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
    keyStore.load(null);
    if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
      var generator = KeyGenerator.getInstance("AES", KEYSTORE_PROVIDER);
      generator.init(new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
  }

  /**
   * The stored value has the form "ivBase64.ciphertextBase64". An empty value returns with the map
   * unchanged. A changed ciphertext fails GCM tag checking in doFinal and throws a
   * BadPaddingException subtype. Entries are added with put and never cleared, so cookies already
   * in the map stay unless a saved name replaces them.
   */
  public synchronized void loadSession() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    var encryptedB64 = ((SharedPreferences) store).getString("session", "");
    if (encryptedB64.isEmpty()) return;
    var parts = encryptedB64.split("\\.");
    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The tag length (128 bits) must match the one the ciphertext was sealed with, or decryption
    // fails.
    cipher.init(Cipher.DECRYPT_MODE, getSessionKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
    var json = new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)), StandardCharsets.UTF_8));
    for (var name: COOKIE_NAMES) if (json.has(name)) ((HashMap<String, String>) cookies).put(name, json.getString(name));
  }

  /**
   * Not synchronized itself; storeCookies calls it while holding the instance lock. An empty map
   * is saved as an encrypted "{}", not as an empty string, so loadSession still decrypts it and
   * restores nothing.
   */
  public void saveSession() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    var json = new JSONObject((HashMap<String, String>) cookies);
    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, getSessionKey());
    // NO_WRAP keeps the Base64 text free of line breaks, and "." cannot occur in Base64, so
    // splitting on the dot recovers both parts.
    var encryptedB64 = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    // commit() writes synchronously and returns false on failure, which is turned into an
    // IOException.
    if (!((SharedPreferences) store).edit().putString("session", encryptedB64).commit()) throw new IOException("구매 세션을 저장할 수 없습니다.");
  }

  /**
   * Returns null for a non-200 status, a non-image content type, an oversized download or rejected
   * dimensions. It throws IOException for a malformed path or a network error.
   */
  public Bitmap loadBoardImage(String path) throws IOException {
    if (!BOARD_IMAGE_PATH.matcher(path).matches()) throw new IOException("잘못된 이미지 경로");
    var connection = (HttpsURLConnection) URI.create(BASE + path).toURL().openConnection();
    // A 3xx reply is not followed and ends in the null return below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(6_000);
    connection.setReadTimeout(8_000);
    try {
      // Must run before getResponseCode, which sends the request; after that, request headers can
      // no longer be set.
      attachCookies(connection);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          || connection.getContentType() == null
          || !connection.getContentType().startsWith("image/")) return null;
      try (var input = connection.getInputStream()) {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The check runs before writing. For example, with 12,580,000 bytes buffered and 8,192
          // more read, the total of 12,588,192 exceeds 12,582,912, so the method returns null.
          if (output.size() + read > MAX_IMAGE_BYTES) return null;
          output.write(buffer, 0, read);
        }
        var encoded = output.toByteArray();
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
        // allocated; data that cannot be decoded leaves outWidth at -1.
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        // The long cast keeps width × height from overflowing int for large declared sizes.
        if (bounds.outWidth < 1 || (long) bounds.outWidth * bounds.outHeight > MAX_IMAGE_PIXELS) return null;
        // Halve the decoded size until the longer side fits.
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > MAX_IMAGE_SIDE) bounds.inSampleSize *= 2;
        // For a 3000×2000 image, 3000/1 exceeds 1700, so inSampleSize becomes 2; 3000/2 = 1500
        // fits, so the image decodes at about 1500×1000.
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
      }
    } finally {
      // Runs on every exit, including the early null returns.
      connection.disconnect();
    }
  }

  /**
   * Joins "name=value" pairs with "; " in HashMap iteration order and sends no Cookie header when
   * the map is empty. Sharing the instance lock with loadSession and storeCookies keeps the map
   * from changing while it is read.
   */
  public synchronized void attachCookies(HttpsURLConnection connection) {
    var values = new ArrayList<String>();
    for (var entry: ((HashMap<String, String>) cookies).entrySet()) values.add(entry.getKey() + "=" + entry.getValue());
    if (!values.isEmpty()) connection.setRequestProperty("Cookie", String.join("; ", values));
  }

  /**
   * Scans every header whose name equals "Set-Cookie" ignoring case; the status line's null key
   * fails that check. A tracked cookie with an empty value or Max-Age 0 is removed, and any other
   * value replaces the stored one. Only when a tracked name appeared is the encrypted blob saved
   * again.
   */
  public synchronized void storeCookies(HttpsURLConnection connection) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    var changed = false;
    var cookieMap = (HashMap<String, String>) cookies;
    for (var header: connection.getHeaderFields().entrySet()) {
      if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
      for (var value: header.getValue()) {
        // HttpCookie.parse throws IllegalArgumentException on a malformed header, which propagates
        // out of requestJson.
        for (var cookie: HttpCookie.parse(value)) {
          if (!COOKIE_NAMES.contains(cookie.getName())) continue;
          if (cookie.getValue().isEmpty() || cookie.getMaxAge() == 0) cookieMap.remove(cookie.getName());
          else cookieMap.put(cookie.getName(), cookie.getValue());
          changed = true;
        }
      }
    }
    if (changed) saveSession();
  }
  /**
   * Sends a GET when body is null and a POST otherwise, and returns the parsed object only for
   * status 200. Non-200 replies still update cookies and the CSRF token before the method throws.
   */
  public JSONObject requestJson(String path, String body, String contentType)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    // For example, "orders" and "//orders" both throw before any connection is opened.
    if (!path.startsWith("/") || path.startsWith("//")) {
      throw new IOException("잘못된 상점 경로");
    }
    var connection = (HttpsURLConnection) URI.create(BASE + path).toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(12_000);
    var responseCode = -1;
    // Prefixes are tested in order, so "/stations/a/boards" gives "station". The log line records
    // only this family and the status code, not the path.
    var family = path.startsWith("/member/account/") ? "account"
        : path.startsWith("/member/login/") ? "login"
        : path.startsWith("/stations/") ? "station" : "shop";
    try {
      attachCookies(connection);
      connection.setRequestProperty("Accept", "application/json");
      // A POST also sends Origin and the stored CSRF token. That token comes from the last JSON
      // "csrf" field, not from the csrftoken cookie.
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Origin", BASE);
        connection.setRequestProperty("X-CSRFToken", (String) csrfToken);
        try (var output = connection.getOutputStream()) {
          output.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      responseCode = connection.getResponseCode();
      // Runs before the body is read, so error replies update the session too, and a failure to
      // save here throws before the body is read.
      storeCookies(connection);
      if (responseCode >= 400) Log.i("KujiShop", "HTTP " + responseCode + " (" + family + ")");
      // For status 400 or higher, HttpURLConnection exposes the body only through the error
      // stream, which can be null.
      try (var input = responseCode >= 400
          ? connection.getErrorStream() : connection.getInputStream()) {
        if (input == null) throw new IOException("상점 응답 " + responseCode);
        var output = new ByteArrayOutputStream();
        var buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Unlike the image loader, exceeding the cap throws instead of returning null.
          if (output.size() + read > MAX_RESPONSE_BYTES) throw new IOException("상점 응답 크기 오류");
          output.write(buffer, 0, read);
        }
        // The body must be a JSON object; otherwise a JSONException is thrown, even for error
        // statuses, before the status checks below.
        var json = new JSONObject(output.toString("UTF-8"));
        if (json.has("csrf")) csrfToken = json.getString("csrf");
        // A 401 without loginRequired set to true falls through to the generic IOException.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && json.optBoolean("loginRequired")) {
          throw new LoginRequiredException();
        }
        // Any other status, such as 201, throws with the body's "error" text or the default
        // message.
        if (responseCode != HttpURLConnection.HTTP_OK) {
          throw new IOException(json.optString("error", "상점 응답 " + responseCode));
        }
        return json;
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Requires the WindowBackend constructor. The compare-and-store runs under the lock, and
   * matching callbacks are notified after it is released. A layout equal to the one stored for
   * that activity returns without notifying anyone.
   */
  public void onWindowLayoutChanged(Activity activity, WindowLayout newLayout){
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(newLayout, "newLayout");
    ReentrantLock reentrantLock = (ReentrantLock) this.cookies;
    reentrantLock.lock();
    try {
      // When there is no entry, get returns null and newLayout.equals(null) is false, so an
      // activity's first layout is always stored and delivered.
      if (newLayout.equals(((WeakHashMap) this.csrfToken).get(activity))) {
        return;
      }
      ((WeakHashMap) this.csrfToken).put(activity, newLayout);
    } finally {
      reentrantLock.unlock();
    }
    Iterator<LayoutCallback> it = ((io.flutter.plugin.platform.WindowBackend) this.store).layoutCallbacks.callbacks.iterator();
    while (it.hasNext()) {
      LayoutCallback callback = it.next();
      // Each callback registered for this activity records the layout before its consumer receives
      // it.
      if (callback.activity.equals(activity)) {
        callback.lastLayout = newLayout;
        callback.consumer.accept(newLayout);
      }
    }
  }

  /**
   * Requires the keyboard constructor. Returns true once the event is handed to responders or
   * applied directly; redispatched events return false so the system keeps routing them.
   */
  public boolean handleKeyEvent(KeyEvent keyEvent) {
    KeyResponder[] responders = (KeyResponder[]) this.store;
    Set set = (Set) this.cookies;
    // Events re-sent by applyKeyToEditor come back here and are skipped.
    if (set.remove(keyEvent)) {
      return false;
    }
    if (responders.length > 0) {
      // All responders reply through the same PendingKeyEvent for this event.
      PendingKeyEvent pending = new PendingKeyEvent(this, keyEvent);
      for (int i = 0; i < responders.length; i++) {
        responders[i].handleEvent(keyEvent, new ResponderReply(pending));
      }

      return true;
    } else {
      applyKeyToEditor(keyEvent);
      return true;
    }
  }

  /**
   * Requires the accessibility constructor, whose cookies field holds the FlutterJNI handle.
   */
  public void sendSemanticsAction(int nodeId, io.flutter.view.AccessibilityBridge.Action action) {
    ((FlutterJNI) this.cookies).dispatchSemanticsAction(nodeId, action);
  }

  /**
   * Same as sendSemanticsAction, with an extra argument passed through to the engine.
   */
  public void sendSemanticsActionWithArgs(int nodeId, io.flutter.view.AccessibilityBridge.Action action, Serializable serializable){
    ((FlutterJNI) this.cookies).dispatchSemanticsAction(nodeId, action, serializable);
  }

  /**
   * Tries to apply the key directly to Flutter's active input connection. If that does not handle
   * it, the key is redispatched from the root view. If the host is null, the event is neither
   * edited nor redispatched.
   */
  public void applyKeyToEditor(KeyEvent keyEvent){

    Set set = (Set) this.cookies;
    KeyboardHost host = (KeyboardHost) this.csrfToken;

    if (host != null) {
      // The host must also be a HostView, or this cast throws.
      HostView view = (HostView) host;
      io.flutter.plugin.editing.TextInputPlugin textInput = view.textInput;
      boolean remove = true;
      boolean handled;

      // With no IME accepting text or no input connection, the key is left unhandled and
      // redispatched.
      if (!textInput.inputMethod.isAcceptingText() || textInput.lastInputConnection == null) {
        handled = false;
      } else {
        io.flutter.plugin.editing.InputConnectionAdaptor connection = textInput.lastInputConnection;
        SpannableStringBuilder editable = connection.editable;
        // Only ACTION_DOWN edits text.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
          handled = false;
        } else {
          // The D-pad keys move the caret. Shift extends the selection.
          if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            // The first argument is true for left and up and false for right and down; the
            // connection's return value decides whether the key counts as handled.
            handled = connection.handleHorizontalMovement(true, keyEvent.isShiftPressed());
          } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            handled = connection.handleHorizontalMovement(false, keyEvent.isShiftPressed());
          } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            handled = connection.handleVerticalMovement(true, keyEvent.isShiftPressed());
          } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            handled = connection.handleVerticalMovement(false, keyEvent.isShiftPressed());
          } else if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)
                && (connection.editorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
            // Enter or numpad Enter runs the IME action only when the multi-line flag is clear. The
            // mask keeps just the action id.
            connection.performEditorAction(connection.editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION);
            // In a multi-line field, Enter skips this branch and reaches the character branch
            // below.
            handled = true;
          } else {
            // Both values are -1 when the text has no selection, and getUnicodeChar returns 0 for
            // keys with no printable character; either case leaves the key unhandled.
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            int unicodeChar = keyEvent.getUnicodeChar();
            if (selectionStart < 0 || selectionEnd < 0 || unicodeChar == 0) {
              handled = false;
            } else {
              // A selection can run backwards. For start 7 and end 3, characters 3 to 7 are
              // deleted, the character is inserted at 3, and the caret lands at 4.
              int min = Math.min(selectionStart, selectionEnd);
              int max = Math.max(selectionStart, selectionEnd);
              // The batch groups the delete, insert and caret move into one edit.
              connection.beginBatchEdit();
              if (min != max) {
                editable.delete(min, max);
              }
              editable.insert(min, String.valueOf((char) unicodeChar));
              connection.setSelection(min + 1, min + 1);
              connection.endBatchEdit();
              handled = true;
            }
          }
        }
      }

      if (handled) {
        remove = false;
      } else {
        // Added before dispatch so that when the event re-enters handleKeyEvent, that method finds
        // it, removes it and returns false.
        set.add(keyEvent);
        view.getRootView().dispatchKeyEvent(keyEvent);
        // Returns true only if handleKeyEvent never saw the event. Removing it here also stops the
        // set from growing.
        remove = set.remove(keyEvent);
      }

      if (remove) {
        Log.w("KeyboardManager", "A redispatched key event was consumed before reaching KeyboardManager");
      }
    }

  }

  /**
   * Requires a channel instance with a CallCodec. The call is encoded and sent on the stored
   * channel name; a null callback sends without waiting for a reply.
   */
  public void sendChannelMessage(String method, Object arguments, ResultCallback callback){
    MessageSender messages = (MessageSender) this.store;
    String channel = (String) this.cookies;
    CallCodec codec = (CallCodec) this.csrfToken;

    messages.send(channel, codec.encodeCall(new JsCall(method, arguments, 12, false)), callback == null ? null : new ReplyAdapter(1, this, callback));
  }

  /**
   * Same as sendChannelMessage, but encodes an arbitrary message with a PayloadCodec.
   */
  public void sendEncodedMessage(Serializable message, MessageReply callback){
    MessageSender messages = (MessageSender) this.store;
    String channel = (String) this.cookies;
    PayloadCodec codec = (PayloadCodec) this.csrfToken;

    messages.send(channel, codec.encode(message), callback == null ? null : new ReplyAdapter(0, this, callback));
  }
  /**
   * Registers the handler, wrapped in a JsCall, for the stored channel name on the messenger.
   */
  public void setMessageHandler(ChannelHandler handler){
    ((MessageSender) this.store).setHandler((String) this.cookies, new JsCall(13, this, handler));
  }
}
