/*
 * Callback that receives one Android Message at a time.
 */
package com.telbeza.chess;

import android.os.Message;

public interface MessageCallback {
    public void onMessage(Message message);
}
