package com.chess.core.search;

/** Limits of one search: until stopped, or for moveTime milliseconds (0: to the options' depth). */
public class SearchLimits {
	public boolean infinite;
	public int moveTime;
}
