/*
 * Builds the whole host in onCreate. The purchase session loads first, then the messenger, the
 * host view and the ShopSession wrappers that share that messenger. Every call arriving on
 * "kuji/shop" is handed to a ResourceFetchTask on a cached thread pool, so request work runs off
 * the thread that delivered the message. The task's ResultCallback outcome is turned into the list
 * envelope that ReplyAdapter reads on the calling side.
 */
package kr.anilabs.kuji.shop;

import app.shop.task.ResourceFetchTask;
import bridge.JsCall;
import callback.ResultCallback;
import channel.DefaultCodec;
import engine.EngineMessenger;
import shop.http.HostView;
import shop.http.ShopSession;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.WindowBackend;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's start: joins the shop session, the engine's channels, the keyboard, accessibility and
 * window layout parts, and answers the Dart side's calls on "kuji/shop".
 */
public class ShopActivity extends Activity {
    public ShopSession client;
    public EngineMessenger messenger;
    public HostView hostView;
    public ShopSession accessibility;
    public ShopSession windowLayout;
    public ShopSession bridge;
    /**
     * Cached pool: each pending call can get its own thread, and idle threads are reused.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new ShopSession(this);
        // A failure to load the stored session is only logged, so onCreate still goes on to build
        // the view and channels.
        try {
            client.loadSession();
        } catch (Exception e) {
            Log.w("KujiShop", "구매 세션을 불러올 수 없습니다.", e);
        }
        messenger = new EngineMessenger();
        // HostView exposes this messenger through getBinaryMessenger, so the keyboard channels and
        // the "kuji/shop" bridge share one handler table.
        hostView = new HostView(this, messenger);
        setContentView(hostView);
        // Focus is requested so that key events reach HostView.dispatchKeyEvent.
        hostView.requestFocus();
        accessibility = new ShopSession(messenger, new FlutterJNI());
        windowLayout = new ShopSession(new WindowBackend());
        // Callers on this channel must use the same codec, because both sides Java-serialize
        // through DefaultCodec.
        bridge = new ShopSession(messenger, "kuji/shop", DefaultCodec.INSTANCE);
        // The handler returns at once, and the reply is sent later, when the task reports through
        // the ResultCallback below.
        bridge.setMessageHandler((message, reply) -> executor.execute(new ResourceFetchTask(this, (JsCall) message, new ResultCallback() {
            @Override
            public void success(Object result) {
                // A success becomes a one-element list such as [result], which ReplyAdapter reads
                // as a success because of its size.
                reply.reply(Arrays.asList(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                // A three-element list: ReplyAdapter sees size 3 and calls error(code, message,
                // details).
                reply.reply(Arrays.asList(code, message, details));
            }

            @Override
            public void notImplemented() {
                // ReplyAdapter maps a null answer to notImplemented.
                reply.reply(null);
            }
        })));
    }
}
