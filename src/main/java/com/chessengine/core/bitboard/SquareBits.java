package com.chessengine.core.bitboard;

/**
 * Squares and bitboards: bit i is square i, with h1 = 0, a1 = 7, h8 = 56 and a8 = 63. Also holds
 * the attack tables of the chess core.
 */
public final class SquareBits {
	/** Squares a knight or a king on square i attacks. */
	public static final long[] KNIGHT = new long[64], KING = new long[64];
	/** PAWN[0][i]: squares a white pawn on i attacks; PAWN[1][i]: those of a black pawn. */
	public static final long[][] PAWN = new long[2][64];
	/** Rays north, west, north-west, north-east (the index grows), then south, east, south-east, south-west. */
	static final long[][] RAY = new long[8][64];

	static {
		int[][] d = {{0, 1}, {-1, 0}, {-1, 1}, {1, 1}, {0, -1}, {1, 0}, {1, -1}, {-1, -1}};
		int[][] n = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
		for (int s = 0; s < 64; s++) {
			int f = 7 - (s & 7), r = s >> 3;
			for (int i = 0; i < 8; i++) {
				KNIGHT[s] |= bit(f + n[i][0], r + n[i][1]);
				KING[s] |= bit(f + d[i][0], r + d[i][1]);
				for (int k = 1; k < 8; k++)
					RAY[i][s] |= bit(f + k * d[i][0], r + k * d[i][1]);
			}
			PAWN[0][s] = bit(f - 1, r + 1) | bit(f + 1, r + 1);
			PAWN[1][s] = bit(f - 1, r - 1) | bit(f + 1, r - 1);
		}
	}

	static long bit(int file, int rank) {
		return file < 0 || file > 7 || rank < 0 || rank > 7 ? 0 : 1L << (8 * rank + 7 - file);
	}

	static long ray(int d, int s, long occupied) {
		long r = RAY[d][s], b = r & occupied;
		return b == 0 ? r : r ^ RAY[d][d < 4 ? Long.numberOfTrailingZeros(b) : 63 - Long.numberOfLeadingZeros(b)];
	}

	public static long rookAttacks(int s, long occupied) {
		return ray(0, s, occupied) | ray(1, s, occupied) | ray(4, s, occupied) | ray(5, s, occupied);
	}

	public static long bishopAttacks(int s, long occupied) {
		return ray(2, s, occupied) | ray(3, s, occupied) | ray(6, s, occupied) | ray(7, s, occupied);
	}

	/** The name of square index i, e.g. 11 gives "e2". */
	public static String toName(int i) {
		return "" + (char) ('h' - (i & 7)) + (char) ('1' + (i >> 3));
	}

	/** The name of the lowest square set in a bitboard. */
	public static String squareToString(long squareBit) {
		return toName(Long.numberOfTrailingZeros(squareBit));
	}

	/** The bit of square i, or 0 outside the board. */
	public static long fromIndex(int i) {
		return i >= 0 && i < 64 ? 1L << i : 0;
	}

	/** The index of a square name such as "e2", or -1. */
	public static int fromAlgebraic(String name) {
		if (name == null || name.length() != 2) return -1;
		int f = name.charAt(0) - 'a', r = name.charAt(1) - '1';
		return f < 0 || f > 7 || r < 0 || r > 7 ? -1 : 8 * r + 7 - f;
	}
}
