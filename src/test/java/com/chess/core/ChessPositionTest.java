/*
 * Checks ChessPosition against known results: perft node counts, FEN reading and writing, hash
 * keys, move parsing from SAN and coordinate forms, and how a game ends. Positions come from
 * setFen or from replaying a space-separated coordinate move list through setMoves. They are read
 * back through getFen, getKey, getMoveSan and getResult. perft walks the tree with play and
 * undoMove, so each case also checks that undoing restores the exact FEN.
 */
package com.chess.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ChessPositionTest {
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	static ChessPosition at(String fen) {
		ChessPosition p = new ChessPosition();
		p.setFen(fen, null);
		return p;
	}

	static ChessPosition moves(ChessPosition p, String uci) {
		p.setMoves(uci);
		return p;
	}

	/**
	 * Depth must be at least 1, since at depth 1 the legal move count is returned in place of one
	 * more ply. The 256 slots exceed the legal move count of any chess position.
	 */
	static long perft(ChessPosition p, int depth) {
		int[] moves = new int[256];
		int n = p.generateLegalMoves(moves);
		if (depth == 1) return n;
		long count = 0;
		for (int i = 0; i < n; i++) {
			p.play(moves[i]);
			count += perft(p, depth - 1);
			p.undoMove();
		}
		return count;
	}

	@Test
	public void perftCountsMatchReference() {
		// Triples of FEN, depth and expected count; the last two FENs give castling rights as rook
		// files, so castling with rooks off the a and h files is counted too.
		String[] cases = {START, "4", "197281",
				"r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1", "3", "97862",
				"8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 0 1", "4", "43238",
				"r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1", "3", "9467",
				"rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ - 1 8", "3", "62379",
				"bbqnnrkr/pppppppp/8/8/8/8/PPPPPPPP/BBQNNRKR w KFkf - 0 1", "3", "9006",
				"2r1kr2/8/8/8/8/8/8/1R2K1R1 w GBfc - 0 1", "3", "11459"};
		for (int i = 0; i < cases.length; i += 3) {
			ChessPosition p = at(cases[i]);
			assertEquals(cases[i], Long.parseLong(cases[i + 2]), perft(p, Integer.parseInt(cases[i + 1])));
			assertEquals(cases[i], p.getFen());
		}
	}

	@Test
	public void fenRoundTripsAndMalformedFenThrows() {
		for (String fen : new String[] {START, "rnbqkbnr/ppp1p1pp/8/3pPp2/8/8/PPPP1PPP/RNBQKBNR w KQkq f6 0 3",
				"r3k2r/8/8/8/8/8/8/R3K2R b Kq - 12 40", "8/8/8/8/8/8/8/8 w - - 0 1", "bbqnnrkr/pppppppp/8/8/8/8/PPPPPPPP/BBQNNRKR w KFkf - 0 1"})
			assertEquals(fen, at(fen).getFen());
		// Castling rights with no king or rook to back them are dropped, and a fullmove number of
		// 0 is written as 1.
		assertEquals("8/8/8/8/8/8/8/8 w - - 0 1", at("8/8/8/8/8/8/8/8 w KQkq - 0 0").getFen());
		ChessPosition p = at(START);
		// Each bad FEN breaks one field: a missing rank, a nine-square rank, an unknown piece
		// letter, an unknown side to move, an off-board en passant square, a non-numeric halfmove
		// clock.
		for (String bad : new String[] {"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP w KQkq - 0 1", "rnbqkbnr/pppppppp/9/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1",
				"rnbqkbnr/ppppxppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR x - - 0 1",
				"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq e9 0 1", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - a 1"}) {
			try {
				p.setFen(bad, null);
				fail(bad);
			} catch (IllegalArgumentException expected) {
				// A rejected FEN leaves the earlier position untouched.
				assertEquals(START, p.getFen());
			}
		}
		// Chess960 number 518 gives the standard setup and 0 the bishops-first one.
		p.newChess960Game(518);
		assertEquals(START, p.fen);
		p.newChess960Game(0);
		assertEquals("bbqnnrkr/pppppppp/8/8/8/8/PPPPPPPP/BBQNNRKR w KFkf - 0 1", p.getFen());
	}

	@Test
	public void keysFollowPolyglot() {
		ChessPosition p = at(START);
		assertEquals(0x463b96181691fc9cL, p.getKey());
		moves(p, "e2e4 d7d5 e4e5 f7f5");
		assertEquals(0x22a48b5a8e47ff78L, p.getKey());
		moves(p, "e1e2 e8f7");
		assertEquals(0x00fdd303c946bdd9L, p.getKey());
		// Taking back to two plies past the start leaves the position after e2e4 d7d5; its last
		// move is parsed in the position after e2e4, where d5 is legal.
		p.undoMove(p.startPly + 2);
		assertEquals(0x0756b94461c50fb0L, p.getKey());
		assertEquals("e2e4 d7d5", p.getMoveList());
		assertEquals(MoveHelper.toValue(moves(at(START), "e2e4"), "d5", true), p.getLastMove());
	}

	@Test
	public void parsesCastlingPromotionEnPassantAndAmbiguousMoves() {
		ChessPosition p = at("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
		// SAN, the king's two-square step and the king-takes-rook form e1h1 all give the same
		// castle, which prints as the two-square step.
		int castle = MoveHelper.build(3, 1, 6, false, 1);
		assertEquals(castle, MoveHelper.toValue(p, "O-O", true));
		assertEquals(castle, MoveHelper.toValue(p, "e1g1", true));
		assertEquals(castle, MoveHelper.toValue(p, "e1h1", true));
		assertEquals(MoveHelper.build(3, 5, 6, false, 2), MoveHelper.toValue(p, "O-O-O+", true));
		assertEquals("e1g1", MoveHelper.intToMove(castle));
		assertTrue(p.goToMove(castle));
		assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", p.getFen());
		assertEquals("O-O", p.getMoveSan(0));

		String chess960 = "4k3/8/8/8/8/8/8/R2K3R w AH - 0 1";
		p = at(chess960);
		// In Chess960 the king-takes-rook form is queenside castling and prints as O-O-O, while
		// d1c1 stays a plain king step; replaying getMoveList's output reaches the same FEN.
		int queenside = MoveHelper.toValue(p, "d1a1", true);
		assertEquals("O-O-O", MoveHelper.intToMove(queenside));
		assertNotEquals(queenside, MoveHelper.toValue(p, "d1c1", true));
		assertTrue(p.goToMove(queenside));
		assertEquals("4k3/8/8/8/8/8/8/2KR3R b - - 1 1", moves(at(chess960), p.getMoveList()).getFen());

		p = at("1r2k3/2P5/8/8/8/8/8/4K3 w - - 0 1");
		// A coordinate move to the last rank with no piece letter promotes to a queen.
		int queen = MoveHelper.toValue(p, "c7c8", true);
		assertTrue(MoveHelper.isPromotion(queen));
		assertEquals(queen, MoveHelper.toValue(p, "c8=Q", true));
		assertEquals(MoveHelper.toValue(p, "c7b8n", true), MoveHelper.toValue(p, "cxb8=N", true));
		assertTrue(MoveHelper.isCapture(MoveHelper.toValue(p, "cxb8=N", true)));
		assertEquals("c7c8q", MoveHelper.intToMove(queen));
		assertTrue(p.goToMove(queen));
		assertEquals("c8=Q+", p.getMoveSan(0));

		p = at("rnbqkbnr/ppp1p1pp/8/3pPp2/8/8/PPPP1PPP/RNBQKBNR w KQkq f6 0 3");
		int ep = MoveHelper.toValue(p, "exf6", true);
		assertEquals(ep, MoveHelper.toValue(p, "e5f6", true));
		assertTrue(MoveHelper.isCapture(ep) && p.goToMove(ep));
		assertEquals("rnbqkbnr/ppp1p1pp/5P2/3p4/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 3", p.getFen());

		p = at("4k3/8/8/R7/8/5N2/8/RN2K3 w - - 0 1");
		// Rooks on a1 and a5 both reach a3, so the rank digit picks one; knights on b1 and f3 both
		// reach d2, so the SAN adds the file.
		assertNotEquals(MoveHelper.toValue(p, "R1a3", true), MoveHelper.toValue(p, "R5a3", true));
		assertEquals(MoveHelper.toValue(p, "a1a3", true), MoveHelper.toValue(p, "R1a3", true));
		assertEquals(MoveHelper.toValue(p, "f3d2", true), MoveHelper.toValue(p, "Nfd2", true));
		assertTrue(p.goToMove(MoveHelper.toValue(p, "b1d2", true)));
		assertEquals("Nbd2", p.getMoveSan(0));
		// A move for the side not to move and the null move both parse as 0, which goToMove
		// refuses.
		assertEquals(0, MoveHelper.toValue(p, "e8e6", true));
		assertEquals(0, MoveHelper.toValue(p, "--", true));
		assertFalse(p.goToMove(0));
	}

	@Test
	public void detectsMateStalemateRepetitionAndDeadPositions() {
		ChessPosition p = moves(at(START), "f2f3 e7e5 g2g4 d8h4");
		assertTrue(p.isCheck());
		assertEquals(-1, p.getResult());
		assertEquals("Qh4#", p.getMoveSan(3));
		// The 128th ply's mate test grows the history: its notation must survive that.
		assertEquals("Qh4#", moves(at(START), "g1f3 g8f6 f3g1 f6g8 ".repeat(31) + "f2f3 e7e5 g2g4 d8h4").getMoveSan(127));
		// Each draw here gives 99: stalemate, threefold repetition, king and bishop against king,
		// and a halfmove clock of 100 even with a queen on the board; with knight and bishop mate
		// is still possible, so that position gives 0.
		assertEquals(99, at("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").getResult());
		// One round of knights out and back makes the start occur twice, still 0; a second round
		// makes it three times.
		p = moves(at(START), "g1f3 g8f6 f3g1 f6g8");
		assertEquals(0, p.getResult());
		assertEquals(99, moves(p, "g1f3 g8f6 f3g1 f6g8").getResult());
		assertEquals(99, at("8/8/8/4k3/8/8/8/4KB2 w - - 0 1").getResult());
		assertEquals(0, at("8/8/8/4k3/8/8/8/3NKB2 w - - 0 1").getResult());
		assertEquals(99, at("8/8/8/4k3/8/8/8/3QK3 w - - 100 80").getResult());
	}
}
