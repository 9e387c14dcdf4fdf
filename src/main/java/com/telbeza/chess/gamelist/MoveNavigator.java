package com.telbeza.chess.gamelist;

import com.chess.core.ChessPosition;
import com.chess.core.MoveHelper;
import com.chess.engine.pgn.GameNode;
import com.chess.engine.pgn.MoveNode;
import com.chess.engine.pgn.PgnGame;

/**
 * Helpers that replay the moves of a PGN game on a position.
 */
public final class MoveNavigator {

    /** Loads the game's starting position onto the board. Returns starting ply (always 0). */
    public static int loadStartPosition(ChessPosition position, PgnGame game) {
        // A null startFen means the game starts from the standard initial position.
        if (game.fen != null) {
            position.setFen(game.fen, null);
        } else {
            position.setFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", null);
        }
        // The returned 0 lets callers start their step counter at the loaded position.
        return 0;
    }

    /** Replays moves up to (but not including) the node at the given index. */
    public static void replayMovesUpTo(ChessPosition position, PgnGame game, int moveIndex) {
        // This always rebuilds from the start, so its cost grows with moveIndex. moveIndex counts
        // nodes, not moves, so non-move nodes use up indices too.
        loadStartPosition(position, game);
        int ply = 0;
        // An index past the end of the list replays the whole game.
        while (ply < moveIndex && ply < game.moves.nodes.size()) {
            GameNode node = game.moves.nodes.get(ply);
            if (node instanceof MoveNode) {
                int value = MoveHelper.toValue(position, ((MoveNode) node).move, true);
                position.goToMove(value);
            }
            ply++;
        }
    }

    /** Replays all moves from the start and returns updated step. */
    public static int replayAllMoves(ChessPosition position, PgnGame game) {
        int step = loadStartPosition(position, game);
        while (step < game.moves.nodes.size()) {
            // step advances over every node, move or not, so the value returned equals the node
            // count.
            GameNode node = game.moves.nodeAt(step++);
            if (node instanceof MoveNode) {
                position.goToMove(MoveHelper.toValue(position, ((MoveNode) node).move, true));
            }
        }
        return step;
    }

    /** Returns the move value of the next MoveNode without applying it, or 0 if none. */
    public static int getNextMoveValue(ChessPosition position, PgnGame game, int step) {
        // step is a local copy, so the caller's index is unchanged. The move is resolved against
        // the current position, which must be the one it belongs to.
        while (step < game.moves.nodes.size()) {
            GameNode node = game.moves.nodeAt(step++);
            if (node instanceof MoveNode) {
                return MoveHelper.toValue(position, ((MoveNode) node).move, true);
            }
        }
        return 0;
    }

    /** Applies the next MoveNode and returns updated step. */
    public static int playNextMove(ChessPosition position, PgnGame game, int step) {
        // Non-move nodes are skipped. If no move remains, this returns the node count and the
        // position is unchanged.
        while (step < game.moves.nodes.size()) {
            GameNode node = game.moves.nodeAt(step++);
            if (node instanceof MoveNode) {
                int value = MoveHelper.toValue(position, ((MoveNode) node).move, true);
                position.goToMove(value);
                return step;
            }
        }
        return step;
    }

    /** Undoes the previous MoveNode and returns updated step. */
    public static int undoPreviousMove(ChessPosition position, PgnGame game, int step) {
        // Walks back over non-move nodes to the previous move and returns that move's index, so
        // playNextMove at that step replays it. At step 0 nothing is undone.
        while (step > 0) {
            step--;
            GameNode node = game.moves.nodeAt(step);
            if (node instanceof MoveNode) {
                position.undoMove();
                return step;
            }
        }
        return step;
    }
}
