/*
 * Stand-in (stubs/): part of the stand-in game server that replaces freechess.org for the app's
 * online play (see ChessServer). The FICS dialect: the login prompts, the fics% prompt, <s>/<sr>/<sc>
 * seek lines, <pf>/<pr> offers and the text lists the app's FicsConnection reads. Lines sealed
 * with timeseal (timestamp.fics.protocol.TimesealSocket) are unsealed.
 */
package chessserver;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import timestamp.fics.protocol.TimesealSocket;

/**
 * Answers one client in the FICS text dialect, turning server events such as seeks, offers, tells,
 * finger and history requests into the text lines and seek/offer tags that the client parses,
 * after unsealing any timeseal-sealed input lines.
 */
public final class FicsSession extends Session {
	FicsSession(ChessServer server, Socket socket) throws IOException {
		super(server, socket, "\n\r", "fics% ");
	}

	/** Unseals a line sealed with timeseal: its text, 0x18, the client's timestamp; null if it is not sealed. */
	public static String unseal(byte[] line) {
		int n = line.length - 1;
		if (n < 0 || (line[n] & 0x80) == 0) return null;
		byte[] s = new byte[n];
		for (int i = 0; i < n; i++)
			s[i] = (byte) (((line[i] + 32) ^ TimesealSocket.KEY.charAt((i + (line[n] & 0x7f)) % 50)) & 0x7f);
		for (int i = 0; i + 12 <= n; i += 12)
			for (int j = 0; j < 6; j += 2) {
				byte t = s[i + j];
				s[i + j] = s[i + 11 - j];
				s[i + 11 - j] = t;
			}
		String text = new String(s, StandardCharsets.ISO_8859_1);
		return text.substring(0, Math.max(text.indexOf('\u0019'), 0));
	}

	@Override
	String decode(byte[] line) {
		String text = unseal(line);
		if (text == null) return super.decode(line);
		return text.startsWith("TIMESTAMP|") ? null : text.substring(0, text.indexOf('\u0018'));
	}

	@Override
	Player login() throws IOException {
		write(eol + "Welcome to the stand-in Free Internet Chess Server." + eol + eol + "login: ");
		String name = readLine();
		if (name == null) return null;
		name = name.trim();
		Player account;
		synchronized (server) {
			account = server.player(name);
		}
		if (account != null && account.password != null) {
			write(eol + "\"" + account.name + "\" is a registered name.  If it is yours, type the password." + eol
					+ "If not, just hit return to try another name." + eol + eol + "password: ");
			if (account.password.equals(readLine())) return account;
			write(eol + "**** Invalid password! ****" + eol);
			return null;
		}
		boolean named = account == null && name.matches("[A-Za-z]{3,17}") && !name.equalsIgnoreCase("guest");
		String offered;
		synchronized (server) {
			offered = named ? name : server.guestName();
		}
		write(eol + (named ? "\"" + name + "\" is not a registered name.  You may play unrated games as a guest."
				: "Logging you in as a guest.") + eol + eol + "Press return to enter the server as \"" + offered + "\":");
		if (readLine() == null) return null;
		synchronized (server) {
			return server.guest(offered);
		}
	}

	@Override
	void setting(String name, boolean quiet) {
		List<String> lines = new ArrayList<>();
		lines.add(name + " set.");
		if (name.equals("seekinfo") && "1".equals(vars.get(name))) {
			lines.add("<sc>");
			for (ChessServer.Seek s : server.seeks)
				lines.add(seekLine(s));
		}
		text(lines);
	}

	private static String seekLine(ChessServer.Seek s) {
		Player p = s.player;
		return "<s> " + s.index + " w=" + p.name + " ti=" + (p.computer ? "02" : p.guest ? "01" : "00") + " rt=" + (p.guest ? "0P" : p.rating + " ")
				+ " t=" + s.time + " i=" + s.inc + " r=" + (s.rated ? "r" : "u") + " tp=" + s.type() + " c=" + s.color
				+ " rr=" + s.from + "-" + s.to + " a=" + (s.auto ? "t" : "f") + " f=" + (s.formula ? "t" : "f");
	}

	@Override
	void seek(ChessServer.Seek s, boolean added) {
		if ("1".equals(vars.get("seekinfo"))) text(added ? seekLine(s) : "<sr> " + s.index);
	}

	@Override
	void offer(ChessServer.Offer o, boolean added) {
		if (!added) {
			text("<pr> " + o.id);
			return;
		}
		String from = o.from.name;
		if (o.type.equals("match")) {
			ChessServer.Seek t = o.terms;
			String terms = from + " (" + o.from.rating() + ") " + player.name + " (" + player.rating() + ") " + (t.rated ? "rated " : "unrated ")
					+ t.type() + " " + t.time + " " + t.inc;
			text("Challenge: " + terms + ".", "You can \"accept\" or \"decline\", or propose different parameters.",
					"<pf> " + o.id + " w=" + from + " t=match p=" + terms);
		} else text(from + " would like to " + (o.type.equals("takeback") ? "take back " + o.count + " half move(s)." : o.type + " the game."),
				"<pf> " + o.id + " w=" + from + " t=" + o.type + " p=" + (o.type.equals("takeback") ? o.count : "#"));
	}

	@Override
	void tell(Player from, String text) {
		text(from.name + from.titles() + " tells you: " + text);
	}

	@Override
	void channelTell(String channel, Player from, String text) {
		text(from.name + from.titles() + "(" + channel + "): " + text);
	}

	@Override
	void kibitz(Game g, Player from, String text) {
		text(from.name + from.titles() + "(" + (from.guest ? "----" : from.rating) + ")[" + g.number + "] kibitzes: " + text);
	}

	@Override
	void arrival(Player p, boolean in) {
		text("Notification: " + p.name + " has " + (in ? "arrived" : "departed") + ".");
	}

	@Override
	void finger(Player p) {
		int[] score = p.score();
		List<String> lines = new ArrayList<>();
		lines.add("Finger of " + p.name + p.titles() + ":");
		// Idle time is always reported as 0 seconds in this stub, whereas FICS reports how long
		// the player has actually been idle.
		lines.add(p.online() ? "On for: " + (System.currentTimeMillis() - (p.robot ? server.startTime : p.loginTime)) / 60000 + " mins   Idle: 0 secs"
				: p.name + " is not logged in.");
		if (p.game != null) lines.add("(" + (p.game.examiner == p ? "examining" : "playing") + " game " + p.game.number + ": "
				+ p.game.white.name + " vs. " + p.game.black.name + ")");
		for (Game g : p.observing)
			lines.add("(observing game " + g.number + ")");
		lines.add(p.guest ? p.name + " is NOT a registered player." : "          rating     win    loss    draw   total");
		// Only a single Standard row is printed, carrying the one rating this stub keeps, whereas
		// a FICS finger lists a separate row for each rating category such as blitz, standard and
		// lightning.
		if (!p.guest) lines.add(String.format("Standard  %6d %7d %7d %7d %7d", p.rating, score[0], score[1], score[2], p.history.size()));
		text(lines);
	}

	@Override
	void history(Player owner) {
		if (owner.history.isEmpty()) {
			text(owner.name + " has no history games.");
			return;
		}
		List<String> lines = new ArrayList<>();
		lines.add("History for " + owner.name + ":");
		lines.add("                  Opponent      Type          ECO End Date");
		for (int i = Math.max(0, owner.history.size() - 10); i < owner.history.size(); i++) {
			Game g = owner.history.get(i);
			boolean white = g.white == owner;
			Player other = g.opponent(owner);
			String mark = g.result.equals("1/2-1/2") ? "=" : g.result.equals("1-0") == white ? "+" : "-";
			lines.add(String.format("%2d: %s %4s %s %4s %-16s [ %s%s %2d %3d] --- %s %s", i, mark, owner.rating(), white ? "W" : "B",
					other.rating(), other.name, g.type().charAt(0), g.rated ? "r" : "u", g.time, g.inc, g.code,
					date("EEE MMM dd, HH:mm z yyyy", g.endTime)));
		}
		text(lines);
	}

	@Override
	void games(List<Game> list) {
		List<String> lines = new ArrayList<>();
		for (Game g : list)
			lines.add(String.format("%3d %4s %-11s %4s %-11s [ %s%s %2d %3d] %s - %s (%d-%d) %s: %2d", g.number, g.white.rating(), g.white.name,
					g.black.rating(), g.black.name, g.type().charAt(0), g.rated ? "r" : "u", g.time, g.inc, Game.minutes(g.whiteClock),
					Game.minutes(g.blackClock), g.strength(true), g.strength(false), g.whiteToMove() ? "W" : "B", g.ply / 2 + 1));
		lines.add("  " + list.size() + " games displayed.");
		text(lines);
	}

	@Override
	void messages() {
		List<String> lines = new ArrayList<>();
		lines.add("Messages:");
		for (String[] m : player.messages)
			lines.add(m[0] + ". " + m[1] + " at " + date("EEE MMM dd, HH:mm z yyyy", Long.parseLong(m[2])) + ": " + m[3]);
		text(lines);
	}

	@Override
	void notifyList() {
		text("-- notify list: " + player.notify.size() + " names --", String.join("  ", player.notify));
	}
}
