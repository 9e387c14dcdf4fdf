/*
 * Runs a line-oriented chess-server connection on two threads started by the constructor. The
 * reader thread opens the socket, decodes ISO-8859-1 text and hands the listener complete lines,
 * prompts that lack a newline, and control-character blocks. The writer thread drains outgoing,
 * writes each command followed by a newline, and sleeps on lock while the queue is empty. To send,
 * a caller adds to outgoing while holding lock and then calls lock.notify(). close() sets closed,
 * wakes the writer and closes the socket.
 */
package com.telbeza.chess.fics.connection;

import timestamp.fics.protocol.TimesealSocket;
import timestamp.protocol.TimestampSocket;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChessConnection {

	/**
	 * Both matchers are reused through reset and are touched only by the reader thread.
	 */
	Matcher enterServerMatcher = Pattern.compile("Press return to enter the server as \"([A-z0-9\\-]{3,17})\":").matcher("");
	Matcher icsPromptMatcher = Pattern.compile(".*ics% ").matcher("");

	public static final String TAG = ChessConnection.class.getSimpleName();

	ChessConnectionListener listener;
	Socket socket;
	InputStream input;
	OutputStream output;

	String host;
	int port;
	boolean useTimeseal;
	/**
	 * Guards outgoing and is the monitor the writer waits on.
	 */
	public Object lock = new Object();
	public LinkedList<String> outgoing = new LinkedList<String>();

	boolean closed = false;

	Thread readerThread;
	Thread writerThread;

	public ChessConnection(String host, int port, boolean useTimeseal, ChessConnectionListener listener) {
		this.host = host;
		this.port = port;
		this.useTimeseal = useTimeseal;
		this.listener = listener;
		this.readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// chessclub.com gets TimestampSocket; every other host gets
					// TimesealSocket.
					if (useTimeseal) {
						if ("chessclub.com".equals(host)) {
							socket = new TimestampSocket(ChessConnection.this.host, ChessConnection.this.port);
						} else {
							socket = new TimesealSocket(ChessConnection.this.host, ChessConnection.this.port);
						}
					} else {
						socket = new Socket(ChessConnection.this.host, ChessConnection.this.port);
					}
					input = socket.getInputStream();
					output = socket.getOutputStream();
					InputStreamReader reader1 = new InputStreamReader(input, "iso-8859-1");

					StringBuilder sb = new StringBuilder();

					// collects the control-character delimited blocks, which may be nested
					StringBuilder sb2 = new StringBuilder();
					int letter = -1;
					char c;
					int varCount = 0;

					while ((letter = reader1.read()) != -1) {
						c = (char) letter;
						if ('\u0019' == c) {
							sb2.append(c);
							c = (char) reader1.read();
							sb2.append(c);
							if ('(' == c)
								varCount++;
							else if (')' == c)
								varCount--;
							if (varCount == 0) {
								listener.onLine(sb2.toString());
								sb2.setLength(0);
							}
						} else if (varCount > 0) {
							sb2.append(c);
						} else {
							// CR and LF both end a line and empty lines are skipped, so CRLF
							// yields a single line.
							if ('\n' == c || '\r' == c) {
								String s = sb.toString();
								if ("".equals(s) == false) {
									listener.onLine(s);
								}
								sb.setLength(0);
							} else {
								sb.append(c);
								String s = sb.toString();

								// prompts are not terminated by a newline
								if ("login: ".equals(s) || "password: ".equals(s) || ChessConnection.this.icsPromptMatcher.reset(s).find() ||
										ChessConnection.this.enterServerMatcher.reset(s).find()) {
									listener.onLine(s);
									sb.setLength(0);
								}
							}
						}
					}

					// Reached when the stream ends, and a connect or read failure lands in the
					// same check below. If close() was already called, the listener hears nothing.
					if (closed == false) {
						listener.onDisconnected();
						close();
					}

				} catch (Exception e) {
					if (closed == false) {
						listener.onDisconnected();
						close();
					}
				}

			}
		});
		readerThread.start();

		this.writerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (closed == false) {
					// Output stays null until the reader thread connects, so commands queued
					// earlier wait until then.
					if (output != null) {
						while (outgoing.size() > 0) {
							String command = null;
							synchronized (lock) {
								command = outgoing.poll();
							}
							try {
								// A failed write is only printed; the command has already been
								// polled and is lost.
								output.write(command.getBytes("iso-8859-1"));
								output.write(10);
								output.flush();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					try {
						synchronized (lock) {
							// Because isEmpty is checked under the lock before waiting, a command
							// added and notified in between is not missed.
							if (outgoing.isEmpty() && !closed)
								lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		writerThread.start();
	}
	
	public final void close(){
		// Repeat calls return at once. The notify wakes the writer so its loop sees closed and
		// ends. Closing the socket makes the reader's blocking read fail, and since closed is
		// already set, no disconnect is reported.
		if(closed)
			return;
		closed = true;
		synchronized (lock) {
			lock.notify();
		}
		try{
			socket.close();
		}catch (Exception e) {
		}
		socket = null;
		input = null;
		output = null;
	}
	
}
