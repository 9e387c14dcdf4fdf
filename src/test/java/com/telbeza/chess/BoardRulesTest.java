package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import com.chessengine.core.bitboard.SquareBits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
	/** Offline play between two humans, from the game saved in preferences. */
	static OfflinePlayActivity play(String fen) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("opponent", "humans").putString("pgn", "[FEN \"" + fen + "\"]\n\n*").commit();
		return Boards.start(OfflinePlayActivity.class, null).get();
	}

	static char piece(OfflinePlayActivity activity, String square) {
		return activity.boardController.getSquare(SquareBits.fromAlgebraic(square));
	}

	@Test
	public void promotionAsksForThePiece() throws Exception {
		OfflinePlayActivity activity = play("8/4P3/8/8/8/8/k7/4K3 w - - 0 1");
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
		game.capturedView.draw(new Canvas(Bitmap.createBitmap(480, 32, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void illegalDropsAreRefused() throws Exception {
		OfflinePlayActivity activity = play("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
		ChessBoard2d board = Boards.board(activity);
		Boards.drag(board, "e2", "e5");
		Boards.drag(board, "e7", "e5");
		Boards.drag(board, "e1", "e2");
		assertEquals("", activity.position.getMoveList());
		assertEquals('P', piece(activity, "e2"));
		assertEquals('p', piece(activity, "e7"));
		assertEquals(' ', piece(activity, "e5"));
	}

	@Test
	public void reportsCheckMateAndStalemate() throws Exception {
		String fen = "k7/8/1K6/8/8/8/8/7Q w - - 0 1";
		OfflinePlayActivity activity = play(fen);
		Boards.drag(Boards.board(activity), "h1", "a1");
		assertEquals(activity.getString(R.string.check), ShadowToast.getTextOfLatestToast());
		activity = play(fen);
		Boards.drag(Boards.board(activity), "h1", "h8");
		assertEquals(activity.getString(R.string.endgame_white_wins), ShadowToast.getTextOfLatestToast());
		// The game is over: the board takes no more moves.
		Boards.drag(Boards.board(activity), "a8", "a7");
		assertEquals("h1h8", activity.position.getMoveList());
		activity = play("k7/8/1K6/8/8/8/8/2Q5 w - - 0 1");
		Boards.drag(Boards.board(activity), "c1", "c7");
		assertEquals(activity.getString(R.string.endgame_draw), ShadowToast.getTextOfLatestToast());
	}
}
