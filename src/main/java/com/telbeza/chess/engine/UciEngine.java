/*
 * Runs an external UCI chess engine as a child process, writing commands to its standard input and
 * parsing its standard output on a separate reader thread. start() launches the process and the
 * reader, then blocks by polling volatile flags that the reader sets. It waits first for "uciok",
 * by which point the advertised options are collected, and then for "readyok", which follows the
 * configured setoption commands. Parsed search output reaches an optional EngineListener on the
 * reader thread, while name, author, options and the last best move stay on the object. start()
 * calls close() itself, so a new session always replaces the old one.
 */
package com.telbeza.chess.engine;

import android.util.Log;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Scanner;

public class UciEngine implements Runnable {
    public static final String tag = UciEngine.class.getSimpleName();

    /**
     * Passed to ProcessBuilder as a single element, so it is run as one program path with no
     * separate arguments.
     */
    String command;
    /**
     * Values sent as setoption after the handshake, keyed by option name; null sends none.
     */
    HashMap<String, String> optionValues;

    /**
     * Set by start() on an exception or by the current reader when its stream ends; it ends both
     * wait loops so start() can return false.
     */
    volatile boolean failed = false;
    Process process;
    PrintWriter writer;
    Scanner scanner;

    Thread thread;

    /**
     * Written by the reader thread and polled by the calling thread, so volatile lets the wait
     * loops see the updates.
     */
    volatile boolean uciOk = false, readyOk = false;
    /**
     * Move of the most recent "bestmove" line, e.g. "e2e4" from "bestmove e2e4 ponder e7e5".
     */
    String bestMove = null;

    String name;
    String author;
    /**
     * Keyed by option name; a later option line with the same name replaces the earlier entry.
     */
    HashMap<String, UciOption> options = new HashMap<>();

    public interface EngineListener {
        void onInfo(String firstPvMove, Integer mate, Integer score, String pv);
        void onBestMove(String bestMove);
    }

    public UciEngine(String command, HashMap<String, String> optionValues) {
        this.command = command;
        this.optionValues = optionValues;
    }

    /**
     * Joins tokens from index i up to the next option keyword with single spaces, so multi-word
     * values survive the split: starting after "name" in "option name Skill Level type spin" it
     * returns "Skill Level". It returns "" when i is past the end or already at a keyword.
     */
    private static String readValue(String[] tokens, int i) {
        StringBuilder sb = new StringBuilder();
        for (; i < tokens.length; ++i) {
            String t = tokens[i];
            if ("name".equals(t) || "type".equals(t) || "default".equals(t) || "min".equals(t) || "max".equals(t) || "var".equals(t)) break;
            if (sb.length() > 0) sb.append(" ");
            sb.append(t);
        }
        return sb.toString();
    }

    /**
     * Polls every 10 ms and returns only once the reader has seen "uciok" or a failure has been
     * flagged.
     */
    private void waitForUciOk() {
        while (!uciOk && !failed)
            try { Thread.sleep(10); } catch (Exception ignored) {}
    }

    /**
     * Does nothing when no writer is open, as before start() or after close().
     */
    final void send(String cmd) {
        Log.d(tag, "UCI -> " + cmd);
        try {
            if (writer != null) {
                writer.println(cmd);
                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean start() {
        close();

        // Flags and options are reset before the new reader starts, so a stale "uciok" or options
        // from a previous run cannot satisfy the wait.
        failed = false;
        uciOk = false;
        options.clear();

        try {
            process = new ProcessBuilder(command).start();
            writer = new PrintWriter(process.getOutputStream());
            scanner = new Scanner(new InputStreamReader(process.getInputStream()));
            thread = new Thread(this);
            thread.start();
            // Sent only after the reader is running, so the reply and its option lines are
            // consumed by that thread.
            send("uci");
            waitForUciOk();

            // Only names the engine advertised are sent; the options map is complete here because
            // the engine lists its options before "uciok".
            if (optionValues != null) {
                for (String key : optionValues.keySet())
                    if (options.containsKey(key))
                        send("setoption name " + key + " value " + optionValues.get(key));
            }

            // The isready/readyok round trip makes start() return only after the engine has
            // processed the setoption commands.
            sendIsReady();
            waitForReady();
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        return !failed;
    }

    /**
     * Each resource is nulled after release, so a repeated close, or a later send(), does nothing;
     * the reader thread then ends through an exception from its nextLine.
     */
    public final void close() {
        try {
            if (process != null) {
                process.destroy();
                process = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (scanner != null) {
                scanner.close();
                scanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * readyOk is cleared before sending, so waitForReady() waits for the reply to this request
     * rather than to an earlier one.
     */
    public final void sendIsReady() {
        readyOk = false;
        send("isready");
    }

    public final void waitForReady() {
        while (!readyOk && !failed)
            try { Thread.sleep(10); } catch (Exception ignored) {}
    }

    @Override
    public void run() {
        // A restart replaces the scanner: this thread keeps reading its own, and reports a
        // failure only while that is still the engine's.
        Scanner scanner = this.scanner;
        try {
            while (scanner != null) {
                // nextLine throws at end of stream or after close, and that exception is the
                // loop's only exit, since the local scanner is never set to null.
                String line = scanner.nextLine();
                Log.d(tag, "UCI <- " + line);
                if (line.startsWith("uciok")) {
                    uciOk = true;
                } else if (line.startsWith("id name")) {
                    // Skips the 8-character prefix "id name ".
                    name = line.substring(8);
                } else if (line.startsWith("id author")) {
                    // Skips the 10-character prefix "id author ".
                    author = line.substring(10);
                } else if (line.startsWith("option")) {
                    // Each keyword takes the tokens up to the next keyword: "option name Hash type
                    // spin default 16 min 1 max 1024" gives name "Hash", type "spin", default
                    // "16", min "1" and max "1024", and each "var" adds one combo entry.
                    UciOption option = new UciOption();
                    String[] tokens = line.split(" ");
                    for (int i = 0; i < tokens.length; ++i) {
                        switch (tokens[i]) {
                            case "name":
                                option.name = readValue(tokens, i + 1);
                                break;
                            case "type":
                                option.type = readValue(tokens, i + 1);
                                break;
                            case "default":
                                option.defaultValue = readValue(tokens, i + 1);
                                break;
                            case "min":
                                option.min = readValue(tokens, i + 1);
                                break;
                            case "max":
                                option.max = readValue(tokens, i + 1);
                                break;
                            case "var":
                                option.vars.add(readValue(tokens, i + 1));
                                break;
                        }
                    }
                    options.put(option.name, option);
                } else if (line.startsWith("readyok")) {
                    readyOk = true;
                } else if (line.startsWith("bestmove")) {
                    String[] tokens = line.split(" ");
                    // A bare "bestmove" with no move is ignored.
                    if (tokens.length > 1) {
                        bestMove = tokens[1];
                        if (listener != null) listener.onBestMove(tokens[1]);
                    }
                } else if (line.startsWith("info") && listener != null) {
                    // For "info depth 12 score cp 35 nodes 900 pv e2e4 e7e5" this gives score 35,
                    // mate null, firstPvMove "e2e4" and pv "e2e4 e7e5"; tokens after "pv" are
                    // collected, and tokens before it are not.
                    String[] tokens = line.split(" ");
                    StringBuilder pv = null;
                    Integer score = null, mate = null;
                    String firstPvMove = null;
                    boolean skip = false;
                    for (int i = 0; i < tokens.length; ++i) {
                        switch (tokens[i]) {
                            case "lowerbound":
                            case "upperbound":
                                // A bound is only a partial score, so the whole line is withheld
                                // from the listener.
                                skip = true;
                                break;
                            case "score":
                                if ("cp".equals(tokens[i + 1]))
                                    score = Integer.valueOf(tokens[i + 2]);
                                else if ("mate".equals(tokens[i + 1]))
                                    mate = Integer.valueOf(tokens[i + 2]);
                                break;
                            case "pv":
                                pv = new StringBuilder();
                                break;
                            default:
                                if (pv != null) {
                                    if (pv.length() == 0)
                                        firstPvMove = tokens[i];
                                    else
                                        pv.append(" ");
                                    pv.append(tokens[i]);
                                }
                        }
                    }
                    // Reported only when the line has a pv and either a centipawn or a mate score.
                    if (!skip && (mate != null || score != null) && pv != null)
                        listener.onInfo(firstPvMove, mate, score, pv.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (scanner == this.scanner) failed = true;
        }
    }

    /**
     * Set directly from within the package; while it is null, info lines are skipped and bestmove
     * lines only update bestMove.
     */
    EngineListener listener;
}
