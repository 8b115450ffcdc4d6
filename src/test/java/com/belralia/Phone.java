package com.belralia;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.GameServer;
import unnamed.GameClient;

/**
 * The user of a phone that runs the BoardGames MIDlet under MicroEmulator (headless, record
 * store in memory), against a stand-in game server on loopback. Acts on the current screen as a
 * user would: reads it, fills its fields, fires its commands through its listener.
 */
public class Phone {

    public static GameServer server;
    public static BoardGames midlet;

    public static void start(String status) throws Exception {
        server = new GameServer(0, status, "Please update.");
        System.setProperty("boardnet.url", "http://127.0.0.1:" + server.getPort() + "/");
        Headless.main(new String[] {"--appclassloader", "system", "com.belralia.BoardGames"});
        for (int i = 0; i < 100 && midlet == null; i++) {
            midlet = (BoardGames) MIDletBridge.getCurrentMIDlet();
            Thread.sleep(50);
        }
        if (status.equals("11")) {
            await("You must register or login");
            fire("Done");
        }
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** What the current screen shows: title, alert text, entries, labels and texts. */
    public static String text(Displayable d) {
        StringBuilder b = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Canvas) {
            b.append('|').append(d.getClass().getSimpleName());
        } else if (d instanceof Alert) {
            b.append('|').append(((Alert) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append('|').append(((List) d).getString(i));
            }
        } else if (d instanceof TextBox) {
            b.append('|').append(((TextBox) d).getString());
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                b.append('|').append(item.getLabel());
                if (item instanceof StringItem) {
                    b.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    b.append(((TextField) item).getString());
                }
            }
        }
        return b.toString();
    }

    /** Waits up to ten seconds for a screen that shows the text. */
    public static Displayable await(String shown) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // screens already asked for are shown first
            CountDownLatch shownYet = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(shownYet::countDown);
            shownYet.await(5, TimeUnit.SECONDS);
            Displayable d = current();
            if (d != null && text(d).contains(shown)) {
                return d;
            }
            Thread.sleep(50);
        }
        fail("no screen shows '" + shown + "'; the current one shows: " + text(current()));
        return null;
    }

    private static Object call(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Fires the command with that label once the current screen has it (any dismisses an alert). */
    public static void fire(String label) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = await("");
            CommandListener listener = (CommandListener) call(d, "getCommandListener");
            if (d instanceof Alert) {
                listener.commandAction(Alert.DISMISS_COMMAND, d);
                return;
            }
            for (Object c : (Vector) call(d, "getCommands")) {
                if (((Command) c).getLabel().equals(label)) {
                    listener.commandAction((Command) c, d);
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no command '" + label + "' on " + text(current()));
    }

    /** Picks the entry that starts with the text in the current list, once a list shows it. */
    public static void select(String entry) throws Exception {
        List list = (List) await("|" + entry);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(entry)) {
                list.setSelectedIndex(i, true);
                ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
    }

    /** Types into the field with that label, once a form shows it, or into the current text box. */
    public static void type(String label, String value) throws Exception {
        Displayable d = label == null ? current() : await("|" + label);
        if (d instanceof TextBox) {
            ((TextBox) d).setString(value);
            return;
        }
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && form.get(i).getLabel().equals(label)) {
                ((TextField) form.get(i)).setString(value);
            }
        }
    }

    /** Registers a new player from the account menu and reaches the loading screen. */
    public static void register(String name, String password) throws Exception {
        await("Register new");
        select("Register new");
        await("Re-enter password:");
        type("Enter name:", name);
        type("Enter password:", password);
        type("Re-enter password:", password);
        fire("OK");
        await("LoadingScreen");
    }

    public static void mainMenu() throws Exception {
        midlet.showMainMenu(null);
        await("Welcome");
    }

    /** From any screen of a logged-in player: Logout, OK, and the account menu. */
    public static void logout() throws Exception {
        mainMenu();
        select("Logout");
        await("Erase your login information?");
        fire("OK");
        await("You must register or login");
        fire("Done");
    }

    /** Presses the key of that game action (Canvas.FIRE, UP, ...) on the current canvas. */
    public static void press(int... actions) throws Exception {
        Canvas canvas = (Canvas) await("Canvas");
        for (int action : actions) {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, canvas.getKeyCode(action));
        }
    }

    /** Picks the game on the setup form and searches an opponent. */
    public static void play(String game) throws Exception {
        mainMenu();
        select("Play Game");
        Form form = (Form) await("Select game: ");
        ChoiceGroup choice = (ChoiceGroup) form.get(0);
        for (int i = 0; i < choice.size(); i++) {
            choice.setSelectedIndex(i, choice.getString(i).equals(game));
        }
        fire("OK");
    }

    /** Waits until the server has taken ann's search (its reply gives the game's index). */
    public static void awaitSearching() throws Exception {
        for (int i = 0; i < 200 && (client().getGameState() == null || client().getGameState().getGameIndex() == 0); i++) {
            Thread.sleep(50);
        }
        await("ProgressScreen");
    }

    /** ann registers and searches the game first, pat (the protocol) joins: the game info shows. */
    public static Peer annMeetsPat(String game, int gameCode) throws Exception {
        start("11");
        register("ann", "pw1");
        fire("OK");
        Peer pat = new Peer("pat");
        play(game);
        awaitSearching();
        pat.search(gameCode, "");
        pat.poll(2);
        await("New game info");
        return pat;
    }

    public static GameClient client() {
        return GameClient.getInstance();
    }
}
