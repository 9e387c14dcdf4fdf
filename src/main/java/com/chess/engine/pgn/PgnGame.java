package com.chess.engine.pgn;

import com.chess.engine.game.MoveList;

/** A game of a PGN file or of the game database. String tags missing from the text are "?" (result "*"). */
public class PgnGame {
	public long id;
	public String event = "?", site = "?", date = "?", round = "?", white = "?", black = "?", result = "*", eco = "?";
	public Integer whiteElo, blackElo;
	/** The FEN tag, or null for the standard start. */
	public String fen;
	public MoveList moves = new MoveList();

	public void setResult(String result) {
		this.result = result;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setRound(String round) {
		this.round = round;
	}
}
