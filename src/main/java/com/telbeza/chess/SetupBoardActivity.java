/*
 * Lets the user edit a board position in setup mode and hand it back as FEN. The fen field carries
 * the position across the lifecycle: it comes from the launching intent's "fen" extra or saved
 * state, is captured from the board on pause and applied again on resume. Three dialogs built in
 * onCreate share this activity as click listener, and onClick tells them apart by identity. The
 * FEN dialog defers parsing through handler message 1, the setup dialog rewrites side to move,
 * castling and en passant, and the save dialog returns the result.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.StringTokenizer;

/**
 * Board editor. The exit key ends editing. Saving returns result code 666 with the position
 * as the "fen" extra.
 */
public class SetupBoardActivity extends GameActivity implements
		DialogInterface.OnClickListener, PopupMenu.OnMenuItemClickListener, GameEventListener {
	/**
	 * Replaced in onCreate by the extra or the saved state.
	 */
	public String fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	AlertDialog fenDialog;
	AlertDialog saveDialog;
	EditText fenEditText;
	View setupView;
	AlertDialog setupDialog;

	@Override
	public void onMenuAction(View view) {
		if (menuView == null) {
			menuView = new PopupMenu(this, view);
			menuView.getMenuInflater().inflate(R.menu.setup, menuView.getMenu());
			menuView.setOnMenuItemClickListener(this);
		}
		menuView.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem itemId) {
		boolean result = true;
		if (itemId.getItemId() == R.id.menu_turn_castling_passant) {
			fen = boardController.getFen();
			// FEN fields are placement, side to move, castling and en passant in that order; the
			// placement is skipped, so "... w KQkq - 0 1" checks the turn box and all four
			// castling boxes.
			StringTokenizer st = new StringTokenizer(fen);
			st.nextToken();
			((CheckBox) setupView.findViewById(R.id.SetupTurn)).setChecked("w"
					.equals(st.nextToken()));
			final String castling = st.nextToken();
			((CheckBox) setupView.findViewById(R.id.SetupCastlingWhiteKingside))
					.setChecked(castling.indexOf("K") >= 0);
			((CheckBox) setupView.findViewById(R.id.SetupCastlingWhiteQueenside))
					.setChecked(castling.indexOf("Q") >= 0);
			((CheckBox) setupView.findViewById(R.id.SetupCastlingBlackKingside))
					.setChecked(castling.indexOf("k") >= 0);
			((CheckBox) setupView.findViewById(R.id.SetupCastlingBlackQueenside))
					.setChecked(castling.indexOf("q") >= 0);
			final String enPassant = st.nextToken();
			final String[] values = getResources().getStringArray(
					R.array.setup_enpassant_values);
			// If no entry equals the en-passant token, the spinner keeps its previous selection.
			for (int i = 0; i < values.length; i++)
				if (values[i].equals(enPassant))
					((Spinner) setupView.findViewById(R.id.SetupEnpassantSquare))
							.setSelection(i);
			setupDialog.show();
		} else if (itemId.getItemId() == R.id.menu_start_position)
			boardController.setPosition(
					"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0, true, true);
		else if (itemId.getItemId() == R.id.menu_empty_board)
			boardController.setPosition(
					"8/8/8/8/8/8/8/8 w - - 0 0", 0, true, true);
		else if (itemId.getItemId() == R.id.menu_fen) {
			// Prefilled with the current position so the user edits rather than retypes it.
			fenEditText.setText(boardController.getFen());
			fenDialog.show();
		} else
			result = super.onMenuItemClick(itemId);
		return result;
	}

	/**
	 * Left empty, so these navigation keys do nothing while editing.
	 */
	@Override
	public void onForward() {
	}

	@Override
	public void onToEnd() {
	}

	@Override
	public void onExitKey() {
		// The exit key captures the position and asks whether to save it.
		fen = boardController.getFen();
		saveDialog.show();
	}

	@Override
	public void onWhiteNameClick() {
	}

	@Override
	public void onBlackNameClick() {
	}

	@Override
	public void onBackward() {
	}

	@Override
	public void onToStart() {
	}

	@Override
	public void onMove(final int move) {
		// Only sound and vibration feedback; the move itself is already on the board.
		if (soundEnabled)
			playSound(1);
		if (vibrationEnabled)
			vibrate();
	}

	@Override
	public void onEngineMessage(final Message msg) {
		switch (msg.what) {
		case 1: // apply the FEN typed in the dialog, restoring the old one if it is invalid
			// Saved before the attempt so a rejected FEN can be rolled back; the dialog is
			// reopened so the user can correct the text.
			final String oldFen = boardController.getFen();
			try {
				boardController.setPosition(fenEditText.getText().toString(),
						0, true, true);
			} catch (final Exception ex) {
				fenDialog.show();
				showMessage(R.string.error_fen);
				boardController.setPosition(oldFen, 0, true, true);
			}
			break;
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int option) {
		if (dialog.equals(fenDialog)) {
			// The parse is posted to the handler and done by onEngineMessage case 1.
			if (option == DialogInterface.BUTTON_POSITIVE)
				messageHandler.sendMessage(Message.obtain(messageHandler, 1));
		} else if (dialog.equals(saveDialog)) {
			if (option == DialogInterface.BUTTON_POSITIVE) {
				final Intent intent = new Intent();
				intent.putExtra("fen", fen);
				// Result code 666 is set only on yes; no finishes without setting a result.
				setResult(666, intent);
			}
			finish();
		} else if (dialog.equals(setupDialog)) {
			if (option == DialogInterface.BUTTON_POSITIVE) {
				fen = boardController.getFen();
				final StringTokenizer st = new StringTokenizer(fen);
				int length;
				// Keeps the board's piece placement and rebuilds every other field from the
				// dialog.
				final StringBuilder sb = new StringBuilder(st.nextToken());
				sb.append(" ");
				if (((CheckBox) setupView.findViewById(R.id.SetupTurn))
						.isChecked())
					sb.append("w");
				else
					sb.append("b");
				sb.append(" ");
				// Marks where the castling flags start; if nothing is appended after it, no box
				// was checked and "-" is written. Only white kingside and black queenside give
				// "Kq".
				length = sb.length();
				if (((CheckBox) setupView
						.findViewById(R.id.SetupCastlingWhiteKingside))
						.isChecked())
					sb.append("K");
				if (((CheckBox) setupView
						.findViewById(R.id.SetupCastlingWhiteQueenside))
						.isChecked())
					sb.append("Q");
				if (((CheckBox) setupView
						.findViewById(R.id.SetupCastlingBlackKingside))
						.isChecked())
					sb.append("k");
				if (((CheckBox) setupView
						.findViewById(R.id.SetupCastlingBlackQueenside))
						.isChecked())
					sb.append("q");
				if (length == sb.length())
					sb.append("-");
				sb.append(" ");
				final int position = ((Spinner) setupView
						.findViewById(R.id.SetupEnpassantSquare))
						.getSelectedItemPosition();
				sb.append(getResources().getStringArray(
						R.array.setup_enpassant_values)[position]);
				// Halfmove clock and move number are always reset, so with the turn box clear and
				// Kq checked the result reads "<placement> b Kq <en passant value> 0 0".
				sb.append(" 0 0");
				fen = sb.toString();
				boardController.setPosition(fen, 0, true, true);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so it is already in place during the superclass setup.
		setupMode = true;
		super.onCreate(savedInstanceState);
		// Overwritten in onResume by fen, which is read from the extra or saved state below.
		boardController.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
				0, true, true);
		if (savedInstanceState == null) {
			final Bundle extras = getIntent().getExtras();
			// The launching intent is expected to carry extras holding a "fen" string.
			fen = extras.getString("fen");
		} else
			fen = savedInstanceState.getString("fen");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNegativeButton(R.string.dialog_no, this);
		builder.setTitle(R.string.menu_setup_board);
		builder.setMessage(R.string.setup_save);
		// Each create takes the builder's settings at that moment, so later title, message and
		// view changes do not alter dialogs already built; all three keep this activity as yes and
		// no listener.
		saveDialog = builder.create();
		builder.setTitle(R.string.menu_fen);
		builder.setMessage(R.string.dialog_fen);
		fenEditText = new EditText(this);
		builder.setView(fenEditText);
		fenDialog = builder.create();
		setupView = LayoutInflater.from(this)
				.inflate(R.layout.setup, null);
		// Clears the FEN prompt text so the setup dialog shows only its view.
		builder.setMessage(null);
		builder.setTitle(R.string.menu_setup_board);
		builder.setView(setupView);
		setupDialog = builder.create();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the live board, not the fen field, so edits since the last pause survive
		// recreation.
		outState.putString("fen", boardController.getFen());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Captured here so onResume can restore exactly what was on the board.
		fen = boardController.getFen();
	}

	@Override
	public void onResume() {
		super.onResume();
		boardController.setPosition(fen, 0, true, true);
	}
}
