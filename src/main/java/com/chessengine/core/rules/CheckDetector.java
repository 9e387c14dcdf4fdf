package com.chessengine.core.rules;

import com.chess.core.ChessPosition;
import com.chessengine.core.bitboard.SquareBits;

/** Attack tests on a position's bitboards. */
public final class CheckDetector {
	/** Whether the king of the side to move is attacked; false when that side has no king. */
	public static boolean isCheck(ChessPosition p) {
		boolean white = p.isWhiteToMove();
		long k = p.kings & (white ? p.whites : p.blacks);
		return k != 0 && isAttacked(p, Long.numberOfTrailingZeros(k), !white);
	}

	/** Whether a piece of the given side attacks square s. */
	public static boolean isAttacked(ChessPosition p, int s, boolean byWhite) {
		long them = byWhite ? p.whites : p.blacks, occupied = p.whites | p.blacks;
		return (SquareBits.KNIGHT[s] & p.knights & them) != 0 || (SquareBits.KING[s] & p.kings & them) != 0
				|| (SquareBits.PAWN[byWhite ? 1 : 0][s] & p.pawns & them) != 0
				|| (SquareBits.bishopAttacks(s, occupied) & (p.bishops | p.queens) & them) != 0
				|| (SquareBits.rookAttacks(s, occupied) & (p.rooks | p.queens) & them) != 0;
	}
}
