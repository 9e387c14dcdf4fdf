package com.telbeza.chess.db;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chess.core.MoveHelper;
import com.telbeza.chess.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds one row per MoveStat. The list is filled from the fragment, not from this class.
 */
public final class PositionStatsAdapter extends
    RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private PositionStatsFragment fragment;

  List<MoveStat> entries = new ArrayList<MoveStat>();

  public PositionStatsAdapter(PositionStatsFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final int getItemViewType(int position) {
    return 0;
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                             int i) {
    View v = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.db_position_stats_adapter, viewGroup, false);
    return new PositionStatsViewHolder(v, fragment);
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // gameCount must be above zero, since every width and percentage below divides by it.
    MoveStat stat = entries.get(position);
    PositionStatsViewHolder holder = (PositionStatsViewHolder) viewHolder;
    holder.move = stat.move;
    holder.moveText.setText(MoveHelper.toDisplay(stat.move));
    holder.gamesText.setText(String.valueOf(stat.gameCount));
    // The bars share half the screen width. With 1080 px that is 540, and 30 white wins of 100
    // games give a 162 px bar.
    int totalWidth = holder.fragment.getResources().getDisplayMetrics().widthPixels / 2;
    holder.whiteText.getLayoutParams().width = totalWidth * stat.whiteWins / stat.gameCount;
    holder.blackText.getLayoutParams().width = totalWidth * stat.blackWins / stat.gameCount;
    holder.drawText.getLayoutParams().width = totalWidth * stat.drawCount / stat.gameCount;
    holder.undefinedText.getLayoutParams().width = totalWidth * stat.undefinedCount / stat.gameCount;
    // Integer percent, truncated: 30 of 100 gives 30, and 1 of 40 gives 2, which formatPercent
    // hides. The undefined share gets a width but never a label.
    holder.whiteText.setText(PositionStatsViewHolder.formatPercent(stat.whiteWins * 100 / stat.gameCount));
    holder.blackText.setText(PositionStatsViewHolder.formatPercent(stat.blackWins * 100 / stat.gameCount));
    holder.drawText.setText(PositionStatsViewHolder.formatPercent(stat.drawCount * 100 / stat.gameCount));
  }

  @Override
  public final int getItemCount() {
    // Guards a null list, though entries is always assigned at construction here.
    return entries != null ? entries.size() : 0;
  }
}
