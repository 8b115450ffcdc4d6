/*
 * Checks CheckersBoard's move rules on hand-built positions. Before each test every square is
 * reset to its square colour value: 1 where x + y is even, 127 where it is odd. The board treats
 * these as empty. Pieces are placed with setCell(x, y), while makeMove takes y before x. The tests
 * rely on these return codes: 0 for a capture that must go on, 1 for a finished move, 2 for a
 * refused one and 3 for a win. Side 127 moves first.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The Checkers rules, on positions set up on an emptied board. A move is (from y, from x, to y,
 * to x); side 127's men (11) move toward larger y, side 1's (13) toward smaller y.
 */
public class CheckersBoardTest {

    CheckersBoard board;

    @Before
    public void emptyBoard() throws Exception {
        board = new CheckersBoard();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                board.setCell(x, y, (byte) ((x + y) % 2 == 0 ? 1 : 127));
            }
        }
        // a far piece of side 1, so that side 127 does not win at once
        board.setCell(7, 6, (byte) 13);
    }

    /**
     * Swaps to the (y, x) order makeMove takes, so move(2, 1, 4, 3) moves the piece set with
     * setCell(1, 2).
     */
    private byte move(int fromY, int fromX, int toY, int toX) throws BoardException {
        return board.makeMove((byte) fromY, (byte) fromX, (byte) toY, (byte) toX);
    }

    @Test
    public void aDueCaptureMustBeTaken() throws Exception {
        board.setCell(1, 2, (byte) 11);
        board.setCell(2, 3, (byte) 13);
        board.setCell(5, 2, (byte) 11);
        // Refused: the man at x 5, y 2 has a plain step, but the man at x 1, y 2 can jump the 13
        // at x 2, y 3.
        assertEquals(2, move(2, 5, 3, 6));
        assertEquals(11, board.getCellValue(5, 2));
        assertEquals(1, move(2, 1, 4, 3));
        // The jumped square is back to its empty value 127, the man stands on x 3, y 4, and the
        // turn has passed to side 1.
        assertEquals(127, board.getCellValue(2, 3));
        assertEquals(11, board.getCellValue(3, 4));
        assertEquals(1, board.getTurn());
    }

    @Test
    public void aChainOfCapturesStaysWithTheSamePiece() throws Exception {
        board.setCell(0, 1, (byte) 11);
        board.setCell(1, 2, (byte) 13);
        board.setCell(3, 4, (byte) 13);
        board.setCell(6, 1, (byte) 11);
        // a king whose diagonal the first capture opens
        board.setCell(3, 0, (byte) 12);
        board.setCell(2, 1, (byte) 13);
        // Jumping x 1, y 2 returns 0 and keeps the turn, since from x 2, y 3 the same man can jump
        // again over x 3, y 4.
        assertEquals(0, move(1, 0, 3, 2));
        assertEquals(127, board.getTurn());
        // While the chain is open, both another man and the king are refused, even though the king
        // now has a capture of its own.
        assertEquals(2, move(1, 6, 2, 7));
        assertEquals(2, move(0, 3, 2, 1));
        assertEquals(1, move(3, 2, 5, 4));
        // Each of the two jumps is kept as its own history entry.
        assertEquals(2, board.getHistory().getEntries().size());
        assertEquals(127, board.getCellValue(3, 4));
    }

    @Test
    public void piecesStandOnDarkSquares() throws Exception {
        CheckersBoard start = new CheckersBoard();
        assertEquals(11, start.getCellValue(1, 0));
        assertEquals(127, start.getSquareColor((byte) 0, (byte) 1));
        assertEquals(1, start.getSquareColor((byte) 0, (byte) 0));
    }

    @Test
    public void menReachingTheLastRowBecomeKings() throws Exception {
        board.setCell(1, 6, (byte) 11);
        board.setCell(0, 1, (byte) 13);
        // A man of side 127 reaching y 7 becomes 12; one of side 1 reaching y 0 becomes 14.
        assertEquals(1, move(6, 1, 7, 0));
        assertEquals(12, board.getCellValue(0, 7));
        assertEquals(1, move(1, 0, 0, 1));
        assertEquals(14, board.getCellValue(1, 0));
    }

    @Test
    public void kingsSlideAndCaptureAlongADiagonal() throws Exception {
        board.setCell(0, 1, (byte) 12);
        assertEquals(1, move(1, 0, 4, 3));
        assertEquals(12, board.getCellValue(3, 4));

        // The king's slide passed the turn to side 1, so the turn is handed back to let side 127
        // move again.
        board.setTurn(127);
        board.setCell(5, 6, (byte) 13);
        board.setCell(1, 2, (byte) 11);
        // the king can capture, so the man may not move
        assertEquals(2, move(2, 1, 3, 0));
        // The king jumps from a distance, passing the empty x 4, y 5 and the 13 at x 5, y 6, and
        // lands on x 6, y 7.
        assertEquals(1, move(4, 3, 7, 6));
        assertEquals(127, board.getCellValue(5, 6));
        assertEquals(12, board.getCellValue(6, 7));
    }

    @Test
    public void takingTheLastPieceWins() throws Exception {
        // Emptying x 7, y 6 leaves the 13 at x 2, y 3 as side 1's only piece, so jumping it
        // returns 3.
        board.setCell(7, 6, (byte) 127);
        board.setCell(1, 2, (byte) 11);
        board.setCell(2, 3, (byte) 13);
        assertEquals(3, move(2, 1, 4, 3));
    }

    @Test
    public void refusedMovesChangeNothing() throws Exception {
        board.setCell(1, 2, (byte) 11);
        board.setCell(2, 3, (byte) 11);
        assertEquals("the opponent's piece", 2, move(6, 7, 5, 6));
        assertEquals("a light square", 2, move(2, 1, 2, 2));
        assertEquals("an occupied square", 2, move(2, 1, 3, 2));
        assertEquals("backwards", 2, move(2, 1, 1, 0));
        assertEquals("two rows without a capture", 2, move(2, 1, 4, 3));
        assertEquals(11, board.getCellValue(1, 2));
        assertEquals(127, board.getTurn());
        try {
            // Column 8 is off the 8x8 board, which throws an exception instead of returning the
            // refused code 2.
            move(2, 1, 3, 8);
            fail();
        } catch (BoardException off) {
        }
    }
}
