/*
 * Shows the server notify list as friends and lets the user add, remove and act on them. Message
 * 1005 rebuilds the rows from model.getNotifyList() with each name's online state. refreshModel,
 * each +notify and each -notify call model.clearNotifyList(). Two dialogs built in onCreateView
 * share this class's onClick, which tells them apart by identity: the add dialog sends the name
 * typed in notifyView, and the per-friend menu acts on selectedFriend, which onItemClick sets just
 * before showing it. OnlineChatFragment also opens addFriendDialog from its add menu item.
 */
package com.telbeza.chess;

import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.telbeza.chess.fics.ChannelUser;
import com.telbeza.chess.fics.ChannelUserAdapter;

public final class FriendsFragment extends BaseFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    View rootView;
    View notifyView;
    ListView listView;
    ChannelUserAdapter adapter;
    ArrayList<ChannelUser> items;
    android.support.v7.app.AlertDialog addFriendDialog;
    android.support.v7.app.AlertDialog friendMenuDialog;
    /**
     * Set by onItemClick before the menu opens; every menu action reads it.
     */
    String selectedFriend;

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

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.dialog_yes, this);
        builder.setNegativeButton(R.string.dialog_no, this);
        builder.setTitle(R.string.online_add_friend);
        // notifyView is built once per view, so text typed into it stays there the next time the
        // add dialog opens.
        notifyView = inflater.inflate(R.layout.online_add_notify, null);
        builder.setView(notifyView);
        addFriendDialog = builder.create();

        android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder2.setNegativeButton(R.string.dialog_no, this);
        // The title is replaced with the tapped handle each time the menu is shown.
        builder2.setTitle("-");
        // The order of this array must match the indices 0 to 5 handled in onClick.
        builder2.setItems(R.array.online_friend_list_select, this);
        friendMenuDialog = builder2.create();
        return rootView;
    }

    @Override
    public final void onMessage(Message msg) {
        super.onMessage(msg);
        List<String> notifyList;
        switch (msg.what) {
            // Message 1005 rebuilds the list from model.getNotifyList(). A null list leaves the
            // old items and the progress bar as they were.
            case 1005:
                notifyList = model.getNotifyList();
                if (notifyList != null) {
                    items.clear();
                    for (String name : notifyList) {
                        ChannelUser tmpUser = new ChannelUser();
                        tmpUser.handle = name;
                        tmpUser.displayName = name;
                        // Display name and handle are the same here; only the online state is
                        // looked up.
                        tmpUser.isRegistered = model.isOnline(name);
                        items.add(tmpUser);
                    }
                    rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                    adapter.setUsers(items, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void refreshModel() {
        super.refreshModel();
        model.clearNotifyList();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both dialogs use this listener, so the dialog object decides which branch runs.
        if (dialog.equals(addFriendDialog)) {
            // The "no" button sends nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String notifyName = ((EditText) notifyView.findViewById(R.id.PlayerName)).getText().toString();
                model.sendCommand("+notify " + notifyName);
                model.clearNotifyList();
            }
        } else if (dialog.equals(friendMenuDialog)) {
            // List rows give indices 0 to 5; the "no" button gives
            // DialogInterface.BUTTON_NEGATIVE, a negative constant, which falls to default.
            switch (which) {
                case 0:
                    ((OnlineActivity) getActivity()).showMatchDialog(selectedFriend);
                    break;
                case 1:
                    model.sendCommand("finger " + selectedFriend);
                    break;
                case 2:
                    ((OnlineActivity) getActivity()).openChat(selectedFriend, true);
                    break;
                case 3:
                    model.sendCommand("follow " + selectedFriend);
                    break;
                case 4:
                    ((OnlineActivity) getActivity()).openHistory(selectedFriend, true);
                    break;
                case 5:
                    // After -notify the list is cleared so message 1005 can rebuild it without the
                    // removed name.
                    model.sendCommand("-notify " + selectedFriend);
                    model.clearNotifyList();
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            ChannelUser user = adapter.getUser(position);
            selectedFriend = user.handle;
            friendMenuDialog.setTitle(selectedFriend);
            friendMenuDialog.show();
        }
    }
}
