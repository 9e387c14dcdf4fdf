package com.prireto.chessdroid;

import com.telbeza.chess.BaseChessApplication;

public class TelbezaChessApplication extends BaseChessApplication {
    @Override
    public final String getServerName() {
        // Reports this application's server name as the fixed string "fics".
        return "fics";
    }
}
