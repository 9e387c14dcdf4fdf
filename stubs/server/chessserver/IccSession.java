/*
 * Stand-in (stubs/): part of the stand-in game server that replaces chessclub.com for the app's
 * online play (see ChessServer). The ICC dialect: the login (with the timestamp layer when the
 * client asks for it), the aics% prompt, and the level-2 datagrams the app's ChessClubConnection
 * reads (0, 15, 18, 21, 25, 26, 28, 29, 30, 31, 50, 51, 64, 65, 72, 73, 103, 104); its server
 * key always has the high bit set in both halves.
 */
package chessserver;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timestamp.protocol.TimestampServer;

/**
 * Answers one client in the ICC dialect, switching input and output to the timestamp layer when
 * the first login line asks for it, and sending seeks, offers, tells, games and history as level-2
 * datagrams built by dg.
 */
final class IccSession extends Session {
	private boolean stamped;

	IccSession(ChessServer server, Socket socket) throws IOException {
		super(server, socket, "\n", "aics% ");
	}

	@Override
	Player login() throws IOException {
		write("Welcome to the stand-in Internet Chess Club server." + eol + "login: ");
		String name = readLine();
		if (name != null && name.startsWith("Timestamp-Client ")) {
			int m0, m1;
			synchronized (server) {
				m0 = server.random.nextInt() | 0x80000000;
				m1 = server.random.nextInt() | 0x80000000;
			}
			TimestampServer layer = new TimestampServer(in, out, name, m0, m1);
			in = layer.in;
			out = layer.out;
			stamped = true;
			name = readLine();
		}
		if (name == null) return null;
		name = name.replaceFirst("^<cid=[^>]*>", "").trim();
		if (name.equalsIgnoreCase("g") || name.equalsIgnoreCase("guest"))
			synchronized (server) {
				return server.guest(server.guestName());
			}
		write(eol + "password: ");
		String password = readLine();
		Player p;
		synchronized (server) {
			p = server.player(name);
		}
		if (p == null || p.password == null || !p.password.equals(password)) write(eol + "Invalid password." + eol);
		else if (p.expired) write(eol + "Account expired." + eol);
		else return p;
		return null;
	}

	@Override
	String decode(byte[] line) {
		String text = super.decode(line);
		return stamped ? text.substring(text.indexOf(' ') + 1) : text;
	}

	/** A datagram: fields with spaces, or empty ones, go in braces. */
	static String dg(Object... fields) {
		StringBuilder b = new StringBuilder("\u0019(");
		for (Object f : fields) {
			String s = String.valueOf(f);
			b.append(b.length() > 2 ? " " : "").append(s.isEmpty() || s.contains(" ") ? "{" + s + "}" : s);
		}
		return b.append("\u0019)").toString();
	}

	private static String titles(Player p) {
		return p.computer ? "C" : "";
	}

	@Override
	boolean extra(String command, String arg, String[] args) {
		if (command.equals("set-2") && args.length > 1) {
			List<String> lines = new ArrayList<>();
			if (args[1].equals("1")) {
				vars.put("dg" + args[0], "1");
				if (args[0].equals("0")) lines.add(dg(0, player.name, titles(player)));
				if (args[0].equals("50"))
					for (ChessServer.Seek s : server.seeks)
						lines.add(seekDatagram(s));
				if (args[0].equals("64"))
					for (String name : player.notify)
						if (server.player(name) != null && server.player(name).online()) lines.add(dg(64, name));
			}
			text(lines);
			if (args[0].equals("103"))
				for (ChessServer.Tourney t : server.tourneys)
					tourney(t, true);
			return true;
		}
		if (command.equals("last") && args.length > 0) {
			List<String> lines = new ArrayList<>();
			for (String[] l : server.channelLines.getOrDefault(args[0], new ArrayList<>()))
				lines.add(dg(28, args[0], l[0], "", l[1]));
			text(lines);
			return true;
		}
		return false;
	}

	@Override
	void setting(String name, boolean quiet) {
		text(quiet ? new String[0] : new String[] { name + " set." });
	}

	private String seekDatagram(ChessServer.Seek s) {
		String type = s.type();
		return dg(50, s.index, s.player.name, titles(s.player), s.player.rating, s.player.guest ? 2 : 0, 0,
				Character.toUpperCase(type.charAt(0)) + type.substring(1), s.time, s.inc, s.rated ? 1 : 0,
				s.color == 'W' ? 1 : s.color == 'B' ? 0 : -1, s.from, s.to, s.auto ? 1 : 0, s.formula ? 1 : 0, "");
	}

	@Override
	void seek(ChessServer.Seek s, boolean added) {
		text(added ? seekDatagram(s) : dg(51, s.index));
	}

	@Override
	void offer(ChessServer.Offer o, boolean added) {
		if (o.type.equals("match")) {
			ChessServer.Seek t = o.terms;
			if (o.to == player) text(added ? dg(29, o.from.name, o.from.rating, titles(o.from), player.name, player.rating, titles(player), 0,
					t.type(), t.rated ? 1 : 0, 0, t.rated ? 1 : 0, 0, 0, 0, t.time, t.inc, t.color == 'W' ? 1 : t.color == 'B' ? 0 : -1)
					: dg(30, o.from.name, o.to.name));
			return;
		}
		Object[] fields = { 21, o.game.number, 0, 0, 0, 0, 0, 0, 0, 0 };
		for (ChessServer.Offer x : server.offers)
			if (x.game == o.game) {
				int column = Arrays.asList("draw", "adjourn", "abort", "takeback").indexOf(x.type) * 2 + (x.from == o.game.white ? 2 : 3);
				fields[column] = x.type.equals("takeback") ? x.count : 1;
			}
		text(dg(fields));
	}

	@Override
	void tell(Player from, String text) {
		text(dg(31, from.name, titles(from), text, 1));
	}

	@Override
	void channelTell(String channel, Player from, String text) {
		text(dg(28, channel, from.name, titles(from), text));
	}

	@Override
	void kibitz(Game g, Player from, String text) {
		text(dg(26, g.number, from.name, titles(from), 1, text));
	}

	@Override
	void arrival(Player p, boolean in) {
		text(dg(in ? 64 : 65, p.name));
	}

	@Override
	void tourney(ChessServer.Tourney t, boolean listed) {
		boolean joined = t.players.contains(player.name);
		String watch = "";
		for (String name : t.players)
			if (watch.isEmpty() && server.player(name) != null && server.player(name).game != null) watch = "observe " + name;
		text(listed ? dg(103, t.id, joined ? 1 : 0, t.name + " (" + t.players.size() + " of " + t.size + " players)",
				joined ? "" : "tell TD join " + t.id, watch, "tell TD info " + t.id, "Join " + t.name + "?") : dg(104, t.id));
	}

	@Override
	List<String> gameLines(Game g, boolean observing) {
		List<String> lines = new ArrayList<>();
		lines.add(dg(observing ? 18 : 15, g.number, g.white.name, g.black.name, 0, g.type(), g.rated ? 1 : 0, g.time, g.inc, g.time, g.inc,
				1, "", g.white.rating, g.black.rating, g.number, titles(g.white), titles(g.black), 0));
		Object[] moves = new Object[g.ply + 3];
		moves[0] = 25;
		moves[1] = g.number;
		moves[2] = "";
		for (int i = 0; i < g.ply; i++)
			moves[i + 3] = g.sans.get(i) + " " + g.taken.get(i) / 1000;
		lines.add(dg(moves));
		return lines;
	}

	@Override
	void finger(Player p) {
		int[] score = p.score();
		List<String> lines = new ArrayList<>();
		// Idle time is always reported as 0 seconds in this stub, whereas ICC reports how long the
		// player has actually been idle.
		lines.add("Statistics for " + p.name + (p.computer ? "(C)" : "") + "  " + (p.online() ? "On for: "
				+ (System.currentTimeMillis() - (p.robot ? server.startTime : p.loginTime)) / 60000 + " min, idle 0 sec" : "not logged in"));
		if (p.game != null) lines.add((p.game.examiner == p ? "Examining" : "Playing") + " game " + p.game.number + ".");
		// One rating and one win/loss/draw count are shown, whereas ICC keeps and reports separate
		// ratings for its categories such as bullet, blitz and standard.
		lines.add(p.guest ? p.name + " is a guest." : "Rating " + p.rating + "; won " + score[0] + ", lost " + score[1] + ", drawn " + score[2] + ".");
		text(lines);
	}

	@Override
	void history(Player owner) {
		List<String> lines = new ArrayList<>();
		lines.add(dg(72, "history", owner.name));
		for (int i = 0; i < owner.history.size(); i++) {
			Game g = owner.history.get(i);
			boolean draw = g.result.equals("1/2-1/2");
			lines.add(dg(73, i, g.number, "ICC " + g.describe(), date("yyyy.MM.dd", g.endTime), date("HH:mm", g.endTime), g.white.name,
					g.white.rating, g.black.name, g.black.rating, g.rated ? 1 : 0, 0, 0, g.time, g.inc, g.time, g.inc, 0, draw ? 1 : 0,
					g.result.equals("0-1") ? 1 : 0, g.code, g.reason));
		}
		text(lines);
	}

	@Override
	void games(List<Game> list) {
		List<String> lines = new ArrayList<>();
		for (Game g : list)
			lines.add(String.format("%3d %4s %-11s %4s %-11s %s %d %d %s - %s %s: %d", g.number, g.white.rating(), g.white.name, g.black.rating(),
					g.black.name, g.type(), g.time, g.inc, Game.minutes(g.whiteClock), Game.minutes(g.blackClock), g.whiteToMove() ? "W" : "B",
					g.ply / 2 + 1));
		lines.add("  " + list.size() + " games displayed.");
		text(lines);
	}

	@Override
	void messages() {
		List<String> lines = new ArrayList<>();
		lines.add("Messages:");
		for (String[] m : player.messages)
			lines.add(m[0] + ". " + m[1] + " (" + date("HH:mm dd-MMM-yy z", Long.parseLong(m[2])) + "): " + m[3]);
		text(lines);
	}

	@Override
	void notifyList() {
		text("Your notify list:", String.join(" ", player.notify));
	}
}
