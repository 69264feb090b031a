/*
 * Deals a 5×5 bingo card, keeps track of which numbers are called and which cells are marked, and
 * draws the card with the last called number and a status message. start() deals the card and a
 * shuffled calling order, then launches a worker thread that runs run(). In one-player mode the
 * worker calls the numbers from that order itself. In multiplayer mode it posts to the server and
 * merges each reply through update(). Keys move a cursor and mark called cells, and claimBingo()
 * either checks the lines itself or posts a claim from a thread of its own. The worker field is
 * the shared stop signal: close(), end() and failed() clear it, and every thread checks that it is
 * still the worker before changing state, so a thread left over from an earlier game exits without
 * touching the new one.
 */
package com.cynetra.midp.bingo;

import com.cynetra.midp.ui.LineWrapper;
import com.cynetra.midp.util.Tokenizer;
import com.cynetra.midp.util.Utilities;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The bingo card. A one-player game calls the numbers itself on a worker thread; a multiplayer
 * game polls the server, which calls the numbers of the room's game and checks the claims.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Column headers. paint() also picks the letter for a number as charAt((n - 1) / 15); for
     * example 31 gives index 2, which is 'N'.
     */
    private static final String LETTERS = "BINGO";

    private Display display;
    private Bingo bingo;

    /**
     * While true, keyPressed() claims as soon as a marked cell completes a line.
     */
    private boolean autoClaim = true;
    private boolean soundOn = true;
    /**
     * Selects, in run(), between polling the server and calling numbers locally, and, in
     * claimBingo(), between posting a claim and checking locally.
     */
    private boolean multiplayer;

    // card[column][row]; the centre is 0, free and marked.
    int[][] card = new int[5][5];
    /**
     * keyPressed() marks a cell only when its number has been called; start() marks only the
     * centre.
     */
    boolean[][] marked = new boolean[5][5];
    /**
     * Indexed by the number itself, so it has length 76 and slot 0 is left unset. It stays null
     * until the first start(), and claimBingo() and keyPressed() test for that.
     */
    boolean[] called;
    /**
     * Numbers called so far. In one-player mode it is also the index in order of the next number
     * to call; in multiplayer mode it is how many entries of the server's list have already been
     * applied.
     */
    int count;
    String message;
    boolean over;
    /**
     * One-player calling order: a permutation of 1 to 75, filled in by start().
     */
    int[] order = new int[75];
    int cursorX;
    int cursorY;

    /**
     * A value of 0 means no number has been called yet, and paint() then skips the "last number"
     * line.
     */
    private int lastNumber;
    /**
     * Sent with every request. It is empty on start, and update() replaces it with the id the
     * server replies with.
     */
    private String gameId;

    // The game runs while worker is the thread that started it; close() clears it.
    private Thread worker;

    private Random random = new Random();
    private Tokenizer tokenizer = new Tokenizer();
    private LineWrapper wrapper = new LineWrapper();

    public GameScreen(Display display, Bingo bingo) {
        this.display = display;
        this.bingo = bingo;
    }

    public void setAutoClaim(boolean autoClaim) {
        this.autoClaim = autoClaim;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public boolean isMultiplayer() {
        return multiplayer;
    }

    public void startOnePlayer() {
        start(false);
    }

    public void startMultiplayer() {
        start(true);
    }

    /**
     * close() runs first, so the previous worker leaves its loop at its next check of worker.
     */
    private void start(boolean multiplayer) {
        close();
        this.multiplayer = multiplayer;

        // Indexed by card number 1 to 75; it keeps a number from appearing twice on the card.
        boolean[] used = new boolean[76];

        for(int column = 0; column < 5; column++) {
            for(int row = 0; row < 5; row++) {
                int n;

                do {
                    // Column c draws from c*15+1 to c*15+15; for example, column 2 (N) gets 31 to
                    // 45. Redrawing on a repeat always ends, because each column has 15 candidates
                    // for its 5 rows.
                    n = column * 15 + 1 + random.nextInt(15);
                } while(used[n]);

                used[n] = true;
                card[column][row] = n;
                marked[column][row] = false;
            }
        }

        // The number drawn for the centre is thrown away; 0 marks the free cell, and paint() draws
        // it as "*".
        card[2][2] = 0;
        marked[2][2] = true;

        // The one-player calling order: 1 to 75 shuffled.
        for(int i = 0; i < 75; i++) {
            // Inside-out shuffle: slot i takes the value at a random j ≤ i, and j receives i+1.
            // When j equals i, slot i simply gets i+1; for example, i = 0 always gives order[0] =
            // 1 before later swaps.
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i + 1;
        }

        called = new boolean[76];
        count = 0;
        lastNumber = 0;
        cursorX = 2;
        cursorY = 2;
        gameId = "";
        message = null;
        over = false;

        // A new Thread object makes any earlier worker see worker != me and stop.
        worker = new Thread(this);
        worker.start();
        repaint();
    }

    /**
     * Clearing the field does not interrupt the thread: it finishes its current sleep or request
     * and then exits at its next check.
     */
    public void close() {
        worker = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        // The first multiplayer request joins the room's game, the later ones poll it.
        String command = "c=p";

        try {
            // The loop runs only while this thread is still the worker of the current game.
            while(worker == me) {
                int before = count;

                if(multiplayer) {
                    Vector resp = post(command, 0);
                    // After the first request, every later one polls.
                    command = "c=n";

                    // The post can block for a long time, so the check is repeated: a game that
                    // was closed or restarted meanwhile must not take this reply.
                    if(worker == me) {
                        update(resp, false);
                    }
                } else if(count < 75) {
                    call(order[count]);
                    beep();
                }

                // One interval after the last number there is still no winner.
                if(before == 75 && worker == me && !over) {
                    end(Bingo.strings.getString("game.over"));
                }

                Thread.sleep(Bingo.sequenceInterval);
            }
        } catch(Exception e) {
            // Any failure ends the loop; failed() reports it only if this thread is still the
            // worker.
            failed(e, me);
        }
    }

    public void claimBingo() {
        // Claims are ignored once the game is over, and before the first game has been dealt.
        if(over || called == null) {
            return;
        }

        if(multiplayer) {
            // The worker at the moment of the claim; a reply that arrives after the game has
            // changed is dropped.
            final Thread me = worker;

            // The post blocks, so it runs on its own thread instead of the caller's, which is the
            // event thread when the claim comes from keyPressed().
            new Thread() {
                public void run() {
                    try {
                        // 25 adds the card cells after the four fixed parameters.
                        Vector resp = post("c=b", 25);

                        if(worker == me) {
                            update(resp, true);
                        }
                    } catch(Exception e) {
                        failed(e, me);
                    }
                }
            }.start();
        } else if(hasLine()) {
            end(Bingo.strings.getString("game.win"));
        } else {
            message = Bingo.strings.getString("game.noBingo");
            repaint();
        }
    }

    /**
     * Params: version, login name, room name, game id, then for a claim the 25 cells of the card,
     * each the number if marked, else 0.
     */
    private Vector post(String command, int cells) throws IOException {
        // Four fixed parameters, then one per cell (0 when polling).
        String[] params = new String[4 + cells];
        params[0] = Bingo.version;
        params[1] = bingo.getLoginName();
        params[2] = bingo.getRoomName();
        params[3] = gameId;

        for(int i = 0; i < cells; i++) {
            // Cells are sent row by row: index i is column i % 5, row i / 5. For example, i = 7 is
            // column 2, row 1.
            params[4 + i] = String.valueOf(marked[i % 5][i / 5] ? card[i % 5][i / 5] : 0);
        }

        return Utilities.httpPost(Bingo.serverUrl, command, params);
    }

    /**
     * Reply lines: the game id followed by every number called so far; a second line, the
     * winner, once the game is won.
     */
    private synchronized void update(Vector resp, boolean claim) {
        // Synchronized because the polling worker and a claim thread can both apply replies.
        int before = count;
        tokenizer.init(resp.elementAt(0).toString(), " ");
        // The first token is the game id, kept for later requests.
        gameId = tokenizer.nextToken();

        for(int i = 0; tokenizer.hasMoreTokens(); i++) {
            String n = tokenizer.nextToken();

            // The server sends the full list each time, so only entries from index count onward
            // are new; each is applied in order through call().
            if(i >= count) {
                call(Integer.parseInt(n));
            }
        }

        // One beep per reply, however many new numbers it brought.
        if(count > before) {
            beep();
        }

        // A second line is present only once the game is won.
        if(resp.size() > 1) {
            String winner = resp.elementAt(1).toString();
            end(winner.equals(bingo.getLoginName()) ? Bingo.strings.getString("game.win")
                : Utilities.replace(Bingo.strings.getString("game.wonBy"), "{0}", winner));
        } else if(claim) {
            message = Bingo.strings.getString("game.noBingo");
        }

        repaint();
    }

    private void failed(Exception e, Thread me) {
        // Only the current worker reports an error. Clearing worker also stops that worker's loop.
        if(worker == me) {
            e.printStackTrace();
            worker = null;
            Utilities.showAlert(
                Bingo.strings.getString("error.title"),
                Bingo.strings.getString("error.unableToConnect") + " " + e.getMessage(),
                display
            );
        }
    }

    private void call(int n) {
        called[n] = true;
        lastNumber = n;
        // Also advances the index into order in one-player mode.
        count++;
        repaint();
    }

    private void beep() {
        if(soundOn) {
            try {
                // A short C5.
                Manager.playTone(72, 150, 80);
            } catch(Throwable t) {
                // no sound on this phone
            }
        }
    }

    private void end(String text) {
        message = text;
        over = true;
        // Clearing worker stops the calling loop.
        worker = null;
        repaint();
    }

    /**
     * Checks twelve lines: each i gives column i (walking down) and row i (walking across), then
     * come the two diagonals.
     */
    private boolean hasLine() {
        for(int i = 0; i < 5; i++) {
            if(isLine(i, 0, 0, 1) || isLine(0, i, 1, 0)) {
                return true;
            }
        }

        // The diagonals run from (0,0) down-right and from (4,0) down-left.
        return isLine(0, 0, 1, 1) || isLine(4, 0, -1, 1);
    }

    /**
     * Walks five cells from (x, y) in steps of (dx, dy); callers pass only starts and steps that
     * stay on the card.
     */
    private boolean isLine(int x, int y, int dx, int dy) {
        for(int i = 0; i < 5; i++) {
            if(!marked[x + i * dx][y + i * dy]) {
                return false;
            }
        }

        return true;
    }

    protected void keyPressed(int keyCode) {
        if(keyCode == -14 && Utilities.isSendKey(this)) {
            claimBingo();
            return;
        }

        int action = getGameAction(keyCode);

        if(action == UP || action == DOWN) {
            // Adding 4 mod 5 steps back by one with wraparound; for example, UP from row 0 gives
            // (0 + 4) % 5 = 4.
            cursorY = (cursorY + (action == UP ? 4 : 1)) % 5;
        } else if(action == LEFT || action == RIGHT) {
            cursorX = (cursorX + (action == LEFT ? 4 : 1)) % 5;
        } else if(action == FIRE && !over && called != null && called[card[cursorX][cursorY]]) {
            marked[cursorX][cursorY] = true;

            // Completing a line claims at once when auto-claim is on.
            if(autoClaim && hasLine()) {
                claimBingo();
            }
        }

        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Each cell is a fifth of the screen wide and one font line plus 4 px high.
        int cellWidth = w / 5;
        int cellHeight = font.getHeight() + 4;

        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, getHeight());

        for(int x = 0; x < 5; x++) {
            g.setColor(0x000000);
            g.drawString(LETTERS.substring(x, x + 1), x * cellWidth + cellWidth / 2, 2,
                         Graphics.HCENTER | Graphics.TOP);

            for(int y = 0; y < 5; y++) {
                int left = x * cellWidth;
                // y + 1 leaves the first row for the letters.
                int top = (y + 1) * cellHeight;

                if(marked[x][y]) {
                    g.setColor(0xc0c0c0);
                    g.fillRect(left, top, cellWidth, cellHeight);
                }

                g.setColor(0x000000);
                g.drawRect(left, top, cellWidth, cellHeight);

                if(x == cursorX && y == cursorY) {
                    // The cursor is a second frame inset 2 px inside the cell.
                    g.drawRect(left + 2, top + 2, cellWidth - 4, cellHeight - 4);
                }

                g.drawString(card[x][y] == 0 ? "*" : String.valueOf(card[x][y]),
                             left + cellWidth / 2, top + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // Text begins below the header row and the five card rows, plus a 4 px gap.
        int top = 6 * cellHeight + 4;

        if(lastNumber > 0) {
            // For example, 46 gives 45 / 15 = 3, so the line shows 'G 46'.
            g.drawString(Bingo.strings.getString("game.last") + " "
                         + LETTERS.charAt((lastNumber - 1) / 15) + " " + lastNumber, 2, top,
                         Graphics.LEFT | Graphics.TOP);
            top += font.getHeight();
        }

        if(message != null) {
            wrapper.init(font, message, w - 4);

            // nextLineEnd() returns each line's end index in turn and -1 when done; each line
            // starts at the previous end and is trimmed.
            for(int start = 0, end; (end = wrapper.nextLineEnd()) != -1; start = end) {
                g.drawString(message.substring(start, end).trim(), 2, top, Graphics.LEFT | Graphics.TOP);
                top += font.getHeight();
            }
        }
    }
}
