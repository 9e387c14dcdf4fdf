/*
 * Adapter that shows each string of an array as one row of R.layout.follow_observe_adapter,
 * reusing recycled rows.
 */
package com.telbeza.chess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StringListAdapter extends BaseAdapter {
    String[] items;
    private Context context;

    public StringListAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    public final int getCount() {
        return this.items.length;
    }

    /**
     * Returns the position, not the string; callers read items themselves.
     */
    public final Object getItem(int position) {
        return position;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        // Inflates only when no recycled row is given; a reused row just gets new text.
        if (convertView == null) {
            view = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.follow_observe_adapter, parent, false);
        } else {
            view = (LinearLayout) convertView;
        }
        try {
            ((TextView) view.findViewById(R.id.Text)).setText(this.items[position]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
