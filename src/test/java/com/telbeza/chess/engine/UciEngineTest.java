package com.telbeza.chess.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UciEngineTest {
    static final String STOCKFISH = "/usr/games/stockfish";

    @Test
    public void drivesExternalEngineToBestMove() throws Exception {
        UciEngine engine = new UciEngine(STOCKFISH, null);
        assertTrue(engine.start2());
        try {
            assertTrue(engine.options.containsKey("Hash"));
            engine.send("position fen 6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
            engine.send("go depth 6");
            long deadline = System.currentTimeMillis() + 20000;
            while (engine.bestMove == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
            assertEquals("a1a8", engine.bestMove);
            // Started again, it plays on its new process.
            assertTrue(engine.start2());
            engine.bestMove = null;
            engine.send("position fen 6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
            engine.send("go depth 6");
            deadline = System.currentTimeMillis() + 20000;
            while (engine.bestMove == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
            assertEquals("a1a8", engine.bestMove);
        } finally {
            engine.close();
        }
    }
}
