package com.telbeza.chess;

import android.os.Bundle;

public class OnlineConsoleActivity extends OnlineActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flags are set before super.onCreate so they apply during it.
		drawerEnabled = false;
		showMenu = false;
		super.onCreate(savedInstanceState);
		android.support.v4.app.q fm = e_().a();
		fm.a(R.id.Fragment, new ConsoleFragment(), "console");
		fm.a();
	}

}
