package unnamed;

/**
 * Steps one piece for this task's side from the selection cell to the cursor cell, once per FIRE,
 * only on that side's turn.
 */
public class CheckersController extends PeriodicTask {
    public CheckersController(GameClient client, int side, GameBoard board, int period) {
        super(client, side, board, period);
    }

    public void endOpponentTurn() {
        super.endOpponentTurn();
        if (this.getSide() == 1) {
            this.setCursor((byte)5, (byte)4);
        } else {
            this.setCursor((byte)2, (byte)3);
        }

    }

    public void fire() {
        byte cursorCell = 0;
        byte[] cursor = this.getCursor();

        // A BoardException leaves the cell value at 0, so an unreadable square counts as empty.
        try {
            cursorCell = this.getBoard().getCell(cursor[0], cursor[1]);
        } catch (BoardException ignored) {
        }

        byte[] selection = this.getSelection();
        byte selectedCell = 0;
        if (selection != null) {
            try {
                selectedCell = this.getBoard().getCell(selection[0], selection[1]);
            } catch (BoardException ignored) {
            }
        }

        // isOwnPiece(0) is false, so a null selection never reaches the move and selection is only
        // indexed when set.
        if (this.isOwnPiece(selectedCell) && cursorCell == 0) {
            if (this.getBoard().getTurn() == this.getSide()) {
                try {
                    byte moveResult = this.getBoard().makeMove(selection[0], selection[1], cursor[0], cursor[1]);
                    // The selection follows the piece, so the next FIRE moves on from the new
                    // square.
                    this.setSelection(cursor[0], cursor[1]);
                    // Results 1, 3, 4 and 5 end the task; 2 keeps it running.
                    switch (moveResult) {
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                            this.deactivate();
                            break;
                        case 2:
                    }

                    this.canvas.showResult(moveResult, true);
                } catch (BoardException ignored) {
                }
            }
        } else if (selection == null || cursorCell != 0 && this.isOwnPiece(cursorCell)) {
            this.selectCursor();
        }

    }

    /**
     * Only sides 1 and 127 have pieces; any other side always returns false.
     */
    private boolean isOwnPiece(int cell) {
        int side = this.getSide();
        return side == 1 && (cell == 14 || cell == 13) || side == 127 && (cell == 12 || cell == 11);
    }
}
