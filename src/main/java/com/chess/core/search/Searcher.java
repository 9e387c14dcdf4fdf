/*
 * Picks a move for position on a background thread. think first draws a weighted random book move;
 * failing that, it runs iterative deepening, calling search for each depth from 1. search recurses
 * through principal-variation alpha-beta with null moves, check extension and a transposition
 * table, and ends in quiesce. order and next rank moves using per-ply killers and from-to history,
 * and evaluate scores leaves from tapered piece-square tables.
 */
package com.chess.core.search;

import com.chess.core.ChessPosition;
import com.chess.core.MoveHelper;
import com.chess.core.SearchOptions;
import com.chess.core.book.BookReader;

import java.util.Random;

/**
 * The built-in engine: an alpha-beta search with iterative deepening, a transposition table and a
 * quiescence search, on its own thread. The position to search is set through position.
 */
public class Searcher {
	static final int MATE = 30000, INF = 32000, MAX_PLY = 100, TT_SIZE = 1 << 17;
	static final int[] VALUE = {0, 100, 320, 330, 500, 950, 0}, PHASE = {0, 0, 1, 1, 2, 4, 0};
	/** Piece-square values with the material, [middle game / end game][piece][square seen from white, a8 = 0]. */
	static final int[][][] PST = new int[2][7][64];

	static {
		// Index i has file f (0 = a) and rank r (0 = first rank); c is the distance from the
		// centre, 1 on d4 and 7 on a1, from (7 + 7) / 2.
		for (int i = 0; i < 64; i++) {
			int f = i & 7, r = 7 - (i >> 3), c = (Math.abs(2 * f - 7) + Math.abs(2 * r - 7)) / 2;
			// Rows are pawn to king, each {middle game, end game}. Pawns gain per rank advanced;
			// knights, bishops, queens and the end-game king gain towards the centre; rooks gain
			// on the seventh rank; the middle-game king prefers its back rank.
			int[][] v = {{}, {8 * r + ((f == 3 || f == 4) && (r == 3 || r == 4) ? 15 : 0), 15 * r},
					{24 - 7 * c, 24 - 7 * c}, {10 - 3 * c, 10 - 3 * c}, {(r == 6 ? 20 : 0) + (f == 3 || f == 4 ? 5 : 0), 0},
					{5 - 2 * c, 10 - 3 * c}, {r == 0 ? (f < 3 || f > 5 ? 20 : 0) : -15 * r, 20 - 8 * c}};
			for (int p = 1; p < 7; p++)
				for (int e = 0; e < 2; e++)
					PST[e][p][i] = v[p][e] + VALUE[p];
		}
	}

	public SearchListener listener;
	final SearchOptions options;
	/** The position to search; its book moves come from the options' book. */
	public final ChessPosition position = new ChessPosition() {
		@Override
		public int bookMoves(int[] buf) {
			return options.book == null ? 0 : options.book.moves(this, buf, null);
		}
	};
	final Object lock = new Object();
	final Random random = new Random();
	final long[] table = new long[2 * TT_SIZE];
	/**
	 * Each ply has its own move list, score list and principal-variation row, so recursive calls
	 * leave their callers' intact.
	 */
	final int[][] moves = new int[MAX_PLY][256], scores = new int[MAX_PLY][256], pv = new int[MAX_PLY + 1][MAX_PLY + 1];
	final int[] pvLength = new int[MAX_PLY + 1], history = new int[4096];
	final int[][] killers = new int[MAX_PLY][2];
	volatile Thread thread;
	volatile boolean stopped;
	boolean abort;
	long deadline, nodes, seed;
	int rootDepth, noise;

	public Searcher(SearchOptions options) {
		this.options = options;
	}

	public boolean isRunning() {
		Thread t = thread;
		return t != null && t.isAlive();
	}

	/** Starts searching position on a new thread and returns. */
	public void search(final SearchLimits limits) {
		stop();
		stopped = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				think(limits);
			}
		});
		thread.start();
	}

	/** Stops the search and waits for its thread; a stopped search reports no move. */
	public void stop() {
		Thread t = thread;
		if (t == null) return;
		synchronized (lock) {
			stopped = true;
		}
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void think(SearchLimits limits) {
		int[] buf = new int[256], weights = new int[256];
		BookReader book = options.book;
		// Book moves are skipped for an infinite search. Each weight counts one extra, so with
		// weights 3 and 0 the total is 5: r from 0 to 3 picks the first move, and r = 4 picks the
		// second.
		int n = limits.infinite || book == null ? 0 : book.moves(position, buf, weights), total = 0;
		for (int i = 0; i < n; i++) total += weights[i] + 1;
		if (n > 0) {
			int r = random.nextInt(total), i = 0;
			while ((r -= weights[i] + 1) >= 0) i++;
			report(buf[i]);
			return;
		}
		long start = System.currentTimeMillis();
		deadline = limits.infinite || limits.moveTime <= 0 ? Long.MAX_VALUE : start + limits.moveTime;
		// An infinite search goes to MAX_PLY - 1 regardless of the strength limit. A timed search
		// is capped by options.maxDepth, and an untimed one is also capped by options.depth.
		int maxDepth = limits.infinite ? MAX_PLY - 1 : Math.min(limits.moveTime > 0 ? MAX_PLY - 1 : Math.max(1, options.depth), options.maxDepth);
		abort = false;
		nodes = 0;
		noise = limits.infinite ? 0 : options.noise;
		seed = random.nextLong();
		java.util.Arrays.fill(history, 0);
		int best = 0;
		for (rootDepth = 1; rootDepth <= maxDepth && !abort; rootDepth++) {
			int score = search(rootDepth, -INF, INF, 0, false);
			if (pvLength[0] > 0) best = pv[0][0];
			if (abort) break;
			SearchInfo info = new SearchInfo();
			info.score = score;
			// Converts the score to moves to mate. A mate delivered at ply 1 reads MATE - 1 here,
			// giving (1 + 1) / 2 = 1; being mated after 2 plies reads 2 - MATE, giving -1.
			info.mate = score > MATE - MAX_PLY ? (MATE - score + 1) / 2 : score < MAX_PLY - MATE ? -(MATE + score) / 2 : 0;
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < pvLength[0]; i++) s.append(i > 0 ? " " : "").append(MoveHelper.intToMove(pv[0][i]));
			info.pv = s.toString();
			if (listener != null && pvLength[0] > 0) listener.onInfo(info);
			// The loop stops at a found mate or once half the time is spent. An untimed search's
			// deadline lies so far off that only a mate or maxDepth ends it.
			if (!limits.infinite && (info.mate > 0 || System.currentTimeMillis() - start > (deadline - start) / 2)) break;
		}
		if (!limits.infinite) report(best);
	}

	void report(int move) {
		// stopped is tested under lock, so once stop has set it, no onBestMove can begin.
		synchronized (lock) {
			if (!stopped && listener != null) listener.onBestMove(move);
		}
	}

	int search(int depth, int alpha, int beta, int ply, boolean nullMove) {
		ChessPosition p = position;
		pvLength[ply] = 0;
		// Draws score 0 only below the root, so the root still yields a move.
		if (ply > 0 && p.drawn()) return 0;
		boolean check = p.check;
		if (check) depth++;
		if (depth <= 0 || ply >= MAX_PLY - 1) return quiesce(alpha, beta, ply);
		if ((++nodes & 1023) == 0) checkTime();
		if (abort) return 0;
		long key = p.getKey();
		int slot = 2 * ((int) key & TT_SIZE - 1), hashMove = 0, alpha0 = alpha;
		if (table[slot] == key) {
			long e = table[slot + 1];
			// Entry layout: score in the high 32 bits, bound in bits 29-30 (0 exact, 1 lower, 2
			// upper), depth in bits 21-28, best move in bits 0-20. The slot comes from the key's
			// low 17 bits.
			int s = (int) (e >> 32), bound = (int) (e >>> 29 & 3);
			hashMove = (int) e & 0x1FFFFF;
			// Mate scores are stored relative to the node; this turns them back into distances
			// from the root.
			s = s > MATE - MAX_PLY ? s - ply : s < MAX_PLY - MATE ? s + ply : s;
			if (ply > 0 && (e >>> 21 & 0xFF) >= depth && (bound == 0 || bound == 1 && s >= beta || bound == 2 && s <= alpha))
				return s;
		}
		// Null move: if passing and searching three plies shallower still reaches beta, the node
		// is cut. It is skipped in check, right after a null move, and when only kings and pawns
		// remain.
		if (nullMove && !check && depth >= 3 && (p.knights | p.bishops | p.rooks | p.queens) != 0 && evaluate() >= beta) {
			p.playNull();
			int s = -search(depth - 3, -beta, 1 - beta, ply + 1, false);
			p.undoMove();
			if (abort) return 0;
			if (s >= beta) return beta;
		}
		int[] list = moves[ply];
		int n = order(p.generateMoves(list, false), ply, hashMove), legal = 0, best = -INF, bestMove = 0;
		for (int i = 0; i < n; i++) {
			int m = next(list, ply, i, n);
			if (!p.play(m)) continue;
			int s;
			// The first legal move gets the full window. Each later one gets a zero window, and is
			// re-searched only when it lands strictly inside the window.
			if (legal++ == 0) s = -search(depth - 1, -beta, -alpha, ply + 1, true);
			else {
				s = -search(depth - 1, -alpha - 1, -alpha, ply + 1, true);
				if (s > alpha && s < beta) s = -search(depth - 1, -beta, -alpha, ply + 1, true);
			}
			p.undoMove();
			if (abort) return 0;
			if (s > best) {
				best = s;
				bestMove = m;
				if (s > alpha) {
					alpha = s;
					pv[ply][0] = m;
					System.arraycopy(pv[ply + 1], 0, pv[ply], 1, pvLength[ply + 1]);
					pvLength[ply] = pvLength[ply + 1] + 1;
					if (s >= beta) {
						// A quiet move that causes a cutoff becomes a killer for this ply and adds
						// depth squared to its from-to history entry (the move's low 12 bits).
						if (!MoveHelper.isCapture(m)) {
							if (killers[ply][0] != m) {
								killers[ply][1] = killers[ply][0];
								killers[ply][0] = m;
							}
							history[m & 4095] += depth * depth;
						}
						break;
					}
				}
			}
		}
		// With no legal move, being mated scores ply - MATE, so a later mate is less bad;
		// stalemate scores 0.
		if (legal == 0) return check ? ply - MATE : 0;
		int stored = best > MATE - MAX_PLY ? best + ply : best < MAX_PLY - MATE ? best - ply : best;
		table[slot] = key;
		// The entry always overwrites the slot. Its bound is lower when best reached beta, exact
		// when it raised alpha, and upper otherwise.
		table[slot + 1] = (long) stored << 32 | (long) (best >= beta ? 1 : best > alpha0 ? 0 : 2) << 29 | (long) Math.min(depth, 255) << 21 | bestMove;
		return best;
	}

	int quiesce(int alpha, int beta, int ply) {
		pvLength[ply] = 0;
		if ((++nodes & 1023) == 0) checkTime();
		if (abort) return 0;
		int stand = evaluate();
		if (stand >= beta || ply >= MAX_PLY - 1) return stand;
		if (stand > alpha) alpha = stand;
		ChessPosition p = position;
		int[] list = moves[ply];
		int n = order(p.generateMoves(list, true), ply, 0);
		for (int i = 0; i < n; i++) {
			int m = next(list, ply, i, n);
			if (!p.play(m)) continue;
			int s = -quiesce(-beta, -alpha, ply + 1);
			p.undoMove();
			if (abort) return 0;
			if (s > alpha) {
				alpha = s;
				if (s >= beta) break;
			}
		}
		return alpha;
	}

	void checkTime() {
		// The deadline is ignored during iteration 1, so a timed search finishes depth 1 unless it
		// is stopped.
		if (stopped || rootDepth > 1 && System.currentTimeMillis() >= deadline) abort = true;
	}

	/** Scores the n moves of this ply for ordering: the hash move, captures by victim and attacker, killers, history. */
	int order(int n, int ply, int hashMove) {
		int[] list = moves[ply], score = scores[ply];
		for (int i = 0; i < n; i++) {
			int m = list[i], type = m >>> 17 & 15;
			// The hash move ranks first, then captures by most valuable victim less attacker (pawn
			// takes queen gives (1 << 20) + 64 - 1), then promotions, killers and history.
			score[i] = m == hashMove ? 1 << 30 : MoveHelper.isCapture(m)
					? (1 << 20) + 16 * "PNBRQK".indexOf(Character.toUpperCase(position.getPieceAt(1L << (m & 63)))) - (m >>> 12 & 15)
					: type >= 4 ? 1 << 19 : m == killers[ply][0] || m == killers[ply][1] ? 1 << 18 : history[m & 4095];
		}
		return n;
	}

	/** Moves the best-scored of the moves from i on to i and returns it. */
	int next(int[] list, int ply, int i, int n) {
		int[] score = scores[ply];
		int b = i;
		for (int j = i + 1; j < n; j++)
			if (score[j] > score[b]) b = j;
		int m = list[b], s = score[b];
		list[b] = list[i];
		score[b] = score[i];
		list[i] = m;
		score[i] = s;
		return m;
	}

	/** Material and piece squares, tapered by the pieces left, from the side to move's view. */
	int evaluate() {
		ChessPosition p = position;
		int mg = 0, eg = 0, phase = 0;
		for (int t = 1; t < 7; t++) {
			long board = t == 1 ? p.pawns : t == 2 ? p.knights : t == 3 ? p.bishops : t == 4 ? p.rooks : t == 5 ? p.queens : p.kings;
			for (long b = board & p.whites; b != 0; b &= b - 1) {
				// White's bit b becomes table square 63 - b, so a8 (63) maps to 0. Black's b ^ 7
				// mirrors the board vertically, so black reads the same tables from its own side.
				int s = 63 - Long.numberOfTrailingZeros(b);
				mg += PST[0][t][s];
				eg += PST[1][t][s];
				phase += PHASE[t];
			}
			for (long b = board & p.blacks; b != 0; b &= b - 1) {
				int s = Long.numberOfTrailingZeros(b) ^ 7;
				mg -= PST[0][t][s];
				eg -= PST[1][t][s];
				phase += PHASE[t];
			}
		}
		phase = Math.min(phase, 24);
		int score = (mg * phase + eg * (24 - phase)) / 24;
		// The offset ranges from -noise to noise and depends only on the key and this search's
		// seed, so a position gets the same score wherever the search meets it.
		if (noise > 0) score += (int) (((p.getKey() ^ seed) * 0x9E3779B97F4A7C15L >>> 33) % (2 * noise + 1)) - noise;
		return p.isWhiteToMove() ? score : -score;
	}
}
