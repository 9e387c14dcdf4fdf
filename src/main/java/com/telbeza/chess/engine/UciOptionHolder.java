/*
 * Holds one option row's widgets and turns each user edit into an OptionListener.setValue call
 * that carries the option name, the new value and the option's default. The holder listens to all
 * four editors itself. The option assigned by the adapter at bind time decides how an edit is
 * read, and for "spin" a value outside min..max is rewritten in the field before it is reported.
 */
package com.telbeza.chess.engine;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeza.chess.R;

public final class UciOptionHolder extends RecyclerView.ViewHolder
        implements TextWatcher, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    OptionListener listener;
    UciOption option;
    TextView nameView;
    EditText textField, numberField;
    CheckBox checkBox;
    Spinner spinner;

    /**
     * getSavedValue returns the stored value or null; setValue also receives the default, so the
     * receiver can treat a return to the default differently from a change.
     */
    public interface OptionListener {
        String getSavedValue(String name);
        void setValue(String name, String value, String defaultValue);
    }

    public UciOptionHolder(View view, OptionListener listener) {
        super(view);

        this.listener = listener;

        nameView = (TextView) view.findViewById(R.id.Name);
        textField = (EditText) view.findViewById(R.id.EditText);
        numberField = (EditText) view.findViewById(R.id.EditTextNumber);
        checkBox = (CheckBox) view.findViewById(R.id.CheckBox);
        spinner = (Spinner) view.findViewById(R.id.Spinner);

        textField.addTextChangedListener(this);
        numberField.addTextChangedListener(this);
        checkBox.setOnCheckedChangeListener(this);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Reports the selected entry's text; this also fires when the adapter sets the selection
        // during binding.
        listener.setValue(option.name, (String) spinner.getSelectedItem(), option.defaultValue);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        // Having nothing selected is reported as the default value.
        listener.setValue(option.name, option.defaultValue, option.defaultValue);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Both text fields share this watcher; only the option type decides whether the text is
     * checked as a number.
     */
    @Override
    public final void afterTextChanged(Editable editable) {
        String newValue = editable.toString();

        if ("spin".equals(option.type)) {
            try {
                int currentValue = Integer.valueOf(newValue);
                int minValue = Integer.valueOf(option.min);
                int maxValue = Integer.valueOf(option.max);
                // With min 0 and max 20, typing "25" rewrites the field to "20"; that setText runs
                // this method again with "20" before the current call also reports "20".
                if (currentValue < minValue) {
                    newValue = String.valueOf(minValue);
                    numberField.setText(newValue);
                } else if (currentValue > maxValue) {
                    newValue = String.valueOf(maxValue);
                    numberField.setText(newValue);
                }
            } catch (Exception e) {
                // Reached for empty or non-numeric text, or when min or max is missing; the field
                // is reset to the default and the invalid text is not reported.
                numberField.setText(option.defaultValue);
                return;
            }
        }
        listener.setValue(option.name, newValue, option.defaultValue);
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Stored as the strings "true" and "false", which the adapter compares against when
        // binding.
        listener.setValue(option.name, b ? "true" : "false", option.defaultValue);
    }
}
