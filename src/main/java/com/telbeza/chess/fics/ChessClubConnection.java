/*
 * Connects the shared server-connection code to a chess server that sends framed datagrams as well
 * as plain text lines. The instance initializer sets the host, the login markers and the text
 * patterns. onIcsPrompt then subscribes to datagram ids with set-2 and sends the startup options.
 * Each incoming datagram reaches handleBinary, which splits it with splitDatagram, updates seeks,
 * offers, chat, history, tournaments, channel games or variables, and then fires a numbered
 * listener event; moves and offer answers go out as text commands through sendMove and
 * answerOffer. variableValues and variableOrder are read by getStatistics and are guarded together
 * by the variableValues monitor.
 */
package com.telbeza.chess.fics;

import com.telbeza.chess.R;
import com.telbeza.chess.ApiConfig;
import com.chessengine.core.bitboard.SquareBits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChessClubConnection extends ServerConnection {

    /**
     * Group 1 captures the second number of the notice, the eligible count, which handleLine
     * passes to the listener as event 1019.
     */
    private static final Pattern eligibleCountPattern = Pattern.compile("\\(ad sent to [0-9]+ players, of whom ([0-9]+) are eligible\\)");
    /**
     * Filled from datagram 86 with one field per line; each such datagram replaces the whole text.
     */
    private String helpText;
    /**
     * Set only by datagram 153: it is reset to false, then set to true if any field equals
     * "Premium".
     */
    public boolean premium;

    /**
     * Sends "set-2 <id> 1"; most ids requested in onIcsPrompt are datagram codes that handleBinary
     * has a case for.
     */
    private void requestSetting(int id) {
        sendCommand("set-2 " + id + " 1");
    }

    {
        // Runs as an instance initializer before the constructor body and fills inherited fields
        // that the shared connection code reads.
        host = "chessclub.com";
        guestName = "g";
        responseEndMarker = "aics% ";
        invalidLoginMessage = "Invalid password.";

        // Player-name groups in these patterns accept 2 to 17 characters from [A-z0-9-],
        // optionally followed by a parenthesised run of capitals, spaces, asterisks and
        // parentheses.
        personalTellPattern = Pattern.compile("^Statistics for ([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))? (.*)");
        shoutPattern = Pattern.compile("^Information about ([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))? (.*)");
        whisperPattern = Pattern.compile("\\*\\*\\*\\*\\* (.*) \\*\\*\\*\\*\\*");

        notifyListPattern = Pattern.compile("^Your notify list:");
        // Group 1 is the message number, group 2 the sender, group 3 a timestamp in the form
        // dateFormat uses, and group 4 the text.
        messageListPattern = Pattern.compile("^([0-9]+)" + Pattern.quote(".") + " " +
                "([A-z0-9\\-]{2,17}) " + Pattern.quote("(") +"([0-9]+:[0-9]+ [0-9]+-[A-z]+-[0-9]+ [A-z]+)" + Pattern.quote(")") +
                ": (.*)");

        // The pattern matches the timestamp in messageListPattern group 3; Locale.ENGLISH keeps
        // month abbreviations in English whatever the device locale is.
        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yy z", Locale.ENGLISH);

        // Eleven groups: game number, then rating, name and optional title for each player, then a
        // word, two numbers and the rest of the line.
        gameListPattern = Pattern.compile("^ *([0-9]+)[ ]+([0-9\\+]+) ([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))? +([0-9\\+]+) ([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))? +([A-z]+) +([0-9]+) +([0-9]+) +(.*)");
        variablesPattern = Pattern.compile("^Here are the values of your variables:");
    }

    // Splits a datagram into its fields; fields wrapped in {} or in 0x19-prefixed pairs may contain spaces
    private static ArrayList<String> splitDatagram(String datagram) throws Exception {
        // Each datagram carries two framing characters at each end, so fields are read only from
        // index 2 up to length minus 2.
        try {
            ArrayList<String> result = new ArrayList<>();
            // An empty datagram yields the single field "-1", which matches no case in
            // handleBinary.
            if (datagram.length() == 0) {
                result.add("-1");
                return result;
            }
            // Example: for "ab0 {x y} zcd" (length 13, l = 11) the fields are "0" (plain, ends at
            // the space), "x y" (brace field from index 5 to 8) and "z" (no space left, so end =
            // 11).
            for (int i = 2, l = datagram.length() - 2; i < l; ) {
                char c = datagram.charAt(i);
                // Skips spaces but stops one short of l; if only spaces remain, c is still a space
                // and the outer loop ends.
                for (; c == ' ' && i < l - 1; i++, c = datagram.charAt(i)) ;
                if (c == ' ') break;
                int end;
                int next;
                if (c == '{') {
                    i++;
                    // If the closing '}' is missing, indexOf returns -1 and substring throws,
                    // which is rethrown as the checked Exception below.
                    end = datagram.indexOf('}', i);
                    next = end + 1;
                } else if (c == 0x19) {
                    // A 0x19 opener is followed by one more character and so is the closer, so
                    // both are skipped in pairs: i += 2 on entry and next = end + 2 on exit.
                    i += 2;
                    end = datagram.indexOf(0x19, i);
                    next = end + 2;
                } else {
                    end = datagram.indexOf(' ', i);
                    // The last plain field has no trailing space, so it ends where the two closing
                    // framing characters begin.
                    if (end < 0)
                        end = datagram.length() - 2;
                    next = end;
                }
                result.add(datagram.substring(i, end));
                i = next;
            }
            return result;
        } catch (StringIndexOutOfBoundsException e) {
            throw new Exception(e);
        }
    }

    /**
     * Keyed by tournament index: datagram 103 adds or replaces an entry and 104 removes it. The
     * map is cleared at each prompt setup.
     */
    public HashMap<Integer, TourneyInfo> tourneys;
    /**
     * Kept in display order: datagram 161 with op 2 inserts at the front and op 4 appends.
     */
    ArrayList<ChannelEntry> gameList;
    /**
     * Latest commentary per channel from datagram 160; writes are made while holding this map's
     * monitor.
     */
    private HashMap<Integer, String> commentaries;
    /**
     * Filled from datagram 152 with field 3 keyed by field 1; a "?" value is never stored.
     */
    public HashMap<String, String> userInfo;
    /**
     * Values by numeric id come from datagram 76, and the order list comes from datagram 87.
     */
    private HashMap<Integer, String> variableValues;
    private ArrayList<Integer> variableOrder;

    public ChessClubConnection() {
        variableValues = new HashMap<>();
        variableOrder = new ArrayList<>();
        tourneys = new HashMap<>();
        gameList = new ArrayList<>();
        commentaries = new HashMap<>();
        userInfo = new HashMap<>();
    }

    @Override
    public void onIcsPrompt() {
        synchronized (variableValues) {
            variableValues.clear();
            variableOrder.clear();
        }
        tourneys.clear();
        gameList.clear();
        // Subscribes to datagram codes before any other command; the replies arrive through
        // handleBinary.
        requestSetting(0);
        requestSetting(50);
        requestSetting(51);
        requestSetting(29);
        requestSetting(30);
        requestSetting(21);
        requestSetting(72);
        requestSetting(73);
        requestSetting(33);
        requestSetting(36);
        requestSetting(25);
        requestSetting(86);
        requestSetting(87);
        requestSetting(76);
        requestSetting(18);
        requestSetting(15);
        requestSetting(103);
        requestSetting(104);
        requestSetting(28);
        requestSetting(31);
        requestSetting(26);
        requestSetting(152);
        requestSetting(153);
        requestSetting(161);
        requestSetting(160);
        requestSetting(162);
        // The set-quietly options are sent after the subscriptions and before any queued command.
        sendCommand("set-quietly interface " + ApiConfig.appName);
        sendCommand("set-quietly style 12");
        sendCommand("set-quietly autoflag 1");
        sendCommand("set-quietly gin 0");
        sendCommand("set-quietly seek 0");
        sendCommand("set-quietly highlight 0");
        sendCommand("set-quietly prompt 1");

        // Guests never get personal-info or resume.
        if (!guestLogin)
            sendCommand("personal-info");

        // Commands queued in pendingLines are sent only after all setup commands have gone out.
        for (String l : pendingLines) {
            sendCommand(l);
        }

        if (!guestLogin && syncEnabled)
            sendCommand("resume");
    }

    @Override
    public void sendMove(int move) {
        String result;

        // Bits 6-11 hold the from-square, bits 0-5 the to-square and bits 17-20 a flag. Example:
        // from 12, to 28 and flag 4 give the two SquareBits names joined, followed by "=q".
        result = SquareBits.toName((move >>> 6) & 0x3f) + SquareBits.toName(move & 0x3f);
        // Flags 1 and 2 replace the coordinate text with castling notation, and flags 4 to 8
        // append a promotion suffix; any other flag sends plain coordinates.
        switch ((move >>> 17) & 0x0f)  {
            case 1:
                result = "O-O";
                break;
            case 2:
                result = "O-O-O";
                break;
            case 4:
                result += "=q";
                break;
            case 5:
                result += "=n";
                break;
            case 6:
                result += "=b";
                break;
            case 7:
                result += "=r";
                break;
            case 8:
                result += "=k";
                break;
        }
        sendCommand(result);
    }

    @Override
    public void answerOffer(GameOffer offer, boolean accept) {
        // Declining a takeback sends nothing; for any type other than match or takeback, the type
        // itself is the accept command. The offer is removed in every branch.
        if ("match".equals(offer.type)) {
            if (accept)
                sendCommand("accept " + offer.playerName);
            else
                sendCommand("decline " + offer.playerName);
        }
        else if ("takeback".equals(offer.type)) {
            if (accept)
                sendCommand("takeback " + offer.description);
        } else {
            if (accept)
                sendCommand(offer.type);
            else
                sendCommand("decline " + offer.type);
        }
        removeOffer(offer.id);
    }

    @Override
    public boolean handleLine(String line, boolean prompt) {
        // Watches only for three server notices and reports them as listener events; the prompt
        // flag is returned unchanged.
        Matcher matcher = eligibleCountPattern.matcher(line);
        if (matcher.find() && listener != null) {
            Integer count = Integer.valueOf(matcher.group(1));
            listener.onEvent(1019, count);
        }

        if ("Okay, you will be paired and the game will start automatically, please be ready.".equals(line)) {
            if(listener != null) listener.onEvent(1021, null);
        }

        if ("You are already in the pool of players waiting to be paired.".equals(line)) {
            if(listener != null) listener.onEvent(1022, null);
        }

        return prompt;
    }

    @Override
    public void onBoardUpdate() {
        // Keys are copied first so offers can be removed during the loop. Match offers survive a
        // board update, and every other offer type is discarded.
        for (int index : new ArrayList<>(offers.keySet())) {
            if (!"match".equals(offers.get(index).type))
                offers.remove(index);
        }
    }

    @Override
    public void handleBinary(String line) {
        // Any exception while handling a datagram, such as a missing field or a bad number, is
        // printed and the rest of that datagram is skipped; changes made before the failure stay.
        try {
            ArrayList<String> data = splitDatagram(line);
            // Field 0 is the datagram code; codes with no case do nothing.
            switch (Integer.valueOf(data.get(0))){
                case 64:
                    String player = data.get(1);
                    // Duplicates are skipped, so friendsOnline holds each name once; both 64 and
                    // 65 fire event 1005.
                    if (!friendsOnline.contains(player))
                        friendsOnline.add(player);
                    if (listener != null)
                        listener.onEvent(1005, null);
                    break;
                case 65:
                    player = data.get(1);
                    if (friendsOnline.contains(player))
                        friendsOnline.remove(friendsOnline.indexOf(player));
                    if (listener != null)
                        listener.onEvent(1005, null);
                    break;
                case 0:
                    // Sets username, which cases 21, 29, 161 and getNotifyList's callers depend on
                    // for comparisons.
                    username = data.get(1);
                    if (listener != null)
                        listener.onEvent(1010, username);
                    break;
                case 76:
                    synchronized (variableValues) {
                        // A repeated id overwrites the earlier value.
                        variableValues.put(Integer.valueOf(data.get(1)), data.get(2));
                    }
                    if (listener != null)
                        listener.onEvent(1011, null);
                    break;
                case 86:
                    StringBuilder helpbuf = new StringBuilder();
                    for (int i = 1; i < data.size(); ++i) {
                        helpbuf.append(data.get(i));
                        helpbuf.append("\n");
                    }
                    helpText = helpbuf.toString();
                    if (listener != null)
                        listener.onEvent(1018, null);
                    break;
                case 87:
                    synchronized (variableValues) {
                        // The order list is rebuilt from scratch on each datagram 87, under the
                        // same lock as variableValues.
                        variableOrder.clear();
                        for (int i = 1; i < data.size(); ++i) {
                            variableOrder.add(Integer.valueOf(data.get(i)));
                        }
                    }
                    break;
                case 50:
                    SeekInfo info = new SeekInfo();
                    info.index = Integer.valueOf(data.get(1));
                    info.userName = data.get(2);
                    info.titles = data.get(3);
                    info.rating = Integer.valueOf(data.get(4));
                    // Fields 5, 12 and 13 are not read. Field 6 codes 17, 26, 27 and 22 become
                    // variant names; any other code is kept as the raw number string.
                    info.gameTime =  Integer.valueOf(data.get(8));
                    info.timeInc = Integer.valueOf(data.get(9));
                    info.rated = isTrue(data.get(10));
                    info.color = data.get(11).charAt(0);
                    info.autoAccept = isTrue(data.get(14));
                    info.type = data.get(7);
                    String type = data.get(6);
                    if ("17".equals(type))
                        type = "Losers";
                    if ("26".equals(type))
                        type = "Suicide";
                    if ("27".equals(type))
                        type = "Atomic";
                    if ("22".equals(type))
                        type = "Fischer Random";
                    info.variant = type;
                    addSeek(info);
                    break;
                case 51:
                    removeSeek(Integer.valueOf(data.get(1)));
                    break;
                case 25:
                    // moveCount restarts at zero. Each field from index 3 holds a move and a time
                    // separated by a space, so "e4 12" stores the move "e4" and the time 12.
                    moveCount = 0;
                    for (int i = 3; i < data.size(); ++i) {
                        String tokens[] = data.get(i).split(" ");
                        moveStrings[moveCount] = tokens[0];
                        moveTimes[moveCount] = Integer.valueOf(tokens[1]);
                        ++moveCount;
                    }
                    break;
                case 21:
                    // If the user is white, base 1 reads fields 3, 5, 7 and 9; otherwise base 0
                    // reads fields 2, 4, 6 and 8. Draw is checked before adjourn, abort and
                    // takeback, so one datagram adds at most one offer.
                    if (relation == 1 || relation == -1) {
                        GameOffer offer = new GameOffer();
                        offer.id = GameOffer.nextId();
                        offer.playerName = "Opponent";
                        offer.description = "";
                        boolean iAmFirst = username.equals(whiteName);
                        int base = iAmFirst ? 1 : 0;
                        if (isTrue(data.get(base + 2)))
                            offer.type = "draw";
                        else if (isTrue(data.get(base + 4)))
                            offer.type = "adjourn";
                        else if (isTrue(data.get(base + 6)))
                            offer.type = "abort";
                        else {
                            // A takeback count of zero or less leaves the switch without adding an
                            // offer.
                            if (Integer.valueOf(data.get(base + 8)) > 0) {
                                offer.type = "takeback";
                                offer.description = data.get(base + 8);
                            } else
                                break;
                        }
                        addOffer(offer);
                    }
                    break;
                case 26:
                    addChatLine("-1", data.get(2), data.get(5));
                    if (listener != null)
                        listener.onEvent(1008, null);
                    break;
                case 28:
                    addChatLine(data.get(1), data.get(2), data.get(4));
                    if (listener != null)
                        listener.onEvent(1009, null);
                    break;
                case 29:
                    // Offers whose field 1 is the user's own name are ignored. Example: fields 15
                    // "5", 16 "3", 11 "1" and 17 "1" give "5 min +3 s rated white". An increment
                    // of "0" is left out, and field 17 other than "0" or "1" adds no colour.
                    if (!username.equals(data.get(1))) {
                        GameOffer offer = new GameOffer();
                        offer.id = GameOffer.nextId();
                        offer.playerName = data.get(1);
                        offer.type = "match";
                        String desc = data.get(15) + " min";
                        if (!"0".equals(data.get(16)))
                            desc += " +" + data.get(16) + " s";
                        if ("1".equals(data.get(11)))
                            desc += " rated";
                        else
                            desc += " unrated";
                        if ("1".equals(data.get(17)))
                            desc += " white";
                        else if ("0".equals(data.get(17)))
                            desc += " black";
                        offer.description = desc;
                        addOffer(offer);
                    }
                    break;
                case 30:
                    String name = data.get(1);
                    int index = -1;
                    // The loop keeps the last matching key, so at most one match offer from this
                    // player is removed per datagram.
                    for (int i : offers.keySet()) {
                        index = "match".equals(offers.get(i).type) && name.equals(offers.get(i).playerName) ? i : index;
                    }
                    if (index != -1)
                        offers.remove(index);
                    break;

                case 31:
                    addChatLine(data.get(1), data.get(1), data.get(3));
                    if (listener != null)
                        listener.onEvent(1008, null);
                    break;
                case 15:
                case 18:
                    setVariable(data.get(2), data.get(13));
                    setVariable(data.get(3), data.get(14));
                    // Empty option fields become null rather than empty strings.
                    setOption(data.get(2), "".equals(data.get(16)) ? null : data.get(16));
                    setOption(data.get(3), "".equals(data.get(17)) ? null : data.get(17));
                    // Any nonzero field 4 means a variant. Only the value "26" also sets kingPromotion.
                    variant = !"0".equals(data.get(4));
                    kingPromotion = "26".equals(data.get(4));
                    break;

                case 72:
                    // Datagram 72 starts a new list: earlier entries are dropped before the 73
                    // rows that follow are added.
                    historyGames.clear();
                    listType = data.get(1);
                    listOwner = data.get(2);
                    break;
                case 73:
                    GameSummary summary = new GameSummary();
                    summary.number = Integer.valueOf(data.get(1));
                    summary.gameId = Integer.valueOf(data.get(2));
                    summary.event = data.get(3);
                    summary.date = data.get(4);
                    summary.time = data.get(5);
                    summary.whiteName = data.get(6);
                    summary.whiteRating = data.get(7);
                    summary.blackName = data.get(8);
                    summary.blackRating = data.get(9);
                    summary.rated = Integer.valueOf(data.get(10));
                    // The time fields are parsed in their own try, so a bad value there leaves
                    // them unset while the rest of the row is still stored.
                    try {
                        summary.whiteTime = Integer.valueOf(data.get(13));
                        summary.whiteIncrement = Integer.valueOf(data.get(14));
                        summary.blackTime = Integer.valueOf(data.get(15));
                        summary.blackIncrement = Integer.valueOf(data.get(16));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    summary.note = "".equals(data.get(21)) ? null : data.get(21);
                    // Field 18 code 1 is a draw, 2 adjourned and 3 aborted; code 0 takes the
                    // winner from field 19, where 0 gives 1-0 and 1 gives 0-1. Any other code
                    // leaves result unset.
                    switch (Integer.valueOf(data.get(18))) {
                        case 1:
                            summary.result = "1/2-1/2";
                            break;
                        case 0:
                            switch (Integer.valueOf(data.get(19))) {
                                case 0:
                                    summary.result = "1-0";
                                    break;
                                case 1:
                                    summary.result = "0-1";
                                    break;
                            }
                            break;
                        case 2:
                            summary.result = "adjourned";
                            break;
                        case 3:
                            summary.result = "abort";
                            break;
                    }

                    historyGames.add(summary);
                    if (listener != null)
                        listener.onEvent(1006, null);
                    break;
                case 103:
                    TourneyInfo tourneyInfo = new TourneyInfo();
                    tourneyInfo.index = Integer.valueOf(data.get(1));
                    tourneyInfo.bitfield = Integer.valueOf(data.get(2));
                    tourneyInfo.description = data.get(3);
                    tourneyInfo.joinCommand = data.get(4);
                    tourneyInfo.watchCommand = data.get(5);
                    tourneyInfo.infoCommand = data.get(6);
                    // Field 7 is optional; without it, confirmText keeps its default.
                    if (data.size() > 7) {
                        tourneyInfo.confirmText = data.get(7);
                    }
                    tourneys.put(tourneyInfo.index, tourneyInfo);
                    if(listener!=null) listener.onEvent(1013, null);
                    break;
                case 104:
                    tourneys.remove(Integer.valueOf(data.get(1)));
                    break;

                case 162:
                    if(listener!=null) listener.onEvent(1014, null);
                    break;
                case 161:
                    int op = Integer.valueOf(data.get(2));
                    boolean clear = "1".equals(data.get(3));
                    boolean show = "1".equals(data.get(4));
                    // Only op 4 with the clear flag empties the list; ops other than 2 and 4 stop
                    // here, after that check.
                    if (op == 4 && clear)
                        gameList.clear();
                    if (op != 2 && op != 4)
                        break;
                    ChannelEntry cEntry = new ChannelEntry();
                    cEntry.id = Integer.valueOf(data.get(5));
                    cEntry.title = data.get(6);
                    cEntry.whiteName = data.get(7);
                    cEntry.blackName = data.get(8);
                    cEntry.whiteRating = data.get(9);
                    cEntry.blackRating = data.get(10);
                    cEntry.timeControl = data.get(11);
                    cEntry.state = Integer.valueOf(data.get(12));
                    cEntry.plyCount = Integer.valueOf(data.get(13));
                    // With state 4, an even ply count means it is the user's move when the user is
                    // not black, and an odd count when the user is black. Example: plyCount 10
                    // with the user as white gives true.
                    cEntry.myTurn = cEntry.state == 4 && ((cEntry.plyCount % 2 == 0) == !username.equals(cEntry.blackName));
                    cEntry.description = data.get(18);
                    if (op == 2)
                        gameList.add(0, cEntry);
                    else
                        gameList.add(cEntry);
                    // Event 1014 fires only when field 4 is "1", so a batch can fill the list
                    // without an event for each row.
                    if (listener != null && show)
                        listener.onEvent(1014, null);
                    break;
                case 160:
                    Integer channel = Integer.valueOf(data.get(1));
                    String commentary = data.get(2);
                    synchronized (commentaries) {
                        // A later commentary for the same channel replaces the earlier one.
                        commentaries.put(channel, commentary);
                    }
                    if(listener != null)listener.onEvent(1015, null);
                    break;
                case 153:
                    premium = false;
                    // The scan does not stop at the first match; the result is the same either
                    // way.
                    for (int i = 1; i < data.size(); ++i) {
                        if ("Premium".equals(data.get(i)))
                            premium = true;
                    }
                    if(listener != null)listener.onEvent(1017, null);
                    break;

                case 152:
                    if (!"?".equals(data.get(3)))
                        userInfo.put(data.get(1), data.get(3));
                    break;

                case 154:
                    // Placeholders @1, @2 and so on in field 4 are replaced by fields 7, 8 and so
                    // on. Example: "observe @1" with field 7 "42" becomes "observe 42".
                    lastCommand = data.get(4);
                    errorMessage = data.get(5);
                    for (int i = 7; i < data.size(); ++i) {
                        lastCommand = lastCommand.replace("@" + (i - 6), data.get(i));
                    }
                    if(listener != null)listener.onEvent(1099, null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearNotifyList() {
        // The superclass clears its list first; the multi command then re-sends set-2 for ids 81
        // and 64.
        super.clearNotifyList();
        sendCommand("multi Set-2 81 1; Set-2 64 1; Set-2 81 1");
    }

    @Override
    public List<String> getNotifyList() {
        HashMap<String, String> moved = new HashMap<>();

        // Spellings are collected first and replaced afterwards, so notifyList is not modified
        // while it is being iterated. Entries that differ only by case are re-registered with the
        // friendsOnline spelling.
        synchronized (notifyList) {
            for (String notify : notifyList) {
                for (String online : friendsOnline) {
                    if ((notify.toLowerCase().equals(online.toLowerCase())) && !notify.equals(online)) {
                        sendCommand("-notify " + notify);
                        sendCommand("+notify " + online);
                        moved.put(notify, online);
                    }
                }
            }
            for (String notify : moved.keySet()) {
                notifyList.remove(notify);
                notifyList.add(moved.get(notify));
            }
        }
        // The returned object is notifyList itself, after spellings have been aligned.
        return notifyList;
    }

    @Override
    public HashMap<String, Integer> getStatistics() {
        HashMap<String, Integer> statistics = null;

        // Null is returned unless connectionState is above 2 and both variableValues and
        // variableOrder hold data.
        if (connectionState > 2) {
            HashMap<String, Integer> collected = new HashMap<>();
            synchronized (variableValues) {
                if (variableValues.size() != 0 && variableOrder.size() != 0) {
                    // Keys of the result are the stored variable values; each value is the
                    // variableOrder element at the position given by the variable id.
                    for (Integer order : variableValues.keySet()) {
                        collected.put(variableValues.get(order), variableOrder.get(order));
                    }
                    statistics = collected;
                }
            }
        }
        return statistics;
    }

    @Override
    public int getChannelArrayResId() {
        return R.array.channels_icc;
    }
}
