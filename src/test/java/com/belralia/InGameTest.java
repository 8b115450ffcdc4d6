/*
 * Plays one Checkers game between ann and pat, covering the in-game menu, a chat line sent out
 * with ann's next move and one arriving with pat's move. The time-bar is then read back by
 * painting the canvas into an offscreen image. Meanwhile a CountdownTask is run by hand until the
 * move time ends the game.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.CountdownTask;
import unnamed.GameCanvas;
import unnamed.GameMessage;
import unnamed.Message;
import unnamed.RecordTable;
import unnamed.SaveRecord;

/**
 * In a Checkers game: the in-game menu, chat lines both ways, the time-bar and the move time
 * running out.
 */
public class InGameTest {

    /** Height of the time-bar on the right side as the canvas paints it. */
    static int timeBar(GameCanvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        int[] column = new int[canvas.getHeight()];
        // Reads the one-pixel column at width minus 4, where GameCanvas fills the bar. A 320-high
        // canvas gives 314 green pixels at countdown 10, and 314 * 4 / 10 = 125 at countdown 4.
        image.getRGB(column, 0, 1, canvas.getWidth() - 4, 0, 1, column.length);
        int bar = 0;
        for (int rgb : column) {
            // Alpha is masked off, so only the bar's green, 0x009900, is counted.
            bar += (rgb & 0xFFFFFF) == 0x009900 ? 1 : 0;
        }
        return bar;
    }

    @Test
    public void chatTimeBarAndTimeUp() throws Exception {
        Peer pat = annMeetsPat("Checkers", 1);
        fire("OK");
        pat.confirm();
        GameCanvas canvas = (GameCanvas) await("CheckersBoardCanvas");

        fire("Menu");
        select("Back");
        await("CheckersBoardCanvas");
        fire("Menu");
        select("Send message");
        await("Send message|");
        type(null, "good luck");
        fire("Send");
        await("CheckersBoardCanvas");
        press(FIRE, UP, LEFT, FIRE);
        Message seen = pat.poll(3);
        assertEquals("ann", seen.getRecord().getPlayerName());
        assertEquals("good luck", seen.getRecord().getText());

        GameMessage move = pat.inGame(3, 2);
        RecordTable table = new RecordTable();
        table.addEntry(5, 2, 4, 1);
        move.setMoves(table);
        move.setRecord(new SaveRecord("pat", "ann", "thanks", new Date()));
        pat.send(move);
        // Up to 200 waits of 50 ms for pat's move to hand the turn to side 127, ann's.
        for (int i = 0; i < 200 && canvas.getGameScreen().getBoard().getTurn() != 127; i++) {
            Thread.sleep(50);
        }
        // A chat line arriving with the opponent's move survives the start of ann's turn, since
        // clearNotice keeps it.
        assertEquals("[pat] thanks", canvas.notice);

        // the time-bar shrinks as the move time runs; when it is gone the game is given up
        int full = timeBar(canvas);
        // run() is called directly, so each countdown step happens in the test's own thread.
        CountdownTask countdown = new CountdownTask(canvas);
        for (int i = 0; i < 6; i++) {
            countdown.run();
        }
        assertTrue(timeBar(canvas) < full);
        // At most six more steps, until the game-over menu is current.
        for (int i = 0; i < 6 && !text(current()).startsWith("Game over"); i++) {
            countdown.run();
        }
        await("Game over|Main menu|Play again|Message oponent");
        assertEquals(5, pat.poll(3).getResult());
        assertEquals(5, pat.send(pat.inGame(3, 8)).getLevel());
    }
}
