package com.telbeza.chess.app;

import android.os.Bundle;
import android.os.Message;

import com.prireto.chessdroid.R;
import com.telbeza.chess.OnlineActivity;

/**
 * The online home, which the service's notification opens: SidebarFragment in the drawer, and the
 * seek list as the first screen, at the root of the back stack.
 */
public final class ChessDroidOnlineActivity extends OnlineActivity {
	SidebarFragment sidebar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sidebar = new SidebarFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.Sidebar, sidebar)
				.replace(R.id.Fragment, new SeekListFragment(), "seek").commit();
	}

	/**
	 * The drawer's header names the user, and fingers that name.
	 */
	@Override
	public void dispatchMessage(Message msg) {
		if (connection != null && connection.username != null && sidebar.menuAdapter != null
				&& !connection.username.equals(sidebar.username)) {
			sidebar.username = sidebar.menuAdapter.userName = connection.username;
			sidebar.menuAdapter.notifyDataSetChanged();
		}
		super.dispatchMessage(msg);
	}
}
