/*
 * Logs ChessConnection clients in to the FICS and ICC servers that ChessServer.start runs once for
 * the class, with the proxy flag on and off, and checks timeseal framing separately. Client
 * answers login prompts from onLine and queues every line, so await can block until the expected
 * line arrives.
 */
package com.telbeza.chess.fics.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chessserver.ChessServer;
import chessserver.FicsSession;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import timestamp.fics.protocol.TimesealSocket;

/** The app's connection logs in to the stand-in servers over each kind of socket. */
public class ChessConnectionTest {
	static List<ChessServer> servers;

	@BeforeClass
	public static void startServers() throws Exception {
		servers = ChessServer.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		for (ChessServer server : servers) server.close();
	}

	/** Answers the login prompts as the app does and hands on every other line. */
	static final class Client implements ChessConnectionListener {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		final String name, password;
		ChessConnection connection;

		Client(String host, boolean proxy, String name, String password) {
			this.name = name;
			this.password = password;
			// Taking the same lock as send makes a prompt answered from onLine during construction
			// wait until connection is assigned.
			synchronized (this) {
				connection = new ChessConnection(host, ChessServer.PORT, proxy, this);
			}
		}

		@Override
		public void onLine(String line) {
			if (line.equals("login: ")) send(name);
			else if (line.equals("password: ")) send(password);
			else if (line.startsWith("Press return to enter the server as")) send("");
			lines.add(line);
		}

		@Override
		public void onDisconnected() {
			lines.add("<disconnected>");
		}

		synchronized void send(String command) {
			synchronized (connection.lock) {
				connection.outgoing.add(command);
				// notify wakes any thread waiting on the lock for commands to send.
				connection.lock.notify();
			}
		}

		/** The first line that starts with the text, waiting for it. */
		String await(String start) throws InterruptedException {
			// Lines that don't match are dropped; ten seconds without any line fails the test.
			for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null;)
				if (line.startsWith(start)) return line;
			throw new AssertionError("no line starting with " + start);
		}
	}

	@Test
	public void ficsGuestLogsInThroughTimeseal() throws Exception {
		Client client = new Client("freechess.org", true, "guest", null);
		// The banner's text before index 30 is fixed, so characters 30 to 38 are the
		// nine-character guest name, checked again by finger.
		String name = client.await("**** Starting FICS session as Guest").substring(30, 39);
		client.await("fics% ");
		client.send("finger");
		client.await("Finger of " + name);
		client.connection.close();
	}

	@Test
	public void ficsRegisteredUserLogsInOverPlainSocket() throws Exception {
		Client client = new Client("fics2.freechess.org", false, "Tester", "secret");
		client.await("**** Starting FICS session as Tester ****");
		client.await("fics% ");
		client.connection.close();
	}

	@Test
	public void iccGuestLogsInThroughTimestampAndSeesTheEnd() throws Exception {
		Client client = new Client("chessclub.com", true, "g", null);
		client.await("aics% ");
		client.send("set-2 0 1");
		// After "set-2 0 1" the reply datagram must arrive whole, ending in its close marker.
		assertTrue(client.await("\u0019(0 guest").endsWith("\u0019)"));
		client.send("quit");
		client.await("<disconnected>");
	}

	@Test
	public void timesealSealsTheLineWithItsTimestamp() throws Exception {
		byte[] sealed = TimesealSocket.seal("tell 50 hello".getBytes("8859_1"), 12345678901L);
		// The sealed line ends in byte 0x80 and a newline. Without the newline, unseal gives the
		// text, a separator and, here, 5678901, the last seven digits of 12345678901.
		assertEquals(0x80, sealed[sealed.length - 2] & 255);
		assertEquals('\n', sealed[sealed.length - 1]);
		assertEquals("tell 50 hello\u00185678901", FicsSession.unseal(java.util.Arrays.copyOf(sealed, sealed.length - 1)));
	}
}
