/*
 * Orders tournaments by ascending index, so index 2 sorts before index 5.
 */
package com.telbeza.chess.fics;

import java.util.Comparator;

public final class TourneyIndexComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		TourneyInfo i1 = (TourneyInfo) arg0;
		TourneyInfo i2 = (TourneyInfo) arg1;
		return Integer.valueOf(i1.index).compareTo(i2.index);
	}

}
