package com.belralia;

import static com.belralia.Phone.*;
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameBoard;
import unnamed.GameCanvas;
import unnamed.Message;

/**
 * Checkers between ann (the MIDlet, first searcher, side 127) and pat (speaking the protocol).
 */
public class CheckersTest {

    @Test
    public void checkers() throws Exception {
        Peer pat = annMeetsPat("Checkers", 1);
        assertEquals("New game info|First move: You |Opponent's name: pat|Opponent's rating: 0"
                + "|Time limit for move: 45 sec", text(await("New game info")));
        fire("OK");
        pat.confirm();
        GameCanvas canvas = (GameCanvas) await("CheckersBoardCanvas");
        GameBoard board = canvas.getGameScreen().getBoard();

        // the cursor starts on (2,3): select the man, FIRE two rows up is refused
        press(FIRE, UP, UP, FIRE);
        assertEquals("Move not allowed!", canvas.notice);
        assertEquals(11, board.getCell((byte) 2, (byte) 3));
        assertEquals(0, board.getCell((byte) 4, (byte) 3));
        // select it again and step to (3,4)
        press(DOWN, DOWN, FIRE, UP, LEFT, FIRE);
        assertEquals(0, board.getCell((byte) 2, (byte) 3));
        assertEquals(11, board.getCell((byte) 3, (byte) 4));

        Message seen = pat.poll(3);
        assertEquals(0, seen.getResult());
        assertArrayEquals(new byte[] {2, 3, 3, 4}, (byte[]) seen.getReader().getEntries().elementAt(0));
        assertEquals(1, pat.move(5, 2, 4, 1).getResult());
        for (int i = 0; i < 200 && board.getCell((byte) 4, (byte) 1) != 13; i++) {
            Thread.sleep(50);
        }
        assertEquals(13, board.getCell((byte) 4, (byte) 1));
        assertEquals(127, board.getTurn());

        // pat gives up; ann learns it after her next move
        pat.send(pat.inGame(2, 7));
        press(DOWN, RIGHT, RIGHT, RIGHT, FIRE, UP, LEFT, FIRE);
        assertEquals(11, board.getCell((byte) 3, (byte) 2));
        await("Opponent gave up, points: 3|Main menu|Play again|Message oponent");
    }
}
