/*
 * Takes a position from offline play into the board editor and edits it: the empty-board and
 * start-position items, moving pieces between squares and a piece rack, and the dialog for side to
 * move, castling and en passant. An invalid FEN typed into the FEN dialog must be rejected and
 * leave the position unchanged. Leaving with the back key and saving returns the FEN as the
 * activity result, and offline play adopts it once it is resumed.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupBoardTest {
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	@Test
	public void editsAPositionAndReturnsItToOfflinePlay() throws Exception {
		ActivityController<OfflinePlayActivity> offline = Boards.play(START);
		Boards.drag(Boards.board(offline.get()), "e2", "e4");
		Boards.menu(offline.get(), R.id.menu_setup_board);
		// The editor is started for a result, so offline play is paused while it runs.
		Intent request = shadowOf(offline.get()).getNextStartedActivityForResult().intent;
		offline.pause();

		SetupBoardActivity setup = Boards.start(SetupBoardActivity.class, request).get();
		GameController game = setup.boardController;
		// The editor opens on offline play's position after 1. e4.
		assertEquals(offline.get().position.getFen(), game.getFen());
		ChessBoard2d board = Boards.board(setup);
		Boards.menu(setup, R.id.menu_empty_board);
		assertEquals("8/8/8/8/8/8/8/8 w - - 0 1", game.getFen());
		Boards.menu(setup, R.id.menu_start_position);
		assertEquals(START, game.getFen());
		// A white queen from the rack onto d5; the a1 rook off to the rack.
		Boards.touch(board, MotionEvent.ACTION_DOWN, 64 + 4);
		Boards.touch(board, MotionEvent.ACTION_UP, "d5");
		// The rook lands on a2, replacing the pawn there, then replaces Black's rook on h8, and
		// from h8 goes off to the rack.
		Boards.drag(board, "a1", "a2");
		Boards.drag(board, "a2", "h8");
		Boards.touch(board, MotionEvent.ACTION_DOWN, "h8");
		Boards.touch(board, MotionEvent.ACTION_UP, 70);
		// With the a1 and h8 rooks gone, only White's kingside and Black's queenside castling
		// rights remain, hence "Kq".
		assertEquals("rnbqkbn1/pppppppp/8/3Q4/8/8/1PPPPPPP/1NBQKBNR w Kq - 0 1", game.getFen());

		Boards.menu(setup, R.id.menu_turn_castling_passant);
		((CheckBox) setup.setupView.findViewById(R.id.SetupTurn)).setChecked(false);
		((CheckBox) setup.setupView.findViewById(R.id.SetupCastlingBlackQueenside)).setChecked(false);
		((Spinner) setup.setupView.findViewById(R.id.SetupEnpassantSquare)).setSelection(5); // e3
		Boards.click(setup.setupDialog, DialogInterface.BUTTON_POSITIVE);
		String edited = "rnbqkbn1/pppppppp/8/3Q4/8/8/1PPPPPPP/1NBQKBNR b K e3 0 1";
		// Black to move, with Black's queenside right cleared, leaves castling "K" and en passant
		// square e3.
		assertEquals(edited, game.getFen());

		Boards.menu(setup, R.id.menu_fen);
		// Four ranks and a side to move are not a complete FEN.
		setup.fenEditText.setText("rnbqkbnr/pppppppp/8/8 w");
		Boards.click(setup.fenDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(setup.getString(R.string.error_fen), ShadowToast.getTextOfLatestToast());
		// After a rejected FEN, the position still matches the last valid edit.
		assertEquals(edited, game.getFen());

		// The board's exit key asks whether to save.
		board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button saves, and the editor finishes with the FEN as its result.
		Boards.click(setup.saveDialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(setup.isFinishing());
		// The editor's result code and intent are handed to offline play by hand while it is
		// paused, as the system would.
		shadowOf(offline.get()).receiveResult(request, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		offline.resume();
		Boards.idle();
		assertEquals(edited, offline.get().boardController.getFen());
	}
}
