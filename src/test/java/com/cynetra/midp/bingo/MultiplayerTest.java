/*
 * Multiplayer tests of the MIDlet against a stub BingoServer on a free local port with four rooms.
 * Helpers log in from the main list, enter a room and start its game. A second player is played by
 * posting protocol requests directly. The tests cover the room list, renaming a taken name, chat,
 * name validation, connection failures, the winners list, true and false claims, and two players
 * sharing one room's numbers.
 */
package com.cynetra.midp.bingo;

import static com.cynetra.midp.bingo.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cynetra.midp.util.Utilities;

import stubs.BingoServer;

public class MultiplayerTest {
    static BingoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back through server.port().
        server = new BingoServer(0, 150, "Lobby", "Quiet", "Arena", "Duel");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static String url() {
        return "http://localhost:" + server.port() + "/bingo";
    }

    /** Starts the MIDlet and logs in from the main list. */
    static void login(String name, String... settings) throws Exception {
        // The first two slots hold the server URL and the interval; the caller's settings follow,
        // and those with the same name override them.
        String[] all = new String[settings.length + 2];
        System.arraycopy(settings, 0, all, 2, settings.length);
        all[0] = "Server-URL: " + url();
        all[1] = "Sequence-Interval: 150";
        start(all);
        select(text("mainlist.multiplayer"));
        ((TextField) ((Form) awaitTitle(text("login.title"))).get(0)).setString(name);
        command(text("menu.ok"));
    }

    static void enter(String room) throws Exception {
        List rooms = (List) awaitTitle(text("roomslist.title"));
        for (int i = 0; i < rooms.size(); i++) {
            // Entries read "name (players)", so the match requires " (" after the room name.
            if (rooms.getString(i).startsWith(room + " (")) {
                select(rooms.getString(i));
            }
        }
        awaitTitle("Bingo");
    }

    /** Logs in, enters the room and plays its game. */
    static GameScreen play(String name, String room, String... settings) throws Exception {
        login(name, settings);
        enter(room);
        select(text("roomlist.play"));
        return game();
    }

    /** Another player, speaking the protocol as the MIDlet does. */
    static Vector post(String command, String... params) throws Exception {
        return Utilities.httpPost(url(), command, params);
    }

    @Test
    public void loginShowsTheRoomsWithTheirPlayers() throws Exception {
        // quinn logs in and joins Quiet, so the list shows Quiet with one player.
        post("c=l", "1.0.0", "quinn");
        post("c=w", "1.0.0", "quinn", "Quiet");
        login("lena");
        List rooms = (List) awaitTitle(text("roomslist.title"));
        assertEquals(4, rooms.size());
        assertEquals("Quiet (1)", rooms.getString(1));
    }

    @Test
    public void aTakenNameComesBackRenamedAndChatsUnderIt() throws Exception {
        // bob is already logged in, so the MIDlet's login comes back as bob2 and an alert says so.
        post("c=l", "1.0.0", "bob");
        login("bob");
        assertEquals(Utilities.replace(Utilities.replace(text("error.uniqueName"), "{0}", "bob"), "{1}", "bob2"),
            alert().getString());
        access().commandAction(Alert.DISMISS_COMMAND, current());
        enter("Lobby");
        assertEquals("Lobby", bingo.getRoomName());

        select(text("roomlist.chat"));
        awaitTitle(text("chat.title"));
        command(text("menu.sendChat"));
        await(() -> current() instanceof TextBox);
        ((TextBox) current()).setString("hello");
        command(text("menu.sendChat"));
        List chat = (List) awaitTitle(text("chat.title"));
        await(() -> chat.size() > 0);
        assertEquals("bob2: hello", chat.getString(0));
        post("c=c", "0", "quinn", "Lobby", "0", "hi");
        Thread.sleep(1000);
        assertEquals("the next poll waits for the refresh delay", 1, chat.size());
        await(() -> chat.size() > 1);
        assertEquals("quinn: hi", chat.getString(0));
        command(text("menu.quit"));
        awaitTitle("Bingo");
    }

    @Test
    public void aNameOfOneCharacterIsRefused() throws Exception {
        login("a");
        assertEquals(text("error.loginValidation"), alert().getString());
    }

    @Test
    public void withNoServerOrABrokenReplyLoginFailsBackToTheMainList() throws Exception {
        // Opening and closing a socket yields a port with nothing listening.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket broken = new ServerSocket(0)) {
            // This thread answers the single login aimed at the second port.
            new Thread(() -> breakOffReply(broken)).start();
            // The closed port fails to connect, and the second port gets a reply cut off partway.
            // Either way, the alert leads back to the main list.
            for (int port : new int[] {closedPort, broken.getLocalPort()}) {
                login("nora", "Server-URL: http://localhost:" + port + "/bingo");
                assertTrue(alert().getString().startsWith(text("error.unableToConnect")));
                access().commandAction(Alert.DISMISS_COMMAND, current());
                awaitTitle("Bingo");
                assertEquals(text("mainlist.oneplayer"), ((List) current()).getString(0));
            }
        }
    }

    /** Reads one request, then sends the start of a chunked reply and closes the connection. */
    static void breakOffReply(ServerSocket server) {
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = 0;
            // Reads headers up to the blank line, keeping the content length so the body can be
            // skipped.
            for (String line; (line = in.readLine()).length() > 0; ) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    // substring(15) drops "content-length:", which is 15 characters.
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            in.skipBytes(length);
            // The chunk announces hexadecimal 20 (32 bytes) but carries only 14 before the socket
            // closes, so reading the reply fails.
            socket.getOutputStream().write(
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n20\r\nnora\nLobby (0)".getBytes("US-ASCII"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void anEmptyRoomHasNoWinnersAndQuitLogsOut() throws Exception {
        login("wendy");
        enter("Lobby");
        select(text("roomlist.winners"));
        List winners = (List) awaitTitle(text("roomlist.winners"));
        assertEquals(text("winnerslist.empty"), winners.getString(0));
        command(text("menu.quit"));
        awaitTitle("Bingo");
        // Quitting from the room list returns to the two-entry main list and logs wendy out, so
        // the server hands the name back unchanged.
        command(text("menu.quit"));
        awaitTitle(text("roomslist.title"));
        command(text("menu.quit"));
        await(() -> current() instanceof List && ((List) current()).size() == 2);
        assertEquals("wendy", post("c=l", "1.0.0", "wendy").elementAt(0));
    }

    @Test
    public void aTrueClaimWinsTheRoomsGameAndListsTheWinner() throws Exception {
        // Auto-claim is on by default, so marking a line sends the claim.
        GameScreen game = play("will", "Arena");
        assertTrue(game.isMultiplayer());
        markLine(game);
        await(() -> game.over);
        assertEquals(text("game.win"), game.message);

        command(text("menu.quit"));
        awaitTitle("Bingo");
        select(text("roomlist.winners"));
        assertEquals("1. will", ((List) awaitTitle(text("roomlist.winners"))).getString(0));
        command(text("menu.quit"));
        awaitTitle("Bingo");
        // Playing again after a win joins a new game: numbers come in and the screen is not over.
        select(text("roomlist.play"));
        await(() -> game.count > 1);
        assertFalse("a new game", game.over);
    }

    @Test
    public void aFalseClaimIsRefusedAndPlayGoesOn() throws Exception {
        GameScreen game = play("fred", "Lobby", "Auto-Claim-Bingo: false");
        await(() -> game.count > 0);
        command(text("menu.claimBingo"));
        await(() -> text("game.noBingo").equals(game.message));
        int count = game.count;
        // Numbers keep coming after a refused claim.
        await(() -> game.count > count);
        assertFalse(game.over);
    }

    @Test
    public void twoPlayersGetTheSameNumbersAndTheOtherSeesWhoWon() throws Exception {
        GameScreen game = play("sam", "Duel");
        await(() -> game.count >= 5);

        post("c=l", "1.0.0", "rita");
        // rita joins with an empty game id and gets back the id followed by the numbers called so
        // far.
        String[] state = ((String) post("c=p", "1.0.0", "rita", "Duel", "").elementAt(0)).split(" ");
        for (int i = 0; i < 5; i++) {
            // The room's first five numbers are also called on sam's card, since both players
            // share one game.
            assertTrue(game.called[Integer.parseInt(state[1 + i])]);
        }
        // rita claims the first five numbers as her top row
        String[] claim = new String[29];
        // 29 slots are four parameters plus 25 cells, with "0" for every unmarked cell.
        java.util.Arrays.fill(claim, "0");
        claim[0] = "1.0.0";
        claim[1] = "rita";
        claim[2] = "Duel";
        claim[3] = state[0];
        // Cells 0 to 4 form row 0 in the row-by-row layout that GameScreen.post() also uses.
        System.arraycopy(state, 1, claim, 4, 5);
        // The second line of the reply names the winner.
        assertEquals("rita", post("c=b", claim).elementAt(1));
        await(() -> game.over);
        assertEquals(Utilities.replace(text("game.wonBy"), "{0}", "rita"), game.message);
    }
}
