/*
 * Draws a chess board, its pieces, move highlights and arrows, and, in setup mode, two racks of
 * spare pieces, on its own drawing thread. updatePieces, called outside that thread, matches an
 * 8x8 grid of PieceAnimator objects to the GameController's squares while holding the lock on
 * holder, and sets dirty. The run loop advances the animations and repaints while dirty, and
 * sleeps 20 ms when idle. Touches are turned into square indices, 0-63 on the board and 64-75 on
 * the racks, and passed to the controller. surfaceChanged sizes the board and loads the shared
 * bitmaps, and nothing is drawn until loadBitmaps sets ready.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import lib.ui.board.BoardController;
import lib.touch.TouchListener;
import lib.touch.TouchPoint;

import java.util.HashMap;
import java.util.LinkedList;

public class ChessBoard2d extends SurfaceView implements
		SurfaceHolder.Callback, TouchListener, Runnable {
	@SuppressWarnings("unused")
	static final String tag = ChessBoard2d.class.getSimpleName();
	/**
	 * When true, the next loadBitmaps redraws the piece sheet and square bitmaps from the theme
	 * even if the size is unchanged, then clears the flag.
	 */
	public static boolean reloadBitmaps = true;
	/**
	 * Shared by every instance and -1 until the first surfaceChanged; loadBitmaps does nothing
	 * while it is -1.
	 */
	static int squareSize = -1;
	/**
	 * Static, so every instance shares these paints, built by loadBitmaps for the current
	 * squareSize.
	 */
	static Paint bitmapPaint, markPaint, selectionPaint, moveArrowPaint, hintPaint, hintArrowPaint, squarePaint;
	/**
	 * pieceSheet is 6 by 2 cells in the order P N B R Q K, uppercase kinds in row 0 and lowercase
	 * in row 1; each coordinate bitmap is 8 by 2 cells.
	 */
	static Bitmap pieceSheet, lightSquare, darkSquare,
			coordsBitmap, coordsInvBitmap;
	/**
	 * Taken from the static size when the view is built, so it is negative until surfaceChanged
	 * recomputes it.
	 */
	int boardSize = 8 * ChessBoard2d.squareSize;
	// Surface centered board
	int boardLeft, boardTop;
	boolean horizontal = false;
	/**
	 * The last touch point, clamped to the board outside setup mode; the draw thread places the
	 * dragged piece and guide lines from it.
	 */
	int touchX, touchY;
	/**
	 * Set only by loadBitmaps; until then updatePieces, touch handling and drawing all do nothing.
	 */
	boolean ready = false;
	/**
	 * Set by updatePieces and by touch moves, and cleared by the draw thread once no animator
	 * advances.
	 */
	boolean dirty;
	boolean surfaceReady = false;
	GameController board;
	/**
	 * Indexed [screen column][screen row], not by square index, so flipping the board changes
	 * which cell holds a given square.
	 */
	PieceAnimator[][] pieces = new PieceAnimator[8][8];
	PieceAnimator dragPiece;
	/**
	 * Animators no longer on a square; they slide to a parking point right of the board and
	 * obtainPiece reuses them.
	 */
	LinkedList<PieceAnimator> capturedPieces = new LinkedList<PieceAnimator>();
	volatile boolean running = false;
	/**
	 * While a touch is moving, the idle loop skips its sleep.
	 */
	boolean touching = false;
	SurfaceHolder holder;
	Thread drawThread;
	boolean setupMode = false;
	/**
	 * Scratch rectangles reused for every bitmap draw on the drawing thread.
	 */
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	BoardController touchController;
	
	public ChessBoard2d(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The attributes are read with no namespace, and only the exact text "true" turns the mode
		// on, so a missing attribute means false.
		setupMode = "true".equals(attrs.getAttributeValue(null, "setup"));

		horizontal = "true".equals(attrs.getAttributeValue(null, "horizontal"));

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		holder = getHolder();
		holder.addCallback(this);

		touchController = new BoardController(this);
		touchController.setTouchListener(this);
	}
	
	/**
	 * Takes the pooled animator of the wanted kind, the last match in the list since the loop
	 * keeps overwriting result, so the moved piece slides from where it was. With no match it
	 * makes a new one at the parking point right of the board, from which it animates in.
	 */
	private PieceAnimator obtainPiece(char kind) {
		PieceAnimator result = null;

		for (PieceAnimator pa : capturedPieces)
			if (pa.kind == kind)
				result = pa;

		if (result != null)
			capturedPieces.remove(result);
		else {
			result = new PieceAnimator();
			result.kind = kind;
			result.setPosition(boardLeft + boardSize + squareSize,
					boardTop + (4 * squareSize) - squareSize / 2);
		}

		return result;
	}

	/**
	 * A move packs the from-square in bits 6-11 and the to-square in bits 0-5; for 796, 796>>>6
	 * gives 12 and 796&63 gives 28. The shaft runs between square centres but stops 0.3 square
	 * short of the target. Two head strokes, 0.25 square long, go back at 2.4 radians either side
	 * of the direction.
	 */
	private void drawArrow(Canvas canvas, int move, Paint paint) {
		float x1 = squareX((move >>> 6) & 0x3F);
		float y1 = squareY((move >>> 6) & 0x3F);
		float x2 = squareX(move & 0x3F);
		float y2 = squareY(move & 0x3F);

		double angle = java.lang.Math.atan2(y2 - y1, x2 - x1);
		float tipX = (float) (x2 - squareSize * 0.3 * java.lang.Math.cos(angle));
		float tipY = (float) (y2 - squareSize * 0.3 * java.lang.Math.sin(angle));

		canvas.drawLine(x1, y1, tipX, tipY, paint);
		canvas.drawLine(tipX, tipY,
				(float) (tipX + squareSize * 0.25 * java.lang.Math.cos(angle - 2.4)),
				(float) (tipY + squareSize * 0.25 * java.lang.Math.sin(angle - 2.4)), paint);
		canvas.drawLine(tipX, tipY,
				(float) (tipX + squareSize * 0.25 * java.lang.Math.cos(angle + 2.4)),
				(float) (tipY + squareSize * 0.25 * java.lang.Math.sin(angle + 2.4)), paint);
	}

	/**
	 * The source cell comes from the kind's place in "PNBRQKpnbrqk"; 'n' is at 7, giving column
	 * 7%6 = 1 and row 7/6 = 1.
	 */
	private void drawPiece(Canvas canvas, PieceAnimator pa) {
		int x = (int) pa.x;
		int y = (int) pa.y;
		
		// Flipped pieces are drawn on a vertically mirrored canvas
		if (board.flipPieces && !board.position.isWhiteToMove())
			dstRect.set(x, -y - squareSize, x + squareSize, -y);
		else
			dstRect.set(x, y, x + squareSize, y + squareSize);
		// What to draw
		int pieceIndex = "PNBRQKpnbrqk".indexOf(pa.kind) % 6;
		int colorIndex = "PNBRQKpnbrqk".indexOf(pa.kind) / 6;
		srcRect.set(pieceIndex * squareSize, colorIndex
				* squareSize, (pieceIndex + 1) * squareSize,
				(colorIndex + 1) * squareSize);
		// Draw the piece
		canvas.drawBitmap(pieceSheet, srcRect, dstRect, bitmapPaint);
	}

	private void addCaptured(PieceAnimator pa) {
		capturedPieces.add(pa);
	}

	/**
	 * Maps screen column x and row y to 8*row+x; when blacksDown is false both axes are mirrored,
	 * so the top-left cell (0,0) becomes 63. For inputs 0-7 the result always lies in 0-63.
	 */
	private int squareIndex(int x, int y) {
		int row;
		if (!board.blacksDown) {
			x = 7 - x;
			row = 7 - y;
		} else
			row = y;

		int result = (8 * row) + x;

		if (result < 0 || result > 63)
			return -1;

		return result;
	}

	/**
	 * Returns the pixel centre x of square i. With squareSize 40 and blacksDown false, square 0
	 * sits in screen column 7 at boardLeft+300. Rack slots above 63 sit left of the board in two
	 * columns when horizontal, and otherwise step one square per slot from boardLeft+60.
	 */
	final int squareX(int i) {
		int x;

		if (i > 63) {
			if (horizontal) {
				if (i <= 63 + 6)
					x = boardLeft - squareSize / 2 - squareSize / 4;
				else
					x = boardLeft - squareSize - squareSize / 2 - squareSize / 4;
			} else
				x = boardLeft + squareSize + squareSize / 2 + squareSize
						* ((i - 64) % 6);
		} else
			x = boardLeft + squareSize / 2
					+ squareSize
					* (board.blacksDown ? i % 8 : 7 - i % 8);
		
		return x;
	}

	/**
	 * Returns the pixel centre y; when vertical, rack slots 64-69 lie 3/4 square below the board
	 * and 70-75 lie 3/4 square above it, and when horizontal they step down one square per slot.
	 */
	final int squareY(int i) {
		int y;

		if (i > 63) {
			if (horizontal)
				y = boardTop + squareSize + squareSize / 2 + squareSize
						* ((i - 64) % 6);
			else {
				if (i <= 63 + 6)
					y = boardTop + boardSize + squareSize / 2 + squareSize / 4;
				else
					y = boardTop - squareSize / 2 - squareSize / 4;
			}
		} else
			y = boardTop + squareSize / 2
					+ squareSize
					* (board.blacksDown ? i / 8 : 7 - i / 8);

		return y;
	}

	/**
	 * Returns -1 for points on neither the board nor a rack. Racks are hit-tested only when
	 * board.setupMode is set. The 1..7 square band limits the slot to 0-5: with squareSize 40, relX
	 * 130 gives 64 + 90/40 = 66.
	 */
	final int pointToSquare(int x, int y) {
		int result = -1;
		// Coordinates relative to the board
		int relX = x - boardLeft;
		int relY = y - boardTop;

		if (relX >= 8 * squareSize || relX < 0 || relY >= 8 * squareSize || relY < 0) {
			// Piece racks outside the board: 64-69 and 70-75
			if (board.setupMode) {
				if (horizontal) {
					// The horizontal racks take only the band from one square below the board's
					// top to one square above its bottom, which gives six slots.
					if (boardTop + squareSize <= y
							&& y < boardTop + boardSize
									- squareSize) {
						// The first rack column, slots 64-69, spans boardLeft-1.25 to
						// boardLeft-0.25 squares, and the second lies one square further left.
						if (boardLeft - squareSize - squareSize / 4 <= x
								&& x < boardLeft - squareSize / 4)
							result = 64 + (relY - squareSize) / squareSize;
						else if (boardLeft - 2 * squareSize - squareSize / 4 <= x
								&& x < boardLeft - squareSize
										- squareSize / 4)
							result = 64 + 6 + (relY - squareSize) / squareSize;
					}
				} else {
					if (boardLeft + squareSize <= x
							&& x < boardLeft + boardSize - squareSize) {
						if (boardTop + boardSize + squareSize / 4 <= y
								&& y < boardTop + boardSize
										+ squareSize + squareSize / 4)
							result = 64 + (relX - squareSize) / squareSize;
						else if (boardTop - squareSize - squareSize / 4 <= y
								&& y < boardTop - squareSize / 4)
							result = 64 + 6 + (relX - squareSize) / squareSize;
					}
				}
			}
		} else
			result = squareIndex(relX / squareSize, relY / squareSize);

		return result;
	}

	// Sync to ChessBoard
	public final void updatePieces() {
		if (!ready)
			return;

		// We change the Animators outside the drawing thread
		synchronized (holder) {
			dirty = true;

			// Remove pieces whose square has changed
			for (int i = 0; i < 8; i++)
				for (int j = 0; j < 8; j++) {
					// The corner of each cell is always on the board, so this never reaches the
					// rack branch.
					int boardIndex = pointToSquare(boardLeft + i * squareSize,
							boardTop + j * squareSize);
					if (pieces[i][j] != null
							&& pieces[i][j].kind != board.getSquare(boardIndex)) {
						addCaptured(pieces[i][j]);
						pieces[i][j] = null;
					}
				}

			// When a drag ends, its animator is pooled so the second pass can reuse it for the
			// target square.
			if (board.draggedPiece == ' ' && dragPiece != null) {
				addCaptured(dragPiece);
				dragPiece = null;
			}

			// Move the non-captured pieces to their squares
			for (int i = 0; i < 8; i++)
				for (int j = 0; j < 8; j++) {
					int boardIndex = pointToSquare(boardLeft + i * squareSize,
							boardTop + j * squareSize);
					if (boardIndex == -1 || board.getSquare(boardIndex) == ' ')
						continue;

					// While a piece is dragged, the selected square gets no new animator; the drag
					// animator shows that piece instead.
					if ((pieces[i][j] == null || pieces[i][j].kind != board
							.getSquare(boardIndex))
							&& (board.draggedPiece == ' ' || boardIndex != board.selectedSquare))
						pieces[i][j] = obtainPiece(board.getSquare(boardIndex));

					// Animators already in place also get a target, their own cell, so pieces that
					// did not change stay put.
					if (pieces[i][j] != null)
						pieces[i][j].moveTo(boardLeft + i * squareSize,
								boardTop + j * squareSize, board.animationTime);
				}

			if (board.draggedPiece != ' ' && dragPiece == null)
				dragPiece = obtainPiece(board.draggedPiece);

			// Pooled pieces slide to the parking point; run draws them only while they are still
			// moving.
			for (PieceAnimator pa : capturedPieces)
				pa.moveTo(boardLeft + boardSize + squareSize, boardTop + (4 * squareSize)
						- squareSize / 2, board.animationTime);
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Outside setup mode the view becomes a square of the measured width, or height when
		// horizontal; setup mode keeps the parent's measurement to leave room for the racks.
		if (!setupMode) {
			int maxSize;

			if (horizontal)
				maxSize = getMeasuredHeight();
			else
				maxSize = getMeasuredWidth();

			setMeasuredDimension(maxSize, maxSize);
		}
	}
	
	@Override
	public boolean onPointersChanged(HashMap<Integer, TouchPoint> pointers) {
		// Returns false, leaving the touch unhandled, until bitmaps are loaded or while the board
		// is not interactive.
		if (!ready || !board.interactive)
			return false;

		// Only the first pointer in the map's iteration order is used, and an empty map throws
		// NoSuchElementException.
		TouchPoint p = pointers.values().iterator().next();
		touchX = p.x;
		touchY = p.y;

		// Outside setup mode, touches are clamped so they always map to an edge square. In setup
		// mode off-board points stay as they are so the racks can be hit.
		if (!board.setupMode) {
			// With boardLeft 0 and boardSize 320, a touch at x 400 becomes 319 and so falls in
			// column 7.
			if (touchX < boardLeft)
				touchX = boardLeft;
			if (touchY < boardTop)
				touchY = boardTop;
			if (touchX > boardLeft + boardSize - 1)
				touchX = boardLeft + boardSize - 1;
			if (touchY > boardTop + boardSize - 1)
				touchY = boardTop + boardSize - 1;
		}

		int square = pointToSquare(touchX, touchY);
		// The controller sees the square before touching and dirty are updated below.
		board.onSquareTouch(square, p.action);
		
		switch (p.action) {
			case 1: // moved
				touching = true;
				dirty = true;
				break;
				
			case 2: // released
				touching = false;
				break;
		}
		return true;
	}

	/**
	 * Each pass advances every animator; dirty is cleared when none moved, but this frame is still
	 * drawn, so the last frame shows pieces at rest. Layers go back to front: clear, racks,
	 * squares with highlights and labels, arrows, guide lines, pieces at rest, then moving pieces
	 * and finally the dragged piece on top.
	 */
	public void run() {
		while (running) {
			if (dirty) {
				Canvas c = null;
				try {
					// The canvas is locked before the holder monitor is taken, the same monitor
					// updatePieces holds.
					c = holder.lockCanvas(null);

					synchronized (holder) {
						boolean animating = false;

						for (int i = 0; i < 8; i++)
							for (int j = 0; j < 8; j++) {
								if (pieces[i][j] != null && pieces[i][j].advance())
									animating = true;
							}

						for (PieceAnimator pa : capturedPieces)
							if (pa.advance())
								animating = true;

						if (!animating)
							dirty = false;

						if (ready && c != null) {
							// Clears to transparent so areas with no square, such as margins, show
							// through.
							c.drawColor(0, PorterDuff.Mode.CLEAR);
							
							int half_square = ChessBoard2d.squareSize / 2;

							// Draw the piece racks
							if (board.setupMode) {
								// Each rack slot i shows sheet column i on a dark square: slot
								// 64+i uses row 0, the uppercase kinds, and slot 70+i uses row 1,
								// the lowercase kinds.
								for (int i = 0; i < 6; i++) {
									int dest_x, dest_y, origin_x, origin_y;
									if (horizontal) {
										origin_x = boardLeft - squareSize - squareSize / 4;
										dest_x = boardLeft - 2
												* squareSize - squareSize / 4;
										dest_y = origin_y = squareSize + squareSize * i;
									} else {
										origin_y = boardTop + boardSize + squareSize / 4;
										dest_y = boardTop - squareSize
												- squareSize / 4;
										dest_x = origin_x = squareSize + squareSize * i;
									}

									dstRect.set(origin_x, origin_y, origin_x
											+ squareSize, origin_y
											+ squareSize);
									srcRect.set(0, 0, squareSize, squareSize);
									c.drawBitmap(darkSquare, srcRect, dstRect, bitmapPaint);
									srcRect.set(i * squareSize, 0, (i + 1)
											* squareSize, squareSize);
									c.drawBitmap(pieceSheet, srcRect, dstRect, bitmapPaint);
									if (64 + i == board.selectedSquare)
										c.drawRect(dstRect, selectionPaint);
									// Cursor square
									if ((board.freeMode || board.tapToMove) && board.cursorMoved
											&& 64 + i == board.cursorSquare)
										c.drawRect(dstRect, markPaint);

									dstRect.set(dest_x, dest_y, dest_x
											+ squareSize, dest_y
											+ squareSize);
									srcRect.set(0, 0, squareSize, squareSize);
									c.drawBitmap(darkSquare, srcRect, dstRect, bitmapPaint);
									srcRect.set(i * squareSize, squareSize,
											(i + 1) * squareSize, 2 * squareSize);
									c.drawBitmap(pieceSheet, srcRect, dstRect, bitmapPaint);
									if (70 + i == board.selectedSquare)
										c.drawRect(dstRect, selectionPaint);
									// Cursor square
									if ((board.freeMode || board.tapToMove) && board.cursorMoved
											&& 70 + i == board.cursorSquare)
										c.drawRect(dstRect, markPaint);
								}
							}

							for (int i = 0; i < 8; i++)
								for (int j = 0; j < 8; j++) {
									int squareIndex = squareIndex(i, j);
									dstRect.set(boardLeft + squareSize * i,
											boardTop + squareSize * j, boardLeft
													+ squareSize * i
													+ squareSize, boardTop
													+ squareSize * j
													+ squareSize);
									Bitmap bitmap;
									// Square colour
									if ((squareIndex >>> 3 & 1) == 0) {
										if ((squareIndex & 1) == 0)
											bitmap = lightSquare;
										else
											bitmap = darkSquare;
									} else {
										if ((squareIndex & 1) == 0)
											bitmap = darkSquare;
										else
											bitmap = lightSquare;
									}
									srcRect.set(0, 0, squareSize, squareSize);
									c.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);

									// Both squares of the move
									if (board.pendingMove != 0) {
										// pendingMove uses the same packing as drawArrow, so both
										// of its squares are tinted.
										if (squareIndex == (board.pendingMove >>> 6 & 0x3F)
												|| squareIndex == (board.pendingMove & 0x3F))
											c.drawRect(dstRect, hintPaint);
									}

									if ("square".equals(board.lastMoveStyle)
											&& board.lastMove != 0
											&& (squareIndex == (board.lastMove >>> 6 & 0x3F)
													|| squareIndex == (board.lastMove & 0x3F)))
										c.drawRect(dstRect, squarePaint);

									// Selected square or legal move
									if ((squareIndex == board.selectedSquare)
											|| (board.selectedSquare != -1
											&& board.showMoveHints && board
											.isLegalTarget(squareIndex)))
										c.drawRect(dstRect, selectionPaint);

									// Cursor square
									if (!board.promotionPending && board.cursorMoved
											&& squareIndex == board.cursorSquare)
										c.drawRect(dstRect, markPaint);
									// Rank labels come from row 0 of a coordinate bitmap and go on
									// the left screen column; file labels come from row 1 and go
									// on the bottom row. The cell is picked by screen position and
									// mirrored to match the board's orientation.
									if (board.showLabels) {
										if (i == 0) {
											int src_x;
											if (board.blacksDown)
												src_x = i + squareSize * j;
											else
												src_x = i + (squareSize * 7)
														- squareSize * j;
											srcRect.set(src_x, 0, src_x
													+ squareSize,
													squareSize);
											c.drawBitmap((board.blacksDown) ? coordsInvBitmap
													: coordsBitmap, srcRect, dstRect, bitmapPaint);
										}
										if (j == 7) {
											int src_x;
											if (board.blacksDown)
												src_x = (squareSize * 7)
														- squareSize * i;
											else
												src_x = squareSize * i;
											srcRect.set(src_x, squareSize,
													src_x + squareSize,
													squareSize * 2);
											c.drawBitmap((board.blacksDown) ? coordsInvBitmap
													: coordsBitmap, srcRect, dstRect, bitmapPaint);
										}
									}
								}
								
							// Arrows for the last move and the hint are drawn only outside setup
							// mode.
							if (!board.setupMode) {
								if ("arrow".equals(board.lastMoveStyle) && board.lastMove != 0)
									drawArrow(c, board.lastMove, moveArrowPaint);
			
								if (board.hintMove != 0)
									drawArrow(c, board.hintMove, hintArrowPaint);
							}

							// Draw the piece racks
							if (board.setupMode) {
								for (int i = 0; i < 6; i++) {
									int dest_x, dest_y, origin_x, origin_y;
									if (horizontal) {
										origin_x = boardLeft - squareSize - squareSize / 4;
										dest_x = boardLeft - 2
												* squareSize - squareSize / 4;
										dest_y = origin_y = squareSize + squareSize * i;
									} else {
										origin_y = boardTop + boardSize + squareSize / 4;
										dest_y = boardTop - squareSize
												- squareSize / 4;
										dest_x = origin_x = squareSize + squareSize * i;
									}

									dstRect.set(origin_x, origin_y, origin_x
											+ squareSize, origin_y
											+ squareSize);
									srcRect.set(0, 0, squareSize, squareSize);
									c.drawBitmap(darkSquare, srcRect, dstRect, bitmapPaint);
									srcRect.set(i * squareSize, 0, (i + 1)
											* squareSize, squareSize);
									c.drawBitmap(pieceSheet, srcRect, dstRect, bitmapPaint);

									if (64 + i == board.selectedSquare)
										c.drawRect(dstRect, selectionPaint);
									// Cursor square
									if ((board.freeMode || board.tapToMove) && board.cursorMoved
											&& 64 + i == board.cursorSquare)
										c.drawRect(dstRect, markPaint);

									dstRect.set(dest_x, dest_y, dest_x
											+ squareSize, dest_y
											+ squareSize);
									srcRect.set(0, 0, squareSize, squareSize);
									c.drawBitmap(darkSquare, srcRect, dstRect, bitmapPaint);
									srcRect.set(i * squareSize, squareSize,
											(i + 1) * squareSize, 2 * squareSize);
									c.drawBitmap(pieceSheet, srcRect, dstRect, bitmapPaint);
									if (70 + i == board.selectedSquare)
										c.drawRect(dstRect, selectionPaint);
									// Cursor square
									if ((board.freeMode || board.tapToMove) && board.cursorMoved
											&& 70 + i == board.cursorSquare)
										c.drawRect(dstRect, markPaint);
								}
							}

							// Draw guide lines for the dragged piece
							if (board.showHighlights && board.draggedPiece != ' ') {
								if (board.setupMode) {
									c.drawLine(touchX, 0, touchX, c.getHeight(), markPaint);
									c.drawLine(0, touchY, c.getWidth(), touchY, markPaint);
								} else {
									c.drawLine(touchX, boardTop, touchX, boardTop
											+ boardSize, markPaint);
									c.drawLine(boardLeft, touchY, boardLeft
											+ boardSize, touchY, markPaint);
								}
							}

							// Mirrors the canvas about y=0 for the pieces only; drawPiece allows
							// for it, and the second scale below undoes it.
							if (board.flipPieces && !board.position.isWhiteToMove())
								c.scale(1, -1);

							// Draw static pieces
							for (int i = 0; i < 8; i++)
								for (int j = 0; j < 8; j++) {
									// Pieces at rest are drawn first, so moving pieces pass over
									// them.
									if (pieces[i][j] == null
											|| pieces[i][j].isAnimating())
										continue;
									drawPiece(c, pieces[i][j]);
								}

							// Draw captured pieces
							for (PieceAnimator pa : capturedPieces)
								if (pa.isAnimating())
									drawPiece(c, pa);

							// Draw animated pieces
							for (int i = 0; i < 8; i++)
								for (int j = 0; j < 8; j++) {
									if (pieces[i][j] == null
											|| !pieces[i][j].isAnimating())
										continue;
									drawPiece(c, pieces[i][j]);
								}

							// Draw the draging piece
							if (dragPiece != null) {
								// Centres the dragged piece under the finger.
								dragPiece.setPosition(touchX - half_square, touchY
										- half_square);
								drawPiece(c, dragPiece);
							}
							
							if (board.flipPieces && !board.position.isWhiteToMove())
								c.scale(1, -1);
						}
					}
				} finally {
					// Posts only a canvas that was locked, and does so in finally so a failed draw
					// still releases the surface.
					if (c != null)
						holder.unlockCanvasAndPost(c);
				}
			} else {
				if (!touching)
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// The interrupt is only printed and the loop goes on until running is
						// false.
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * Must be called before the surface is sized, since surfaceChanged ends in updatePieces, which
	 * reads board.
	 */
	public void setChessBoard(GameController chessBoard) {
		board = chessBoard;
		touchController.setChessBoard(chessBoard);
	}
	
	/**
	 * With width 480 and height 800, vertical: squareSize 60, boardSize 480, boardLeft 0, boardTop
	 * 160. Bitmaps are resized only when squareSize differs from its value before this call.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		// We load bitmaps in new surface only if need it
		int current = ChessBoard2d.squareSize;

		synchronized (surfaceHolder) {
			if (horizontal)
				ChessBoard2d.squareSize = height / 8;
			else
				ChessBoard2d.squareSize = width / 8;

			boardSize = 8 * ChessBoard2d.squareSize;

			// Right align board in setUp mode
			if (setupMode && horizontal)
				boardLeft = width - boardSize;
			else
				boardLeft = (width - boardSize) / 2;
			boardTop = (height - boardSize) / 2;
		}

		surfaceReady = true;
		loadBitmaps(current != ChessBoard2d.squareSize);

		updatePieces();
	}

	/**
	 * Each new surface gets a new drawing thread.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		running = true;
		drawThread = new Thread(this);
		drawThread.start();
	}

	/**
	 * Stops the loop and waits for the thread, retrying after an interrupt, so nothing draws on
	 * the lost surface.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		running = false;
		while (retry) {
			try {
				drawThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Returns early until a surface exists and squareSize is known. The first call, and any
	 * resize, allocates the bitmaps and builds the paints; a resize or reloadBitmaps redraws the
	 * theme images. ready is set last, so drawing waits for the bitmaps.
	 */
	public final synchronized void loadBitmaps(boolean resize) {
		if (!surfaceReady || squareSize == -1)
			return;

		// pieceSheet and the square bitmaps are allocated only here, so the theme block below
		// needs this branch to have run at least once.
		if (coordsBitmap == null || resize) {
			coordsBitmap = Bitmap.createBitmap(squareSize * 8, squareSize * 2,
					Bitmap.Config.ARGB_8888);
			coordsInvBitmap = Bitmap.createBitmap(squareSize * 8, squareSize * 2,
					Bitmap.Config.ARGB_8888);
			pieceSheet = Bitmap.createBitmap(squareSize * 6, squareSize * 2,
					Bitmap.Config.ARGB_8888);
			lightSquare = Bitmap.createBitmap(squareSize, squareSize,
					Bitmap.Config.RGB_565);
			darkSquare = Bitmap.createBitmap(squareSize, squareSize,
					Bitmap.Config.RGB_565);

			Drawable coordsDrawable = getContext().getApplicationContext().getResources()
					.getDrawable(R.drawable.coordinates);
			coordsDrawable.setBounds(0, 0, squareSize * 8, squareSize * 2);
			coordsDrawable.draw(new Canvas(coordsBitmap));
			Drawable coordsInvDrawable = getContext().getApplicationContext().getResources()
					.getDrawable(R.drawable.coordinates_inv);
			coordsInvDrawable.setBounds(0, 0, squareSize * 8, squareSize * 2);
			coordsInvDrawable.draw(new Canvas(coordsInvBitmap));

			bitmapPaint = new Paint();
			bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

			markPaint = new Paint();
			markPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			markPaint.setColor(Color.DKGRAY);
			markPaint.setAlpha(200);
			// Line widths scale with the board: squareSize 60 gives 6-pixel strokes.
			markPaint.setStrokeWidth(squareSize / 10);
			markPaint.setStrokeCap(Cap.ROUND);

			selectionPaint = new Paint();
			selectionPaint.setColor(Color.YELLOW);
			selectionPaint.setAlpha(100);

			moveArrowPaint = new Paint();
			moveArrowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			moveArrowPaint.setColor(Color.YELLOW);
			moveArrowPaint.setStrokeWidth(squareSize / 10);
			moveArrowPaint.setStrokeCap(Cap.ROUND);

			squarePaint = new Paint();
			squarePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			squarePaint.setColor(Color.GREEN);
			squarePaint.setAlpha(100);

			hintPaint = new Paint();
			hintPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hintPaint.setColor(Color.MAGENTA);
			hintPaint.setAlpha(100);

			hintArrowPaint = new Paint();
			hintArrowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			hintArrowPaint.setColor(Color.CYAN);
			hintArrowPaint.setStrokeWidth(squareSize / 10);
			hintArrowPaint.setStrokeCap(Cap.ROUND);
		}

		if (resize || reloadBitmaps) {
			Drawable pieceDrawable = Theme.getPieceSet(getContext());
			pieceDrawable.setBounds(0, 0, squareSize * 6, squareSize * 2);
			// Erased to transparent first, so the old theme does not show through a new theme's
			// transparent areas.
			pieceSheet.eraseColor(0);
			pieceDrawable.draw(new Canvas(pieceSheet));
			
			Drawable lightDrawable = Theme.getLightSquare(getContext());
			lightDrawable.setBounds(0, 0, squareSize, squareSize);
			lightSquare.eraseColor(0);
			lightDrawable.draw(new Canvas(lightSquare));
			
			Drawable darkDrawable = Theme.getDarkSquare(getContext());
			darkDrawable.setBounds(0, 0, squareSize, squareSize);
			darkSquare.eraseColor(0);
			darkDrawable.draw(new Canvas(darkSquare));
			
			reloadBitmaps = false;
		}

		// The keep-screen-on preference is applied again on each call.
		setKeepScreenOn(PreferenceManager.getDefaultSharedPreferences(
				getContext()).getBoolean("keep_screen_on", false));
		ready = true;
	}
}
