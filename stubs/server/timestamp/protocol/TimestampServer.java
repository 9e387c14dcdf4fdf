/*
 * Stand-in (stubs/): part of the stand-in game server that replaces chessclub.com for the app's
 * online play (see chessserver.ChessServer). The server side of ICC's "timestamp" layer that
 * timestamp.protocol.TimestampSocket speaks: the key exchange, then every byte each way XORed with
 * a KeyStream (in this package, as KeyStream is package-private).
 */
package timestamp.protocol;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class TimestampServer {
	/** The client's bytes decoded ("<milliseconds> <line>\n" per line), and the server's encoded. */
	public final InputStream in;
	public final OutputStream out;

	/**
	 * Runs the key exchange after the client sent its "Timestamp-Client 40 <key>" line; m is the
	 * server's key (16 hex digits on the wire).
	 */
	public TimestampServer(InputStream rawIn, OutputStream rawOut, String hello, int m0, int m1) throws IOException {
		IntPair client = new IntPair(hello.substring(hello.lastIndexOf(' ') + 1).getBytes("8859_1"));
		IntPair m = new IntPair(m0, m1), servkey = new IntPair(-965874738, 1756132049);
		// Rebuilding the shared table while another connection's stream reads it would garble that stream.
		if (!KeyStream.initialized) KeyStream.initTables();
		KeyStream decoder = new KeyStream(KeyStream.mix(servkey, KeyStream.mix(m, KeyStream.mix(client, new IntPair(0)))));
		KeyStream encoder = new KeyStream(KeyStream.mix(servkey, KeyStream.mix(m, KeyStream.mix(client, new IntPair(1)))));
		rawOut.write(m.toString().getBytes("8859_1"));
		rawOut.flush();
		byte[] check = new byte[17];
		new DataInputStream(rawIn).readFully(check);
		decoder.xorBytes(check, check.length);
		if (!Arrays.equals(check, "Zembrik was here\n".getBytes("8859_1"))) throw new ProtocolException("Not a timestamp client");
		byte[] reply = "Zembrik was here".getBytes("8859_1");
		encoder.xorBytes(reply, reply.length);
		rawOut.write(reply);
		in = new FilterInputStream(rawIn) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				return b < 0 ? b : decoder.xorByte(b);
			}
		};
		out = new FilterOutputStream(rawOut) {
			@Override
			public void write(int b) throws IOException {
				super.write(encoder.xorByte(b));
			}
		};
	}
}
