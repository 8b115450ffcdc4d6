/*
 * Runs the MIDlet's start checks through Phone. One real start answered with status "11" brings up
 * the account menu. Each later test points the shared static server and URL at a new GameServer,
 * then calls startApp on the same MIDlet so the trial and status checks run again. The trial test
 * edits the first-start time kept under the preference key "2.0en_VF" and puts the old value back
 * afterwards.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;

/**
 * Start: the trial check, then the server's status check, each branch from a new start.
 */
public class StartTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Phone.start with "11" already dismisses the register-or-login alert, so the menu entry
        // shows once the account menu is up.
        start("11");
        await("Login existing");
    }

    /** Starts the MIDlet again against a server that answers the status check so. */
    private static void restart(String status) throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so the URL property that
        // Phone.start set must be rewritten for the next start to reach this server.
        server = new GameServer(0, status, "Version 2.1 is out.");
        System.setProperty("boardnet.url", "http://127.0.0.1:" + server.getPort() + "/");
        // The running MIDlet is started again in place rather than launched anew, so its client
        // singleton and stored preferences carry over.
        midlet.startApp();
    }

    @Test
    public void firstStartStoresTheDayAndLeaves360Days() throws Exception {
        assertEquals(360, client().getTrialDaysLeft());
        client().loadPreferences();
        // -1 is the default for a missing key, so a value above zero shows the first start wrote
        // the time.
        assertTrue(client().getPreferenceLong("2.0en_VF", -1) > 0);
        client().releasePreferences();
    }

    @Test
    public void expiredTrialShowsTheExitScreen() throws Exception {
        client().loadPreferences();
        long first = client().getPreferenceLong("2.0en_VF", -1);
        // Sets a time 361 days before now: 361 * 24 * 3600 * 1000 = 31,190,400,000 ms, past the
        // int range, which is why the first factor is a long.
        client().putPreferenceLong("2.0en_VF", System.currentTimeMillis() - 361L * 24 * 3600 * 1000);
        client().savePreferences();
        client().releasePreferences();
        try {
            restart("11");
            await("Your game has expired");
        } finally {
            // The old time goes back even when the await fails, since the in-memory record store
            // lasts the whole run and later starts read it.
            client().loadPreferences();
            client().putPreferenceLong("2.0en_VF", first);
            client().savePreferences();
            client().releasePreferences();
        }
    }

    @Test
    public void updateNoticeShowsTheInfoScreenThenTheAccountMenu() throws Exception {
        restart("12");
        await("INFO: Version 2.1 is out.");
        fire("OK");
        await("You must register or login");
    }

    @Test
    public void forcedUpdateShowsTheExitScreen() throws Exception {
        restart("13");
        await("EXIT\nVersion 2.1 is out.");
    }

    @Test
    public void maintenanceShowsTheExitScreen() throws Exception {
        restart("down");
        await("Server is currently down for maintenance");
    }

    @Test
    public void unreachableServerShowsTheExitScreen() throws Exception {
        restart("11");
        // The restart binds the URL to a fresh server first; stopping that server and starting
        // again makes the status check fail to connect.
        server.stop();
        midlet.startApp();
        await("Could not reach the server");
    }
}
