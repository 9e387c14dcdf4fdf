/*
 * Runs chess searches for two jobs, picking a move and continuous analysis. Each job uses an
 * external UCI engine process when an engine binary is found, and the built-in Searcher otherwise.
 * Callers share one instance from getInstance, set the fen, moves and limits fields, then start a
 * MoveThread or AnalysisThread. Both threads do their setup under one lock, so only one sets up a
 * search at a time. Best moves go to bestMoveListener, analysis scores in white's view go to
 * listener, and stopMove and stopAnalysis end a search and drop its external engine.
 */
package com.telbeza.chess.engine;

import android.content.Context;

import com.chess.core.MoveHelper;
import com.chess.core.SearchOptions;
import com.chess.core.book.BookReader;
import com.chess.core.search.SearchInfo;
import com.chess.core.search.SearchLimits;
import com.chess.core.search.SearchListener;
import com.chess.core.search.Searcher;

public class EngineManager {
  static final String TAG = EngineManager.class.getSimpleName();

  /**
   * Created by the first getInstance call and then kept, so later calls ignore their context.
   */
  static EngineManager instance;

  public interface BestMoveListener {
    void onBestMove(String move);
  }

  public interface EngineCallback {
    void onError();
    void onInfo(String bestMove, String score, String pv);
  }

  /**
   * Guards engine and searcher setup in both threads, and the clearing of engines in the stop
   * methods.
   */
  Object lock = new Object();
  Searcher moveRunner;
  Searcher analysisRunner;
  UciEngine moveEngine;
  UciEngine analysisEngine;
  public SearchOptions moveOptions;
  SearchOptions analysisOptions;
  Context context;

  public boolean moveSearching;
  public boolean analysisRunning;
  public String moveFen;
  public String moveMoves;
  public SearchLimits moveLimits;
  public String analysisFen;
  public String analysisMoves;
  SearchLimits analysisLimits;
  /**
   * Filled by bookMoves, whose return value says how many slots are valid.
   */
  int moveBuffer[] = new int[256];

  public BestMoveListener bestMoveListener;
  public EngineCallback listener;

  public Thread analysisThread;
  public Thread moveThread;

  /**
   * Set by callers. Engine scores are relative to the side to move, as UCI defines them, and are
   * negated when black is to move so they read from white's side.
   */
  public boolean whiteToMove;

  /**
   * Both jobs default to depth 6. Analysis limits are infinite, while move limits keep their
   * defaults until callers change them.
   */
  private EngineManager(Context context) {
    this.context = context;
    moveOptions = new SearchOptions();
    analysisOptions = new SearchOptions();
    moveOptions.depth = 6;
    analysisOptions.depth = 6;
    moveLimits = new SearchLimits();
    analysisLimits = new SearchLimits();
    analysisLimits.infinite = true;
  }

  public static EngineManager getInstance(Context context) {
    if (instance == null) {
      instance = new EngineManager(context);
    }
    return instance;
  }

  public final class AnalysisThread extends Thread {

    @Override
    public final void run() {
      synchronized (lock) {
        String engine
            = EngineSettings.findEngineBinary(context, 1);
        if (engine != null) {
          // The UCI process is reused across runs. It is created only after stopAnalysis has
          // cleared it, after it failed, or on the first run.
          if (analysisEngine == null || analysisEngine.failed) {
            analysisEngine = new UciEngine(engine,
                EngineSettings.getEngineOptions(context, 1));
            // If the process will not start, the error is reported and no search runs.
            if (!analysisEngine.start()) {
              if (listener != null) listener.onError();
              return;
            }
          }

          // A fresh listener is set on each run. Analysis only needs info lines, so best moves are
          // ignored.
          analysisEngine.listener = new UciEngine.EngineListener() {
            @Override
            public void onBestMove(final String bestMove) {}

            @Override
            public void onInfo(final String bestMove, final Integer mate,
                               final Integer cp, final String pv) {
              if (listener != null) {
                String score;
                if (mate != null) {
                  // For example, mate 3 with black to move becomes -3, shown as "-M3", and 0 shows
                  // as "+M0".
                  int realMate = mate * (whiteToMove ? 1 : -1);
                  score = realMate >= 0 ? "+M" + realMate : "-M" + -realMate;
                } else {
                  // Centipawns become pawns: cp 150 gives "+1.5" with white to move and "-1.5"
                  // with black, while 0 gives "0.0".
                  float realCp = (whiteToMove ? cp : -cp) / 100f;
                  score = realCp > 0 ? "+" + realCp : String.valueOf(realCp);
                }
                listener.onInfo(bestMove, score, pv);
              }
            }
          };

          // The previous search is stopped and readiness awaited before the new position is sent.
          analysisEngine.send("stop");
          analysisEngine.sendIsReady();
          analysisEngine.waitForReady();
          String fen = analysisFen;
          String moves = analysisMoves;
          // Cleared so a best move from the previous search is not left over for this one.
          analysisEngine.bestMove = null;
          // The initial position is sent as "startpos", any other as a FEN
          analysisEngine.send(new StringBuilder("position")
              .append("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".equals(fen) ? " startpos"
                  : " fen " + fen)
              .append(moves != null && moves.trim().length() > 0 ? " moves " + moves : "").toString());
          // Analysis has no limit and runs until a later run or stopAnalysis sends stop.
          analysisEngine.send("go infinite");
        } else {
          // With no engine binary, the built-in searcher is created once and reused on later runs.
          if (analysisRunner == null) {
            analysisRunner = new Searcher(analysisOptions);
            analysisRunner.listener = new SearchListener() {
              @Override
              public void onInfo(final SearchInfo info) {
                if (listener != null) {
                  String score;
                  if (info.isMate()) {
                    int realMate = info.mateIn() * (whiteToMove ? 1 : -1);
                    score = realMate >= 0 ? "+M" + realMate : "-M" + -realMate;
                  } else {
                    float realCp = (whiteToMove ? info.score : -info.score) / 100f;
                    score = realCp > 0 ? "+" + realCp : String.valueOf(realCp);
                  }
                  // The first word of the principal variation is reported as the best move.
                  listener.onInfo(info.pv.split(" ")[0], score, info.pv);
                }
              }

              @Override
              public void onBestMove(int move) {}
            };
          }

          // A running search is stopped before its position is replaced.
          if (analysisRunner.isRunning()) {
            analysisRunner.stop();
          }
          analysisRunner.position.setFen(analysisFen);
          analysisRunner.position.setMoves(analysisMoves);
          analysisRunner.search(analysisLimits);
        }
      }
    }
  }

  public final class MoveThread extends Thread {

    @Override
    public final void run() {
      synchronized (lock) {
        String engine
            = EngineSettings.findEngineBinary(context, 0);
        if (engine != null) {
          // A failed engine is replaced by a new one on the next search.
          if (moveEngine == null || moveEngine.failed) {
            moveEngine = new UciEngine(engine,
                EngineSettings.getEngineOptions(context, 0));
            // On start failure the move thread just ends, and unlike analysis no error is
            // reported.
            if (!moveEngine.start()) {
              return;
            }
          }

          moveEngine.listener = new UciEngine.EngineListener() {
            @Override
            public void onBestMove(final String bestMove) {
              if (bestMoveListener != null)
                bestMoveListener.onBestMove(bestMove);
              // moveSearching is cleared only here, in the built-in listener, and in stopMove.
              moveSearching = false;
            }

            @Override
            public void onInfo(final String bestMove,
                               final Integer mate, final Integer cp, final String pv) {}
          };

          moveEngine.send("stop");
          moveEngine.sendIsReady();
          moveEngine.waitForReady();
          String fen = moveFen;
          String moves = moveMoves;
          // The UCI movetime command takes milliseconds, so moveLimits.moveTime is read in those
          // units.
          int moveTime = moveLimits.moveTime;
          moveEngine.bestMove = null;
          // The initial position is sent as "startpos", any other as a FEN
          moveEngine.send(new StringBuilder("position")
              .append("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".equals(fen) ? " startpos"
                  : " fen " + fen)
              .append(moves != null && moves.trim().length() > 0 ? " moves " + moves : "").toString());
          moveEngine.send("go movetime " + moveTime);
        } else {
          if (moveRunner == null) {
            // The opening book is attached only once, when the searcher is first built.
            moveOptions.book = new BookReader("/book_small.bin");
            moveRunner = new Searcher(moveOptions);
            moveRunner.listener = new SearchListener() {
              @Override
              public void onInfo(final SearchInfo info) {}

              @Override
              public void onBestMove(int move) {
                if (bestMoveListener != null) {
                  bestMoveListener.onBestMove(MoveHelper.intToMove(move));
                }
                moveSearching = false;
              }
            };
          }

          if (moveRunner.isRunning()) {
            moveRunner.stop();
          }
          moveRunner.position.setFen(moveFen);
          moveRunner.position.setMoves(moveMoves);
          // A position with exactly one book move plays it at once through the listener without
          // searching. Zero or several book moves lead to a normal search.
          int moveCount = moveRunner.position.bookMoves(moveBuffer);
          if (moveCount == 1) {
            moveRunner.listener.onBestMove(moveBuffer[0]);
          } else {
            moveRunner.search(moveLimits);
          }
        }
      }
    }
  }

  /**
   * Closes the external engine so the next MoveThread starts a new process. The built-in searcher
   * is only stopped and kept for reuse.
   */
  public final void stopMove() {
    if (moveEngine != null) {
      moveEngine.send("stop");
      moveEngine.close();
      // Cleared under the lock, so a move thread setting the engine up never finds it gone.
      synchronized (lock) {
        moveEngine = null;
      }
    }
    if (moveRunner != null) {
      if (moveRunner.isRunning()) {
        moveRunner.stop();
      }
    }
    moveSearching = false;
  }

  /**
   * Mirrors stopMove for analysis, so the next AnalysisThread starts a new engine process.
   */
  public final void stopAnalysis() {
    if (analysisEngine != null) {
      analysisEngine.send("stop");
      analysisEngine.close();
      synchronized (lock) {
        analysisEngine = null;
      }
    }
    if (analysisRunner != null) {
      if (analysisRunner.isRunning()) {
        analysisRunner.stop();
      }
    }
    analysisRunning = false;
  }
}
