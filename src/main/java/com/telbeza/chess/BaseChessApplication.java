package com.telbeza.chess;

import com.telbeza.chess.app.ChessDroidOnlineService;

/**
 * The chess applications' base. Its activity class is the online service that the online screens
 * start and bind, and the server name is also its title, the default the online screens read.
 */
public abstract class BaseChessApplication extends BaseApplication {
	@Override
	public Class getActivityClass() {
		return ChessDroidOnlineService.class;
	}

	@Override
	public String getTitle() {
		return getServerName();
	}

	public void setGuest(boolean guest) {
		guestLogin = guest;
	}
}
