package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class OnlineChatConversationActivity extends OnlineActivity
		implements
		 View.OnClickListener  {

	/**
	 * Channel or user of the open conversation
	 */
	public static String channel = null;

	private TextView titleView;

	private EditText commandInput;

	private TextView consoleView;

	private ScrollView consoleScroller;

	private boolean autoScroll = true;
	
	boolean calledFromChat = false;

	@Override
	public final void onServerUpdate() {

	}

	@Override
	public final void onDialogClick(DialogInterface dialog, int which) {
	}

	@Override
	public final void handleUiMessage(Message msg) {
		switch (msg.what) {
		case 3:
			connection.disconnect(0);
			finish();
			return;
		// Messages 1, 1008 and 1009 reload this conversation from the connection and mark it read; null
		// text counts as empty.
		case 1:
		case 1008:
		case 1009:
			String chatText = connection.channelBuffers.containsKey(channel) ? connection.channelBuffers.get(channel).toString() : null;
			connection.markChatRead();
			if (chatText == null)
				chatText = "";
			/*
			 * If we need to update the chat
			 */
			if (!chatText.equals(consoleView.getText())) {
				consoleView.setText(Html.fromHtml(chatText),
						TextView.BufferType.SPANNABLE);
				consoleView.invalidate();
				// Scroll the console
				handler.sendMessage(Message.obtain(handler, 102));
			}
			break;
		// Scrolls; message 2 is the base's disconnect.
		case 102:
			// How far the text overflows the viewport, e.g. console 1200px in an 800px scroller
			// gives 400; nothing scrolls unless positive.
			int offset = consoleView.getHeight()
					- consoleScroller.getHeight();
			if (offset > 0) {
				/*
				 * If console is at the bottom already we scroll down after
				 * append a line, otherwise we leave manual scroll position
				 */
				if (autoScroll
						|| (offset - consoleScroller.getScrollY() < consoleView
								.getLineHeight() * 10)) {
					consoleScroller.scrollTo(0, offset);
				}
				// Only the first overflowing scroll after resume is forced; later ones follow only
				// within 10 lines of the bottom, e.g. 200px at 20px lines.
				autoScroll = false;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		connection.sendChatMessage(channel, commandInput.getText()
				.toString());
		// Input cleared after sending; message 1 then redraws the conversation.
		commandInput.setText("");
		// Update the chat
		handler.sendMessage(Message.obtain(handler, 1));
	}

	/*
	 * Action bar navigation buttons
	 */
	public void onListAction(View v) {
		// Only open the chat list if we did not come from it
		if (!calledFromChat)
			startActivity(new Intent(getApplicationContext(),
					OnlineChatActivity.class));
		// Finishes in both cases, so a chat list reached from here replaces this screen.
		finish();
	}

	public void onCloseAction(View v) {

		connection.channelBuffers.remove(channel);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.online_chat_conversation_activity);

		((Button) findViewById(R.id.ConsoleSendCommand))
				.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.ActionBarTitle);
		commandInput = (EditText) findViewById(R.id.CommandEditText);
		
		consoleView = (TextView) findViewById(R.id.ConsoleTextView);
		consoleScroller = (ScrollView) findViewById(R.id.ConsoleScroller);

		chatShown = true;
		tracking = true;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			calledFromChat = extras.getBoolean("calledFromChat");
		} else
			calledFromChat = false;
	}

	@Override
	protected void onPause() {
		/* Leave the channel while paused */
		if (com.telbeza.chess.fics.ServerConnection.isChannel(channel)) {
			connection.channelBuffers.remove(channel);
			connection.sendCommand("-channel " + channel);
		}

		if (service != null)
			service.handler = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset so the first refresh after resume jumps to the bottom.
		autoScroll = true;
		titleView.setText(connection.getChannelName(this, channel));

		/* Open conversation */
		if (com.telbeza.chess.fics.ServerConnection.isChannel(channel)) {
			connection.sendCommand("+channel " + channel);
			// Asks for the channel's recent history after joining.
			connection.sendCommand("last " + channel);
		}

		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		/* Update chat for first time */
		handler.sendMessage(Message.obtain(handler, 1));
	}

}
