package unnamed;

import java.util.Timer;

/**
 * Holds the settings for one game and the screen and listener it owns.
 */
public class GameSession {
	
	private int pageIndex = 0;
	private int pageCount = 0;
	
	private byte speed = 0;
	private byte mode = 0;
	
	private int scrollOffset = 0;
	private int rowCount = 0;
	
	private byte style = 0;
	private byte level = 0;
	
	private String title;
	
	private String message;

	/**
	 * timeout, retryLimit and maxValue hold 666 until they are set.
	 */
	private int timeout = 666;
	
	private int retryLimit = 666;
	private int maxValue = 666;
	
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
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public int getScrollOffset() {
		return scrollOffset;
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
	
	public String getMessage() {
		return message;
	}
	
	public byte getSpeed() {
		return speed;
	}
	
	public void setScreen(GameScreen screen) {
		this.screen = screen;
	}
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setScrollOffset(int scrollOffset) {
		this.scrollOffset = scrollOffset;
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

	public void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

	public void setMessage(String message) {
		this.message = message;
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

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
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
	 * The timer is cancelled only when the screen is a PeriodicTask. The listener is forced to
	 * time out and then dropped, so a second call skips that step. A repeated Timer.cancel has no
	 * effect.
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
