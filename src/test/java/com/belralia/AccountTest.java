/*
 * Drives the emulated phone through the account menu. The phone starts once for the class, so
 * registered players and the stored login carry over between tests. Each test therefore logs out
 * first if a player id is stored, then reopens the account menu.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Register new, Login existing and a returning player, from the account menu.
 */
public class AccountTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start("11");
    }

    @Before
    public void loggedOut() throws Exception {
        if (!client().loadPlayerId().equals("")) {
            logout();
        }
        midlet.showAccountMenu(null);
    }

    @Test
    public void registerNewPlayerReachesTheMainMenu() throws Exception {
        register("amy", "pw1");
        // Registration has stored a player id starting with P before OK is pressed on the next
        // screen.
        assertTrue(client().loadPlayerId().startsWith("P"));
        fire("OK");
        // A screen's text is its title and items joined by |, and a new player's inbox shows 0/0.
        assertEquals("Welcome amy|Play Game|See Stats|Inbox (0/0)|Board|Set Info|Preferences|Help|About|Logout|EXIT",
                text(await("Welcome amy")));
    }

    @Test
    public void registerFormChecksComeBackOverTheForm() throws Exception {
        select("Register new");
        // Only the re-entered password is filled, so all three checks fail and their messages come
        // back together, one per line.
        type("Re-enter password:", "x");
        fire("OK");
        await("Please enter matching passwords.\nPlease enter your name.\nPlease enter password.\n");
        fire("Done");
        await("Re-enter password:");
    }

    @Test
    public void takenNameComesBackFromTheServer() throws Exception {
        // ben is registered first, so the second registration with that name is refused by the
        // server.
        register("ben", "pw1");
        logout();
        select("Register new");
        type("Enter name:", "ben");
        type("Enter password:", "other");
        type("Re-enter password:", "other");
        fire("OK");
        await("The name ben is taken");
        fire("Done");
        await("Register new|Enter name:");
    }

    @Test
    public void loginExistingPlayer() throws Exception {
        register("cat", "pw1");
        logout();
        select("Login existing");
        await("Login existing|Enter name:");
        // An empty login lists both missing fields, and a wrong password gets the server's
        // message.
        fire("OK");
        await("Please enter your name.\nPlease enter password.\n");
        fire("Done");
        type("Enter name:", "cat");
        type("Enter password:", "wrong");
        fire("OK");
        await("Wrong name or password.");
        fire("Done");
        type("Enter name:", "cat");
        type("Enter password:", "pw1");
        fire("OK");
        await("LoadingScreen");
        fire("OK");
        await("Welcome cat");
    }

    @Test
    public void returningPlayerGoesStraightToTheMainMenu() throws Exception {
        register("dan", "pw1");
        fire("OK");
        await("Welcome dan");
        // Starting the MIDlet again with a stored login goes to the splash and then the main menu,
        // skipping the account menu.
        midlet.startApp();
        await("LoadingScreen");
        fire("OK");
        await("Welcome dan");
    }
}
