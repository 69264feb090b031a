/*
 * Runs a bingo game on a MIDP phone: a main menu leads either to a local one-player game or to a
 * multiplayer flow of login, room list, room menu and winners list, backed by HTTP posts to a
 * server URL read from the application properties. commandAction routes each command by looking at
 * both the command and the screen it came from. Network work is handed to a background thread
 * through the pendingAction field, which run() reads to choose loadRooms, leaveRoom or
 * showWinners. The login and room names are shared state, copied into the chat controller each
 * time they change, and the lists, forms and commands are built once in the constructor.
 */
package com.cynetra.midp.bingo;

import com.cynetra.midp.chat.ChatScreen;
import com.cynetra.midp.ui.SplashCanvas;
import com.cynetra.midp.util.LocalizedStrings;
import com.cynetra.midp.util.Utilities;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Bingo MIDlet.
 */
public final class Bingo extends MIDlet implements CommandListener, Runnable {
    /**
     * Set by the constructor from the resource bundle and the application descriptor; being
     * static, they hold whatever the latest construction stored.
     */
    static LocalizedStrings strings;
    static String serverUrl;

    /**
     * Default used when Login-Name-Max-Size is absent or not a number; it caps both the login text
     * field and the length check in commandAction.
     */
    static int loginNameMaxSize = 15;
    /**
     * Default kept when the Sequence-Interval property is absent or not a number.
     */
    static int sequenceInterval = 3500;
    static String version;

    private List mainList;
    private GameScreen gameScreen;

    private Command helpCommand;
    private Command aboutCommand;
    private Command exitCommand;
    private Command soundOnCommand;
    private Command soundOffCommand;
    private Command quitCommand;
    private Command selectCommand;
    private Command okCommand;
    private Command chatCommand;
    private Command claimBingoCommand;

    /**
     * Distinguishes the first startApp, which shows splash screens, from later calls that resume
     * after a pause.
     */
    private boolean initialized = false;
    /**
     * Screen that was current when pauseApp ran; startApp shows it again on resume and then clears
     * it.
     */
    private Displayable pendingDisplay;

    private Form loginForm;
    private TextField loginField;

    private List roomsList;
    private List roomMenuList;
    private List winnersList;

    private String loginName;
    private String roomName;

    private ChatScreen chatController;

    /**
     * Work code for the background thread: 1 loads rooms, 2 leaves the room, 3 fetches winners; it
     * must be set before the thread starts, because run() reads it once.
     */
    private int pendingAction;

    public Bingo() {
        serverUrl = getAppProperty("Server-URL");
        version = getAppProperty("MIDlet-Version");

        strings = LocalizedStrings.getBundle("BingoStrings");

        try {
            // getAppProperty returns null for a missing key, and parseInt throws on null or
            // non-numeric text, so any failure keeps the default.
            loginNameMaxSize = Integer.parseInt(getAppProperty("Login-Name-Max-Size"));
        } catch(Exception e) {
            // don't care
        }

        try {
            sequenceInterval = Integer.parseInt(getAppProperty("Sequence-Interval"));
        } catch(Exception e) {
            // don't care
        }

        int chatMessageMaxSize = 55;
        try {
            chatMessageMaxSize = Integer.parseInt(getAppProperty("Chat-Message-Max-Size"));
        } catch(Exception e) {
            // don't care
        }

        int chatBufferMaxSize = 10;
        try {
            chatBufferMaxSize = Integer.parseInt(getAppProperty("Chat-Buffer-Max-Size"));
        } catch(Exception e) {
            // don't care
        }

        boolean autoClaim = true;
        try {
            // A missing property makes equals throw NullPointerException, which keeps the default
            // true; any present value other than exactly "true", such as "TRUE", turns auto-claim
            // off.
            autoClaim = getAppProperty("Auto-Claim-Bingo").equals("true");
        } catch(Exception e) {
            // don't care
        }

        // In MIDP a lower priority number marks a more important command, so OK and claim (1) rank
        // ahead of exit (99).
        soundOnCommand = new Command(strings.getString("menu.soundOn"), Command.SCREEN, 20);
        soundOffCommand = new Command(strings.getString("menu.soundOff"), Command.SCREEN, 21);
        helpCommand = new Command(strings.getString("menu.help"), Command.HELP, 29);
        aboutCommand = new Command(strings.getString("menu.about"), Command.HELP, 30);
        quitCommand = new Command(strings.getString("menu.quit"), Command.BACK, 4);
        exitCommand = new Command(strings.getString("menu.exit"), Command.EXIT, 99);
        selectCommand = new Command(strings.getString("menu.select"), Command.SCREEN, 3);
        okCommand = new Command(strings.getString("menu.ok"), Command.SCREEN, 1);
        chatCommand = new Command(strings.getString("menu.chat"), Command.SCREEN, 2);
        claimBingoCommand = new Command(strings.getString("menu.claimBingo"), Command.SCREEN, 1);

        gameScreen = new GameScreen(Display.getDisplay(this), this);
        gameScreen.setAutoClaim(autoClaim);
        gameScreen.setCommandListener(this);
        gameScreen.addCommand(helpCommand);
        gameScreen.addCommand(quitCommand);
        // Only one of the two sound commands sits on a screen at a time, chosen to match the
        // current state; the sound branches of commandAction swap them.
        gameScreen.addCommand(gameScreen.isSoundOn() ? soundOffCommand : soundOnCommand);

        // Without auto-claim the player has to claim a bingo through this command, which calls
        // gameScreen.claimBingo.
        if(!autoClaim) {
            gameScreen.addCommand(claimBingoCommand);
        }

        // commandAction matches entries by their localized text, so the keys appended here must
        // match the keys compared there.
        mainList = new List(strings.getString("title"), List.IMPLICIT);
        mainList.append(strings.getString("mainlist.oneplayer"), null);
        mainList.append(strings.getString("mainlist.multiplayer"), null);
        mainList.setCommandListener(this);
        mainList.addCommand(selectCommand);
        mainList.addCommand(gameScreen.isSoundOn() ? soundOffCommand : soundOnCommand);
        mainList.addCommand(helpCommand);
        mainList.addCommand(aboutCommand);
        mainList.addCommand(exitCommand);

        loginForm = new Form(strings.getString("login.title"));
        // Input is capped at loginNameMaxSize characters, and the EMAILADDR constraint selects the
        // device's e-mail style input mode.
        loginField = new TextField(strings.getString("login.label"), null, loginNameMaxSize, TextField.EMAILADDR);
        loginForm.append(loginField);
        loginForm.setCommandListener(this);
        loginForm.addCommand(okCommand);
        loginForm.addCommand(quitCommand);

        roomsList = new List(strings.getString("roomslist.title"), List.IMPLICIT);
        roomsList.setCommandListener(this);
        roomsList.addCommand(selectCommand);
        roomsList.addCommand(quitCommand);

        roomMenuList = new List(strings.getString("title"), List.IMPLICIT);
        roomMenuList.append(strings.getString("roomlist.play"), null);
        roomMenuList.append(strings.getString("roomlist.chat"), null);
        roomMenuList.append(strings.getString("roomlist.winners"), null);
        roomMenuList.setCommandListener(this);
        roomMenuList.addCommand(selectCommand);
        roomMenuList.addCommand(quitCommand);

        winnersList = new List(strings.getString("roomlist.winners"), List.IMPLICIT);
        winnersList.setCommandListener(this);
        winnersList.addCommand(quitCommand);

        // The user name and channel are not known yet; setLoginName and setRoomName pass them in
        // later.
        chatController = new ChatScreen(
            Display.getDisplay(this),
            strings,
            serverUrl,
            chatMessageMaxSize,
            chatBufferMaxSize,
            version
        );
    }

    public String getLoginName() {
      return loginName;
    }

    public String getRoomName() {
      return roomName;
    }

    public void startApp() {
        if(!initialized) {
            initialized = true;

            // first splash screen
            Image image1 = null;
            Image image2 = null;

            try {
                // Picks the colour or black-and-white splash by asking the display whether it
                // supports colour.
                image1 = Image.createImage(
                    Display.getDisplay(this).isColor() ? "/splash_color.png" : "/splash_bw.png");
            } catch(Exception e) {
                // ok can't load image
            }

            try {
                image2 = Image.createImage("/splash2.png");
            } catch(Exception e) {
                // ok can't load image
            }

            SplashCanvas splash = null;

            // Each SplashCanvas is given the screen that follows it, so with two images the order
            // is image1, then image2, then the main list; without splash2 only image1 is shown.
            if(image2 == null) {
                // first splash screen only
                splash = new SplashCanvas(Display.getDisplay(this), mainList, image1, null, 2500);
            } else {
                // two splash screens
                splash = new SplashCanvas(Display.getDisplay(this), mainList, image2, null, 2500);
                splash = new SplashCanvas(Display.getDisplay(this), splash, image1, null, 2500);
            }

            Display.getDisplay(this).setCurrent(splash);
        } else {
            // On resume, the screen saved by pauseApp is restored, or the main list when nothing
            // was saved.
            if(pendingDisplay != null) {
                Display.getDisplay(this).setCurrent(pendingDisplay);
            } else {
                Display.getDisplay(this).setCurrent(mainList);
            }

            pendingDisplay = null;
        }
    }

    public void pauseApp() {
        pendingDisplay = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        // Also called directly by the exit command before notifyDestroyed, so it stops the chat
        // and closes the game on both paths.
        chatController.stop();
        gameScreen.close();
    }

    public void commandAction(Command c, Displayable d) {
        // An IMPLICIT list fires List.SELECT_COMMAND when an item is chosen, so both that and the
        // explicit select command are accepted.
        if(d == mainList && (c == List.SELECT_COMMAND || c == selectCommand)) {
            String selected = mainList.getString(mainList.getSelectedIndex());

            if(selected.equals(strings.getString("mainlist.oneplayer"))) {
                // The chat command is removed for a local game and added back in the multiplayer
                // branch, so it appears only when a room is in use.
                gameScreen.removeCommand(chatCommand);
                gameScreen.startOnePlayer();
                Display.getDisplay(this).setCurrent(gameScreen);
            } else if(selected.equals(strings.getString("mainlist.multiplayer"))) {
                Display.getDisplay(this).setCurrent(loginForm);
            }
        } else if(d == roomsList && (c == List.SELECT_COMMAND || c == selectCommand)) {
            setRoomName(roomsList.getString(roomsList.getSelectedIndex()));
            // Room entries may carry a suffix after " (", which is cut off; for example "Main
            // (12)" becomes "Main", and the second setRoomName call passes that trimmed name to
            // the chat channel.
            int pos = roomName.indexOf(" (");

            if(pos > -1) {
                setRoomName(roomName.substring(0, pos));
            }

            Display.getDisplay(this).setCurrent(roomMenuList);
        } else if(d == roomMenuList && (c == List.SELECT_COMMAND || c == selectCommand)) {
            String selected = roomMenuList.getString(roomMenuList.getSelectedIndex());

            if(selected.equals(strings.getString("roomlist.play"))) {
                gameScreen.addCommand(chatCommand);
                gameScreen.startMultiplayer();
                Display.getDisplay(this).setCurrent(gameScreen);
            } else if(selected.equals(strings.getString("roomlist.chat"))) {
                chatController.open();
            } else if(selected.equals(strings.getString("roomlist.winners"))) {
                fetchWinners();
            }
        } else if(c == quitCommand) {
            // Quit goes back one step from the current screen: room menu to rooms, rooms to a
            // server logout, game to the room menu or main list depending on its mode, winners to
            // the room menu, and anything else (such as the login form) to the main list.
            if(d == roomMenuList) {
                Display.getDisplay(this).setCurrent(roomsList);
            } else if(d == roomsList) {
                logout();
            } else if(d == gameScreen) {
                gameScreen.close();
                Display.getDisplay(this).setCurrent(gameScreen.isMultiplayer() ? roomMenuList : mainList);
            } else if(d == winnersList) {
                Display.getDisplay(this).setCurrent(roomMenuList);
            } else {
                gameScreen.close();
                Display.getDisplay(this).setCurrent(mainList);
            }
        } else if(c == soundOnCommand) {
            // Both the main list and the game screen swap their sound command so that each screen
            // offers the opposite of the new state.
            gameScreen.setSoundOn(true);

            mainList.removeCommand(soundOnCommand);
            mainList.addCommand(soundOffCommand);

            gameScreen.removeCommand(soundOnCommand);
            gameScreen.addCommand(soundOffCommand);
        } else if(c == soundOffCommand) {
            gameScreen.setSoundOn(false);

            mainList.removeCommand(soundOffCommand);
            mainList.addCommand(soundOnCommand);

            gameScreen.removeCommand(soundOffCommand);
            gameScreen.addCommand(soundOnCommand);
        } else if(c == helpCommand) {
            showHelp();
        } else if(c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if(c == aboutCommand) {
            showAbout();
        } else if(d == loginForm && c == okCommand) {
            // store login name
            setLoginName(loginField.getString().trim());

            // request room list from server
            if(loginName.length() > 1 && loginName.length() <= loginNameMaxSize) {
                login();
            } else {
                Utilities.showAlert(
                    strings.getString("error.title"),
                    strings.getString("error.loginValidation"),
                    Display.getDisplay(this)
                );
            }
        } else if(c == chatCommand) {
            chatController.open();
        } else if(c == claimBingoCommand) {
            gameScreen.claimBingo();
        }
    }

    private void setLoginName(String loginName) {
      // Keeps the chat controller's user name in step with the login name.
      this.loginName = loginName;
      chatController.setUserName(loginName);
    }

    private void setRoomName(String roomName) {
      // Keeps the chat channel in step with the selected room.
      this.roomName = roomName;
      chatController.setChannel(roomName);
    }

    private void showHelp() {
        Alert a = new Alert(strings.getString("help.title"));
        a.setTimeout(Alert.FOREVER);
        a.setString(strings.getString("help.text"));
        Display.getDisplay(this).setCurrent(a);
    }

    private void showAbout() {
        // show about alert
        Alert a = new Alert(strings.getString("about.title"));
        a.setTimeout(Alert.FOREVER);

        StringBuffer info = new StringBuffer(strings.getString("title"));
        info.append("\nCopyright Sample Games Ltd. 2002");
        info.append("\nwww.sample-games.example");
        info.append("\nversion ").append(getAppProperty("MIDlet-Version"));
        info.append("\nlocale ").append(System.getProperty("microedition.locale"));

        a.setString(info.toString());
        Display.getDisplay(this).setCurrent(a);
    }

    private void login() {
        Utilities.showForm(
            strings.getString("login.title"),
            strings.getString("login.progress"),
            Display.getDisplay(this)
        );

        // Shows a progress form, then does the network request off the UI thread through run()
        // with code 1.
        pendingAction = 1;
        new Thread(this).start();
    }

    private void loadRooms() {
        try {
            // Response element 0 is the user name the server assigned, and each later element is
            // one room listing.
            Vector resp = Utilities.httpPost(
                serverUrl,
                "c=l",
                new String[] { version, loginName }
            );

            // first line of resp is unique user name
            String uniqueName = resp.elementAt(0).toString();

            // clear existing room list
            while(roomsList.size() > 0) {
                // Deleting index 0 until the list is empty clears the rooms from the previous
                // login.
                roomsList.delete(0);
            }

            // append each room listing into room list screen
            for(int i = 1; i < resp.size(); i++) {
                roomsList.append(resp.elementAt(i).toString(), null);
            }

            resp = null;
            Display.getDisplay(this).setCurrent(roomsList);

            // check to see if user name string sent to server must be changed
            if(!loginName.equals(uniqueName)) {
                // user name was NOT unique
                // display appropriate message box indicating new name
                String message = Utilities.replace(strings.getString("error.uniqueName"), "{0}", loginName);
                message = Utilities.replace(message, "{1}", uniqueName);
                setLoginName(uniqueName);

                Utilities.showAlert(
                    strings.getString("error.title"),
                    message,
                    Display.getDisplay(this)
                );
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure, including an empty response that makes elementAt(0) throw, returns to
            // the main list and shows the exception message.
            Display.getDisplay(this).setCurrent(mainList);
            Utilities.showAlert(
                strings.getString("error.title"),
                strings.getString("error.unableToConnect") + " " + e.getMessage(),
                Display.getDisplay(this)
            );
        }
    }

    private void logout() {
        Utilities.showForm(
            strings.getString("logout.title"),
            strings.getString("logout.progress"),
            Display.getDisplay(this)
        );

        // Runs leaveRoom on the background thread through code 2.
        pendingAction = 2;
        new Thread(this).start();
    }

    private void leaveRoom() {
        try {
            // The leave request is only sent once a room has been chosen; either way the user ends
            // on the main list.
            if(roomName != null) {
                Utilities.httpPost(serverUrl, "c=lo", new String[] { version, loginName, roomName });
            }

            Display.getDisplay(this).setCurrent(mainList);
        } catch(Exception e) {
            e.printStackTrace();
            Display.getDisplay(this).setCurrent(mainList);
            Utilities.showAlert(
                strings.getString("error.title"),
                strings.getString("error.unableToConnect") + " " + e.getMessage(),
                Display.getDisplay(this)
            );
        }
    }

    private void fetchWinners() {
        Utilities.showForm(
            strings.getString("wait.title"),
            strings.getString("wait.message"),
            Display.getDisplay(this)
        );

        // Runs showWinners on the background thread through code 3.
        pendingAction = 3;
        new Thread(this).start();
    }

    private void showWinners() {
        try {
            Vector resp = Utilities.httpPost(
                serverUrl,
                "c=w",
                new String[] { version, loginName, roomName }
            );

            // clear existing winners list
            while(winnersList.size() > 0) {
                winnersList.delete(0);
            }

            // An empty response shows a single placeholder entry; otherwise entries are numbered
            // from 1, so a two-line response becomes "1. first" and "2. second".
            if(resp.size() == 0) {
                winnersList.append(strings.getString("winnerslist.empty"), null);
            } else {
                // append each winner, numbered, into winners list screen
                for(int i = 0; i < resp.size(); i++) {
                    winnersList.append((i + 1) + ". " + resp.elementAt(i).toString(), null);
                }
            }

            resp = null;
            Display.getDisplay(this).setCurrent(winnersList);
        } catch(Exception e) {
            e.printStackTrace();
            // On failure the user returns to the room menu rather than the main list, because the
            // login is still in place.
            Display.getDisplay(this).setCurrent(roomMenuList);
            Utilities.showAlert(
                strings.getString("error.title"),
                strings.getString("error.unableToConnect") + " " + e.getMessage(),
                Display.getDisplay(this)
            );
        }
    }

    public void run() {
        // Any other value, including the initial 0, does nothing.
        if(pendingAction == 1) {
            loadRooms();
        } else if(pendingAction == 2) {
            leaveRoom();
        } else if(pendingAction == 3) {
            showWinners();
        }
    }
}
