/*
 * Adapts the shared ServerConnection to the FICS server: the constructor sets the host, guest
 * name, prompt marker and the patterns the base class reads. Once the prompt appears, onIcsPrompt
 * sends the interface settings and then any queued pendingLines. Each incoming line goes through
 * handleLine, which tests it against every pattern in turn rather than stopping at the first
 * match. Along the way it updates the seek and offer collections, per-player variables and variant
 * flags, and notifies the listener. Outgoing moves are encoded by sendMove, and offer answers are
 * sent by answerOffer.
 */
package com.telbeza.chess.fics;

import com.chessengine.core.bitboard.SquareBits;
import com.telbeza.chess.ApiConfig;
import com.telbeza.chess.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FicsConnection extends ServerConnection {

    /**
     * Tagged lines: <s> feeds addSeek, <sr> removeSeek, <sc> clears seeks, <pf> addOffer and
     * <pr> removeOffer.
     */
    private static final Pattern seekPattern = Pattern.compile("^<s> .*");
    private static final Pattern seekRemovePattern = Pattern.compile("^<sr> .*");
    private static final Pattern seekClearPattern = Pattern.compile("^<sc>");
    private static final Pattern playerInfoPattern = Pattern.compile("^<pf> .*");
    private static final Pattern playerRemovePattern = Pattern.compile("^<pr> .*");
    /**
     * Groups 1 and 3 capture handles of 2 to 17 characters; groups 2 and 4 capture the bracketed
     * rating text after each.
     */
    private static final Pattern creatingPattern = Pattern.compile("^Creating: ([A-z0-9\\-]{2,17}) \\(([ 0-9\\+\\-]*)\\) ([A-z0-9\\-]{2,17}) \\(([ 0-9\\+\\-]*)\\) .*");
    private static final Pattern gameStartPattern = Pattern.compile("^Game [0-9]+: ([A-z0-9\\-]{2,17}) \\(([ 0-9\\+\\-]*)\\) ([A-z0-9\\-]{2,17}) \\(([ 0-9\\+\\-]*)\\) .*");
    /**
     * Group 1 holds the number of players reported to have seen the seek.
     */
    private static final Pattern seekViewerCountPattern = Pattern.compile("\\(([0-9]+) player\\(s\\) saw the seek.\\)");

    public FicsConnection() {
        host = "freechess.org";
        guestName = "guest";
        responseEndMarker = "fics% ";
        invalidLoginMessage = "**** Invalid password! ****";

        personalTellPattern = Pattern.compile("^Finger of ([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))?:.*");
        notifyListPattern = Pattern.compile("^-- notify list: ([0-9]+) names --");
        messageListPattern = Pattern.compile("^([0-9]+)" + Pattern.quote(".") + " ([A-z0-9\\-]{2,17}) at [A-z]+ ([A-z]+ +[0-9]+, [0-9]+:[0-9]+ [A-z]+ [0-9]+): (.*)");
        // Locale.ENGLISH keeps month names in English whatever the device locale.
        dateFormat = new SimpleDateFormat("MMM dd, HH:mm z yyyy", Locale.ENGLISH);
        gameListPattern = Pattern.compile("^ *([0-9]+)[ ]+([0-9\\+-]+) ([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))? +([0-9\\+-]+) ([A-z0-9\\-]{2,17})(\\([ A-Z\\*\\(\\)]*\\))? +\\[ *([A-z]+) *([0-9]+) +([0-9]+)\\] +(.*)");
        variablesPattern = Pattern.compile("^Variable settings of [A-z0-9\\-]{2,17}:");
    }

    // Parses a "<pr>" line followed by the numbers to remove
    private void removeOffers(String data) {
        // Splits on single spaces; each token after the tag must be an integer, or Integer.valueOf
        // throws NumberFormatException. Example: "<pr> 12 15" removes offers 12 and 15.
        String[] elements = data.split(" ");
        if (!elements[0].equals("<pr>"))
            throw new IllegalArgumentException("\"<pr>\" not found");
        for (int i = 1; i < elements.length; i++)
            removeOffer(Integer.valueOf(elements[i]));
    }

    @Override
    public final void onIcsPrompt() {
        sendCommand("set interface " + ApiConfig.appName);
        sendCommand("set style 12");
        sendCommand("set autoflag 1");
        sendCommand("set gin 0");
        sendCommand("set seek 0");
        sendCommand("set ptime 0");
        sendCommand("iset seekinfo 1");
        sendCommand("iset seekremove 1");
        sendCommand("iset pendinfo 1");
        sendCommand("iset defprompt 1");
        sendCommand("iset lock 1");
        // Queued lines are sent only after the settings above.
        for (String line : pendingLines) {
            sendCommand(line);
        }
        // Skipped for guests and when syncEnabled is false.
        if (!guestLogin && syncEnabled)
            sendCommand("resume");
    }

    // Sends a move; bits 17-20 hold castling or promotion, the low bits the from and to squares
    @Override
    public final void sendMove(int type) {

        // Four bits starting at bit 17 give values 0 to 15; values 1 and 2 send castling alone,
        // without the square pair.
        int value = (type >>> 17) & 0xF;
        switch (value) {
            case 1:
                sendCommand("O-O");
                return;
            case 2:
                sendCommand("O-O-O");
                return;
            default:
                // Values 4 to 8 send a promote command before the move; any other value sends the
                // move alone.
                switch (value) {
                    case 4:
                        sendCommand("promote q");
                        break;
                    case 5:
                        sendCommand("promote n");
                        break;
                    case 6:
                        sendCommand("promote b");
                        break;
                    case 7:
                        sendCommand("promote r");
                        break;
                    case 8:
                        sendCommand("promote ki");
                        break;
                }
                // Bits 6 to 11 give the from square and bits 0 to 5 the to square, each masked to
                // 0-63. Example: type (12 << 6) | 28 sends toName(12) followed by toName(28).
                sendCommand(SquareBits.toName((type >>> 6) & 0x3F) + SquareBits.toName(type & 0x3F));
        }
    }

    @Override
    public final void answerOffer(GameOffer offer, boolean isTaking) {
        // Answers only offers still held, and removes the offer afterwards, so a second answer for
        // the same id sends nothing.
        if (offers.containsKey(offer.id)) {
            if (isTaking)
                sendCommand("accept " + offer.id);
            else
                sendCommand("decline " + offer.id);
            offers.remove(offer.id);
        }
    }

    @Override
    public final boolean handleLine(String _response, boolean _handled) {
        // The flag starts at the caller's value and is only ever cleared in this method, never
        // set.
        boolean handled = _handled;

        Matcher m = seekPattern.matcher(_response);
        if (m.find()) {
            // Parse errors are caught and printed, so a malformed seek line does not stop the
            // checks that follow.
            try {
                addSeek(new SeekInfo(_response));
            } catch (Exception e) {
                e.printStackTrace();
            }
            handled = false;
        }
        m = seekRemovePattern.matcher(_response);
        if (m.find()) {
            // A non-numeric token makes Integer.valueOf throw, and that exception propagates to
            // the caller.
            String[] elements = _response.split(" ");
            if (!elements[0].equals("<sr>"))
                throw new IllegalArgumentException("\"<sr>\" not found");
            for (int i = 1; i < elements.length; i++)
                removeSeek(Integer.valueOf(elements[i]));
            handled = false;
        }
        m = seekClearPattern.matcher(_response);
        if (m.find()) {
            // Clears every stored seek at once, without a removeSeek call for each.
            seeks.clear();
            handled = false;
        }

        m = playerInfoPattern.matcher(_response);
        if (m.find()) {
            try {
                addOffer(new GameOffer(_response));
            } catch (Exception e) {
                e.printStackTrace();
            }
            handled = false;
        }
        m = playerRemovePattern.matcher(_response);
        if (m.find()) {
            removeOffers(_response);
            handled = false;
        }
        m = creatingPattern.matcher(_response);
        if (m.find()) {
            // Each handle is stored with its rating text through setVariable; creating and
            // game-start lines leave the returned flag unchanged.
            setVariable(m.group(1), m.group(2));
            setVariable(m.group(3), m.group(4));

            // Any of the four rated variants sets variant, while suicideVariant is set only for
            // suicide; both are recomputed on every Creating line.
            variant = _response.indexOf("rated suicide ") > 0 ||
                    _response.indexOf("rated losers ") > 0 ||
                    _response.indexOf("rated atomic ") > 0 ||
                    _response.indexOf("rated wild/fr ") > 0;
            suicideVariant = _response.indexOf("rated suicide ") > 0;
        }
        m = gameStartPattern.matcher(_response);
        if (m.find()) {
            setVariable(m.group(1), m.group(2));
            setVariable(m.group(3), m.group(4));
        }

        m = seekViewerCountPattern.matcher(_response);
        // Skipped when no listener is set; the count goes out as an Integer payload with event id
        // 1019.
        if (m.find() && listener != null) {
            Integer viewers = Integer.valueOf(m.group(1));
            listener.onEvent(1019, viewers);
        }
        // Requires an exact, whole-line match.
        if ("You already have an active seek with the same parameters.".equals(_response) && listener != null) {
            listener.onEvent(1020, null);
        }
        return handled;
    }

    @Override
    public final void handleBinary(String _binaryLine) {
    }

    @Override
    public final void onBoardUpdate() {
    }

    @Override
    public final int getChannelArrayResId() {
        return R.array.channels_fics;
    }
}
