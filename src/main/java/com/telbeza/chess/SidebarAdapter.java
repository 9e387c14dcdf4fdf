/*
 * Feeds a sidebar list from parallel arrays that give each row's view type, label resource and
 * icon resource. getView inflates a layout for the row's type only when no recycled view is
 * passed, then fills it. Type 0 shows userName, types 1 and 2 show the label, and type 1 also
 * shows an icon when its id is nonzero. Type 3 is a bare separator.
 */
package com.telbeza.chess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class SidebarAdapter extends BaseAdapter {
	
	private Context context;
	public int[] itemTypes;
	public int[] labels;
	public int[] iconIds;
	public String userName;
	
	public SidebarAdapter(Context context, int[] itemTypes, int[] labels, int[] iconIds) {
		this.context = context;
		this.itemTypes = itemTypes;
		this.labels = labels;
		this.iconIds=iconIds;
	}	
	
	public final int getCount() {
		// The row count comes from labels, so itemTypes, and iconIds for type 1 rows, must be at
		// least as long.
		return labels.length;
	}
	
	public final Object getItem(int position) {
		return position;
	}
	
	public final long getItemId(int position) {
		return position;
	}

	public final int getItemViewType(int position) {
		return itemTypes[position];
	}
	
	public final int getViewTypeCount() {
		// This must cover every value getItemViewType returns, which is 0 to 3 here; any other
		// type makes getView return null.
		return 4;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		int type = getItemViewType(position);
		LayoutInflater inflater = null;
		switch (type) {
		case 0:
			if (convertView == null) {
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.sidebar_adapter_header,
						parent,
						false);
			}
			// A lookup or cast failure is printed and the row is returned unfilled.
			try {
				((TextView)convertView.findViewById(R.id.UserName)).setText(userName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			v = convertView;
			break;
		case 1:
		case 2:
			if (convertView == null) {
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(type == 1 ? R.layout.sidebar_adapter : R.layout.sidebar_adapter_small,
						parent,
						false);
			}
			try {
				if (type ==1 && iconIds[position] != 0) {	
					((ImageView)convertView.findViewById(R.id.SidebarIcon)).setImageResource(iconIds[position]);
				}
				((TextView)convertView.findViewById(R.id.SidebarText)).setText(labels[position]);
			}catch (Exception e) {
				e.printStackTrace();
			}
			v = convertView;
			break;
		case 3:
			if (convertView == null) {
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.sidebar_adapter_separator,
						parent, false);
			}
			v = convertView;
			break;
		default:
			v = null;
		}

		return v;
	}
}
