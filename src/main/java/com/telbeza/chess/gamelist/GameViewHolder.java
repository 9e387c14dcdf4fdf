package com.telbeza.chess.gamelist;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telbeza.chess.AppResources;

/**
 * Holds the views of one game card. A click reports the id of the game last bound to this holder.
 */
public final class GameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    CardView background;
    TextView event;
    TextView round;
    TextView site;
    TextView date;
    TextView white;
    TextView black;
    TextView whiteRating;
    TextView blackRating;
    TextView result;

    /**
     * The adapter sets this on every bind, because holders are reused for other rows.
     */
    long gameId;
    OnGameClickListener listener;

    public interface OnGameClickListener {
        void onGameClick(long gameId);
    }

    public GameViewHolder(View itemView, OnGameClickListener listener_) {
        super(itemView);
        this.listener = listener_;
        this.background = (CardView) itemView.findViewById(AppResources.Id.Background);
        this.event = (TextView) itemView.findViewById(AppResources.Id.Event);
        this.round = (TextView) itemView.findViewById(AppResources.Id.Round);
        this.site = (TextView) itemView.findViewById(AppResources.Id.Site);
        this.date = (TextView) itemView.findViewById(AppResources.Id.Date);
        this.white = (TextView) itemView.findViewById(AppResources.Id.White);
        this.black = (TextView) itemView.findViewById(AppResources.Id.Black);
        this.whiteRating = (TextView) itemView.findViewById(AppResources.Id.WhiteRating);
        this.blackRating = (TextView) itemView.findViewById(AppResources.Id.BlackRating);
        this.result = (TextView) itemView.findViewById(AppResources.Id.Result);
        // The click listener is attached only to the background card view.
        this.background.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Passes the game id, not the adapter position, so the listener does not depend on list
        // order.
        this.listener.onGameClick(gameId);
    }
}
