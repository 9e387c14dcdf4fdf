/*
 * Shows a chess position as a 3D scene and turns touches on it into square touches for the game
 * controller. The scene, meshes, materials, board tiles and indicator lines are built on the first
 * update() call, which also sets sceneReady so handleTouch starts acting. After that, each
 * update() does three things. It refreshes tile highlights and piece sprites from the
 * GameController when boardDirty is set, advances piece animations, and re-places the orbiting
 * camera when cameraDirty is set. A touch pinch-zooms, orbits the camera, or is unprojected onto
 * the board plane, mapped to a square index and passed to game.onSquareTouch, while removed piece
 * animators are pooled in freePieces and reused by kind.
 */
package com.telbeza.chess;

import engine3d.Color;
import engine3d.MathUtil;
import engine3d.MatrixUtil;
import engine3d.PieceSprite;
import engine3d.Renderable;
import engine3d.Scene;
import engine3d.SceneRenderer;
import engine3d.Texture;
import engine3d.Vector3;
import engine3d.camera.Camera;
import engine3d.camera.MatrixBuffer;
import engine3d.camera.PerspectiveCamera;
import engine3d.geometry.Mesh;
import engine3d.geometry.QuadMeshBuilder;
import engine3d.input.TouchListener;
import engine3d.input.TouchPoint;
import engine3d.light.AmbientLight;
import engine3d.light.DirectionalLight;
import engine3d.material.PieceMaterial;
import engine3d.material.TextureMaterial;
import engine3d.view.GameSurfaceView;
import engine3d.view.control.BoardController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ChessBoardScreen implements TouchListener,
		Renderable {
	public final static String className = ChessBoardScreen.class
			.getSimpleName();

	/**
	 * World units per square; the board spans 0..80 on x and y at z = 0, and piece centres sit at
	 * multiples of 10 plus 5.
	 */
	private static final int SQUARE_SIZE = 10;

	// touch states
	private static final int TOUCH_NONE = 0;
	/**
	 * Set when a press lands off the board, so later move events orbit the camera instead of
	 * reaching the game.
	 */
	private static final int TOUCH_ROTATING = 1;
	/**
	 * Set while two fingers are down; a later single-finger move then goes to the game instead of
	 * orbiting.
	 */
	private static final int TOUCH_ZOOMING = 2;

	/**
	 * Zoom value captured when a pinch starts; the pinch scales it by the ratio of the start and
	 * current finger distances.
	 */
	float baseZoom;

	Mesh pawnModel;
	Mesh knightModel;
	Mesh bishopModel;
	Mesh rookModel;
	Mesh queenModel;
	Mesh kingModel;

	PieceMaterial lightPieceMaterial;
	PieceMaterial darkPieceMaterial;
	Texture lightSquareImage;
	Texture darkSquareImage;
	Texture borderImage;
	Texture keyImage;

	Scene scene;

	/**
	 * Animators on board squares, indexed [x column][y row] in world squares rather than by game
	 * square number; squareIndex converts between the two.
	 */
	PieceAnimator[][] pieces;
	PieceAnimator draggedPiece;
	/**
	 * Piece whose neighbours are pushed aside each frame; updateBoard sets it only when one to
	 * three pieces were placed in a pass.
	 */
	PieceAnimator focusPiece;
	/**
	 * Animators no longer on the board; their sprites stay in the scene and are parked beside the
	 * board until reused.
	 */
	LinkedList<PieceAnimator> freePieces;
	PieceSprite xAxisLine;
	PieceSprite yAxisLine;
	/**
	 * Board-plane position of the last touch that reached the game, used to place the dragged
	 * piece and the indicator lines.
	 */
	float touchX;
	float touchY;

	float lastTouchX;
	float lastTouchY;
	/**
	 * Distance that fits the whole board in view, recomputed by the scene's onUpdate; the camera
	 * uses it multiplied by zoom.
	 */
	float cameraDistance;
	/**
	 * A value of -1 tells the next two-finger event to start a new pinch; single-finger handling
	 * sets it.
	 */
	float pinchBaseDistance;

	/**
	 * Orbit position computed in update(); handleTouch also uses it as the ray origin for board
	 * picking.
	 */
	Vector3 cameraPosition = new Vector3();
	/**
	 * Board tiles indexed [x][y] like pieces; each tile's material colour is its highlight
	 * overlay.
	 */
	PieceSprite[][] squareTiles = new PieceSprite[8][8];

	// flags and related data
	boolean panning;
	/**
	 * When set, the focus piece and the dragged piece shove nearby pieces out of the way.
	 */
	boolean pushNeighbours;
	/**
	 * Set at the end of scene construction; handleTouch reports every event as unhandled until
	 * then.
	 */
	boolean sceneReady;
	/**
	 * Request flags read by update(): boardDirty runs updateBoard, and cameraDirty re-places the
	 * camera; each is cleared when handled.
	 */
	boolean boardDirty;
	boolean cameraDirty;
	float cameraYaw;
	/**
	 * Radians above the board plane, kept within π/10..π/3 by touch orbiting.
	 */
	float cameraPitch;
	int touchState;
	/**
	 * Camera distance multiplier, clamped to 0.5..2 by pinching; smaller values bring the camera
	 * closer.
	 */
	float zoom;

	/**
	 * Holds copies of the camera matrices and their inverse, rebuilt only when the camera matrices
	 * change.
	 */
	MatrixBuffer unprojector;
	/**
	 * Reused unprojection result; after handleTouch subtracts the camera position it holds the
	 * pick ray direction.
	 */
	Vector3 pickRay;

	GameController game;

	GameSurfaceView surfaceView;
	BoardController surfaceController;

	/**
	 * Only the view and controller wiring happens here; no scene objects exist until the first
	 * update() call, and the pitch starts at π/3.5, about 51 degrees.
	 */
	public ChessBoardScreen(GameController game) {
		boardDirty = true;
		cameraDirty = true;
		pushNeighbours = true;

		cameraYaw = 0;
		cameraPitch = MathUtil.PI / 3.5f;
		touchState = TOUCH_NONE;
		zoom = 1.0f;

		unprojector = new MatrixBuffer();
		pickRay = new Vector3();
		this.game = game;
		surfaceView = new GameSurfaceView(game.activity);
		surfaceView.setScreenController(this);
		surfaceController = new BoardController(surfaceView);
		surfaceController.setScreen(this);
		surfaceController.setGame(game);
		surfaceView.setKeepScreenOn(true);
		surfaceView.setFocusable(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.requestFocus();
	}

	/**
	 * Takes a pooled animator of the same kind if one exists, with the last match in freePieces
	 * winning, and makes it visible again. Otherwise it builds a new sprite: uppercase kinds get
	 * the light material and lowercase kinds the dark one. The kind must be P, N, B, R, Q or K in
	 * either case for a mesh to be chosen.
	 */
	private PieceAnimator obtainPiece(char piece) {
		PieceAnimator animator = null;
		for (PieceAnimator a : freePieces) {
			if (a.kind == piece) {
				animator = a;
			}
		}

		if (animator != null) {
			freePieces.remove(animator);
			animator.redraw = true;
			animator.sprite.visible = true;
		} else {
			PieceSprite piece3d = null;
			PieceMaterial pieceMaterial;
			if (piece == Character.toUpperCase(piece)) {
				pieceMaterial = lightPieceMaterial;
			} else {
				pieceMaterial = darkPieceMaterial;
			}
			switch (Character.toUpperCase(piece)) {
			case 'P':
				piece3d = new PieceSprite(pawnModel, pieceMaterial);
				break;
			case 'N':
				piece3d = new PieceSprite(knightModel, pieceMaterial);
				break;
			case 'B':
				piece3d = new PieceSprite(bishopModel, pieceMaterial);
				break;
			case 'R':
				piece3d = new PieceSprite(rookModel, pieceMaterial);
				break;
			case 'Q':
				piece3d = new PieceSprite(queenModel, pieceMaterial);
				break;
			case 'K':
				piece3d = new PieceSprite(kingModel, pieceMaterial);
				break;
			}

			// A new sprite goes before the first node with an equal mesh, keeping sprites that
			// share a mesh adjacent in the node list; if none matches it is appended.
			if (!scene.nodes.contains(piece3d)) {
				boolean added = false;
				// Insert next to the first node sharing the same mesh
				for (int i = 0; i < scene.nodes.size(); i++) {
					if (scene.nodes.get(i).mesh.equals(piece3d.mesh)) {
						scene.nodes.add(i, piece3d);
						added = true;
						break;
					}
				}
				if (!added) {
					scene.nodes.add(piece3d);
				}
			}

			animator = new PieceAnimator();
			animator.sprite = piece3d;
			animator.kind = piece;
			// New animators start at (150, 40), right of the board, so their first moveTo slides
			// them in.
			animator.setPosition(SQUARE_SIZE * 15f, SQUARE_SIZE * 4f);
		}

		return animator;
	}

	/**
	 * The sprite stays in the scene; updateBoard later moves every pooled animator to the parking
	 * spot.
	 */
	private void releasePiece(PieceAnimator animator) {
		animator.redraw = false;
		freePieces.add(animator);
	}

	/**
	 * Works in three stages: colour every tile by highlight priority, release animators whose kind
	 * no longer matches the game's square, then place animators on occupied squares that lack a
	 * matching one. Moves are read with the from-square in bits 6..11 and the to-square in bits
	 * 0..5, so 12 << 6 | 28 = 796 highlights squares 12 and 28; a move value of 0 means none.
	 */
	private void updateBoard() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				int square = squareIndex(i * SQUARE_SIZE, j * SQUARE_SIZE);
				// The first matching rule wins: cursor, pending move, selection with its legal
				// targets, hint move, then the last move when its style is "square"; colour 0
				// clears the overlay.
				if (!game.promotionPending && game.cursorMoved && square == game.cursorSquare) {
					squareTiles[i][j].material.color.setHex(0x88888888);
				} else if (game.pendingMove != 0 && (square == (game.pendingMove >>> 6 & 0x3F) || square == (game.pendingMove & 0x3F))) {
					squareTiles[i][j].material.color.setHex(0x33FF00FF);
				} else if (square == game.selectedSquare || (game.selectedSquare != -1 && game.showMoveHints && game.isLegalTarget(square))) {
					squareTiles[i][j].material.color.setHex(0x33FFFF00);
				} else if (game.hintMove != 0 && (square == (game.hintMove >>> 6 & 0x3F) || square == (game.hintMove & 0x3F))) {
					squareTiles[i][j].material.color.setHex(0x3300FFFF);
				} else if ("square".equals(game.lastMoveStyle) && game.lastMove != 0
						&& (square == (game.lastMove >>> 6 & 0x3F) || square == (game.lastMove & 0x3F))) {
					squareTiles[i][j].material.color.setHex(0x3300FF00);
				} else {
					squareTiles[i][j].material.color.setHex(0);
				}
			}
		}

		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				int square = squareIndex(i * SQUARE_SIZE, j * SQUARE_SIZE);
				if (pieces[i][j] != null) {
					if (pieces[i][j].kind != game.getSquare(square)) {
						releasePiece(pieces[i][j]);
						pieces[i][j] = null;
					}
				}
			}
		}

		// Once the game reports no dragged piece, the dragged sprite returns to the pool before
		// placement, so it can be reused for the drop square.
		if (game.draggedPiece == ' ' && draggedPiece != null) {
			releasePiece(draggedPiece);
			draggedPiece = null;
		}
		int movedPieces = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				int square = squareIndex(i * SQUARE_SIZE, j * SQUARE_SIZE);
				if (game.getSquare(square) != ' ') {
					if (pieces[i][j] == null
							|| pieces[i][j].kind != game.getSquare(square)) {
						// The square a piece is being dragged from gets no animator, since
						// draggedPiece draws that piece.
						if (game.draggedPiece == ' ' || square != game.selectedSquare) {
							PieceAnimator animator;
							animator = obtainPiece(game.getSquare(square));
							// Targets the square centre; column 3, row 2 goes to (35, 25).
							animator.moveTo(i * SQUARE_SIZE + SQUARE_SIZE / 2,
									j * SQUARE_SIZE + SQUARE_SIZE / 2,
									game.animationTime);
							pieces[i][j] = animator;
							animator.redraw = true;
							// With one to three placements the last placed piece becomes the
							// focus; from the fourth on the focus is cleared, so setting up 32
							// pieces leaves none.
							if (++movedPieces < 4) {
								focusPiece = animator;
							} else {
								focusPiece = null;
							}
						}
					}
				}
				if (pieces[i][j] != null) {
					// facingForward records the orientation already applied, so setBasis runs only when
					// the facing changes. Facing backwards is a 180° turn about the vertical axis.
					boolean facesForward = Character.toUpperCase(pieces[i][j].kind) == pieces[i][j].kind;
					// blacksDown flips facing for both colours, matching the mirrored square
					// mapping in squareIndex.
					if (game.blacksDown) {
						facesForward = !facesForward;
					}
					if (pieces[i][j].facingForward != facesForward) {
						if (facesForward) {
							pieces[i][j].sprite.setBasis(
									new Vector3(0.0f, 1.0f, 0.0f), new Vector3(
											0.0f, 0.0f, 1.0f), new Vector3(1.0f,
											0.0f, 0.0f));
						} else {
							pieces[i][j].sprite.setBasis(
									new Vector3(0.0f, -1.0f, 0.0f), new Vector3(
											0.0f, 0.0f, 1.0f), new Vector3(
											-1.0f, 0.0f, 0.0f));
						}
						pieces[i][j].facingForward = facesForward;
					}
				}
			}
		}
		// Obtained after placement, so it can reuse an animator released earlier in this pass.
		if (game.draggedPiece != ' ' && draggedPiece == null)
			draggedPiece = obtainPiece(game.draggedPiece);

		// Every pooled animator, including ones released in this pass, slides to the parking spot
		// at (120, 40).
		for (PieceAnimator animator : freePieces) {
			animator.moveTo(12 * SQUARE_SIZE, 4 * SQUARE_SIZE, game.animationTime);
		}
	}

	/**
	 * Any other piece whose centre lies closer than 6 units is moved to exactly 6 units away along
	 * the line from the pusher, plus up to 0.1 random jitter per axis. Its animation then restarts
	 * from there with duration animationTime. For a pusher at (45, 45) and a neighbour at (48,
	 * 45), distance 3 gives a new x of 3 * 6 / 3 + 45 = 51. The box test filters pieces before the
	 * square root is taken.
	 */
	private void pushAwayFrom(PieceAnimator animator) {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (pieces[i][j] == null || pieces[i][j] == animator)
					continue;
				float distanceX = pieces[i][j].x - animator.x;
				float distanceY = pieces[i][j].y - animator.y;

				if (Math.abs(distanceX) < 6.0f
						&& Math.abs(distanceY) < 6.0f) {
					float distance = (float) Math.sqrt(distanceX * distanceX + distanceY
							* distanceY);
					if (distance < 6.0f) {
						PieceAnimator p = pieces[i][j];
						float x = distanceX * 6.0f / distance + animator.x
								+ (float) Math.random() * 0.1f;
						float y = distanceY * 6.0f / distance + animator.y
								+ (float) Math.random() * 0.1f;
						long delay = game.animationTime;
						p.x = x;
						p.y = y;
						p.rotation = 0f;
						p.scale = 1f;
						p.startX = x;
						p.startY = y;
						p.startRotation = 0f;
						p.startScale = 1f;
						p.startTime = System.currentTimeMillis();
						p.duration = delay;
					}
				}
			}
		}
	}

	/**
	 * The returned flag reflects only advance() results; placing the indicator lines and the
	 * dragged piece does not affect it.
	 */
	private boolean updateAnimations() {
		boolean changed = false;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (pieces[i][j] != null) {
					if (pieces[i][j].advance()) {
						changed = true;
					}
				}
			}
		}
		for (PieceAnimator a : freePieces) {
			if (a.advance())
				changed = true;
		}
		if (game.showHighlights && game.draggedPiece != ' ') {
			xAxisLine.setPosition(0, touchY, 0f);
			yAxisLine.setPosition(touchX, 0, 0f);
		} else {
			// Moved far from the board while no highlighted drag is in progress.
			xAxisLine.setPosition(-100, -100, 1000.0f);
			yAxisLine.setPosition(-100, -100, 1000.0f);
		}
		if (pushNeighbours && focusPiece != null) {
			pushAwayFrom(focusPiece);
		}
		if (draggedPiece != null) {
			draggedPiece.redraw = true;
			draggedPiece.setPosition(touchX, touchY);
			if (pushNeighbours) {
				pushAwayFrom(draggedPiece);
			}
		}

		return changed;
	}

	/**
	 * Maps board world coordinates to a game square 0..63, or -1 outside 0..80. With white at the
	 * bottom, x is mirrored: (15, 25) gives 7 - 1 + 2 * 8 = 22. With blacksDown, y is mirrored
	 * instead: (15, 25) gives 1 + (7 - 2) * 8 = 41.
	 */
	final int squareIndex(int x, int y) {
		int mx = x;
		int my = y;
		int square = -1;
		if (mx >= 0 && mx <= 8 * SQUARE_SIZE && my >= 0 && my <= 8 * SQUARE_SIZE) {
			if (!game.blacksDown) {
				square = 7 - mx / SQUARE_SIZE + my / SQUARE_SIZE * 8;
			} else {
				square = mx / SQUARE_SIZE + (7 - my / SQUARE_SIZE) * 8;
			}
			if (square < 0 || square > 63) {
				square = -1;
			}
		}
		return square;
	}

	@Override
	public final void draw(SceneRenderer renderer) {
		renderer.render(scene);
	}

	/**
	 * The first call builds the whole scene; every call then refreshes the board, animations and
	 * camera as flagged, and returns whether anything changed.
	 */
	@Override
	public final boolean update() {
		boolean changed = false;
		if (scene == null) {
			scene = new Scene() {
				@Override
				public final void onUpdate() {
					// 40 is half the board width. Vertical fit grows with sin(pitch), and
					// horizontal fit uses a field of view derived from the aspect ratio. At pitch
					// π/3.5 with a square viewport, sin 0.782, cos 0.623 and tan(17.5°) 0.315 give
					// fits 2.48 and 3.17, so the distance is (3.17 + 0.62) * 40, about 152.
					float verticalFov = ((PerspectiveCamera) scene.camera).fieldOfView
							* MathUtil.PI / 180;
					float horizontalFov = (float) (2 * Math.atan(Math
							.tan(verticalFov / 2)
							* scene.camera.width
							/ scene.camera.height));
					float heightFactor = (float) Math.cos(cameraPitch);
					float verticalFit = (float) (Math.sin(cameraPitch) / Math
							.tan(verticalFov / 2));
					float horizontalFit = (float) (1 / Math
							.tan(horizontalFov / 2));
					// distance needed to fit the whole board on screen
					cameraDistance = (Math.max(verticalFit, horizontalFit)
							+ heightFactor) * 40f;
					// onUpdate only flags the camera; update() applies the new distance.
					cameraDirty = true;
				}
			};
			// Images are registered under the same names the Texture objects below are created
			// with.
			surfaceView.getRenderer3d().textures.addTexture("light_square_3d.png",
					Theme.getLightSquare3d(game.activity));
			surfaceView.getRenderer3d().textures.addTexture("dark_square_3d.png",
					Theme.getDarkSquare3d(game.activity));
			surfaceView.getRenderer3d().textures.addTexture("light_piece_3d.png",
					Theme.getLightPiece3d(game.activity));
			surfaceView.getRenderer3d().textures.addTexture("dark_piece_3d.png",
					Theme.getDarkPiece3d(game.activity));
			PerspectiveCamera camera = (PerspectiveCamera) scene.camera;
			// The camera is marked dirty only when a value actually changes.
			if (camera.fieldOfView != 35) {
				camera.fieldOfView = 35;
				camera.dirty = true;
			}
			if (camera.farPlane != 120 * SQUARE_SIZE) {
				camera.farPlane = 120 * SQUARE_SIZE;
				camera.dirty = true;
			}
			scene.add(new AmbientLight(new Color(0xFF, 0xFF, 0xFF, 0xFF)));

			DirectionalLight mainLight = new DirectionalLight(new Vector3(
					40f, 40f, 80f), new Color(0xFF, 0xFF, 0xFF, 0xFF));
			scene.add(mainLight);

			Color pieceColor = new Color(0xFF, 0xFF, 0xFF, 0xFF);
			Color reflectModerate = new Color(0xFF, 0xFF, 0xFF, 0xAA);
			Color reflectLittle = new Color(0xFF, 0xFF, 0xFF, 0x78);
			pawnModel = new com.telbeza.chess.mesh.Pawn();
			knightModel = new com.telbeza.chess.mesh.Knight();
			bishopModel = new com.telbeza.chess.mesh.Bishop();
			rookModel = new com.telbeza.chess.mesh.Rook();
			queenModel = new com.telbeza.chess.mesh.Queen();
			kingModel = new com.telbeza.chess.mesh.King();
			lightPieceMaterial = new PieceMaterial(new Texture(
					"light_piece_3d.png"), pieceColor, reflectModerate,
					reflectLittle);
			darkPieceMaterial = new PieceMaterial(new Texture(
					"dark_piece_3d.png"), pieceColor, reflectModerate,
					reflectLittle);
			lightSquareImage = new Texture("light_square_3d.png");
			darkSquareImage = new Texture("dark_square_3d.png");
			borderImage = new Texture("board_border_3d.png");
			keyImage = new Texture("key.png");

			// Sized for nine quads, eight border faces plus the table, at four and two per quad as
			// in the single-quad builders below.
			QuadMeshBuilder borderBuilder = new QuadMeshBuilder(36, 18);
			// bottom
			borderBuilder.addQuad(new Vector3(0, 0, 0), new Vector3(90,
					0, 0), new Vector3(0, -10, 0), new Vector3(90, -10, 0),
					MathUtil.toUv(1), MathUtil.toUv(1), MathUtil.toUv(512),
					MathUtil.toUv(112));
			// right
			borderBuilder.addQuad(new Vector3(80, 0, 0), new Vector3(80,
					90, 0), new Vector3(90, 0, 0), new Vector3(90, 90, 0),
					MathUtil.toUv(1), MathUtil.toUv(113),
					MathUtil.toUv(512), MathUtil.toUv(224));
			// top
			borderBuilder.addQuad(new Vector3(80, 80, 0), new Vector3(-10,
					80, 0), new Vector3(80, 90, 0), new Vector3(-10, 90, 0),
					MathUtil.toUv(1), MathUtil.toUv(225),
					MathUtil.toUv(512), MathUtil.toUv(336));
			// left
			borderBuilder.addQuad(new Vector3(0, 80, 0), new Vector3(0,
					-10, 0), new Vector3(-10, 80, 0), new Vector3(-10, -10, 0),
					MathUtil.toUv(1), MathUtil.toUv(337),
					MathUtil.toUv(512), MathUtil.toUv(448));
			// outer side of bottom border
			borderBuilder.addQuad(new Vector3(-10, -10, 0), new Vector3(90, -10,
					0), new Vector3(-10, -10, -2f), new Vector3(90,
					-10, -2f), MathUtil.toUv(1), MathUtil.toUv(449),
					MathUtil.toUv(512), MathUtil.toUv(464));
			// outer side of right border
			borderBuilder.addQuad(new Vector3(90, -10, 0), new Vector3(90,
					90, 0), new Vector3(90, -10, -2f), new Vector3(
					90, 90, -2f), MathUtil.toUv(1), MathUtil.toUv(465),
					MathUtil.toUv(512), MathUtil.toUv(480));
			// outer side of top border
			borderBuilder.addQuad(new Vector3(90, 90, 0), new Vector3(-10,
					90, 0), new Vector3(90, 90, -2f), new Vector3(
					-10, 90, -2f), MathUtil.toUv(1), MathUtil.toUv(481),
					MathUtil.toUv(512), MathUtil.toUv(496));
			// outer side of left border
			borderBuilder.addQuad(new Vector3(-10, 90, 0), new Vector3(-10,
					-10, 0), new Vector3(-10, 90, -2f), new Vector3(-10,
					-10, -2f), MathUtil.toUv(1), MathUtil.toUv(497),
					MathUtil.toUv(512), MathUtil.toUv(512));
			// table
			borderBuilder.addQuad(new Vector3(-50, 130, -2f),
					new Vector3(130, 130, -2f),
					new Vector3(-50, -50, -2f),
					new Vector3(130, -50, -2f));

			Texture border = borderImage;
			TextureMaterial borderMaterial = new TextureMaterial(
					border);
			PieceSprite table = new PieceSprite(borderBuilder,
					borderMaterial);
			table.drawOnTop = true;
			scene.add(table);

			QuadMeshBuilder square = new QuadMeshBuilder(4, 2);
			square.addQuad(new Vector3(0, SQUARE_SIZE, 0), new Vector3(
					SQUARE_SIZE, SQUARE_SIZE, 0), new Vector3(0, 0, 0), new Vector3(
					SQUARE_SIZE, 0, 0));

			// A tile is dark when i and j share parity and light otherwise, so (0, 0) is dark and
			// (1, 0) light.
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					Texture squareImage = darkSquareImage;
					if ((((i & 1) != 0) || ((j & 1) != 0))
							&& !(((i & 1) != 0) && ((j & 1) != 0))) {
						squareImage = lightSquareImage;
					}

					TextureMaterial squareMaterial = new TextureMaterial(
							squareImage);
					PieceSprite sprite = new PieceSprite(square, squareMaterial);
					// j is the x column, so tiles are stored [x][y] like pieces.
					sprite.setPosition(j * SQUARE_SIZE, i * SQUARE_SIZE, 0.f);
					squareTiles[j][i] = sprite;
					if (j == 7 && i == 7) {
						sprite.drawOnTop = true;
					}
					scene.add(sprite);
				}
			}

			// Key image for the x/y touch indicator lines
			Texture key = keyImage;
			TextureMaterial keyMaterial = new TextureMaterial(key);

			QuadMeshBuilder line = new QuadMeshBuilder(4, 2);
			// A strip one unit wide, 0.1 above the board, spanning -20..100 so it crosses the
			// border; setPosition moves it along y.
			line.addQuad(new Vector3(-SQUARE_SIZE * 2, 0.5f, 0.1f), new Vector3(
					SQUARE_SIZE * 10, 0.5f, 0.1f), new Vector3(-SQUARE_SIZE * 2,
					-0.5f, 0.1f), new Vector3(SQUARE_SIZE * 10, -0.5f, 0.1f));
			xAxisLine = new PieceSprite(line, keyMaterial);
			scene.add(xAxisLine);

			line = new QuadMeshBuilder(4, 2);
			line.addQuad(new Vector3(-0.5f, SQUARE_SIZE * 10, 0.1f), new Vector3(
					0.5f, SQUARE_SIZE * 10, 0.1f), new Vector3(-0.5f, -SQUARE_SIZE * 2,
					0.1f), new Vector3(0.5f, -SQUARE_SIZE * 2, 0.1f));
			yAxisLine = new PieceSprite(line, keyMaterial);
			scene.add(yAxisLine);

			// Created last, because updateBoard and updateAnimations need them and sceneReady lets
			// touches through only afterwards.
			pieces = new PieceAnimator[8][8];

			freePieces = new LinkedList<PieceAnimator>();

			sceneReady = true;

			// Forces the first board and camera pass within this same call.
			boardDirty = true;
			cameraDirty = true;
		}

		if (boardDirty) {
			boardDirty = false;
			updateBoard();
			changed = true;
		}

		if (updateAnimations()) {
			changed = true;
		}

		if (cameraDirty) {
			Camera camera = scene.camera;
			float distance = cameraDistance * zoom;

			// Orbits the board centre (40, 40, 0); at yaw 0 the camera sits on the -y side at
			// height distance * sin(pitch).
			cameraPosition.set(40f, 40f, 0f);
			cameraPosition.x += distance * Math.sin(cameraYaw)
					* Math.cos(cameraPitch);
			cameraPosition.y -= distance * Math.cos(cameraYaw)
					* Math.cos(cameraPitch);
			cameraPosition.z += distance * Math.sin(cameraPitch);

			float x = cameraPosition.x;
			float y = cameraPosition.y;
			float z = cameraPosition.z;
			// Position is set only on change, so an unchanged camera is not marked dirty.
			if (camera.position.x != x || camera.position.y != y
					|| camera.position.z != z) {
				camera.position.set(x, y, z);
				camera.dirty = true;
			}
			camera.lookAt(40f, 40f);
			camera.update();
			cameraDirty = false;

			changed = true;
		}

		return changed;
	}

	/**
	 * Returns false until the scene exists and true afterwards. Two fingers zoom. One finger is
	 * projected onto the board and, depending on touchState and action, orbits the camera or goes
	 * to the game.
	 */
	@Override
	public final boolean handleTouch(HashMap<Integer, TouchPoint> touches) {
		boolean handled = true;
		if (!sceneReady) {
			handled = false;
		} else if (touches.size() == 2) {
			Iterator<TouchPoint> iterator = touches.values().iterator();
			TouchPoint touch1 = iterator.next();
			TouchPoint touch2 = iterator.next();
			float dx = touch1.x - touch2.x;
			float dy = touch1.y - touch2.y;
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			// Zoom scales inversely with finger spread: baseZoom 1 with fingers going from 200 to
			// 400 px apart gives 0.5, twice as close.
			if (pinchBaseDistance == -1) {
				pinchBaseDistance = distance;
				baseZoom = zoom;
			}
			zoom = baseZoom * pinchBaseDistance / distance;
			if (zoom > 2.0f) {
				zoom = 2.0f;
			} else if (zoom < 0.5) {
				zoom = 0.5f;
			}
			cameraDirty = true;
			touchState = TOUCH_ZOOMING;
		} else if (touches.size() == 1) {
			pinchBaseDistance = -1;
			TouchPoint touch = touches.values().iterator().next();

			// unproject
			int width = scene.camera.width;
			int height = scene.camera.height;
			MatrixBuffer matrices = unprojector;
			Camera camera = scene.camera;
			float screenX = touch.x;
			float screenY = touch.y;
			Vector3 out = pickRay;
			// Converts the touch to normalized device coordinates at a fixed depth, applies the
			// inverse view-projection and divides by w; a touch at (0, height) becomes (-1, -1).
			unproject: {
				if (!Arrays.equals(camera.viewMatrix, matrices.view)
						|| !Arrays.equals(camera.projectionMatrix, matrices.projection)) {
					MatrixUtil.copy(camera.viewMatrix, matrices.view);
					MatrixUtil.copy(camera.projectionMatrix, matrices.projection);
					MatrixUtil.multiply(matrices.view, matrices.projection, matrices.combined);
					// keep the previous ray when the matrix cannot be inverted
					if (!MatrixUtil.invert(matrices.combined, matrices.inverse))
						break unproject;
				}
				matrices.inVector[0] = (screenX / 1.f / camera.width) * 2 - 1;
				matrices.inVector[1] = ((camera.height - screenY) / 1.f / camera.height) * 2 - 1;
				matrices.inVector[2] = 0.79999995f;
				matrices.inVector[3] = 1;
				MatrixUtil.transform(matrices.inverse, matrices.inVector, matrices.outVector);
				if (matrices.outVector[3] != 0) {
					matrices.outVector[0] /= matrices.outVector[3];
					matrices.outVector[1] /= matrices.outVector[3];
					matrices.outVector[2] /= matrices.outVector[3];
					out.set(matrices.outVector[0], matrices.outVector[1], matrices.outVector[2]);
				}
			}
			// Turns the unprojected point into a direction from the camera.
			out.x -= camera.position.x;
			out.y -= camera.position.y;
			out.z -= camera.position.z;

			// ray to board world position
			float d = cameraPosition.z / pickRay.z;
			float x = cameraPosition.x - pickRay.x * d;
			float y = cameraPosition.y - d * pickRay.y;

			boolean inBounds = true;
			if (x < 0 || x >= SQUARE_SIZE * 8 || y < 0 || y >= SQUARE_SIZE * 8) {
				inBounds = false;
			}

			boolean trigger = false;
			switch (touch.action) {
			// Presses off the board start orbiting; presses on it go to the game.
			case 0: // pressed
				lastTouchX = touch.x;
				lastTouchY = touch.y;
				if (inBounds) {
					trigger = true;
				} else {
					touchState = TOUCH_ROTATING;
				}
				break;
			case 1: // moved
				panning = true;
				if (touchState == TOUCH_ROTATING) {
					// Dragging across the full screen width turns yaw by π; pitch changes likewise
					// per screen height and is then clamped.
					cameraYaw += (lastTouchX - touch.x) / width * MathUtil.PI;
					cameraPitch -= (lastTouchY - touch.y) / height * MathUtil.PI;
					if (cameraPitch < MathUtil.PI / 10) {
						cameraPitch = MathUtil.PI / 10;
					} else if (cameraPitch > MathUtil.PI / 3) {
						cameraPitch = MathUtil.PI / 3;
					}
					lastTouchX = touch.x;
					lastTouchY = touch.y;
					cameraDirty = true;
					trigger = inBounds;
				} else {
					// Not orbiting, as when dragging a piece or after a pinch: every move reaches
					// the game and the board is refreshed.
					trigger = true;
					boardDirty = true;
				}
				break;
			case 2: // released
				panning = false;
				// Releases always reach the game, even off the board, so a drag can end.
				trigger = true;
				touchState = TOUCH_NONE;
				break;
			default:
				break;
			}
			if (trigger && game.interactive) {
				touchX = x;
				touchY = y;
				if (!game.setupMode) {
					// Outside setup mode, the point is clamped to 0..79 so that dragging
					// past the edge still maps to an edge square.
					if (touchX < 0)
						touchX = 0;
					if (touchY < 0)
						touchY = 0;
					if (touchX > 8 * SQUARE_SIZE - 1)
						touchX = 8 * SQUARE_SIZE - 1;
					if (touchY > 8 * SQUARE_SIZE - 1)
						touchY = 8 * SQUARE_SIZE - 1;
				}
				// In setup mode a point outside 0..80 maps to -1 here.
				int square = squareIndex((int) touchX, (int) touchY);
				game.onSquareTouch(square, touch.action);
			}
		}
		return handled;
	}
}
