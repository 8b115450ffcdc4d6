package unnamed;

public class TicTacToeController extends PeriodicTask {

    public TicTacToeController(GameClient controller, int role, GameBoard board, int delay) {
        super(controller, role, board, delay);
    }

    @Override
    public void endOpponentTurn() {
        super.endOpponentTurn();
        this.setPrimary((byte) 10, (byte) 10);
    }

    @Override
    public void tick() {
        byte[] select = this.getPrimary();
        // Moves only on this player's turn. The first pair is -1, -1, which GomokuBoard only
        // records in history.
        if (this.getBoard().getTurn() == this.getMode()) {
            try {
                byte result = this.getBoard().makeMove(
                        (byte) -1, (byte) -1, select[0], select[1]);

                // Any result except 2 (rejected) stops the task. After a rejection it tries again
                // on the next tick.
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
