package com.telbeza.chess;

import android.app.Application;

public abstract class BaseApplication extends Application {
	
	public boolean changed = false;
	public boolean ready = true;
	
	/**
	 * Each concrete application supplies its activity class and title.
	 */
	public abstract Class getActivityClass();
	public abstract String getTitle();
}
