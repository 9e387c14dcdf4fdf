package com.telbeza.chess;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A scroller around one text view (the chat and console screens). New text scrolls to the bottom
 * when autoScroll is set, which the first overflow clears, or when the view is within ten lines
 * of the bottom; otherwise the reader's position stays.
 */
public final class AutoScrollView extends ScrollView {
	public boolean autoScroll = true;

	public AutoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the text, as HTML when asked; null shows nothing.
	 */
	public void updateText(String text, boolean html) {
		TextView textView = (TextView) getChildAt(0);
		textView.setText(text == null ? "" : html ? Html.fromHtml(text) : text);
		post(new Runnable() {
			@Override
			public void run() {
				int offset = getChildAt(0).getHeight() - getHeight();
				if (offset > 0) {
					if (autoScroll || offset - getScrollY() < ((TextView) getChildAt(0)).getLineHeight() * 10)
						scrollTo(0, offset);
					autoScroll = false;
				}
			}
		});
	}

	public void scrollToBottom() {
		autoScroll = true;
		fullScroll(FOCUS_DOWN);
	}
}
