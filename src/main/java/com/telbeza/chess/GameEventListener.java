package com.telbeza.chess;

/**
 * What GameController reports from the board screen. Only onMove carries a value; the other
 * callbacks have no arguments.
 */
public interface GameEventListener {
	/** The back button: one move back. */
	public void onBackward();

	/** A move played on the board. */
	public void onMove(int move);

	/** A long press on the back button: back to the start. */
	public void onToStart();

	/** The forward button: one move forward. */
	public void onForward();

	/** A long press on the forward button: on to the end. */
	public void onToEnd();

	/** The board's exit key (back or escape). */
	public void onExitKey();

	/** A tap on white's name. */
	public void onWhiteNameClick();

	/** A tap on black's name. */
	public void onBlackNameClick();
}
