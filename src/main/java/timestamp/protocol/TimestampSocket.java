/*
 * Opens a TCP connection, runs a key-exchange handshake, and then acts as a Socket whose streams
 * carry plain text while the wire carries encrypted, timestamped data. handshake builds the two
 * KeyStreams and starts the reader thread (run) and a TimeoutThread. run decrypts incoming bytes,
 * answers ping and board messages itself, and copies everything else into the PipeBuffer exposed
 * by getInputStream. After the handshake, every encrypted write synchronizes on the socket,
 * because the encoder's key stream must be used up in the same order the bytes go out.
 */
package timestamp.protocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import timestamp.PipeBuffer;
import timestamp.TimestampOutputStream;

public final class TimestampSocket extends Socket implements Runnable {
	
	// ------------------------------------------------------------------------
	// Section - Instance variables
	// ------------------------------------------------------------------------
	
	// private
	
	private final PipeBuffer inputBuffer;
	
	private OutputStream rawOut;
	
	private KeyStream decoder;
	
	private KeyStream encoder;
	
	/**
	 * Sends an empty timestamped message when a delay set by relayBoard runs out; stays null if
	 * the handshake failed before it was created.
	 */
	private TimeoutThread timeout;
	
	/**
	 * Everything received up to and including the login prompt; run copies it into the pipe first,
	 * so readers see the prompt.
	 */
	private byte[] loginLine;
	
	/**
	 * Set by close so that run can tell an expected IOException from an unexpected one; volatile
	 * because the reader thread checks it.
	 */
	private volatile boolean closed;
	
	private final ByteArrayOutputStream lineBuffer;
	
	// ------------------------------------------------------------------------
	// Section - Constructors
	// ------------------------------------------------------------------------
	
	// instance initialization block
	
	{
		inputBuffer = new PipeBuffer(10000);
		closed = false;
		lineBuffer = new ByteArrayOutputStream();
	}
	
	// public
	
	public TimestampSocket(String host, int port) throws IOException {
		super(host, port);
		setTcpNoDelay(true);
		// If the handshake fails, the socket is closed before the exception is passed on, so no
		// half-open connection is left.
		try {
			handshake();
		} catch (IOException | RuntimeException e) {
			close();
			throw e;
		}
	}
	
	// ------------------------------------------------------------------------
	// Section - Instance methods
	// ------------------------------------------------------------------------
	
	// private
	
	private final void handshake() throws IOException {
		// Uses the superclass streams, because getInputStream and getOutputStream are overridden
		// to return the pipe and the line stream.
		DataInputStream in = new DataInputStream(super.getInputStream());
		OutputStream out = super.getOutputStream();
		
		byte[] buffer = new byte[1000];
		int bufferIndex = 0;
		byte[] loginTag = "\nlogin: ".getBytes("8859_1");
		
		// A negative start offset makes regionMatches return false, so the loop reads at least
		// once; the buffer doubles when full, from 1000 to 2000 bytes and so on.
		while (!regionMatches(loginTag, buffer, bufferIndex - loginTag.length, loginTag.length)) {
			if (bufferIndex == buffer.length) {
				byte[] t = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, t, 0, buffer.length);
				buffer = t;
			}
			
			int r = in.read(buffer, bufferIndex, buffer.length - bufferIndex);
			if (r == -1) {
				throw new ProtocolException("Stream closed before login line");
			}
			
			bufferIndex += r;
		}
		
		loginLine = new byte[bufferIndex];
		System.arraycopy(buffer, 0, loginLine, 0, bufferIndex);
		
		IntPair servkey = new IntPair(-965874738, 1756132049);
		IntPair clikey = IntPair.randomKey();
		// The client key goes out as 16 hex digits, and the server's reply is read as 16 hex
		// digits into m.
		out.write(("Timestamp-Client 40 " + clikey + "\n").getBytes("8859_1"));
		
		byte[] servmsg = new byte[20];
		in.readFully(servmsg, 0, 16);
		IntPair m = new IntPair(servmsg);
		KeyStream.initTables();
		// Both directions use the same chain of mixes over the client key, the server message and
		// the fixed server key, and differ only in the starting pair: 0 for sending, 1 for
		// receiving.
		IntPair key = KeyStream.mix(servkey, KeyStream.mix(m, KeyStream.mix(clikey, new IntPair(0))));
		encoder = new KeyStream(key);
		key = KeyStream.mix(servkey, KeyStream.mix(m, KeyStream.mix(clikey, new IntPair(1))));
		decoder = new KeyStream(key);
		byte[] climsg = "Zembrik was here\n".getBytes("8859_1");
		encoder.xorBytes(climsg, climsg.length);
		out.write(climsg);
		// Only length minus one bytes are read, so the reply is compared with the phrase without
		// its final newline.
		byte[] confirmation = new byte[climsg.length - 1];
		in.readFully(confirmation);
		decoder.xorBytes(confirmation, confirmation.length);
		
		if (regionMatches("Zembrik was here\n".getBytes("8859_1"), confirmation, 0, confirmation.length)) {
			rawOut = new LineTimestampStream(super.getOutputStream(), encoder);
			timeout = new TimeoutThread(out);
			timeout.start();
			new Thread(this, "Timestamping Thread").start();
			return;
		}
		
		throw new IllegalArgumentException("Incorrect response message");
	}
	
	/**
	 * Synchronized on the socket so the reply's encoder bytes cannot interleave with those of
	 * LineTimestampStream or the timeout thread. It decrypts up to a newline and sends back byte
	 * 154, the decrypted bytes and CR LF, wrapped with a timestamp.
	 */
	private final synchronized void respondToPing(InputStream in, OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(154);
		
		while (true) {
			int r = in.read();
			if (r == -1) {
				throw new ProtocolException("Connection closed while responding to TS_PING");
			}
			
			r = decoder.xorByte((byte) r);
			if (r == 10) {
				buffer.write(13);
				buffer.write(10);
				dos.write(encoder.wrap(buffer.toByteArray()));
				return;
			}
			
			buffer.write(r);
		}
	}
	
	/**
	 * First reads a decimal delay line, then board bytes up to byte 157, which is dropped. An
	 * empty wrapped message is sent back before the board is copied to the pipe and the delay is
	 * passed to the timeout thread.
	 */
	private final void relayBoard(InputStream in, OutputStream out, OutputStream out2) throws IOException {
		StringBuilder sb = new StringBuilder();
		
		int b = 0;
		while (b != 10) {
			int r = in.read();
			if (r == -1) {
				throw new ProtocolException("Connection closed while reading delay information");
			}
			
			b = decoder.xorByte((byte) r);
			sb.append((char) b);
		}
		
		// Drops the trailing newline so that Long.parseLong sees only the digits; any other text
		// makes it throw NumberFormatException.
		sb.setLength(sb.length() - 1);
		long delay = Long.parseLong(sb.toString());
		
		while (true) {
			int r = in.read();
			if (r == -1) {
				throw new ProtocolException("Connection closed while reading board");
			}
			
			r = decoder.xorByte(r);
			if (r == 157) {
				break;
			}
			
			lineBuffer.write(r);
		}
		
		synchronized (this) {
			out.write(encoder.wrap(new byte[0]));
		}
		
		lineBuffer.writeTo(out2);
		lineBuffer.reset();
		timeout.scheduleDelay(delay);
	}
	
	// ------------------------------------------------------------------------
	// Section - Class methods
	// ------------------------------------------------------------------------
	
	// private static
	
	private static final boolean regionMatches(byte[] str1, byte[] str2, int offset2, int length) {
		// Compares the first length bytes of str1 with str2 starting at offset2. A range outside
		// either array gives false instead of an exception, which the handshake loop relies on.
		boolean result = false;
		
		if (length < 0) {
			throw new IllegalArgumentException("Negative length");
		}
		
		if (offset2 >= 0 && 0 + length <= str1.length && offset2 + length <= str2.length) {
			for (int i = 0; i < length; ++i) {
				if (str1[0 + i] != str2[offset2 + i]) {
					return result;
				}
			}
			
			result = true;
		}
		
		return result;
	}
	
	// ------------------------------------------------------------------------
	// Section - Method overridings
	// ------------------------------------------------------------------------
	
	// public
	
	@Override
	public final void close() throws IOException {
		// Setting closed before closing the socket keeps the reader thread from printing the
		// exception it gets from the closed stream.
		closed = true;
		
		if (timeout != null) {
			timeout.cancel();
		}
		
		super.close();
	}
	
	@Override
	public final InputStream getInputStream() {
		return inputBuffer.input;
	}
	
	@Override
	public final OutputStream getOutputStream() {
		return rawOut;
	}
	
	// ------------------------------------------------------------------------
	// Section - Method implementations
	// ------------------------------------------------------------------------
	
	// Runnable
	
	@Override
	public final void run() {
		// Runs on the reader thread until end of stream or an IOException, and closes the pipe in
		// finally so that readers of getInputStream see end of stream.
		TimestampOutputStream out = inputBuffer.output;
		
		try {
			BufferedInputStream bis = new BufferedInputStream(super.getInputStream());
			out.write(loginLine);
			
			while (true) {
				int r = bis.read();
				if (r == -1) {
					break;
				}
				
				r = decoder.xorByte(r);
				// Each received byte is decrypted once and in arrival order, including the bytes
				// consumed inside respondToPing and relayBoard, which keeps the decoder aligned
				// with the server.
				switch (r) {
					case 156:
						respondToPing(bis, super.getOutputStream());
						break;
					case 158:
						relayBoard(bis, super.getOutputStream(), out);
						break;
					default:
						out.write(r);
				}
			}
		}
		catch (IOException e) {
			if (!closed) {
				e.printStackTrace();
			}
		}
		finally {
			out.close();
		}
	}
	
	// ------------------------------------------------------------------------
	// Section - Nested classes
	// ------------------------------------------------------------------------
	
	// private
	
	private final class LineTimestampStream extends OutputStream {
		
		// --------------------------------------------------------------------
		// Section - Instance variables
		// --------------------------------------------------------------------
		
		// private
		
		private final OutputStream out;
		
		private final KeyStream cipher;
		
		private final ByteArrayOutputStream buffer;
		
		// --------------------------------------------------------------------
		// Section - Instance initialization block
		// --------------------------------------------------------------------
		
		{
			buffer = new ByteArrayOutputStream();
		}
		
		// --------------------------------------------------------------------
		// Section - Constructor
		// --------------------------------------------------------------------
		
		// public
		
		public LineTimestampStream(OutputStream out, KeyStream cipher) {
			this.out = out;
			this.cipher = cipher;
		}
		
		// --------------------------------------------------------------------
		// Section - Method overridings
		// --------------------------------------------------------------------
		
		// public
		
		@Override
		public final void write(int b) throws IOException {
			// Buffers bytes until a newline, then sends the whole line, newline included, as one
			// timestamped encrypted message under the socket lock; bytes after the last newline
			// stay buffered.
			buffer.write(b);
			if (b == 10) {
				synchronized (TimestampSocket.this) {
					out.write(cipher.wrap(buffer.toByteArray()));
					out.flush();
					buffer.reset();
				}
			}
		}
		
	}
	
	private final class TimeoutThread extends Thread {
		
		// --------------------------------------------------------------------
		// Section - Instance variables
		// --------------------------------------------------------------------
		
		// private
		
		private boolean finished;
		
		/**
		 * Set by scheduleDelay so that the next wake-up starts a fresh wait instead of sending.
		 */
		private boolean restartPending;
		
		private final OutputStream out;
		
		private long delay;
		
		// --------------------------------------------------------------------
		// Section - Instance initializers
		// --------------------------------------------------------------------
		
		// instance initialization block
		
		{
			restartPending = false;
		}
		
		// --------------------------------------------------------------------
		// Section - Constructor
		// --------------------------------------------------------------------
		
		// public
		
		public TimeoutThread(OutputStream out) {
			super("Timeup Thread");
			this.out = out;
			delay = 0L;
		}
		
		// --------------------------------------------------------------------
		// Section - Instance methods
		// --------------------------------------------------------------------
		
		// public synchronized
		
		public final synchronized void cancel() {
			finished = true;
			notify();
		}
		
		public final synchronized void scheduleDelay(long newDelay) {
			delay = newDelay;
			notify();
			restartPending = true;
		}
		
		// --------------------------------------------------------------------
		// Section - Method overridings
		// --------------------------------------------------------------------
		
		// public synchronized
		
		@Override
		public final synchronized void run() {
			// Each pass waits delay ms, where 0 means until notified. A wake with no pending
			// restart sends an empty timestamped message and sets delay to 0; a pending restart
			// only clears the flag and waits again with the new delay. The loop ends only once
			// cancel sets finished.
			while (!finished) {
				try {
					wait(delay);
					if (finished) {
						break;
					}
					
					if (!restartPending) {
						synchronized (TimestampSocket.this) {
							out.write(encoder.wrap(new byte[0]));
						}
						
						delay = 0L;
					}
					else {
						restartPending = false;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					delay = 0L;
					restartPending = false;
				}
			}
		}
		
	}
	
}
