package com.telbeza.chess;

import android.content.SharedPreferences;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.telbeza.chess.fics.ServerConnection;

/**
 * Base of the online fragments. It holds the connection as model and runs refreshModel once a
 * service is bound.
 */
public class BaseFragment extends Fragment implements MessageCallback {
    public ServerConnection model;
    public SharedPreferences preferences;
    private boolean pendingRefresh = false;

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Message 1 refreshes when onResume deferred it. The flag is not cleared here, so
                // every later message 1 refreshes again until onResume sees a bound service.
                if (pendingRefresh) {
                    refreshModel();
                }
        }
    }

    /**
     * Subclasses call this first so model is set before they use it.
     */
    public void refreshModel() {
        model = ((OnlineActivity) getActivity()).connection;
    }

    /**
     * Called when the fragment is created: takes the model as refreshModel does, and gives the
     * fragment its options menu.
     */
    public final void loadModel() {
        setHasOptionsMenu(true);
        model = ((OnlineActivity) getActivity()).connection;
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences = ((OnlineActivity) getActivity()).prefs;
        // Without a bound service the refresh waits for message 1
        if (((OnlineActivity) getActivity()).serviceBound) {
            refreshModel();
            pendingRefresh = false;
        } else {
            pendingRefresh = true;
        }
    }
}
