/*
 * Shows the console screen, without drawer or menu, by putting a ConsoleFragment tagged "console"
 * into R.id.Fragment on every create.
 */
package com.telbeza.chess;

import android.os.Bundle;

public class OnlineConsoleActivity extends OnlineActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		drawerEnabled = false;
		showMenu = false;
		super.onCreate(savedInstanceState);
		android.support.v4.app.FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.Fragment, new ConsoleFragment(), "console");
		fm.commit();
	}

}
