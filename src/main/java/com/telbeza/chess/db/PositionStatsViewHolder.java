package com.telbeza.chess.db;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chess.core.MoveHelper;
import com.telbeza.chess.R;

/**
 * Row of the position-stats list; tapping it either opens the games for this position or drills
 * into the position after this row's move.
 */
public final class PositionStatsViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {

  PositionStatsFragment fragment;
  TextView moveText;
  TextView gamesText;
  LinearLayout statsBar;
  TextView whiteText;
  TextView blackText;
  TextView drawText;
  TextView undefinedText;
  String move;

  public PositionStatsViewHolder(View itemView, PositionStatsFragment fragment) {
    super(itemView);
    this.fragment = fragment;

    moveText = (TextView) itemView.findViewById(R.id.Move);
    gamesText = (TextView) itemView.findViewById(R.id.Games);
    statsBar = (LinearLayout) itemView.findViewById(R.id.Stats);
    whiteText = (TextView) itemView.findViewById(R.id.White);
    blackText = (TextView) itemView.findViewById(R.id.Black);
    drawText = (TextView) itemView.findViewById(R.id.Draw);
    undefinedText = (TextView) itemView.findViewById(R.id.Undefined);

    View v = itemView.findViewById(R.id.Background);
    v.setOnClickListener(this);
  }

  /**
   * Shares under 3 print as an empty string, so a narrow bar gets no label: 2 gives "", 3 gives
   * "3".
   */
  static String formatPercent(int percent) {
    return percent < 3 ? "" : String.valueOf(percent);
  }

  @Override
  public final void onClick(View view) {
    final PositionStatsFragment f = fragment;
    String move = this.move;
    // The "--" row has no move to play, so it opens the games list for the current position
    // instead.
    if ("--".equals(move)) {
      f.openGames(true);
    } else {
      // The move is played on the fragment's shared position only to read the resulting FEN. If it
      // is refused, nothing new opens.
      if (f.position.makeMove(MoveHelper.parseMove(f.position, move, true), true, true)) {
        PositionStatsFragment fragment = new PositionStatsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fen", f.position.getFen());
        fragment.setArguments(bundle);
        FragmentTransaction ft = f.getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.Fragment, fragment, "position_stats");
        ft.addToBackStack("position_stats");
        ft.commit();
        // Undone right after the FEN is read, so the shared position goes back to this fragment's
        // own FEN.
        f.position.undoMove();
      }
    }
    f.handler.sendEmptyMessage(0);
  }
}
