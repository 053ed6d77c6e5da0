/*
 * Supplies the messenger that the keyboard part sends its key channels through; HostView
 * implements it.
 */
package shop.http;

import engine.EngineMessenger;

/**
 * The view whose key events the keyboard part takes.
 */
public interface KeyboardHost {
  EngineMessenger getBinaryMessenger();
}
