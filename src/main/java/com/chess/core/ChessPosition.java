package com.chess.core;

import com.chessengine.core.bitboard.SquareBits;
import com.chessengine.core.rules.CheckDetector;

/**
 * A chess position and the moves that led to it from a FEN. Bit i of a bitboard is square i, with
 * h1 = 0, a1 = 7 and a8 = 63; moves are ints as MoveHelper packs them. Plies are absolute:
 * 2 * (fullmove - 1), plus 1 with black to move.
 */
public class ChessPosition {
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	static final int STATE = 10, CAPTURE = 1 << 16;
	static final int[] PROMOTED = {0, 0, 0, 0, 5, 2, 3, 4, 6};
	static final long LIGHT = 0xAA55AA55AA55AA55L;

	/** Writable bitboards; call update() after writing them. */
	public long whites, blacks, pawns, knights, bishops, rooks, queens, kings;
	/** The side to move is in check. */
	public boolean check;
	/** Nothing sets it: a king dropped on its own rook castles (GameController). */
	public boolean rookCastlingDisabled;
	/** The FEN the moves start from. */
	public String fen;
	/** Absolute plies of that FEN and of the current position. */
	public int startPly, endPly;

	boolean white;
	/** Castling rooks, one byte each (square + 1, or 0): white O-O, white O-O-O, black O-O, black O-O-O. */
	int castle;
	int ep, halfMoves;
	long key;
	/** For each move played: the state before it, the move and its SAN. */
	long[] states = new long[STATE * 128];
	int[] moves = new int[128];
	String[] sans = new String[128];

	public ChessPosition() {
		newGame();
	}

	public void newGame() {
		setFen(START, null);
	}

	/** Chess960 start position n (0 to 959, 518 is the standard one). */
	public void newChess960Game(int n) {
		char[] row = new char[8];
		row[n % 4 * 2 + 1] = 'B';
		row[n / 4 % 4 * 2] = 'B';
		place(row, 'Q', n / 16 % 6);
		int k = n / 96, a = 0;
		while (k >= 4 - a) k -= 4 - a++;
		place(row, 'N', a);
		place(row, 'N', a + k);
		for (char c : "RKR".toCharArray()) place(row, c, 0);
		String r = new String(row);
		setFen(r.toLowerCase() + "/pppppppp/8/8/8/8/PPPPPPPP/" + r + " w KQkq - 0 1", null);
	}

	static void place(char[] row, char piece, int emptyIndex) {
		for (int i = 0; i < 8; i++)
			if (row[i] == 0 && emptyIndex-- == 0) {
				row[i] = piece;
				return;
			}
	}

	public void setFen(String fen) {
		setFen(fen, null);
	}

	/**
	 * Sets the position and clears the moves; throws IllegalArgumentException on a malformed FEN.
	 * When the FEN's board and side to move are already shown, or lastMoveSan played from here
	 * leads to them, or taking the moves back to the FEN's ply does (a takeback), the moves before
	 * it stay (an online game's updates).
	 */
	public void setFen(String fen, String lastMoveSan) {
		String[] f = fen.trim().split("\\s+");
		if (lastMoveSan != null && f.length > 1) {
			String shown = f[0] + " " + f[1] + " ";
			if (!getFen().startsWith(shown) && goToMove(MoveHelper.toValue(this, lastMoveSan, true)) && !getFen().startsWith(shown))
				undo();
			if (!getFen().startsWith(shown) && f.length > 5)
				undoMove(2 * (Integer.parseInt(f[5]) - 1) + (f[1].equals("w") ? 0 : 1));
			if (getFen().startsWith(shown))
				return;
		}
		String[] rows = f[0].split("/");
		if (rows.length != 8 || f.length < 2 || !f[1].matches("[wb]")) throw new IllegalArgumentException(fen);
		long[] b = new long[8];
		for (int r = 0; r < 8; r++) {
			int file = 0;
			for (char c : rows[7 - r].toCharArray()) {
				int p = "PNBRQK".indexOf(Character.toUpperCase(c));
				if (c >= '1' && c <= '8') file += c - '0';
				else if (p < 0 || file > 7) throw new IllegalArgumentException(fen);
				else {
					long bit = 1L << (8 * r + 7 - file++);
					b[c < 'a' ? 0 : 1] |= bit;
					b[p + 2] |= bit;
				}
			}
			if (file != 8) throw new IllegalArgumentException(fen);
		}
		boolean w = f[1].equals("w");
		int c = 0, e = f.length > 3 && !f[3].equals("-") ? SquareBits.fromAlgebraic(f[3]) : -1;
		if (e < 0 && f.length > 3 && !f[3].equals("-")) throw new IllegalArgumentException(fen);
		String castling = f.length > 2 && !f[2].equals("-") ? f[2] : "";
		for (char ch : castling.toCharArray()) {
			boolean up = ch < 'a';
			long rank = up ? 0xFFL : 0xFFL << 56, own = b[up ? 0 : 1], king = b[7] & own & rank, rook = b[5] & own & rank;
			int k = Long.numberOfTrailingZeros(king), s;
			char u = Character.toUpperCase(ch);
			if (u == 'K') s = Long.numberOfTrailingZeros(rook & (king - 1));
			else if (u == 'Q') s = 63 - Long.numberOfLeadingZeros(rook & -(king << 1));
			else if (u >= 'A' && u <= 'H') s = (up ? 7 : 63) - (u - 'A');
			else throw new IllegalArgumentException(fen);
			if (king != 0 && s < 64 && s >= 0 && (rook >>> s & 1) != 0)
				c |= (s + 1) << 8 * ((up ? 0 : 2) + (s < k ? 0 : 1));
		}
		int half = f.length > 4 ? Integer.parseInt(f[4]) : 0, full = f.length > 5 ? Math.max(1, Integer.parseInt(f[5])) : 1;
		whites = b[0];
		blacks = b[1];
		pawns = b[2];
		knights = b[3];
		bishops = b[4];
		rooks = b[5];
		queens = b[6];
		kings = b[7];
		white = w;
		castle = c;
		ep = e;
		halfMoves = half;
		startPly = endPly = 2 * (full - 1) + (w ? 0 : 1);
		update();
		this.fen = getFen();
	}

	public String getFen() {
		StringBuilder s = new StringBuilder();
		for (int r = 7; r >= 0; r--) {
			int empty = 0;
			for (int f = 0; f < 8; f++) {
				char c = getPieceAt(1L << (8 * r + 7 - f));
				if (c == '.') empty++;
				else {
					if (empty > 0) s.append(empty);
					empty = 0;
					s.append(c);
				}
			}
			if (empty > 0) s.append(empty);
			if (r > 0) s.append('/');
		}
		s.append(white ? " w " : " b ");
		int length = s.length();
		for (int i = 0; i < 4; i++) {
			int r = rook(i);
			if (r < 0) continue;
			char c = (r & 7) == (i % 2 == 0 ? 0 : 7) ? "KQ".charAt(i % 2) : (char) ('A' + 7 - (r & 7));
			s.append(i < 2 ? c : Character.toLowerCase(c));
		}
		if (s.length() == length) s.append('-');
		return s.append(' ').append(ep < 0 ? "-" : SquareBits.toName(ep)).append(' ').append(halfMoves).append(' ')
				.append(endPly / 2 + 1).toString();
	}

	/** Recomputes the key, check and castling rights after the bitboards were written. */
	public void update() {
		for (int i = 0; i < 4; i++) {
			int r = rook(i);
			long own = i < 2 ? whites : blacks, king = kings & own & (i < 2 ? 0xFFL : 0xFFL << 56);
			if (r >= 0 && ((rooks & own) >>> r & 1) == 0 || king == 0 || (r < Long.numberOfTrailingZeros(king)) != (i % 2 == 0))
				castle &= ~(0xFF << 8 * i);
		}
		long k = white ? Zobrist.R[780] : 0;
		for (long b = whites | blacks; b != 0; b &= b - 1) {
			int s = Long.numberOfTrailingZeros(b);
			k ^= pieceKey(pieceAt(1L << s), (whites >>> s & 1) != 0, s);
		}
		key = k ^ castleKey() ^ epKey();
		check = CheckDetector.isCheck(this);
	}

	/** 'PNBRQK' for white, 'pnbrqk' for black, '.' for an empty square. */
	public char getPieceAt(long squareBit) {
		int p = pieceAt(squareBit);
		return p == 0 ? '.' : ((whites & squareBit) != 0 ? "PNBRQK" : "pnbrqk").charAt(p - 1);
	}

	int pieceAt(long b) {
		return (pawns & b) != 0 ? 1 : (knights & b) != 0 ? 2 : (bishops & b) != 0 ? 3 : (rooks & b) != 0 ? 4
				: (queens & b) != 0 ? 5 : (kings & b) != 0 ? 6 : 0;
	}

	public boolean isWhiteToMove() {
		return white;
	}

	public boolean isCheck() {
		return check;
	}

	public long getWhites() {
		return whites;
	}

	public long getBlacks() {
		return blacks;
	}

	/** The Polyglot key of the position. */
	public long getKey() {
		return key;
	}

	int rook(int slot) {
		return (castle >>> 8 * slot & 0xFF) - 1;
	}

	static long pieceKey(int piece, boolean white, int s) {
		return Zobrist.R[128 * (piece - 1) + (white ? 64 : 0) + (s ^ 7)];
	}

	long castleKey() {
		long k = 0;
		for (int i = 0; i < 4; i++)
			if (rook(i) >= 0) k ^= Zobrist.R[768 + i];
		return k;
	}

	/** Polyglot counts the en passant file only when a pawn of the side to move can take. */
	long epKey() {
		return ep >= 0 && (SquareBits.PAWN[white ? 1 : 0][ep] & pawns & (white ? whites : blacks)) != 0
				? Zobrist.R[772 + 7 - (ep & 7)] : 0;
	}

	void toggle(int piece, long mask) {
		switch (piece) {
			case 1: pawns ^= mask; break;
			case 2: knights ^= mask; break;
			case 3: bishops ^= mask; break;
			case 4: rooks ^= mask; break;
			case 5: queens ^= mask; break;
			case 6: kings ^= mask; break;
		}
	}

	void push(int move) {
		int i = endPly++ - startPly, o = i * STATE;
		if (i >= moves.length) {
			moves = java.util.Arrays.copyOf(moves, 2 * i);
			sans = java.util.Arrays.copyOf(sans, 2 * i);
			states = java.util.Arrays.copyOf(states, 2 * i * STATE);
		}
		long[] s = states;
		s[o] = whites;
		s[o + 1] = blacks;
		s[o + 2] = pawns;
		s[o + 3] = knights;
		s[o + 4] = bishops;
		s[o + 5] = rooks;
		s[o + 6] = queens;
		s[o + 7] = kings;
		s[o + 8] = key;
		s[o + 9] = castle & 0xFFFFFFFFL | (long) (ep + 1) << 32 | (long) halfMoves << 40 | (check ? 1L << 62 : 0);
		moves[i] = move;
		key ^= epKey() ^ castleKey() ^ Zobrist.R[780];
		ep = -1;
		halfMoves++;
	}

	/** Plays a move without testing it, except that one leaving the mover's king attacked is taken back (false). */
	public boolean play(int m) {
		boolean w = white;
		push(m);
		int from = m >>> 6 & 63, to = m & 63, type = m >>> 17 & 15, p = pieceAt(1L << from);
		long fb = 1L << from, tb = 1L << to;
		if (type == 1 || type == 2) {
			int rd = type == 1 ? to + 1 : to - 1, rs = rook((w ? 0 : 2) + type - 1);
			if (rs < 0) rs = rd;
			kings ^= fb ^ tb;
			rooks ^= 1L << rs ^ 1L << rd;
			if (w) whites = whites & ~(fb | 1L << rs) | tb | 1L << rd;
			else blacks = blacks & ~(fb | 1L << rs) | tb | 1L << rd;
			key ^= pieceKey(6, w, from) ^ pieceKey(6, w, to) ^ pieceKey(4, w, rs) ^ pieceKey(4, w, rd);
		} else {
			int cs = type == 3 ? (w ? to - 8 : to + 8) : to;
			long cb = 1L << cs;
			if (((w ? blacks : whites) & cb) != 0) {
				int c = pieceAt(cb);
				toggle(c, cb);
				key ^= pieceKey(c, !w, cs);
				if (w) blacks ^= cb;
				else whites ^= cb;
				halfMoves = 0;
			}
			int np = type >= 4 ? PROMOTED[type] : p;
			toggle(p, fb);
			toggle(np, tb);
			key ^= pieceKey(p, w, from) ^ pieceKey(np, w, to);
			if (w) whites ^= fb | tb;
			else blacks ^= fb | tb;
			if (p == 1) {
				halfMoves = 0;
				if ((from ^ to) == 16) ep = (from + to) >> 1;
			}
		}
		for (int i = 0; i < 4; i++) {
			int r = rook(i);
			if (r == from || r == to || p == 6 && i < 2 == w) castle &= ~(0xFF << 8 * i);
		}
		white = !w;
		key ^= epKey() ^ castleKey();
		long k = kings & (w ? whites : blacks);
		if (k != 0 && CheckDetector.isAttacked(this, Long.numberOfTrailingZeros(k), !w)) {
			undo();
			return false;
		}
		check = CheckDetector.isCheck(this);
		return true;
	}

	/** Passes the move (for the searcher's null move). */
	public void playNull() {
		push(0);
		key ^= castleKey();
		halfMoves = 0;
		white = !white;
		check = false;
	}

	void undo() {
		int o = (--endPly - startPly) * STATE;
		long[] s = states;
		whites = s[o];
		blacks = s[o + 1];
		pawns = s[o + 2];
		knights = s[o + 3];
		bishops = s[o + 4];
		rooks = s[o + 5];
		queens = s[o + 6];
		kings = s[o + 7];
		key = s[o + 8];
		castle = (int) s[o + 9];
		ep = (int) (s[o + 9] >>> 32 & 0xFF) - 1;
		halfMoves = (int) (s[o + 9] >>> 40 & 0x3FFFFF);
		check = (s[o + 9] & 1L << 62) != 0;
		white = !white;
	}

	/** Takes back the last move; nothing at the start. */
	public void undoMove() {
		if (endPly > startPly) undo();
	}

	/** Takes back moves down to the given absolute ply. */
	public void undoMove(int ply) {
		while (endPly > ply && endPly > startPly) undo();
	}

	/** Pseudo-legal moves (only captures and promotions if captures is set) into buf; returns their count. */
	public int generateMoves(int[] buf, boolean captures) {
		boolean w = white;
		long us = w ? whites : blacks, them = w ? blacks : whites, occupied = us | them, target = captures ? them : ~us;
		int n = 0;
		for (long x = knights & us; x != 0; x &= x - 1) {
			int f = Long.numberOfTrailingZeros(x);
			n = add(buf, n, f, SquareBits.KNIGHT[f] & target, 2, them);
		}
		for (long x = bishops & us; x != 0; x &= x - 1) {
			int f = Long.numberOfTrailingZeros(x);
			n = add(buf, n, f, SquareBits.bishopAttacks(f, occupied) & target, 3, them);
		}
		for (long x = rooks & us; x != 0; x &= x - 1) {
			int f = Long.numberOfTrailingZeros(x);
			n = add(buf, n, f, SquareBits.rookAttacks(f, occupied) & target, 4, them);
		}
		for (long x = queens & us; x != 0; x &= x - 1) {
			int f = Long.numberOfTrailingZeros(x);
			n = add(buf, n, f, (SquareBits.rookAttacks(f, occupied) | SquareBits.bishopAttacks(f, occupied)) & target, 5, them);
		}
		for (long x = kings & us; x != 0; x &= x - 1) {
			int f = Long.numberOfTrailingZeros(x);
			n = add(buf, n, f, SquareBits.KING[f] & target, 6, them);
		}
		int up = w ? 8 : -8;
		for (long x = pawns & us; x != 0; x &= x - 1) {
			int f = Long.numberOfTrailingZeros(x), t = f + up;
			boolean last = w ? f >= 48 : f < 16;
			long attacks = SquareBits.PAWN[w ? 0 : 1][f];
			for (long c = attacks & them; c != 0; c &= c - 1)
				n = addPawn(buf, n, f, Long.numberOfTrailingZeros(c) | CAPTURE, last);
			if (ep >= 0 && (attacks >>> ep & 1) != 0) buf[n++] = ep | f << 6 | 1 << 12 | CAPTURE | 3 << 17;
			if ((occupied >>> t & 1) == 0 && (!captures || last)) {
				n = addPawn(buf, n, f, t, last);
				if (!captures && (w ? f < 16 : f >= 48) && (occupied >>> (t + up) & 1) == 0) buf[n++] = t + up | f << 6 | 1 << 12;
			}
		}
		long king = kings & us;
		for (int i = w ? 0 : 2; i < (w ? 2 : 4) && !captures && !check && king != 0; i++) {
			int rs = rook(i), ks = Long.numberOfTrailingZeros(king), kd = i % 2 == 0 ? (w ? 1 : 57) : (w ? 5 : 61);
			if (rs < 0) continue;
			long path = span(ks, kd), free = path | span(rs, i % 2 == 0 ? kd + 1 : kd - 1);
			boolean ok = (free & occupied & ~(king | 1L << rs)) == 0;
			for (long x = path & ~king; x != 0 && ok; x &= x - 1)
				ok = !CheckDetector.isAttacked(this, Long.numberOfTrailingZeros(x), !w);
			if (ok) buf[n++] = kd | ks << 6 | 6 << 12 | (1 + i % 2) << 17;
		}
		return n;
	}

	static long span(int a, int b) {
		return -1L >>> 63 - Math.max(a, b) & -1L << Math.min(a, b);
	}

	static int add(int[] buf, int n, int from, long targets, int piece, long them) {
		for (; targets != 0; targets &= targets - 1) {
			int s = Long.numberOfTrailingZeros(targets);
			buf[n++] = s | from << 6 | piece << 12 | ((them >>> s & 1) != 0 ? CAPTURE : 0);
		}
		return n;
	}

	static int addPawn(int[] buf, int n, int from, int to, boolean last) {
		int m = to | from << 6 | 1 << 12;
		if (!last) buf[n++] = m;
		else for (int type = 4; type < 8; type++) buf[n++] = m | type << 17;
		return n;
	}

	/** Legal moves into buf (256 entries); returns their count. */
	public int generateLegalMoves(int[] buf) {
		int[] all = new int[1024];
		int n = generateMoves(all, false), k = 0;
		for (int i = 0; i < n && k < buf.length; i++)
			if (play(all[i])) {
				undo();
				buf[k++] = all[i];
			}
		return k;
	}

	/** Plays a legal move and records it; false, with nothing changed, for 0 or an illegal move. */
	public boolean goToMove(int move) {
		int[] legal = new int[256];
		int n = generateLegalMoves(legal);
		for (int i = 0; i < n; i++)
			if (legal[i] == move) {
				String san = MoveHelper.toSan(this, move, legal, n);
				play(move);
				// The mate test may grow the history arrays, so the notation is computed first.
				if (check) san += generateLegalMoves(legal) == 0 ? "#" : "+";
				sans[endPly - startPly - 1] = san;
				return true;
			}
		return false;
	}

	/** Plays space-separated UCI moves from the current position. */
	public void setMoves(String uciMoves) {
		if (uciMoves == null) return;
		for (String m : uciMoves.trim().split("\\s+"))
			if (!m.isEmpty()) goToMove(MoveHelper.toValue(this, m, true));
	}

	/** The moves played since the FEN, as space-separated UCI moves. */
	public String getMoveList() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < endPly - startPly; i++)
			s.append(i > 0 ? " " : "").append(MoveHelper.intToMove(moves[i]));
		return s.toString();
	}

	/** The SAN of the move played at an absolute ply, or null. */
	public String getMoveSan(int ply) {
		return ply >= startPly && ply < endPly ? sans[ply - startPly] : null;
	}

	/** The last move played since the FEN, or 0. */
	public int getLastMove() {
		return endPly > startPly ? moves[endPly - startPly - 1] : 0;
	}

	/** Book moves of the position into buf; a position holds no book, the searcher's reads its own. */
	public int bookMoves(int[] buf) {
		return 0;
	}

	/** 1 white won, -1 black won, 99 drawn (stalemate, fifty moves, threefold, no mating material), 0 going on. */
	public int getResult() {
		if (generateLegalMoves(new int[256]) == 0) return check ? (white ? -1 : 1) : 99;
		if (halfMoves >= 100 || repetitions() >= 2 || (pawns | rooks | queens) == 0 && (Long.bitCount(knights | bishops) <= 1
				|| knights == 0 && ((bishops & LIGHT) == 0 || (bishops & ~LIGHT) == 0))) return 99;
		return 0;
	}

	int repetitions() {
		int n = 0;
		for (int i = endPly - startPly - 2; i >= 0 && i >= endPly - startPly - halfMoves; i -= 2)
			if (states[i * STATE + 8] == key) n++;
		return n;
	}

	/** Drawn by the fifty-move rule or by a repetition (for the searcher). */
	public boolean drawn() {
		return halfMoves >= 100 || repetitions() > 0;
	}
}
