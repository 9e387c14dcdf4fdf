/*
 * Shows one chat message, picked by the numeric id passed in the "messageId" argument, and lets
 * the user go back to the list or delete it. onCreate loads the shared model and onCreateView
 * inflates the layout and reads the id. onResume starts a session with the activity, and
 * refreshModel then looks the message up in model.messages to show its sender, time and text.
 * Closing sends a "clearmessage" command to the server, drops the entry from the local map and
 * pops back to the list.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbeza.chess.fics.ChatMessage;

import java.text.SimpleDateFormat;

public final class MessageFragment extends BaseFragment {
	View messageView;
	ChatMessage message;
	long messageId;
	/**
	 * Pattern gives two-digit month, day and year, then 24-hour time, so an afternoon message
	 * shows as e.g. "14:05" rather than "2:05".
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm");

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v;
		// Without a container no view is made, and onResume then skips its setup because messageView is
		// null.
		if (container == null)
			v = null;
		else {
			messageView = inflater.inflate(R.layout.online_message_show,
					container, false);
			final Bundle args = getArguments();
			// With no arguments, messageId keeps its default of 0.
			if (args != null)
				messageId = args.getLong("messageId");
			v = messageView;
		}
		return v;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadModel();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.list_close, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_list)
			getActivity().getSupportFragmentManager().popBackStack();
		else if (item.getItemId() == R.id.menu_close) {
			// The server is told first and the local map is then updated, so the list shown after
			// popping the back stack no longer has this entry.
			model.sendCommand("clearmessage " + messageId);
			if (model.messages.containsKey(messageId))
				model.messages.remove(messageId);
			getActivity().getSupportFragmentManager().popBackStack();
		} else
			result = false;
		return result;
	}

	@Override
	public void refreshModel() {
		super.refreshModel();
		// Uses the id read in onCreateView, so the map must still hold that key when this runs.
		message = model.messages.get(messageId);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(message.name);
		((TextView) messageView.findViewById(R.id.Date))
				.setText(dateFormat.format(message.time));
		((TextView) messageView.findViewById(R.id.Text)).setText(message.message);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The session is started only when onCreateView produced a view.
		if (messageView != null) {
			((DrawerActivity) getActivity()).updateNavigation(null, true);
			((OnlineActivity) getActivity()).startGameSession(
					this, true, false, true);
		}
	}
}
