/*
 * Holds one tournament row's views and the commands the adapter binds to it. The holder listens to
 * all three buttons itself, and a click sends the matching command, either by opening a web
 * address or by passing it to the activity's connection.
 */
package com.telbeza.chess.fics;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbeza.chess.R;
import com.telbeza.chess.OnlineActivity;

public final class TourneyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	OnlineActivity activity;

	TextView description;
	Button infoButton;
	Button watchButton;
	Button joinButton;

	/**
	 * These are reassigned on every bind, so a click always uses the entry currently shown in this
	 * row.
	 */
	String infoCommand;
	String watchCommand;
	String joinCommand;

	public TourneyViewHolder(View view, OnlineActivity activity) {
		super(view);

		this.activity = activity;

		description = (TextView) view.findViewById(R.id.description);
		infoButton = (Button) view.findViewById(R.id.info);
		watchButton = (Button) view.findViewById(R.id.watch);
		joinButton = (Button) view.findViewById(R.id.join);

		infoButton.setOnClickListener(this);
		watchButton.setOnClickListener(this);
		joinButton.setOnClickListener(this);
	}

	private void sendCommand(String command) {
		if (command.length() > 4 && "http".equals(command.substring(0, 4))) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
			activity.startActivity(intent);
		} else {
			activity.connection.sendCommand(command);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == infoButton) {
			sendCommand(infoCommand);
		}
		else if (v == watchButton) {
			sendCommand(watchCommand);
		}
		else if (v == joinButton) {
			sendCommand(joinCommand);
		}
	}

}
