package com.belralia;

import static com.belralia.Phone.*;
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameBoard;
import unnamed.GameCanvas;
import unnamed.Message;
import unnamed.PeriodicTask;

/**
 * TicTacToe on the 20x20 board between ann (the MIDlet, first searcher) and pat (the protocol):
 * ann gets five in a row; then her statistics show the points.
 */
public class TicTacToeTest {

    static PeriodicTask task;

    /** Moves the cursor to the cell by the cursor keys and presses FIRE. */
    static void fireAt(int row, int col) throws Exception {
        byte[] cursor = task.getCursor();
        while (cursor[0] != row || cursor[1] != col) {
            press(cursor[0] < row ? DOWN : cursor[0] > row ? UP : cursor[1] < col ? RIGHT : LEFT);
        }
        press(FIRE);
    }

    /** Waits for the board's cell to hold the mark. */
    static void awaitMark(GameBoard board, int row, int col, int mark) throws Exception {
        for (int i = 0; i < 200 && board.getCell((byte) row, (byte) col) != mark; i++) {
            Thread.sleep(50);
        }
        assertEquals(mark, board.getCell((byte) row, (byte) col));
    }

    @Test
    public void fiveInARowWins() throws Exception {
        Peer pat = annMeetsPat("TicTacToe", 4);
        fire("OK");
        pat.confirm();
        GameCanvas canvas = (GameCanvas) await("ScrollingBoardCanvas");
        task = (PeriodicTask) canvas.getGameScreen();
        GameBoard board = task.getBoard();

        for (int i = 0; i < 4; i++) {
            fireAt(10, 10 + i);
            assertEquals(1, board.getCell((byte) 10, (byte) (10 + i)));
            assertEquals(0, pat.poll(3).getResult());
            pat.move(-1, -1, 0, i);
            awaitMark(board, 0, i, 2);
            // the view follows the opponent's last move
            canvas.serviceRepaints();
            assertArrayEquals(new byte[] {0, (byte) i}, task.getCursor());
        }
        // an occupied cell is refused
        press(FIRE);
        assertEquals("Move not allowed!", canvas.notice);
        assertEquals(127, board.getTurn());

        fireAt(10, 14);
        await("You won, points: 3|Main menu|Play again|Message oponent");
        Message lost = pat.poll(3);
        assertEquals(3, lost.getResult());
        assertArrayEquals(new byte[] {-1, -1, 10, 14}, (byte[]) lost.getReader().getEntries().elementAt(0));
        Message over = pat.send(pat.inGame(3, 8));
        assertEquals(3, over.getLevel());
        assertEquals(0, over.getLimit());

        select("Main menu");
        select("See Stats");
        select("TicTacToe");
        await("TicTacToe Statistics|Rank: 1 of 2|Points: 3|Level: 1");
    }
}
