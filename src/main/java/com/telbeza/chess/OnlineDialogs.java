package com.telbeza.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.Toast;

import com.telbeza.chess.fics.GameOffer;
import com.telbeza.chess.fics.ServerConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs an online screen shows for the service's events: a pending offer to accept or
 * decline (1002) and the list of them, the finger or command output (1003), the pop-up of unread
 * tells and kibitzes (1008), the connection error, and snackbars and short messages. Each screen
 * makes one in onCreate and releases it in onDestroy.
 */
public final class OnlineDialogs implements DialogInterface.OnClickListener {
	public AppCompatActivity activity;
	public ServerConnection connection;
	public AlertDialog errorDialog;
	/**
	 * Whether tells pop up (setting online_popups).
	 */
	public boolean showPopups = true;
	AlertDialog offerDialog, offersDialog, outputDialog, chatDialog, connectErrorDialog;
	GameOffer offer;
	List<GameOffer> offers = new ArrayList<>();

	public void init(AppCompatActivity activity) {
		this.activity = activity;
	}

	public void release() {
		for (AlertDialog dialog : new AlertDialog[] { offerDialog, offersDialog, outputDialog, chatDialog, connectErrorDialog, errorDialog })
			if (dialog != null)
				dialog.dismiss();
		activity = null;
		connection = null;
	}

	private static AlertDialog show(AlertDialog old, AlertDialog.Builder builder) {
		if (old != null)
			old.dismiss();
		return builder.show();
	}

	/**
	 * The newest pending offer.
	 */
	public void showPendingOffer() {
		GameOffer newest = null;
		for (GameOffer o : connection.offers.values())
			if (newest == null || o.id > newest.id)
				newest = o;
		if (newest != null)
			showOffer(newest);
	}

	void showOffer(GameOffer o) {
		offer = o;
		offerDialog = show(offerDialog, new AlertDialog.Builder(activity).setTitle(o.playerName + ": " + o.type)
				.setMessage(o.description).setPositiveButton(R.string.online_accept, this).setNegativeButton(R.string.online_decline, this));
	}

	public void showOffersList() {
		offers = new ArrayList<>(connection.offers.values());
		if (offers.isEmpty()) {
			showSnackbar(activity.getString(R.string.online_offers_none));
			return;
		}
		String[] items = new String[offers.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = offers.get(i).playerName + ": " + offers.get(i).type + " " + offers.get(i).description;
		offersDialog = show(offersDialog, new AlertDialog.Builder(activity).setTitle(R.string.online_offers).setItems(items, this));
	}

	/**
	 * The finger or command output that has not been shown yet.
	 */
	public void showFinger() {
		if (connection.lastOutput == null)
			return;
		outputDialog = show(outputDialog, new AlertDialog.Builder(activity).setTitle(connection.lastSender)
				.setMessage(connection.lastOutput).setPositiveButton(R.string.dialog_yes, this));
		connection.lastOutput = null;
	}

	/**
	 * The tells and kibitzes not read yet; Reply opens the chat with the last one who talked.
	 */
	public void showChat() {
		if (!showPopups || connection.unreadChat.length() == 0)
			return;
		chatDialog = show(chatDialog, new AlertDialog.Builder(activity).setTitle(connection.getChannelName(activity, connection.lastChatUser))
				.setMessage(Html.fromHtml(connection.unreadChat.toString())).setPositiveButton(R.string.online_chat_reply, this)
				.setNegativeButton(R.string.dialog_no, this));
		connection.markChatRead();
	}

	public void showConnectError() {
		connectErrorDialog = show(connectErrorDialog, new AlertDialog.Builder(activity).setTitle(R.string.error)
				.setMessage(R.string.online_connect_error).setCancelable(false).setPositiveButton(R.string.dialog_yes, this));
	}

	public void showSnackbar(String text) {
		Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
	}

	public void showMessage(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == offerDialog) {
			connection.answerOffer(offer, which == DialogInterface.BUTTON_POSITIVE);
		} else if (dialog == offersDialog) {
			showOffer(offers.get(which));
		} else if (dialog == chatDialog && which == DialogInterface.BUTTON_POSITIVE) {
			if (activity instanceof OnlineActivity)
				((OnlineActivity) activity).openChat(connection.lastChatUser, false);
			else
				activity.startActivity(new Intent(activity, OnlineChatActivity.class).putExtra("chattingWith", connection.lastChatUser));
		} else if (dialog == connectErrorDialog) {
			activity.finish();
		}
	}
}
