/*
 * Holds the settings and state of one game, such as its index, side, speed, move time and
 * opponent, together with the screen and TurnThread working on it. Callers fill the fields through
 * setters. release stops the screen's timer when the screen is a PeriodicTask, then tells the
 * listener to time out and drops it, so a second call skips that step.
 */
package unnamed;

import java.util.Timer;

public class GameSession {
	
	private int gameIndex = 0;
	private int pageCount = 0;
	
	private byte speed = 0;
	private byte mode = 0;
	
	private int moveTime = 0;
	private int rowCount = 0;
	
	private byte style = 0;
	private byte level = 0;
	
	private String title;
	
	private String opponentName;

	/**
	 * side, opponentSide and opponentRating hold 666 until they are set.
	 */
	private int side = 666;
	
	private int opponentSide = 666;
	private int opponentRating = 666;
	
	private GameScreen screen;
	private TurnThread listener;
	
	public GameSession() {
		super();
	}
	
	public String toString() {
		return super.toString();
	}
	
	public GameScreen getScreen() {
		return screen;
	}
	
	public int getGameIndex() {
		return gameIndex;
	}
	
	public int getSide() {
		return side;
	}
	
	public int getMoveTime() {
		return moveTime;
	}
	
	public int getRowCount() {
		return rowCount;
	}
	
	public byte getStyle() {
		return style;
	}
	
	public byte getMode() {
		return mode;
	}
	
	public String getOpponentName() {
		return opponentName;
	}
	
	public byte getSpeed() {
		return speed;
	}
	
	public void setScreen(GameScreen screen) {
		this.screen = screen;
	}
	
	public void setGameIndex(int gameIndex) {
		this.gameIndex = gameIndex;
	}
	
	public void setSide(int side) {
		this.side = side;
	}
	
	public void setMoveTime(int moveTime) {
		this.moveTime = moveTime;
	}
	
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	
	public void setStyle(byte style) {
		this.style = style;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public void setOpponentSide(int opponentSide) {
		this.opponentSide = opponentSide;
	}

	public void setOpponentName(String opponentName) {
		this.opponentName = opponentName;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setSpeed(byte speed) {
		this.speed = speed;
	}

	public int getOpponentRating() {
		return opponentRating;
	}

	public void setOpponentRating(int opponentRating) {
		this.opponentRating = opponentRating;
	}

	public void setListener(TurnThread listener) {
		this.listener = listener;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Cancelling the Timer stops its scheduled tasks. forceTimeout is passed false, and the
	 * listener reference is cleared before a garbage collection is requested.
	 */
	public void release() {
		if(screen != null && screen instanceof PeriodicTask) {
			Timer timer = ((PeriodicTask)screen).getTimer();
			if(timer != null) {
				timer.cancel();
			}
		}
		
		if(listener != null) {
			listener.forceTimeout(false);
			listener = null;
			System.gc();
		}
	}
}
