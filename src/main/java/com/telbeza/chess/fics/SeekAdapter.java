/*
 * Holds the seek offers shown in a list, filtered and sorted. updateSeeks replaces the whole list
 * with the offers that pass the current filter flags, sorts them with sorter and refreshes the
 * view. setFilters only stores new settings, so they take effect on the next updateSeeks. getView
 * fills a new or recycled row with the player, the time control, a rating line and a game-type
 * line built by createString.
 */
package com.telbeza.chess.fics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeza.chess.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class SeekAdapter extends BaseAdapter {

	private Context context;
	private List<SeekInfo> seeks = new ArrayList<SeekInfo>();

	/**
	 * Filter switches read by updateSeeks. The constructor enables every category except variants
	 * and leaves the rating range off.
	 */
	boolean showBullet, showBlitz, showStandard, showVariants, showRated, showUnrated, showUnmarkedC, showMarkedC, useRatingRange;
	/**
	 * Player ratings keyed by game type exactly as written in a seek's type; read only when
	 * useRatingRange is set.
	 */
	HashMap<String, Integer> ratings;
	public SeekComparator sorter;

	public SeekAdapter(Context context) {
		this.context = context;
		showMarkedC = true;
		showUnmarkedC = true;
		showUnrated = true;
		showRated = true;
		showStandard = true;
		showBlitz = true;
		showBullet = true;
		showVariants = false;
		useRatingRange = false;
	}

	/**
	 * Joins the three parts with single spaces and skips empty ones: ("1500", "C", "") gives "1500
	 * C", ("1500", "", "manual") gives "1500 manual", and ("", "", "manual") gives "manual".
	 */
	private static String createString(String limits, String type, String acceptString) {
		StringBuilder sb = new StringBuilder();
		sb.append(limits);
		if (!"".equals(limits) && !"".equals(type)) {
			sb.append(" ");
		}
		sb.append(type);
		if (!"".equals(acceptString) && ("".equals(type) == false || "".equals(limits) == false))
			sb.append(" ");
		sb.append(acceptString);
		return sb.toString();
	}

	public SeekInfo getSeek(int position) {
		return seeks.get(position);
	}

	public void updateSeeks(Collection<SeekInfo> newSeeks) {
		seeks.clear();
		for (SeekInfo i : newSeeks) {
			// only seeks of a known and enabled game type pass
			if (!((("bullet".equals(i.type.toLowerCase()) || "lightning".equals(i.type.toLowerCase())) && showBullet)
					|| ("blitz".equals(i.type.toLowerCase()) && showBlitz)
					|| ("standard".equals(i.type.toLowerCase()) && showStandard)
					|| ("suicide".equals(i.type.toLowerCase()) && showVariants)
					|| ("losers".equals(i.type.toLowerCase()) && showVariants)
					|| ("atomic".equals(i.type.toLowerCase()) && showVariants)
					|| ("wild/fr".equals(i.type.toLowerCase()) && showVariants)
					|| ("wild".equals(i.type.toLowerCase()) && showVariants)))
				continue;
			// A seek passes only if its rated or unrated kind is enabled, and likewise for having
			// the C title or not.
			if (i.rated && showRated == false || i.rated == false && showUnrated == false)
				continue;
			if (i.titles.contains("C") && showMarkedC == false || i.titles.contains("C") == false && showUnmarkedC == false)
				continue;
			//rating
			if (useRatingRange && (i.rated == false || ratings.containsKey(i.type) == false || Math.abs(i.rating - ratings.get(i.type)) >= 200)) {
				continue;
			}
			seeks.add(i);
		}
		// While sorter is still null, Collections.sort falls back to the seeks' natural ordering.
		Collections.sort(seeks, sorter);
		notifyDataSetChanged();
	}

	public void setFilters(boolean showBullet, boolean showBlitz, boolean showStandard, boolean showVariants, boolean showRated, boolean showUnrated, boolean showUnmarkedC, boolean showMarkedC, boolean useRatingRange, HashMap<String, Integer> ratings) {
		this.showBullet = showBullet;
		this.showBlitz = showBlitz;
		this.showStandard = showStandard;
		this.showVariants = showVariants;
		this.showRated = showRated;
		this.showUnrated = showUnrated;
		this.showUnmarkedC = showUnmarkedC;
		this.showMarkedC = showMarkedC;
		this.useRatingRange = useRatingRange;
		this.ratings = ratings;
	}

	@Override
	public int getCount() {
		return seeks.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		// Ids are positions, so they change whenever the list is refilled.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.online_seek_adapter, parent, false);
		}
		// Any exception while filling is swallowed, and the row is returned with whatever text it
		// already had.
		try {
			SeekInfo seek = seeks.get(position);

			TextView userName = (TextView) row.findViewById(R.id.SeekPlayerName);
			userName.setText(seek.userName);

			TextView timeSettings = (TextView) row.findViewById(R.id.SeekTimeSettings);
			// gameTime 3 with timeInc 2 gives 3, the min string, +2 and the secs_move string; with
			// timeInc 0 only the first two parts appear.
			timeSettings.setText(seek.gameTime + " " + context.getResources().getString(R.string.min) +
					(seek.timeInc != 0 ? " +" + seek.timeInc + " " + context.getResources().getString(R.string.secs_move) : ""));

			TextView rating = (TextView) row.findViewById(R.id.SeekRating);
			// A rating of 0 is shown as blank, and the manual-accept note appears only for seeks
			// that do not auto-accept.
			String sRating = seek.rating == 0 ? "" : String.valueOf(seek.rating);
			String acceptString = seek.autoAccept ? "" : context.getResources().getString(R.string.online_manual_accept);
			rating.setText(createString(sRating, seek.titles, acceptString));

			// Colour text appears only for 'W' or 'B'; any other value gives an empty part, which
			// createString drops.
			String color = 
					'W' == seek.color ? context.getResources().getString(R.string.white) :
						'B' == seek.color ? context.getResources().getString(R.string.black) : 
							"";

			String rated = seek.rated ? context.getResources().getString(R.string.online_rated) : context.getResources().getString(R.string.online_unrated);

			TextView type = (TextView) row.findViewById(R.id.SeekGameType);
			String sType = seek.type;
			// Wild seeks show their variant in place of the generic type.
			if ("wild".equals(sType.toLowerCase())) {
				sType = seek.variant;
			}
			type.setText(createString(rated, color, sType));
		} catch (Exception e) {
		}
		return row;
	}

}
