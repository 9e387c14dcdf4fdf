/*
 * Drives the offline play screen through simulated drags on its 2D board and checks the rules the
 * game enforces. The rules covered are that promotion asks for a piece, illegal drops change
 * nothing, the running clock leaves out a long pause, and check, mate and stalemate each give
 * their message. Each test loads a FEN position through Boards.play, which saves it as the game
 * and starts a fresh screen. It then reads the outcome from the activity's position and its board
 * controller.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import com.chessengine.core.bitboard.SquareBits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
	/**
	 * Reads the piece character on a square named in algebraic notation. The asserts below use
	 * uppercase for white, lowercase for black and a space for an empty square.
	 */
	static char piece(OfflinePlayActivity activity, String square) {
		return activity.boardController.getSquare(SquareBits.fromAlgebraic(square));
	}

	@Test
	public void promotionAsksForThePiece() throws Exception {
		OfflinePlayActivity activity = Boards.play("8/4P3/8/8/8/8/k7/4K3 w - - 0 1").get();
		Boards.drag(Boards.board(activity), "e7", "e8");
		GameController game = activity.boardController;
		assertTrue(game.promotionDialog.isShowing());
		((Spinner) game.promotionView.findViewById(R.id.PromotionPiece)).setSelection(3);
		Boards.click(game.promotionDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("e7e8n", activity.position.getMoveList());
		assertEquals('N', piece(activity, "e8"));
		// A tap on the gauge shows the material, here a knight up, as pieces.
		activity.findViewById(R.id.GaugeButton).performClick();
		assertEquals(View.VISIBLE, game.capturedView.getVisibility());
		assertEquals(1, game.getPieceCount(1));
		// Drawing onto a 480x32 bitmap makes the captured-pieces view run its drawing code;
		// nothing is asserted on the pixels.
		game.capturedView.draw(new Canvas(Bitmap.createBitmap(480, 32, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void illegalDropsAreRefused() throws Exception {
		OfflinePlayActivity activity = Boards.play("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1").get();
		ChessBoard2d board = Boards.board(activity);
		// All three drags are illegal from the start position: a pawn three squares forward, a
		// black pawn on white's turn, and the king onto its own pawn. So the move list stays empty
		// and every piece keeps its square.
		Boards.drag(board, "e2", "e5");
		Boards.drag(board, "e7", "e5");
		Boards.drag(board, "e1", "e2");
		assertEquals("", activity.position.getMoveList());
		assertEquals('P', piece(activity, "e2"));
		assertEquals('p', piece(activity, "e7"));
		assertEquals(' ', piece(activity, "e5"));
	}

	@Test
	public void theRunningClockLeavesOutAGapOfOverFifteenMinutes() throws Exception {
		OfflinePlayActivity activity = Boards.play("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1").get();
		Boards.drag(Boards.board(activity), "e2", "e4");
		GameController game = activity.boardController;
		// Black's clock last started 16 minutes ago, as after a long pause of the app.
		game.clockStartMillis = System.currentTimeMillis() - 16 * 60 * 1000;
		// getBlackTime equals the stored blackTime, so the 16 minutes since clockStartMillis are
		// not charged to black.
		assertEquals(game.blackTime, game.getBlackTime());
	}

	@Test
	public void reportsCheckMateAndStalemate() throws Exception {
		String fen = "k7/8/1K6/8/8/8/8/7Q w - - 0 1";
		OfflinePlayActivity activity = Boards.play(fen).get();
		// Qh1-a1 checks along the a-file, but the king can still go to b8. From the same position
		// Qh1-h8 covers b8, and the white king covers a7 and b7, so it is mate.
		Boards.drag(Boards.board(activity), "h1", "a1");
		assertEquals(activity.getString(R.string.check), ShadowToast.getTextOfLatestToast());
		activity = Boards.play(fen).get();
		Boards.drag(Boards.board(activity), "h1", "h8");
		assertEquals(activity.getString(R.string.endgame_white_wins), ShadowToast.getTextOfLatestToast());
		// The game is over: the board takes no more moves.
		Boards.drag(Boards.board(activity), "a8", "a7");
		assertEquals("h1h8", activity.position.getMoveList());
		// Qc1-c7 covers a7, b7 and b8 without giving check, so black has no legal move and the
		// game is drawn.
		activity = Boards.play("k7/8/1K6/8/8/8/8/2Q5 w - - 0 1").get();
		Boards.drag(Boards.board(activity), "c1", "c7");
		assertEquals(activity.getString(R.string.endgame_draw), ShadowToast.getTextOfLatestToast());
	}
}
