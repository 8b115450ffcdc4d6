package unnamed;

import com.belralia.boardgames.midp.Games;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Progress screen shown while a TurnThread waits for the server. run() moves the progress mark
 * while this screen is shown and ends once another screen has replaced it.
 */
public class ProgressScreen extends Canvas implements Runnable, CommandListener {

    private String message;
    private TurnThread thread;
    private Games parent;
    private int step;

    public ProgressScreen(String message, TurnThread thread, boolean cancelable, Games parent) {
        this.message = message;
        this.thread = thread;
        this.parent = parent;
        if (cancelable) {
            addCommand(new Command("Cancel", Command.CANCEL, 1));
            setCommandListener(this);
        }
    }

    /**
     * Cancel lets the thread send its pending request once (leaving the search or the game).
     */
    public void commandAction(Command c, Displayable d) {
        thread.forceTimeout(true);
        parent.showMainMenu(null);
    }

    public void run() {
        boolean shown = false;
        while (parent.worker == this) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException x) {
            }
            if (isShown()) {
                shown = true;
                step = (step + 1) % 8;
                repaint();
            } else if (shown) {
                break;
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        g.drawString(message, w / 2, h / 2 - 12, Graphics.HCENTER | Graphics.BASELINE);
        int x = (w - 8 * 10) / 2;
        for (int i = 0; i < 8; i++) {
            if (i == step) {
                g.fillRect(x + i * 10, h / 2, 8, 8);
            } else {
                g.drawRect(x + i * 10, h / 2, 8, 8);
            }
        }
    }
}
