/*
 * Edits the UCI options of one configured engine, chosen by the hosting EnginesActivity's mode.
 * onCreate loads that engine's saved values, a JSON object kept in shared preferences. onResume
 * starts the engine briefly to learn its options, closes it again and shows them through
 * UciOptionAdapter. Edits arrive through setValue and change only the in-memory JSON, which is
 * written back when the OK menu item is chosen; leaving any other way keeps the earlier saved
 * values.
 */
package com.telbeza.chess.engine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telbeza.chess.R;
import com.telbeza.chess.DrawerActivity;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public final class UciOptionsFragment extends Fragment implements UciOptionHolder.OptionListener {

    static final String TAG = EnginesFragment.class.getSimpleName();

    RecyclerView recyclerView;
    UciOptionAdapter adapter;
    Parcelable listState;
    UciEngine engine;
    /**
     * Kept across resumes and replaced only when the engine starts successfully.
     */
    Collection<UciOption> loadedOptions;

    /**
     * Selects both the preference key in EngineSettings.optionKeys and the engine binary.
     */
    int engineIndex;
    View rootView;
    /**
     * Holds only non-default values, keyed by option name.
     */
    JSONObject values;
    SharedPreferences preferences;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built, and onResume then returns early because rootView
        // stays null.
        if (container == null) return null;

        rootView = inflater.inflate(R.layout.recycler_view_multi_column, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new UciOptionAdapter(this);

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        engineIndex = ((EnginesActivity) getActivity()).mode;
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        try {
            // Defaults to "{}" when nothing is saved; if parsing throws, values stays null and
            // setValue and getSavedValue fall into their exception handlers.
            values = new JSONObject(preferences.getString(EngineSettings.optionKeys[engineIndex], "{}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.engine_uci_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void setValue(String name, String value, String defaultValue) {
        Log.d(TAG, "setUciOptionValue(" + name + ", " + value + ", " + defaultValue + ")");
        try {
            // Setting the default removes the key: with default "16", setting "Hash" to "16" drops
            // it while "64" stores it, and a null default always stores the value.
            if (defaultValue != null && defaultValue.equals(value))
                values.remove(name);
            else
                values.put(name, value);
            Log.d(TAG, values.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_ok) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(EngineSettings.optionKeys[engineIndex], values.toString());
            // commit writes synchronously before the fragment is popped off the back stack.
            editor.commit();
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            state.putParcelable("uci_options_list_state", listState);
        }
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on first creation, so there is no scroll position to restore.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("uci_options_list_state");
            // Restores the scroll position saved in onSaveInstanceState().
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    /**
     * A message with what 1 refreshes the list; -1 shows the engine error and leaves the screen.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            // A message delivered after the fragment is detached has no activity to toast on or
            // pop from.
            if (!isAdded()) return;
            switch (message.what) {
                case 1:
                    updateList();
                    break;
                case -1:
                    Toast toast = Toast.makeText(getActivity(), R.string.engine_running_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
            }
        }
    };

    @Override
    public final void onResume() {
        super.onResume();
        if (rootView == null) return;
        ((DrawerActivity) getActivity()).updateNavigation(getString(R.string.engine_uci_options), true);
        // No option values are passed, so the engine reports its own defaults; start() blocks
        // until readyok or failure.
        engine = new UciEngine(EngineSettings.findEngineBinary(getContext(), engineIndex), null);
        if (engine.start()) {
            loadedOptions = new ArrayList<>();
            // Options whose names begin with "UCI_", and button options, are left out of the list.
            for (UciOption option : engine.options.values())
                if (!option.name.startsWith("UCI_") && !"button".equals(option.type))
                    loadedOptions.add(option);
            // The engine is needed only to list its options, so it is closed as soon as they are
            // copied.
            engine.close();
        } else {
            // If a start fails after an earlier success, the earlier loadedOptions are still shown
            // below until this message pops the fragment.
            handler.sendEmptyMessage(-1);
        }
        if (loadedOptions != null)
            updateList();
    }

    private void updateList() {
        adapter.options.clear();
        adapter.options.addAll(loadedOptions);
        adapter.notifyDataSetChanged();
        // Swaps the progress bar for the list once options are loaded.
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
    }

    @Override
    public final String getSavedValue(String name) {
        String value = null;
        try {
            // getString throws when the name is absent, so null is returned and the adapter falls
            // back to the option's default.
            value = values.getString(name);
        } catch (Exception e) {}
        return value;
    }
}
