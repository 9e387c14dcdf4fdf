/*
 * Feeds tournament entries to a RecyclerView. onCreateViewHolder inflates a row and ties its
 * holder to the activity. onBindViewHolder copies an entry's text and three commands onto the
 * holder, so the buttons act on whichever entry is bound at that moment. Callers edit the public
 * tourneys list, may sort it with comparator, and then notify the adapter themselves.
 */
package com.telbeza.chess.fics;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telbeza.chess.R;
import com.telbeza.chess.OnlineActivity;

import java.util.ArrayList;
import java.util.List;

public final class TourneyAdapter extends RecyclerView.Adapter<TourneyViewHolder> {

	private OnlineActivity activity;
	public List<TourneyInfo> tourneys = new ArrayList<TourneyInfo>();
	public TourneyIndexComparator comparator;

	public TourneyAdapter(OnlineActivity activity) {
		this.activity = activity;
		comparator = new TourneyIndexComparator();
	}

	@Override
	public TourneyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity).inflate(R.layout.online_tourney_adapter, parent, false);
		return new TourneyViewHolder(view, activity);
	}

	@Override
	public void onBindViewHolder(TourneyViewHolder holder, int position) {
		TourneyInfo ti = tourneys.get(position);
		holder.description.setText(ti.description);
		holder.infoCommand = ti.infoCommand;
		holder.watchCommand = ti.watchCommand;
		holder.joinCommand = ti.joinCommand;
		// A button is hidden only when its command is the empty string; a null command leaves it
		// visible.
		holder.infoButton.setVisibility("".equals(holder.infoCommand) ? View.GONE : View.VISIBLE);
		holder.watchButton.setVisibility("".equals(holder.watchCommand) ? View.GONE : View.VISIBLE);
		holder.joinButton.setVisibility("".equals(holder.joinCommand) == false ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return tourneys.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the same layout, so a single view type is enough.
		return 0;
	}
	
}
