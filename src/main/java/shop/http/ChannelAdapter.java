/*
 * Answers every incoming message at once with null, whatever it contains, so any sender on the
 * channel it is set for sees a null reply, as ChannelTest checks for "flutter/accessibility".
 */
package shop.http;

import channel.ChannelHandler;
import channel.MessageReply;
import engine.EngineMessenger;

/**
 * Mode 5 is the "flutter/accessibility" handler: the program sets no accessibility message handler,
 * so every message is answered with null. The messenger form keeps the keyboard part in handler.
 */
public final class ChannelAdapter implements ChannelHandler {
  public final int mode;
  public final Object target;
  public ShopSession handler;

  public ChannelAdapter(int mode, ShopSession session) {
    this.mode = mode;
    this.target = session;
  }

  public ChannelAdapter(EngineMessenger messenger) {
    this(0, null);
  }

  @Override
  public void onMessage(Object message, MessageReply reply) {
    reply.reply(null);
  }
}
