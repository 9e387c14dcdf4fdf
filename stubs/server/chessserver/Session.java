/*
 * Stand-in (stubs/): part of the stand-in game server that replaces freechess.org and
 * chessclub.com for the app's online play (see ChessServer). One client connection: its login,
 * and the commands both dialects share; FicsSession and IccSession write what the two servers'
 * clients read.
 */
package chessserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class Session implements Runnable {
	final ChessServer server;
	private final Socket socket;
	InputStream in;
	OutputStream out;
	final String eol, prompt;
	Player player;
	final Map<String, String> vars = new HashMap<>();

	Session(ChessServer server, Socket socket, String eol, String prompt) throws IOException {
		this.server = server;
		this.socket = socket;
		this.eol = eol;
		this.prompt = prompt;
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/** Runs the login exchange; the player, or null when it failed. */
	abstract Player login() throws IOException;

	@Override
	public final void run() {
		try {
			Player p = login();
			if (p == null) {
				// A refused login ends the server's side first and waits for the client to close:
				// closing with unread input would reset the connection and lose the refusal.
				socket.shutdownOutput();
				socket.setSoTimeout(10000);
				while (in.read() >= 0);
				return;
			}
			synchronized (server) {
				player = p;
				server.login(p, this);
				text("**** Starting " + (server.fics ? "FICS" : "ICC") + " session as " + p.name + p.titles() + " ****");
			}
			for (String line; (line = readLine()) != null;)
				synchronized (server) {
					try {
						command(line);
					} catch (RuntimeException e) {
						text(line + ": " + e);
					}
				}
		} catch (IOException e) {
			// the client went away
		} finally {
			synchronized (server) {
				if (player != null) server.logout(player, this);
			}
			close();
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** The next line from the client; null at the end of the stream. */
	String readLine() throws IOException {
		while (true) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != '\n'; b.write(c))
				if (c < 0) return null;
			byte[] bytes = b.toByteArray();
			int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
			String line = decode(Arrays.copyOf(bytes, n));
			if (line != null) return line;
		}
	}

	/** The text of a line as the client sent it; null for a line that carries no command. */
	String decode(byte[] line) {
		return new String(line, StandardCharsets.ISO_8859_1);
	}

	final synchronized void write(String s) {
		try {
			out.write(s.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	/** Sends the lines, then the prompt. */
	final void text(String... lines) {
		text(Arrays.asList(lines));
	}

	final void text(List<String> lines) {
		StringBuilder b = new StringBuilder();
		for (String line : lines)
			b.append(eol).append(line);
		write(b.append(eol).append(prompt).toString());
	}

	// What the dialects write

	abstract void seek(ChessServer.Seek s, boolean added);

	abstract void offer(ChessServer.Offer o, boolean added);

	abstract void tell(Player from, String text);

	abstract void channelTell(String channel, Player from, String text);

	abstract void kibitz(Game g, Player from, String text);

	abstract void arrival(Player p, boolean in);

	abstract void finger(Player p);

	abstract void history(Player owner);

	abstract void games(List<Game> list);

	abstract void messages();

	abstract void notifyList();

	/** A dialect's own command; false if it is not one. */
	boolean extra(String command, String arg, String[] args) {
		return false;
	}

	void tourney(ChessServer.Tourney t, boolean listed) {
	}

	/** Lines that go before a new game's (or an observed game's) first board. */
	List<String> gameLines(Game g, boolean observing) {
		return new ArrayList<>();
	}

	void started(Game g, boolean observing) {
		List<String> lines = gameLines(g, observing);
		if (observing) {
			lines.add("You are now observing game " + g.number + ".");
			lines.add("Game " + g.number + ": " + g.header());
		} else {
			lines.add("Creating: " + g.header());
			lines.add("{Game " + g.number + " (" + g.white.name + " vs. " + g.black.name + ") Creating "
					+ (g.rated ? "rated " : "unrated ") + g.type() + " match.}");
		}
		lines.add(g.style12(player, server.fics));
		text(lines);
	}

	void board(Game g) {
		text(g.style12(player, server.fics));
	}

	void ended(Game g) {
		text("{Game " + g.number + " (" + g.white.name + " vs. " + g.black.name + ") " + g.reason + "} " + g.result);
	}

	/** The days and hours a message or a game carries. */
	static String date(String pattern, long millis) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern, java.util.Locale.US);
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new java.util.Date(millis));
	}

	// Commands

	void command(String line) {
		line = line.trim();
		String[] w = line.split("\\s+", 2);
		String command = w[0].toLowerCase(), arg = w.length > 1 ? w[1] : "";
		String[] args = arg.isEmpty() ? new String[0] : arg.split("\\s+");
		Game g = player.game;
		boolean playing = g != null && g.examiner == null, examining = g != null && g.examiner == player;
		if (extra(command, arg, args)) return;
		switch (command) {
			case "":
				text();
				break;
			case "set":
			case "iset":
			case "set-quietly":
				// Any name is stored with its value unchecked, so an unknown variable is accepted
				// and listed by vars; FICS refuses a name it does not know.
				if (args.length > 0) vars.put(args[0].toLowerCase(), args.length > 1 ? arg.substring(args[0].length()).trim() : "");
				setting(args.length > 0 ? args[0].toLowerCase() : "", command.equals("set-quietly"));
				break;
			case "promote":
				player.promote = arg.isEmpty() ? 'q' : arg.toLowerCase().charAt(0);
				text("Promotion piece set to " + player.promote + ".");
				break;
			case "seek":
			case "match":
				ChessServer.Seek s = terms(command.equals("match") && args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args);
				Player opponent = command.equals("match") ? server.player(args.length > 0 ? args[0] : "") : null;
				// terms gives null for any word other than the standard-chess ones, so wild,
				// crazyhouse and other variants that FICS and ICC offer are refused here.
				if (s == null) text("Only standard chess is played on this server.");
				else if (s.rated && player.guest) text("Only registered players can play rated games.");
				else if (command.equals("seek")) seekCommand(s);
				else if (opponent == null || !opponent.online()) text("No player named \"" + arg + "\" is logged in.");
				else if (opponent == player) text("You can't match yourself.");
				else server.offer(player, opponent, "match", 0, null, s);
				break;
			case "play":
				ChessServer.Seek found = null;
				for (ChessServer.Seek x : server.seeks)
					if (arg.equals(String.valueOf(x.index)) || arg.equalsIgnoreCase(x.player.name)) found = found == null ? x : found;
				if (found == null) text("That seek is not available.");
				else if (found.player == player) text("You cannot accept your own seeks.");
				else server.play(player, found);
				break;
			case "accept":
			case "decline":
				ChessServer.Offer o = server.findOffer(player, arg);
				if (o == null) text("There are no offers pending to you.");
				else {
					text("You " + command + " the " + o.type + " offer from " + o.from.name + ".");
					server.answer(o, command.equals("accept"), true);
				}
				break;
			case "draw":
			case "abort":
			case "adjourn":
			case "takeback":
				if (!playing) text("You are not playing a game.");
				else server.offer(player, g.opponent(player), command, command.equals("takeback") && args.length > 0 ? Integer.parseInt(args[0]) : 1, g, null);
				break;
			case "resign":
				if (!playing) text("You are not playing a game.");
				else server.resign(player);
				break;
			case "rematch":
				Game last = player.lastGame;
				if (last == null) text("You have no previous opponent.");
				else {
					ChessServer.Seek t = terms(new String[] { last.rated ? "r" : "u", "" + last.time, "" + last.inc, last.white == player ? "black" : "white" });
					Player other = last.opponent(player);
					if (!other.online()) text(other.name + " is not logged in.");
					else server.offer(player, other, "match", 0, null, t);
				}
				break;
			case "observe":
				Game target = find(arg);
				if (target == null) text("There is no such game.");
				else if (target == g) text("You cannot observe a game that you are playing.");
				else if (player.observing.contains(target)) text("You are already observing game " + target.number + ".");
				else server.observe(player, target);
				break;
			case "unobserve":
				List<String> removed = new ArrayList<>();
				for (Game x : new ArrayList<>(player.observing))
					if (arg.isEmpty() || arg.equals(String.valueOf(x.number))) {
						server.unobserve(player, x);
						removed.add("Removing game " + x.number + " from observation list.");
					}
				text(removed.isEmpty() ? Collections.singletonList("You are not observing any games.") : removed);
				break;
			case "follow":
				// "/b" follows the white player of the first blitz game, as "observe /b" observes it.
				Game best = arg.startsWith("/") ? find(arg) : null;
				Player followed = best != null ? best.white : server.player(arg);
				if (followed == null || !followed.online()) text("No player named \"" + arg + "\" is logged in.");
				else {
					player.following = followed.name;
					text("You will now be following " + followed.name + "'s games.");
					if (followed.game != null && followed.game != g && !player.observing.contains(followed.game))
						server.observe(player, followed.game);
				}
				break;
			case "unfollow":
				text(player.following == null ? "You are not following any player's games." : "You will not follow any player's games.");
				player.following = null;
				break;
			case "moves":
				Game shown = arg.isEmpty() ? g != null ? g : player.observing.isEmpty() ? null : player.observing.iterator().next() : find(arg);
				if (shown == null) text("There is no such game.");
				else moves(shown);
				break;
			case "games":
				List<Game> list = new ArrayList<>();
				for (Game x : server.games.values())
					if (x.examiner == null && (arg.isEmpty() || arg.startsWith("/") && x.type().startsWith(arg.substring(1))
							|| x.white.name.toLowerCase().startsWith(arg.toLowerCase()) || x.black.name.toLowerCase().startsWith(arg.toLowerCase())))
						list.add(x);
				games(list);
				break;
			case "exl":
			case "examine":
				Game source = null;
				if (command.equals("exl") || arg.equals("-1"))
					source = player.history.isEmpty() ? null : player.history.get(player.history.size() - 1);
				else if (args.length > 1) source = stored(args[0], args[1]);
				if (g != null) text("You are already playing or examining a game.");
				else if (source == null && !arg.isEmpty()) text("There is no such game.");
				else server.examine(player, source);
				break;
			case "forward":
			case "backward":
				if (!examining) text("You are not examining a game.");
				else {
					int n = args.length > 0 ? Integer.parseInt(args[0]) : 1;
					g.goTo(g.ply + (command.equals("forward") ? n : -n), false);
					server.boards(g);
				}
				break;
			case "unexamine":
				if (!examining) text("You are not examining a game.");
				else server.unexamine(player);
				break;
			case "mailstored":
				Game mailed = args.length > 1 ? stored(args[0], args[1]) : null;
				// This only prints the confirmation and sends nothing, while FICS e-mails the
				// stored game to the player's registered address.
				text(mailed == null ? "There is no such game." : "Game " + args[1] + " of " + args[0] + " has been mailed to " + player.name + ".");
				break;
			case "history":
			case "finger":
				Player who = arg.isEmpty() ? player : server.player(args[0]);
				if (who == null) text("There is no player matching the name " + arg + ".");
				else if (command.equals("history")) history(who);
				else finger(who);
				break;
			case "tell":
				if (args.length < 2) text("Usage: tell <name|channel> <message>");
				else server.tell(player, args[0], arg.substring(args[0].length()).trim());
				break;
			case "kibitz":
				server.kibitz(player, arg);
				break;
			case "+channel":
			case "-channel":
				if (!arg.matches("[0-9]+")) text("The channel must be a number.");
				else if (command.startsWith("+") ? player.channels.add(arg) : player.channels.remove(arg))
					text("[" + arg + "] " + (command.startsWith("+") ? "added to" : "removed from") + " your channel list.");
				else text("[" + arg + "] is " + (command.startsWith("+") ? "already" : "not") + " on your channel list.");
				break;
			case "+notify":
			case "-notify":
				Player friend = server.player(arg);
				if (friend == null) text("There is no player matching the name " + arg + ".");
				else if (command.startsWith("+") && !player.notify.contains(friend.name)) {
					player.notify.add(friend.name);
					text(friend.name + " is now on your notify list.");
				} else if (command.startsWith("-") && player.notify.remove(friend.name)) text(friend.name + " is no longer on your notify list.");
				else text(friend.name + " is " + (command.startsWith("+") ? "already" : "not") + " on your notify list.");
				break;
			case "=notify":
				notifyList();
				break;
			case "message":
			case "messages":
				Player to = args.length > 1 ? server.player(args[0]) : null;
				if (args.length == 0) messages();
				else if (to == null) text("There is no player matching the name " + args[0] + ".");
				else server.message(player, to, arg.substring(args[0].length()).trim());
				break;
			case "clearmessage":
			case "clearmessages":
				String[] message = null;
				// Only an exact message id matches, so "*" finds no message and clears nothing;
				// FICS takes "clearmessages *" to clear every message.
				for (String[] m : player.messages)
					if (m[0].equals(arg)) message = m;
				player.messages.remove(message);
				text(message == null ? "There is no message " + arg + "." : "Message " + arg + " cleared.");
				break;
			case "personal-info":
				int[] score = player.score();
				text("Personal information for player " + player.name + ":", "Rating: " + player.rating(),
						"Games: " + score[0] + " won, " + score[1] + " lost, " + score[2] + " drawn");
				break;
			case "resume":
				// This always answers that there are none, whatever adjourn did; FICS and ICC keep
				// adjourned games so that resume can restart them.
				text("There are no adjourned games.");
				break;
			case "variables":
			case "vars":
				List<String> values = new ArrayList<>();
				values.add(server.fics ? "Variable settings of " + player.name + ":" : "Here are the values of your variables:");
				for (Map.Entry<String, String> e : vars.entrySet())
					values.add(e.getKey() + "=" + e.getValue().replace(' ', '_'));
				text(values);
				break;
			case "multi":
				for (String part : arg.split(";"))
					command(part);
				break;
			case "quit":
				write(eol + "Thank you for using the stand-in server." + eol);
				close();
				break;
			default:
				if (g != null && !g.over() && server.move(player, line)) break;
				boolean moveLike = line.matches("(?i)[a-h][1-8][a-h][1-8].*|[o0]-[o0](-[o0])?");
				text(g != null && moveLike ? "Illegal move (" + line + ")." : command + ": Command not found.");
		}
	}

	/** Handles a set or iset; quiet for set-quietly. */
	void setting(String name, boolean quiet) {
		if (quiet) text();
		else text(name + " set.");
	}

	private void seekCommand(ChessServer.Seek s) {
		for (ChessServer.Seek x : server.seeks)
			if (x.player == player && x.time == s.time && x.inc == s.inc && x.rated == s.rated && x.color == s.color) {
				text("You already have an active seek with the same parameters.");
				return;
			}
		server.post(player, s);
		int seen = -1;
		// Every online player, robots included, counts as having seen the seek, with the seeker
		// taken off by starting at -1. The ICC line gives that same number twice. The real servers
		// count only players whose settings show them the seek.
		for (Player p : server.players.values())
			seen += p.online() ? 1 : 0;
		text(server.fics ? new String[] { "Your seek has been posted with index " + s.index + ".", "(" + seen + " player(s) saw the seek.)" }
				: new String[] { "(ad sent to " + seen + " players, of whom " + seen + " are eligible)" });
	}

	/** The terms of a seek or match (minutes, increment, rated, color, auto/manual, range); null for a variant. */
	static ChessServer.Seek terms(String[] args) {
		ChessServer.Seek s = new ChessServer.Seek();
		int numbers = 0;
		// With no number given, a seek or match is 5 minutes with no increment, and any time or
		// inc set with set is not read. FICS fills missing terms from those variables.
		s.time = 5;
		for (String a : args) {
			String l = a.toLowerCase();
			if (l.matches("[0-9]+")) {
				if (numbers++ == 0) s.time = Integer.parseInt(l);
				else s.inc = Integer.parseInt(l);
			} else if (l.matches("[0-9]+-[0-9]+")) {
				s.from = Integer.parseInt(l.substring(0, l.indexOf('-')));
				s.to = Integer.parseInt(l.substring(l.indexOf('-') + 1));
			} else if (l.equals("r") || l.equals("rated") || l.equals("u") || l.equals("unrated")) s.rated = l.startsWith("r");
			else if (l.equals("w") || l.equals("white") || l.equals("b") || l.equals("black")) s.color = Character.toUpperCase(l.charAt(0));
			else if (l.equals("a") || l.equals("auto") || l.equals("m") || l.equals("manual")) s.auto = l.startsWith("a");
			else if (l.equals("f") || l.equals("formula")) s.formula = true;
			else if (!l.equals("standard") && !l.equals("chess") && !l.isEmpty()) return null;
		}
		return s;
	}

	/** A game by number, by a player's name, or by type ("/b" the first blitz game). */
	Game find(String key) {
		for (Game x : server.games.values())
			if (key.equals(String.valueOf(x.number)) || key.startsWith("/") && key.length() > 1 && x.examiner == null && x.type().startsWith(key.substring(1))
					|| key.equalsIgnoreCase(x.white.name) || key.equalsIgnoreCase(x.black.name) || x.examiner != null && key.equalsIgnoreCase(x.examiner.name))
				return x;
		return null;
	}

	/** A game of a player's history, by its number there ("3" or "%3"). */
	Game stored(String owner, String number) {
		Player p = server.player(owner);
		String n = number.replace("%", "");
		if (p == null || !n.matches("[0-9]+") || Integer.parseInt(n) >= p.history.size()) return null;
		return p.history.get(Integer.parseInt(n));
	}

	/** FICS's move list of a game. */
	void moves(Game g) {
		List<String> lines = new ArrayList<>();
		lines.add("Movelist for game " + g.number + ":");
		// The date is when this server started, so every game's move list shows the same one; FICS
		// shows when that game began.
		lines.add(g.white.name + " (" + g.white.rating() + ") vs. " + g.black.name + " (" + g.black.rating() + ") --- "
				+ date("EEE MMM dd, HH:mm z yyyy", server.startTime));
		lines.add((g.rated ? "Rated " : "Unrated ") + g.type() + " match, initial time: " + g.time + " minutes, increment: " + g.inc + " seconds.");
		lines.add(String.format("Move  %-23s %s", g.white.name, g.black.name));
		lines.add("----  ---------------------   ---------------------");
		for (int i = 0; i < g.ply; i += 2)
			lines.add(String.format("%3d.  %-7s (%s)%s", i / 2 + 1, g.sans.get(i), Game.minutes(g.taken.get(i)),
					i + 1 < g.ply ? String.format("   %-7s (%s)", g.sans.get(i + 1), Game.minutes(g.taken.get(i + 1))) : ""));
		lines.add("      {" + (g.over() ? g.reason : "Still in progress") + "} " + (g.over() ? g.result : "*"));
		text(lines);
	}
}
