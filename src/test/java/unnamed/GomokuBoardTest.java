/*
 * Plays GomokuBoard moves, always with -1, -1 as the from square, and checks the codes makeMove
 * returns. These are 1 for a placed mark, 2 for a refused one, 3 for five in a row and 5 when the
 * last empty cell fills without five. It also writes a long move history and reads it back through
 * RecordTable.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The TicTacToe rules on the 20x20 board, win check on: a move is (-1, -1, row, column).
 */
public class GomokuBoardTest {

    GomokuBoard board = new GomokuBoard();

    /** Side 127's marks in a line of that length, row and column adding up the steps. */
    private byte line(int length, int row, int col, int dRow, int dCol) throws BoardException {
        byte result = 0;
        for (int i = 0; i < length; i++) {
            // The turn is reset before every move so every mark in the line belongs to side 127.
            board.setTurn(127);
            result = board.makeMove((byte) -1, (byte) -1, (byte) (row + i * dRow), (byte) (col + i * dCol));
        }
        return result;
    }

    @Test
    public void anOccupiedCellIsRefused() throws Exception {
        assertEquals(1, board.makeMove((byte) -1, (byte) -1, (byte) 3, (byte) 4));
        // Refused: the cell and the turn stay as the first move left them.
        assertEquals(2, board.makeMove((byte) -1, (byte) -1, (byte) 3, (byte) 4));
        assertEquals(1, board.getTurn());
        assertEquals(1, board.getCell((byte) 3, (byte) 4));
    }

    @Test
    public void fiveInEachDirectionWins() throws Exception {
        // Four marks along row 0 still return 1; the fifth, at column 4, wins.
        assertEquals("four", 1, line(4, 0, 0, 0, 1));
        assertEquals(3, line(1, 0, 4, 0, 1));
        board = new GomokuBoard();
        // The other lines are a column on the right edge (rows 0 to 4 of column 19) and a diagonal
        // from 15, 15 to 19, 19. The last is line(5, 4, 10, -1, 1), which steps up to 0, 14.
        assertEquals(3, line(5, 0, 19, 1, 0));
        board = new GomokuBoard();
        assertEquals(3, line(5, 15, 15, 1, 1));
        board = new GomokuBoard();
        assertEquals(3, line(5, 4, 10, -1, 1));
    }

    @Test
    public void aLongHistoryReadsBackWhole() throws Exception {
        // With the win check off, 130 moves fill rows 0 to 5 and row 6 up to column 9 without
        // ending the game.
        board.setWinCheckEnabled(false);
        for (int i = 0; i < 130; i++) {
            board.makeMove((byte) -1, (byte) -1, (byte) (i / 20), (byte) (i % 20));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        board.getHistory().write(new DataOutputStream(out));
        // A byte after the table shows that read stops exactly at the table's end.
        out.write(7);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        RecordTable read = new RecordTable();
        read.read(in);
        assertEquals(130, read.getEntries().size());
        assertEquals("what follows the table", 7, in.read());
    }

    @Test
    public void aFullBoardWithoutFiveIsADraw() throws Exception {
        byte[][] cells = board.getBoard();
        for (int r = 0; r < 20; r++) {
            for (int c = 0; c < 20; c++) {
                // Pairs of equal marks alternate along a row, and each row is shifted by one pair.
                // Row 0 is 1,1,2,2,..., row 1 starts 2,2,1,1, so no five forms. Cell 0, 0 is then
                // emptied for side 127's last move.
                cells[r][c] = (byte) (((c + 2 * r) / 2) % 2 + 1);
            }
        }
        cells[0][0] = 0;
        board.setTurn(127);
        assertEquals(5, board.makeMove((byte) -1, (byte) -1, (byte) 0, (byte) 0));
    }
}
