/*
 * Runs the client side of online board games as a single controller. Public request methods build
 * a GameMessage, wrap it in a TurnThread that shares the request and response queues serviced by
 * the MessagePoller, and mostly hand that thread to the UI's runTask before starting it. Replies
 * come back through dispatch, which routes on message kind and command to private handlers; these
 * update the shared GameSession, chain follow-up requests and choose the next screen. Startup goes
 * requestVerification, requestPlayerInfo, verification or login, then an inbox sync. Inbox
 * messages live in the MSG record store behind a leading read flag, and settings live in one Prefs
 * record that is loaded, edited and released around each use.
 */
package unnamed;

import com.belralia.boardgames.midp.Games;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reached only through getInstance; setGameUi has to run before most request methods, since they
 * report progress and results through gameUi.
 */
public class GameClient {

    /**
     * Recomputed by loadMessages: unread counts records whose leading flag is false, total counts
     * every record read; as bytes they wrap to negative past 127 records.
     */
    public byte unreadCount;
    public byte totalCount;
    /**
     * Current game session, null between games; clearGameState sets it to null, and the search,
     * move, poll and leave methods dereference it, so they need a game in progress.
     */
    private GameSession gameState;
    /**
     * Set from the name typed at login or registration, then replaced by the label in a successful
     * verification reply.
     */
    private String playerId, userName;
    /**
     * Chat collected by appendChat while a turn is open; sendMove attaches it to the next move
     * request and then drops it, so each chat line is sent once.
     */
    private SaveRecord pendingChat;
    private Games gameUi;
    /**
     * Shared by the poller and every TurnThread created here, so all network traffic passes
     * through the same pair of queues.
     */
    private Vector requestQueue = new Vector(), responseQueue = new Vector();
    private MessagePoller poller;
    private static GameClient instance;
    /**
     * Filled by loadSettings; until it runs both are 0, the int default.
     */
    private int moveTimeout, pollFrequency;
    /**
     * True at startup and reset by requestInboxSync; the first inbox reply after that loads stored
     * messages and opens the loading screen instead of the inbox.
     */
    private boolean firstSync = true;
    /**
     * Non-null only between loadPreferences and releasePreferences; the get and put helpers need
     * it loaded.
     */
    private Hashtable prefs;

    /**
     * An IOException while creating the poller is swallowed, leaving poller null and no polling
     * thread started.
     */
    private GameClient() {
        try {
            poller = new MessagePoller(requestQueue, responseQueue);
            poller.start();
        } catch (IOException x) {
        }
    }

    public void setGameUi(Games midlet) {
        this.gameUi = midlet;
    }

    /**
     * Creates the instance, and with it the poller thread, on the first call only.
     */
    public static final GameClient getInstance() {
        return instance == null ? (instance = new GameClient()) : instance;
    }

    /**
     * Reads the stored poll frequency and adds 45 to the stored move timeout, so a stored timeout
     * of 15 gives 60; with nothing stored the results are 4 and 45. Any exception from the store
     * falls back to 8 and 45.
     */
    public void loadSettings() {
        try {
            try {
                this.pollFrequency = this.getMinPollFrequency();
                this.moveTimeout = 45 + this.getMinMoveTimeout();
            } catch (Exception x) {
                this.pollFrequency = 8;
                this.moveTimeout = 45;
            }

        } finally {
        }

    }

    /**
     * Besides returning the id, caches it in playerId, which later requests send; an empty string
     * means no id is stored, which requestPlayerInfo reads as not registered.
     */
    public synchronized String loadPlayerId() throws IOException, RecordStoreException {
        loadPreferences();
        playerId = getPreference("PLAYER_ID", "");
        releasePreferences();
        return playerId;
    }

    /**
     * Stores the id only; the playerId field is not touched, so callers follow this with
     * loadPlayerId to refresh it.
     */
    public synchronized void setPlayerId(String pid) throws IOException, RecordStoreException {
        loadPreferences();
        putPreference("PLAYER_ID", pid);
        savePreferences();
        releasePreferences();
    }

    /**
     * An index of -1 or 0 clears whatever game is current; any other index clears only when it
     * matches the current game index. gameState must be non-null, since it is read before the
     * check.
     */
    private void clearGameState(int index) {
        if (gameState.getGameIndex() == index || index == -1 || index == 0) {
            gameState.setScreen(null);
            gameState = null;
            // Drops the session data that handleGameStart handed to the poller.
            poller.setSessionData(null);
        }
        System.gc();
    }

    /**
     * Persists the new values only; pollFrequency and moveTimeout in memory change only when
     * loadSettings runs again.
     */
    public synchronized void saveSettings(int newMoveTime, int newPollTime) throws IOException, RecordStoreException {
        loadPreferences();
        putPreferenceInt("MIN_MOVE_TIMEOUT", newMoveTime);
        putPreferenceInt("MIN_POLL_FREQUENCY", newPollTime);
        savePreferences();
        releasePreferences();
    }

    /**
     * Defaults to 0 when unset, so loadSettings then uses exactly 45.
     */
    public synchronized int getMinMoveTimeout() throws IOException, RecordStoreException {
        loadPreferences();
        int timeout = getPreferenceInt("MIN_MOVE_TIMEOUT", 0);
        releasePreferences();
        return timeout;
    }

    /**
     * Defaults to 4 when nothing is stored.
     */
    public synchronized int getMinPollFrequency() throws IOException, RecordStoreException {
        loadPreferences();
        return getPreferenceInt("MIN_POLL_FREQUENCY", 4);
    }

    /**
     * On the first call the current time is stored as the trial start, so that call reports the
     * full period.
     */
    public long getTrialDaysLeft() throws IOException, RecordStoreException {
        loadPreferences();
        long today = new Date().getTime();
        long prev = getPreferenceLong("2.0en_VF", -1);
        if (prev == -1) {
            putPreferenceLong("2.0en_VF", today);
            savePreferences();
            releasePreferences();
            prev = today;
        }
        // Integer division drops partial days; 100 days after the stored start gives 360 - 100 =
        // 260, and from day 360 on the result is clamped to 0.
        long daysLeft = 90 * 4 - ((today - prev) / 1000 / 60 / 60 / 24); //trial period 360 days
        return daysLeft <= 0 ? 0 : daysLeft;
    }

    /**
     * Kinds match the first argument of the requests built here: kind 1 for status, account, stats
     * and mail, kind 2 for game setup, kind 3 for moves and polls. Any kind and command pair
     * without a case is silently dropped.
     */
    public void dispatch(Message msg, TurnThread listener, boolean searching) {
        if (msg.getKind() == 2) {
            switch (msg.getCommand()) {
                case 1:
                    handleSearchReply(msg, listener, searching);
                    break;
                case 2:
                    handleConfirmation(msg, listener, searching);
                    break;
                case 3:
                    handleClearGame(msg, listener, searching);
                    break;
                case 4:
                    handleOpponentNotConfirmed(msg, listener, searching);
                    break;
                case 5:
                    handleGameStart(msg, listener, searching);
                    break;
                case 7:
                    handleIgnored(msg, listener, searching);
                    break;
            }
        } else if (msg.getKind() == 3) {
            switch (msg.getCommand()) {
                case 2:
                    handleMoveReply(msg, listener, searching);
                    break;
                case 4:
                    handlePollReply(msg, listener, searching);
                    break;
                case 8:
                    handleGameOver(msg, listener, searching);
                    break;
            }
        } else if (msg.getKind() == 1) {
            switch (msg.getCommand()) {
                case 4:
                    handleServerStatus(msg, listener, searching);
                    break;
                case 1:
                    handleRegisterResponse(msg, listener, searching);
                    break;
                case 3:
                    handleLoginResponse(msg, listener, searching);
                    break;
                case 2:
                    handleVerification(msg, listener, searching);
                    break;
                case 5:
                    handleStats(msg, listener, searching);
                    break;
                // Commands 9 and 8 share one handler, matching requestInbox and sendMessage; it
                // tells them apart by the reply's flags.
                case 9:
                case 8:
                    handleMessage(msg, listener, searching);
            }
        }
    }

    /* Main Message Handling Methods */
    public void sendMessage(SaveRecord chatters, byte recId) {
        GameMessage request = new GameMessage((byte) 1,
                "2.0en", (byte) 8);
        request.setPlayerId(playerId);
        request.setSlot(recId);
        request.setRecord(chatters);
        int[] archived = {9};
        TurnThread listener = new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, archived);
        gameUi.runTask("Connecting..", listener, false);
        listener.start();
    }

    /**
     * A mailType of 'r' is the sync whose reply is stored in the MSG store; any other type is
     * shown on the board without being saved.
     */
    public void requestInbox(byte mailType) {
        GameMessage request = new GameMessage((byte) 1, "2.0en", (byte) 9);
        request.setPlayerId(playerId);
        request.setSlot(mailType);
        TurnThread listener = new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null);
        gameUi.runTask("Connecting..", listener, false);
        listener.start();
    }

    private void handleMessage(Message msg, TurnThread listener, boolean searching) {
        // Status 1 is the failure path: the server's text is shown on the main menu and nothing is
        // stored.
        if (msg.getStatus() == 1) {
            gameUi.showMainMenu(msg.getMessage());
        } else {
            Vector mailObjs = msg.getItems();
            byte mailType = msg.getFlags();
            String errorMsg = null;
            // Inbox replies are appended to the store first, so the later load or inbox view
            // already includes them.
            if (mailType == (byte) 'r') {
                errorMsg = saveMessages(mailObjs);
                if (firstSync) {
                    // Called for its side effect of recomputing unreadCount and totalCount before
                    // the loading screen; the returned array is discarded.
                    loadMessages();
                    try {
                        gameUi.showLoadingScreen();
                    } catch (IOException x) {
                        // If the loading screen cannot open, the user lands on the main menu;
                        // firstSync is still cleared below.
                        gameUi.showMainMenu(null);
                    }
                    firstSync = false;
                } else {
                    // Later syncs open the inbox, passing the storage error text, or null when
                    // every record was saved.
                    gameUi.showInbox(errorMsg);
                }
            } else {
                // The UI needs the type to know which kind of list the board shows.
                gameUi.messageKind = mailType;
                gameUi.showBoard(mailObjs);
            }
        }
    }

    /**
     * Appends each record as a new entry prefixed with an unread flag and returns null on success.
     * On failure the records added before it stay in the store and the memory warning is returned.
     */
    private String saveMessages(Vector collection) {
        String message = null;
        RecordStore store = null;
        ByteArrayOutputStream out = null;
        DataOutputStream os = null;
        Enumeration e = collection.elements();
        try {
            store = RecordStore.openRecordStore("MSG", true);
            byte[] b;
            while (e.hasMoreElements()) {
                SaveRecord sr = (SaveRecord) e.nextElement();
                out = new ByteArrayOutputStream();
                os = new DataOutputStream(out);
                os.writeBoolean(false);//mark as unread
                sr.write(os);
                os.flush();
                b = out.toByteArray();
                store.addRecord(b, 0, b.length);
                os.close();
            }
        } catch (Exception x) {
            message = "There is a problem accessing your device's memory. Please try to free more space.";
        } finally {
            try {
                // The empty catch also covers os being null when the collection is empty or the
                // store failed to open.
                os.close();
            } catch (Exception x) {
            }
            try {
                store.closeRecordStore();
            } catch (Exception x) {
            }
        }
        return message;
    }

    /**
     * Reads every record, counting unread and total, and returns them newest first; an empty store
     * gives an empty array.
     */
    public SaveRecord[] loadMessages() {
        unreadCount = 0;
        totalCount = 0;
        RecordStore store = null;
        ByteArrayInputStream in = null;
        DataInputStream is = null;
        SaveRecord[] messages = new SaveRecord[0];
        int i = 0;
        try {
            store = RecordStore.openRecordStore("MSG", true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            // The array is sized from the record count taken before reading, and i tracks how many
            // slots are filled.
            int recCount = e.numRecords();
            if (recCount != 0) {
                messages = new SaveRecord[recCount];
                while (e.hasNextElement()) {
                    SaveRecord sr = new SaveRecord();
                    int recId = e.nextRecordId();
                    // The store record id is kept so saveMessage and deleteMessage can
                    // address the same record.
                    sr.setRecordId(recId);
                    in = new ByteArrayInputStream(store.getRecord(recId));
                    is = new DataInputStream(in);
                    sr.setActive(is.readBoolean());//read flag
                    if (!sr.isActive()) {
                        ++unreadCount;
                    }
                    // The read flag must be consumed first, since saveMessages and saveMessage
                    // write it before the record body.
                    sr.read(is);
                    is.close();
                    messages[i++] = sr;
                    ++totalCount;
                }
            }
            e.destroy();
        } catch (Exception x) {
            // Only the records read before the failure are kept.
            SaveRecord[] read = new SaveRecord[i];
            System.arraycopy(messages, 0, read, 0, i);
            messages = read;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception x) {
            }
            try {
                store.closeRecordStore();
            } catch (Exception x) {
            }
        }
        // Sorted after reading, so array positions do not follow store record ids.
        return sortByDate(messages);
    }

    /**
     * Bubble sort, newest first, in place. With dates 1, 3, 2 the first pass swaps to 3, 1, 2 then
     * 3, 2, 1, and the second pass changes nothing. Equal dates are not swapped because the test
     * is strict, and an empty array skips both loops.
     */
    private SaveRecord[] sortByDate(SaveRecord[] messages) {
        if (messages == null) {
            return null;
        }
        for (int j = 0; j < messages.length - 1; j++) {
            for (int i = 0; i < messages.length - 1 - j; i++) {
                if (messages[i + 1].getDate().getTime()
                        > messages[i].getDate().getTime()) {
                    SaveRecord temp = messages[i];
                    messages[i] = messages[i + 1];
                    messages[i + 1] = temp;
                }
            }
        }
        return messages;
    }

    /**
     * Overwrites the record with the message's record id, always writing the read flag as true,
     * so saving a message marks it read.
     */
    public String saveMessage(SaveRecord message) {
        String msg = null;
        RecordStore rs = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(out);
        try {
            rs = RecordStore.openRecordStore("MSG", true);
            os.writeBoolean(true);
            message.write(os);
            os.flush();
            // The record id must come from loadMessages; setRecord replaces the whole record, flag
            // and body together.
            rs.setRecord(message.getRecordId(), out.toByteArray(), 0, out.size());
        } catch (Exception x) {
            msg = "There is a problem accessing your device's memory. Please try to free more space.";
        } finally {
            try {
                os.close();
            } catch (Exception x) {
            }
            try {
                rs.closeRecordStore();
            } catch (Exception x) {
            }
        }
        return msg;
    }

    /**
     * recIndex is a store record id (a SaveRecord's record id), not a position in the sorted array.
     */
    public String deleteMessage(int recIndex) {
        String msg = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MSG", true);
            // An unknown id is caught like any other failure and returns the same memory warning.
            rs.deleteRecord(recIndex);
        } catch (Exception x) {
            msg = "There is a problem accessing your device's memory. Please try to free more space.";
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception x) {
            }
        }
        return msg;
    }

    //the read flag is stored as the first boolean of each record
    public String clearMessages(boolean byUnreadFlag) {
        String msg = null;
        RecordStore rs = null;
        ByteArrayInputStream in = null;
        DataInputStream is = null;
        try {
            rs = RecordStore.openRecordStore("MSG", true);
            RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
            int recId;
            while (enumeration.hasNextElement()) {
                recId = enumeration.nextRecordId();
                if (!byUnreadFlag) {
                    rs.deleteRecord(recId);
                } else {
                    byte[] b = rs.getRecord(recId);
                    in = new ByteArrayInputStream(b);
                    is = new DataInputStream(in);
                    if (is.readBoolean()) {
                        rs.deleteRecord(recId);
                    }
                    // Closed per record since a new stream is made for each one; the finally block
                    // closes only the last.
                    is.close();
                }
            }
            enumeration.destroy();
        } catch (Exception x) {
            msg = "There is a problem accessing your device's memory. Please try to free more space.";
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception x) {
            }
            try {
                rs.closeRecordStore();
            } catch (Exception x) {
            }
        }
        return msg;
    }

    //******  Server Status
    public void requestVerification(String version) {
        GameMessage request = new GameMessage((byte) 1,
                "2.0en", (byte) 4);
        request.setVersion(version);
        TurnThread listener = new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null);
        gameUi.runTask("Connecting..", listener, false);
        listener.start();
    }

    private void handleServerStatus(Message msg, TurnThread listener, boolean loadingFlag) {
        // Status 1 means the server is unavailable, so the app exits instead of continuing
        // startup.
        if (msg.getStatus() == 1) {
            gameUi.showExit("Server is currently down for maintenance. Please try later.");
        } else {
            switch (msg.getCode()) {
                case 11: //server available
                    requestPlayerInfo();
                    break;

                case 12: //show update notification
                    gameUi.showInfo(msg.getDetail());
                    break;

                case 13: //show forced update notification
                    gameUi.showExit(msg.getDetail());
                    break;
                
                // Any code other than 11, 12 or 13 is treated as fatal.
                default:
                    gameUi.showExit("Application error!");
            }
        }
    }

    //****** Account Management
    public void requestPlayerInfo() {
        try {
            String pid = loadPlayerId();
            if (pid.equals("")) {
                gameUi.showAccountMenu("You must register or login on the Cotopia server.");
            } else {
                GameMessage request = new GameMessage((byte) 1,
                        "2.0en", (byte) 2);
                request.setPlayerId(pid);
                new Thread(new TurnThread(request, 0, 0, 0,
                        requestQueue, responseQueue, null)).start();
            }
        } catch (Exception x) {
            //fatal error
            gameUi.showExit("Application error!");
        }
    }

    /**
     * On success the server's label replaces the typed user name and the inbox sync starts; any
     * other status sends the user back to the account menu.
     */
    private void handleVerification(Message msg, TurnThread listener, boolean loadingFlag) {
        if (msg.getStatus() == 0) {
            userName = msg.getLabel();
            requestInboxSync();
        } else {
            gameUi.showAccountMenu("Server could not verify your identity. Please register or login.");
        }
    }

    public void registerAccount(String name, String password) {
        // Set before the reply arrives, so the name stays even if registration fails.
        userName = name;
        // Command 1; the reply is handled by handleRegisterResponse.
        GameMessage request = new GameMessage((byte) 1,
                "2.0en", (byte) 1);
        request.setUserName(name);
        request.setPassword(password);
        TurnThread listener = new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null);
        gameUi.runTask("Connecting..", listener, false);
        listener.start();
    }

    /**
     * The server returns the new player id as the name; it is stored and reread into playerId,
     * with store errors ignored, and requestPlayerInfo then verifies it.
     */
    private void handleRegisterResponse(Message msg, TurnThread ls, boolean loadingFlag) {
        if (msg.getStatus() == 0) {
            try {
                setPlayerId(msg.getName());
                loadPlayerId();
            } catch (Exception x) {
            }
            requestPlayerInfo();
        } else {
            // On failure the register screen reopens with the server's message.
            gameUi.showRegister(msg.getMessage());
        }
    }

    /**
     * Same flow as registerAccount but as command 3; userName is also set before the reply.
     */
    public void login(String username, String password) {
        userName = username;
        GameMessage request = new GameMessage((byte) 1,
                "2.0en", (byte) 3);
        request.setUserName(username);
        request.setPassword(password);
        TurnThread listener = new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null);
        gameUi.runTask("Connecting..", listener, false);
        listener.start();
    }

    /**
     * Unlike registration, a successful login goes straight to the inbox sync without
     * re-verifying.
     */
    private void handleLoginResponse(Message msg, TurnThread ls, boolean loadingFlag) {
        if (msg.getStatus() == 0) {
            try {
                setPlayerId(msg.getName());
                loadPlayerId();
            } catch (Exception x) {
            }
            requestInboxSync();
        } else {
            // On failure the login screen reopens with the server's message.
            gameUi.showLogin(msg.getMessage());
        }
    }

    /**
     * Resets firstSync so that this sync's reply loads the stored messages and opens the loading
     * screen, even if an earlier sync already ran.
     */
    private void requestInboxSync() {
        firstSync = true;
        requestInbox((byte) 'r');
    }

    /**
     * Saves email, phone and display name locally, ignoring store failures, then sends them as
     * command 6 whatever happened locally. The notice is shown at once without waiting for a
     * reply, and dispatch has no case for command 6 of kind 1.
     */
    public synchronized void updateProfile(String email, String phone, String displayedName) {
        try {
            loadPreferences();
            putPreference("EMAIL", email);
            putPreference("PHONE", phone);
            putPreference("GREET", displayedName);
            savePreferences();
            releasePreferences();
        } catch (Exception x) {
        }
        GameMessage request = new GameMessage((byte) 1,
                "2.0en", (byte) 6);
        request.setPlayerId(playerId);
        request.setEmail(email);
        request.setPhone(phone);
        request.setDisplayName(displayedName);
        new Thread(new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null)).start();
        gameUi.showMainMenu("Your info is updated.");
    }

    //****** Invitation on Main Servlet
    public void requestPlayerStatus(byte gameCode) {
        GameMessage request = new GameMessage((byte) 1,
                "2.0en", (byte) 5);
        request.setPlayerId(playerId);
        request.setGameCode(gameCode);
        TurnThread listener = new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null);
        gameUi.runTask("Receiving..", listener, false);
        listener.start();
    }

    /**
     * The reply's size field is passed as the offset and its limit as the size, in showStats'
     * order of message, description, size, offset.
     */
    private void handleStats(Message msg, TurnThread listener, boolean loadingFlag) {
        String message = msg.getDetail();
        int offset = msg.getSize();
        int size = msg.getLimit();
        String desc = msg.getKey();
        gameUi.showStats(message, desc, size, offset);
    }

    //****** Game Setup Servlet
    public void searchForOpponent() {
        int[] archived = {5};
        GameMessage request = new GameMessage((byte) 2,
                "2.0en", (byte) 1);
        request.setPlayerId(playerId);
        request.setOpponentName(gameState.getOpponentName());
        request.setGameCode(gameState.getMode());
        request.setSpeed(gameState.getSpeed());
        request.setMoveTime(getMoveTimeout());
        TurnThread listener = new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, archived);
        gameUi.runTask("Connecting..", listener, false);
        listener.start();
    }

    /**
     * The reply length becomes the game's index, which later requests send.
     * Only modes 1 and 9 start the repeating search; any other mode leaves the screen as is.
     */
    private void handleSearchReply(Message msg, TurnThread listener, boolean searching) {
        if (msg.getStatus() == 0) {
            byte mode = msg.getMode();
            gameState.setGameIndex(msg.getLength());
            gameState.setPageCount(mode);
            if (mode == 1 || mode == 9) {
                int[] archived = {5};
                GameMessage request = new GameMessage((byte) 2, "2.0en", (byte) 4);
                request.setGameIndex(msg.getLength());
                request.setPlayerId(playerId);
                // Polls with command 4 of kind 2, whose replies reach handleOpponentNotConfirmed,
                // first after pollFrequency and then every pollFrequency.
                TurnThread searchLs = new TurnThread(request, pollFrequency, -1, pollFrequency,
                        requestQueue, responseQueue, archived);
                GameMessage seekReq = new GameMessage((byte) 2, "2.0en", (byte) 3);
                seekReq.setPlayerId(playerId);
                seekReq.setGameIndex(gameState.getGameIndex());
                // The attached request is command 3 of kind 2, the same request sendLeaveRequest
                // sends, and its reply is routed to handleClearGame.
                searchLs.setPendingRequest(seekReq);
                gameUi.runTask("Searching..", searchLs, true);
                searchLs.start();
            }
        } else {//error msg
            gameUi.showMainMenu(msg.getMessage());
        }
    }

    /**
     * Only mode 4 ends the search: the polling thread is stopped and the main menu shows the
     * notice. Other modes leave polling running.
     */
    private void handleOpponentNotConfirmed(Message msg, TurnThread ls, boolean searching) {
        if (msg.getMode() == 4) {
            ls.forceTimeout(false);
            gameUi.showMainMenu("Oponent has not confirmed the game.");
        }
    }

    /**
     * Stops the search thread. State 1 gives side 127 and opponent side 1, any other state the
     * reverse, so the two always differ.
     */
    private void handleGameStart(Message msg, TurnThread listener, boolean searching) {
        listener.forceTimeout(false);
        int side = (msg.getState() == 1)
                ? 127 : 1;
        int opponentSide = (side == 127)
                ? 1 : 127;
        // The server's index replaces the one stored from the search reply.
        gameState.setGameIndex(msg.getLength());
        gameState.setPageCount(2);
        gameState.setRowCount(msg.getAttribute());
        gameState.setMode(msg.getSubtype());
        gameState.setMoveTime(msg.getTotal());
        gameState.setSpeed((byte) msg.getOffset());
        // Style and level start at 1; handleConfirmation sets both to 2 before the game starts.
        gameState.setStyle((byte) 1);
        gameState.setLevel((byte) 1);
        gameState.setOpponentName(msg.getText());
        gameState.setSide(side);
        gameState.setOpponentSide(opponentSide);
        gameState.setOpponentRating(msg.getCount());
        // Handed to the poller for the rest of the game; clearGameState clears it.
        poller.setSessionData(msg.getExtra());
        gameUi.showGameInfo(gameState);
    }

    /**
     * Sends the confirmation as command 2 with the row count as elapsed, then polls every
     * pollFrequency from the start until handleConfirmation stops the thread; the pending request
     * is the same leave request used while searching.
     */
    public void confirmGame() {
        GameMessage request = new GameMessage((byte) 2, "2.0en", (byte) 2);
        request.setPlayerId(playerId);
        request.setGameIndex(gameState.getGameIndex());
        request.setElapsed(gameState.getRowCount());
        TurnThread listener = new TurnThread(request, 0, -1, pollFrequency,
                requestQueue, responseQueue, null);
        gameUi.runTask("Confirming..", listener, true);
        GameMessage seekReq = new GameMessage((byte) 2, "2.0en", (byte) 3);
        seekReq.setPlayerId(playerId);
        seekReq.setGameIndex(gameState.getGameIndex());
        listener.setPendingRequest(seekReq);
        listener.start();
    }

    private void handleConfirmation(Message msg, TurnThread listener, boolean loadingFlag) {
        // Status 1 means the confirmation was refused: the message is shown and polling stops.
        if (msg.getStatus() == 1) {
            gameUi.showMainMenu(msg.getMessage());
            listener.forceTimeout(false);
            listener = null;//release resource
            System.gc();
        } else {
            byte type = msg.getLevel();
            byte step = msg.getFlag();
            // Only a reply with level 2 and flag 2 starts the game; any other success reply leaves
            // the thread polling.
            if (type == 2 && step == 2) {
                listener.forceTimeout(false);
                listener = null;//release resource
                System.gc();
                gameState.setStyle(type);
                gameState.setLevel(step);
                gameUi.startGame(gameState);
            }
        }
    }

    /**
     * Started directly with no progress screen; the reply reaches handleClearGame, which clears
     * the session only if the index matches.
     */
    public void sendLeaveRequest() {
        GameMessage request = new GameMessage((byte) 2, "2.0en", (byte) 3);
        request.setPlayerId(playerId);
        request.setGameIndex(gameState.getGameIndex());
        new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null).start();
    }

    /**
     * The reply's length field carries a game index; clearGameState ignores it unless it matches
     * the current game or is -1 or 0.
     */
    private void handleClearGame(Message msg, TurnThread listener, boolean loadingFlag) {
        clearGameState(msg.getLength());
    }

    /**
     * The session is released before its game index and row count are read for the forfeit
     * request.
     */
    public void forfeitGame() {
        gameState.release();
        GameMessage request = new GameMessage((byte) 2, "2.0en", (byte) 7);
        request.setPlayerId(playerId);
        request.setGameIndex(gameState.getGameIndex());
        request.setElapsed(gameState.getRowCount());
        new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null).start();
    }

    /**
     * Receives kind 2 command 7 replies, the ones forfeitGame asks for, and drops them.
     */
    private void handleIgnored(Message msg, TurnThread listener, boolean loadingFlag) {
    }

    /**
     * The UI is reset and the menu shown before the session is cleared, so gameState must still be
     * set when this is called.
     */
    public void leaveGame() {
        gameUi.initComponents();
        gameUi.showMainMenu(null);
        clearGameState(gameState.getGameIndex());
    }

    /**
     * Title, opponent name, mode, speed and move time are copied out before clearGameState discards
     * the old session, then the new session is used for a fresh search.
     */
    public void restartGame() {
        gameUi.initComponents();
        GameSession state = new GameSession();
        state.setTitle(gameState.getTitle());
        state.setOpponentName(gameState.getOpponentName());
        state.setMode(gameState.getMode());
        state.setSpeed(gameState.getSpeed());
        state.setMoveTime(gameState.getMoveTime());
        clearGameState(gameState.getGameIndex());
        gameState = null;//release resource
        System.gc();
        gameState = state;
        searchForOpponent();
    }

    /**
     * The opponent's name is read for the compose screen before clearGameState discards the
     * session.
     */
    public void endGame() {
        gameUi.initComponents();
        gameUi.showCompose(null, gameState.getOpponentName());
        clearGameState(gameState.getGameIndex());
    }

    //****** Game Servlet
    public void sendMove(RecordTable moves) {
        int[] archived = {8};
        GameMessage request = new GameMessage((byte) 3,
                "2.0en", (byte) 2);
        request.setPlayerId(playerId);
        request.setGameIndex(gameState.getGameIndex());
        request.setElapsed(gameState.getRowCount());
        request.setMoves(moves);
        request.setRecord(pendingChat);
        // Cleared right after attaching, so the next appendChat starts a new record.
        pendingChat = null;
        new Thread(new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, archived)).start();
    }

    /**
     * Status 1 stops the thread and returns to the main menu with the server's text; otherwise the
     * notice is shown, and if the screen reports this player's turn a delayed polling thread is
     * started.
     */
    private void handleMoveReply(Message msg, TurnThread listener, boolean loadingFlag) {
        if (msg.getStatus() == 1) {
            listener.forceTimeout(false);
            gameUi.initComponents();
            gameUi.showMainMenu(msg.getMessage());
        } else {
            gameState.getScreen().showNotice(msg.getRecord());
            if (gameState.getScreen().isMyTurn()) {
                sendGameUpdate(true);
            }
        }
    }

    /**
     * Releases the session, stores the reply's level as its style, and shows the outcome from the
     * limit field cut down to a byte.
     */
    private void handleGameOver(Message msg, TurnThread listener, boolean loadingFlag) {
        gameState.release();
        gameState.setStyle(msg.getLevel());
        gameState.getScreen().showOutcome((byte) msg.getLimit());
    }

    /**
     * delayed puts off the first poll by pollFrequency. Polls repeat at pollFrequency on this
     * player's turn and every 8 otherwise, so with a poll frequency of 4 the opponent's turn is
     * polled every 8.
     */
    public void sendGameUpdate(boolean delayed) {
        int delay = 0;
        if (delayed) {
            delay = pollFrequency;
        }
        GameMessage request = new GameMessage((byte) 3, "2.0en", (byte) 4);
        request.setPlayerId(playerId);
        request.setGameIndex(gameState.getGameIndex());
        request.setElapsed(gameState.getRowCount());
        int callFrequency = gameState.getScreen().isMyTurn() ? pollFrequency : 8;
        TurnThread listener = new TurnThread(request, delay, -1, callFrequency,
                requestQueue, responseQueue, null);
        // Kept on the session so the running poll thread can be reached through it.
        gameState.setListener(listener);
        new Thread(listener).start();
    }

    /**
     * Result 1 only shows the notice and polling goes on. Any other result stops polling when the
     * screen reports this player's turn, shows the notice and replays the move history; results 2
     * to 6 then send the game-over request, and otherwise a screen that is a PeriodicTask is
     * activated.
     */
    private void handlePollReply(Message msg, TurnThread listener, boolean loadingFlag) {
        if (msg.getStatus() == 1) {
            listener.forceTimeout(false);
            gameUi.initComponents();
            gameUi.showMainMenu(msg.getMessage());
        } else {
            byte mark = msg.getResult();
            if (mark != 1) {
                GameScreen screen = gameState.getScreen();
                if (screen.isMyTurn()) {
                    listener.forceTimeout(false);
                }
                gameState.getScreen().showNotice(msg.getRecord());
                screen.playHistory(msg.getReader(), 1000);
                if (isEndingStatus(mark)) {
                    sendGameOver();
                } else if (screen instanceof PeriodicTask) {
                    ((PeriodicTask) screen).activate();
                }
            } else {
                gameState.getScreen().showNotice(msg.getRecord());
            }
        }
    }

    /**
     * Results 2 to 6 end the game: mark 4 gives true, while 1 or 7 gives false.
     */
    private boolean isEndingStatus(int mark) {
        switch (mark) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Command 8 of kind 3; the reply is handled by handleGameOver.
     */
    public void sendGameOver() {
        GameMessage request = new GameMessage((byte) 3, "2.0en", (byte) 8);
        request.setPlayerId(playerId);
        request.setGameIndex(gameState.getGameIndex());
        request.setElapsed(gameState.getRowCount());
        new Thread(new TurnThread(request, 0, 0, 0,
                requestQueue, responseQueue, null)).start();
    }

    /* Startup Settings */
    public synchronized void loadPreferences() throws IOException, RecordStoreException {
        prefs = new Hashtable();
        RecordStore rs = null;
        ByteArrayInputStream in = null;
        DataInputStream is = null;
        try {
            rs = RecordStore.openRecordStore("Prefs", true);
            int recCount = rs.getNumRecords();
            if (recCount == 0) {
                rs.addRecord(null, 0, 0);
            } else {
                byte[] buf = rs.getRecord(1);
                // A record added with no data reads back as null, so on the first run the table
                // stays empty.
                if (buf != null) {
                    in = new ByteArrayInputStream(buf);
                    is = new DataInputStream(in);
                    int count = is.readInt();
                    while (count-- > 0) {
                        String key = is.readUTF();
                        String value = is.readUTF();
                        prefs.put(key, value);
                    }
                }
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception x) {
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception x) {
            }
        }
    }

    /**
     * Overwrites record 1 with the count and every pair from prefs. The store is opened without
     * create, so loadPreferences must have run at least once to create it.
     */
    public synchronized void savePreferences() throws IOException, RecordStoreException {
        byte[] buf;
        RecordStore rs = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(out);
        try {
            os.writeInt(prefs.size());
            Enumeration keys = prefs.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = prefs.get(key).toString();
                os.writeUTF(key);
                os.writeUTF(value);
            }
            buf = out.toByteArray();
            rs = RecordStore.openRecordStore("Prefs", false);
            rs.setRecord(1, buf, 0, buf.length);
        } finally {
            try {
                os.close();
            } catch (Exception x) {
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception x) {
            }
        }
    }

    /**
     * After this, prefs is null and every get or put throws until loadPreferences runs again.
     */
    public synchronized void releasePreferences() {
        prefs.clear();
        prefs = null;
        System.gc();
    }

    /**
     * Missing or non-numeric values give the default; a stored "abc" returns defaultInt.
     */
    public int getPreferenceInt(String key, int defaultInt) {
        String val = (String) prefs.get(key);
        if (val != null) {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException x) {
            }
        }
        return defaultInt;
    }

    public long getPreferenceLong(String key, long defaultLong) {
        String val = (String) prefs.get(key);
        if (val != null) {
            try {
                return Long.parseLong(val);
            } catch (NumberFormatException x) {
            }
        }
        return defaultLong;
    }

    public String getPreference(String key, String defaultString) {
        Object val = prefs.get(key);
        return val != null ? val.toString() : defaultString;
    }

    public void putPreferenceInt(String key, int value) {
        putPreference(key, Integer.toString(value));
    }

    public void putPreferenceLong(String key, long value) {
        putPreference(key, Long.toString(value));
    }

    /**
     * Returns false only when both key and value are null; a single null still reaches
     * Hashtable.put, which throws NullPointerException on a null key or value.
     */
    public synchronized boolean putPreference(String key, String value) {
        if (key == null && value == null) {
            return false;
        }
        prefs.put(key, value);
        return true;
    }

    //****** Game State Data
    public String getPlayerId() {
        return playerId;
    }

    public int getMoveTimeout() {
        return moveTimeout;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The first line builds a new record from userName to the opponent, dated now, which needs
     * gameState set; later lines are joined with a newline, so "hi" then "gg" gives "hi\ngg".
     */
    public void appendChat(String text) {
        SaveRecord r = pendingChat;
        pendingChat = null;
        if (r != null) {
            StringBuffer log = new StringBuffer(r.getText());
            log.append("\n").append(text);
            r.setText(log.toString());
        } else {
            r = new SaveRecord(userName, gameState.getOpponentName(), text, new Date());
        }
        pendingChat = r;
    }

    public GameSession getGameState() {
        return gameState;
    }

    public void setGameState(GameSession gameState) {
        this.gameState = gameState;
    }

    /**
     * Routes errors to the exit screen, so any error shown here ends the session.
     */
    public void showError(String msg) {
        gameUi.showExit(msg);
    }
}
