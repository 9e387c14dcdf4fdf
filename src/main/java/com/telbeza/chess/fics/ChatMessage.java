package com.telbeza.chess.fics;

/**
 * A stored message (the server's "messages" list): its number there, who sent it, its text, and
 * when it was sent (milliseconds).
 */
public final class ChatMessage {
    public long id;
    public String name, message;
    public long time;

    public ChatMessage(Long id, String name, String message, long time) {
        this.id = id;
        this.name = name;
        this.message = message;
        this.time = time;
    }
}
