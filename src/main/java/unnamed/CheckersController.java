package unnamed;

/**
 * Steps one piece for this task's mode from the secondary cell to the primary cell, once per tick,
 * only on that side's turn.
 */
public class CheckersController extends PeriodicTask {
    public CheckersController(GameClient client, int id, GameBoard board, int mode) {
        super(client, id, board, mode);
    }

    public void endOpponentTurn() {
        super.endOpponentTurn();
        if (this.getMode() == 1) {
            this.setPrimary((byte)5, (byte)4);
        } else {
            this.setPrimary((byte)2, (byte)3);
        }

    }

    public void tick() {
        byte primaryCell = 0;
        byte[] primary = this.getPrimary();

        // A BoardException leaves the cell value at 0, so an unreadable square counts as empty.
        try {
            primaryCell = this.getBoard().getCell(primary[0], primary[1]);
        } catch (BoardException ignored) {
        }

        byte[] secondary = this.getSecondary();
        byte secondaryCell = 0;
        if (secondary != null) {
            try {
                secondaryCell = this.getBoard().getCell(secondary[0], secondary[1]);
            } catch (BoardException ignored) {
            }
        }

        // isTrapped(0) is false, so a null secondary never reaches the move and secondary is only
        // indexed when set.
        if (this.isTrapped(secondaryCell) && primaryCell == 0) {
            if (this.getBoard().getTurn() == this.getMode()) {
                try {
                    byte moveResult = this.getBoard().makeMove(secondary[0], secondary[1], primary[0], primary[1]);
                    // The secondary follows the piece, so the next tick moves on from the new
                    // square.
                    this.setSecondary(primary[0], primary[1]);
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
        } else if (secondary == null || primaryCell != 0 && this.isTrapped(primaryCell)) {
            this.applyPrimary();
        }

    }

    /**
     * Only modes 1 and 127 have trapped cells; any other mode always returns false.
     */
    private boolean isTrapped(int cell) {
        int mode = this.getMode();
        return mode == 1 && (cell == 14 || cell == 13) || mode == 127 && (cell == 12 || cell == 11);
    }
}
