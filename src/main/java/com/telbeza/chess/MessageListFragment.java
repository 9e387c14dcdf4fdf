/*
 * Lists the user's chat messages from the shared model and opens one on click. The first
 * refreshModel clears model.messages, sends "messages" to the server and shows a progress bar.
 * When the model posts code 1004, refreshMessageList copies the map's values into the adapter,
 * sorts them with the adapter's comparator and shows the list. Later refreshModel calls rebuild
 * from the map already held without asking the server again. The refresh menu item repeats the
 * request, and compose swaps in a separate fragment.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeza.chess.fics.ChannelUser;
import com.telbeza.chess.fics.ChatMessage;
import com.telbeza.chess.fics.MessageAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class MessageListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	View rootView;
	ListView listView;
	ArrayList<ChannelUser> messages;
	MessageAdapter adapter;
	/**
	 * True until the first refreshModel, so only that first call goes to the server.
	 */
	boolean firstLoad = true;

	private void requestMessages() {
		rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		rootView.findViewById(android.R.id.list).setVisibility(View.GONE);
		// Cleared before the request so the list, once shown, holds only what the server sends
		// back.
		model.messages.clear();
		model.sendCommand("messages");
	}

	private void refreshMessageList() {
		rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
		rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		final Collection<ChatMessage> values = model.messages.values();
		// The adapter's list is replaced rather than merged, so entries removed from the model,
		// e.g. by the close action in MessageFragment, disappear on the next rebuild.
		adapter.messages.clear();
		adapter.messages.addAll(values);
		Collections.sort(adapter.messages, adapter.comparator);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v;
		if (container == null)
			v = null;
		else {
			rootView = inflater.inflate(R.layout.list, container, false);
			messages = new ArrayList<>();
			listView = (ListView) rootView
					.findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);

			adapter = new MessageAdapter(getActivity());

			listView.setAdapter(adapter);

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
		// Posted by the model once the server's reply to "messages" has been read into
		// model.messages.
		case 1004: // message list received
			refreshMessageList();
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.messages, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.menu_compose) {
			((OnlineActivity) getActivity())
					.replaceFragment(new OnlineMessageFragment(),
							"compose");
			result = true;
		} else if (item.getItemId() == R.id.menu_refresh) {
			requestMessages();
			result = true;
		} else
			result = false;
		return result;
	}

	@Override
	public void refreshModel() {
		super.refreshModel();
		if (firstLoad) {
			firstLoad = false;
			requestMessages();
		} else
			refreshMessageList();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// The adapter is null until onCreateView has run with a container.
		if (adapter != null) {
			final Fragment fragment = new MessageFragment();
			final Bundle b = new Bundle();
			// The row's item id becomes the key that MessageFragment reads back with
			// getLong("messageId") and looks up in model.messages.
			b.putLong("messageId", adapter.getItemId(position));
			fragment.setArguments(b);
			((OnlineActivity) getActivity()).replaceFragment(
					fragment, "message");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Navigation and session are set up only when onCreateView made a view.
		if (rootView != null) {
			((DrawerActivity) getActivity()).updateNavigation(getString(
					R.string.online_messages), false);
			((OnlineActivity) getActivity()).startGameSession(
					this, false, false, false);
		}
	}
}
