/*
 * Exercises the channel plumbing without the shop. Each test builds ShopSession wrappers over the
 * activity's messenger with DefaultCodec, registers a handler on one wrapper and sends from
 * another wrapper with the same name. EngineMessenger keeps handlers by name, so any session on
 * that name reaches the handler, and a name with no handler gets a null reply.
 */
package kr.anilabs.kuji.shop;

import static kr.anilabs.kuji.shop.ShopLauncher.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import bridge.JsCall;
import channel.DefaultCodec;
import shop.http.ShopSession;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.AccessibilityBridge.Action;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private ShopActivity activity;
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
    }

    /**
     * Makes a new wrapper on every call; the only link between wrappers is the channel name in the
     * shared messenger.
     */
    private ShopSession channel(String name) {
        return new ShopSession(activity.messenger, name, DefaultCodec.INSTANCE);
    }

    @Test
    public void methodCallsGetSuccessErrorOrNotImplemented() throws Exception {
        var received = new ArrayList<Object>();
        channel("test/calls").setMessageHandler((message, reply) -> {
            var call = (JsCall) message;
            received.add(call.method);
            switch (call.method) {
                // Replies use the envelope that ReplyAdapter reads: one element for success, code,
                // message and details for an error, and null for not implemented.
                case "add" -> reply.reply(Arrays.asList((Integer) call.argument("a") + (Integer) call.argument("b")));
                case "fail" -> reply.reply(Arrays.asList("bad", "no", 7));
                default -> reply.reply(null);
            }
        });
        var sender = channel("test/calls");
        // 2 + 3 gives [5], which is read as success 5. The arguments are a Map, so call.argument
        // can read a and b.
        assertEquals(List.of("success", 5), call(sender, "add", new HashMap<>(Map.of("a", 2, "b", 3))));
        // The details 7 reach error, but ShopLauncher.call drops them and leaves three slots.
        assertEquals(List.of("error", "bad", "no"), call(sender, "fail", null));
        assertEquals(List.of("notImplemented"), call(sender, "other", null));
        // A message sent without a callback still reaches the handler, as the received list shows.
        sender.sendChannelMessage("quiet", null, null);
        assertEquals(List.of("add", "fail", "other", "quiet"), received);
    }

    @Test
    public void encodedMessagesGoBothWays() throws Exception {
        channel("test/echo").setMessageHandler((message, reply) -> reply.reply(message + "!"));
        // The echo handler gets the decoded string, and its answer "hi!" is encoded back and
        // decoded again before it is added to answers.
        channel("test/echo").sendEncodedMessage("hi", answers::add);
        // test/none has no handler, so its reply is null at once.
        channel("test/none").sendEncodedMessage("hi", answers::add);
        assertEquals(Arrays.asList("hi!", null), answers);
        // The same silent channel turns a method call into notImplemented, because ReplyAdapter
        // maps a null answer to it.
        assertEquals(List.of("notImplemented"), call(channel("test/none"), "any", null));
    }

    @Test
    public void accessibilityAnswersNullAndHandsActionsToTheEngine() {
        // flutter/accessibility answers null even to a plain message.
        channel("flutter/accessibility").sendEncodedMessage("announce", answers::add);
        assertEquals(Arrays.asList((Object) null), answers);
        activity.accessibility.sendSemanticsAction(4, Action.TAP);
        activity.accessibility.sendSemanticsActionWithArgs(5, Action.SET_TEXT, "text");
        // The engine object in accessibility.cookies records each action as [id, action, args],
        // with null args for the form that takes no arguments.
        var actions = ((FlutterJNI) activity.accessibility.cookies).semanticsActions;
        assertArrayEquals(new Object[]{4, Action.TAP, null}, actions.get(0));
        assertArrayEquals(new Object[]{5, Action.SET_TEXT, "text"}, actions.get(1));
    }
}
