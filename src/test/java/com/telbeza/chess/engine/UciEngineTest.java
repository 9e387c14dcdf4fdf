/*
 * Starts the external UCI engine at the path below, checks its option list and its answer to a
 * mate in one, then restarts it and asks again; close runs in finally.
 */
package com.telbeza.chess.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UciEngineTest {
    static final String STOCKFISH = "/usr/games/stockfish";

    /** Asks for the back-rank mate and waits for the engine's best move. */
    static String mateMove(UciEngine engine) throws InterruptedException {
        // Cleared so the poll waits for this search's answer, not one left from an earlier call.
        engine.bestMove = null;
        // Rook a1 to a8 mates the king on g8 behind its own pawns, so a1a8 is the expected move.
        engine.send("position fen 6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
        engine.send("go depth 6");
        long deadline = System.currentTimeMillis() + 20000;
        while (engine.bestMove == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return engine.bestMove;
    }

    @Test
    public void drivesExternalEngineToBestMove() throws Exception {
        UciEngine engine = new UciEngine(STOCKFISH, null);
        assertTrue(engine.start());
        try {
            assertTrue(engine.options.containsKey("Hash"));
            assertEquals("a1a8", mateMove(engine));
            // Started again, it plays on its new process.
            assertTrue(engine.start());
            assertEquals("a1a8", mateMove(engine));
        } finally {
            engine.close();
        }
    }
}
