/*
 * Orders seeks by game time for the key "time" and by rating for "rating". Any other key,
 * including null, orders them by case-insensitive user name.
 */
package com.telbeza.chess.fics;

import java.util.Comparator;

public final class SeekComparator implements Comparator {

	String sortKey;
	boolean ascending;

	public SeekComparator(String sortKey, boolean ascending) {
		this.sortKey = sortKey;
		this.ascending = ascending;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		SeekInfo i1 = (SeekInfo) arg0;
		SeekInfo i2 = (SeekInfo) arg1;
		int result = 0;
		if ("time".equals(sortKey)) {
			// Descending just flips the sign: with ascending false, times 3 and 5 give -1 * -1 =
			// 1, so 5 sorts first.
			result = Integer.valueOf(i1.gameTime).compareTo(Integer.valueOf(i2.gameTime)) * (ascending ? 1 : -1);
		} else if ("rating".equals(sortKey)) {
			result = Integer.valueOf(i1.rating).compareTo(Integer.valueOf(i2.rating)) * (ascending ? 1 : -1);
		} else {
			result = i1.userName.toLowerCase().compareTo(i2.userName.toLowerCase()) * (ascending ? 1 : -1);
		}
		return result;
	}

}
