/*
 * Base for a game screen that links a GameBoard, the GameCanvas that draws it and the GameClient
 * that talks to the other player. Subclasses decide isMyTurn. The in-game and game-over menus map
 * option indexes 0 to 2 onto canvas or controller calls, and playHistory replays logged moves on
 * the board with pauses between them. setCanvas must be called before any method that uses the
 * canvas. dispose sets board and canvas to null, so nothing that uses them may run afterwards.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Vector;

public abstract class GameScreen {

    public GameBoard board;
    public GameCanvas canvas;
    public GameClient controller;

    public GameScreen(GameClient controller, GameBoard board) {

        this.controller = controller;
        this.board = board;
    }

    public abstract boolean isMyTurn();

    public void endOpponentTurn() {
        // A game update is sent only once the turn is no longer this side's.
        if (!this.isMyTurn()) {
            this.controller.sendGameUpdate(false);
        }
    }

    public void playHistory(RecordTable history, long delay) {
        // Each entry holds four bytes in makeMove's argument order.
        Vector log = history.getEntries();


        try {
            // Sets device light 0 to level 80; a device that rejects these values is ignored.
            DeviceControl.setLights(0, 80);
        } catch (IllegalArgumentException ex) {
        }

        try {//play history of the game
            for (int i = 0, n = log.size(); i < n; i++) {
                byte[] entry = (byte[]) log.elementAt(i);
                byte result = this.board.makeMove(entry[0], entry[1], entry[2], entry[3]);

                this.canvas.showResult(result, true);

                // Pauses between moves but not after the last one.
                if (i != n - 1) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                    }
                }
            }

            // Replaying adds entries to the board's own history, so that history is cleared
            // afterwards. A BoardException stops the replay at that move without any notice.
            if (this.board.getHistory() != null) {
                this.board.getHistory().clear();
            }
        } catch (BoardException he) {
        }
    }

    public void showOutcome(byte points) {
        byte outcome = this.controller.getGameState().getStyle();
        this.canvas.showOutcome(outcome, points);
    }

    public GameBoard getBoard() {
        return this.board;
    }

    public void showNotice(SaveRecord rec) {
        if (rec != null) {
            this.canvas.showRecord(rec);
        }
    }

    public void sendMessage(String msg) {
        this.controller.appendChat(msg);
    }

    public void quitGame(boolean local) {
        this.controller.forfeitGame();

        if (local) {
            this.canvas.hide();
        }
    }

    public void dispose() {
        this.canvas.stop();
        this.board.reset();
        this.board = null;
        this.canvas = null;

        System.gc();
    }

    public String[] getInGameMenuItems() {
        return new String[]{
                    "Back", "Send message", "Give up"
                };
    }

    public Object[] getInGameExtras() {
        return null;
    }

    public int handleInGameCommand(int cmd) {
        switch (cmd) {
            case 0://back to game
                this.canvas.resume();
                break;
            case 1://send message
                this.canvas.showMessageBox();
                break;
            case 2://quit game local
                this.quitGame(true);
                break;
        }

        // Returns 2 for every command, unknown ones included.
        return 2;
    }

    public String[] getGameOverMenuItems() {
        return new String[]{
                    "Main menu", "Play again", "Message oponent"
                };
    }

    public Object[] getGameOverExtras() {
        return null;
    }

    public int handleGameOverCommand(int cmd) {
        switch (cmd) {
            case 0://main menu
                // Each choice first informs the controller and then disposes this screen.
                this.controller.leaveGame();
                this.dispose();
                break;
            case 1://play again
                this.controller.restartGame();
                this.dispose();
                break;
            case 2://message oponent
                this.controller.endGame();
                this.dispose();
                break;
        }

        return 2;
    }

    public void setCanvas(GameCanvas canvas) {
        this.canvas = canvas;
    }
}
