/*
 * Builds the game screen for a chosen board game. The constructor registers two games, each with a
 * mode code and a help text. startGame frees the old screen, then builds a matching board,
 * controller, canvas and cell-sprite provider from the session's mode. It links them to each other
 * and to the session, and finally shows the canvas.
 */
package com.belralia;

import com.belralia.boardgames.midp.Games;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;

import unnamed.GameBoard;
import unnamed.CheckersBoard;
import unnamed.GameScreen;
import unnamed.CellProvider;
import unnamed.TicTacToeController;
import unnamed.GomokuBoard;
import unnamed.GameCanvas;
import unnamed.GameInitializer;
import unnamed.GameSession;
import unnamed.CheckersBoardCanvas;
import unnamed.ScrollingBoardCanvas;
import unnamed.PieceImageCache;
import unnamed.PeriodicTask;
import unnamed.GameClient;
import unnamed.TicTacToeSprites;
import unnamed.CheckersController;

public class BoardGames extends Games {
	public BoardGames() {
		// Names, mode codes and help texts line up by index; the codes 4 and 1 are the same values
		// startGame switches on, building a GomokuBoard for TicTacToe and a CheckersBoard for
		// Checkers.
		super(new String[]{"TicTacToe", "Checkers"},
						new byte[]{4, 1},
						new String[]{
			"The current player will see a time-bar on the right side and must execute a move before the time-bar disappears. If the real board (20x20) is bigger than your screen can display, you can scroll the board by moving the cursor into the egde of the screen.",
			"The current player will see a time-bar on the right side and must execute a move before the time-bar disappears. To move a piece first position the cursor over the piece you wish to move and press FIRE, this will select the piece. Then move the cursor to the destination position and press FIRE again. If the move is legal and it is your turn thepiece will change position."
		});
	}

	@Override
	public GameInitializer createGame(int type) {
		return null;
	}

	@Override
	public void startGame(GameSession game) {
		GameScreen gameController = null;
		GameCanvas canvas = null;
		CellProvider spriteProvider = null;
		GameBoard gameBoard = null;

		// The previous screen's resources are released and a collection is requested before the
		// new board, canvas and images are allocated.
		super.releaseResources();

		System.gc();

		switch(game.getMode()) {
			case 1: {
				gameBoard = new CheckersBoard();
				gameController = new CheckersController(GameClient.getInstance(), game.getSide(), gameBoard, game.getMoveTime());
				// The cast requires each controller built here to also be a PeriodicTask, or a
				// ClassCastException is thrown; the canvas takes its starting side-to-move flag
				// from it.
				canvas = new CheckersBoardCanvas(this, ((PeriodicTask) gameController).isSideToMove());
				spriteProvider = new PieceImageCache(canvas.getCellWidth(), super.display.isColor());
			} break;
			
			case 4: {
				gameBoard = new GomokuBoard();
				gameController = new TicTacToeController(GameClient.getInstance(), game.getSide(), gameBoard, game.getMoveTime());
				canvas = new ScrollingBoardCanvas(this, ((PeriodicTask) gameController).isSideToMove());
				spriteProvider = new TicTacToeSprites(canvas.getCellWidth(), canvas.getCellHeight(), super.display.isColor());
			} break;

			default:
				break;
		}

		gameBoard.setWinCheckEnabled(false);

		// Controller and canvas each keep a reference to the other; the sprite provider was sized
		// from this canvas's cell dimensions.
		gameController.setCanvas(canvas);
		canvas.setController(gameController);
		game.setScreen(gameController);
		canvas.setCellProvider(spriteProvider);
		gameController.endOpponentTurn();
		
		Display display = Display.getDisplay(this);
		
		try {
			// Sets light 0 to level 80; an IllegalArgumentException is swallowed so the game still
			// starts.
			DeviceControl.setLights(0, 80);  
		} catch (IllegalArgumentException e) {
		}
		
		display.setCurrent(canvas);

		super.currentScreen = canvas;
	}
}
