/*
 * Callback that receives an integer event id plus an untyped payload.
 */
package com.telbeza.chess.fics;

public interface ChannelEventListener {
    public void onEvent(int _id, Object _messageObject);
}
