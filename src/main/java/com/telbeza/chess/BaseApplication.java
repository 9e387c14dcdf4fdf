package com.telbeza.chess;

import android.app.Application;

public abstract class BaseApplication extends Application {
	
	public boolean changed = false;
	public boolean ready = true;
	/**
	 * The online login's guest setting, and whether the ICC account is premium.
	 */
	public boolean guestLogin;
	public boolean premium;
	
	/**
	 * Each concrete application supplies the class of its online service.
	 */
	public abstract Class getServiceClass();

	/**
	 * The server the online setting falls back to: "fics", "fics2" or "icc".
	 */
	public abstract String getServerName();
}
