/*
 * Runs Searcher on set positions and checks what it reports: a forced mate, infinite analysis
 * until stopped, opening book moves, and a limited-strength search. The listener feeds best moves
 * and info lines into blocking queues, so the test thread can wait with a timeout for a search
 * that runs on another thread.
 */
package com.chess.core.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.chess.core.ChessPosition;
import com.chess.core.MoveHelper;
import com.chess.core.SearchOptions;
import com.chess.core.book.BookReader;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SearcherTest {
	final LinkedBlockingQueue<Integer> moves = new LinkedBlockingQueue<>();
	final LinkedBlockingQueue<SearchInfo> infos = new LinkedBlockingQueue<>();

	Searcher searcher(SearchOptions options, String fen) {
		Searcher s = new Searcher(options);
		s.listener = new SearchListener() {
			@Override
			public void onInfo(SearchInfo info) {
				infos.add(info);
			}

			@Override
			public void onBestMove(int move) {
				moves.add(move);
			}
		};
		s.position.setFen(fen);
		return s;
	}

	@Test
	public void findsMateInTwo() throws InterruptedException {
		SearchOptions options = new SearchOptions();
		// A mate in two is three plies deep, so depth 4 reaches it.
		options.depth = 4;
		searcher(options, "r2qkb1r/pp2nppp/3p4/2pNN1B1/2BnP3/3P4/PPP2PPP/R2bK2R w KQkq - 1 1").search(new SearchLimits());
		assertEquals("d5f6", MoveHelper.intToMove(moves.poll(30, TimeUnit.SECONDS)));
		SearchInfo last = null;
		// Drains the queue so that last holds the final info reported.
		for (SearchInfo i; (i = infos.poll()) != null; ) last = i;
		assertTrue(last.isMate());
		assertEquals(2, last.mateIn());
		assertEquals("d5f6 g7f6 c4f7", last.pv);
	}

	@Test
	public void infiniteAnalysisReportsUntilStoppedAndNoMove() throws InterruptedException {
		SearchLimits limits = new SearchLimits();
		limits.infinite = true;
		Searcher s = searcher(new SearchOptions(), "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
		s.search(limits);
		SearchInfo info = infos.poll(30, TimeUnit.SECONDS);
		assertNotNull(info);
		// The line must be in coordinate notation, moves separated by single spaces.
		assertTrue(info.pv, info.pv.matches("([a-h][1-8]){2}( ([a-h][1-8]){2})*"));
		assertTrue(s.isRunning());
		s.stop();
		// isRunning is already false when stop returns, and an infinite search reports no best
		// move even once stopped.
		assertFalse(s.isRunning());
		assertTrue(moves.isEmpty());
	}

	@Test
	public void bookGivesLegalMovesForTheStartAndTheSearcherPlaysOne() throws InterruptedException {
		SearchOptions options = new SearchOptions();
		options.book = new BookReader("/book_small.bin");
		Searcher s = searcher(options, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
		int[] book = new int[256], legal = new int[256];
		int n = s.position.bookMoves(book), count = new ChessPosition().generateLegalMoves(legal);
		assertTrue(n > 1);
		String legalMoves = " ";
		for (int i = 0; i < count; i++) legalMoves += legal[i] + " ";
		// Values are padded with spaces on both sides so one value can't match inside a longer
		// one.
		for (int i = 0; i < n; i++) assertTrue(legalMoves.contains(" " + book[i] + " "));
		SearchLimits limits = new SearchLimits();
		limits.moveTime = 60000;
		s.search(limits);
		// A 60-second move time that ends within 5 seconds with no info lines shows the move came
		// from the book rather than from a search.
		Integer move = moves.poll(5, TimeUnit.SECONDS);
		assertTrue(legalMoves.contains(" " + move + " "));
		assertTrue(infos.isEmpty());
		// A missing book file yields no moves rather than an exception.
		assertEquals(0, new BookReader("/no_such_book.bin").moves(s.position, book, null));
	}

	@Test
	public void limitedStrengthStopsAtAShallowDepth() throws InterruptedException {
		SearchOptions options = new SearchOptions();
		options.limitStrength = true;
		options.elo = 800;
		// update derives the search settings from limitStrength and elo before the searcher is
		// built.
		options.update();
		SearchLimits limits = new SearchLimits();
		limits.moveTime = 60000;
		searcher(options, "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3").search(limits);
		assertNotNull(moves.poll(5, TimeUnit.SECONDS));
		// Only one info line is reported before the move, far inside the move time.
		assertEquals(1, infos.size());
	}
}
