/*
 * Holds the views of one PGN game row, looked up once when the holder is created. Taps on the card
 * background go to the OnGameClickListener with the id last stored in gameId.
 */
package com.telbeza.chess.gamelist;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telbeza.chess.R;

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
     * Set by the adapter on each bind; a tap before any bind reports 0.
     */
    long gameId;
    OnGameClickListener listener;

    public interface OnGameClickListener {
        void onGameClick(long gameId);
    }

    public GameViewHolder(View itemView, OnGameClickListener listener_) {
        super(itemView);
        this.listener = listener_;
        this.background = (CardView) itemView.findViewById(R.id.Background);
        this.event = (TextView) itemView.findViewById(R.id.Event);
        this.round = (TextView) itemView.findViewById(R.id.Round);
        this.site = (TextView) itemView.findViewById(R.id.Site);
        this.date = (TextView) itemView.findViewById(R.id.Date);
        this.white = (TextView) itemView.findViewById(R.id.White);
        this.black = (TextView) itemView.findViewById(R.id.Black);
        this.whiteRating = (TextView) itemView.findViewById(R.id.WhiteRating);
        this.blackRating = (TextView) itemView.findViewById(R.id.BlackRating);
        this.result = (TextView) itemView.findViewById(R.id.Result);
        // Only the card background is given a click listener.
        this.background.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The listener is called without a null check, so it must be non-null.
        this.listener.onGameClick(gameId);
    }
}
