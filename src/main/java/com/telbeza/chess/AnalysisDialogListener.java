/*
 * Forwards any button click on the analysis dialog to the game activity, which switches engine
 * analysis off or on.
 */
package com.telbeza.chess;

import android.content.DialogInterface;

final class AnalysisDialogListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	AnalysisDialogListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.toggleAnalysis();
	}
}
