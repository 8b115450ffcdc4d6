package unnamed;

import java.util.Timer;

public abstract class PeriodicTask extends GameScreen 
{
	private int period;
	private Timer timer;
	private int mode;
	private int restoreMode;
	private byte[] primary = new byte[2];
	private byte[] secondary = null;
	
	
	public PeriodicTask(GameClient controller, int mode, GameBoard board, int period)
	{
		super(controller, board);
		this.mode = mode;
		// turn value set on the board when this task is deactivated
		this.restoreMode = mode == 127 ? 1 : 127;
		this.period = period;
	}
	
	public void endOpponentTurn()
	{
		timer = new Timer();
		CountdownTask.resetCountdown();
		if(board.getTurn() != getMode()){
			controller.sendGameUpdate(false);
		}else{
			// The tick interval is a tenth of the period in milliseconds, so a period of 30 ticks
			// every 3000 ms and ten ticks span it. The first tick comes after one second.
			timer.scheduleAtFixedRate(new CountdownTask(canvas), 1000, (period * 1000) / 10);
		}
	}
	
	public boolean isMyTurn() { return true; }
	
	public void dispose()
	{
		// The timer must have been created by activate or endOpponentTurn before this runs.
		timer.cancel();
		super.dispose();
	}
	
	abstract public void tick();		
	
	public byte[] getPrimary() { return primary; }
	public void setPrimary(byte x, byte y) 
	{ 
		primary[0] = x;
		primary[1] = y;
		canvas.repaint();
	}
	
	public void setSecondary(byte x, byte y) 
	{
		// This array is created on first use, so getSecondary returns null until this method or
		// applyPrimary has run.
		if(secondary == null) secondary = new byte[2];
		secondary[0] = x;
		secondary[1] = y;
		canvas.repaint();
	}
	
	public void applyPrimary() { setSecondary(primary[0], primary[1]); }
	public byte[] getSecondary() { return secondary; }
	
	public void deactivate()
	{
		this.board.setTurn(restoreMode);		
		timer.cancel();
		canvas.repaint();
		controller.sendMove(board.getHistory());
	}
	
	public void activate()
	{
		CountdownTask.resetCountdown();
		board.setTurn(this.mode);
		canvas.clearSelection();
		timer = new Timer();
		// Unlike endOpponentTurn, the first tick fires at once.
		timer.scheduleAtFixedRate(new CountdownTask(canvas), 0, (period * 1000) / 10);		
	}
	
	public int getMode() { return mode; }
	public Timer getTimer() { return timer; }
	
	public boolean isModeActive()
	{
		return this.mode == board.getTurn();
	}
		
}
