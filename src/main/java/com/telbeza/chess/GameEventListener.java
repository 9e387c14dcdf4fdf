package com.telbeza.chess;

/**
 * Only onStatusChanged carries a value; the other callbacks have no arguments.
 */
public interface GameEventListener {
	public void onConnected();

	public void onStatusChanged(int status);

	public void onDisconnected();

	public void onGameStart();

	public void onGameEnd();

	public void onMoveMade();

	public void onClockTick();

	public void onError2();
}
