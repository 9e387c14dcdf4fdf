/*
 * Parses a PGN game with escaped quotes, comments, a NAG, nested variations and a rest-of-line
 * comment, replays it, writes it back and parses the result again. Also checks that malformed text
 * never throws and how PgnReader splits a file into numbered pieces.
 */
package com.chess.engine.pgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chess.core.ChessPosition;
import com.chess.core.PgnWriter;
import com.telbeza.chess.gamelist.MoveNavigator;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class PgnTest {
	static final String GAME = "[Event \"Club \\\"A\\\"\"]\n[White \"Ann\"]\n[Black \"Bob\"]\n[Result \"1-0\"]\n"
			+ "[WhiteElo \"2100\"]\n[BlackElo \"n/a\"]\n\n1.e4 {best by test} e5 2. Nf3 $1 (2. f4 exf4 (2... d5)) Nc6\n"
			+ "3.Bb5 a6?! ; a comment\n4. Bxc6 dxc6 5. O-O 1-0\n";

	static int moveCount(PgnGame g) {
		int n = 0;
		for (GameNode node : g.moves.nodes)
			if (node instanceof MoveNode) n++;
		return n;
	}

	@Test
	public void parsedGameReplaysAndWritesBackTheSameGame() {
		PgnGame g = PgnParser.parse(GAME);
		assertEquals("Club \"A\"", g.event);
		assertEquals("Ann", g.white);
		assertEquals(Integer.valueOf(2100), g.whiteElo);
		// A non-numeric Elo such as n/a becomes null.
		assertNull(g.blackElo);
		assertNull(g.fen);
		// The nine main-line moves are the only MoveNodes among the 13 top-level nodes; the
		// variations' moves are not top-level nodes.
		assertEquals(9, moveCount(g));
		assertEquals(13, g.moves.nodes.size());
		ChessPosition p = new ChessPosition();
		assertEquals(13, MoveNavigator.replayAllMoves(p, g));
		assertEquals("r1bqkbnr/1pp2ppp/p1p5/4p3/4P3/5N2/PPPP1PPP/RNBQ1RK1 b kq - 1 5", p.getFen());

		// Written from the replayed position, the game comes back as nine plain move nodes, each
		// matching getMoveSan.
		PgnGame back = PgnParser.parse(PgnWriter.write(p, "Ann", "Bob", null, "1-0"));
		assertEquals("Bob", back.black);
		assertEquals("1-0", back.result);
		assertEquals(9, back.moves.nodes.size());
		for (int i = 0; i < 9; i++)
			assertEquals(((MoveNode) back.moves.nodeAt(i)).move, p.getMoveSan(i));

		p.setFen("4k3/8/8/8/8/8/4P3/4K3 b - - 0 7", null);
		p.setMoves("e8d7 e2e4");
		String text = PgnWriter.write(p, null, null, "x", null);
		// From a FEN with black to move, numbering starts at 7... and a null result is written as
		// *.
		assertTrue(text, text.contains("[FEN \"4k3/8/8/8/8/8/4P3/4K3 b - - 0 7\"]") && text.endsWith("7... Kd7 8. e4 *\n"));
		ChessPosition q = new ChessPosition();
		MoveNavigator.replayAllMoves(q, PgnParser.parse(text));
		assertEquals(p.getFen(), q.getFen());
	}

	@Test
	public void parserNeverThrowsAndKeepsTagsNonNull() {
		// Null, empty and broken inputs must each give a game whose tag strings are all non-null.
		for (String text : new String[] {null, "", "\n", "garbage ((( {", "[Event \"x\"", "1. e4 ) } e5 $", "[White \"unterminated]"}) {
			PgnGame g = PgnParser.parse(text);
			assertNotNull(g.white + g.black + g.event + g.site + g.date + g.round + g.result);
			assertNotNull(g.white.toLowerCase());
		}
		// With false, the tags are read and no moves are parsed.
		PgnGame headers = PgnParser.parsePgn(GAME, false);
		assertEquals("Bob", headers.black);
		assertEquals(0, headers.moves.nodes.size());
	}

	static String read(String text, int index) throws IOException {
		return PgnReader.read(new ByteArrayInputStream(text.getBytes()), index);
	}

	@Test
	public void readerSplitsGamesAsTheGameListCountsThem() throws IOException {
		String text = "\ufeffsome preamble\n[Event \"1\"]\n1. e4 *\n\n[Event \"2\"]\n1. d4 *\n";
		// Index 0 is the text before the first tag, without the leading byte-order mark; past the
		// last game the reader returns null.
		assertEquals("some preamble\n", read(text, 0));
		assertEquals("1", PgnParser.parse(read(text, 1)).event);
		assertEquals("[Event \"2\"]\n1. d4 *\n", read(text, 2));
		assertNull(read(text, 3));
		assertEquals("[Event \"2\"]\n1. d4 *\n", read("\ufeff[Event \"1\"]\n\n[Event \"2\"]\n1. d4 *\n", 1));
	}
}
