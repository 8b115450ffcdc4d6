/*
 * Covers leaving a search, declining a new game and the three game-over menu entries, for ann on
 * the phone against pat speaking the protocol. The phone, ann's registration and pat are set up
 * once for the class. Each test must therefore end with ann at the main menu and out of any game.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Message;

/**
 * Leaving a search or a game before it starts, and the game-over menu, for ann (the MIDlet)
 * against pat (the protocol).
 */
public class GameOverTest {

    static Peer pat;

    @BeforeClass
    public static void startPhone() throws Exception {
        start("11");
        register("ann", "pw1");
        fire("OK");
        pat = new Peer("pat");
    }

    /** pat searched first; ann joins, both confirm, then ann gives up from the in-game menu. */
    static void annGivesUp() throws Exception {
        // pat searched first here, so the info screen names the opponent as the first mover.
        await("New game info|First move: Oponent");
        fire("OK");
        pat.poll(2);
        pat.confirm();
        await("CheckersBoardCanvas");
        fire("Menu");
        select("Give up");
        await("Game over|Main menu|Play again|Message oponent");
        assertEquals(5, pat.poll(3).getResult());
        Message over = pat.send(pat.inGame(3, 8));
        assertEquals(5, over.getLevel());
        assertTrue(over.getLimit() >= 3);
    }

    /** Waits for the server's answer to ann's leave request, which clears her game. */
    static void awaitLeft() throws Exception {
        // Polls every 50 ms for up to 200 rounds, about 10 seconds, until the client has dropped
        // its game state.
        for (int i = 0; i < 200 && client().getGameState() != null; i++) {
            Thread.sleep(50);
        }
        assertNull(client().getGameState());
    }

    @Test
    public void cancelOnSearchingLeavesTheSearch() throws Exception {
        play("Checkers");
        awaitSearching();
        fire("Cancel");
        await("Welcome ann");
        awaitLeft();
        // awaitLeft runs first, so pat's search goes out only after the server has answered ann's
        // leave.
        pat.search(1, "");
        assertEquals(1, pat.send(pat.inGame(2, 4)).getMode());
        pat.send(pat.inGame(2, 3));
    }

    @Test
    public void cancelOnGameInfoDeclinesTheGame() throws Exception {
        play("Checkers");
        awaitSearching();
        pat.search(1, "");
        pat.poll(2);
        await("New game info");
        fire("Cancel");
        await("Welcome ann");
        awaitLeft();
        Message declined = pat.send(pat.inGame(2, 2));
        // Declining from the game-info screen reaches pat as status 1 with this message.
        assertEquals(1, declined.getStatus());
        assertEquals("Your oponent declined the game.", declined.getMessage());
    }

    @Test
    public void gameOverMenu() throws Exception {
        // In each round pat searches before ann plays, so ann joins second, as annGivesUp expects.
        pat.search(1, "");
        play("Checkers");
        annGivesUp();
        select("Message oponent");
        await("Send message|To:pat");

        pat.search(1, "");
        play("Checkers");
        annGivesUp();
        select("Play again");
        awaitSearching();
        pat.search(1, "ann");
        assertEquals("ann", pat.poll(2).getText());
        pat.send(pat.inGame(2, 3));
        // Returns to the main menu before the last round.
        mainMenu();

        pat.search(1, "");
        play("Checkers");
        annGivesUp();
        select("Main menu");
        await("Welcome ann");
    }
}
