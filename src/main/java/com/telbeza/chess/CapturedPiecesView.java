package com.telbeza.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The material balance as pieces: GameController counts each piece type white minus black
 * ("PNBRQK"), so a positive count is a black piece that white has captured more of, shown from
 * the left, and a negative one a white piece that black has, shown from the right.
 */
public class CapturedPiecesView extends View {
	/** Set when the theme changes, so the piece images are drawn again. */
	public static boolean reloadBitmaps = true;

	GameController board;
	boolean drawBackground;
	Bitmap pieceSheet;
	Paint backgroundPaint = new Paint();
	Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	Rect srcRect = new Rect(), dstRect = new Rect();

	public CapturedPiecesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setColor(0x80000000);
	}

	/** A dark band behind the pieces, for a themed background that would hide them. */
	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	public void setChessBoard(GameController board) {
		this.board = board;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = getHeight();
		if (drawBackground)
			canvas.drawRect(0, 0, getWidth(), size, backgroundPaint);
		if (board == null || size <= 0)
			return;
		if (reloadBitmaps || pieceSheet == null || pieceSheet.getHeight() != size * 2) {
			pieceSheet = Bitmap.createBitmap(size * 6, size * 2, Bitmap.Config.ARGB_8888);
			Drawable pieces = Theme.getPieceSet(getContext());
			pieces.setBounds(0, 0, size * 6, size * 2);
			pieces.draw(new Canvas(pieceSheet));
			reloadBitmaps = false;
		}
		int left = 0, right = getWidth() - size;
		for (int i = 0; i < 6; i++) {
			for (int n = board.getPieceCount(i); n != 0; n -= Integer.signum(n)) {
				// Row 1 of the sheet holds the black pieces, row 0 the white ones.
				int row = n > 0 ? 1 : 0;
				srcRect.set(i * size, row * size, (i + 1) * size, (row + 1) * size);
				int x = n > 0 ? left : right;
				dstRect.set(x, 0, x + size, size);
				canvas.drawBitmap(pieceSheet, srcRect, dstRect, bitmapPaint);
				if (n > 0)
					left += size;
				else
					right -= size;
			}
		}
	}
}
