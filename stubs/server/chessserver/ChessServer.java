/*
 * Stand-in (stubs/) for the chess servers the app plays on: freechess.org (FICS, also
 * fics2.freechess.org) and chessclub.com (ICC), which cannot be had. Not a server product: one
 * process holds a FICS world and an ICC world, each listening on port 5000 at the address its host
 * name resolves to (stubs/hosts), with a few robot players of its own (seeks, a robot-vs-robot
 * game to observe, answers to tells), two registered accounts (Tester/secret; on ICC also
 * Lapsed/secret, an expired account) and guests. Players' moves are checked and applied with the
 * project's chess core; robots answer each with a legal move. FicsSession and IccSession speak the
 * two dialects; this class holds the shared state and rules.
 *
 * Start: java -Djdk.net.hosts.file=stubs/hosts -cp <test class path> chessserver.ChessServer
 */
package chessserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ChessServer implements Runnable {
	public static final int PORT = 5000;

	/** A seek, or the terms of a match offer: the color is the poster's ('W', 'B' or '?'). */
	static final class Seek {
		int index;
		Player player;
		int time, inc, from, to = 9999;
		boolean rated, auto = true, formula;
		char color = '?';

		String type() {
			int expected = time * 60 + inc * 40;
			return expected < 180 ? "lightning" : expected < 900 ? "blitz" : "standard";
		}
	}

	/** A pending offer: match (with its terms), draw, abort, adjourn or takeback (count). */
	static final class Offer {
		int id, count;
		Player from, to;
		String type;
		Seek terms;
		Game game;
	}

	/** An ICC event (datagram 103): joined by telling TD "join <id>"; full, it starts and leaves the list. */
	static final class Tourney {
		int id, size;
		String name;
		final List<String> players = new ArrayList<>();
	}

	final boolean fics;
	private final ServerSocket listener;
	final Map<String, Player> players = new LinkedHashMap<>();
	final List<Seek> seeks = new ArrayList<>();
	final Map<Integer, Game> games = new TreeMap<>();
	final List<Offer> offers = new ArrayList<>();
	final Map<String, List<String[]>> channelLines = new LinkedHashMap<>();
	final List<Tourney> tourneys = new ArrayList<>();
	/**
	 * A fixed seed makes guest names, random colours and robot moves repeat on every run for the
	 * same order of calls, whereas the live servers' guest names differ from run to run.
	 */
	final Random random = new Random(1);
	final long startTime = System.currentTimeMillis();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private int nextGame = 1, nextSeek = 1, nextOffer = 1, nextGuest = 1;

	public ChessServer(boolean fics) throws IOException {
		this.fics = fics;
		listener = new ServerSocket(PORT, 50, InetAddress.getByName(fics ? "freechess.org" : "chessclub.com"));
		add(new Player("Tester", "secret", 1500, false, false, false, false));
		if (!fics) add(new Player("Lapsed", "secret", 1450, false, false, false, true));
		for (String robot : ("Alice 1500 5 0 u ? a|BobBot 1800 15 5 r W m|Carol 1400 3 0 u ? a|Dave 1650|LectureBot 1700"
				+ "|ProblemBot 1300 2 12 u ? a|TrainingBot 1200 10 0 u ? a" + (fics ? "" : "|TD 0")).split("\\|")) {
			String[] f = robot.split(" ", 3);
			Player p = add(new Player(f[0], null, Integer.parseInt(f[1]), true, f[0].endsWith("Bot"), false, false));
			p.seekSpec = f.length > 2 ? f[2] : null;
			postRobotSeek(p);
		}
		if (!fics) {
			tourney(1, "5 0 blitz arena", 4, "Alice", "Dave");
			tourney(2, "Training swiss", 8, "TrainingBot");
		}
		startGame(player("Dave"), player("LectureBot"), false, 5, 0, 'W');
		timer.scheduleWithFixedDelay(() -> later(this::tick), 1, 1, TimeUnit.SECONDS);
		new Thread(this, fics ? "FICS stand-in" : "ICC stand-in").start();
	}

	/** Starts the FICS and the ICC stand-ins. */
	public static List<ChessServer> start() throws IOException {
		return Arrays.asList(new ChessServer(true), new ChessServer(false));
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stand-in chess servers on freechess.org:" + PORT + " and chessclub.com:" + PORT);
	}

	public void close() throws IOException {
		timer.shutdownNow();
		listener.close();
		synchronized (this) {
			for (Player p : new ArrayList<>(players.values()))
				if (p.session != null) p.session.close();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket socket = listener.accept();
				Session session = fics ? new FicsSession(this, socket) : new IccSession(this, socket);
				new Thread(session, "stand-in session").start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private Player add(Player p) {
		players.put(p.name.toLowerCase(), p);
		return p;
	}

	private void tourney(int id, String name, int size, String... entrants) {
		Tourney t = new Tourney();
		t.id = id;
		t.name = name;
		t.size = size;
		t.players.addAll(Arrays.asList(entrants));
		tourneys.add(t);
	}

	Player player(String name) {
		return name == null ? null : players.get(name.toLowerCase());
	}

	List<Player> online() {
		List<Player> list = new ArrayList<>();
		for (Player p : players.values())
			if (p.session != null) list.add(p);
		return list;
	}

	/** Runs an action on the timer thread, after the delay, holding the server's lock. */
	void later(Runnable action, long delayMillis) {
		timer.schedule(() -> later(action), delayMillis, TimeUnit.MILLISECONDS);
	}

	private void later(Runnable action) {
		synchronized (this) {
			try {
				action.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	// Login

	String guestName() {
		String name;
		do name = fics ? "Guest" + (char) ('A' + random.nextInt(26)) + (char) ('A' + random.nextInt(26))
				+ (char) ('A' + random.nextInt(26)) + (char) ('A' + random.nextInt(26)) : "guest" + (1000 + nextGuest++);
		while (player(name) != null);
		return name;
	}

	/** A guest under the name, or under a new one if the name is taken. */
	Player guest(String name) {
		return add(new Player(player(name) == null ? name : guestName(), null, 0, false, false, true, false));
	}

	void login(Player p, Session session) {
		if (p.session != null) p.session.close();
		p.session = session;
		p.loginTime = System.currentTimeMillis();
		arrival(p, true);
	}

	void logout(Player p, Session session) {
		if (p.session != session) return;
		for (Seek s : new ArrayList<>(seeks))
			if (s.player == p) removeSeek(s);
		for (Offer o : new ArrayList<>(offers))
			if (o.from == p || o.to == p) answer(o, false, false);
		if (p.game != null && p.game.examiner == p) unexamine(p);
		else if (p.game != null) end(p.game, p == p.game.white ? "0-1" : "1-0", p.name + " forfeits by disconnection", "Dis");
		for (Game g : p.observing)
			g.observers.remove(p);
		p.observing.clear();
		p.following = null;
		p.session = null;
		arrival(p, false);
		if (p.guest) players.remove(p.name.toLowerCase());
	}

	private void arrival(Player p, boolean in) {
		for (Player q : online())
			if (q != p && q.notify.contains(p.name)) q.session.arrival(p, in);
	}

	// Seeks

	Seek post(Player p, Seek s) {
		s.index = nextSeek++;
		s.player = p;
		seeks.add(s);
		for (Player q : online())
			q.session.seek(s, true);
		Player alice = player("Alice");
		if (!p.robot && s.from <= alice.rating && alice.rating <= s.to && !s.formula)
			later(() -> {
				if (seeks.contains(s) && alice.game == null) play(alice, s);
			}, 300);
		return s;
	}

	private void postRobotSeek(Player p) {
		if (p.seekSpec == null || p.game != null) return;
		String[] f = p.seekSpec.split(" ");
		Seek s = new Seek();
		s.time = Integer.parseInt(f[0]);
		s.inc = Integer.parseInt(f[1]);
		s.rated = f[2].equals("r");
		s.color = f[3].charAt(0);
		s.auto = f[4].equals("a");
		post(p, s);
	}

	void removeSeek(Seek s) {
		if (!seeks.remove(s)) return;
		for (Player q : online())
			q.session.seek(s, false);
	}

	/** Answers a seek: an automatic one starts the game, a manual one becomes a match offer. */
	void play(Player p, Seek s) {
		if (s.auto) startGame(s.player, p, s.rated, s.time, s.inc, s.color);
		else offer(p, s.player, "match", 0, null, terms(s, p));
	}

	/** The terms of a seek as the answering player's match offer. */
	private static Seek terms(Seek s, Player p) {
		Seek t = new Seek();
		t.player = p;
		t.time = s.time;
		t.inc = s.inc;
		t.rated = s.rated;
		t.color = s.color == 'W' ? 'B' : s.color == 'B' ? 'W' : '?';
		return t;
	}

	// Games

	/** Starts a game; color is a's ('W', 'B' or '?'). */
	Game startGame(Player a, Player b, boolean rated, int time, int inc, char color) {
		boolean aWhite = color == 'W' || color == '?' && random.nextBoolean();
		Game g = new Game(nextGame++, aWhite ? a : b, aWhite ? b : a, rated, time, inc, null);
		games.put(g.number, g);
		for (Player p : new Player[] { a, b }) {
			p.game = g;
			for (Seek s : new ArrayList<>(seeks))
				if (s.player == p) removeSeek(s);
			for (Offer o : new ArrayList<>(offers))
				if ("match".equals(o.type) && (o.from == p || o.to == p)) answer(o, false, false);
			if (p.session != null) p.session.started(g, false);
			for (Player f : online())
				if (p.name.equals(f.following) && f.game == null) observe(f, g);
		}
		if (g.white.robot && !g.black.robot) later(() -> robotMove(g, 0), 300);
		return g;
	}

	void observe(Player p, Game g) {
		if (g.observers.add(p)) {
			p.observing.add(g);
			p.session.started(g, true);
		}
	}

	void unobserve(Player p, Game g) {
		g.observers.remove(p);
		p.observing.remove(g);
	}

	/** A move sent by a player; false if it is not one. */
	boolean move(Player p, String text) {
		Game g = p.game;
		if (g.examiner != p && g.toMove() != p) {
			p.session.text("It is not your move.");
			return true;
		}
		if (!g.move(text, p.promote)) return false;
		moved(g);
		return true;
	}

	private void moved(Game g) {
		boolean whiteMoved = !g.whiteToMove();
		for (Offer o : new ArrayList<>(offers))
			if (o.game == g) answer(o, false, false);
		boards(g);
		if (g.examiner != null) return;
		if ((whiteMoved ? g.whiteClock : g.blackClock) < 0) {
			Player loser = whiteMoved ? g.white : g.black;
			end(g, whiteMoved ? "0-1" : "1-0", loser.name + " forfeits on time", "Fla");
			return;
		}
		int result = g.rulesResult();
		if (result == 1 || result == -1)
			end(g, result == 1 ? "1-0" : "0-1", g.toMove().name + " checkmated", "Mat");
		else if (result == 99 && g.stalemate()) end(g, "1/2-1/2", "Game drawn by stalemate", "Sta");
		else if (result == 99) end(g, "1/2-1/2", g.board().matches("[-kK]*[nbNB]?[-kK]*") ? "Neither player has mating material"
				: "Game drawn by repetition or the 50 move rule", "Rep");
		else if (g.toMove().robot && !g.opponent(g.toMove()).robot) {
			int ply = g.ply;
			later(() -> robotMove(g, ply), 300);
		}
	}

	void boards(Game g) {
		for (Player p : g.audience())
			p.session.board(g);
	}

	private void robotMove(Game g, int ply) {
		Player robot = g.toMove();
		if (g.over() || g.ply != ply || !robot.robot) return;
		List<String> legal = g.legalMoves();
		g.move(legal.get(random.nextInt(legal.size())), 'q');
		moved(g);
		Player human = g.opponent(robot);
		// Carol offers an abort, then a draw, then to take her move back.
		if (!g.over() && robot.name.equals("Carol") && g.robotOffers < 3 && !human.robot)
			offer(robot, human, new String[] { "abort", "draw", "takeback" }[g.robotOffers++], 1, g, null);
	}

	private void tick() {
		long now = System.currentTimeMillis();
		for (Game g : new ArrayList<>(games.values())) {
			if (g.examiner != null || g.over()) continue;
			long left = (g.whiteToMove() ? g.whiteClock : g.blackClock) - (now - g.lastMoveAt);
			if (left < 0) end(g, g.whiteToMove() ? "0-1" : "1-0", g.toMove().name + " forfeits on time", "Fla");
			else if (g.white.robot && g.black.robot && now - g.lastMoveAt >= 1000) robotMove(g, g.ply);
		}
	}

	void end(Game g, String score, String reason, String code) {
		g.result = score;
		g.reason = reason;
		g.code = code;
		g.endTime = System.currentTimeMillis();
		for (Player p : g.audience())
			p.session.ended(g);
		for (Offer o : new ArrayList<>(offers))
			if (o.game == g) answer(o, false, false);
		for (Player p : g.observers)
			p.observing.remove(g);
		g.observers.clear();
		games.remove(g.number);
		for (Player p : new Player[] { g.white, g.black }) {
			p.game = null;
			p.lastGame = g;
			if (!"*".equals(score)) p.history.add(g);
			postRobotSeek(p);
		}
		if (g.white.robot && g.black.robot)
			later(() -> {
				if (g.white.game == null && g.black.game == null) startGame(g.black, g.white, false, g.time, g.inc, 'W');
			}, 3000);
	}

	void resign(Player p) {
		Game g = p.game;
		end(g, p == g.white ? "0-1" : "1-0", p.name + " resigns", "Res");
	}

	// Offers

	/** Makes an offer, or accepts the same one the other player made. */
	void offer(Player from, Player to, String type, int count, Game g, Seek terms) {
		for (Offer o : new ArrayList<>(offers))
			if (o.from == to && o.to == from && o.type.equals(type) && o.game == g) {
				answer(o, true, true);
				return;
			}
		Offer o = new Offer();
		o.id = nextOffer++;
		o.from = from;
		o.to = to;
		o.type = type;
		o.count = count;
		o.game = g;
		o.terms = terms;
		offers.add(o);
		if (from.session != null) from.session.text("Offering a " + type + " to " + to.name + ".");
		if (to.session != null) to.session.offer(o, true);
		else if (to.robot) later(() -> {
			if (offers.contains(o)) answer(o, robotAccepts(to, o), true);
		}, 200);
	}

	private boolean robotAccepts(Player robot, Offer o) {
		switch (o.type) {
			case "match":
				return robot.game == null;
			case "draw":
				return o.game.strength(true) == o.game.strength(false);
			case "adjourn":
				return false;
			default:
				return true;
		}
	}

	/** Accepts or declines an offer, or (told false) withdraws it quietly. */
	void answer(Offer o, boolean accept, boolean told) {
		if (!offers.remove(o)) return;
		for (Player p : new Player[] { o.from, o.to })
			if (p.session != null) p.session.offer(o, false);
		if (told && o.from.session != null)
			o.from.session.text(o.to.name + (accept ? " accepts" : " declines") + " your " + o.type + " offer.");
		if (!accept) return;
		Game g = o.game;
		switch (o.type) {
			case "match":
				Seek t = o.terms;
				if (o.from.game == null && o.to.game == null) startGame(o.from, o.to, t.rated, t.time, t.inc, t.color);
				break;
			case "draw":
				end(g, "1/2-1/2", "Game drawn by mutual agreement", "Agr");
				break;
			case "abort":
				end(g, "*", "Game aborted by mutual agreement", "Abo");
				break;
			case "takeback":
				g.goTo(g.ply - o.count, true);
				boards(g);
				if (g.toMove().robot && !g.opponent(g.toMove()).robot) {
					int ply = g.ply;
					later(() -> robotMove(g, ply), 300);
				}
				break;
		}
	}

	Offer findOffer(Player to, String key) {
		for (Offer o : offers)
			if (o.to == to && (key.isEmpty() || key.equals(String.valueOf(o.id)) || key.equalsIgnoreCase(o.from.name) || key.equals(o.type)))
				return o;
		return null;
	}

	// Examining

	void examine(Player p, Game source) {
		Game g = source == null ? new Game(nextGame++, p, p, false, 0, 0, p)
				: new Game(nextGame++, source.white, source.black, source.rated, source.time, source.inc, p);
		if (source != null) {
			g.moves.addAll(source.moves);
			g.sans.addAll(source.sans);
			g.verbose.addAll(source.verbose);
			g.taken.addAll(source.taken);
		}
		games.put(g.number, g);
		p.game = g;
		p.session.text("Starting a game in examine (scratch) mode.");
		boards(g);
	}

	void unexamine(Player p) {
		Game g = p.game;
		p.game = null;
		games.remove(g.number);
		for (Player o : new ArrayList<>(g.observers)) {
			unobserve(o, g);
			o.session.text("Game " + g.number + " (which you were observing) has no examiners.");
		}
		if (p.session != null) p.session.text("You are no longer examining game " + g.number + ".");
	}

	// Talk

	void tell(Player from, String to, String text) {
		if (to.matches("[0-9]+")) {
			List<String[]> lines = channelLines.computeIfAbsent(to, k -> new ArrayList<>());
			lines.add(new String[] { from.name, text });
			if (lines.size() > 10) lines.remove(0);
			int n = 0;
			for (Player p : online())
				if (p.channels.contains(to)) {
					p.session.channelTell(to, from, text);
					n++;
				}
			from.session.text("(told " + n + " players in channel " + to + ")");
			return;
		}
		Player p = player(to);
		if (p == null || !p.online()) {
			from.session.text("No player named \"" + to + "\" is logged in.");
			return;
		}
		from.session.text("(told " + p.name + ")");
		if (p.session != null) p.session.tell(from, text);
		else later(() -> {
			if (from.session != null) from.session.tell(p, robotAnswer(p, from, text));
		}, 300);
	}

	/** What a robot tells back: TD runs the events; the others say what they are doing. */
	private String robotAnswer(Player robot, Player from, String text) {
		String[] f = text.trim().split("\\s+");
		if (robot.name.equals("TD")) {
			Tourney t = null;
			for (Tourney x : tourneys)
				if (f.length > 1 && f[1].equals(String.valueOf(x.id))) t = x;
			if (t == null) return "Tell me \"join <event>\", \"leave <event>\" or \"info <event>\".";
			if (f[0].equalsIgnoreCase("join") && !t.players.contains(from.name)) t.players.add(from.name);
			if (f[0].equalsIgnoreCase("leave")) t.players.remove(from.name);
			boolean full = t.players.size() >= t.size;
			if (full) tourneys.remove(t);
			for (Player p : online())
				p.session.tourney(t, !full);
			return t.name + (full ? " is full and starts now" : "") + ": " + String.join(", ", t.players) + ".";
		}
		for (Seek s : seeks)
			if (s.player == robot) return "I'm free; answer my seek " + s.index + " (" + s.time + " " + s.inc + ").";
		if (robot.game != null)
			return "I'm playing game " + robot.game.number + " against " + robot.game.opponent(robot).name + ".";
		return "I'm not playing just now.";
	}

	void kibitz(Player from, String text) {
		Game g = from.game != null ? from.game : from.observing.isEmpty() ? null : from.observing.iterator().next();
		if (g == null) {
			from.session.text("You are not playing, examining or observing a game.");
			return;
		}
		// The others only: the client shows its own kibitz itself.
		for (Player p : g.audience())
			if (p != from)
				p.session.kibitz(g, from, text);
	}

	void message(Player from, Player to, String text) {
		to.messages.add(new String[] { String.valueOf(to.nextMessage++), from.name, String.valueOf(System.currentTimeMillis()), text });
		if (from.session != null) from.session.text("The following message was sent to " + to.name + ": " + text);
		if (to.robot && !from.robot) message(to, from, "Got your message: " + text);
	}
}
