/*
 * Board contract used by screens and tasks: moves are passed as (fromY, fromX, toY, toX), and cell
 * queries may throw BoardException.
 */
package unnamed;

public interface GameBoard {

    byte makeMove(byte fromY, byte fromX, byte toY, byte toX) throws BoardException;

    byte[][] getLastMove();

    RecordTable getHistory();

    byte getCell(byte x, byte y) throws BoardException;

    byte getSquareColor(byte x, byte y) throws BoardException;

    boolean isOnBoard(byte x, byte y);

    byte[][] getBoard();

    void setTurn(int color);

    int getTurn();

    void setWinCheckEnabled(boolean enable);

    void reset();
}
