/*
 * Feeds server lines straight to connections that loggedIn has set up as past login, and checks
 * the fields each line fills. Commands such as answerOffer land in the sender's outgoing queue,
 * which sent() reads.
 */
package com.telbeza.chess.fics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telbeza.chess.fics.connection.ChessConnection;
import com.telbeza.chess.fics.connection.ChessConnectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the connections read the servers' lines by: style-12 boards, seeks, offers, results, datagrams. */
@RunWith(RobolectricTestRunner.class)
public class ServerLineTest {
	/**
	 * A style-12 board after 1.e4 in game 42, black to move: 3 0 gives the 180-second gameTime,
	 * and white's remaining 179 becomes the move time of e4.
	 */
	static final String BOARD = "<12> rnbqkbnr pppppppp -------- -------- ----P--- -------- PPPP-PPP RNBQKBNR B 4 1 1 1 1 0 42 Alice GuestTEST -1 3 0 39 39 179 180 1 P/e2-e4 (0:00) e4 0";

	/** A connection past its login, whose commands stay in its sender's queue. */
	static <T extends ServerConnection> T loggedIn(T c) {
		// State 4 and the username are what these tests treat as a finished login, with GuestTEST
		// as the client's own name.
		c.responseBuffer = new StringBuffer();
		c.username = "GuestTEST";
		c.connectionState = 4;
		c.sender = new ChessConnection("localhost", 1, false, new ChessConnectionListener() {
			@Override
			public void onLine(String line) {
			}

			@Override
			public void onDisconnected() {
			}
		});
		return c;
	}

	static List<String> sent(ServerConnection c) {
		// Copied while holding sender.lock, the lock ChessConnectionTest also takes to add
		// commands.
		synchronized (c.sender.lock) {
			return new ArrayList<>(c.sender.outgoing);
		}
	}

	static String dg(String fields) {
		// Wraps the fields in the delimiters of one ICC datagram, as it would arrive on a line.
		return "\u0019(" + fields + "\u0019)";
	}

	@Test
	public void style12BoardsOfEveryLengthGiveThePositionAndTheResultLineTheScore() {
		for (String tail : new String[] { "", " 1", " 1 0" }) {
			FicsConnection c = loggedIn(new FicsConnection());
			c.onLine(BOARD + tail);
			assertEquals(5, c.connectionState);
			// The FEN comes from the eight rank strings, side B, the pawn-push file 4 (e, so en
			// passant e3) and the four castling flags.
			assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", c.fen);
			assertEquals("Alice", c.whiteName);
			assertEquals(-1, c.relation);
			assertEquals(180, c.gameTime);
			assertEquals("e4", c.moveStrings[0]);
			assertEquals(179, c.moveTimes[0]);
			assertEquals(1, c.moveCount);
			assertTrue(c.lastMoveBits != 0);
		}
		FicsConnection c = loggedIn(new FicsConnection());
		c.onLine(BOARD + " 1 0");
		c.onLine("{Game 42 (Alice vs. GuestTEST) GuestTEST resigns} 1-0");
		// The board took the state from 4 to 5; the result line takes it to 6, splitting the
		// braced reason from the score.
		assertEquals(6, c.connectionState);
		assertEquals("1-0", c.gameResult);
		assertEquals("GuestTEST resigns", c.gameResultDetail);
	}

	@Test
	public void ficsSeeksAreKeptByTheirNumberAndOffersAnsweredByTheirs() {
		FicsConnection c = loggedIn(new FicsConnection());
		c.onLine("<s> 7 w=Alice ti=00 rt=1500  t=3 i=0 r=u tp=blitz c=? rr=0-9999 a=t f=f");
		c.onLine("<s> 8 w=BobBot ti=02 rt=1800E t=5 i=2 r=r tp=standard c=W rr=1000-2000 a=f f=t");
		c.onLine("<s> 9 w=Zed ti=00 rt=1500 t=3 i=0 r=u tp=crazyhouse c=? rr=0-9999 a=t f=f");
		// The crazyhouse seek 9 is not kept; the others stay in arrival order.
		assertEquals(Arrays.asList(7, 8), new ArrayList<>(c.seeks.keySet()));
		assertEquals("BobBot", c.seeks.get(8).userName);
		c.onLine("<sr> 7");
		assertEquals(Arrays.asList(8), new ArrayList<>(c.seeks.keySet()));
		c.onLine("<pf> 3 w=Carol t=match p=Carol (1400) GuestTEST (----) unrated blitz 5 0");
		GameOffer offer = c.offers.get(3);
		assertEquals("Carol", offer.playerName);
		assertEquals("match", offer.type);
		c.answerOffer(offer, true);
		// The first number of a <pf> line is the offer id, so accepting offer 3 sends "accept 3".
		assertEquals("accept 3", sent(c).get(sent(c).size() - 1));
		c.onLine("<pf> 4 w=Carol t=draw p=#");
		c.onLine("<pr> 4");
		// The map is empty after <pr> 4, so answering offer 3 removed that offer as well.
		assertTrue(c.offers.isEmpty());
		c.onLine("<sc>");
		assertTrue(c.seeks.isEmpty());
	}

	@Test
	public void ficsListsGiveTheGameNumbers() {
		FicsConnection c = loggedIn(new FicsConnection());
		// The table lines up to the prompt are read as a game list: game 12, with 5 minutes from
		// "[ br  5   0]".
		c.sendCommand("games /b");
		for (String line : new String[] { "  12 1500 Alice       1600 Bob        [ br  5   0]   4:32 -  5:00 (39-39) W:  3",
				"  1 games displayed.", "fics% " })
			c.onLine(line);
		assertEquals("games", c.listType);
		assertEquals(12, (int) c.historyGames.get(0).number);
		assertEquals(5, (int) c.historyGames.get(0).minutes);
		for (String line : new String[] { "History for Alice:", "                  Opponent      Type          ECO End Date",
				"30: + 1625 W 1509 GuestXYZ      [ bu  2  12] B22 Res Mon Jan  5, 12:34 EST 2015", "fics% " })
			c.onLine(line);
		assertEquals("history", c.listType);
		GameSummary game = c.historyGames.get(0);
		assertEquals(30, (int) game.number);
		// No command precedes the history table; a "+" for a player shown as W gives 1-0.
		assertEquals("1-0", game.result);
		assertEquals(2, (int) game.minutes);
	}

	@Test
	public void iccDatagramsFillSeeksOffersEventsAndErrors() {
		ChessClubConnection c = loggedIn(new ChessClubConnection());
		c.onLine(dg("0 GuestTEST {}"));
		c.onLine(dg("50 12 Alice {} 1500 2 0 Blitz 5 0 1 -1 0 9999 1 0 {}"));
		c.onLine(dg("50 13 Dave {} 1650 0 0 Blitz 3 0 0 -1 0 9999 1 0 {}"));
		assertEquals(Arrays.asList(12, 13), new ArrayList<>(c.seeks.keySet()));
		c.onLine(dg("51 12"));
		assertEquals(Arrays.asList(13), new ArrayList<>(c.seeks.keySet()));

		c.onLine(dg("29 Alice 1500 {} GuestTEST 0 {} 0 blitz 0 0 0 0 0 0 5 0 -1"));
		GameOffer match = c.offers.values().iterator().next();
		// The offer from datagram 29 is answered by the challenger's name and leaves the map when
		// accepted.
		c.answerOffer(match, true);
		assertEquals(Arrays.asList("accept Alice"), sent(c));
		assertTrue(c.offers.isEmpty());

		c.onLine(BOARD.replace(" -1 3 0", " 1 3 0"));
		c.whiteName = "GuestTEST";
		c.onLine(dg("21 42 0 1 0 0 0 0 0 0"));
		c.onLine(dg("21 42 0 0 0 0 0 1 0 0"));
		c.onLine(dg("21 42 0 0 0 0 0 0 0 2"));
		// Three datagram-21 lines, each setting a different field, give three offers, and the
		// plain board after them clears them.
		assertEquals(3, c.offers.size());
		c.onLine(BOARD);
		assertTrue(c.offers.isEmpty());

		c.onLine(dg("103 2 0 {Training swiss} {tell TD join 2} {} {tell TD info 2}"));
		c.onLine(dg("103 1 1 {5 0 blitz arena} {} {observe Alice} {tell TD info 1} {Join?}"));
		// Datagram 103 lists an event under its first field, with the first braced text as
		// description; 104 drops it.
		assertEquals("5 0 blitz arena", c.tourneys.get(1).description);
		c.onLine(dg("104 2"));
		assertEquals(Arrays.asList(1), new ArrayList<>(c.tourneys.keySet()));

		c.onLine(dg("154 1 2 3 {observe @1} {No such game.} 6 42"));
		// In datagram 154 the "@1" of the failed command is filled from the trailing 42, and the
		// next braced text is the error.
		assertEquals("observe 42", c.lastCommand);
		assertEquals("No such game.", c.errorMessage);
	}
}
