/*
 * Runs the real MIDlet in a headless emulator, with record stores kept in memory, and drives it by
 * key presses. Each key is confirmed as handled before the next press. Helpers chain the usual
 * moves: leave the title, deal, draw, win, double up. The tests then check PokerCanvas fields and
 * its numeric screenState and phase codes. Cards are coded as rank plus 13 times suit, with 12 as
 * the ace.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

public class PokerTest {
    Clock clock;
    PokerCanvas poker;

    @Before
    public void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Game"});
        this.clock = Game.clock;
        this.poker = this.clock.poker;
        // Tests start only after the canvas is on screen, which may take up to the 8-second
        // timeout.
        waitFor(() -> this.clock.isShown());
    }

    @After
    public void stop() {
        // The flag is static and would otherwise carry over into later tests.
        Layout.cheatEnabled = false;
    }

    /**
     * Starts the MIDlet again after it has exited. startApp builds a new Clock and PokerCanvas, so
     * both fields must be read again.
     */
    void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        this.clock = Game.clock;
        this.poker = this.clock.poker;
    }

    /**
     * After each key, a marker is queued with callSerially and the test waits for it to run. This
     * means the key has been handled before the next press or check.
     */
    void press(int... keyCodes) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int keyCode : keyCodes) {
            AtomicBoolean handled = new AtomicBoolean();
            display.keyPressed(keyCode);
            display.getDisplay().callSerially(() -> handled.set(true));
            waitFor(handled::get);
        }
    }

    /**
     * Gets the device key code for a game action, so the tests do not depend on the emulated
     * keypad layout.
     */
    int key(int gameAction) {
        return this.clock.getKeyCode(gameAction);
    }

    void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails with "timed out" after 8 seconds.
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void play() {
        press(key(Canvas.FIRE));
        // Leaving the title lands on the betting screen (screenState 2) with focus 1.
        waitFor(() -> this.poker.screenState == 2 && this.poker.focus == 1);
    }

    void deal() {
        press(key(Canvas.UP), key(Canvas.FIRE));
        // UP then FIRE deals the hand, and phase 2 follows the deal.
        waitFor(() -> this.poker.phase == 2);
    }

    // Sets the dealt hand, presses the keys that turn cards over, then draws and waits for the result
    void draw(int[] hand, int... keyCodes) {
        // The cards are written under the Clock lock, so the paint loop and key handler never see
        // a half-replaced hand.
        synchronized (this.clock) {
            for (int i = 0; i < 5; i++) this.poker.hand[i] = (byte) hand[i];
        }
        press(keyCodes);
        // DOWN then FIRE draws. The wait ends at phase 5 (a win), 0 (back to betting) or 15.
        press(key(Canvas.DOWN), key(Canvas.FIRE));
        waitFor(() -> this.poker.phase == 5 || this.poker.phase == 0 || this.poker.phase == 15);
    }

    // Deals and draws a pair of aces: a hand that pays at least jacks or better
    void win() {
        play();
        deal();
        // Cards 12 and 25 are both rank 12, a pair of aces, and 37 and 49 are ranks 11 and 10.
        // LEFT then FIRE turns over only the fifth card, so only that card is replaced.
        draw(new int[] {12, 25, 37, 49, 0}, key(Canvas.LEFT), key(Canvas.FIRE));
        assertEquals(5, this.poker.phase);
    }

    @Test
    public void startShowsTitleThenFireStartsBetting() {
        assertEquals(220, this.clock.getHeight());
        // The title screen runs the loop with a 200 ms delay, and play drops it back to 5.
        waitFor(() -> this.poker.screenState == 0 && Clock.getDelay() == 200);
        assertEquals(Game.getText(10), this.poker.titleText);
        play();
        assertEquals(5, Clock.getDelay());
    }

    @Test
    public void betMovesBySteps() {
        play();
        // Bet moves in steps of 5: 5, 10, 15, back to 10. It stops at 5 at the bottom and 50 at
        // the top, and cannot go past the credits.
        press(key(Canvas.RIGHT), key(Canvas.RIGHT), key(Canvas.LEFT));
        assertEquals(10, this.poker.bet);
        press(key(Canvas.LEFT), key(Canvas.LEFT));
        assertEquals(5, this.poker.bet);
        for (int i = 0; i < 10; i++) press(key(Canvas.RIGHT));
        assertEquals(50, this.poker.bet);
        this.poker.credits = 20;
        this.poker.bet = 20;
        press(key(Canvas.RIGHT));
        assertEquals(20, this.poker.bet);
    }

    @Test
    public void dealAndDrawRatesTheHand() {
        play();
        deal();
        // Dealing takes the bet of 5 from the starting 50 credits.
        assertEquals(45, this.poker.credits);
        for (int i = 0; i < 5; i++) {
            assertFalse(this.poker.cardFaceDown[i]);
            for (int j = 0; j < i; j++) assertNotEquals(this.poker.hand[i], this.poker.hand[j]);
        }
        draw(new int[] {12, 25, 37, 49, 0}, key(Canvas.LEFT), key(Canvas.FIRE));
        assertArrayEquals(new byte[] {12, 25, 37, 49}, Arrays.copyOf(this.poker.hand, 4));
        assertNotEquals(0, this.poker.hand[4]);
        int rank = this.poker.evaluateHand(this.poker.hand);
        // A rank r hand shows handNames[r - 1] and pays payouts[r] times the bet of 5.
        assertEquals(PokerCanvas.handNames[rank - 1], this.poker.message);
        assertEquals(PokerCanvas.payouts[rank] * 5, this.poker.winAmount);
    }

    @Test
    public void losingHandGoesBackToBetting() {
        play();
        deal();
        // Ranks 0, 1, 2, 3 and 5 in mixed suits make no pair and no straight. No card is turned
        // over, so the losing hand is kept.
        draw(new int[] {0, 14, 28, 42, 5});
        assertEquals(0, this.poker.phase);
        assertEquals(2, this.poker.focus);
        assertEquals(45, this.poker.credits);
    }

    @Test
    public void collectCountsTheWinIntoCredits() {
        win();
        int expected = this.poker.credits + this.poker.winAmount;
        // FIRE at the win phase adds the win to the credits.
        press(key(Canvas.FIRE));
        waitFor(() -> this.poker.phase == 0);
        assertEquals(expected, this.poker.credits);
    }

    // Double up: the first card of a new hand is shown, the player picks one of the other four
    void doubleUp(int first, int picked) {
        press(key(Canvas.LEFT), key(Canvas.FIRE));
        waitFor(() -> this.poker.phase == 10);
        assertFalse(this.poker.cardFaceDown[0]);
        assertTrue(this.poker.cardFaceDown[1]);
        synchronized (this.clock) {
            this.poker.hand[0] = (byte) first;
            this.poker.hand[1] = (byte) picked;
        }
        press(key(Canvas.FIRE));
        waitFor(() -> this.poker.phase == 5 || this.poker.phase == 0);
    }

    @Test
    public void doubleUpDoublesOnACardOfEqualRank() {
        win();
        int win = this.poker.winAmount;
        // Cards 7 and 20 are both rank 7.
        doubleUp(7, 13 + 7);
        assertEquals(5, this.poker.phase);
        assertEquals(2 * win, this.poker.winAmount);
    }

    @Test
    public void doubleUpLosesTheWinOnALowerCard() {
        win();
        int credits = this.poker.credits;
        // Card 11 is lower than the shown ace, so the win is lost and the credits stay where they
        // were before collecting.
        doubleUp(12, 11);
        assertEquals(0, this.poker.phase);
        assertEquals(credits, this.poker.credits);
    }

    @Test
    public void nextLevelIsBoughtThenShownThenPlayed() {
        play();
        SpriteSheet backdrop = this.poker.backdrop;
        // With 500 credits, DOWN then FIRE buys level 2 for 100. This passes through screenState 4
        // and then 5, back to betting, where the next level costs 200 and a new backdrop is
        // loaded.
        this.poker.credits = 500;
        press(key(Canvas.DOWN), key(Canvas.FIRE));
        waitFor(() -> this.poker.screenState == 4);
        assertEquals(400, this.poker.credits);
        assertEquals(2, Game.currentLevel);
        press(key(Canvas.FIRE));
        assertEquals(5, this.poker.screenState);
        press(key(Canvas.FIRE));
        waitFor(() -> this.poker.screenState == 2);
        assertEquals(200, this.poker.levelCost);
        assertNotSame(backdrop, this.poker.backdrop);
        // The star key does nothing until the cheat flag is set. After that it moves up a level
        // without charging credits.
        press(Canvas.KEY_STAR);
        assertEquals(2, this.poker.level);
        Layout.cheatEnabled = true;
        press(Canvas.KEY_STAR);
        waitFor(() -> this.poker.screenState == 4);
        assertEquals(3, this.poker.level);
        assertEquals(400, this.poker.credits);
    }

    @Test
    public void nextLevelAboveTheCreditsIsNotEnough() {
        play();
        // The starting 50 credits cannot buy the next level, so the message appears and the screen
        // and level stay the same.
        press(key(Canvas.DOWN), key(Canvas.FIRE));
        assertEquals("NOT ENOUGH", this.poker.message);
        assertEquals(2, this.poker.screenState);
        assertEquals(1, this.poker.level);
    }

    @Test
    public void pauseShowsThePaytableAndResumes() {
        play();
        // Key code -6 toggles the paytable pause (screenState 3). Showing another Displayable also
        // brings the pause, through hideNotify.
        press(-6);
        assertEquals(3, this.poker.screenState);
        press(-6);
        assertEquals(2, this.poker.screenState);
        assertEquals(5, Clock.getDelay());
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        waitFor(() -> this.poker.screenState == 3);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(this.clock);
        press(-6);
        assertEquals(2, this.poker.screenState);
    }

    @Test
    public void saveAndExitIsReadByTheNextStart() {
        play();
        Layout.cheatEnabled = true;
        // The cheat moves to level 2, and two FIREs step through screens 4 and 5 back to betting.
        // RIGHT then sets the bet to 10, and -6 followed by -7 saves and exits. Those values are
        // expected back after the restart.
        press(Canvas.KEY_STAR, key(Canvas.FIRE), key(Canvas.FIRE));
        waitFor(() -> this.poker.screenState == 2);
        press(key(Canvas.RIGHT), -6, -7);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Game));
        restart();
        assertEquals(2, this.poker.level);
        assertEquals(10, this.poker.bet);
        assertEquals(50, this.poker.credits);
    }

    @Test
    public void noCreditsEndTheGameAndFireRestartsTheBank() {
        play();
        // Losing the whole last 5 credits leads to screenState 8. FIRE there resets to 50 credits
        // and a bet of 5, then returns to the title.
        this.poker.credits = 5;
        deal();
        draw(new int[] {0, 14, 28, 42, 5});
        waitFor(() -> this.poker.screenState == 8);
        press(key(Canvas.FIRE));
        waitFor(() -> this.poker.screenState == 0);
        assertEquals(50, this.poker.credits);
        assertEquals(5, this.poker.bet);
    }

    @Test
    public void evaluateHandRanksEveryPayingHandAndNearMisses() {
        // The cases are: royal flush, straight flush, four of a kind, full house, flush, straight,
        // three of a kind, two pair, and a pair of rank 9 (jacks). The misses follow: a pair of
        // rank 8, four suited cards plus one off-suit, and ace-low 12, 0, 1, 2, 3, which still
        // counts as a straight (6).
        int[][] hands = {
            {8, 9, 10, 11, 12}, {0, 1, 2, 3, 4}, {5, 18, 31, 44, 0}, {5, 18, 31, 6, 19},
            {0, 3, 5, 7, 9}, {13, 1, 15, 3, 17}, {5, 18, 31, 6, 20}, {5, 18, 6, 19, 20},
            {9, 22, 0, 15, 30}, {8, 21, 0, 15, 30}, {0, 3, 5, 7, 22}, {12, 13, 14, 28, 42}
        };
        int[] ranks = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 6};
        for (int i = 0; i < hands.length; i++) {
            byte[] hand = new byte[5];
            for (int j = 0; j < 5; j++) hand[j] = (byte) hands[i][j];
            assertEquals("hand " + i, ranks[i], this.poker.evaluateHand(hand));
        }
    }

    @Test
    public void drawNeverRepeatsACard() {
        synchronized (this.clock) {
            // In each of 2000 rounds, four face-down cards are redrawn next to a kept card 51, and
            // all five must differ. Holding the Clock lock keeps the paint thread out while this
            // runs.
            for (int n = 0; n < 2000; n++) {
                for (int i = 0; i < 5; i++) {
                    this.poker.hand[i] = (byte) (i == 4 ? 51 : i);
                    this.poker.cardFaceDown[i] = i < 4;
                }
                this.poker.dealHand(false);
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < i; j++) assertNotEquals(this.poker.hand[i], this.poker.hand[j]);
                }
            }
        }
    }
}
