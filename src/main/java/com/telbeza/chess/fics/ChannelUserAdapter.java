/*
 * Feeds a list of channel users to an Android list view. setUsers replaces the contents and can
 * sort them with ChannelUserComparator. getView then inflates one of two layouts per user,
 * choosing the short one when lastActive is zero, and fills in name, message and time.
 */
package com.telbeza.chess.fics;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeza.chess.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ChannelUserAdapter extends BaseAdapter {
    private Context context;
    private List<ChannelUser> users = new ArrayList<ChannelUser>();
    ChannelUserComparator comparator;

    public ChannelUserAdapter(Context _context) {
        context = _context;
        comparator = new ChannelUserComparator();
    }

    public final ChannelUser getUser(int _position) {
        return users.get(_position);
    }

    /**
     * Copies the references into the adapter's own list, so later changes to the passed collection
     * leave the display unchanged until setUsers is called again.
     */
    public final void setUsers(Collection<ChannelUser> _users, boolean _sort) {
        users.clear();
        for (ChannelUser user : _users) {
            users.add(user);
        }

        if (_sort)
            Collections.sort(users, comparator);
        // Tells the view to redraw; without it the list would keep showing the old rows.
        notifyDataSetChanged();
    }
    @Override
    public final int getCount() {
        return users.size();
    }

    @Override
    public final Object getItem(int _position) {
        // Returns the index, not the user; callers get the user through getUser.
        return _position;
    }

    @Override
    public final long getItemId(int _position) {
        return _position;
    }

    @Override
    public final View getView(int _position, View _convertView, ViewGroup _parent) {
        ChannelUser user = users.get(_position);
        // A lastActive of zero selects the simple layout, which is given only the name.
        boolean isSimple = (user.lastActive == 0);

        LayoutInflater inflater = LayoutInflater.from(context);
        View messageView = inflater.inflate(isSimple ?
                R.layout.online_channel_user_adapter_simple :
                R.layout.online_channel_user_adapter, _parent, false);

        TextView textViewName = (TextView) messageView.findViewById(R.id.Name);
        textViewName.setText(user.displayName);
        // Grayed only when the user is neither admin nor registered.
        if (!user.isAdmin && !user.isRegistered)
            textViewName.setTextColor(Color.GRAY);
        if (!isSimple) {
            TextView textViewMessage = (TextView) messageView.findViewById(R.id.Message);
            textViewMessage.setText(user.message != null ? Html.fromHtml(user.message) : "");
            TextView textViewTime = (TextView) messageView.findViewById(R.id.Time);
            // format takes the long as milliseconds since the epoch. HH is a 24-hour clock.
            textViewTime.setText(new SimpleDateFormat("MM/dd HH:mm").format(user.lastActive));
        }
        return messageView;
    }
}
