package com.telbeza.chess.gamelist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chess.engine.pgn.PgnGame;
import com.telbeza.chess.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows PgnGame rows. The row whose id equals selectedGameId gets the selected background.
 */
public final class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PgnGame> games = new ArrayList<>();
    private long selectedGameId;
    private GameViewHolder.OnGameClickListener listener;

    public GameListAdapter(GameViewHolder.OnGameClickListener listener_) {
        this.listener = listener_;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup _parent, int _viewType) {
        View view = LayoutInflater.from(_parent.getContext()).inflate(R.layout.pgn_game_list_adapter, _parent, false);
        return new GameViewHolder(view, listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder _viewHolder, int _position) {
        PgnGame game = games.get(_position);
        GameViewHolder viewHolder = (GameViewHolder) _viewHolder;
        boolean selected = game.id == selectedGameId;

        // Both branches set a color, since a recycled holder keeps the color of the row it showed
        // last.
        viewHolder.background.setCardBackgroundColor(viewHolder.background.getContext().getResources().getColor(
                selected ? R.color.list_item_background_selected : R.color.list_item_background));

        // Must be set on every bind so that a reused holder reports this game on click.
        viewHolder.gameId = game.id;
        viewHolder.event.setText(game.event);
        viewHolder.round.setText(game.round);
        viewHolder.site.setText(game.site);
        viewHolder.date.setText(game.date);
        viewHolder.white.setText(game.white);
        viewHolder.black.setText(game.black);

        // A null or 0 rating hides the view. The other branch sets it visible again, because a
        // recycled holder may still have it hidden.
        if (game.whiteRating == null || game.whiteRating == 0) {
            viewHolder.whiteRating.setVisibility(View.GONE);
        } else {
            viewHolder.whiteRating.setText(String.valueOf(game.whiteRating));
            viewHolder.whiteRating.setVisibility(View.VISIBLE);
        }

        if (game.blackRating == null || game.blackRating == 0) {
            viewHolder.blackRating.setVisibility(View.GONE);
        } else {
            viewHolder.blackRating.setText(String.valueOf(game.blackRating));
            viewHolder.blackRating.setVisibility(View.VISIBLE);
        }

        viewHolder.result.setText(game.result);
    }

    /**
     * Replaces the rows and the selection together. The games go into the adapter's own list, so
     * later changes to the passed collection do not show up.
     */
    public final void setGames(Collection<PgnGame> _games, long _selectedGameId) {
        selectedGameId = _selectedGameId;
        games.clear();
        games.addAll(_games);
        notifyDataSetChanged();
    }

    @Override
    public final int getItemViewType(int _position) {
        // Every row uses the same single view type.
        return 0;
    }

    @Override
    public final int getItemCount() {
        return games != null ? games.size() : 0;
    }
}
