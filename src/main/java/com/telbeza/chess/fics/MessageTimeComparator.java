/*
 * Orders chat messages by time, newest first: times 200 and 100 compare so that 200 comes before
 * 100.
 */
package com.telbeza.chess.fics;

import java.util.Comparator;

public final class MessageTimeComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		ChatMessage i1 = (ChatMessage) arg0;
		ChatMessage i2 = (ChatMessage) arg1;
		return Long.valueOf(i2.time).compareTo(Long.valueOf(i1.time));
	}

}
