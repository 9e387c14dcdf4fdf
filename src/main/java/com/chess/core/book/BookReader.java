package com.chess.core.book;

import com.chess.core.ChessPosition;
import com.chess.core.MoveHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * A Polyglot opening book read from the class path: 16-byte big-endian entries (key, move, weight,
 * learn) sorted by key. A missing file gives no moves.
 */
public class BookReader {
	static final HashMap<String, ByteBuffer> books = new HashMap<>();
	final ByteBuffer data;

	public BookReader(String resource) {
		synchronized (books) {
			ByteBuffer b = books.get(resource);
			if (b == null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = BookReader.class.getResourceAsStream(resource)) {
					byte[] buf = new byte[8192];
					for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				} catch (Exception e) {
					out.reset();
				}
				books.put(resource, b = ByteBuffer.wrap(out.toByteArray()));
			}
			data = b;
		}
	}

	/** Fills buf with the book moves of p, and weights (if not null) with their weights; returns their count. */
	public int moves(ChessPosition p, int[] buf, int[] weights) {
		long key = p.getKey() ^ Long.MIN_VALUE;
		int lo = 0, hi = data.capacity() / 16, n = 0;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if ((data.getLong(mid * 16) ^ Long.MIN_VALUE) < key) lo = mid + 1;
			else hi = mid;
		}
		for (int i = lo * 16; i < data.capacity() && data.getLong(i) == p.getKey() && n < buf.length; i += 16) {
			int m = data.getShort(i + 8);
			String uci = "" + (char) ('a' + (m >> 6 & 7)) + (char) ('1' + (m >> 9 & 7)) + (char) ('a' + (m & 7))
					+ (char) ('1' + (m >> 3 & 7)) + " nbrq".charAt(m >> 12 & 7);
			int move = MoveHelper.toValue(p, uci.trim(), true);
			if (move == 0) continue;
			if (weights != null) weights[n] = data.getShort(i + 10) & 0xFFFF;
			buf[n++] = move;
		}
		return n;
	}
}
