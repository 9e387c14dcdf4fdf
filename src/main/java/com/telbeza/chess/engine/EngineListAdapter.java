/*
 * Binds the engine list to cards in a RecyclerView and highlights the entry whose URL matches
 * selectedUrl. It picks the secondary text by the kind of entry and forwards clicks and the
 * options button to the listener held by each EngineViewHolder.
 */
package com.telbeza.chess.engine;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telbeza.chess.R;

import java.util.ArrayList;
import java.util.List;

public final class EngineListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<EngineInfo> engines = new ArrayList<>();
    private EngineViewHolder.EngineActionListener listener;
    /**
     * Must be set before binding, because onBindViewHolder calls equals on it.
     * EnginesFragment.showEngines sets it before each refresh.
     */
    String selectedUrl;

    public EngineListAdapter(final EngineViewHolder.EngineActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.engine_list_adapter, parent, false);

        return new EngineViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EngineViewHolder h = (EngineViewHolder) holder;
        EngineInfo engine = engines.get(position);

        boolean selected = selectedUrl.equals(engine.url);
        h.engine = engine;
        // The active engine cannot be clicked again, so choosing it does not reinstall it.
        h.clickDisabled = selected;

        h.background.setCardBackgroundColor(h.background.getContext().getResources().getColor(selected ?
                R.color.list_item_background_selected : R.color.list_item_background));
        h.nameText.setText(engine.name);
        // The built-in engine is checked first, so it never shows the options button, even when it
        // is selected.
        if ("default".equals(engine.url)) {
            h.secondaryText1.setText(h.secondaryText1.getContext().getText(R.string.engine_default));
            h.secondaryText1.setVisibility(View.VISIBLE);
            h.secondaryText2.setVisibility(View.GONE);
            h.optionsButton.setVisibility(View.GONE);
        } else if (selected) {
            h.secondaryText1.setVisibility(View.GONE);
            h.secondaryText2.setVisibility(View.GONE);
            h.optionsButton.setVisibility(View.VISIBLE);
        } else if (engine.url.startsWith("content://")) {
            h.secondaryText1.setText(h.secondaryText1.getContext().getText(R.string.engine_open_exchange));
            h.secondaryText1.setVisibility(View.VISIBLE);
            h.secondaryText2.setVisibility(View.GONE);
            h.optionsButton.setVisibility(View.GONE);
        } else {
            // Server entries show their size and rating, with the {} placeholder in the size
            // string replaced by downloadSize.
            h.secondaryText1.setText(h.secondaryText1.getContext().getString(R.string.engine_download_size)
                    .replace("{}", engine.downloadSize));
            h.secondaryText2.setText(h.secondaryText2.getContext().getString(R.string.engine_elo_ccrl)
                    + " " + engine.elo);
            h.secondaryText1.setVisibility(View.VISIBLE);
            h.secondaryText2.setVisibility(View.VISIBLE);
            h.optionsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return engines != null ? engines.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout.
        return 0;
    }
}
