/*
 * Exercises the main menu for meg, registered once for the class, with pat reaching the server
 * directly through a Peer, and each test starts back at the main menu. pat posts records into a
 * slot and fetches a slot's items, which lets the tests check what meg's screens sent. Tests share
 * server state, so counts such as two ranked players rely on meg and pat both being registered.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameMessage;
import unnamed.Message;
import unnamed.SaveRecord;

/**
 * The main menu's jobs for a logged-in player, meg; pat is a second player on the server.
 */
public class MainMenuTest {

    static Peer pat;

    @BeforeClass
    public static void startPhone() throws Exception {
        start("11");
        register("meg", "pw1");
        fire("OK");
        pat = new Peer("pat");
    }

    @Before
    public void atTheMainMenu() throws Exception {
        mainMenu();
    }

    /** pat sends a record to meg (slot 'r') or posts it on a game's board. */
    private static Message post(String to, String text, long date, int slot) throws Exception {
        GameMessage m = pat.request(1, 8);
        // The date is given in milliseconds, so 1000000L and 2000000L order the inbox records by
        // age.
        m.setRecord(new SaveRecord("pat", to, text, new Date(date)));
        m.setSlot((byte) slot);
        return pat.send(m);
    }

    private static Message fetch(int slot) throws Exception {
        GameMessage m = pat.request(1, 9);
        m.setSlot((byte) slot);
        return pat.send(m);
    }

    @Test
    public void seeStats() throws Exception {
        select("See Stats");
        select("Checkers");
        // meg and pat are the two players on the server, so meg ranks 1 of 2 with no points yet.
        assertEquals("Checkers Statistics|Rank: 1 of 2|Points: 0|Level: 1", text(await("Checkers Statistics")));
        fire("OK");
        await("Welcome meg");
    }

    @Test
    public void inbox() throws Exception {
        post("meg", "older", 1000000L, 'r');
        post("meg", "newer", 2000000L, 'r');
        select("Inbox");
        fire("Check messages");
        await("Inbox|pat|pat");
        SaveRecord[] stored = client().loadMessages();
        // The later-dated record is stored first, and neither counts as read until opened.
        assertEquals("newer", stored[0].getText());
        assertFalse(stored[0].isActive() || stored[1].isActive());
        mainMenu();
        // The menu entry now reads 2/2 after the check brought two records.
        select("Inbox (2/2)");

        select("pat");
        assertTrue(text(await("Read message")).contains("[pat] : newer"));
        // Opening a record marks it active in the store.
        assertTrue(client().loadMessages()[0].isActive());
        fire("Reply");
        await("Send message|To:pat");
        fire("OK");
        await("New message");
        type(null, "hi pat");
        fire("Send");
        await("Inbox|pat|pat");
        // meg's reply reaches pat's 'r' slot and is read back through fetch.
        assertEquals("hi pat", ((SaveRecord) fetch('r').getItems().elementAt(0)).getText());

        // Delete old removes the record opened above, leaving only older.
        fire("Delete old");
        await("Inbox|pat");
        assertEquals("older", client().loadMessages()[0].getText());
        select("pat");
        fire("Delete");
        // With the last record deleted, the list shows only its title.
        assertEquals("Inbox", text(await("Inbox")));
        post("meg", "third", 3000000L, 'r');
        fire("Check messages");
        await("Inbox|pat");
        fire("Delete all");
        assertEquals("Inbox", text(await("Inbox")));
    }

    @Test
    public void sendMessageRefusesEmptyFieldsAndUnknownPlayers() throws Exception {
        // Empty recipient and empty text are caught at their own steps; the unknown name is only
        // reported after Send.
        select("Inbox");
        fire("Send message");
        await("Send message|To:");
        fire("OK");
        await("Please enter the message recipient.");
        fire("Done");
        type("To:", "zed");
        fire("OK");
        await("New message");
        fire("Send");
        await("Please enter the message.");
        fire("Done");
        await("New message");
        type(null, "hello");
        fire("Send");
        await("There is no player named zed.");
    }

    @Test
    public void board() throws Exception {
        // An empty recipient with slot 1 posts to the Checkers board, which meg's Board screen
        // lists under its sender.
        post("", "pat's post", 1000000L, 1);
        select("Board");
        select("Checkers");
        await("Checkers Board|[pat] : pat's post");
        fire("Send");
        await("New message");
        type(null, "meg's post");
        fire("Send");
        await("Checkers Board|[pat] : pat's post|[meg] : meg's post");
        assertEquals(2, fetch(1).getItems().size());
        // Slot 4 holds none of these posts.
        assertEquals(0, fetch(4).getItems().size());
    }

    @Test
    public void setInfo() throws Exception {
        select("Set Info");
        type("Enter your email:", "meg@example.org");
        type("Enter your phone:", "5551234");
        type("Enter your greeting:", "Hi all");
        fire("OK");
        await("Your info is updated.");
        mainMenu();
        select("Set Info");
        // Saved info fills the form again the next time it opens.
        await("Set Info|Enter your email:meg@example.org|Enter your phone:5551234|Enter your greeting:Hi all");
    }

    @Test
    public void preferences() throws Exception {
        select("Preferences");
        Form form = (Form) await("Preferences");
        ((Gauge) form.get(0)).setValue(30);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        fire("OK");
        await("Welcome meg");
        // Gauge 30 gives a move timeout of 75 and choice 1 a minimum poll frequency of 8; choice 0
        // later gives 4.
        assertEquals(75, client().getMoveTimeout());
        assertEquals(8, client().getMinPollFrequency());
        select("Preferences");
        form = (Form) await("Preferences");
        assertEquals(30, ((Gauge) form.get(0)).getValue());
        assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        fire("OK");
        await("Welcome meg");
        assertEquals(4, client().getMinPollFrequency());
    }

    @Test
    public void missingOrNonNumericPreferencesFallBackToTheDefaults() throws Exception {
        client().loadPreferences();
        // A non-numeric value and an empty one are saved, released and read back through
        // loadSettings, which falls back to 45 and 4.
        client().putPreference("MIN_MOVE_TIMEOUT", "ten");
        client().putPreference("MIN_POLL_FREQUENCY", "");
        client().savePreferences();
        client().releasePreferences();
        client().loadSettings();
        assertEquals(45, client().getMoveTimeout());
        assertEquals(4, client().getMinPollFrequency());
    }

    @Test
    public void helpAndAbout() throws Exception {
        select("Help");
        select("Checkers");
        assertTrue(text(await("Help|")).contains("To move a piece first position the cursor"));
        fire("OK");
        select("About");
        assertEquals("About|Game name: TicTacToe & Checkers|Version: 2.0en|Released: September 2003"
                + "|Number of days until expiration: 360|Web: www.boardnet.example", text(await("About")));
        fire("OK");
        await("Welcome meg");
    }
}
