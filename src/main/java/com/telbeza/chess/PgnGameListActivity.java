package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.chess.engine.pgn.PgnGame;
import com.chess.engine.pgn.PgnParser;
import com.telbeza.chess.gamelist.GameListAdapter;
import com.telbeza.chess.gamelist.GameListComparator;
import com.telbeza.chess.gamelist.GameViewHolder;
import com.telbeza.chess.preference.PreferenceActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the games of the chosen PGN file or content URI. Tapping a game stores its number in
 * shared preferences and closes the activity.
 */
public class PgnGameListActivity extends AppCompatActivity implements DialogInterface.OnClickListener {
	static final String TAG = PgnGameListActivity.class.getSimpleName();

	public SharedPreferences preferences = null;
	RecyclerView recyclerView;
	ArrayList<PgnGame> games;
	int gameNumber, moveNumber;
	Parcelable listState;
	GameListAdapter gameAdapter;
	boolean scrollPending = false;
	String pgnFile, pgnContentUri;

	AlertDialog sortDialog;
	View sortView;

	/**
	 * Message 1 shows the progress bar and reloads the file on a worker thread, into a list of its
	 * own. Message 2 takes that list, if it carries one, and sorts and shows it on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message m) {
			final PgnGameListActivity activity = PgnGameListActivity.this;
			switch(m.what) {
				case 1:
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					findViewById(R.id.recycler_view).setVisibility(View.GONE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<PgnGame> loaded = new ArrayList<>();
							try {
								// Ids count games in file order from 0, so a game keeps its id
								// after the list is sorted.
								long gameNumber = 0L;
								InputStream is = null;
								if (activity.pgnFile != null) {
									is = new FileInputStream(new File(activity.pgnFile));
								} else {
									is = activity.getContentResolver().openInputStream(Uri.parse(activity.pgnContentUri));
								}
								try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is))) {
								String line;
								StringBuilder gameString = new StringBuilder();
								gameString.setLength(0);
								while (true) {
									line = bufferedReader.readLine();
									// Drops a leading byte order mark so that an "[Event " tag on
									// the first line is still found at column 0.
									if (line != null && line.startsWith("\ufeff")) line = line.substring(1);
									// A game ends where the next "[Event " tag starts at column 0,
									// or at end of input. Any lines before the first tag are
									// parsed as a game of their own.
									if (line == null || line.indexOf("[Event ") == 0) {
										if (gameString.length() > 0) {
											PgnGame game = PgnParser.parsePgn(gameString.toString(), false);
											game.id = gameNumber;
											loaded.add(game);
											gameString.setLength(0);
											gameNumber += 1L;
										}
									}
									// This check comes after the flush above so the last game in
									// the file is still added.
									if (line == null) break;
									gameString.append(line);
									gameString.append("\n");
								}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// This is sent even when reading failed, so the progress bar is always
							// hidden and the games parsed so far are shown.
							activity.handler.obtainMessage(2, loaded).sendToTarget();
						}
					}).start();
					break;
				case 2:
					if (m.obj != null) activity.games = (ArrayList<PgnGame>) m.obj;
					activity.refreshGameList();
					break;
			}
		}
	};
	
	/**
	 * Uses commit, which writes synchronously, so the selection is stored before finish() returns
	 * to the previous screen.
	 */
	private void savePreferences() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("pgn_file", pgnFile);
		editor.putString("pgn_content_uri", pgnContentUri);
		editor.putInt("pgn_game_number", gameNumber);
		editor.putInt("pgn_move_number", moveNumber);
		editor.commit();
	}

	/**
	 * The stored criterion is an index into pgn_sort_criteria_values. It defaults to the first
	 * entry, ascending.
	 */
	void refreshGameList() {
		GameListComparator comparator =
			new GameListComparator(getResources().getStringArray(R.array.pgn_sort_criteria_values)
					[preferences.getInt("pgn_sort_criteria", 0)],
				preferences.getBoolean("pgn_sort_ascending", true));
		Collections.sort(games, comparator);
		gameAdapter.setGames(games, gameNumber);
		// This runs only once after a fresh start. A selected game number of 0 leaves the list at
		// the top.
		if (scrollPending && gameNumber != 0) {
			// Scroll to the selected game, or to the top if it is not in the list
			int num = 0;
			for (;num < games.size(); num++) {
				if (games.get(num).id == gameNumber) {
					break;
				}
			}
			if (num >= games.size()) {
				num = 0;
			}
			recyclerView.getLayoutManager().scrollToPosition(num);
			scrollPending = false;
		}
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// A newly chosen file resets the selection to its first game and first move.
					pgnFile = (String) data.getExtras().get("com.telbeza.file");
					gameNumber = 0;
					moveNumber = 0;
					savePreferences();
				}
				break;
		}
	}

	@Override
	public void onClick(DialogInterface di, int which) {
		// Only the positive button of the sort dialog applies. The list is re-sorted without
		// rereading the file.
		if (di.equals(sortDialog) && which == DialogInterface.BUTTON_POSITIVE) {
			int criteria = ((Spinner) sortView.findViewById(R.id.SeekSortCriteria)).getSelectedItemPosition();
			boolean ascending = ((CheckBox) sortView.findViewById(R.id.SeekSortAscending)).isChecked();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("pgn_sort_criteria", criteria);
			editor.putBoolean("pgn_sort_ascending", ascending);
			editor.commit();
			handler.sendMessage(Message.obtain(handler, 2));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_view_multi_column_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.pgn_game_list);

		games = new ArrayList<>();
		gameAdapter = new GameListAdapter(new GameViewHolder.OnGameClickListener() {
			@Override
			public void onGameClick(long gameNumber) {
				// Ids are long but are stored as an int preference.
				PgnGameListActivity.this.gameNumber = (int) gameNumber;
				PgnGameListActivity.this.moveNumber = 0;
				savePreferences();
				finish();
			}
		});
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setAdapter(gameAdapter);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		LayoutInflater inflater = LayoutInflater.from(this);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.dialog_yes, PgnGameListActivity.this);
		builder.setNegativeButton(R.string.dialog_no, PgnGameListActivity.this);
		builder.setTitle(R.string.pgn_sort);
		sortView = inflater.inflate(R.layout.pgn_sort, null);
		builder.setView(sortView);
		sortDialog = builder.create();

		// After recreation the saved list state restores the scroll position instead.
		if (savedInstanceState == null) {
			scrollPending = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pgn_game_list, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_pgn_open) {
			Intent open = new Intent(getApplicationContext(), FileManagerActivity.class);
			startActivityForResult(open, 1);
			return true;
		} else if (item.getItemId() == R.id.menu_settings) {
			Intent settings = new Intent(PgnGameListActivity.this, PreferenceActivity.class);
			startActivity(settings);
			return true;
		} else if (item.getItemId() == R.id.menu_sort) {
			((Spinner) sortView.findViewById(R.id.SeekSortCriteria))
				.setSelection(preferences.getInt("pgn_sort_criteria", 0));
			((CheckBox) sortView.findViewById(R.id.SeekSortAscending))
				.setChecked(preferences.getBoolean("pgn_sort_ascending", true));
			sortDialog.show();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("pgn_list_state");
			recyclerView.getLayoutManager().onRestoreInstanceState(listState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pgnFile = prefs.getString("pgn_file", null);
		pgnContentUri = prefs.getString("pgn_content_uri", null);
		gameNumber = prefs.getInt("pgn_game_number", 0);
		moveNumber = prefs.getInt("pgn_move_number", 0);
		// The file and selection are read back on every resume, so a file picked in the file
		// manager is loaded on return.
		handler.sendMessage(Message.obtain(handler, 1));
	}

	@Override
	public void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		if (recyclerView != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
			save.putParcelable("pgn_list_state", listState);
		}
	}
}
