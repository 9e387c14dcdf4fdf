/*
 * Shows one conversation and sends what the user types to it. onCreate reads chattingWith from the
 * arguments, and that key picks the text in model.channelBuffers; messages 101, 1008 and 1009
 * redraw it through chatScroller and then mark the chat read. Sending builds a kibitz or tell
 * command, echoes non-channel lines into the buffer with addChatLine, and posts 101 so the view
 * redraws at once. refreshModel sets the action bar title and also posts 101. The list menu item
 * returns to the chat pager, and the close item drops the buffer, leaving a channel on the server
 * first.
 */
package com.telbeza.chess;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telbeza.chess.fics.ServerConnection;

public final class ChatFragment extends BaseFragment implements View.OnClickListener {
    View rootView;
    private EditText chatInput;
    private TextView chatView;
    private AutoScrollView chatScroller;
    /**
     * Key into model.channelBuffers and the target of tell; the value "-1" sends kibitz instead.
     */
    String chattingWith;
    /**
     * When false, the list menu item opens OnlineChatFragment after popping; when true it only
     * pops.
     */
    boolean calledFromChat = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built, and rootView stays null, so onResume skips its setup.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.online_chat_conversation, container, false);
        ((ImageButton) rootView.findViewById(R.id.SendCommand)).setOnClickListener(this);
        chatInput = (EditText) rootView.findViewById(R.id.ChatEditText);
        chatView = (TextView) rootView.findViewById(R.id.ChatTextView);
        chatScroller = (AutoScrollView) rootView.findViewById(R.id.ChatScroller);
        // Enter sends as the send button does; onClick ignores its view, so null is passed. Only
        // ACTION_DOWN sends, so one key press sends once, and returning true consumes the key.
        chatInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ChatFragment.this.onClick(null);
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With no arguments chattingWith stays null, so lookups in channelBuffers find nothing and
        // updateText gets null.
        Bundle args = getArguments();
        if (args != null) {
            calledFromChat = args.getBoolean("calledFromChat");
            chattingWith = args.getString("chattingWith");
        } else {
            calledFromChat = false;
        }
    }

    @Override
    public final void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            case 101:
            case 1008:
            case 1009:
                // A conversation with no buffer yet passes null text rather than an empty string.
                chatScroller.updateText(model.channelBuffers.containsKey(chattingWith)
                        ? model.channelBuffers.get(chattingWith).toString() : null, true);
                // Runs after every redraw, so lines that arrive while this view is shown count as
                // read.
                model.markChatRead();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_close, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_list) {
            getActivity().getSupportFragmentManager().popBackStack();
            if (calledFromChat == false) {
                Fragment tmp = new OnlineChatFragment();
                Bundle args = new Bundle();
                // Tab 2 is CurrentChatsFragment in ChatPagerAdapter's order, so the user lands on
                // the list of open conversations.
                args.putInt("tabSelected", 2);
                tmp.setArguments(args);
                android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.Fragment, tmp, "chat");
                // popBackStack is queued rather than run at once, so this count is read before the
                // pop above takes effect.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    ft.addToBackStack("chat");
                }
                ft.commit();
            }
        } else if (item.getItemId() == R.id.menu_close) {
            // Removing the buffer takes the conversation off the CurrentChatsFragment list, which
            // is built from channelBuffers' keys.
            if (model.channelBuffers.containsKey(chattingWith)) {
                model.channelBuffers.remove(chattingWith);
            }
            // Leaving a channel also has to be told to the server
            if (ServerConnection.isChannel(chattingWith)) {
                model.sendCommand("-channel " + chattingWith);
            }
            // With nothing on the back stack the activity's own back handling closes the view.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                getActivity().onBackPressed();
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void refreshModel() {
        super.refreshModel();
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(this.model.getChannelName(getActivity(), chattingWith));
        // Turns auto-scroll back on so the redraw posted next shows the newest lines.
        chatScroller.autoScroll = true;
        ((OnlineActivity) getActivity()).postMessage(101);
    }

    @Override
    public final void onClick(View view) {
        // Scrolls before sending so the reply that follows appears in view.
        chatScroller.scrollToBottom();
        String sub = chattingWith;
        String message = chatInput.getText().toString();
        // "-1" stands for the current game: talk there with kibitz
        if ("-1".equals(sub)) {
            this.model.sendCommand("kibitz " + message);
        } else {
            this.model.sendCommand("tell " + sub + " " + message);
        }
        // Only tells to a player are added locally; channel lines are not echoed here.
        if (!ServerConnection.isChannel(sub)) {
            this.model.addChatLine(sub, this.model.username, message);
        }
        // The input is cleared only after the command is sent, since message was read from it
        // above.
        this.chatInput.setText("");
        ((OnlineActivity) getActivity()).postMessage(101);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // BaseFragment.onResume has already refreshed or deferred; without a view the navigation
        // and session setup are skipped. The null title leaves the one refreshModel sets.
        if (rootView != null) {
            ((DrawerActivity) getActivity()).updateNavigation(null, true);
            ((OnlineActivity) getActivity()).startGameSession(this, true, false, true);
        }
    }
}
