package unnamed;

import com.belralia.boardgames.midp.Games;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Base of both board canvases: the header with the time-bar on the right side, the notices over
 * the board, and the in-game screens (menu, chat line, game-over menu), whose commands it takes.
 */
public abstract class GameCanvas extends Canvas implements CommandListener {

    /** Width of the time-bar on the right side, which the board may not use. */
    private static final int BAR_WIDTH = 4;

    public GameScreen screen;
    public CellProvider cellProvider;
    public Display display;
    public boolean syncCursor;
    public boolean noticeVisible;
    public String notice;

    private byte countdown = 10;
    private boolean chatNotice;
    private Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    private Command sendCommand = new Command("Send", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private List inGameMenu;
    private List gameOverMenu;
    private TextBox messageBox;

    public GameCanvas(Games parent, boolean myTurn) {
        this.display = parent.display;
        addCommand(menuCommand);
        setCommandListener(this);
    }

    public void setController(GameScreen screen) {
        this.screen = screen;
    }

    public GameScreen getGameScreen() {
        return screen;
    }

    public void setCellProvider(CellProvider cellProvider) {
        this.cellProvider = cellProvider;
    }

    public abstract int getCellWidth();

    public abstract int getCellHeight();

    public int getCanvasWidth() {
        return getWidth() - BAR_WIDTH;
    }

    public int getCanvasHeight() {
        return getHeight();
    }

    /**
     * Whose move it is, and on this player's move the time-bar, 10 full and 0 gone.
     */
    public void drawHeader(Graphics g) {
        PeriodicTask task = (PeriodicTask) screen;
        boolean mine = task.getBoard().getTurn() == task.getSide();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0x000000);
        g.drawString(mine ? "Your move" : "Opponent's move", 3, 3, Graphics.LEFT | Graphics.TOP);
        if (mine) {
            int full = getHeight() - 6;
            int bar = full * countdown / 10;
            g.setColor(0x009900);
            g.fillRect(getCanvasWidth(), 3 + full - bar, BAR_WIDTH - 1, bar);
        }
    }

    public void drawNotice(Graphics g) {
        if (notice == null) {
            return;
        }
        Font font = g.getFont();
        int w = getCanvasWidth() - 12;
        int h = font.getHeight() + 6;
        int y = (getHeight() - h) / 2;
        g.setColor(0xFFFFCC);
        g.fillRect(6, y, w, h);
        g.setColor(0x000000);
        g.drawRect(6, y, w, h);
        g.drawString(notice, 9, y + 3, Graphics.LEFT | Graphics.TOP);
    }

    public void drawBorder(Graphics g, int outer, int middle, int inner) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(outer);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(middle);
        g.drawRect(1, 1, w - 3, h - 3);
        g.setColor(inner);
        g.drawRect(2, 2, w - 5, h - 5);
    }

    public void showCountdown(byte value) {
        countdown = value;
        repaint();
    }

    /**
     * The move time ran out: the game is given up.
     */
    public void timeUp() {
        showNotice("Time is up!");
        screen.quitGame(true);
    }

    /**
     * After each move made on the board; a made move is followed by the scrolling board.
     */
    public void showResult(byte result, boolean local) {
        if (result == 2) {
            showNotice("Move not allowed!");
        } else {
            syncCursor = true;
            if (result == 3 || result == 5) {
                showNotice("Game over");
            }
        }
        repaint();
    }

    public void showRecord(SaveRecord record) {
        showNotice("[" + record.getPlayerName() + "] " + record.getText());
        chatNotice = true;
    }

    private void showNotice(String text) {
        notice = text;
        noticeVisible = true;
        chatNotice = false;
        repaint();
    }

    public void showMessageBox() {
        messageBox = new TextBox("Send message", "", 200, TextField.ANY);
        messageBox.addCommand(sendCommand);
        messageBox.addCommand(cancelCommand);
        messageBox.setCommandListener(this);
        display.setCurrent(messageBox);
    }

    /**
     * The in-game menu.
     */
    public void showInGameMenu() {
        inGameMenu = new List("Menu", List.IMPLICIT, screen.getInGameMenuItems(),
                (Image[]) screen.getInGameExtras());
        inGameMenu.setCommandListener(this);
        display.setCurrent(inGameMenu);
    }

    public void resume() {
        display.setCurrent(this);
    }

    /**
     * The player left the game: the game-over menu.
     */
    public void hide() {
        showGameOverMenu("Game over");
    }

    /**
     * The outcome is the ending mark: 2 won, 3 lost, 4 draw, 5 the opponent gave up.
     */
    public void showOutcome(byte outcome, byte points) {
        String text;
        switch (outcome) {
            case 2:
                text = "You won";
                break;
            case 3:
                text = "You lost";
                break;
            case 4:
                text = "Draw";
                break;
            case 5:
                text = "Opponent gave up";
                break;
            default:
                text = "Game over";
        }
        showGameOverMenu(text + ", points: " + points);
    }

    private void showGameOverMenu(String title) {
        gameOverMenu = new List(title, List.IMPLICIT, screen.getGameOverMenuItems(),
                (Image[]) screen.getGameOverExtras());
        gameOverMenu.setCommandListener(this);
        display.setCurrent(gameOverMenu);
    }

    /**
     * This player's move begins: a notice left from before goes, a chat line that came with the
     * opponent's move stays until a key is pressed.
     */
    public void clearNotice() {
        if (!chatNotice) {
            notice = null;
            noticeVisible = false;
        }
        chatNotice = false;
        repaint();
    }

    /**
     * The game is disposed of: the sprites are dropped.
     */
    public void stop() {
        if (cellProvider != null) {
            cellProvider.refresh();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (d == inGameMenu) {
            screen.handleInGameCommand(inGameMenu.getSelectedIndex());
        } else if (d == gameOverMenu) {
            screen.handleGameOverCommand(gameOverMenu.getSelectedIndex());
        } else if (d == messageBox) {
            if (c == sendCommand) {
                screen.sendMessage(messageBox.getString());
            }
            display.setCurrent(this);
        } else if (c == menuCommand) {
            showInGameMenu();
        }
    }
}
