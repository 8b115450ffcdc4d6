/*
 * A periodic task that, on each fire() during this side's turn, sends the cursor square to the
 * board as a move and shows the result. Once a move is accepted or ends the game, the task
 * deactivates.
 */
package unnamed;

public class TicTacToeController extends PeriodicTask {

    public TicTacToeController(GameClient controller, int side, GameBoard board, int period) {
        super(controller, side, board, period);
    }

    @Override
    public void endOpponentTurn() {
        super.endOpponentTurn();
        this.setCursor((byte) 10, (byte) 10);
    }

    @Override
    public void fire() {
        byte[] cursor = this.getCursor();
        if (this.getBoard().getTurn() == this.getSide()) {
            try {
                // The from pair is -1, -1 and the cursor bytes are the target. A BoardException,
                // such as one for an off-board cursor, leaves the task active and shows nothing.
                byte result = this.getBoard().makeMove(
                        (byte) -1, (byte) -1, cursor[0], cursor[1]);

                // Any result except 2 (rejected) stops the task. After a rejection it tries again
                // on the next FIRE.
                switch (result) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        this.deactivate();
                        break;
                }

                this.canvas.showResult(result, true);
            } catch (BoardException he) {
            }
        }
    }
}
