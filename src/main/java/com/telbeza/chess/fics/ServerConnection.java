/*
 * Turns the chess server's text stream into client state. Each incoming line reaches onLine, which
 * first runs the login dialogue and afterwards either parses a style-12 board line into the FEN,
 * clocks and move list, or spots a header line that opens a multi-line response. Lines of an open
 * response collect in responseBuffer until the subclass-supplied responseEndMarker arrives;
 * pendingType then decides whether the text becomes chat, a notify list, history or game lists, a
 * move list or attributes. Outgoing commands pass through send, which holds them in pendingLines
 * until connectionState passes 2 unless sending is forced. Subclasses supply the protocol
 * patterns, markers and handlers, and the listener hears of each change through numeric event
 * codes.
 */
package com.telbeza.chess.fics;

import android.content.Context;
import android.util.Log;

import com.chess.core.MoveHelper;
import com.chessengine.core.bitboard.SquareBits;
import com.telbeza.chess.R;
import com.telbeza.chess.fics.connection.ChessConnection;
import com.telbeza.chess.fics.connection.ChessConnectionListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class of the chess server connections, parses the lines sent by the server.
 */
public abstract class ServerConnection implements ChessConnectionListener {
    /**
     * Used for logging.
     */
    static public String TAG = "ChessServer";

    /**
     * Session progress, changed only through setState. onLine treats 1 as waiting for the login
     * prompt, 2 as answering login and password, 4 as set after the ics prompt, 5 as set after a
     * board line and 6 as set after a game result. disconnect stores the negative reasons -1 to -3
     * used here, and a value of 0 makes onDisconnected do nothing.
     */
    public int connectionState = 0;
    public String whiteName;
    public String blackName;
    /**
     * While true, getLoginName returns guestName whatever loginName holds.
     */
    public boolean guestLogin = true;
    public String loginName = "";
    public String password = "";
    /**
     * ID to register with the server.
     */
    public String clientId = null;
    public ChannelEventListener listener;
    /**
     * Commands given through sendCommand while connectionState is 2 or less; send puts them here
     * instead of on the outgoing queue.
     */
    public ArrayList<String> pendingLines = new ArrayList<String>();
    public long lastStyleTime;
    /**
     * Conversation key and author of the chat response being collected. The tell, channel-tell and
     * kibitz matches set them, and addChatLine reads them when the end marker arrives.
     */
    String speaker;
    String channel;
    public boolean useTimeseal = false;
    public boolean useAlternativePort = false;
    public ChessConnection sender;
    /**
     * Body of the multi-line response chosen by pendingType. A line that starts with a backslash
     * joins the previous line after a space; any other line is added after a newline.
     */
    public StringBuffer responseBuffer;
    /**
     * Reset with responseBuffer when the service opens a connection; nothing else reads them.
     */
    public StringBuffer inputBuffer;
    public int inputOffset;
    public Object currentGame;
    /**
     * Used as the receiver of equals during login, so a subclass must set it before state 2 is
     * reached.
     */
    String invalidLoginMessage;
    /**
     * Used as the receiver of equals for every line after login, so it must be non-null by then.
     */
    String responseEndMarker;
    public String username;
    public String fen;
    /**
     * Relation field of the last style-12 line. isIdle counts 0 and -2 as idle, and isExamining
     * counts 2 as examining.
     */
    public int relation;
    /**
     * Indexed by half-move: white's move n sits at 2(n-1) and black's at 2(n-1)+1. parseStyle12
     * fills it one move at a time, and a move-list response fills it all at once. moveTimes holds
     * the mover's clock after the same half-move.
     */
    public String[] moveStrings = new String[1024];
    public int[] moveTimes = new int[1024];
    /**
     * One past the last filled half-move, so it shrinks whenever a board line reports an earlier
     * move.
     */
    public int moveCount = 0;
    public String gameResult;
    public String gameResultDetail;
    public String lastSender;
    String guestName = "guest";
    public boolean variant = false;
    public boolean kingPromotion = false;
    /**
     * Set for a suicide game (FICS); nothing reads it.
     */
    public boolean suicideVariant;
    /**
     * When set, the seek list shows unrated seeks only; nothing sets it.
     */
    public boolean unratedOnly;
    /**
     * Keyed by the seek index; addSeek keeps only the accepted game types.
     */
    public HashMap<Integer, SeekInfo> seeks = new HashMap<Integer, SeekInfo>();
    public HashMap<Integer, GameOffer> offers = new HashMap<Integer, GameOffer>();
    /**
     * Set by create to 1 for FicsConnection and to 2 for ChessClubConnection. Tell parsing in
     * onLine runs only for 1, and joinChannel asks for past lines only for 2.
     */
    public int serverType;
    public int whiteClock;
    public int blackClock;
    public StringBuffer consoleLog = new StringBuffer();
    /**
     * HTML chat per conversation key: a channel number, a user name, or "-1" for the game.
     */
    public HashMap<String, StringBuffer> channelBuffers = new HashMap<String, StringBuffer>();
    public HashMap<String, String> lastChannelLine = new HashMap<String, String>();
    public HashMap<String, Long> channelTimes = new HashMap<String, Long>();
    public boolean clockRunning;
    public StringBuffer unreadChat = new StringBuffer();
    public String lastOutput;
    public HashMap<Long, ChatMessage> messages = new HashMap<Long, ChatMessage>();
    public ArrayList<GameSummary> historyGames = new ArrayList<GameSummary>();
    public String listType;
    public String listOwner;
    public HashMap<String, String> variables = new HashMap<String, String>();
    public HashMap<String, String> settings = new HashMap<String, String>();
    /**
     * Initial time in seconds, taken from the minutes field of a style-12 line.
     */
    public int gameTime;
    public String lastCommand;
    public String errorMessage;
    public boolean syncEnabled = true;
    public String host;
    ArrayList<String> notifyList = new ArrayList<String>();
    ArrayList<String> friendsOnline = new ArrayList<String>();
    public String personalInfo;
    public HashMap<String, String> attributes = new HashMap<String, String>();
    /**
     * MoveHelper encoding of the last move, or 0 when the board line names none or its move text
     * is shorter than five characters.
     */
    public int lastMoveBits;
    public int moveNumber;
    public String lastMoveSan;
    public String lastChatUser;
    /**
     * The lines the server has sent on this connection.
     */
    int messageCount;
    /**
     * Parses group 3 of messageListPattern; if the parse fails, the message gets the current time.
     */
    SimpleDateFormat dateFormat;
    /**
     * Set by the subclass. onLine uses personalTellPattern, notifyListPattern and variablesPattern
     * on every line after login, gameListPattern at every end marker with a pending response, and
     * messageListPattern for type 6, none of them with a null check.
     */
    Pattern personalTellPattern;
    Pattern shoutPattern;
    Pattern whisperPattern;
    Pattern notifyListPattern;
    Pattern messageListPattern;
    Pattern gameListPattern;
    Pattern variablesPattern;
    /**
     * Kind of response being collected, 0 for none: 1 tell text, 2 chat, 3 notify list, 4 game
     * list, 5 personal information, 6 messages, 7 history, 8 move list and 9 attribute text. It is
     * cleared at the end marker only once a branch has used the buffer.
     */
    public int pendingType;
    /**
     * Set to 4 by send for a "games " command, so the next line matching gameListPattern turns
     * pendingType to 4; onLine resets it to 0 there.
     */
    private int gameListPending;
    private String historyPlayer;
    /**
     * Matched with find, so the prompt may appear anywhere in the line.
     */
    private final static Pattern icsPattern = Pattern
            .compile(".*ics%");
    /**
     * Group 1 is the name the server offers, 2 to 17 characters long; onLine adopts it as
     * username.
     */
    private final static Pattern loginPattern = Pattern
            .compile("^Press return to enter the server as \"([A-z0-9\\-]{2,17})\":");
    private final static Pattern styleTwelvePattern = Pattern.compile("^<12> .*");
    private final static Pattern gameStatePattern = Pattern
            .compile("^\\{Game (\\d+) \\(([A-z0-9\\-]{2,17}) vs\\. ([A-z0-9\\-]{2,17})\\) ([^\\}]+)\\} (.*)");
    private final static Pattern gameDrawnPattern = Pattern
            .compile("^Game (\\d+): (Game drawn)");
    private final static Pattern whiteWinsPattern = Pattern
            .compile("^Game (\\d+): (White wins)");
    private final static Pattern blackWinsPattern = Pattern
            .compile("^Game (\\d+): (Black wins)");
    private final static Pattern personalInfoPattern = Pattern
            .compile("^Personal information for player ([A-z0-9\\-]{2,17}):");
    private final static Pattern messagesPattern = Pattern
            .compile("^Messages:([ ])?");
    private final static Pattern historyPattern = Pattern
            .compile("^History for ([A-z0-9\\-]{2,17}):");
    private final static Pattern historyLinePattern = Pattern
            .compile("^ *([0-9]+): +([=\\+\\-]+) +([0-9\\+]+) +([WB]+) +([0-9\\+]+) ([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))? +\\[ *([A-z]+) +([0-9]+) +([0-9]+)\\] +([A-z0-9\\-\\*]+) +([A-z0-9]+) [A-z]+ +([A-z]+ +[0-9]+, [0-9]+:[0-9]+ [A-z]+ [0-9]+)");
    private final static Pattern noHistoryPattern = Pattern
            .compile("^([A-z0-9\\-]{2,17}) has no history games\\.");
    private final static Pattern movelistPattern = Pattern
            .compile("^Movelist for game ([0-9]+):");
    private final static Pattern initialTimePattern = Pattern
            .compile(".*initial time: ([0-9]+) minutes, increment: ([0-9]+) seconds.");
    /**
     * For "  1.  e4  (0:00)  e5  (0:01)", group 1 is e4, group 2 is 0:00, group 3 is e5 and group
     * 4 is 0:01. Groups 3 and 4 are empty or null when only white's move is listed.
     */
    private final static Pattern movePattern = Pattern
            .compile("^ *[0-9]+\\. *([A-z0-9\\-\\+]+) *\\(([0-9:]+)\\) *([A-z0-9\\-\\+]*) *\\(*([0-9:]+)*\\)*");
    /**
     * Private tells.
     */
    private final static Pattern tellPattern = Pattern
            .compile("^([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))? tells you: (.*)");
    /**
     * Channel tells.
     */
    private final static Pattern channelTellPattern = Pattern
            .compile("^([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))?\\(([0-9]+)\\): (.*)");
    private final static Pattern kibitzPattern = Pattern
            .compile("^([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))?\\( {0,3}([\\-0-9]+)\\)\\[(\\d+)\\] kibitzes: (.*)");
    /**
     * Reads name=value pairs with optional quotes: in `a="x y" b=5` it yields a→"x y" and b→"5".
     */
    private final static Pattern attributePattern = Pattern.compile("(\\w+)=\"*((?<=\")[^\"=]*(?=\")|([^\\s]*))\"*");

    ServerConnection() {
    }

    /**
     * Only "icc" selects ChessClubConnection; "fics2" selects FicsConnection with its own host,
     * and any other value, including null, selects FicsConnection with host left null. A
     * constructor exception is printed and null is returned.
     */
    public static ServerConnection create(String host) {
        ServerConnection server = null;
        try {
            if ("icc".equals(host)) {
                server = new ChessClubConnection();
                server.serverType = 2;
            } else if ("fics2".equals(host)) {
                server = new FicsConnection();
                server.serverType = 1;
                server.host = "fics2.freechess.org";
            } else {
                server = new FicsConnection();
                server.serverType = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return server;
    }

    /**
     * Sends the line at once when forced or after the login, else queues it.
     */
    private synchronized void send(String string, int mode) {
        // Mode 2 bypasses the state check; the login name and password are sent that way while
        // still in state 2. The outgoing list is filled under the connection lock and the lock is
        // notified, so the sending side can wait on it. The length test guards substring(0, 6).
        if (mode == 2 || connectionState > 2) {
            if (string.length() > 5 && "games ".equals(string.substring(0, 6))) {
                gameListPending = 4;
            }
            ChessConnection chessConnection = sender;
            synchronized (chessConnection.lock) {
                chessConnection.outgoing.add(string);
                chessConnection.lock.notify();
            }
        } else {
            pendingLines.add(string);
        }
    }

    /**
     * Drops whole lines from the front until the length fits. For example, with a limit of 4096
     * and a buffer of 4100 characters, the first line and its newline go, and the loop repeats if
     * that is not enough.
     */
    private static void trimBuffer(StringBuffer buffer, int maxLength) {
        while (buffer.length() > maxLength) {
            buffer.delete(0, buffer.indexOf("\n") + 1);
        }
    }

    /**
     * Accepts the three true spellings seen in server fields; anything else, including null,
     * counts as false.
     */
    static boolean isTrue(String string) {
        return "t".equals(string) || "1".equals(string) || "true".equals(string);
    }

    /**
     * A key counts as a channel when it parses as a number, so "50" is one and a user name is not.
     * "-1" is excluded because it keys the game conversation.
     */
    public static boolean isChannel(String line) {
        if ("-1".equals(line))
            return false;
        try {
            Double.parseDouble(line);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Parses a style 12 board line into the FEN, the players, the clocks and the last move.
     */
    private void parseStyle12(String line) {
        // Token 0 is the "<12>" marker, and tokens 1 to 8 are board rows of eight characters taken
        // in the order given, with '-' for an empty square. Runs of '-' become counts, so
        // "rnbqkb-r" gives "rnbqkb1r" and "--------" gives "8", and the rows are joined with '/'.
        String tokens[] = line.split(" ");
        StringBuilder fenBuilder = new StringBuilder();
        int index = 1;
        for (int i = 0; i < 8; i++) {
            String row = tokens[index++];
            int vacancies = 0;
            for (int ii = 0; ii < 8; ii++) {
                char c = row.charAt(ii);
                if (c != '-') {
                    if (vacancies > 0) {
                        fenBuilder.append(vacancies);
                        vacancies = 0;
                    }
                    fenBuilder.append(c);
                } else {
                    vacancies++;
                }
            }
            if (vacancies > 0)
                fenBuilder.append(vacancies);
            if (i != 7)
                fenBuilder.append("/");
        }
        fenBuilder.append(" ");
        // Lower-cased so that "W" or "B" becomes the FEN side letter; later branches compare it
        // with "w".
        String activeColor = tokens[index++].toLowerCase();
        fenBuilder.append(activeColor);
        fenBuilder.append(" ");
        int enPassantCol = Integer.parseInt(tokens[index++]);
        boolean whiteCanCastleShort = isTrue(tokens[index++]);
        boolean whiteCanCastleLong = isTrue(tokens[index++]);
        boolean blackCanCastleShort = isTrue(tokens[index++]);
        boolean blackCanCastleLong = isTrue(tokens[index++]);
        if (whiteCanCastleShort) {
            fenBuilder.append("K");
        }
        if (whiteCanCastleLong) {
            fenBuilder.append("Q");
        }
        if (blackCanCastleShort) {
            fenBuilder.append("k");
        }
        if (blackCanCastleLong) {
            fenBuilder.append("q");
        }
        if (!whiteCanCastleShort && !whiteCanCastleLong && !blackCanCastleShort && !blackCanCastleLong)
            fenBuilder.append("-");
        fenBuilder.append(" ");
        // A column outside 0..7 means no en passant square. Otherwise the rank follows the side to
        // move: column 4 with white to move gives "e6", and with black to move it gives "e3".
        if (enPassantCol < 0 || enPassantCol > 7) {
            fenBuilder.append("-");
        } else {
            fenBuilder.append("abcdefgh".charAt(enPassantCol));
            if ("w".equals(activeColor)) {
                fenBuilder.append("6");
            } else {
                fenBuilder.append("3");
            }
        }
        fenBuilder.append(" ");
        int fiftyRuleNumber = Integer.parseInt(tokens[index++]);
        fenBuilder.append(fiftyRuleNumber);
        fenBuilder.append(" ");
        /* ignored */
        Integer.parseInt(tokens[index++]);
        // gameTime is converted from minutes to seconds, so 5 becomes 300.
        whiteName = tokens[index++];
        blackName = tokens[index++];
        relation = Integer.parseInt(tokens[index++]);
        gameTime = 60 * Integer.parseInt(tokens[index++]);
        // Three fields are parsed and dropped; a non-numeric value still throws
        // NumberFormatException, which is not caught here.
        Integer.parseInt(tokens[index++]);
        Integer.parseInt(tokens[index++]);
        Integer.parseInt(tokens[index++]);
        whiteClock = Integer.parseInt(tokens[index++]);
        blackClock = Integer.parseInt(tokens[index++]);
        moveNumber = Integer.parseInt(tokens[index++]);
        // The move number becomes the FEN fullmove field, which completes fen before the move
        // fields are read.
        fen = fenBuilder.append(moveNumber).toString();
        String lastMove = tokens[index++];
        // One field discarded
        index++;
        lastMoveSan = tokens[index++];
        // The move text has its '/', 'x' and '-' removed and is lower-cased, so "P/e2-e4" becomes
        // "pe2e4": a piece letter followed by the from and to squares. "o-o" and "o-o-o" become
        // "oo" and "ooo" and are rewritten as king moves.
        if ("none".equals(lastMove)) {
            lastMoveBits = 0;
        } else {
            // The capture flag comes from the SAN text, because the 'x' is stripped from lastMove
            // below.
            boolean capture = lastMoveSan.indexOf("x") >= 0;
            lastMove = lastMove.replace("/", "").replace("x", "").replace("-", "").toLowerCase();
            int moveChar;
            if ("ooo".equals(lastMove)) {
                moveChar = 6;
                if (!"w".equals(activeColor)) {
                    lastMove = "ke1c1";
                } else {
                    lastMove = "ke8c8";
                }
            } else if ("oo".equals(lastMove)) {
                moveChar = 6;
                if (!"w".equals(activeColor)) {
                    lastMove = "ke1g1";
                } else {
                    lastMove = "ke8g8";
                }
            } else {
                // The position in " pnbrqk" gives the piece code, from p=1 to k=6; the castling
                // branches use 6 to match their king squares.
                moveChar = " pnbrqk".indexOf(lastMove.charAt(0));
            }
            if (lastMove.length() >= 5) {
                lastMoveBits = MoveHelper.build(SquareBits.fromAlgebraic(lastMove.substring(1, 3)),
                        SquareBits.fromAlgebraic(lastMove.substring(3, 5)), moveChar, capture, 0);
            } else {
                lastMoveBits = 0;
            }
            int strIndex;
            if ("w".equals(activeColor)) {
                // The side to move has not moved yet, so the last move belongs to the other side.
                // With white to move at move 5, black's fourth move is stored at (5-2)*2+1=7; with
                // black to move at move 5, white's fifth move is stored at (5-1)*2=8.
                strIndex = (moveNumber - 2) * 2 + 1;
            } else {
                strIndex = (moveNumber - 1) * 2;
            }
            // Values outside 0..1023, such as -1 when white is to move at move 1, skip the store.
            // Setting moveCount to one past the stored slot cuts off any later entries left from
            // an earlier line.
            if (strIndex >= 0 && strIndex < moveStrings.length && strIndex < moveTimes.length) {
                moveStrings[strIndex++] = lastMoveSan;
                if ("w".equals(activeColor)) {
                    moveTimes[strIndex - 1] = blackClock;
                } else {
                    moveTimes[strIndex - 1] = whiteClock;
                }
                moveCount = strIndex;
            }
        }
        // Skips one field after the SAN move.
        index++;
        // Default used when the optional trailing fields are absent; when present, the clock field
        // overrides it.
        clockRunning = moveNumber > 2;
        // The clock flag and the field after it are read only when at least two tokens remain
        // beyond the current index.
        if (tokens.length > index + 1) {
            clockRunning = isTrue(tokens[index++]);
            Integer.parseInt(tokens[index++]);
        }
    }

    /**
     * A non-guest login named "guest" or "g" sets guestLogin, so this call returns loginName but
     * later calls return guestName.
     */
    private String getLoginName() {
        String login = loginName;
        if (guestLogin) {
            login = guestName;
        } else {
            if ("guest".equals(loginName) || "g".equals(loginName)) {
                guestLogin = true;
            }
        }
        return login;
    }

    /**
     * "-1" maps to the localized game channel name. A numeric key is looked up in the subclass's
     * string array, whose entries are read as number, space, dash, space, name, so "50 - Chat"
     * matches key 50 and yields "Chat". Unmatched keys and user names are returned unchanged.
     */
    public final String getChannelName(Context context, String key) {
        if ("-1".equals(key)) {
            key = context.getResources().getString(R.string.online_chat_channel_game);
        } else if (isChannel(key)) {
            String values[] = context.getResources().getStringArray(getChannelArrayResId());
            for (int i = 0; i < values.length; i++) {
                if (Integer.valueOf(values[i].substring(0, values[i].indexOf("-") - 1)).equals(
                        Integer.valueOf(key))) {
                    key = values[i].substring(values[i].indexOf("-") + 2);
                    break;
                }
            }
        }
        return key;
    }

    // Protocol specific customization
    public abstract int getChannelArrayResId();

    /**
     * Called once, right after the ics prompt moves the state to 4.
     */
    public abstract void onIcsPrompt();

    public abstract void sendMove(int move);

    /**
     * Indicate that the value has changed.
     */
    final void addOffer(GameOffer offer) {
        // An offer with an existing id replaces the old one.
        offers.put(offer.id, offer);
        if (listener != null) {
            listener.onEvent(1002, null);
        }
    }

    public abstract void answerOffer(GameOffer offer, boolean accept);

    /**
     * Seeks of other game types are dropped without notice, and a seek with an existing index
     * replaces the old one.
     */
    final void addSeek(SeekInfo info) {
        String gameType = info.type.toLowerCase();
        if ("standard".equals(gameType) || "blitz".equals(gameType) || "lightning".equals(gameType)
                || "bullet".equals(gameType) || "suicide".equals(gameType) ||
                "losers".equals(gameType) || "atomic".equals(gameType)
                || "wild/fr".equals(gameType) || "wild".equals(gameType)) {
            seeks.put(info.index, info);
        }
    }

    public final void setVariable(String variable, String value) {
        variables.put(variable, value);
    }

    /**
     * lastChatUser records the last non-numbered key, which is a user name or "-1". username must
     * already be set, because it is the receiver of equals below.
     */
    public final void addChatLine(String channel, String speaker, String data) {
        if (!isChannel(channel)) {
            lastChatUser = channel;
        }
        StringBuffer buffer;
        if (channelBuffers.containsKey(channel)) {
            buffer = channelBuffers.get(channel);
        } else {
            buffer = new StringBuffer();
            channelBuffers.put(channel, buffer);
        }
        String color = "black";
        // Own lines are blue, private tells red, and numbered channels and the game channel black.
        // The "-1" test is needed because isChannel rejects "-1".
        if (username.equals(speaker)) {
            color = "blue";
        } else if (!isChannel(channel) && !"-1".equals(channel)) {
            color = "red";
        }
        // '&' is escaped before '<' so that the '&' inside "&lt;" is not escaped again: "a<b & c"
        // becomes "a&lt;b &amp; c".
        String line = "<font color=\"" + color + "\"><b>" + speaker + ":</b> "
                + data.replace("&", "&amp;").replace("<", "&lt;") + "</font><br>\n";
        buffer.append(line);
        // Keeps roughly the last 4096 characters of each conversation by dropping whole lines from
        // the front.
        trimBuffer(buffer, 4096);
        lastChannelLine.put(channel, line);
        channelTimes.put(channel, System.currentTimeMillis());
        // Only private tells and game kibitzes reach unreadChat; numbered channels do not.
        if (!isChannel(channel)) {
            unreadChat.append(line);
        }
    }

    /**
     * General line handler.
     */
    public abstract boolean handleLine(String line, boolean examiningChange);

    /**
     * Called after each style-12 line has been parsed and the state set to 5, and before the
     * listener is told.
     */
    public abstract void onBoardUpdate();

    /**
     * Perform user and clean disconnection.
     */
    public final void disconnect(int reason) {
        // The reason becomes connectionState, so a negative code stops a later onDisconnected from
        // running this again.
        Log.d(TAG, "Closing Connection...");
        setState(reason);
        if (sender != null)
            sender.close();
        seeks.clear();
        historyGames.clear();
    }

    /**
     * Receives each line whose first character is 0x19, before any state check.
     */
    public abstract void handleBinary(String line);

    public final void setOption(String option, String value) {
        settings.put(option, value);
    }

    /**
     * Only acts on a session that has left state 0; it records reason -1.
     */
    @Override
    public final void onDisconnected() {
        if (connectionState > 0)
            disconnect(-1);
    }

    final void removeSeek(int index) {
        if (seeks.containsKey(index)) {
            seeks.remove(index);
        }
    }

    /**
     * Counts every line and then dispatches: a 0x19-prefixed line goes to handleBinary, the login
     * dialogue runs in states 1 and 2, and every later state goes through response collection and
     * line parsing.
     */
    @Override
    public final void onLine(String line) {
        messageCount++;
        if (line.charAt(0) == 0x19) {
            handleBinary(line);
        } else if (connectionState == 1 && "login: ".equals(line)) {
            // Moving to state 2 first means the login branch runs once, and the password and
            // prompt lines are handled by the next branch.
            setState(2);
            username = getLoginName();
            if (listener != null) {
                listener.onEvent(1010, username);
            }
            String login;
            // Only non-FICS connections prefix the client id to the login name.
            if (clientId != null && !(this instanceof FicsConnection)) {
                login = "<cid=" + clientId + ">" + getLoginName();
            } else {
                login = getLoginName();
            }
            send(login, 2);
        } else if (connectionState == 2) {
            if ("password: ".equals(line)) {
                // An empty password is replaced with "xxx" before sending. The equals call tests
                // "" first, so a null password is caught by the second test without throwing.
                if ("".equals(password) || password == null) {
                    password = "xxx";
                }
                send(password, 2);
            } else if (icsPattern.matcher(line).find()) {
                setState(4);
                onIcsPrompt();
            } else if ("login: No such username".equals(line)) {
                // Both unknown-name replies and the subclass's invalidLoginMessage end the session
                // with -2; an expired account gives -3.
                disconnect(-2);
            } else if ("login: Invalid username".equals(line)) {
                disconnect(-2);
            } else if (invalidLoginMessage.equals(line)) {
                disconnect(-2);
            } else if ("Account expired.".equals(line)) {
                disconnect(-3);
            } else {
                // The server offers a guest name; it becomes username, and an empty line is sent
                // to accept it.
                Matcher matcher = loginPattern.matcher(line);
                if (matcher.find()) {
                    username = matcher.group(1);
                    send("", 2);
                    if (listener != null) {
                        listener.onEvent(1010, username);
                    }
                }
            }
        } else {
            boolean modified;
            // The end marker closes the response. Any other line goes to the parsing branch
            // further down.
            if (responseEndMarker.equals(line)) {
                modified = false;
                if (pendingType != 0) {
                    if (pendingType == 1) {
                        lastOutput = responseBuffer.toString();
                        if (listener != null) {
                            listener.onEvent(1003, lastOutput);
                        }
                        modified = true;
                    } else if (pendingType == 2) {
                        // The game conversation ("-1") and a private tell, where channel equals
                        // speaker, raise one event; a numbered channel raises the other.
                        addChatLine(channel, speaker, responseBuffer.toString());
                        if (listener != null) {
                            if ("-1".equals(channel) || channel.equals(speaker)) {
                                listener.onEvent(1008, null);
                            } else {
                                listener.onEvent(1009, null);
                            }
                        }
                        modified = true;
                    } else if (pendingType == 3) {
                        // The whole notify list is replaced under its lock. For example, "alpha
                        // beta\n gamma" becomes three names, and a blank body leaves the list
                        // empty.
                        synchronized (notifyList) {
                            notifyList.clear();
                            if (!"".equals(responseBuffer.toString().trim())) {
                                notifyList.addAll(Arrays.asList(responseBuffer.toString().trim().split("\\s+")));
                            }
                        }
                        if (listener != null) {
                            listener.onEvent(1005, null);
                        }
                        modified = true;
                    } else if (pendingType == 5) {
                        personalInfo = responseBuffer.toString();
                        if (listener != null) {
                            listener.onEvent(1012, personalInfo);
                        }
                        modified = true;
                    } else if (pendingType == 6) {
                        // Group 1 becomes the message id and map key, so a repeated id overwrites
                        // the older entry. Lines that do not match are only logged.
                        String lines[] = responseBuffer.toString().split("\n");
                        for (int i = 0; i < lines.length; i++) {
                            Matcher matcher = messageListPattern.matcher(lines[i]);
                            if (matcher.find()) {
                                Date date = null;
                                try {
                                    date = dateFormat.parse(matcher.group(3));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                ChatMessage message = new ChatMessage(Long.valueOf(matcher.group(1)),
                                        matcher.group(2), matcher.group(4),
                                        date != null ? date.getTime() : System.currentTimeMillis());
                                messages.put(Long.valueOf(matcher.group(1)), message);
                            } else {
                                Log.d(TAG, "line " + lines[i] + " does not match");
                            }
                        }
                        modified = true;
                        if (listener != null) {
                            listener.onEvent(1004, null);
                        }
                    } else if (pendingType == 7) {
                        // Each parsed row is one game in which historyPlayer took the colour in
                        // group 4. A failing row is printed and skipped, while the rest of the
                        // list is still built.
                        String lines[] = responseBuffer.toString().split("\n");
                        historyGames.clear();
                        listType = "history";
                        listOwner = historyPlayer;
                        for (int i = 0; i < lines.length; i++) {
                            Matcher matcher = historyLinePattern.matcher(lines[i]);
                            if (matcher.find()) {
                                try {
                                    GameSummary gs = new GameSummary();
                                    gs.number = Integer.valueOf(matcher.group(1));
                                    String mark = matcher.group(2);
                                    String myRating = matcher.group(3);
                                    String myColor = matcher.group(4);
                                    String opponentRating = matcher.group(5);
                                    String opponentName = matcher.group(6);
                                    String opponentTitle = matcher.group(7);
                                    // The mark is read from historyPlayer's side: "+" as W gives
                                    // 1-0, "+" as B gives 0-1, "-" gives the reverse, and any
                                    // other mark stays a draw.
                                    gs.result = "1/2-1/2";
                                    if ("W".equals(myColor)) {
                                        gs.whiteName = historyPlayer;
                                        gs.whiteRating = myRating;
                                        gs.blackName = opponentName;
                                        gs.blackTitle = opponentTitle;
                                        gs.blackRating = opponentRating;
                                        if ("+".equals(mark)) {
                                            gs.result = "1-0";
                                        } else if ("-".equals(mark)) {
                                            gs.result = "0-1";
                                        }
                                    } else {
                                        gs.whiteName = opponentName;
                                        gs.whiteTitle = opponentTitle;
                                        gs.whiteRating = opponentRating;
                                        gs.blackName = historyPlayer;
                                        gs.blackRating = myRating;
                                        if ("+".equals(mark)) {
                                            gs.result = "0-1";
                                        } else if ("-".equals(mark)) {
                                            gs.result = "1-0";
                                        }
                                    }
                                    gs.date = matcher.group(13);
                                    gs.minutes = Integer.valueOf(matcher.group(9));
                                    gs.increment = Integer.valueOf(matcher.group(10));
                                    historyGames.add(gs);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d(TAG, "line " + lines[i] + " does not match");
                            }
                        }
                        modified = true;
                        if (listener != null) {
                            listener.onEvent(1006, null);
                        }
                    } else if (pendingType == 8) {
                        // Clocks start from the "initial time" line and are reduced by each move's
                        // time and then increased by the increment. With 3 minutes and 2 seconds,
                        // a white move of (0:05) leaves 180-5+2=177.
                        String lines[] = responseBuffer.toString().split("\n");
                        moveCount = 0;
                        int addTime = 0;
                        int rTime = 0, wTime = 0;
                        for (int i = 0; i < lines.length; i++) {
                            try {
                                Matcher matcher = initialTimePattern.matcher(lines[i]);
                                if (matcher.find()) {
                                    wTime = Integer.valueOf(matcher.group(1)) * 60;
                                    rTime = wTime;
                                    addTime = Integer.valueOf(matcher.group(2));
                                }
                                Matcher matcher2 = movePattern.matcher(lines[i]);
                                if (matcher2.find()) {
                                    moveStrings[moveCount] = matcher2.group(1);
                                    String parts[] = matcher2.group(2).split(":");
                                    wTime -= Integer.valueOf(parts[0]) * 60 + Integer.valueOf(parts[1]);
                                    wTime += addTime;
                                    moveTimes[moveCount++] = wTime;
                                    // Black's half is taken only when the line lists a second
                                    // move; the time text is split as minutes:seconds.
                                    if (matcher2.group(3) != null && !"".equals(matcher2.group(3))) {
                                        moveStrings[moveCount] = matcher2.group(3);
                                        String parts2[] = matcher2.group(4).split(":");
                                        rTime -= Integer.valueOf(parts2[0]) * 60 + Integer.valueOf(parts2[1]);
                                        rTime += addTime;
                                        moveTimes[moveCount++] = rTime;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        modified = true;
                    } else if (pendingType == 9) {
                        Matcher matcher;
                        // Every name=value pair in the collected text is put into attributes,
                        // overwriting earlier values with the same name.
                        matcher = attributePattern.matcher(responseBuffer.toString());
                        while (matcher.find()) {
                            attributes.put(matcher.group(1), matcher.group(2));
                        }
                        if (listener != null) {
                            listener.onEvent(1016, null);
                        }
                        modified = true;
                    }
                    // Type 4 has no branch in the chain above. It is handled here only if some
                    // collected line matches gameListPattern; otherwise modified stays false.
                    Matcher matcher = gameListPattern.matcher(responseBuffer.toString());
                    if (pendingType == 4 && matcher.find()) {
                        historyGames.clear();
                        listType = "games";
                        listOwner = "games";
                        String lines[] = responseBuffer.toString().split("\n");
                        for (int i = 0; i < lines.length; i++) {
                            matcher = gameListPattern.matcher(lines[i]);
                            if (matcher.find()) {
                                GameSummary gs = new GameSummary();
                                gs.number = Integer.valueOf(matcher.group(1));
                                gs.whiteRating = matcher.group(2);
                                gs.whiteName = matcher.group(3);
                                gs.whiteTitle = matcher.group(4);
                                gs.blackRating = matcher.group(5);
                                gs.blackName = matcher.group(6);
                                gs.blackTitle = matcher.group(7);
                                try {
                                    gs.minutes = Integer.valueOf(matcher.group(9));
                                    gs.increment = Integer.valueOf(matcher.group(10));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                historyGames.add(gs);
                            } else {
                                Log.d(TAG, "line " + lines[i] + " does not match");
                            }
                        }
                        modified = true;
                        if (listener != null) {
                            listener.onEvent(1006, null);
                        }
                    }
                    // When no branch used the text, both the buffer and pendingType are kept, so
                    // collection carries on past this marker.
                    if (modified) {
                        responseBuffer.delete(0, responseBuffer.length());
                        pendingType = 0;
                    }
                }
            } else {
                boolean addLine = true;
                // Idle and examining status are read before parsing, because parseStyle12
                // overwrites relation.
                if (styleTwelvePattern.matcher(line).find()) {
                    boolean wasIdle = isIdle();
                    boolean wasObserving = isExamining();
                    parseStyle12(line);
                    // When a board line during a game shows the user has moved from idle or
                    // examining to another relation, the old follow, observe or examine is
                    // released.
                    if ((connectionState == 5 || connectionState == 6)
                            && (wasIdle || wasObserving) && !isIdle() && !isExamining()) {
                        if (wasIdle) {
                            sendCommand("unfollow");
                            sendCommand("unobserve");
                        }
                        if (wasObserving) {
                            sendCommand("unexamine");
                        }
                    }
                    setState(5);
                    onBoardUpdate();
                    lastStyleTime = System.currentTimeMillis();
                    if (listener != null) {
                        listener.onEvent(1001, null);
                    }
                    addLine = false;
                }
                // Board lines reach handleLine with false, so they stay out of the console unless
                // the subclass returns true.
                addLine = handleLine(line, addLine);
                Matcher matcher = gameStatePattern.matcher(line);
                // Result lines count only in state 5, so once the state reaches 6 the other result
                // patterns below are skipped.
                if (connectionState == 5 && matcher.find()) {
                    gameResult = matcher.group(5);
                    gameResultDetail = matcher.group(4);
                    setState(6);
                }
                matcher = gameDrawnPattern.matcher(line);
                if (connectionState == 5 && matcher.find()) {
                    gameResult = matcher.group(2);
                    gameResultDetail = "";
                    setState(6);
                }
                matcher = whiteWinsPattern.matcher(line);
                if (connectionState == 5 && matcher.find()) {
                    gameResult = matcher.group(2);
                    gameResultDetail = "";
                    setState(6);
                }
                matcher = blackWinsPattern.matcher(line);
                if (connectionState == 5 && matcher.find()) {
                    gameResult = matcher.group(2);
                    gameResultDetail = "";
                    setState(6);
                }
                // Blank lines are not logged; the console keeps roughly the last 16384 characters.
                if (addLine && line.trim().length() > 0) {
                    consoleLog.append(line);
                    consoleLog.append("\n");
                    trimBuffer(consoleLog, 16384);
                    if (listener != null) {
                        listener.onEvent(1007, null);
                    }
                }
                // Each match replaces line with the message body and asks for chat collection, so
                // the patterns after it are tested against that body.
                if (serverType == 1) {
                    Matcher matcher2 = tellPattern.matcher(line);
                    if (matcher2.find()) {
                        channel = matcher2.group(1);
                        speaker = matcher2.group(1);
                        line = matcher2.group(3);
                        pendingType = 2;
                    }
                    matcher2 = channelTellPattern.matcher(line);
                    if (matcher2.find()) {
                        channel = matcher2.group(3);
                        speaker = matcher2.group(1);
                        line = matcher2.group(4);
                        pendingType = 2;
                    }
                    matcher2 = kibitzPattern.matcher(line);
                    if (matcher2.find()) {
                        channel = "-1";
                        speaker = matcher2.group(1);
                        line = matcher2.group(5);
                        pendingType = 2;
                    }
                }

                // personalTellPattern, notifyListPattern and variablesPattern must be set,
                // because they are used without a null check; shout and whisper patterns are
                // optional.
                matcher = personalTellPattern.matcher(line);
                // The header becomes empty, so the tell text comes only from the lines that follow
                // it.
                if (matcher.find()) {
                    lastSender = matcher.group(1);
                    line = "";
                    pendingType = 1;
                }
                if (shoutPattern != null) {
                    matcher = shoutPattern.matcher(line);
                    if (matcher.find()) {
                        lastSender = matcher.group(1);
                        line = "";
                        pendingType = 1;
                    }
                }
                if (whisperPattern != null) {
                    matcher = whisperPattern.matcher(line);
                    if (matcher.find()) {
                        lastSender = matcher.group(1);
                        line = "";
                        pendingType = 1;
                    }
                }
                // The header becomes empty; only the names in the following lines reach the notify
                // list.
                matcher = notifyListPattern.matcher(line);
                if (matcher.find()) {
                    line = "";
                    pendingType = 3;
                }
                matcher = personalInfoPattern.matcher(line);
                if (matcher.find()) {
                    line = "";
                    pendingType = 5;
                }
                matcher = messagesPattern.matcher(line);
                if (matcher.find()) {
                    line = "";
                    pendingType = 6;
                }
                matcher = historyPattern.matcher(line);
                if (matcher.find()) {
                    line = "";
                    historyPlayer = matcher.group(1);
                    pendingType = 7;
                }
                // Needs no collection: the history list is emptied and the listener told at once.
                matcher = noHistoryPattern.matcher(line);
                if (matcher.find()) {
                    historyGames.clear();
                    listType = "history";
                    listOwner = matcher.group(1);
                    if (listener != null) {
                        listener.onEvent(1006, null);
                    }
                }
                matcher = movelistPattern.matcher(line);
                if (matcher.find()) {
                    line = "";
                    pendingType = 8;
                }
                // The line is kept, so the matching line itself joins the attribute text.
                matcher = variablesPattern.matcher(line);
                if (matcher.find()) {
                    pendingType = 9;
                }
                // Only the first game-list line after a "games " command opens the response.
                if (gameListPending != 0 && gameListPending == 4 && gameListPattern.matcher(line).find()) {
                    pendingType = 4;
                    gameListPending = 0;
                }
                if (pendingType != 0) {
                    // Lines starting with a backslash continue the previous one
                    if (line.length() > 0 && line.charAt(0) == '\\') {
                        line = line.substring(1);
                        responseBuffer.append(" ");
                        responseBuffer.append(line.trim());
                    } else {
                        if (responseBuffer.length() > 0) {
                            responseBuffer.append("\n");
                        }
                        responseBuffer.append(line);
                    }
                }
            }
        }
    }

    final void removeOffer(int id) {
        if (offers.keySet().contains(id)) {
            offers.remove(id);
        }
    }

    /**
     * Send a command to the server.
     */
    public final synchronized void sendCommand(String command) {
        // Held in pendingLines until connectionState passes 2.
        send(command, 0);
    }

    public final boolean isIdle() {
        return relation == 0 || relation == -2;
    }

    /**
     * The listener hears only real changes; setting the same state again stays silent.
     */
    public final void setState(int status) {
        if (connectionState != status) {
            connectionState = status;
            if (listener != null) {
                listener.onEvent(1000, status);
            }
        }
    }

    public final boolean isExamining() {
        return relation == 2;
    }

    public final void markChatRead() {
        unreadChat.delete(0, unreadChat.length());
    }

    /**
     * A new key gets an empty buffer and a timestamp, and user-name keys stop there. Numbered
     * channels are joined each time, and on server type 2 past lines are requested only when the
     * key is new.
     */
    public final void joinChannel(String channel) {
        boolean created = false;
        if (!channelBuffers.containsKey(channel)) {
            channelBuffers.put(channel, new StringBuffer());
            channelTimes.put(channel, System.currentTimeMillis());
            created = true;
        }
        if (isChannel(channel)) {
            sendCommand("+channel " + channel);
            if (created && serverType == 2) {
                sendCommand("last " + channel);
            }
        }
    }

    public void clearNotifyList() {
        // Cleared under the same lock that getNotifyList copies under.
        synchronized (notifyList) {
            notifyList.clear();
        }
        // Asks the server for the list again; its reply is collected as pendingType 3 and fills
        // notifyList.
        sendCommand("=notify");
    }

    public List<String> getNotifyList() {
        List<String> list = new ArrayList<String>();
        // Copied under the same lock used for updates, so callers get a snapshot they can use
        // after the lock is released.
        synchronized (notifyList) {
            list.addAll(notifyList);
        }
        return list;
    }

    public final boolean isOnline(String username) {
        return friendsOnline.contains(username);
    }

    /**
     * Returns an empty map in this base class.
     */
    public HashMap<String, Integer> getStatistics() {
        return new HashMap<String, Integer>();
    }

    public final int getMessageCount() {
        return messageCount;
    }

    /**
     * Says text in a conversation: a kibitz in the game's ("-1"), else a tell. The own line is
     * kept here, except in a numbered channel, whose server echoes it.
     */
    public final void sendChatMessage(String channel, String text) {
        // The command is "tell" plus the key for every conversation except the game: channel "50"
        // with "hi" sends "tell 50 hi", and "-1" sends "kibitz hi".
        sendCommand(("-1".equals(channel) ? "kibitz " : "tell " + channel + " ") + text);
        if (!isChannel(channel)) {
            addChatLine(channel, username, text);
        }
    }
}
