/*
 * A compose screen: a tap on its send button sends the trimmed player name and text as one
 * "message" command and pops back. onResume sets the drawer title and starts the host's session
 * for this fragment.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Writes a message to a player: the server's "message" command, then back to the list.
 */
public final class OnlineMessageFragment extends BaseFragment implements View.OnClickListener {
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;
		rootView = inflater.inflate(R.layout.online_message_compose, container, false);
		rootView.findViewById(R.id.SendCommand).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View view) {
		String name = ((EditText) rootView.findViewById(R.id.PlayerName)).getText().toString().trim();
		String text = ((EditText) rootView.findViewById(R.id.Text)).getText().toString().trim();
		// An empty name or text leaves the form open and sends nothing.
		if (name.length() > 0 && text.length() > 0) {
			model.sendCommand("message " + name + " " + text);
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// rootView stays null when no container was given, and then the host is left untouched.
		if (rootView != null) {
			((DrawerActivity) getActivity()).updateNavigation(getString(R.string.online_messages), true);
			((OnlineActivity) getActivity()).startGameSession(this, false, false, false);
		}
	}
}
