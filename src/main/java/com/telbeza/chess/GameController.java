/*
 * Connects a chess position to the on-screen board, player labels, clocks and buttons, and turns
 * touches, key presses and clicks into moves that it reports to the activity's GameEventListener.
 * Input handlers first edit the squares character array so the board shows the change at once.
 * tryMove then checks the move against the legal move list and either reports it, asks for a
 * promotion piece, holds it for confirmation or stores it as a pending move; a refused move makes
 * refreshBoard rebuild squares from the position. setPosition loads each new FEN, regenerates
 * legal moves and replays a stored pending move. refreshViews pushes state to the 2D or 3D board
 * and posts to uiHandler, which redraws names, flags and clocks; run repeats that post once a
 * second.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.chess.core.ChessPosition;
import com.chess.core.MoveHelper;
import com.chessengine.core.bitboard.SquareBits;
import com.chessengine.core.rules.CheckDetector;

import input.keys.BoardKeyListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GameController implements DialogInterface.OnClickListener,
		View.OnClickListener, View.OnLongClickListener, BoardKeyListener, Runnable {

	/**
	 * Material value per piece in PNBRQKpnbrqk order, positive for white and negative for black.
	 * refreshBoard sums these into materialBalance, so one extra white rook gives 5.
	 */
	static final float[] pieceValues={1,3,3,5,9,0,-1,-3,-3,-5,-9,0};

	public static boolean resourcesChanged = true;
	
	int lastMove;

	int hintMove;
	
	/**
	 * Holds a move stored in tap-to-move mode when freeMode is off, with the origin in bits 6 to
	 * 11 and the target in bits 0 to 5. Zero means no stored move; setPosition replays a stored
	 * move once the FEN changes.
	 */
	int pendingMove;
	
	/**
	 * Number of valid entries at the front of legalMoves; setPosition refills both only when
	 * freeMode is set.
	 */
	int legalMoveCount;
	
	Thread updateThread;

	GameEventListener listener;

	String country1Code;

	String country2Code;
	
	GaugeButton gauge;
	
	CapturedPiecesView capturedView;
	
	Vibrator vibrator;	
	
	ImageButton leftButton;
	
	ImageButton rightButton;
	
	ImageButton flipButton;
	
	TextView name1View;
	
	TextView name2View;
	
	TextView info1View;
	
	TextView info2View;
	
	TextView whiteClockView;
	
	TextView blackClockView;
	
	ChessBoard2d board2d;
		
	ChessBoardScreen board3d;
	
	Activity activity;
		
	// Promotion panel
	
	View promotionView;
		
	int promoFrom, promoTo;
	
	AlertDialog promotionDialog;
	
	ArrayList<String> promotionCodes;

	ChessPosition position=new ChessPosition();
	
	/**
	 * Target squares of the legal moves from the last square that canMoveFrom examined in free
	 * mode; isLegalTarget reads it.
	 */
	List<Integer> legalTargets = new ArrayList<Integer>();
	
	int[] legalMoves=new int[256];
	
	/**
	 * Net count per piece type in PNBRQK order: white pieces add one, black pieces subtract one,
	 * so 8 white pawns against 7 black pawns give 1 at index 0.
	 */
	int[] pieceCounts=new int[6];
		
	/**
	 * Indexes 0 to 63 mirror the board, with a space for an empty square; indexes 64 to 75 are a
	 * fixed palette holding PNBRQKpnbrqk, which setup mode drags pieces from.
	 */
	char[] squares=new char[76];
	
	public GameController (Activity activity, boolean setupMode) {
		this.activity = activity;
		// The activity must implement GameEventListener, or this cast throws ClassCastException.
		listener = (GameEventListener) activity;
		this.setupMode = setupMode;
		
		Arrays.fill(squares, ' ');
		Arrays.fill(pieceCounts, 0);
		
		// Promotion dialog layout
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		// The dialog cannot be cancelled and has only a positive button, so the user must choose a
		// piece; the choice arrives in onClick(DialogInterface, int).
		builder.setCancelable(false);
		LayoutInflater inflater = LayoutInflater.from(activity);
		builder.setTitle(R.string.promotion);
		builder.setPositiveButton(R.string.dialog_yes, this);
		promotionView = inflater.inflate(R.layout.promotion, null);	
		builder.setView(promotionView);
		promotionDialog = builder.create();			
	}
	
	/**
	 * Splits milliseconds into zero-padded fields; for example, 3723000 gives "01:02:03". Hours do
	 * not wrap at 24.
	 */
	static String formatTime(long time) {
		int hours = (int) time / 3600000;
		int minutes = (int) ((time % 3600000) / 60000);
		int seconds = (int) ((time % 60000) / 1000);

		return (hours < 10 ? "0" : "") + hours + ":"
				+ (minutes < 10 ? "0" : "") + minutes + ":"
				+ (seconds < 10? "0":"") + seconds;
	}


	/**
	 * Appends info after a space when both are present: ("A", "B") gives "A B", ("A", null) gives
	 * "A", and a null name gives "" whatever info is.
	 */
	public static String joinPlayerInfo(String name, String info) {
		return (name != null ? (name + (info != null ? " " + info : "")) : "");
	}


	/**
	 * Takes a from/to square pair, with an optional promotion letter, and decides what happens to
	 * it. dragAndDrop set skips the confirmation step, and recovering set keeps lastMove
	 * unchanged. Returns whether the move was accepted.
	 */
	private boolean tryMove  (int from, int to, Character promotion, boolean dragAndDrop, boolean recovering) {
		boolean moved = false;
		int move=0;
		
		// Nothing is reported here. The method returns false, so refreshBoard puts the piece back
		// until setPosition replays the stored move.
		if (interactive && tapToMove && !freeMode) {
			// Store as a pending move, replayed when the position changes
			pendingMove = MoveHelper.build (from, to, 0, false, 0);
			moved = false;
		} else {
			// Detect castle moves and build a coordinate notation move to try
			if (!setupMode) {
				// When the king is dropped onto a rook of its own colour, the move is rebuilt with
				// a fixed king target chosen by side to move and by direction, where from greater
				// than to means the rook lies on the lower-index side.
				if (!position.rookCastlingDisabled && (position.kings&SquareBits.fromIndex((byte)from))!=0 && position.getPieceAt(SquareBits.fromIndex((byte)to))==(position.isWhiteToMove()?'R':'r')) {
					if (from>to)
						move = MoveHelper.build (from, position.isWhiteToMove()?1:57, 6, false, 1);
					else
						move = MoveHelper.build (from, position.isWhiteToMove()?5:61, 6, false, 2);				
				} else {
					// Builds text such as the two square names followed by an optional promotion
					// letter, and parses it against the current position.
					move = MoveHelper.toValue (position, 
							new StringBuilder().append(SquareBits.toName(from)).append(SquareBits.toName(to))
							.append(promotion != null ? promotion : "").toString(), 
							checkLegality);
				}
				
				// The move counts only if it exactly matches one of the first legalMoveCount
				// generated moves.
				if (checkLegality) {
					for (int i=0;i<legalMoveCount;i++) {
						if (move==legalMoves[i]) {
							moved=true;
							break;
						}
					}
				} else {
					moved=true;
				}
			} else {
				// In setup mode any placement is accepted and move stays 0; the squares array
				// itself carries the edit.
				moved=true;
			}
		}
			
		if (moved) {
			// Auto-promotion fills in the letter so that the dialog below is skipped.
			if (autoPromoteQueen && MoveHelper.isPromotion(move)) {
				// Auto-promote to queen
				promotion = 'q';
			}

			if (!setupMode && MoveHelper.isPromotion(move) && promotion==null) {
				// Promote on demand
				promoFrom = from;
				promoTo = to;
				
				Spinner promotionSpinner = (Spinner)promotionView.findViewById(R.id.PromotionPiece);
				promotionCodes = new ArrayList<String> ();
				
				ArrayList<String> promotionNames = new ArrayList<String> ();
				// The king entry, when listed, comes first. The matching selection of index 1 or 0
				// therefore always preselects the queen.
				if (kingPromotion)
				{
					promotionNames.add(activity.getString(R.string.piece_k));
					promotionCodes.add("k");
				}
				promotionNames.add(activity.getString(R.string.piece_q));
				promotionCodes.add("q");
				promotionNames.add(activity.getString(R.string.piece_r));
				promotionCodes.add("r");
				promotionNames.add(activity.getString(R.string.piece_b));
				promotionCodes.add("b");
				promotionNames.add(activity.getString(R.string.piece_n));
				promotionCodes.add("n");
				
				// Fill the spinner with properly translated names
				ArrayAdapter<String> promoAdapter = new ArrayAdapter<String> (activity, 
						android.R.layout.simple_list_item_1, promotionNames);
				promoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);				
				promotionSpinner.setAdapter(promoAdapter);
				if (kingPromotion)
					promotionSpinner.setSelection(1);
				else
					promotionSpinner.setSelection(0);
				
				promotionDialog.show ();
			} else {
				if (promotion != null) {
					// Shows the promoted piece at once, in upper case for white and lower case for
					// black.
					squares[to] = position.isWhiteToMove()? Character.toUpperCase (promotion): promotion;
					refreshViews();
				}
				
				// Holds the move and turns the navigation buttons into confirm and cancel.
				// onClick(View) completes the move or rolls it back, and sets dragAndDrop so this
				// branch is not entered again.
				if (confirmMoves && !dragAndDrop) {
					promoFrom = from;
					promoTo = to;					
					promotionPiece = promotion;
					leftButton.setImageResource(R.drawable.ic_confirm);
					rightButton.setImageResource(R.drawable.ic_close_clear_cancel);
					promotionPending = true;
				} else {							
					hintMove = 0;
					// A replayed pending move keeps the lastMove value that setPosition has just
					// set.
					if (!recovering)
						lastMove = move;
					if (listener != null)
						listener.onMove(move);
					// In setup mode the squares array is the source and is copied back into
					// position.
					if (setupMode)
						writeSquares();
				}
			} 			
		} else {			
			// Undoes the optimistic edit that callers made to squares.
			refreshBoard();
		}
		
		return moved;
	}

	Character promotionPiece;

	boolean setupMode=false;
	
	boolean freeMode=true;
	
	/**
	 * Outside setup and free modes, this returns true for a piece of the side not to move. In free
	 * mode it also rebuilds legalTargets as a side effect and requires a piece of the side to
	 * move.
	 */
	private boolean canMoveFrom (int from) {
		boolean ok = false;
		
		if (setupMode) {
			ok = true;
		} else if (!freeMode) {
			long bit = SquareBits.fromIndex((byte)from);
			
			if (!position.isWhiteToMove())
				ok = (bit & position.whites) !=0;
			else
				ok = (bit & position.blacks) !=0;
		} else {
			legalTargets.clear();
			
			for (int i=0;i<legalMoveCount;i++) {
				// Bits 6 to 11 of a move hold its origin square and bits 0 to 5 hold its target.
				if (from== (legalMoves[i]>>>6&0x3f))
					legalTargets.add (legalMoves[i]&0x3f);
			}

			ok = isSideToMovePiece(from);
		}
		
		return ok;
	}
	
	private boolean isSideToMovePiece(int square) {
		boolean isSideToMovePiece = false;
		long bit = SquareBits.fromIndex((byte)square);
		
		if (position.isWhiteToMove())
			isSideToMovePiece = (bit & position.whites) != 0;
		else
			isSideToMovePiece = (bit & position.blacks) != 0;
		
		return isSideToMovePiece;
	}
	
	/**
	 * Rebuilds squares, pieceCounts and materialBalance from the position while holding lock, so
	 * getSquare and getPieceCount never see a half-built board.
	 */
	private void refreshBoard () {
		long mask = 1;
		char c;
		
		synchronized (lock) {
			for (int i=0;i<6;i++) 
				pieceCounts[i]=0;
			
			materialBalance=0;
			for (int i=0;i<64;i++) {					
				c= position.getPieceAt (mask);
				if (c=='.') c=' ';
				squares[i]=c;
				if (c!=' ') {
					// White letters sit at indexes 0 to 5 and count up. A black letter is looked
					// up by its upper-case form and counts down at the same index.
					if ("PNBRQKpnbrqk".indexOf(c)<6) 
						pieceCounts["PNBRQKpnbrqk".indexOf (c)]++;
					else 
						pieceCounts["PNBRQKpnbrqk".indexOf (String.valueOf(c).toUpperCase())]--;
					
					materialBalance+=pieceValues["PNBRQKpnbrqk".indexOf (c)];					
				}
				mask<<=1;
			}
			
			// Restores the palette entries, because dragging from the palette can leave edits
			// there.
			for (int i=64;i<76;i++) {
				squares[i]="PNBRQKpnbrqk".charAt (i-64);				
			}
		}		
	}
	
	// Copies the edited squares back into the position bitboards
	private void writeSquares () {
		// Walks the 64 squares from least significant bit upward, clears every bitboard at each
		// square and then sets the colour and type bits that the character names.
		long mask=1;
		
		for (int i=0;i<64;i++) {
			char c=squares[i];
			position.whites&=~mask;
			position.blacks&=~mask;
			position.pawns &=~mask;
			position.rooks &=~mask;
			position.queens &=~mask;
			position.bishops &=~mask;
			position.knights &=~mask;
			position.kings &=~mask;
			
			if (c!=' ' && c!='.') {
				// A lower-case letter marks a black piece and an upper-case letter a white one.
				if (c==Character.toLowerCase(c))
					position.blacks|=mask;
				else
					position.whites|=mask;

				switch (Character.toLowerCase(c)) {
				case 'p':
					position.pawns|=mask;
					break;
				case 'r':
					position.rooks |= mask;
					break;
				case 'q':
					position.queens |= mask;
					break;
				case 'k':
					position.kings |= mask;
					break;
				case 'b':
					position.bishops |= mask;
					break;
				case 'n':
					position.knights |= mask;
					break;		
				}
				
				position.check=CheckDetector.isCheck (position);
				position.update();
			}
			
			mask<<=1;
		}
	}
	
	/**
	 * Reads under lock because refreshBoard may rewrite the array from another thread.
	 */
	public final char getSquare (int index) {		
		synchronized (lock) {
			return squares[index];
		}
	}
	
	Object lock=new Object();
	
	/**
	 * Uses playing_background.png from the app's files directory as the root background when it
	 * exists, otherwise the bundled resource. The captured-pieces view draws its own background
	 * only when that file is under 10000 bytes.
	 */
	final void loadResources () {		
		View root=activity.findViewById(R.id.root);
		
		if (root == null) {
			if (capturedView != null)
				capturedView.setDrawBackground(false);
		} else {
			File background = new File (activity.getFilesDir(), "playing_background.png");
			
			if (background.exists()) {
				root.setBackgroundDrawable(Drawable.createFromPath(background.getAbsolutePath()));
				if (capturedView != null)
					capturedView.setDrawBackground(background.length() < 10000);
			} else {
				root.setBackgroundResource(R.drawable.playing_background);
				if (capturedView != null)
					capturedView.setDrawBackground(false);
			}
		}		
	}
	
	/**
	 * Square currently picked, or -1. Values of 64 and above point into the palette.
	 */
	int selectedSquare=-1;
	
	int touchDownSquare = -1;
	
	/**
	 * Selection left after the previous release. A release whose selection equals it deselects, so
	 * tapping the same square twice cancels.
	 */
	int previousSquare = -1;
	
	/**
	 * Piece character lifted by the latest pick-up, or a space when nothing is being dragged.
	 */
	char draggedPiece=' ';
	
	/**
	 * Event type 0 picks a piece up and type 2 releases it; a square of -1 means a point off the
	 * board. Moves go through tryMove after squares has been edited for display.
	 */
	public final void onSquareTouch (int square, int motionEventType) {
		cursorMoved=false;
		
		// In this mode touches only select an occupied square whose piece is not the side to
		// move's.
		if (!freeMode && !tapToMove) {
			switch (motionEventType) {
			case 0:
			case 2:
				if (square!=-1 && 
						squares[square] != ' ' && !isSideToMovePiece(square)) {
					selectedSquare = square;
					refreshViews ();
				}
				break;
			}
		}
		
		// Touch editing is blocked while a move waits for confirmation.
		if ((freeMode || tapToMove) && !promotionPending) {
			switch (motionEventType) {
			case 0:
				touchDownSquare= square;
				if (square != -1 && draggedPiece==' ' && (freeMode || (selectedSquare == -1 || selectedSquare == square)) &&
						squares[square] != ' ' && canMoveFrom(square)) {
					draggedPiece = squares[square];
					// Only board squares are emptied on pick-up, so the palette never runs out.
					if (square < 64)
						squares[square] = ' ';
					selectedSquare = square;
					pendingMove = 0;
				} else {
					// Returns without refreshing when nothing can be picked up.
					return;
				}
				break;

			case 2:
				if (square != -1) {
					if (draggedPiece != ' ') {
						// Drops the dragged piece where it was released. For a board origin the
						// source is already empty, so the copy below is skipped.
						if (square < 64 && selectedSquare != -1)
							squares[square] = draggedPiece;

						draggedPiece = ' ';
					}
					
					// Outside free mode the release must land where the touch began, or the touch
					// must have begun on the selection; this is how the second tap of tap-to-move
					// triggers the move.
					if (selectedSquare != -1 && 
							square != selectedSquare && (freeMode || (touchDownSquare == square || touchDownSquare == selectedSquare))) {
						if (squares[selectedSquare] != ' ') {
							if (square < 64)
								squares[square] = squares[selectedSquare];

							if (selectedSquare < 64)
								squares[selectedSquare] = ' ';
						}

						tryMove(selectedSquare, square, null, false, false);

						selectedSquare = -1;
					} else if (previousSquare == selectedSquare) {
						selectedSquare = -1;
						pendingMove = 0;
					}
					
					previousSquare = selectedSquare;
				} else if (setupMode) {
					tryMove(selectedSquare, -1, null, true, false);
					draggedPiece = ' ';
					selectedSquare = -1;
				} else if (draggedPiece != ' ' && selectedSquare != -1) {
					squares[selectedSquare] = draggedPiece;
					draggedPiece = ' ';
				}
				
				break;

			default:
				return;
			}
			
			refreshViews();
		}
	}
	
	/**
	 * Resets all three flip flags and then sets at most one. Any unrecognised value shows the
	 * white-at-bottom icon.
	 */
	final void setFlipMode (String newFlip) {
		autoFlip = false;
		blacksDown = false;
		flipPieces = false;
		
		if ("blacksDown".equals(newFlip)) {				
			blacksDown = true;
			if (flipButton != null)
				flipButton.setImageResource(R.drawable.ic_flip_black);
		} else if ("autoflip".equals(newFlip)) {
			autoFlip = true;
			if (flipButton != null)
				flipButton.setImageResource(R.drawable.ic_flip_auto);
		} else if ("flipPieces".equals(newFlip)) {
			flipPieces = true;
			if (flipButton != null)
				flipButton.setImageResource(R.drawable.ic_flip_pieces);
		} else {
			if (flipButton != null)
				flipButton.setImageResource(R.drawable.ic_flip_white);
		}
		
		// Auto-flip puts black at the bottom whenever white is not.
		if (autoFlip)
			blacksDown = !whiteAtBottom;				
	}
		
	/**
	 * Loads a FEN, resets the hint and mode flags, and rebuilds the board state. A non-interactive
	 * position drops the cursor and the selection.
	 */
	public synchronized final void setPosition (String fen, int lastMove,
				boolean freeMode, boolean interactive) {
				
		this.lastMove = lastMove;
		this.hintMove = 0;

		this.freeMode = freeMode;	
		this.interactive = interactive;
		
		if (!interactive) {
			cursorMoved = false;
			selectedSquare = -1;
		}
		
		// The old FEN is captured before setFen, because the replay below compares it with the new
		// one.
		String oldFen=position.getFen();
		
		position.setFen(fen, null);

		if (freeMode)
			legalMoveCount = position.generateLegalMoves (legalMoves);				
		
		legalTargets.clear();
		// Clears a selection that no longer belongs to a movable piece. In free mode this also
		// refreshes legalTargets.
		if (!canMoveFrom(selectedSquare))
			selectedSquare = -1;
		
		refreshBoard();
		
		// A stored pending move is replayed only when the new FEN differs from the old one and
		// this call passes freeMode. recovering=true keeps lastMove as set above.
		if (!oldFen.equals(fen) && freeMode) {
			if (pendingMove!=0) {
				// Moves the stored piece in squares for display before tryMove checks it against
				// the new legal moves.
				squares[pendingMove&0x3f] = squares[(pendingMove >>> 6) & 0x3f];
				squares[(pendingMove >>> 6) & 0x3f] = ' ';
				tryMove ((pendingMove >>> 6)&0x3f, pendingMove&0x3f, null, false, true);
				pendingMove = 0;
			}
		}
		
		refreshViews ();
	}

	boolean promotionPending=false;
	
	boolean interactive=true;
	
	boolean whiteAtBottom=true;
	
	/**
	 * With auto-flip on, a change of bottom side also flips the board.
	 */
	public final void setWhiteAtBottom (boolean newWhiteAtBottom) {
		whiteAtBottom=newWhiteAtBottom;		
		if (autoFlip)
			blacksDown = !whiteAtBottom;
	}
	
	boolean blacksDown=false;
	
	boolean autoFlip=true;
	
	boolean flipPieces=false;
	
	boolean showLabels=true;
		
	boolean showHighlights=true;
	
	boolean showCapturedPieces=false;
	
	boolean showMoveHints=true;
	
	public String player1Name;

	public String player2Name;

	public String player1Info;

	public String player2Info;
	
	boolean highlightLastMove=true;
	
	String lastMoveStyle="arrow";
	
	boolean tapToMove=false;
	
	int animationTime=1000;
	
	boolean showFlags=false;
	
	String player1Title;
	
	String player2Title;
	
	public boolean showClocks=true;
	
	boolean autoPromoteQueen=false;
	
	boolean confirmMoves=false;
	
	boolean checkLegality=true;
	
	boolean kingPromotion=false;
	
	/**
	 * Zero clockStartMillis means the clock is stopped; starting it resets both stored times.
	 */
	public final void startClock () {
		clockStartMillis=System.currentTimeMillis();
		whiteTime=0;
		blackTime=0;
	}
	
	public final boolean isLegalTarget(int square) {
		return legalTargets.contains(square);
	}
	
	public final int getPieceCount(int index) {
		synchronized (lock) {
			return pieceCounts[index];
		}
	}
	
	/**
	 * Folds the running segment into the stored times before zeroing the start time, since both
	 * getters read clockStartMillis.
	 */
	public final void stopClock () {
		whiteTime = getWhiteTime();
		blackTime = getBlackTime();
		clockStartMillis = 0;
	}

	boolean clockAddsTime=true;
	
	boolean clockAlwaysRunning=false;
		
	boolean timerEnabled=true;
	
	/**
	 * Adds or subtracts the time since clockStartMillis to the stored time while white is to move
	 * or clocks always run. For example, a countdown with 60000 stored and 20 s elapsed gives
	 * 40000.
	 */
	public final long getWhiteTime () {
		long clock=whiteTime;
		
		if (timerEnabled && (position.isWhiteToMove() || clockAlwaysRunning) && clockStartMillis!=0) {
			long nonRefreshedSeg = System.currentTimeMillis() - clockStartMillis; 
			
			// Ignore gaps longer than 15 minutes
			if (nonRefreshedSeg > 15 * 60 * 1000)
				nonRefreshedSeg = 0;
			
			if (clockAddsTime)
				clock+=nonRefreshedSeg;
			else
				clock-=nonRefreshedSeg;			
		}
		
		// A countdown never shows a negative time.
		if (clock<0) clock=0;
		return clock;
	}
	
	long whiteTime;
	
	long blackTime;
	
	Boolean loadedLayout3d=null;

	boolean board3dEnabled;

	boolean problemBoard;

	public boolean animated = true;
	
	long clockStartMillis;
	
	boolean keyNavEnabled=false;
	
	int cursorSquare=36;
	
	boolean cursorMoved=false;
	
	/**
	 * Key code 9 reports an exit. Codes 1 to 4 move the cursor, and codes 5 and 13 select or move
	 * like a tap. Other keys are not consumed and leave cursorMoved false. Keys do nothing unless
	 * keyNavEnabled is set.
	 */
	@Override
	public final boolean onKeyDown(int keyCode) {
		boolean ok=false;
		
		if (keyNavEnabled) {
			if (keyCode==9) {
				listener.onExitKey();
				ok=true;
			} else {
				if (interactive) {									
					cursorMoved=true;
					
					switch (keyCode) {
					case 1:
					case 2:
					case 3:
					case 4:
						ok = true;	
						int newSquare = cursorSquare;
						
						if (board2d != null) {
							ChessBoard2d board = board2d;
							
							// Shifts the cursor's pixel position by one square and maps the point
							// back to a square, so the 2D board's orientation is respected.
							int x = board.squareX(newSquare);
							int y = board.squareY(newSquare);
							
							switch (keyCode) {
							case 3: // left
								x -= ChessBoard2d.squareSize;
								break;
							case 4: // right
								x += ChessBoard2d.squareSize;
								break;
							case 1: // up
								y -= ChessBoard2d.squareSize;
								break;
							case 2: // down
								y += ChessBoard2d.squareSize;
								break;
							}
							
							newSquare = board.pointToSquare(x, y);
						} else if (board3d != null) {
							ChessBoardScreen board = board3d;
							// Converts the square to a 10-unit grid point centred at 5. Square 0
							// with blacksDown false gives (75, 5).
							int px = 5 + (board.game.blacksDown ? newSquare % 8 : 7 - newSquare % 8) * 10;
							int py = 5 + (board.game.blacksDown ? 7 - newSquare / 8 : newSquare / 8) * 10;							
													
							switch (keyCode) {
							case 3:
								px-=10;
								break;
							case 4:
								px+=10;
								break;
							case 1:
								py+=10;
								break;
							case 2:
								py-=10;
								break;
							}
							
							newSquare = board.squareIndex(px,py);
						}
						
						// Leaves the cursor in place when the step falls off the board.
						if (newSquare != -1)
							cursorSquare = newSquare;
						
						refreshViews();
						break;
					case 5:
					case 13:
						// Select square and make move, if possible
						if (freeMode || tapToMove) {
							if (selectedSquare == -1 && squares[cursorSquare] != ' ') {
								if (canMoveFrom(cursorSquare))
									selectedSquare = cursorSquare;
							} else if (selectedSquare != -1 && selectedSquare != cursorSquare) {
								if (cursorSquare < 64)
									squares[cursorSquare] = squares[selectedSquare];

								if (selectedSquare < 64)
									squares[selectedSquare] = ' ';

								tryMove(selectedSquare, cursorSquare, null, false, false);

								selectedSquare = -1;
							} else {
								selectedSquare = -1;
								pendingMove = 0;
							}
						} else if (cursorSquare != -1 && squares[cursorSquare] != ' ' && !isSideToMovePiece(cursorSquare)) {
							selectedSquare = cursorSquare;
						}
						
						refreshViews();
						ok = true;
						break;
					default:
						cursorMoved=false;
						break;
					}
				}
			}
		}
		
		return ok;
	}
	
	/**
	 * While clockAlwaysRunning is set, this returns the stored value unchanged; uiHandler then
	 * shows the white time in both slots.
	 */
	public final long getBlackTime () {
		long clock = blackTime;
		
		if (!clockAlwaysRunning) {
			if (timerEnabled
					&& (!position.isWhiteToMove() ) && clockStartMillis!=0) {
				long nonRefreshedSeg = System.currentTimeMillis() - clockStartMillis; 
	
				// Ignore gaps longer than 15 minutes, as the white clock does
				if (nonRefreshedSeg > 15 * 60 * 1000)
					nonRefreshedSeg = 0;
	
				if (clockAddsTime)
					clock+=nonRefreshedSeg;
				else
					clock-=nonRefreshedSeg;
	
			}
	
			if (clock<0) clock=0;
		}
		
		return clock;
	}
	
	public final String getFen () {
		return position.getFen();
	}
	
	/**
	 * Marks the 3D board for redraw, updates the 2D pieces, gauge and captured view, and then
	 * posts message 0 so uiHandler refreshes labels and clocks on its thread.
	 */
	public final void refreshViews () {
		try {
			if (board3d!=null) board3d.boardDirty = true;
			if (board2d!=null) board2d.updatePieces();
			
			if (gauge != null)
				gauge.setValue(materialBalance);
			
			if (capturedView != null) {
				if (showCapturedPieces) {
					capturedView.setVisibility(View.VISIBLE);
					capturedView.setChessBoard(this);
				} else {
					capturedView.setVisibility(View.GONE);
				}
			}
			
			uiHandler.sendEmptyMessage(0);
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	float materialBalance;
		
	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds this
	 * controller. Slot 1 shows white's data when blacksDown is set and black's otherwise.
	 */
	Handler uiHandler=new Handler () {
		@Override
		public final void handleMessage (Message msg) {
			if (!setupMode) {
				long time2=0;
				long time1=0;

				String name1 = null, name2 = null;
				String info1 = null, info2 = null;

				if (blacksDown) {
					time1 = getWhiteTime();
					time2 = (clockAlwaysRunning ? time1 : getBlackTime());
					name1 = joinPlayerInfo(player1Name, player1Title);
					name2 = joinPlayerInfo(player2Name, player2Title);
					info1 = player1Info;
					info2 = player2Info;
				} else {
					time2 = getWhiteTime();
					time1 = (clockAlwaysRunning ? time2 : getBlackTime());
					name1 = joinPlayerInfo(player2Name, player2Title);
					name2 = joinPlayerInfo(player1Name, player1Title);
					info1 = player2Info;
					info2 = player1Info;
				}

				ImageView f1 = (ImageView) activity.findViewById(blacksDown ? R.id.flag1
								: R.id.flag2);

				// Looks up a drawable named flag_ followed by the lower-case country code, and
				// falls back to flag_empty when none exists.
				if (country1Code != null && showFlags) {
					int flagId = activity.getResources().getIdentifier(
							"flag_" + country1Code.toLowerCase(), "drawable",
							activity.getApplication().getPackageName());

					f1.setImageResource(flagId == 0 ? R.drawable.flag_empty : flagId);
					f1.setVisibility(View.VISIBLE);
				} else {
					f1.setVisibility(View.GONE);
				}

				f1 = (ImageView) activity.findViewById(blacksDown ? R.id.flag2 : R.id.flag1);

				if (country2Code != null && showFlags) {
					int flagId = activity.getResources().getIdentifier(
							"flag_" + country2Code.toLowerCase(), "drawable",
							activity.getApplication().getPackageName());

					f1.setImageResource(flagId == 0 ? R.drawable.flag_empty : flagId);
					f1.setVisibility(View.VISIBLE);
				} else {
					f1.setVisibility(View.GONE);
				}

				if (showClocks) {
					// The dot marks the slot whose side is to move.
					whiteClockView.setText(formatTime(time1)
									+ (position.isWhiteToMove() != blacksDown ? " "
											: "\u25CF"));
					// A countdown below 10 seconds turns red, but not at exactly zero.
					if (!clockAddsTime && time1 < 10000 && time1 != 0) {
						whiteClockView.setTextColor(0xFFFF0000);
					} else {
						whiteClockView.setTextColor(0xFFFFFFFF);
					}

					blackClockView.setText(formatTime(time2)
							+ (position.isWhiteToMove() == blacksDown ? " " : "\u25CF"));

					if (!clockAddsTime && time2 < 10000 && time2 != 0) {
						blackClockView.setTextColor(0xFFFF0000);
					} else {
						blackClockView.setTextColor(0xFFFFFFFF);
					}
				} else {
					whiteClockView.setText((position.isWhiteToMove() != blacksDown ? ""
							: "\u25CF"));
					blackClockView.setText((position.isWhiteToMove() == blacksDown ? ""
							: "\u25CF"));
				}

				name1View.setText(Utils.nullToEmpty(name1));
				name2View.setText(Utils.nullToEmpty(name2));
				info1View.setText(Utils.nullToEmpty(info1));
				info2View.setText(Utils.nullToEmpty(info2));
			}
		}
	};

	/**
	 * The spinner position maps to promotionCodes because both lists were filled in the same
	 * order. The non-null letter makes tryMove skip the dialog.
	 */
	@Override
	public final void onClick (DialogInterface dialog, int which) {
		if (dialog.equals(promotionDialog)) {						
			Spinner promotionSpinner = (Spinner)promotionView.findViewById(R.id.PromotionPiece);
			int selection = promotionSpinner.getSelectedItemPosition();
			String prom = promotionCodes.get(selection);
			
			tryMove (promoFrom, promoTo, Character.valueOf(prom.charAt(0)), false, false);		
			
			refreshViews ();
		}
	}
	
	/**
	 * Every click vibrates for 40 ms. Name labels map to white or black according to blacksDown,
	 * and the gauge and flip buttons save their new setting and return early.
	 */
	@Override
	public final void onClick (View view) {
		if (vibrator != null)
			vibrator.vibrate(40);		
		
		if (view.getId() == R.id.name1) {
			if (listener != null) {
				if (blacksDown)
					listener.onWhiteNameClick();
				else
					listener.onBlackNameClick();
			}
		} else if (view.getId() == R.id.name2) {
			if (listener!=null) {
				if (blacksDown)
					listener.onBlackNameClick();
				else
					listener.onWhiteNameClick();
			}
		} else if (view.getId() == R.id.GaugeButton) {
			showCapturedPieces = !showCapturedPieces;
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			ed.putBoolean("show_captured_pieces", showCapturedPieces);
			ed.commit();
			refreshViews ();
			return;
		} else if (view.getId() == R.id.FlipButton) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			// Cycles whitesDown, blacksDown, autoflip, flipPieces and back to whitesDown; any
			// other stored value is saved again unchanged.
			String newFlip = prefs.getString("board_flip", "autoflip");
			
			if ("whitesDown".equals(newFlip)) {				
				newFlip = "blacksDown";
			} else if ("blacksDown".equals(newFlip)) {
				newFlip = "autoflip";
			} else if ("autoflip".equals(newFlip)) {
				newFlip = "flipPieces";
			} else if ("flipPieces".equals(newFlip)) {
				newFlip = "whitesDown";
			}
			
			SharedPreferences.Editor ed = prefs.edit ();
			ed.putString("board_flip", newFlip);
			ed.commit();
			setFlipMode(newFlip);
			
			refreshViews ();
			return;
		}
		
		// LeftButton confirms the held move, RightButton rebuilds squares to undo the preview, and
		// any other view here only ends the pending state.
		if (promotionPending) {
			if (view.getId() == R.id.LeftButton) {
				tryMove(promoFrom, promoTo, promotionPiece, true, false);
			} else if (view.getId() == R.id.RightButton) {
				refreshBoard();				
			}			
			
			leftButton.setImageResource(R.drawable.ic_left);
			rightButton.setImageResource(R.drawable.ic_right);
			promotionPending = false;
			refreshViews();
		} else {
			// Navigating through history discards a stored tap-to-move move.
			pendingMove = 0;
			
			if (view.getId() == R.id.LeftButton) {
				if (listener != null)
					listener.onBackward();
			} else if (view.getId() == R.id.RightButton) {
				if (listener != null)
					listener.onForward();
			}
		}
	}

	/**
	 * Long presses jump to the start or the end. Returning false for other views leaves the click
	 * unconsumed.
	 */
	@Override
	public final boolean onLongClick (View view) {
		boolean ok=true;
		
		if (view.getId() == R.id.LeftButton) {
			if (listener != null)
				listener.onToStart();
		} else if (view.getId() == R.id.RightButton) {
			if (listener != null)
				listener.onToEnd();
		} else {
			ok = false;
		}
			
		return ok;
	}
	
	/**
	 * Posts a redraw once a second so running clocks tick, and ends when the thread is
	 * interrupted.
	 */
	@Override
	public final void run () {
		try {
			while (true) {
				uiHandler.sendEmptyMessage(0);
				Thread.sleep (1000);
			}
		} catch (InterruptedException e) {
			return;
		}
	}
}
