package com.cynetra.midp.bingo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the real MIDlet in MicroEmulator's headless launcher, as a user does. */
final class Phone {
    static Bingo bingo;
    static Display display;

    /**
     * Launches Bingo with Bingo.jad, whose settings "Name: value" override; the splash shows. The
     * MIDlet launched before is destroyed first, so that its threads stop.
     */
    static void launch(String... settings) throws Exception {
        if (bingo != null) {
            bingo.destroyApp(true);
        }
        String jad = new String(Files.readAllBytes(Paths.get("Bingo.jad")), StandardCharsets.UTF_8);
        for (String setting : settings) {
            jad = jad.replaceAll("(?m)^" + setting.substring(0, setting.indexOf(':')) + ":.*$", setting);
        }
        File file = File.createTempFile("bingo", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", file.getPath(), Bingo.class.getName()});
        bingo = (Bingo) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(bingo);
    }

    /** Launches Bingo and leaves the splash with a key: the main list shows. */
    static void start(String... settings) throws Exception {
        launch(settings);
        await(() -> current() instanceof Canvas);
        press(Canvas.FIRE);
        awaitTitle(text("title"));
    }

    static String text(String key) {
        return Bingo.strings.getString(key);
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(bingo).getDisplayAccess();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on " + current(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Displayable awaitTitle(String title) throws InterruptedException {
        await(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    static Alert alert() throws InterruptedException {
        await(() -> current() instanceof Alert);
        return (Alert) current();
    }

    /** Fires the current screen's command with this label, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                access().commandAction((Command) command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle());
    }

    /** Picks an entry of the current list. */
    static void select(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + entry + " in " + list.getTitle());
    }

    /** Presses the key of a game action; keys are handled in turn on the event thread. */
    static void press(int gameAction) {
        access().keyPressed(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Waits until the event thread has handled what was queued before. */
    static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        done.await();
    }

    static GameScreen game() throws InterruptedException {
        await(() -> current() instanceof GameScreen);
        return (GameScreen) current();
    }

    /** Moves the cursor to a cell and presses FIRE on it. */
    static void mark(GameScreen game, int x, int y) throws InterruptedException {
        int cursorX = game.cursorX;
        int cursorY = game.cursorY;
        for (int i = cursorX; i != x; i += x > cursorX ? 1 : -1) {
            press(x > cursorX ? Canvas.RIGHT : Canvas.LEFT);
        }
        for (int i = cursorY; i != y; i += y > cursorY ? 1 : -1) {
            press(y > cursorY ? Canvas.DOWN : Canvas.UP);
        }
        press(Canvas.FIRE);
        flush();
    }

    /** Waits for a row, column or diagonal whose numbers are all called, and marks it. */
    static void markLine(GameScreen game) throws InterruptedException {
        await(() -> calledLine(game) != null);
        int[] line = calledLine(game);
        for (int i = 0; i < 5; i++) {
            mark(game, line[0] + i * line[2], line[1] + i * line[3]);
        }
    }

    /** A line as {x, y, dx, dy} whose numbers are all called, or null. */
    private static int[] calledLine(GameScreen game) {
        for (int k = 0; k < 12; k++) {
            int[] line = k < 5 ? new int[] {k, 0, 0, 1} : k < 10 ? new int[] {0, k - 5, 1, 0}
                : new int[] {k == 10 ? 0 : 4, 0, k == 10 ? 1 : -1, 1};
            boolean full = true;
            for (int i = 0; i < 5; i++) {
                int n = game.card[line[0] + i * line[2]][line[1] + i * line[3]];
                full &= n == 0 || game.called[n];
            }
            if (full) {
                return line;
            }
        }
        return null;
    }
}
