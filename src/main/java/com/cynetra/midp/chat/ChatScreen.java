/*
 * Shows a chat as a list that a background thread fills by polling an HTTP endpoint, plus a text
 * box for writing a message. open() records the screen to return to, shows the list and starts the
 * poll thread unless one is still alive. The quit command goes back to that screen and clears the
 * running flag, so the poll loop ends after its current sleep. The send command first switches to
 * the text box; pressing it again there posts the trimmed text on its own thread. Every request
 * carries the session id, user name, channel and last seen message id.
 */
package com.cynetra.midp.chat;

import com.cynetra.midp.util.LocalizedStrings;
import com.cynetra.midp.util.Utilities;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements Runnable, CommandListener {

	private Display display;
	private LocalizedStrings strings;
	private String url;
	private int maxMessages;

	private List messageList;
	private TextBox inputBox;
	private Command quitCommand;
	private Command sendCommand;

	private Displayable previousScreen;

	private boolean running = false;
	/**
	 * Replaced after each poll by the id of the newest message, and sent with every request.
	 */
	private String lastMessageId = "0";

	private String userName;
	private String channel;
	private String sessionId;

	private Thread pollThread;

	public ChatScreen(Display display, LocalizedStrings strings, String url, int maxChatLength,
					  int maxMessages, String sessionId) {
		this.display = display;
		this.strings = strings;
		this.url = url;
		this.maxMessages = maxMessages;
		this.sessionId = sessionId;

		this.quitCommand = new Command(strings.getString("menu.quit"), Command.BACK, 2);
		this.sendCommand = new Command(strings.getString("menu.sendChat"), Command.SCREEN, 1);

		messageList = new List(strings.getString("chat.title"), Choice.IMPLICIT);
		messageList.setCommandListener(this);
		messageList.addCommand(quitCommand);
		messageList.addCommand(sendCommand);

		inputBox = new TextBox(strings.getString("chat.title"), null, maxChatLength, TextField.ANY);
		inputBox.setCommandListener(this);
		inputBox.addCommand(quitCommand);
		inputBox.addCommand(sendCommand);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void open() {
		running = true;
		previousScreen = display.getCurrent();
		display.setCurrent(messageList);
		
		// Reopening while the old poller is still asleep after stop() reuses it instead of
		// starting a second one; running is set true first, so that thread keeps looping.
		if (pollThread == null || !pollThread.isAlive()) {
        	pollThread = new Thread(this);
        	pollThread.start();
        }
	}

	public void stop() {
		running = false;
	}

	public void toggleView() {
		if (messageList.isShown()) {
			stop();
			display.setCurrent(previousScreen);
		} else {
			display.setCurrent(messageList);
		}
	}

	public void handleSend() {
		if (messageList.isShown()) {
			inputBox.setString("");
			display.setCurrent(inputBox);
		} else if (inputBox.isShown() && inputBox.getString().trim().length() > 0) {
			display.setCurrent(messageList);
			// The post runs off the UI thread; its response lines are ignored, and the new message
			// shows up through the next poll.
			new Thread(new Runnable() {
				public void run() {
					try {
						Utilities.httpPost(url, "c=c",
							new String[] {
								sessionId, userName, channel, lastMessageId, inputBox.getString().trim()});
					} catch (Exception ex) {
						ex.printStackTrace();
						Utilities.showAlert(
							strings.getString("error.title"), 
							strings.getString("error.unableToConnect") + " " +
								ex.getMessage(), display);
					}
				}
			}).start();
		}
	}

	// CommandListener

	public void commandAction(Command cmd, Displayable d) {
		if (cmd == quitCommand) {
			toggleView();
		} else if (cmd == sendCommand) {
			handleSend();
		}
	}

	// Runnable to fetch messages asynchronously

	public void run() {
		try {
			while (running) {
				Vector data = Utilities.httpPost(url, "c=c",
					new String[] {
						sessionId, userName, channel, lastMessageId});

				// The first response line is the delay in seconds until the next poll; a missing
				// or non-numeric line throws and ends polling through the outer catch.
				int refreshDelaySeconds = Integer.parseInt(data.elementAt(0).toString());

				String message;

				// Skip first element, because it holds the refresh delay. Reverse insertion to display in correct order.
				for (int i = data.size() - 1; i > 0; --i) {
					message = data.elementAt(i).toString();

					int firstSpaceIndex = message.indexOf(' ');

					// For the response "5", "42 hi", "41 yo", this inserts "yo" and then "hi" at
					// the top, and sets lastMessageId to "42".
					if (i == 1) {
						lastMessageId = message.substring(0, firstSpaceIndex);
					}
					messageList.insert(0, message.substring(firstSpaceIndex + 1), null);
				}

				// Deletes from the bottom, where the oldest entries are, until at most maxMessages
				// remain.
				while (messageList.size() > maxMessages) {
					messageList.delete(messageList.size() - 1);
				}

				try {
					Thread.sleep(refreshDelaySeconds * 1000L);
				} catch (Exception ex) {}
			}
		} catch (Exception ex) {
			// The poll thread exits here, so a later open() starts a new one. Showing the list
			// first makes it the screen the alert returns to.
			ex.printStackTrace();
			display.setCurrent(messageList);
			Utilities.showAlert(
				strings.getString("error.title"),
				strings.getString("error.unableToConnect") + " " + ex.getMessage(),
				display);
		}
	}
}
