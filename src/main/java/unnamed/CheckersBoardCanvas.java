/*
 * Draws an 8 by 8 checkers board centred on the canvas and moves a cursor over it from key
 * presses. The constructor picks a cell and border size from the shorter canvas side and fixes the
 * board origin. paint then draws, in order, the optional frame, the pieces, the selection and
 * cursor highlights, the header, any notice and the border. It draws into a back buffer when the
 * device does not double-buffer. The cursor and selection come from the screen object cast to
 * PeriodicTask, and when its side is 127 both drawing and key handling use a 180 degree mapping.
 */
package unnamed;

import com.belralia.boardgames.midp.Games;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckersBoardCanvas extends GameCanvas {
	
	/**
	 * Top-left pixel of the board, set once in the constructor so the board is centred; the frame
	 * is drawn borderSize pixels outside it.
	 */
	private int originX;
	private int originY;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Thickness of the frame around the board: 8 with the largest cell size, otherwise 4.
	 */
	private int borderSize;
	/**
	 * Board width in pixels, cellWidth times 8; it is also used as the height, since cells are
	 * square.
	 */
	private int boardSize;
	 
	/**
	 * Off-screen image used only when the platform does not double-buffer; while it stays null,
	 * paint draws straight to the screen.
	 */
	private Image backBuffer = null;

	
	public CheckersBoardCanvas(Games parent, boolean myTurn) {
		super(parent, myTurn);
		
		// The cell size comes from the shorter side so the whole board fits. Example: a 128 by 160
		// canvas gives min 128, which falls in the under-168 band, so cells are 14 px and the
		// board is 112 px wide.
		int min = getCanvasHeight() < getCanvasWidth() ?
				getCanvasHeight() : getCanvasWidth();
		
		if(min < 80) {
			cellWidth = 7;
			cellHeight = 7;
			borderSize = 4;
		} else if(min < 120) {
			cellWidth = 9;
			cellHeight = 9;
			borderSize = 4;
		} else if(min < 168) {
			cellWidth = 14;
			cellHeight = 14;
			borderSize = 4;
		} else {
			cellWidth = 19;
			cellHeight = 19;
			borderSize = 8;
		}
		
		boardSize = cellWidth * 8;
		
		// Centres the board; with a 128 px wide canvas and a 112 px board, originX is (128 - 112)
		// / 2 = 8.
		originX = (getCanvasWidth() - boardSize) / 2;
		originY = (getCanvasHeight() - boardSize) / 2;
	}
	
	public void paint(Graphics g) {
		if(!isDoubleBuffered()) {
			// Without platform double buffering, a new back buffer is created on every paint.
			backBuffer = Image.createImage(getWidth(), getHeight());
		}
		
		Graphics fg = g;
		// When a back buffer exists, all drawing goes to it, and fg keeps the screen's Graphics
		// for the final copy.
		if(backBuffer != null) {
			g = backBuffer.getGraphics();
		}
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// Both arrays hold a row then a column, the same order getCell and the highlight methods
		// take.
		byte[] cursor = ((PeriodicTask)screen).getCursor();
		byte[] selection = ((PeriodicTask)screen).getSelection();
		
		// Stays 0 when nothing is selected, and a 0 cell gets no selection highlight.
		byte selectedCell = 0;
		
		// If the lookup throws, selectedCell stays 0 and the selection highlight is not drawn.
		try {
			if(selection != null) {
				selectedCell = screen.getBoard().getCell(selection[0],
						selection[1]);
			}
		} catch (BoardException be) {
			; // Ignore
		}
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
		
		// The frame is drawn only when the cell provider has an image for value 31; otherwise the
		// board appears without it.
		if(cellProvider.getCellView(31, -1) != null) {
			drawFrame(g);
		}
		
		// For side 127 the board is drawn turned by 180 degrees, so highlights must use the flipped
		// mapping to land on the right cells. The cursor highlight is drawn last so it sits on
		// top of the selection one.
		if(((PeriodicTask)screen).getSide() == 127) {
			drawPiecesFlipped(g);
			if(selection != null && selectedCell != 0) {
				drawHighlightFlipped(selection[0], selection[1], g);
			}
			drawHighlightFlipped(cursor[0], cursor[1], g);
		} else {
			drawPieces(g);
			if(selection != null && selectedCell != 0) {
				drawHighlight(selection[0], selection[1], g);
			}
			drawHighlight(cursor[0], cursor[1], g);
		}
		
		// Draw the header over the pieces
		super.drawHeader(g);

		// Draw any notices
		if(super.noticeVisible) {
			drawNotice(g);
		}
		
		// The border is drawn after everything else, so nothing covers it.
		super.drawBorder(g, 0x990000, 0xFFFFFF, 0x333333);
		
		// Copies the back buffer to the screen only when drawing went to it.
		if(g != fg) {
			fg.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Draws the value 30 image at all four corners, the value 31 image above and below the board
	 * and the value 32 image to its left and right. Each one sits borderSize pixels outside the
	 * board edge.
	 */
	public void drawFrame(Graphics g) {
		Image upperLeft = (Image)cellProvider.getCellView(30, -1);
		Image upper = (Image)cellProvider.getCellView(31, -1);
		Image left = (Image)cellProvider.getCellView(32, -1);
		
		g.drawImage(upperLeft, originX - borderSize,
				originY - borderSize, Graphics.LEFT | Graphics.TOP);
		g.drawImage(upper, originX, originY - borderSize,
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(upperLeft, originX + boardSize, originY - borderSize,
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(upperLeft, originX - borderSize,
				originY + boardSize, Graphics.LEFT | Graphics.TOP);
		g.drawImage(upper, originX, originY + boardSize,
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(upperLeft, originX + boardSize, originY + boardSize,
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(left, originX - borderSize, originY,
				Graphics.LEFT | Graphics.TOP);
		g.drawImage(left, originX + boardSize, originY,
				Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Starts at the bottom-right cell and walks left, then up, so board cell (0, 0) lands in the
	 * bottom-right corner and (7, 7) in the top-left. Each image is chosen from the cell's content
	 * and its square colour.
	 */
	public void drawPiecesFlipped(Graphics g) {
		int currCellX = originX + (cellWidth * 7);
		int currCellY = originY + (cellHeight * 7);
		
		for(byte y = 0; y < 8; y++) {
			for(byte x = 0; x < 8; x++) {
				try {
					byte color = screen.getBoard().getSquareColor(y, x);
					byte cell = screen.getBoard().getCell(y, x);
					
					g.drawImage(
							(Image)cellProvider.getCellView(cell, color),
							currCellX, currCellY, Graphics.LEFT | Graphics.TOP);
					
					currCellX -= cellWidth;
				} catch (BoardException be) {
					; // Ignore
				}
			}
			// Returns x to the rightmost column before moving one row up.
			currCellX = originX + (cellWidth * 7);
			currCellY -= cellHeight;
		}
	}
	
	/**
	 * Walks rows top to bottom and columns left to right from the origin, so cell (y, x) is drawn
	 * at originX + x * cellWidth, originY + y * cellHeight.
	 */
	public void drawPieces(Graphics g) {
		int currCellX = originX + 0;
		int currCellY = originY + 0;
		
		for(byte y = 0; y < 8; y++) {
			for(byte x = 0; x < 8; x++) {
				try {
					byte color = screen.getBoard().getSquareColor(y, x);
					byte cell = screen.getBoard().getCell(y, x);
					
					g.drawImage((Image)cellProvider.getCellView(
							cell, color),
							currCellX, currCellY, Graphics.LEFT | Graphics.TOP);
					
					currCellX += cellWidth;
				} catch (BoardException be) {
					; // Ignore
				}
			}
			currCellX = originX + 0;
			currCellY += cellHeight;
		}
	}
	
	/**
	 * Draws three nested rectangles, black, white and black, each one pixel larger on every side
	 * than the last. Example: with 14 px cells, cell (2, 3) gets its inner rectangle at originX +
	 * 42, originY + 28.
	 */
	public void drawHighlight(int y, int x, Graphics g) {
		int borderX = originX + (x * cellWidth);
		int borderY = originY + (y * cellHeight);
		
		g.setColor(0x000000);
		g.drawRect(borderX, borderY, cellWidth, cellHeight);
		
		g.setColor(0xFFFFFF);
		g.drawRect(borderX - 1, borderY - 1, cellWidth + 2, cellHeight + 2);
		
		g.setColor(0x000000);
		g.drawRect(borderX - 2, borderY - 2, cellWidth + 4, cellHeight + 4);
	}
	
	/**
	 * Mirrors both coordinates as 7 minus the value, matching drawPiecesFlipped. Example: cell (0,
	 * 0) is outlined at column 7 and row 7, the bottom-right square.
	 */
	public void drawHighlightFlipped(int y, int x, Graphics g) {
		int borderY = originY + ((y * -1 + 7) * cellHeight);
		int borderX = originX + ((x * -1 + 7) * cellWidth);
		
		g.setColor(0x000000);
		g.drawRect(borderX, borderY, cellWidth, cellHeight);
		
		g.setColor(0xFFFFFF);
		g.drawRect(borderX - 1, borderY - 1, cellWidth + 2, cellHeight + 2);
		
		g.setColor(0x000000);
		g.drawRect(borderX - 2, borderY - 2, cellWidth + 4, cellHeight + 4);
	}
	
	/**
	 * Each key press clears the current notice before the cursor moves.
	 */
	public void keyPressed(int keyCode) {
		// Clear any notice
		super.notice = null;
		
		// With the board flipped for side 127, UP adds 1 to the row so the cursor still moves
		// upward on screen.
		if(((PeriodicTask)screen).getSide() == 127) {
			moveCursorFlipped(keyCode);
		} else {
			moveCursorByKey(keyCode);
		}
	}

	/**
	 * All four directions are reversed compared with moveCursorByKey, so LEFT adds 1 to the column
	 * and RIGHT subtracts 1. FIRE and the game keys leave newY and newX at the cursor, so the
	 * check below only sets it again to the same place.
	 */
	private void moveCursorFlipped(int keyCode) {
		byte[] cursor = ((PeriodicTask)screen).getCursor();
		
		byte newY = cursor[0];
		byte newX = cursor[1];
		
		switch (getGameAction(keyCode)) {
		case UP:
			newY = (byte)(cursor[0] + 1);
			newX = cursor[1];
			break;
		case LEFT:
			newY = cursor[0];
			newX = (byte)(cursor[1] + 1);
			break;
		case RIGHT:
			newY = cursor[0];
			newX = (byte)(cursor[1] - 1);
			break;
		case DOWN:
			newY = (byte)(cursor[0] - 1);
			newX = cursor[1];
			break;
		case FIRE:
			((PeriodicTask)screen).fire();
			break;
		case GAME_A:
		case GAME_B:
			showInGameMenu();
			break;
		default:
			break;
		}
		
		// Wrap if the user trys to move off the board edge
		if(screen.getBoard().isOnBoard(newY, newX)) {
			((PeriodicTask)screen).setCursor(newY, newX);
		} else {
			wrapCursor(newY, newX);
		}

		System.gc();
	}
	
	/**
	 * If the row is still on the board, the column ran off an edge and jumps to the other side;
	 * otherwise the row wraps. Example: newX of -1 on a valid row becomes the last index, and newX
	 * past the end becomes 0. Only one axis is wrapped per call.
	 */
	private void wrapCursor(byte newY, byte newX) {		
		if(screen.getBoard().isOnBoard(newY, (byte)0)) {
			if(newX < 0) {
				newX = (byte)(screen.getBoard().getBoard().length - 1);
			} else {
				newX = 0;
			}
		} else {
			if(newY < 0) {
				newY = (byte)(screen.getBoard().getBoard()[0].length - 1);
			} else {
				newY = 0;
			}
		}
		
		((PeriodicTask)screen).setCursor(newY, newX);
	}
	
	/**
	 * UP and DOWN change the row by one and LEFT and RIGHT the column. The result is set when it
	 * is on the board and wrapped otherwise.
	 */
	private void moveCursorByKey(int keyCode) {
		byte[] cursor = ((PeriodicTask)screen).getCursor();
		
		byte newY = cursor[0];
		byte newX = cursor[1];
		
		switch (getGameAction(keyCode)) {
		case UP:
			newY = (byte)(cursor[0] - 1);
			newX = cursor[1];
			break;
		case LEFT:
			newY = cursor[0];
			newX = (byte)(cursor[1] - 1);
			break;
		case RIGHT:
			newY = cursor[0];
			newX = (byte)(cursor[1] + 1);
			break;
		case DOWN:
			newY = (byte)(cursor[0] + 1);
			newX = cursor[1];
			break;
		case FIRE:
			((PeriodicTask)screen).fire();
			break;
		case GAME_A:
		case GAME_B:
			showInGameMenu();
			break;
		default:
			break;
		}
		
		if(screen.getBoard().isOnBoard(newY, newX)) {
			((PeriodicTask)screen).setCursor(newY, newX);
		} else {
			wrapCursor(newY, newX);
		}
	}
	
	public int getCellHeight() {
		return cellHeight;
	}
	
	public int getCellWidth() {
		return cellWidth;
	}
}
