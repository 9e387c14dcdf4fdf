/*
 * Backs a list view of chat messages. Rows are read straight from the public messages list by
 * position, and each row shows the name, the text and a time formatted by timeFormat. The
 * comparator sorts messages newest first when a caller applies it.
 */
package com.telbeza.chess.fics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeza.chess.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public final class MessageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Callers fill and reorder this list themselves and then call notifyDataSetChanged, because
	 * the adapter only reads it.
	 */
	public List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * HH is the 24-hour field, so 13:05 and 01:05 stay apart.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yy HH:mm");
	public MessageTimeComparator comparator;

	public MessageAdapter(Context context) {
		this.context = context;
		comparator = new MessageTimeComparator();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself rather than the message; use messages.get to reach the
		// message.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return messages.get(arg0).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage m = messages.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		// A fresh row is inflated on every call and convertView is not reused.
		View row = inflater.inflate(R.layout.online_message_adapter, parent, false);
		((TextView) row.findViewById(R.id.Name)).setText(m.name);
		((TextView) row.findViewById(R.id.Message)).setText(m.message);
		((TextView) row.findViewById(R.id.Time)).setText(timeFormat.format(m.time));
		return row;
	}

}
