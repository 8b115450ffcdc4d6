/*
 * Shows a window of 9 px cells over a board of up to 20 by 20 and scrolls it to keep the cursor in
 * view. The constructor sizes the window from the canvas and centres it in the 20 by 20 range.
 * paint shrinks the window to a smaller board, optionally moves the cursor to the last move, and
 * scrolls one step at a time until the cursor is visible. It then draws the cells, edge lines,
 * cursor outline, header, notice and border. The cursor lives in the screen object cast to
 * TicTacToeController.
 */
package unnamed;

import com.belralia.boardgames.midp.Games;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingBoardCanvas extends GameCanvas {
	
	private byte cellWidth;
	private byte cellHeight;
	private byte visibleRows;
	private byte visibleCols;
	
	/**
	 * First and last board row shown, inclusive; scrollViewport shifts both ends together, and
	 * colRange works the same way for columns.
	 */
	private byte[] rowRange = new byte[2];
	private byte[] colRange = new byte[2];
	
	/**
	 * Pixel bounds of the drawn window; endX and endY are one past the last cell pixel.
	 */
	private short originX;
	private short endX;
	private short originY;
	private short endY;
	
	private Image backBuffer = null;
	
	public ScrollingBoardCanvas(Games parent, boolean myTurn) {
		super(parent, myTurn);

		cellWidth = 9;
		cellHeight = 9;	

		// Number of whole cells that fit, capped at 20. Example: a 176 px high canvas fits 176 / 9
		// = 19 rows.
		visibleRows = (byte)(getCanvasHeight() / cellHeight);
		if(visibleRows > 20) {
			visibleRows = 20;
		}
		
		visibleCols = (byte)(getCanvasWidth() / cellWidth);
		if(visibleCols > 20) {
			visibleCols = 20;
		}
		
		if(visibleRows == 20) {
			rowRange[0] = 0;
			rowRange[1] = (byte)(visibleRows - 1);
		} else {
			// Centres the window in the 20-row range. Example: 14 visible rows give offset 6, so
			// rows 3 to 16 are shown; 19 rows give offset 1 and rows 0 to 18.
			byte offset = (byte)(20 - visibleRows);
			
			rowRange[0] = (byte)(offset / 2);
			rowRange[1] = (byte)((offset / 2) + visibleRows - 1);
		}
		
		if(visibleCols == 20) {
			colRange[0] = 0;
			colRange[1] = (byte)(visibleCols - 1);
		} else {
			byte offset = (byte)(20 - visibleCols);
			
			colRange[0] = (byte)(offset / 2);
			colRange[1] = (byte)((offset / 2) + visibleCols - 1);
		}
		
		originX = 0;
		// Example: 14 columns give endX = 126.
		endX = (short)(originX + (cellWidth * visibleCols));
		originY = 0;
		endY = (short)(originY + (cellHeight * visibleRows));
	}
	
	public int getCellWidth() {
		return cellWidth;
	}
	
	public int getCellHeight() {
		return cellHeight;
	}

	public void paint(Graphics g) {
		if(!isDoubleBuffered()) {
			backBuffer = Image.createImage(getWidth(), getHeight());
		}
		
		Graphics fg = g;
		if(backBuffer != null) {
			g = backBuffer.getGraphics();
		}
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		byte[][] board = screen.getBoard().getBoard();
		
		// If the board has fewer rows or columns than fit, the window count is cut to the board's
		// size.
		if(board.length < visibleRows) {
			visibleRows = (byte)board.length;
		}
		if(board[0].length < visibleCols) {
			visibleCols = (byte)board[0].length;
		}
		
		// Scroll the viewport to the last move when requested
		if(super.syncCursor) {
			// Only the first entry of getLastMove is used as the scroll target.
			byte[] lastMove = getGameScreen().getBoard().getLastMove()[0];
			
			// scrollViewport moves the window one step per call, so the loop repeats until the
			// target's row and column are both inside.
			while(!isInViewport(lastMove)) {
				scrollViewport(lastMove[0], lastMove[1]);
			}
			
			// The flag is cleared so later paints leave the cursor where the player moves it.
			super.syncCursor = false;
			((TicTacToeController)screen).setCursor(lastMove[0], lastMove[1]);
		}
		
		byte[] cursor = ((TicTacToeController)screen).getCursor();
		// keyPressed only changes the cursor, so the window catches up with it here on the next
		// paint.
		if(!isInViewport(cursor)) {
			while(!isInViewport(cursor)) {
				scrollViewport(cursor[0], cursor[1]);
			}
		}
		
		drawVisibleCells(g);
		
		drawGridBorder(g);
		drawSelection(g);
		
		// Draw the header over the pieces
		super.drawHeader(g);

		// Draw any notices
		if(super.noticeVisible) {
			drawNotice(g);
		}
		
		super.drawBorder(g, 0x990000, 0xFFFFFF, 0x333333);
		
		if(g != fg) {
			fg.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * An edge line is drawn only on a side where the window reaches index 0 or 19, so a line
	 * appears only at an end of the 20 by 20 range.
	 */
	private void drawGridBorder(Graphics g) {
		g.setStrokeStyle(Graphics.SOLID);
		if(super.display.isColor()) {
			g.setColor(0xFF0077);
		} else {
			g.setColor(0xFFFFFF);
		}
		
		if(colRange[0] == 0) {
			g.drawLine(originX, originY, originX, endY - 1);
		}
		if(colRange[1] == 19) {
			g.drawLine(endX - 1, originY, endX - 1, endY - 1);
		}
		
		if(rowRange[0] == 0) {
			g.drawLine(originX, originY, endX - 1, originY);
		}
		if(rowRange[1] == 19) {
			g.drawLine(originX, endY - 1, endX - 1, endY - 1);
		}
	}
	
	/**
	 * Window cell (y, x) shows board cell (y + rowRange[0], x + colRange[0]), and -1 is passed as
	 * the square colour.
	 */
	public void drawVisibleCells(Graphics g) {
		int currCellX = originX;
		int currCellY = originY;
		
		for(byte y = 0; y < visibleRows; y++) {
			for(byte x = 0; x < visibleCols; x++) {
				try {
					byte row = (byte)(y + rowRange[0]);
					byte col = (byte)(x + colRange[0]);
					
					byte cell = screen.getBoard().getCell(row, col);
					g.drawImage((Image)cellProvider.getCellView(
							cell, -1),
							currCellX, currCellY, Graphics.LEFT | Graphics.TOP);
					
					currCellX += cellWidth;
				} catch (BoardException be) {
					; // Ignore
				}
			}
			currCellX = originX;
			currCellY += cellHeight;
		}
	}
	
	/**
	 * Unlike CheckersBoardCanvas, a move that leaves the board is ignored instead of wrapped, and
	 * scrolling waits for the next paint.
	 */
	public void keyPressed(int keyCode) {
		super.notice = null;
		
		byte[] cursor = ((TicTacToeController)screen).getCursor();
		
		byte newRow = cursor[0];
		byte newCol = cursor[1];
		
		switch (getGameAction(keyCode)) {
		case UP:
			newRow = (byte)(cursor[0] - 1);
			newCol = cursor[1];
			break;
		case LEFT:
			newRow = cursor[0];
			newCol = (byte)(cursor[1] - 1);
			break;
		case RIGHT:
			newRow = cursor[0];
			newCol = (byte)(cursor[1] + 1);
			break;
		case DOWN:
			newRow = (byte)(cursor[0] + 1);
			newCol = cursor[1];
			break;
		case FIRE:
			((TicTacToeController)screen).fire();
			break;
		case GAME_A:
		case GAME_B:
			showInGameMenu();
			break;
		default:
			break;
		}
		
		if(screen.getBoard().isOnBoard(newRow, newCol)) {
			((TicTacToeController)screen).setCursor(newRow, newCol);
		}
		
		System.gc();
	}
	
	/**
	 * Example: with colRange[0] at 3 and the cursor in column 5, the inner outline starts at
	 * originX + 2 * 9 = 18 px.
	 */
	public void drawSelection(Graphics g) {
		byte[] cursor = ((TicTacToeController)screen).getCursor();
		
		byte selY = cursor[0];
		byte selX = cursor[1];
		
		// Position of the cursor relative to the visible viewport
		int borderX = originX + ((selX - colRange[0]) * cellWidth);
		int borderY = originY + ((selY - rowRange[0]) * cellHeight);
		
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(0x000000);
		g.drawRect(borderX, borderY, cellWidth, cellHeight);
		
		g.setColor(0xFFFFFF);
		g.drawRect(borderX - 1, borderY - 1, cellWidth + 1, cellHeight + 1);
		
		g.setColor(0x000000);
		g.drawRect(borderX - 2, borderY - 2, cellWidth + 3, cellHeight + 3);
	}
	
	/**
	 * True only when both the row and the column lie within their inclusive ranges.
	 */
	private boolean isInViewport(byte[] cursor) {
		if(cursor[0] >= rowRange[0] && cursor[0] <= rowRange[1]) {
			if(cursor[1] >= colRange[0] && cursor[1] <= colRange[1]) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Example: if the window shows rows 3 to 16 and the target is row 17, one call moves it to
	 * rows 4 to 17; a target already inside leaves that axis unchanged.
	 */
	private void scrollViewport(int y, int x) {
		//Seperate checks for the rows and columns
		//Shift the view one step towards the given cell
		
		if(y < rowRange[0]) {
			rowRange[0]--;
			rowRange[1]--;
		} else if(y > rowRange[1]) {
			rowRange[0]++;
			rowRange[1]++;
		}
	
		if(x < colRange[0]) {
			colRange[0]--;
			colRange[1]--;
		} else if(x > colRange[1]) {
			colRange[0]++;
			colRange[1]++;
		}
	}	
}
