/*
 * Messages 101 and 1007 redraw the console from the activity's connection, and refreshModel posts
 * 101 after turning auto-scroll on. Enter or the send button passes the input to sendCommand and
 * clears the field. onResume applies the text size from preferences and a monospace font.
 */
package com.telbeza.chess;

import android.graphics.Typeface;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Raw command console. It shows the whole connection.consoleLog and sends typed text unchanged.
 */
public final class ConsoleFragment extends BaseFragment implements View.OnClickListener {
    View rootView;
    private EditText commandInput;
    private TextView consoleView;
    private AutoScrollView consoleScroller;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.online_console, container, false);
        ((ImageButton) rootView.findViewById(R.id.SendCommand)).setOnClickListener(this);
        commandInput = (EditText) rootView.findViewById(R.id.CommandEditText);
        consoleView = (TextView) rootView.findViewById(R.id.ConsoleTextView);
        consoleScroller = (AutoScrollView) rootView.findViewById(R.id.ConsoleScroller);
        commandInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter sends; returning true consumes it so the field gets
                // no newline.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ConsoleFragment.this.onClick(null);
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public final void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            case 101:
            case 1007:
                // Reads the connection from the activity because refreshModel here does not call
                // super, so the model field is never set by it.
                consoleScroller.updateText(((OnlineActivity) getActivity()).connection.consoleLog.toString(), false);
                break;
            default:
                break;
        }
    }

    @Override
    public final void refreshModel() {
        // Forcing auto-scroll before the redraw keeps the newest output in view after a resume.
        consoleScroller.autoScroll = true;
        ((OnlineActivity) getActivity()).postMessage(101);
    }

    @Override
    public final void onClick(View view) {
        // Scrolls before sending so the server's answer shows up at the bottom.
        consoleScroller.scrollToBottom();
        ((OnlineActivity) getActivity()).connection.sendCommand(commandInput.getText().toString());
        commandInput.setText("");
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (rootView != null) {
            ((DrawerActivity) getActivity()).updateNavigation(getString(R.string.online_console), true);
            ((OnlineActivity) getActivity()).startGameSession(this, false, false, true);
            // The size is stored as a string; "10" is used when unset, and a non-numeric value
            // throws NumberFormatException.
            consoleView.setTextSize(Integer.valueOf(((OnlineActivity) getActivity()).
                    prefs.getString("console_text_size", "10")));
            consoleView.setTypeface(Typeface.MONOSPACE);
        }
    }
}
