/*
 * Drives the menus and forms of a networked board-game client on the MIDP user interface. A single
 * `state` byte records which screen is showing, and commandAction passes each command to the
 * handler for that state. Each show method sets the state, builds or refills a screen (many reuse
 * the shared form, menu, alert and commands), optionally stacks an alert carrying a message, and
 * makes the screen current. Each handler reads the inputs and either moves to another screen or
 * calls into the shared GameClient session, which holds this object as its UI. startApp must
 * assign the display and run initComponents before any show method, because the shared screen
 * objects are created there.
 */
package com.belralia.boardgames.midp;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.TurnThread;
import unnamed.ProgressScreen;
import unnamed.LoadingScreen;
import unnamed.GameInitializer;
import unnamed.GameSession;
import unnamed.SaveRecord;
import unnamed.GameClient;


/**
 * Abstract so that a subclass supplies the game names, codes and help texts and decides, through
 * createGame and startGame, how a chosen game is set up; the rest of the screen flow lives here.
 */
public abstract class Games 
		extends MIDlet implements CommandListener {

	// current screen state; selects the command handler in commandAction
	private byte state;
	public Displayable currentScreen;
	public Display display;
	/**
	 * gameNames, gameCodes and helpTexts are parallel: list position i in the game lists selects
	 * gameNames[i], gameCodes[i] and helpTexts[i], so the three arrays must have the same length.
	 */
	private String[] gameNames = new String[0];
	private byte[] gameCodes = new byte[0];
	private String[] helpTexts = new String[0];
	/**
	 * Holds a different type depending on the state that set it: a SaveRecord[] for the inbox, a
	 * SaveRecord for an open message, the recipient String while composing, or the chosen game
	 * name for the board and statistics titles. Each handler casts it to the type its own show
	 * method stored.
	 */
	private Object selectedItem;
	
	/**
	 * Single shared client; it receives this object in the constructor and calls back into the
	 * public show methods.
	 */
	public GameClient session = GameClient.getInstance();
	private LoadingScreen loadingScreen;
	/**
	 * Replaced by each list-based screen; handlers read the selection from this field, so it must
	 * still hold the list currently shown.
	 */
	private List menu;
	private Form form;
	private ChoiceGroup gameChoice, moveCheckChoice;
	private Gauge moveTimeGauge;
	/**
	 * Created in initComponents with a FOREVER timeout, so a message stays up until the user
	 * dismisses it and the next screen appears.
	 */
	private Alert alert;
	private TextField 
		nameField, privateGameField, passwordField, repeatPasswordField,
		emailField, phoneField, greetingField;
	/**
	 * Handlers compare commands with == against these two, so every screen that offers OK or
	 * Cancel must reuse these exact instances.
	 */
	private Command okCommand, cancelCommand;
	
	/**
	 * Each icon stays null on a monochrome display or after a load failure; List.append accepts a
	 * null image, so the menus then show text only.
	 */
	private Image 
		regIcon, loginIcon, helpIcon,
		startIcon, statsIcon, inboxIcon, infoIcon, 
		prefIcon, aboutIcon, logoutIcon,
		exitIcon, unreadIcon, readIcon, wallIcon;
	/**
	 * Kind byte passed to sendMessage when a board message is posted; this class only reads it.
	 */
	public byte messageKind; 
	
	
	/**
	 * Registers this object as the session's UI and stores the game tables. The initial state of
	 * 11 routes any early command to handleInfo, which asks the session for player info.
	 */
	public Games (String[] _gameNames, byte[] _gameCodes, String[] _helpTexts) {
		session.setGameUi (this);

		gameNames = _gameNames;
		gameCodes = _gameCodes;
		helpTexts = _helpTexts;
		
		state = 11;
	}
	
	
	/**
	 * Order matters: settings are loaded, the display is fetched, and only then are the components
	 * built, because loadIcons asks the display whether it is color.
	 */
	public void startApp() throws MIDletStateChangeException {
		
		boolean toTerminate = false;
		
		session.loadSettings ();
		
		display = Display.getDisplay (this);		
		initComponents();
		
		try {
			// Exactly zero remaining trial days, or any exception while reading them, shows the
			// exit screen and skips the server verification request below.
			if (session.getTrialDaysLeft() == 0) {
				toTerminate = true;
				showExit ("Your game has expired, please download a new version from  wap.boardnet.example");
			}
		}
		catch (Exception e) { 
			toTerminate = true;
			showExit ("Application error!"); 
		}
		
			
		// Verification is the only network step started here; the next screen comes from the
		// session's response.
		if (!toTerminate) {
			session.requestVerification ("2.0en");
		}
	}
	
	
	public void pauseApp() {
		
	}
	
	
	public void destroyApp (boolean unconditional) throws MIDletStateChangeException {
		
	}
	

	/**
	 * If destroyApp throws MIDletStateChangeException, notifyDestroyed is skipped and the MIDlet
	 * keeps running.
	 */
	private void exit() {
		try {
			destroyApp (false);
			notifyDestroyed();
		}
		catch (MIDletStateChangeException e) {
		}
	}


	/**
	 * A state value with no case here, for example 1 or 6, makes the command do nothing.
	 */
	public void commandAction (Command _c, Displayable _d) {

			switch (state) {
				case 0:
					handleMainMenu (_c, _d);
					break;
				case 4:
					handleRegister (_c, _d);
					break;
				case 5:
					handleLogin (_c, _d);
					break;
				case 14:
					handleStatsSelect (_c, _d);
					break;
				case 2:
					handleStats (_c, _d);
					break;
				case 13:
					handleGameSetup (_c, _d);
					break;
				case 7:
					handleGameInfo (_c, _d);
					break;
				case 15:
					handlePreferences (_c, _d);
					break;
				case 11:
					handleInfo (_c, _d);
					break;
				case 19:
					handleAbout (_c, _d);
					break;
				case 17:
					handleLogout (_c, _d);
					break;
				case 16:
					handleLoading (_c, _d);
					break;
				case 3:
					handleSetInfo (_c, _d);
					break;
				case 24:
					handleInbox (_c, _d);
					break;
				case 27:
					handleMessage (_c, _d);
					break;
				case 25:
					handleCompose (_c, _d);
					break;
				case 26:
					handleMessageBox (_c, _d);
					break;
				case 9:
					handleAccountMenu (_c, _d);
					break;
				case 12:
					handleExit (_c, _d);
					break;
				case 22:
					handleHelpSelect (_c, _d);
					break;
				case 29:
					handleBoard (_c, _d);
					break;
				case 30:
					handleBoardMessage (_c, _d);
					break;
				case 28:
					handleBoardSelect (_c, _d);
					break;
				case 23:
					handleHelp (_c, _d);
					break;
			}
	}
	
	
	
	/**
	 * Reuses the shared form without Cancel; its OK command reaches handleInfo because state is
	 * 11.
	 */
	public void showInfo (String _msg) {
		
		state = 11;
		resetForm (false);
		
		form.setTitle ("");
		form.append (new StringItem
				("INFO: ", _msg));
		display.setCurrent (form);
	}
	
	
	/**
	 * Any command re-requests the player info from the session, whatever the command.
	 */
	private void handleInfo (Command _c, Displayable _d) {
		session.requestPlayerInfo();
	}
	
	
	/**
	 * Builds a fresh implicit list each time; with a message, the alert is shown first and the
	 * menu follows when it is dismissed.
	 */
	public void showAccountMenu (String _msg) {
		
		state = 9;
		
		menu = new List ("Choose option:", Choice.IMPLICIT);
		menu.setCommandListener (this);
		menu.append ("Register new", regIcon);
		menu.append ("Login existing", loginIcon);
		menu.append ("Help", helpIcon);
		
		if (_msg == null) {
			display.setCurrent (menu);
		}
		else {
			alert.setTitle ("");
			alert.setString (_msg);
			display.setCurrent (alert, menu);
		}
	}
	
	
	/**
	 * Selecting Help re-shows this same menu with an explanatory alert rather than opening a
	 * separate screen.
	 */
	private void handleAccountMenu (Command _c, Displayable _d) {
		
		switch (menu.getSelectedIndex()) {
		
		case 0: // register new
			showRegister (null); 
			break;
		
		case 1: // login existing
			showLogin (null); 
			break;
			
		case 2: // help
			showAccountMenu ("Choose 'Register new' if you are a new player. "
							+ "Choose 'Login existing' if you have a login name "
							+ "and password already.");
			break;
		}
	}
	
	
	/**
	 * New fields are created on each call, so after a validation error the user retypes
	 * everything; resetForm removes the old items before the new ones are appended.
	 */
	public void showRegister (String _msg) {
		
		state = 4;
		
		nameField = null;
		passwordField = null;
		repeatPasswordField = null;
		nameField = new TextField ("Enter name:", "", 8, TextField.EMAILADDR);
		passwordField = new TextField ("Enter password:", "", 8, TextField.PASSWORD);
		repeatPasswordField = new TextField ("Re-enter password:", "", 8, TextField.PASSWORD);
		
		resetForm (true);
		
		form.setTitle ("Register new");
		form.append (nameField);
		form.append (passwordField);
		form.append (repeatPasswordField);
		
		if (_msg == null) {
			display.setCurrent (form);
		}
		else {
			alert.setTitle ("");
			alert.setString (_msg);
			display.setCurrent (alert, form);
		}
	}
	
	
	/**
	 * Collects every failed check before reporting. For example, an empty name with passwords "ab"
	 * and "ac" yields the mismatch line and then the name line in one alert over a fresh form.
	 */
	private void handleRegister (Command _c, Displayable _d) {
		
		StringBuffer errVals = new StringBuffer(0);
		
		if (_c == okCommand) {

			if ( ! passwordField.getString().equals 
							(repeatPasswordField.getString()) ) {
				errVals.append ("Please enter matching passwords.\n");
			}
			if (nameField.getString().equals ("")) {
				errVals.append ("Please enter your name.\n");
			}
			if (passwordField.getString().equals ("")) {
				errVals.append ("Please enter password.\n");
			}


			// Only when no check failed is the request sent; which screen follows is decided by
			// the session's reply, not here.
			if (errVals.toString().length() == 0) {
			
				session.registerAccount (nameField.getString(), passwordField.getString());
			}
			else {
				showRegister (errVals.toString());
			}
			
		}
		else if (_c == cancelCommand) {
				showAccountMenu ("You must register or login on the Boardnet server.");
		}
	}
	
	
	public void showLogin (String _msg) {
		
		state = 5;
		
		nameField = null;
		passwordField = null;
		nameField = new TextField ("Enter name:", "", 8, TextField.EMAILADDR);
		passwordField = new TextField ("Enter password:", "", 8, TextField.PASSWORD);
	 
	 	resetForm (true);
		
		form.setTitle ("Login existing");
		form.append (nameField);
		form.append (passwordField);
	 
		if (_msg == null) {
			display.setCurrent (form);
		}
		else {
			alert.setTitle ("");
			alert.setString (_msg);
			display.setCurrent (alert, form);
		}
	}
	
	
	/**
	 * Same validation pattern as registration, without the repeat-password check.
	 */
	private void handleLogin (Command _c, Displayable _d) {
		StringBuffer errVals = new StringBuffer(0);
		
	 	if (_c == okCommand) {

			if (nameField.getString().equals ("")) {
				errVals.append ("Please enter your name.\n");
			}
			if (passwordField.getString().equals ("")) {
				errVals.append ("Please enter password.\n");
			}

			if (errVals.toString().length() == 0) {
				session.login (nameField.getString(), passwordField.getString());
			}
			else {
				showLogin (errVals.toString());
			}
		}
		else if (_c == cancelCommand) {
				showAccountMenu ("You must register or login on the Boardnet server.");
		}
	}
	
	
	/**
	 * The append order here must match the case numbers in handleMainMenu. The inbox label shows
	 * the session's unread and total counts at build time, for example "Inbox (2/5)".
	 */
	public void showMainMenu (String _msg) {
		
		state = 0;

		menu = new List ("Choose option:", Choice.IMPLICIT);
		menu.setCommandListener (this);
		menu.setTitle ("Welcome "+ session.getUserName());
		menu.append ("Play Game", startIcon);
		menu.append ("See Stats", statsIcon);
		menu.append ("Inbox (" + session.unreadCount +"/"
				+ session.totalCount + ")", inboxIcon);
		menu.append ("Board", wallIcon);
		menu.append ("Set Info", infoIcon);
		menu.append ("Preferences", prefIcon);
		menu.append ("Help", helpIcon);
		menu.append ("About", aboutIcon);
		menu.append ("Logout", logoutIcon);
		menu.append ("EXIT", exitIcon);
		
	 
		if (_msg == null) {
			display.setCurrent (menu);
		}
		else {
			alert.setTitle ("");
			alert.setString (_msg);
			display.setCurrent (alert, menu);
		}
	}
	
	
	/**
	 * An empty player id means no account is logged in. Inbox, Board and EXIT work without one;
	 * every other option redirects to the account menu with a reminder.
	 */
	private void handleMainMenu (Command _c, Displayable _d) {
		switch (menu.getSelectedIndex()) {
			
			case 0: // play
				if (session.getPlayerId().equals ("")) {
					showAccountMenu ("You must register or login on the Boardnet server.");
				}
				else {
					showGameSetup (null);
				}
				break;

			case 1: // stats
				if (session.getPlayerId().equals ("")) {
					showAccountMenu ("You must register or login on the Boardnet server.");
				}
				else {
					showTitledGameList (null, "Statistics", (byte) 14);
				}
				break;

			case 2: // inbox
				showInbox (null);
				break;

			case 3: // board
				showTitledGameList (null, "Board", (byte) 28);
				break;

			case 4: // info
				if (session.getPlayerId().equals (""))
					showAccountMenu ("You must register or login on the Boardnet server.");
				else
					showSetInfo (null);
				break;

			case 5: // preferences
				if (session.getPlayerId().equals (""))
					showAccountMenu ("You must register or login on the Boardnet server.");
				else
					showPreferences (null);
				break;

			case 6: // help
				if (session.getPlayerId().equals ("")) {
					showAccountMenu ("You must register or login on the Boardnet server.");
				}
				else {
					showTitledGameList (null, "Help", (byte) 22);
				}
				break;

			case 7: // about
				if (session.getPlayerId().equals ("")) {
					showAccountMenu ("You must register or login on the Boardnet server.");
				}
				else {
					showAbout();
				}
				break;

			case 8: // logout
				if (session.getPlayerId().equals (""))
					showAccountMenu ("You must register or login on the Boardnet server.");
				else
					showLogout();
				break;

			case 9: // exit
				exit();
				break;
				
		}// end of switch
	}// end of handleMainMenu
	
	
	/**
	 * A null or empty message shows the screen directly; otherwise the alert appears first.
	 */
	private void showScreen (Displayable _screen, String _msg) {
	
		if (_msg != null && !_msg.equals ("")) {
			alert.setTitle ("");
			alert.setString (_msg);
			display.setCurrent (alert, _screen);
		}
		else {
			display.setCurrent (_screen);
		}
    
	}
	
	
	/**
	 * The loaded array is kept in selectedItem so that a list position maps straight to its
	 * record; records reporting isActive get the read icon and the rest get the unread icon.
	 */
	public void showInbox (String _msg) {
		
		state = 24;
		
		SaveRecord[] messages = session.loadMessages();
		selectedItem = messages;

		List list = new List ("Inbox", Choice.IMPLICIT);

		for (int i = 0; i < messages.length; i++) {
			Image icon;
			if (messages[i].isActive()) {
				icon = readIcon;
			}
			else {
				icon = unreadIcon;
			}
			list.append (messages[i].getPlayerName(), icon);
		}

		list.setCommandListener (this);
		list.addCommand (new Command ("Back", Command.BACK, 1));
		list.addCommand (new Command ("Send message", Command.SCREEN, 1));
		list.addCommand (new Command ("Check messages", Command.SCREEN, 1));
		// The delete commands are offered only when there is at least one message.
		if (messages.length > 0) {
			list.addCommand (new Command ("Delete old", Command.SCREEN, 1));
			list.addCommand (new Command ("Delete all", Command.SCREEN, 1));
		}
		
		showScreen (list, _msg);
	}
	
	
	/**
	 * Commands other than the implicit selection are matched by label, because new Command objects
	 * are created each time the inbox is built.
	 */
	private void handleInbox (Command _c, Displayable _d) {
		int index = ((List) _d).getSelectedIndex();
		if (_c == List.SELECT_COMMAND) {
			showMessage (((SaveRecord[]) selectedItem)[index]);
		}
		else if (_c.getLabel().equals ("Back")) {
			selectedItem = null;
			showMainMenu (null);
		}
		else if (_c.getLabel().equals ("Send message")) {
			showCompose (null, null);
		}
		else if (_c.getLabel().equals ("Check messages")) {
			session.requestInbox ((byte) 0x72);
		}
		else if (_c.getLabel().equals ("Delete all")) {
			// clearMessages(false) clears all messages and clearMessages(true) only old ones; the
			// string it returns becomes the alert over the rebuilt inbox.
			showInbox (session.clearMessages (false));
		}
		else if (_c.getLabel().equals ("Delete old")) {
			showInbox (session.clearMessages (true));
		}
	}
	
	
	/**
	 * Uses its own local form, not the shared one. saveMessage runs each time a message is opened,
	 * and its returned string, if non-empty, is shown as an alert.
	 */
	public void showMessage (SaveRecord _message) {
		
		state = 27;
		Form form = new Form ("Read message");
		DateField df = new DateField ("Date written:", DateField.DATE_TIME);
		df.setDate (_message.getDate());
		form.append (new StringItem
				("[" + _message.getPlayerName() + "] : ", _message.getText()));
		form.append (df);
		form.addCommand (new Command ("Back", Command.BACK, 1));
		form.addCommand (new Command ("Reply", Command.SCREEN, 1));
		form.addCommand (new Command ("Delete", Command.SCREEN, 1));
		// Keeps the open record so that Reply can take its sender and Delete its record id.
		selectedItem = _message;
		form.setCommandListener (this);
		String msg = session.saveMessage (_message);
		showScreen (form, msg);
	}
	
	
	private void handleMessage (Command _c, Displayable _d) {
		SaveRecord activeMessage = (SaveRecord) selectedItem;
		if (_c.getLabel().equals ("Reply")) {
			showCompose (null, activeMessage.getPlayerName());
		}
		else if (_c.getLabel().equals ("Delete")) {
			String msg = session.deleteMessage (activeMessage.getRecordId());
			showInbox (msg);
		}
		else if (_c.getLabel().equals ("Back")) {
			showInbox (null);
		}
	}
	
	
	/**
	 * A reply passes the sender as _to so the recipient field is prefilled; a new message starts
	 * empty.
	 */
	public void showCompose (String _msg, String _to) {
		
		state = 25;
		
		nameField = null;
		resetForm (true);

		form.setTitle ("Send message");
		if (_to == null) 
			_to = "";
		nameField = new TextField ("To:", _to, 8, TextField.EMAILADDR);
		form.append (nameField);
		
		showScreen (form, _msg);
	}
	
	
	/**
	 * A non-empty recipient is stored in selectedItem as a String and the text box opens; an empty
	 * one re-shows the form with an alert and a cleared field.
	 */
	private void handleCompose (Command _c, Displayable _d) {
		if (_c == cancelCommand) {
			showInbox (null);
		}
		else if (nameField.getString() != null 
				&& !nameField.getString().equals ("")) {
			selectedItem = nameField.getString();
			showMessageBox (null);
		}
		else {
			showCompose ("Please enter the message recipient.", null);
		}
	}
	
	
	/**
	 * Text is limited to 500 characters. Cancel is the shared cancelCommand so the == check in
	 * handleMessageBox recognises it.
	 */
	public void showMessageBox (String _msg) {
		
		state = 26;
		
		TextBox tb = new TextBox ("New message", "", 500,
				TextField.ANY);
		tb.addCommand (new Command ("Send", Command.OK, 1));
		tb.addCommand (cancelCommand);
		tb.setCommandListener (this);
		
		showScreen (tb, _msg);
	}
	
	
	/**
	 * Any command other than Cancel counts as Send. This method does not change the screen after
	 * sending; empty text re-opens the box with a prompt.
	 */
	private void handleMessageBox (Command _c, Displayable _d) {
		if (_c == cancelCommand) {
			selectedItem = null;
			showInbox (null);
		}
		else {
			TextBox tb = (TextBox) _d;
			if (tb.getString() != null && !tb.getString().equals ("")) {
				SaveRecord message = new SaveRecord();
				message.setOpponentName (((String) selectedItem));
				message.setText (tb.getString());
				message.setDate (new Date());
				message.setPlayerName (session.getUserName());
				session.sendMessage (message, (byte) 0x72);
				selectedItem = null;
			}
			else {
				showMessageBox ("Please enter the message.");
			}
		}
	}
	
	
	/**
	 * Shared by statistics (state 14), board (28) and help (22): the list position indexes the
	 * parallel game arrays in the matching handler.
	 */
	public void showTitledGameList (String _msg, String _title, byte _state) {
		state = _state;
		menu = new List ("", Choice.IMPLICIT);
		menu.setCommandListener (this);
		menu.setTitle (_title);
		for (int i = 0; i < gameNames.length; i++) {
			menu.append (gameNames[i], null);
		}
		menu.addCommand (new Command ("Back", Command.BACK, 1));
		
		showScreen (menu, _msg);
	}
	
	
	/**
	 * The first game is preselected so the handler reads a valid index; the private-game field may
	 * stay empty.
	 */
	public void showGameSetup (String _msg) {
		
		state = 13;
	 	
	 	privateGameField = null;
	 	resetForm (true);
	 	form.setTitle ("Select game: ");

	 	privateGameField = new TextField
				("Private game with: (may leave empty)", "", 8, TextField.EMAILADDR);
				
	 	clearGameChoice();
	 	gameChoice = new ChoiceGroup ("", Choice.EXCLUSIVE);
	 	gameChoice.setLabel ("Select game: ");
		for (int i = 0; i < gameNames.length; i++) {
			gameChoice.append (gameNames[i], null);
		}
		gameChoice.setSelectedIndex (0, true);
		
		form.append (gameChoice);
		form.append (privateGameField);
		
		showScreen (form, _msg);
	}
	
	
	/**
	 * The selection is read before clearGameChoice deletes the entries, after which it could no
	 * longer be read.
	 */
	private void handleGameSetup (Command _c, Displayable _d) {
		int choice = gameChoice.getSelectedIndex();
		clearGameChoice();
		
		if (_c == okCommand) {
			GameSession gState = new GameSession();
	 		gState.setTitle (session.getUserName());
	 		// Trimmed so a name typed with stray spaces still matches; an empty string is passed
	 		// when no private opponent was given.
	 		gState.setOpponentName (privateGameField.getString().trim());
	 		gState.setMode (gameCodes[choice]);
	 		gState.setSpeed ((byte) 0x65);
	 		gState.setMoveTime (session.getMoveTimeout());
	 		
	 		session.setGameState (gState);
	 		// A subclass returning null from createGame means the session searches for an opponent
	 		// instead of running a local initializer.
	 		GameInitializer game = createGame (gState.getMode());
	 		if (game != null) {
	 			game.initialize (this, session);
	 		}
	 		else {
	 			session.searchForOpponent();
	 		}
		}
		else {
			showMainMenu (null);
		}
	}
	
	
	/**
	 * Backlight and vibration draw attention to the new game; if the device rejects either call,
	 * the exception is dropped and the info form is still shown.
	 */
	public void showGameInfo (GameSession _gState) {
		
		try {
			DeviceControl.setLights (0, 80);
			DeviceControl.startVibra (50, 1100);
		}
		catch (IllegalArgumentException ie) {}
		catch (IllegalStateException se) {}
		
		state = 7;
		boolean isFirst = true;
		
		resetForm (true);
		form.setTitle ("New game info");
		
		// A side of 127 shows the local player as moving first; any other value shows the
		// opponent.
		if (_gState.getSide() == 127)
			isFirst = true;
		else 
			isFirst = false;
		form.append (new StringItem
				("First move: ", (isFirst)? "You ": "Oponent "));
				
		form.append (new StringItem
				("Opponent's name: ", _gState.getOpponentName()));
				
		form.append (new StringItem
				("Opponent's rating: ", Integer.toString (_gState.getOpponentRating())));
				
		// Speed 100 is shown as no limit. Otherwise the move time is displayed as seconds.
		if (_gState.getSpeed() == 100) {
			form.append (new StringItem
					("Time limit for move: ", "No time limit."));
		}
		else {
			form.append (new StringItem
					("Time limit for move: ",
							Integer.toString (_gState.getMoveTime()) + " sec"));
		}
		
		display.setCurrent (form);
		
	}
	
	
	/**
	 * OK confirms the match to the session; Cancel tells the server the player leaves and returns
	 * to the main menu.
	 */
	private void handleGameInfo (Command _c, Displayable _d) {
		if (_c == okCommand) {
			session.confirmGame();
		}
		else if (_c == cancelCommand) {
			session.sendLeaveRequest();
			showMainMenu (null);
		}
	}
	
	/**
	 * The ProgressScreen is both the Runnable run on a new thread and the displayable shown; it is
	 * kept in worker, and the state byte is left unchanged.
	 */
	public void runTask (String _msg, TurnThread _thread, boolean _cancelable) {
		worker = new ProgressScreen (_msg, _thread, _cancelable, this);
		new Thread (worker).start();
		display.setCurrent (worker);
	}


	/**
	 * Any command from the loading screen goes to handleLoading through state 16.
	 */
	public void showLoadingScreen() throws IOException {

		state = 16;
		loadingScreen = new LoadingScreen (this, "/cotopia2.png", "wireless");
		display.setCurrent (loadingScreen);
	}
	
	
	/**
	 * Drops the loading screen reference before garbage collection so its image can be reclaimed,
	 * then shows the main menu.
	 */
	private void handleLoading (Command _c, Displayable _d){
		loadingScreen = null;
		System.gc();
		showMainMenu (null);
	}


	/**
	 * Built on a separate form so it works even after the shared form has been released; its only
	 * command leads to exit through state 12.
	 */
	public void showExit (String _msg) {

		state = 12;
		Form msgForm = new Form ("EXIT");
		msgForm.append (new StringItem ("EXIT\n", _msg));
		msgForm.addCommand (new Command ("OK", Command.OK, 1));
		msgForm.setCommandListener (this);
		display.setCurrent (msgForm);
	}


	private void handleExit (Command _c, Displayable _d) {
		exit();
	}


	/**
	 * Minimum values come from the session; if reading them fails, both stay 0. The gauge runs
	 * from 0 to 60 and starts at the stored minimum move time.
	 */
	public void showPreferences (String _msg) {

		state = 15;
		
		resetForm (true);
		
		int minValue = 0;
		int minPollFrequency = 0;
		try {
			minValue = session.getMinMoveTimeout();
			minPollFrequency = session.getMinPollFrequency();
		}
		catch (Exception e) {}

		moveTimeGauge = new Gauge
				("Max move time", true, 60, minValue);
		moveCheckChoice = new ChoiceGroup
				("Move check period", Choice.EXCLUSIVE, new String[] {"Fast ", "Slow "}, null);
		// A stored poll frequency of 4 selects Fast; any other value selects Slow, which
		// handlePreferences saves as 8.
		if (4 == minPollFrequency) {
			moveCheckChoice.setSelectedIndex (0, true);
		}
		else {
			moveCheckChoice.setSelectedIndex (1, true);
		}

		form.setTitle ("Preferences");
		form.append (moveTimeGauge);
		form.append (moveCheckChoice);
		
		showScreen (form, _msg);
		
	}



	/**
	 * Saving is followed by loadSettings so the session's cached values match what was just
	 * stored; a failure turns into an alert on the main menu. Cancel also ends on the main menu,
	 * without saving.
	 */
	private void handlePreferences (Command _c, Displayable _d) {

		String msg = null;
		if (_c == okCommand) {
			int newMoveTimeout = moveTimeGauge.getValue();
			int newMinPollFrequency =
				(0 == moveCheckChoice.getSelectedIndex()) ? 4 : 8;
			try {
				session.saveSettings (newMoveTimeout, newMinPollFrequency);
				session.loadSettings ();
			}
			catch (Exception e) { msg = "Application error!"; }
		}

		moveTimeGauge = null;
		moveCheckChoice = null;
		showMainMenu (msg);
	}


	/**
	 * Fields are filled from stored preferences between loadPreferences and releasePreferences; if
	 * any step fails, the remaining fields stay empty and the form is still shown.
	 */
	public void showSetInfo (String _msg) {
		
		state = 3;

		emailField = new TextField ("Enter your email:", "", 32,
		 			TextField.ANY);
		phoneField = new TextField ("Enter your phone:", "", 32,
					TextField.PHONENUMBER);
		greetingField = new TextField ("Enter your greeting:", "", 32,
		 			TextField.ANY);

		resetForm (true);

		try {
			session.loadPreferences();
			emailField.setString (session.getPreference ("EMAIL", ""));
			phoneField.setString (session.getPreference ("PHONE", ""));
			greetingField.setString (session.getPreference ("GREET", ""));
			session.releasePreferences();
		}
		catch (Exception e) {}

	 	form.setTitle ("Set Info");
		form.append (emailField);
		form.append (phoneField);
		form.append (greetingField);

		showScreen (form, _msg);
	}


	/**
	 * OK sends the three values through the session and leaves the screen as it is; any other
	 * command returns to the main menu.
	 */
	private void handleSetInfo (Command _c, Displayable _d) {

		if (_c == okCommand) {
			String newEmail = emailField.getString();
			String newPhone = phoneField.getString();
			String newGreeting = greetingField.getString();

			session.updateProfile (newEmail, newPhone, newGreeting);
		} else {
			showMainMenu (null);
		}
	}
	
	
	/**
	 * Any command not labelled Back is taken as a game selection; the game name is kept for the
	 * board title and the inbox request uses that game's code.
	 */
	private void handleBoardSelect (Command _c, Displayable _d) {
		int gameIndex = menu.getSelectedIndex();
		if (_c.getLabel().equals ("Back")) {
			showMainMenu (null);
		}
		else {
			selectedItem = gameNames[gameIndex];
			session.requestInbox (gameCodes[gameIndex]);
		}
	}
	
	
	/**
	 * Expects a Vector of SaveRecord entries, each shown as "[name] : text"; the title uses the
	 * game name stored by handleBoardSelect.
	 */
	public void showBoard (Vector items) {
		state = 29;
		Form form = new Form ((String) selectedItem + " "
				+ "Board");
		form.setCommandListener (this);
		for (int i = 0; i < items.size(); i++) {
			SaveRecord record = (SaveRecord) items.elementAt (i);
			form.append (new StringItem (
				"[" + record.getPlayerName() + "] : ", record.getText()));
		}
		form.addCommand (new Command ("Back", Command.BACK, 1));
		form.addCommand (new Command ("Send", Command.SCREEN, 1));
		showScreen (form, null);
	}
	
	
	/**
	 * Only the Send label opens the text box; Back or anything else returns to the main menu.
	 */
	private void handleBoard (Command _c, Displayable _d) {
		if (_c.getLabel().equals ("Send")) {
			showBoardMessageBox (null);
		}
		else {
			showMainMenu (null);
		}
	}
	
	
	public void showBoardMessageBox (String _msg) {
		
		state = 30;
		
		TextBox tb = new TextBox ("New message", "", 500,
				TextField.ANY);
		tb.addCommand (new Command ("Send", Command.OK, 1));
		tb.addCommand (cancelCommand);
		tb.setCommandListener (this);
		
		showScreen (tb, _msg);
	}
	
	
	/**
	 * Posts the text with the current user as author, an empty second field, the current time, and
	 * messageKind as the kind byte; Cancel returns to the main menu.
	 */
	private void handleBoardMessage (Command _c, Displayable _d) {
		if (_c.getLabel().equals ("Send")) {
			TextBox tb = (TextBox) _d;
			SaveRecord message = new SaveRecord (session.getUserName(),
					"", tb.getString(), new Date());
			session.sendMessage (message, messageKind);
		}
		else {
			showMainMenu (null);
		}
	}
	
	
	/**
	 * A non-Back selection shows helpTexts at the same position as the chosen game name.
	 */
	private void handleHelpSelect (Command _c, Displayable _d) {
		int gameIndex = menu.getSelectedIndex();
		if (_c.getLabel().equals ("Back")) {
			showMainMenu (null);
		}
		else {
			showHelp (helpTexts[gameIndex]);
		}
	}
	
	
	/**
	 * Uses the shared form without Cancel, so its single OK command leads back to the main menu
	 * through handleHelp.
	 */
	public void showHelp (String _helpText) {
		state = 23;
		resetForm (false);
		form.setTitle ("Help");
		form.append (new StringItem ("", _helpText));
		display.setCurrent (form);
	}
	
	
	private void handleHelp (Command _c, Displayable _d) {
		showMainMenu (null);
	}
	
	
	/**
	 * Stores the game name for the statistics title before asking the session for that game's
	 * status; the session is expected to answer through showStats.
	 */
	private void handleStatsSelect (Command _c, Displayable _d) {
		int gameIndex = menu.getSelectedIndex();
		if (_c.getLabel().equals ("Back")) {
			showMainMenu (null);
		}
		else {
			selectedItem = gameNames[gameIndex];
			session.requestPlayerStatus (gameCodes[gameIndex]);
		}
	}
	
	
	public void showStats (String _msg, String _rank, int _points, int _level) {
		
		state = 2;
		resetForm (false);
		form.setTitle ((String) selectedItem + " "
				+ "Statistics");
		form.append (new StringItem ("Rank: ", _rank));
		form.append (new StringItem ("Points: ", Integer.toString (_points)));
		form.append (new StringItem ("Level: ", Integer.toString (_level)));
		
		showScreen (form, _msg);
	}


	private void handleStats (Command _c, Displayable _d) {
		showMainMenu (null);
	}


	/**
	 * Joins the game names with " & ", for example {"Chess", "Checkers"} gives "Chess & Checkers";
	 * a single name gets no separator.
	 */
	public void showAbout() {
		
		state = 19;
		StringBuffer games = new StringBuffer();
		for (int i = 0; i < gameNames.length; i++) {
			games.append (gameNames[i]);
			if (i + 1 < gameNames.length) {
				games.append (" & ");
			}
		}
		
		resetForm (false);
		form.setTitle ("About");
		form.append (new StringItem ("Game name: ", games.toString()));
		form.append (new StringItem ("Version: ", "2.0en"));
		form.append (new StringItem ("Released: ", "September 2003"));
		// If the remaining trial days cannot be read, that line is simply left out.
		try {
			form.append (new StringItem
					("Number of days until expiration: ", Long.toString (session.getTrialDaysLeft())));
		}
		catch (Exception e) {}
		form.append (new StringItem ("Web: ", "www.boardnet.example"));
		display.setCurrent (form);
		
	}


	private void handleAbout (Command _c, Displayable _d) {
		showMainMenu (null);
	}


	public void showLogout() {
		
		state = 17;

		resetForm (true);
		
		form.setTitle ("Logout");
		form.append (new StringItem
				("INFO: ", 
				"Erase your login information? "
				+ "(only if you need to change login name)"
				)
		);
		display.setCurrent (form);
	}


	/**
	 * Clears the stored player id before reloading it, then shows the account menu; if either call
	 * throws, nothing changes on screen and the logout form stays.
	 */
	private void handleLogout (Command _c, Displayable _d) {

		if (_c == okCommand) {
			try {
				session.setPlayerId ("");
				session.loadPlayerId();
				showAccountMenu ("You must register or login on the Boardnet server.");
			}
			catch (Exception e) {}
		} else {
			showMainMenu (null);
		}
	}


	/**
	 * Returning null makes handleGameSetup fall back to searching for an opponent through the
	 * session.
	 */
	public abstract GameInitializer createGame (int _gameCode);

	public abstract void startGame (GameSession _gState);


	/**
	 * Does nothing when the form does not exist yet or has been released. Items are deleted from
	 * the last index down so the remaining indexes stay valid; OK is always added and Cancel is
	 * added or removed as requested.
	 */
	private void resetForm (boolean _includeCancel) {
		if (form == null) {
			return;
		}
		
		int i = form.size();
		while (i-- > 0) {
			form.delete (i);
		}
		
		form.addCommand (okCommand);

		if (_includeCancel) {
			form.addCommand (cancelCommand);
		} 
		else {
			form.removeCommand (cancelCommand);
		}
		
		System.gc();
	}


	/**
	 * Deletes from the end so each index stays valid while entries are removed.
	 */
	private void clearGameChoice() {
		if (gameChoice == null) {
			return;
		}
		
		int i = gameChoice.size();
		while (i-- > 0) {
			gameChoice.delete (i);
		}
		System.gc();
	}


	private void clearMenu() {
		if (menu == null) {
			return;
		}
		
		int i = menu.size();
		while (i-- > 0) {
			menu.delete (i);
		}
		System.gc();
	}


	/**
	 * The display must already be set, because loadIcons queries it. This creates the shared
	 * fields, alert, commands, choice group, list and form that the show methods reuse.
	 */
	public void initComponents() {

		loadIcons();

		nameField = new TextField ("Enter name:", "", 8, TextField.EMAILADDR);
		passwordField = new TextField ("Enter password:", "", 8, TextField.PASSWORD);
		repeatPasswordField = new TextField ("Re-enter password:", "", 8, TextField.PASSWORD);
		emailField = new TextField ("Enter your email:", "", 32, TextField.ANY);
		phoneField = new TextField ("Enter your phone:", "", 32, TextField.PHONENUMBER);
		greetingField = new TextField ("Enter your greeting:", "", 32, TextField.ANY);
		privateGameField = new TextField ("Private game with: (may leave empty)", "", 8, TextField.EMAILADDR);

		// The title set here is replaced by an empty title whenever a show method displays a
		// message.
		alert = new Alert ("Connecting..");
		alert.setTimeout (Alert.FOREVER);
		okCommand = new Command ("OK", Command.OK, 1);
		cancelCommand = new Command ("Cancel", Command.CANCEL, 1);
		
		gameChoice = new ChoiceGroup ("", Choice.EXCLUSIVE);
		menu = new List ("", Choice.IMPLICIT);
		menu.setCommandListener (this);
		form = new Form ("");
		form.setCommandListener (this);
		form.addCommand (okCommand);
		form.addCommand (cancelCommand);
	}
	
	
	/**
	 * Icons load only on color displays; an IOException stops loading at the failing file, leaving
	 * that icon and all later ones null.
	 */
	private void loadIcons() {
		if ( display.isColor() ) {
			try {
				regIcon = Image.createImage ("/i/reg.png");
				loginIcon = Image.createImage ("/i/login.png");
				helpIcon = Image.createImage ("/i/help.png");
			
				startIcon = Image.createImage ("/i/start.png");
				statsIcon = Image.createImage ("/i/stats.png");
				inboxIcon = Image.createImage ("/i/inbox.png");
				infoIcon = Image.createImage ("/i/info.png");
				prefIcon = Image.createImage ("/i/pref.png");
				aboutIcon = Image.createImage ("/i/about.png");
				logoutIcon = Image.createImage ("/i/logout.png");
				exitIcon = Image.createImage ("/i/exit.png");
				
				unreadIcon = Image.createImage ("/i/unread.png");
				readIcon = Image.createImage ("/i/read.png");
				wallIcon = Image.createImage ("/i/wall.png");
			} 
			catch (IOException ex) {}
		}
	}
	
	
	/**
	 * After this call form, menu, alert and the commands are null, so initComponents must run
	 * again before any show method that uses them. resetForm runs before form is cleared so its
	 * items are deleted first.
	 */
	public void releaseResources() {
		releaseIcons();
		
		clearMenu();
		clearGameChoice();
		resetForm (true);
		
		nameField = null;
		passwordField = null;
		repeatPasswordField = null;
		emailField = null;
		phoneField = null;
		greetingField = null;
		privateGameField = null;
		alert = null;
		okCommand = null;
		cancelCommand = null;
		gameChoice = null;
		menu = null;
		form = null;
	
		System.gc();
	}
	
	
	/**
	 * Dropping the references lets the garbage collector reclaim the images.
	 */
	private void releaseIcons() {
		regIcon = null;
		loginIcon = null;
		helpIcon = null;
	
		startIcon = null;
		statsIcon = null;
		inboxIcon = null;
		infoIcon = null;
		prefIcon = null;
		aboutIcon = null;
		logoutIcon = null;
		exitIcon = null;
			
		unreadIcon = null;
		readIcon = null;
		wallIcon = null;
		
		System.gc();
	}
	
	
	/**
	 * Holds the most recent ProgressScreen started by runTask, so other code can reach the running
	 * task.
	 */
	public ProgressScreen worker;
}
