/*
 * Shows a list of GameSummary records in an Android list view. setGames replaces the list and
 * clears the selection. getView inflates a fresh row per position, choosing a layout with a
 * description field when one exists. It fills in the result, the date or time control, the players
 * and ratings, and tints the background of the selected row.
 */
package com.telbeza.chess.fics;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeza.chess.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class GameSummaryAdapter extends BaseAdapter {
    private Context context;
    public List<GameSummary> games = new ArrayList<GameSummary>();
    /**
     * -1 means no row is highlighted; setGames resets it to that value.
     */
    private int selectedIndex = -1;

    public GameSummaryAdapter(Context _context) {
        context = _context;
    }

    public final GameSummary getGame(int _position) {
        return games.get(_position);
    }

    public final void setGames(Collection<GameSummary> _games) {
        games.clear();
        games.addAll(_games);
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return games.size();
    }

    @Override
    public final Object getItem(int _position) {
        // Returns the position, not the game; getGame returns the record.
        return _position;
    }

    @Override
    public final long getItemId(int _position) {
        return _position;
    }

    @Override
    public final View getView(int _position, View _convertView, ViewGroup _parent) {
        GameSummary game = games.get(_position);

        LayoutInflater inflater = LayoutInflater.from(context);
        View element = inflater.inflate(
                game.description != null ? R.layout.game_list_adapter_description : R.layout.game_list_adapter,
                _parent, false);

        // The result view is left as inflated when result is null.
        if (game.result != null) {
            ((TextView) element.findViewById(R.id.GameResult)).setText(game.result);
        }
        TextView textViewDate = (TextView) element.findViewById(R.id.Date);
        // Date text falls back in order: date and time, date alone, time control, then empty.
        // Example: no date with minutes 3 and increment 2 gives "3 min +2 s"; an increment of 0
        // gives "3 min".
        if (game.date != null && game.time != null) {
            textViewDate.setText(game.date + " " + game.time);
        } else if (game.date != null) {
            textViewDate.setText(game.date);
        } else if (game.minutes != null) {
            textViewDate.setText((game.minutes + " min" + (game.increment == 0 ? "" : " +" + game.increment + " s")));
        } else {
            textViewDate.setText("");
        }
        if (game.description != null) {
            ((TextView) element.findViewById(R.id.GameDescription)).setText(game.description);
        }
        ((TextView) element.findViewById(R.id.WhiteName)).setText(game.whiteName + (game.whiteTitle != null ? game.whiteTitle : ""));
        ((TextView) element.findViewById(R.id.WhiteRating)).setText(game.whiteRating);
        ((TextView) element.findViewById(R.id.BlackName)).setText(game.blackName + (game.blackTitle != null ? game.blackTitle : ""));
        ((TextView) element.findViewById(R.id.BlackRating)).setText(game.blackRating);

        CardView background = (CardView) element.findViewById(R.id.Background);
        // Selection is matched by position, so it refers to a row index rather than to a
        // particular game.
        background.setCardBackgroundColor(background.getContext().getResources().getColor(_position == selectedIndex ?
                R.color.list_item_background_selected : R.color.list_item_background));
        return element;
    }
}
