/*
 * Abstract game screen for one side's turn, which runs a countdown timer only while that side is
 * to move. activate gives the board's turn to this side and starts a Timer that fires
 * CountdownTask repeatedly. deactivate hands the turn to the opponent, stops the timer and sends
 * the board history to the controller. endOpponentTurn starts the countdown only if the board says
 * it is now this side's move. Cursor and selection are two-byte coordinate pairs, and each setter
 * repaints the canvas.
 */
package unnamed;

import java.util.Timer;

public abstract class PeriodicTask extends GameScreen 
{
	private int period;
	/**
	 * Assigned only in endOpponentTurn and activate, so dispose and deactivate need one of those
	 * to have run first.
	 */
	private Timer timer;
	private int side;
	private int opponentSide;
	private byte[] cursor = new byte[2];
	private byte[] selection = null;
	
	
	public PeriodicTask(GameClient controller, int side, GameBoard board, int period)
	{
		super(controller, board);
		this.side = side;
		// turn value set on the board when this task is deactivated
		this.opponentSide = side == 127 ? 1 : 127;
		this.period = period;
	}
	
	public void endOpponentTurn()
	{
		timer = new Timer();
		CountdownTask.resetCountdown();
		if(board.getTurn() != getSide()){
			controller.sendGameUpdate(false);
		}else{
			// The countdown starts after one second, then ticks every period*100 ms, which is ten
			// ticks per period (a period of 30 gives 3000 ms).
			timer.scheduleAtFixedRate(new CountdownTask(canvas), 1000, (period * 1000) / 10);
		}
	}
	
	public boolean isMyTurn() { return true; }
	
	public void dispose()
	{
		// Stops the countdown thread before the screen's own teardown.
		timer.cancel();
		super.dispose();
	}
	
	abstract public void fire();		
	
	public byte[] getCursor() { return cursor; }
	public void setCursor(byte x, byte y) 
	{ 
		cursor[0] = x;
		cursor[1] = y;
		canvas.repaint();
	}
	
	public void setSelection(byte x, byte y) 
	{
		// This array is created on first use, so getSelection returns null until this method or
		// selectCursor has run.
		if(selection == null) selection = new byte[2];
		selection[0] = x;
		selection[1] = y;
		canvas.repaint();
	}
	
	public void selectCursor() { setSelection(cursor[0], cursor[1]); }
	public byte[] getSelection() { return selection; }
	
	public void deactivate()
	{
		this.board.setTurn(opponentSide);		
		timer.cancel();
		canvas.repaint();
		controller.sendMove(board.getHistory());
	}
	
	public void activate()
	{
		CountdownTask.resetCountdown();
		board.setTurn(this.side);
		canvas.clearNotice();
		timer = new Timer();
		// A delay of 0 makes the first tick fire immediately.
		timer.scheduleAtFixedRate(new CountdownTask(canvas), 0, (period * 1000) / 10);		
	}
	
	public int getSide() { return side; }
	public Timer getTimer() { return timer; }
	
	public boolean isSideToMove()
	{
		return this.side == board.getTurn();
	}
		
}
