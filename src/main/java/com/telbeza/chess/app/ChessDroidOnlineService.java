package com.telbeza.chess.app;

import com.telbeza.chess.OnlineService;

/**
 * The online service: its notification opens the online home screen.
 */
public final class ChessDroidOnlineService extends OnlineService {
	@Override
	public Class getActivityClass() {
		return ChessDroidOnlineActivity.class;
	}
}
