/*
 * Logs lou in, then cancels and afterwards confirms logout. Checks that each listed main-menu
 * entry asks a logged-out player to register or login, and that EXIT makes the emulator let go of
 * the MIDlet.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Logout (Cancel returns, OK erases the login), what a logged-out player may choose, and EXIT.
 */
public class LogoutTest {

    @Test
    public void logoutThenExit() throws Exception {
        start("11");
        register("lou", "pw1");
        fire("OK");
        select("Logout");
        await("Erase your login information?");
        fire("Cancel");
        await("Welcome lou");

        logout();
        assertEquals("", client().loadPlayerId());
        for (String entry : new String[] {"Play Game", "See Stats", "Set Info", "Preferences", "Help", "About", "Logout"}) {
            mainMenu();
            select(entry);
            await("You must register or login");
        }

        mainMenu();
        select("EXIT");
        // Waits up to 100 rounds of 50 ms, about 5 seconds, for the exit to take effect.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
