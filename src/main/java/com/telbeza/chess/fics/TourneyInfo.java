/*
 * Plain data for one tournament entry. Index and bitfield are boxed and may be null, which
 * toString prints as null.
 */
package com.telbeza.chess.fics;

public final class TourneyInfo {
	Integer index, bitfield;
	public String description;
	String joinCommand, watchCommand, infoCommand, confirmText;

	@Override
	public String toString() {
		return "TourneyInfo [index=" + index + ", bitfield=" + bitfield + ", description=" + description + ", joinCommand=" + joinCommand + ", watchCommand=" + watchCommand + ", infoCommand=" + infoCommand + ", confirmText=" + confirmText + "]";
	}
}
