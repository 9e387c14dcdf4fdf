/*
 * Lists games on the chess server so the user can observe one, and offers a dialog to follow or
 * observe a predefined or typed target. A spinner picks the list type, and its position indexes a
 * command array chosen by model.serverType. Each request clears the list and shows a progress bar
 * until the model posts 1006 with model.historyGames. refreshModel fills the spinner and follow
 * list once, restores the saved spinner position and requests the list, and onPause stores that
 * position under a key per server type. followPrefix, set by the dialog's two tabs, is prepended
 * to every command sent from the dialog.
 */
package com.telbeza.chess;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telbeza.chess.fics.GameSummary;
import com.telbeza.chess.fics.GameSummaryAdapter;

public final class ObserveFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	View rootView;
	/**
	 * Built once per view in onCreateView and released in onDestroyView.
	 */
	AlertDialog followDialog;
	ListView followList;
	Spinner observeSpinner;
	GameSummaryAdapter observeClient;
	View followView;
	/**
	 * Either "follow " or "observe "; the trailing space separates it from the target appended in
	 * the dialog handlers.
	 */
	String followPrefix = "follow ";

	private void requestObserveList() {
		rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		rootView.findViewById(android.R.id.list).setVisibility(View.GONE);
		// Cleared and redrawn at once so old games are gone while the new list is awaited.
		observeClient.games.clear();
		observeClient.notifyDataSetChanged();
		// server type 2 is ICC, otherwise FICS
		if (model.serverType == 2)
			model.sendCommand(getResources().getStringArray(
					R.array.online_observe_type_values_icc)[((Spinner) rootView
					.findViewById(R.id.ObserveType)).getSelectedItemPosition()]);
		else
			model.sendCommand(getResources().getStringArray(
					R.array.online_observe_type_values_fics)[((Spinner) rootView
					.findViewById(R.id.ObserveType)).getSelectedItemPosition()]);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v;
		if (container == null)
			v = null;
		else {
			rootView = inflater.inflate(R.layout.online_observe, container,
					false);
			final ListView observeList = (ListView) rootView
					.findViewById(android.R.id.list);
			observeList.setOnItemClickListener(this);
			observeClient = new GameSummaryAdapter(getActivity());
			observeList.setAdapter(observeClient);
			observeSpinner = (Spinner) rootView.findViewById(R.id.ObserveType);
			observeSpinner.setOnItemSelectedListener(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(true);
			final LayoutInflater infl = LayoutInflater.from(getActivity());
			builder.setNegativeButton(R.string.dialog_no, null);
			// Inflated with no parent because it becomes the dialog's content view.
			followView = infl.inflate(R.layout.online_follow_observe,
					null);
			builder.setView(followView);
			followDialog = builder.create();

			final View followTab = followView.findViewById(R.id.FollowTab);
			final View followLine = followView.findViewById(R.id.FollowLine);
			final View observeTab = followView.findViewById(R.id.ObserveTab);
			final View observeLine = followView.findViewById(R.id.ObserveLine);
			followTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					followLine.setBackgroundColor(getResources()
							.getColor(R.color.accent));
					// Colour 0 is fully transparent, so only the chosen tab's line stays
					// highlighted.
					observeLine.setBackgroundColor(0);
					followPrefix = "follow ";
				}
			});
			observeTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					followLine.setBackgroundColor(0);
					observeLine.setBackgroundColor(getResources().getColor(
							R.color.accent));
					followPrefix = "observe ";
				}
			});

			followList = (ListView) followView.findViewById(android.R.id.list);
			followList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					// The row position indexes the values array parallel to the text array the
					// follow list was built from; with prefix "observe " and value v the command
					// is "observe v".
					model.sendCommand(followPrefix
							+ getResources().getStringArray(
									model.serverType == 2 ? R.array.online_follow_predefined_values_icc
											: R.array.online_follow_predefined_values_fics)[position]);

				}
			});
			followView.findViewById(R.id.SendCommand).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The field's text is sent as typed, so an empty field sends just the
							// prefix.
							model.sendCommand(followPrefix
									+ ((EditText) followView
											.findViewById(R.id.CustomCommand))
											.getText());
						}
					});

			v = rootView;
		}
		return v;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadModel();
	}

	@Override
	public void onMessage(final Message msg) {
		super.onMessage(msg);
		switch (msg.what) {
		case 1006: // game list received
			rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			// The list of games is read from model.historyGames, which the model has filled before
			// posting 1006.
			observeClient.setGames(model.historyGames);
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.observe, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_follow)
			followDialog.show();
		else if (item.getItemId() == R.id.menu_refresh)
			requestObserveList();
		else
			result = false;
		return result;
	}

	@Override
	public void refreshModel() {
		super.refreshModel();
		// getAdapter is null only on the first call after onCreateView, so the adapters are built
		// once per view with the server type known at that point.
		if (observeSpinner.getAdapter() == null) {
			final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
					R.layout.spinner_adapter, getResources().getStringArray(
							model.serverType == 2 ? R.array.online_observe_type_text_icc
									: R.array.online_observe_type_text_fics));
			adapter.setDropDownViewResource(R.layout.spinner_dropdown);
			observeSpinner.setAdapter(adapter);
		}
		if (followList.getAdapter() == null)
			followList
					.setAdapter(new StringListAdapter(
							getActivity(),
							getResources().getStringArray(
									model.serverType == 2 ? R.array.online_follow_predefined_text_icc
											: R.array.online_follow_predefined_text_fics)));

		// Each server type keeps its own saved position because its arrays differ; a missing key
		// falls back to the first entry.
		if (model.serverType == 2)
			observeSpinner.setSelection(preferences.getInt(
					"online_observe_type_icc", 0));
		else
			observeSpinner.setSelection(preferences.getInt(
					"online_observe_type_fics", 0));
		// Setting the selection can also fire onItemSelected, which requests the list as well.
		requestObserveList();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		if (observeClient != null) {
			final GameSummary game = observeClient
					.getGame(position);
			// The game's number is appended to the command, e.g. game 42 sends "observe 42".
			model.sendCommand("observe " + game.number);
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Every selection change reloads the list for the new type.
		requestObserveList();
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (rootView != null) {
			((DrawerActivity) getActivity()).updateNavigation(getString(
					R.string.online_observe), false);
			((OnlineActivity) getActivity()).startGameSession(
					this, false, true, false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences.Editor editor = preferences.edit();
		// The key is chosen by server type to match the one read in refreshModel.
		if (model.serverType == 2)
			editor.putInt(
					"online_observe_type_icc",
					((Spinner) rootView.findViewById(R.id.ObserveType))
							.getSelectedItemPosition());
		else
			editor.putInt(
					"online_observe_type_fics",
					((Spinner) rootView.findViewById(R.id.ObserveType))
							.getSelectedItemPosition());
		// commit writes the preference synchronously before the pause completes.
		editor.commit();
	}

	@Override
	public void onDestroyView() {
		// The dialog is closed, and it and its view released, before the superclass teardown.
		if (followDialog != null) followDialog.dismiss();
		followDialog = null;
		followView = null;
		super.onDestroyView();
	}
}
