/*
 * JUnit tests that drive the MIDlet through the Phone helpers, as a user would: splash and main
 * list, one-player dealing, calling and claiming, the end after 75 numbers, sound settings kept in
 * step, help, about, quitting, resuming and exiting. Settings such as Sequence-Interval replace
 * the matching jad entries, so numbers are called fast enough for a test.
 */
package com.cynetra.midp.bingo;

import static com.cynetra.midp.bingo.Phone.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.cynetra.midp.ui.SplashCanvas;

public class BingoTest {
    @Test
    public void startShowsTheSplashThenTheMainList() throws Exception {
        launch();
        await(() -> current() instanceof SplashCanvas);
        List main = (List) awaitTitle("Bingo");
        assertEquals("One player", main.getString(0));
        assertEquals("Multiplayer", main.getString(1));
    }

    @Test
    public void onePlayerDealsACardCallsNumbersAndAutoClaimsALine() throws Exception {
        // Numbers are called every 150 ms.
        start("Sequence-Interval: 150");
        select(text("mainlist.oneplayer"));
        GameScreen game = game();

        Set<Integer> seen = new HashSet<>();
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                int n = game.card[x][y];
                if (x == 2 && y == 2) {
                    assertTrue(n == 0 && game.marked[x][y]);
                } else {
                    // Each cell lies in its column's range of 15, appears once, and starts
                    // unmarked.
                    assertTrue(n > x * 15 && n <= x * 15 + 15 && seen.add(n) && !game.marked[x][y]);
                }
            }
        }

        // The cell whose number is called last cannot be marked yet.
        int last = 0;
        // last ends as the card number that comes latest in the calling order; right after the
        // deal it has not been called.
        for (int i = 0; i < 75; i++) {
            if (seen.contains(game.order[i])) {
                last = game.order[i];
            }
        }
        // The column follows from the number; for example, 47 gives 46 / 15 = 3.
        int column = (last - 1) / 15;
        int row = 0;
        while (game.card[column][row] != last) {
            row++;
        }
        // FIRE on an uncalled cell leaves it unmarked.
        mark(game, column, row);
        assertFalse(game.marked[column][row]);

        markLine(game);
        assertTrue(game.over);
        assertEquals(text("game.win"), game.message);
        // Drawing into a 176×176 off-screen image runs paint() with the win message and the last
        // number.
        game.paint(Image.createImage(176, 176).getGraphics());
        int called = 0;
        for (int n = 1; n <= 75; n++) {
            called += game.called[n] ? 1 : 0;
        }
        // count must equal the number of true entries in called.
        assertEquals(game.count, called);
        // 400 ms is more than two intervals; an unchanged count shows the worker stopped at the
        // win.
        Thread.sleep(400);
        assertEquals("the game has ended", called, game.count);
    }

    @Test
    public void aManualClaimWinsOnlyWithALine() throws Exception {
        // With auto-claim off, a complete line does not end the game by itself.
        start("Sequence-Interval: 150", "Auto-Claim-Bingo: false");
        select(text("mainlist.oneplayer"));
        GameScreen game = game();
        // Claiming with no line leaves the game running with the noBingo message.
        command(text("menu.claimBingo"));
        assertEquals(text("game.noBingo"), game.message);

        markLine(game);
        assertFalse(game.over);
        command(text("menu.claimBingo"));
        assertTrue(game.over);
        assertEquals(text("game.win"), game.message);
    }

    @Test
    public void allNumbersCalledWithoutAWinEndTheGame() throws Exception {
        // A 10 ms interval gets through all 75 numbers quickly; the game ends one interval after
        // the last.
        start("Sequence-Interval: 10");
        select(text("mainlist.oneplayer"));
        GameScreen game = game();
        await(() -> game.over);
        assertEquals(75, game.count);
        assertEquals(text("game.over"), game.message);
    }

    @Test
    public void soundStaysInStepOnTheMainListAndTheGame() throws Exception {
        start();
        // Turning sound off on the main list carries into the game, and toggles made in the game
        // carry back.
        command(text("menu.soundOff"));
        select(text("mainlist.oneplayer"));
        GameScreen game = game();
        assertFalse(game.isSoundOn());
        command(text("menu.soundOn"));
        assertTrue(game.isSoundOn());
        command(text("menu.quit"));
        awaitTitle("Bingo");
        command(text("menu.soundOff"));
        assertFalse(game.isSoundOn());
    }

    @Test
    public void helpShowsHowToPlay() throws Exception {
        start();
        command(text("menu.help"));
        assertEquals(text("help.text"), alert().getString());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        start();
        command(text("menu.about"));
        assertTrue(alert().getString().contains("version 1.0.0"));
    }

    @Test
    public void quitEndsTheGameAndShowsTheMainList() throws Exception {
        start("Sequence-Interval: 100");
        select(text("mainlist.oneplayer"));
        GameScreen game = game();
        command(text("menu.quit"));
        awaitTitle("Bingo");
        int count = game.count;
        // Three intervals; an unchanged count shows quitting stopped the calling thread.
        Thread.sleep(300);
        assertEquals(count, game.count);
    }

    @Test
    public void resumeReturnsToTheScreenThatWasShowing() throws Exception {
        start();
        select(text("mainlist.multiplayer"));
        awaitTitle(text("login.title"));
        // After a pause and another screen, startApp() shows the login form again.
        MIDletBridge.getMIDletAccess(bingo).pauseApp();
        display.setCurrent(new Form("Call"));
        awaitTitle("Call");
        MIDletBridge.getMIDletAccess(bingo).startApp();
        awaitTitle(text("login.title"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        Bingo exited = bingo;
        command(text("menu.exit"));
        // After exit the emulator's current MIDlet is no longer this instance.
        assertNotSame(exited, MIDletBridge.getCurrentMIDlet());
    }
}
