package unnamed;

/**
 * Represents the gomoku gaming board.
 */
public class GomokuBoard implements GameBoard {

    private int turn;
    private byte board[][];
    private RecordTable history;
    private boolean winCheckEnabled;
    private byte[][] lastMove;

    public GomokuBoard() {
        this.turn = 127;
        this.board = new byte[20][20];
        this.history = new RecordTable();
        this.winCheckEnabled = true;
        this.lastMove = new byte[1][2];
    }

    /**
     * Only the to pair places a mark, and the from pair is only logged. The result is 2 for an
     * occupied cell, 3 for a win, 5 when no five is possible any more, or 1. The turn switches
     * only on 1.
     */
    @Override
    public byte makeMove(byte fromY, byte fromX, byte toY, byte toX)
            throws BoardException {
        if (!isOnBoard(toY, toX)) {
            throw new BoardException(""); //indicate board exception
        }
        if (board[toY][toX] == 0) {//cell is free

            lastMove[0][0] = toY;
            lastMove[0][1] = toX;

            int xo = 0;
            if (turn == 127) {
                xo = 1;
            } else {
                xo = 2;
            }
            // The move is logged before the win check, so the winning move is in the history.
            history.addEntry(fromY, fromX, toY, toX);
            board[toY][toX] = (byte) xo;//make mark
            if (winCheckEnabled) {
                if (makesFive((byte) xo, toY, toX)) {
                    return 3;
                }
                // Scans all 400 cells after every move.
                if (noFiveOnBoard()) {
                    return 5;
                }
            }

            if (turn == 127) {
                turn = 1;
            } else {
                turn = 127;
            }
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public byte[][] getLastMove() {
        return lastMove;
    }

    @Override
    public RecordTable getHistory() {
        return history;
    }

    /**
     * Gets the value on the board cell.
     *
     * @param xx the board x coordinate(column number) of the cell
     * @param yy the board y coordinate(row number) of the cell
     * @return the color of the cell
     */
    @Override
    public byte getCell(byte xx, byte yy) throws BoardException {
        if (!isOnBoard(xx, yy)) {
            throw new BoardException(""); //indicate board exception
        }
        return board[xx][yy];
    }

    @Override
    public byte getSquareColor(byte xx, byte yy) throws BoardException {
        if (!isOnBoard(xx, yy)) {
            throw new BoardException(""); //indicate board exception
        }
        return -1;
    }

    /**
     * Gets the board state matrix
     *
     * @return the board cells
     */
    @Override
    public byte[][] getBoard() {
        // Returns the live array. Writes by callers change the board.
        return board;
    }

    /**
     * Checks, if the chosen cell is on board.
     *
     * @param x the x-coordinate cell
     * @param y the y-coordinate cell
     * @return true, if the chosen cell is on board
     */
    @Override
    public boolean isOnBoard(byte x, byte y) {
        if (x < 0 || x >= 20 || y < 0 || y >= 20) {
            return false;
        }
        return true;
    }

    /**
     * Sets the side that should make a move
     *
     * @param color the side (127 or 1)
     */
    @Override
    public void setTurn(int color) {
        turn = color;
    }

    /**
     * Gets the side that should make a move
     *
     * @return the side (127 or 1)
     */
    @Override
    public int getTurn() {
        return turn;
    }

    /**
     * Checks, if the last made move caused a win.
     *
     * @return true, if the last made move caused a win.
     */
    private boolean makesFive(byte color, byte x, byte y) {

        int num;
        // Check horizontally
        num = countSameInDirection(color, x, y, -1, 0, 0) + countSameInDirection(color, x, y, 1, 0, 0) + 1;
        if (num >= 5) {
            return true;
        }

        // Check diagonally (up and down)
        num = countSameInDirection(color, x, y, -1, 1, 0)
                + countSameInDirection(color, x, y, 1, -1, 0) + 1;
        if (num >= 5) {
            return true;
        }
        // Check vertically
        num = countSameInDirection(color, x, y, 0, 1, 0) + countSameInDirection(color, x, y, 0, -1, 0) + 1;
        if (num >= 5) {
            return true;
        }
        // Check diagonally (horizontally)
        num = countSameInDirection(color, x, y, +1, 1, 0) + countSameInDirection(color, x, y, -1, -1, 0) + 1;
        if (num >= 5) {
            return true;
        }
        return false;
    }

    /**
     * Counts the number of cells with the given color.
     *
     * @param color the color of the board cell.
     * @param x the x-coordinate cell.
     * @param y the y-coordinate cell.
     * @param directionX the x direction increment.
     * @param directionY the y direction increment.
     * @param num the number cells with the given color.
     * @return the number cells with the given color.
     */
    private int countSameInDirection(int color, int x, int y,
            int directionX, int directionY, int num) {
        // Recursion depth is at most 19, one call per cell up to the edge.
        x += directionX;
        y += directionY;

        if (x < 0 || x >= 20 || y < 0 || y >= 20) {
            return num;
        }

        if (board[x][y] == color) {
            return countSameInDirection(color, x, y, directionX, directionY, num + 1);
        } else {
            return num;
        }
    }

    /**
     * Checks, if no five can be completed anywhere on the board any more.
     *
     * @return true, if no line of five is still possible
     */
    private boolean noFiveOnBoard() {
        // A line counts as still possible when a run of this colour and empty cells through an
        // occupied cell reaches 5. An empty board returns true.
        for (int xx = 0; xx < 20; xx++) {
            for (int yy = 0; yy < 20; yy++) {
                if (board[xx][yy] == 0) {
                    continue;
                }

                byte color = board[xx][yy];
                int num = 0;
                // Check horizontally
                num = countSameOrEmptyInDirection(color, xx, yy, -1, 0, 0)
                        + countSameOrEmptyInDirection(color, xx, yy, 1, 0, 0) + 1;
                if (num >= 5) {
                    return false;
                }

                // Check diagonally (up and down)
                num = countSameOrEmptyInDirection(color, xx, yy, -1, 1, 0)
                        + countSameOrEmptyInDirection(color, xx, yy, 1, -1, 0) + 1;
                if (num >= 5) {
                    return false;
                }

                // Check vertically
                num = countSameOrEmptyInDirection(color, xx, yy, 0, 1, 0) + countSameOrEmptyInDirection(color, xx, yy, 0, -1, 0) + 1;
                if (num >= 5) {
                    return false;
                }
                // Check diagonally (horizontally)
                num = countSameOrEmptyInDirection(color, xx, yy, +1, 1, 0) + countSameOrEmptyInDirection(color, xx, yy, -1, -1, 0) + 1;
                if (num >= 5) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts the number of cells with the given color or empty.
     *
     * @param color the color of the board cell.
     * @param x the x-coordinate cell.
     * @param y the y-coordinate cell.
     * @param directionX the x direction increment.
     * @param directionY the y direction increment.
     * @param num the number of cells counted so far.
     * @return the number of cells with the given color or empty.
     */
    private int countSameOrEmptyInDirection(int color, int x, int y,
            int directionX, int directionY, int num) {
        x += directionX;
        y += directionY;

        if (x < 0 || x >= 20 || y < 0 || y >= 20) {
            return num;
        }

        if (board[x][y] == color
                || board[x][y] == 0) {
            return countSameOrEmptyInDirection(color, x, y, directionX, directionY, num + 1);
        } else {
            return num;
        }
    }

    @Override
    public void setWinCheckEnabled(boolean enable) {
        this.winCheckEnabled = enable;
    }

    @Override
    public void reset() {
        // Any later move or getCell throws NullPointerException.
        this.board = null;
        this.lastMove = null;
        this.history = null;
    }
}
