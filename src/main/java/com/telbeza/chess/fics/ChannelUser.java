/*
 * Mutable user record; a new one starts non-admin and registered.
 */
package com.telbeza.chess.fics;

public final class ChannelUser {
    public String handle, displayName, message;
    public Boolean isAdmin = false, isRegistered = true;
    public long lastActive;
}
