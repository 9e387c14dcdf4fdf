/*
 * Lists every conversation that has a buffer in model.channelBuffers, one row per key, with
 * display name, online state, last line and last time. loadCurrentChats rebuilds the rows from
 * scratch and hands them to the adapter; it runs on refreshModel and on messages 1008 and 1009.
 * Tapping a row opens that chat through the activity.
 */
package com.telbeza.chess;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import com.telbeza.chess.fics.ChannelUser;
import com.telbeza.chess.fics.ChannelUserAdapter;

public final class CurrentChatsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    View rootView;
    ListView listView;
    ChannelUserAdapter adapter;
    ArrayList<ChannelUser> items;

    private void loadCurrentChats() {
        String output;
        Long lastTime;
        // Cleared first so repeated loads do not duplicate rows.
        items.clear();
        for (String channel : model.channelBuffers.keySet()) {
            ChannelUser tmpUser = new ChannelUser();
            tmpUser.handle = channel;
            tmpUser.displayName = model.getChannelName(getActivity(), channel);
            tmpUser.isRegistered = model.isOnline(channel);
            // output and lastTime are declared outside the loop, so each is reset per channel;
            // otherwise a channel with no last line or time would show the previous channel's
            // values.
            output = null;
            if (model.lastChannelLine.containsKey(channel)) {
                output = model.lastChannelLine.get(channel);
            }
            tmpUser.message = output;
            lastTime = null;
            if (model.channelTimes.containsKey(channel)) {
                lastTime = model.channelTimes.get(channel);
            }
            tmpUser.lastActive = lastTime;
            items.add(tmpUser);
        }
        // The list is shown even when there are no buffers, giving an empty list rather than a
        // spinning progress bar.
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        adapter.setUsers(items, true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.list, container, false);
        items = new ArrayList<>();
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        adapter = new ChannelUserAdapter(getActivity());
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public final void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            case 1008:
            case 1009:
                loadCurrentChats();
                break;
            default:
                break;
        }
    }

    @Override
    public final void refreshModel() {
        super.refreshModel();
        loadCurrentChats();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            ChannelUser user = adapter.getUser(position);
            ((OnlineActivity) getActivity()).openChat(user.handle, true);
        }
    }
}
