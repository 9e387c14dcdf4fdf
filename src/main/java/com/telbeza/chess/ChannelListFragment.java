/*
 * Shows the user's saved chat channels as a list and lets them open, remove or add channels.
 * refreshModel picks a preference key from the model's server type, reads the comma-separated
 * channel ids stored there and calls loadChannels, which turns them into list rows. Tapping a row
 * keeps its handle and opens a two-item dialog, and the add menu item opens a picker of known
 * channels. Each change rewrites the stored string under the same key and reloads the list.
 * onCreateView must have run first, because loadChannels uses the views, list and adapter it
 * creates.
 */
package com.telbeza.chess;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeza.chess.fics.ChannelUser;
import com.telbeza.chess.fics.ChannelUserAdapter;

import java.util.ArrayList;

public final class ChannelListFragment extends BaseFragment implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	ArrayList<ChannelUser> channels;
	ChannelUserAdapter channelAdapter;
	ListView listView;
	AlertDialog channelDialog, addChannelDialog;
	String selectedChannel;
	String channelList;
	String prefKey;

	View rootView;

	/**
	 * Rebuilds the whole list from channelList each time, marking every entry admin. An empty list
	 * shows no entries.
	 */
	private void loadChannels() {
		// The empty-string test is needed because splitting an empty string yields one empty
		// entry, which would show as a blank row.
		String[] channelArray = "".equals(channelList) ? new String[0] : channelList.split(",");

		channels.clear();
		for (int i = 0; i < channelArray.length; ++i) {
			ChannelUser ch = new ChannelUser();
			ch.handle = channelArray[i];
			ch.displayName = model.getChannelName(getActivity(), channelArray[i]);
			ch.isAdmin = true;
			channels.add(ch);
		}

		// The progress bar gives way to the list even when there are no rows.
		rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
		rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);

		channelAdapter.setUsers(channels, false);
	}

	public final void showAddChannelDialog() {
		// Built on the first call and reused on later ones.
		if (addChannelDialog == null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setNegativeButton(R.string.dialog_no, this);
			alertDialog.setTitle(R.string.online_add_channel);
			alertDialog.setItems(model.getChannelArrayResId(), this);

			addChannelDialog = alertDialog.create();
		}
		addChannelDialog.show();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
		// Without a container nothing is inflated, and rootView, channels and the adapter stay
		// null.
		if (container == null)
			return null;

		rootView = inflater.inflate(R.layout.list, container, false);

		channels = new ArrayList<>();
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		channelAdapter = new ChannelUserAdapter(getActivity());
		listView.setAdapter(channelAdapter);
		// The per-row dialog is built once here; onItemClick only changes its title before each
		// show.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setCancelable(true);
		alertDialog.setNegativeButton(R.string.dialog_no, this);
		alertDialog.setItems(R.array.online_channel_list_select, this);

		channelDialog = alertDialog.create();

		return rootView;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			showAddChannelDialog();
			return true;
		} else
			return false;
	}

	@Override
	public final void refreshModel() {
		super.refreshModel();

		// Server type 1 and all other types keep separate lists under separate keys, and prefKey
		// also tells onClick where to write. Each default is the fixed comma-separated list used
		// until the first save.
		switch (model.serverType) {
			case 1:
				prefKey = "channels_fics";
				channelList = preferences.getString(prefKey,
						"2,4,34,39,56,72,73,74,75,76,77,82");
				break;
			default:
				prefKey = "channels";
				channelList = preferences.getString(prefKey,
						"250,165,1,2,43,34,97,103,203,71,67,76,73,72,78");
				break;
		}

		model.clearNotifyList();
		loadChannels();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (dialog.equals(channelDialog)) {
			// Item 0 opens the chat for the tapped channel and item 1 removes it. Any other value,
			// such as the negative button, does nothing.
			switch (which) {
				case 0:
					((OnlineActivity) getActivity()).openChat(selectedChannel, true);
					break;
				case 1:
					// Every copy of the selected handle is dropped: with "2,4,34" and selection
					// "4" the result is "2,34".
					String[] channels = channelList.split(",");
					StringBuilder newChannels = new StringBuilder();
					for (String channel : channels) {
						if (!selectedChannel.equals(channel)) {
							if (newChannels.length() > 0)
								newChannels.append(",");
							newChannels.append(channel);
						}
					}
					channelList = newChannels.toString();

					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(prefKey, channelList);
					// commit writes synchronously, before the list is rebuilt from channelList.
					editor.commit();

					loadChannels();
					break;
			}
		} else if (dialog.equals(addChannelDialog)) {
			// Any item tap adds a channel; only the negative button is ignored.
			if (which != DialogInterface.BUTTON_NEGATIVE) {
				StringBuilder newChannels = new StringBuilder();
				// A comma goes in only after a non-empty list, so adding id 34 to "" gives "34"
				// and adding it to "2,4" gives "2,4,34".
				newChannels.append(channelList).append("".equals(channelList) ? "" : ",");

				Context context = getActivity();
				String channelId;
				// An index outside the array adds an empty id. For an entry such as "12 - Name",
				// indexOf finds the dash at 3 and substring(0, 2) gives "12".
				if (which >= 0 && which < context.getResources().getStringArray(model.getChannelArrayResId()).length) {
					String entry = context.getResources().getStringArray(model.getChannelArrayResId())[which];
					// the channel id is the text before the " -" separator
					channelId = entry.substring(0, entry.indexOf("-") - 1);
				} else {
					channelId = "";
				}
				newChannels.append(channelId);
				channelList = newChannels.toString();

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(prefKey, channelList);
				editor.commit();

				loadChannels();
			}
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// selectedChannel keeps the tapped handle for the dialog's later onClick.
		if (channelAdapter != null) {
			selectedChannel = channelAdapter.getUser(position).handle;
			channelDialog.setTitle(channelAdapter.getUser(position).displayName);
			channelDialog.show();
		}
	}
}
