/*
 * Stand-in (stubs/): part of the stand-in game server that replaces freechess.org and
 * chessclub.com for the app's online play (see ChessServer). A user of the stand-in: one of its
 * own robots, a registered account or a guest, with what the server keeps for it.
 */
package chessserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Player {
	final String name;
	final String password;
	final int rating;
	final boolean robot, computer, guest, expired;
	Session session;
	long loginTime = System.currentTimeMillis();
	/** The game played or examined, and the last one that ended (rematch, exl). */
	Game game, lastGame;
	final Set<Game> observing = new LinkedHashSet<>();
	String following;
	final List<String> notify = new ArrayList<>();
	final Set<String> channels = new LinkedHashSet<>();
	final List<String[]> messages = new ArrayList<>(); // id, sender, time millis, text
	int nextMessage = 1;
	final List<Game> history = new ArrayList<>();
	char promote = 'q';
	/** Robots only: the seek they post whenever they are free ("time inc r|u color auto"). */
	String seekSpec;

	Player(String name, String password, int rating, boolean robot, boolean computer, boolean guest, boolean expired) {
		this.name = name;
		this.password = password;
		this.rating = rating;
		this.robot = robot;
		this.computer = computer;
		this.guest = guest;
		this.expired = expired;
	}

	boolean online() {
		return robot || session != null;
	}

	String rating() {
		return guest ? "++++" : String.valueOf(rating);
	}

	String titles() {
		return computer ? "(C)" : guest ? "(U)" : "";
	}

	/** Wins, losses and draws from the history. */
	int[] score() {
		int[] wld = new int[3];
		for (Game g : history) {
			wld["1/2-1/2".equals(g.result) ? 2 : "1-0".equals(g.result) == (g.white == this) ? 0 : 1]++;
		}
		return wld;
	}
}
