package com.chess.core;

import com.chessengine.core.bitboard.SquareBits;

/**
 * Moves as ints: to-square in bits 0-5, from-square in 6-11, the piece (1 pawn to 6 king) in 12-15,
 * a capture in bit 16 and the type in 17-20 (1 O-O, 2 O-O-O, 3 en passant, 4-8 promotion to
 * Q, N, B, R, K). 0 is no move.
 */
public final class MoveHelper {
	public static int build(int from, int to, int piece, boolean capture, int type) {
		return to | from << 6 | piece << 12 | (capture ? ChessPosition.CAPTURE : 0) | type << 17;
	}

	public static boolean isCapture(int move) {
		return (move & ChessPosition.CAPTURE) != 0;
	}

	public static boolean isPromotion(int move) {
		return (move >>> 17 & 15) >= 4;
	}

	/** The from-square as a bit. */
	public static long getFromSquare(int move) {
		return 1L << (move >>> 6 & 63);
	}

	/** UCI notation: "e2e4", "e7e8q"; castling as the king's move, "e1g1". */
	public static String intToMove(int move) {
		int type = move >>> 17 & 15;
		return SquareBits.toName(move >>> 6 & 63) + SquareBits.toName(move & 63) + (type >= 4 ? "qnbrk".charAt(type - 4) : "");
	}

	/** SAN as shown to the user, a line of moves or one; the English letters are kept. */
	public static String formatSan(String san) {
		return san;
	}

	/**
	 * The move written in UCI ("e2e4", "e7e8q", the king on its own rook for castling) or SAN ("Nbd7",
	 * "exd5", "e8=Q", "O-O") in position p, or 0. Without checkLegality a coordinate move that is not
	 * legal is built from the board.
	 */
	public static int toValue(ChessPosition p, String text, boolean checkLegality) {
		if (text == null) return 0;
		String s = text.trim().replaceAll("[+#!?]+$", "");
		int[] legal = new int[256];
		int n = p.generateLegalMoves(legal);
		if (s.matches("[a-h][1-8][a-h][1-8][qnbrk]?")) {
			int from = SquareBits.fromAlgebraic(s.substring(0, 2)), to = SquareBits.fromAlgebraic(s.substring(2, 4));
			int type = s.length() > 4 ? 4 + "qnbrk".indexOf(s.charAt(4)) : 0;
			long own = p.white ? p.whites : p.blacks;
			boolean onRook = ((p.kings & own) >>> from & 1) != 0 && ((p.rooks & own) >>> to & 1) != 0;
			for (int i = 0; i < n; i++) {
				int m = legal[i], t = m >>> 17 & 15;
				if ((m >>> 6 & 63) == from && ((m & 63) == to && (type == 0 ? t < 5 : t == type)
						|| onRook && t == (to < from ? 1 : 2)))
					return m;
			}
			if (checkLegality) return 0;
			int piece = p.pieceAt(1L << from);
			boolean capture = ((p.white ? p.blacks : p.whites) >>> to & 1) != 0;
			if (piece == 1 && type == 0 && (to > 55 || to < 8)) type = 4;
			if (piece == 6 && Math.abs(from - to) == 2) type = from > to ? 1 : 2;
			if (piece == 1 && !capture && (from - to) % 8 != 0) {
				type = 3;
				capture = true;
			}
			return build(from, to, piece, capture, type);
		}
		if (s.matches("[O0]-[O0](-[O0])?")) {
			for (int i = 0; i < n; i++)
				if ((legal[i] >>> 17 & 15) == (s.length() > 3 ? 2 : 1)) return legal[i];
			return 0;
		}
		s = s.replaceAll("[-x:=]", "");
		int promotion = 0, piece = 1;
		if (s.length() > 2 && Character.isDigit(s.charAt(s.length() - 2))) {
			promotion = "QNBRK".indexOf(Character.toUpperCase(s.charAt(s.length() - 1))) + 4;
			if (promotion >= 4) s = s.substring(0, s.length() - 1);
			else promotion = 0;
		}
		if (s.length() > 0 && "NBRQK".indexOf(s.charAt(0)) >= 0) {
			piece = 2 + "NBRQK".indexOf(s.charAt(0));
			s = s.substring(1);
		}
		if (s.length() < 2) return 0;
		int to = SquareBits.fromAlgebraic(s.substring(s.length() - 2));
		String from = s.substring(0, s.length() - 2);
		for (int i = 0; i < n; i++) {
			int m = legal[i], t = m >>> 17 & 15, f = m >>> 6 & 63;
			String name = SquareBits.toName(f);
			boolean match = (m & 63) == to && (m >>> 12 & 15) == piece && t != 1 && t != 2
					&& (promotion == 0 ? t < 5 : t == promotion);
			for (int k = 0; k < from.length() && match; k++)
				match = name.indexOf(from.charAt(k)) >= 0;
			if (match) return m;
		}
		return 0;
	}

	/** SAN of a legal move, without the check sign; legal holds the n legal moves of p. */
	static String toSan(ChessPosition p, int move, int[] legal, int n) {
		int from = move >>> 6 & 63, to = move & 63, type = move >>> 17 & 15, piece = move >>> 12 & 15;
		if (type == 1 || type == 2) return type == 1 ? "O-O" : "O-O-O";
		String name = SquareBits.toName(from);
		StringBuilder s = new StringBuilder();
		if (piece == 1) {
			if (isCapture(move)) s.append(name.charAt(0));
		} else {
			s.append("NBRQK".charAt(piece - 2));
			boolean other = false, file = false, rank = false;
			for (int i = 0; i < n; i++) {
				int m = legal[i], f = m >>> 6 & 63;
				if ((m & 63) == to && f != from && (m >>> 12 & 15) == piece && (m >>> 17 & 15) == 0) {
					other = true;
					file |= (f & 7) == (from & 7);
					rank |= f >> 3 == from >> 3;
				}
			}
			if (other) s.append(!file ? name.substring(0, 1) : !rank ? name.substring(1) : name);
		}
		if (isCapture(move)) s.append('x');
		s.append(SquareBits.toName(to));
		if (type >= 4) s.append('=').append("QNBRK".charAt(type - 4));
		return s.toString();
	}
}
