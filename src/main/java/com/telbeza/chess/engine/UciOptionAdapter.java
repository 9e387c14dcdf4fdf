/*
 * Shows each UciOption as one row, choosing one of four editors by option type and filling it with
 * the listener's saved value, or else the option's default. The OptionListener given to the
 * constructor is handed to every holder, which reads saved values from it during binding and
 * reports edits to it. The owner fills the options list and calls notifyDataSetChanged itself.
 */
package com.telbeza.chess.engine;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telbeza.chess.R;

import java.util.ArrayList;
import java.util.List;

public final class UciOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Filled and refreshed directly by the owning fragment.
     */
    List<UciOption> options = new ArrayList<>();

    private UciOptionHolder.OptionListener listener;

    public UciOptionAdapter(UciOptionHolder.OptionListener listener) {
        this.listener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.engine_uci_option_adapter, parent, false);
        return new UciOptionHolder(v, listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UciOption option = options.get(position);
        final UciOptionHolder optionHolder = (UciOptionHolder) holder;
        // Assigned before any widget is set, because setText, setChecked and setSelection below
        // fire the holder's listeners, which report using holder.option.
        optionHolder.option = option;
        optionHolder.nameView.setText(optionHolder.option.name);

        // Rows are recycled, so every editor is hidden first and only the one for this type is
        // shown; any other type, such as "button", shows just the name.
        optionHolder.spinner.setVisibility(View.GONE);
        optionHolder.checkBox.setVisibility(View.GONE);
        optionHolder.textField.setVisibility(View.GONE);
        optionHolder.numberField.setVisibility(View.GONE);

        String value = optionHolder.listener.getSavedValue(option.name);
        if (value == null) value = option.defaultValue;

        switch (option.type) {
            case "check":
                optionHolder.checkBox.setChecked("true".equals(value));
                optionHolder.checkBox.setVisibility(View.VISIBLE);
                break;
            case "string":
                optionHolder.textField.setText(value);
                optionHolder.textField.setVisibility(View.VISIBLE);
                break;
            case "combo":
                String[] v = option.vars.toArray(new String[option.vars.size()]);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(optionHolder.spinner.getContext(), android.R.layout.simple_spinner_item, v);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                optionHolder.spinner.setAdapter(spinnerArrayAdapter);
                // indexOf returns -1 for a value that is not in the list, and that case selects
                // the first entry.
                optionHolder.spinner.setSelection(Math.max(0, option.vars.indexOf(value)));
                optionHolder.spinner.setVisibility(View.VISIBLE);
                break;
            case "spin":
                // Setting the text runs the holder's watcher, which clamps the value to min and
                // max.
                optionHolder.numberField.setText(value);
                optionHolder.numberField.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public final int getItemCount() {
        return options != null ? options.size() : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Every row uses the same layout.
        return 0;
    }
}
