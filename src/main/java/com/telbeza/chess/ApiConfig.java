/*
 * Holds the app's display name and its HTTP and WebSocket server addresses, all as changeable
 * statics.
 */
package com.telbeza.chess;

public final class ApiConfig {
    public static String appName = "Acme Board";
    public static String apiUrl = "http://games.acme.example/api";
    public static String wsUrl = "ws://games.acme.example/api/ws";
}
