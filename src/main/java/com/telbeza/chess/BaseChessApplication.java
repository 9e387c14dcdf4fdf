package com.telbeza.chess;

import com.telbeza.chess.app.ChessDroidOnlineService;

/**
 * The chess applications' base. Its service class is the online service that the online screens
 * start and bind.
 */
public abstract class BaseChessApplication extends BaseApplication {
	@Override
	public Class getServiceClass() {
		return ChessDroidOnlineService.class;
	}

	public void setGuest(boolean guest) {
		guestLogin = guest;
	}
}
