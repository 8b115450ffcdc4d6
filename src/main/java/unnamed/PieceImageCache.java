/*
 * Cuts fixed-size tiles out of one sprite sheet and hands them out by cell value: pieces, light
 * and dark squares, and a small frame tile. The constructor loads everything at once for the given
 * cell size, and getCellView only looks up fields. refresh drops all images, so later lookups
 * return null. If the sheet cannot be read, the IOException is swallowed and every lookup returns
 * null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PieceImageCache implements CellProvider {
	
	private Image tileLight = null;
	private Image tileDark = null;
	
	private Image tile3 = null;
	private Image tile1 = null;
	private Image tile2 = null;
	private Image tile0 = null;
	
	private Image tileSmall = null;
	private Image horizontalGrid = null;
	private Image verticalGrid = null;
	
	/**
	 * With 7 px tiles, chooses between the sheet strips at y 42 and y 49.
	 */
	private boolean color;
	
	public PieceImageCache(int checkersSize, boolean color) {
		this.color = color;
		
		try {
			loadSprites(checkersSize);
		} catch (IOException ioe) {
			;
		}
	}
	
	/**
	 * Value 0 returns tileDark when squareColor is 127 and tileLight otherwise. Unknown values
	 * return null.
	 */
	public Object getCellView(int cellValue, int squareColor) {
		if(cellValue == 0) {
			if(squareColor == 127) {
				return tileDark;
			} else {
				return tileLight;
			}
		} else {
			// Values 11 to 14 map to tile3 down to tile0, and 30, 31 and 32 are the corner and
			// edge images that drawFrame asks for.
			switch (cellValue) {
			case 30:
				return tileSmall;
			case 31:
				return horizontalGrid;
			case 32:
				return verticalGrid;
			case 11:
				return tile3;
			case 12:
				return tile2;
			case 13:
				return tile1;
			case 14:
				return tile0;
			default:
				return null;
			}
		}
	}
	
	/**
	 * Each size uses one horizontal strip of the sheet starting at tileY, and any size other than
	 * 9, 14 or 19 falls back to the 7 px strip. A tile is cut by drawing the whole sheet into a
	 * small image at a negative offset, so only the wanted square lands inside it.
	 */
	private void loadSprites(int checkersSize)
			throws IOException {
		Image source = Image.createImage("/dama.png");
		
		int tileX = 0;
		int tileY = 0;
		
		int tileSize = 0;
		
		// Edge thickness of the frame tile: 4, except 8 for 19 px cells, which matches borderSize
		// in CheckersBoardCanvas.
		int gridSize = 4;
		
		switch (checkersSize) {
		case 7:
			tileX = 0;
			tileY = color ? 42 : 49;
			tileSize = 7;
			break;
		case 9:
			tileX = 0;
			tileY = 33;
			tileSize = 9;
			break;
		case 14:
			tileX = 0;
			tileY = 19;
			tileSize = 14;
			break;
		case 19:
			tileX = 0;
			tileY = 0;
			tileSize = 19;
			gridSize = 8;
			break;
		default:
			tileX = 0;
			tileY = color ? 42 : 49;
			tileSize = 7;
			break;
		}
		
		tile0 = Image.createImage(tileSize, tileSize);
		// Tile n sits at x = n * tileSize. For example, with 14 px tiles, tileLight (index 4)
		// starts at x 56.
		tile0.getGraphics().drawImage(source, -(0 + tileX),
				-(0 + tileY), Graphics.LEFT | Graphics.TOP);
		
		tile1 = Image.createImage(tileSize, tileSize);
		tile1.getGraphics().drawImage(source, -(1 * tileSize + tileX),
				-(0 + tileY), Graphics.LEFT | Graphics.TOP);
		
		tile2 = Image.createImage(tileSize, tileSize);
		tile2.getGraphics().drawImage(source, -(2 * tileSize + tileX),
				-(0 + tileY), Graphics.LEFT | Graphics.TOP);
		
		tile3 = Image.createImage(tileSize, tileSize);
		tile3.getGraphics().drawImage(source, -(3 * tileSize + tileX),
				-(0 + tileY), Graphics.LEFT | Graphics.TOP);
		
		tileLight = Image.createImage(tileSize, tileSize);
		tileLight.getGraphics().drawImage(source, -(4 * tileSize + tileX),
				-(0 + tileY), Graphics.LEFT | Graphics.TOP);
		
		tileDark = Image.createImage(tileSize, tileSize);
		tileDark.getGraphics().drawImage(source, -(5 * tileSize + tileX),
				-(0 + tileY), Graphics.LEFT | Graphics.TOP);
		
		// The small tile is gridSize square and taken from slot 6 of the strip, so with 19 px
		// cells it is the top-left 8 by 8 of that slot.
		tileSmall = Image.createImage(gridSize, gridSize);
		tileSmall.getGraphics().drawImage(source, -(6 * tileSize + tileX),
				-(0 + tileY), Graphics.LEFT | Graphics.TOP);
		
		// The strip is eight cells wide. The loop runs up to i equal to the width, so the last
		// copy starts at the right edge and is clipped. Example: 14 px cells give a 112 px strip
		// with copies at 0, 4, ... 112.
		horizontalGrid = Image.createImage(tileSize * 8, gridSize);
		Graphics fg = horizontalGrid.getGraphics();
		
		for(int i = 0; i <= tileSize*8; i += gridSize) {
			fg.drawImage(tileSmall, i, 0, Graphics.LEFT | Graphics.TOP);
		}
		
		// Tile the small image down a column
		verticalGrid = Image.createImage(gridSize, tileSize * 8);
		fg = verticalGrid.getGraphics();
		
		for(int i = 0; i <= tileSize*8; i += gridSize) {
			fg.drawImage(tileSmall, 0, i, Graphics.LEFT | Graphics.TOP);
		}
		
		// Drops the sheet reference so only the cut tiles stay in memory.
		source = null;
	}

	/**
	 * After this, getCellView returns null for every value. loadSprites is private and called only
	 * from the constructor, so only a new instance loads the images again.
	 */
	public void refresh() {
		tileLight = null;
		tileDark = null;
		
		tile3 = null;
		tile1 = null;
		tile2 = null;
		tile0 = null;
		
		tileSmall = null;
		horizontalGrid = null;
		verticalGrid = null;
		
		System.gc();
	}
}
