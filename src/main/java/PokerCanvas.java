/*
 * Runs a single-screen jacks-or-better video poker table on a MIDP Graphics surface, with title,
 * table, pause paytable, level-complete, loading and game-over screens chosen by screenState.
 * handleKey moves focus, changes the bet and starts phases, and paint, called repeatedly, advances
 * the round through updateAnimation. paint then redraws only the cards and panels whose cached
 * values changed, unless redrawAll forces a full repaint. A round steps through numbered phases:
 * deal, hold, draw and scoring, then either a timed credit count-up or a double-up guess. Credits
 * can buy the next level, which is saved through Game, and an empty bank leads to a game-over
 * screen that restarts with a default bank.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PokerCanvas {
    public static final int tableHeight;
    public static final int tableLeft;
    public static final int tableTop;
    public static final String[] handNames;
    public static final int backgroundCount;
    // Per-level entry cost in hundreds of points
    public static final byte[] levelCosts;
    // Multiplier per hand rank returned by evaluateHand
    public static final int[] payouts;
    public static final int screenHeight;
    public static final int screenWidth = Game.getScreenWidth();
    // Rows of {phase, focus, input, next focus} driving focus movement between controls
    public static final byte[] focusTable;
    // Duration of the win count-up per hand rank, in milliseconds
    public static final long[] countUpDurations;
    // Rank bitmasks of every straight, the ace-low one first
    public static final short[] straightMasks;
    public SpriteSheet backdrop;
    /**
     * Kept across initGame calls so a level reload reuses it. advanceLevel clears it so that the
     * next initGame loads the new level's background.
     */
    public SpriteSheet tableBackdrop;
    public SpriteSheet cardSheet;
    /**
     * Milliseconds into the current 500 ms blink cycle. Focus marks and blinking panels show
     * during its first 250 ms.
     */
    public long animElapsed;
    public SpriteSheet dealButton;
    public SpriteSheet smallButton;
    public SpriteSheet buttonLabels;
    /**
     * True shows the card back. In the hold phase, face-down slots are the ones dealHand(false)
     * replaces.
     */
    public boolean[] cardFaceDown;
    public SpriteSheet rankImages;
    /**
     * Next slot for flipNextCard. Callers reset it to 0 before each flip sequence.
     */
    public int flipIndex;
    /**
     * Cards 0 to 51, where suit = card / 13 and rank = card % 13.
     */
    public byte[] hand;
    /**
     * Round state read by updateAnimation, drawTable and nextFocus. 0 is idle, 2 is hold, 5 is win
     * choice, 10 is double-up choice, and 14 and 15 hand off to level advance and game over.
     */
    public int phase;
    /**
     * Time in System.currentTimeMillis units before the current timed phase step may run.
     */
    public long phaseDeadline;
    public SpriteSheet levelImage;
    public String message;
    /**
     * Pixel widths of payouts[1..9], used to right-align the paytable column.
     */
    public int[] payoutWidths;
    public SpriteSheet focusMark;
    public int level = Game.currentLevel;
    public int bet;
    /**
     * Display-only values during the phase 13 count-up. credits itself changes only when the
     * count-up ends.
     */
    public int animWin;
    public int animCredits;
    /**
     * Credits needed to buy the next level, recomputed by initGame from levelCosts.
     */
    public int levelCost;
    public int credits;
    public int winAmount;
    public SpriteSheet digitSheet;
    /**
     * Last drawn card and suit per slot. drawTable repaints a card only when these differ.
     */
    public int[] lastCard;
    public int[] lastSuit;
    public boolean[] markFocused;
    /**
     * Per-slot cache of what drawPanel last drew, so an unchanged panel is skipped.
     */
    public boolean[] panelVisible;
    public int[] panelValue;
    public int[] panelIcon;
    /**
     * 0 title, 1 entering play, 2 playing, 3 paused, 4 level complete, 5 level image, 7 loading
     * text, 6 reload, 8 game over, 9 restart, all driven by paint and handleKey.
     */
    public int screenState;
    public boolean blinkState;
    /**
     * Clock delay saved on pause and put back by restoreScreen or saveGame.
     */
    public int savedDelay;
    public int lastPhase;
    /**
     * Card slot focus saved when moving down to the deal button, so that moving up returns to it.
     */
    public byte lastCardFocus;
    public boolean hintShown;
    public int savedScreen;
    public int lastFocus;
    public long lastTick;
    /**
     * Forces drawTable and drawPanel to repaint everything on the next paint, ignoring their
     * caches.
     */
    public boolean redrawAll = true;
    /**
     * Set when the backdrop changes, so the two-pixel strip in bufferImage is copied again from
     * the new background.
     */
    public boolean bufferDirty;
    /**
     * 1 bet panel, 2 deal or draw button, 3 collect, 4 double, 5 to 9 card slots, 10 credits panel
     * for buying a level, 0 none.
     */
    public byte focus;
    /**
     * Index into countUpDurations. It starts as the scored hand rank and falls toward 2 with each
     * double-up win.
     */
    public int payIndex;
    public String resumeText;
    public String gameOverText;
    public String titleText;
    public String startText;
    public String loadingText;
    public String footerText;
    public String saveExitText;
    public String subtitleText;
    public String levelCompleteText;
    /**
     * Set to 3 by saveGame and read by the host through getExitCode.
     */
    public int exitCode = 0;
    public SpriteSheet iconSheet;
    /**
     * Two-pixel-wide copy of the background, redrawn over the seam beside the first small button
     * in win phases.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int rowWidth;

    static {
        screenHeight = Game.getScreenHeight();
        backgroundCount = Clock.backgroundCount;
        handNames = new String[]{
            "ROYAL FLUSH",
            "STRAIGHT FLUSH",
            "FOUR OF A KIND",
            "FULLHOUSE",
            "FLUSH",
            "STRAIGHT",
            "THREE OF A KIND",
            "TWO PAIR",
            "JACKS OR BETTER"
        };
        // One text line per hand name; paintPaytable draws the rows from tableTop at this pitch.
        tableHeight = handNames.length * Layout.lineHeight;
        // Centers a 140-pixel-wide paytable; paintPaytable right-aligns each payout against the
        // same 140-pixel width.
        tableLeft = screenWidth - 140 >> 1;
        // Centers the table and one extra line of height vertically on the screen.
        tableTop = screenHeight - tableHeight - Layout.lineHeight >> 1;
        // Index 0 pays nothing, and index r pairs with handNames[r - 1]. For example, a bet of 10
        // on a flush (index 5) gives winAmount 100.
        payouts = new int[]{0, 250, 100, 50, 25, 10, 5, 4, 3, 1};
        // Indexed by payIndex. A count-up only follows a paying hand, so payIndex is at least 1
        // and the zero at index 0 never becomes the divisor in phase 13.
        countUpDurations = new long[]{0L, 5000L, 4000L, 3000L, 2000L, 1500L, 1000L, 1000L, 500L, 500L};
        // Bit r stands for rank r (card % 13). Each mask is five consecutive bits except the
        // first, which joins bit 12 with bits 0 to 3. evaluateHand also tests 0x1F00, ranks 8 to
        // 12, for a royal flush.
        straightMasks = new short[]{
            0x100F, 0x001F, 0x003E, 0x007C, 0x00F8, 0x01F0, 0x03E0, 0x07C0, 0x0F80, 0x1F00
        };
        // Each group of four bytes is {phase, focus, input, result}, with input 0 for up, 1 down,
        // 2 left and 3 right, as passed by handleKey. Results 11 and 12 are handled specially by
        // nextFocus. For example, in phase 0 with focus 2, DOWN matches {0,2,1,1} and moves focus
        // to the bet panel.
        focusTable = new byte[]{
            0, 1, 0, 2, 0, 2, 1, 1, 0, 10, 0, 1, 0, 1, 1, 10, 2, 2, 0, 12, 2, 5, 1, 11,
            2, 6, 1, 11, 2, 7, 1, 11, 2, 8, 1, 11, 2, 9, 1, 11, 2, 5, 3, 6, 2, 6, 3, 7,
            2, 7, 3, 8, 2, 8, 3, 9, 2, 9, 3, 5, 2, 5, 2, 9, 2, 6, 2, 5, 2, 7, 2, 6,
            2, 8, 2, 7, 2, 9, 2, 8, 10, 6, 3, 7, 10, 7, 3, 8, 10, 8, 3, 9, 10, 9, 3, 6,
            10, 6, 2, 9, 10, 7, 2, 6, 10, 8, 2, 7, 10, 9, 2, 8, 5, 3, 2, 4, 5, 4, 3, 3,
            0, 0, 0, 0
        };
        levelCosts = Game.loadResource("/k30.hex", false);
        // Zero means not yet measured; drawTable computes it on first use, after the card images
        // are loaded.
        rowWidth = 0;
    }

    /**
     * The arrays must exist before initGame, which writes cardFaceDown. Passing true loads the
     * saved bet and credits and opens the title screen.
     */
    public PokerCanvas() {
        hand = new byte[5];
        cardFaceDown = new boolean[5];
        lastSuit = new int[5];
        lastCard = new int[5];
        markFocused = new boolean[5];
        panelIcon = new int[3];
        panelValue = new int[3];
        panelVisible = new boolean[3];
        initGame(true);
    }

    public final boolean isUnused(byte card, int count) {
        // Checks only the first count slots, so a count of 0 always reports the card as unused.
        for (int i = 0; i < count; i++) {
            if (this.hand[i] == card) return false;
        }
        return true;
    }

    public final void endRound() {
        // Clamps the bet so that the next deal cannot charge more than the bank. An empty bank
        // goes to phase 15, which updateAnimation turns into resetBank and the game-over screen.
        if (this.bet > this.credits) this.bet = this.credits;
        if (this.credits == 0) {
            this.phase = 15;
            this.focus = 0;
        } else {
            this.phase = 0;
            this.focus = 2;
        }
    }

    public final boolean isStraightMask(int mask) {
        // Needs exact equality, so any rank mask with fewer than five bits set, such as one from a
        // hand holding a pair, never matches.
        for (int i = 0; i < straightMasks.length; i++) {
            if (mask == straightMasks[i]) return true;
        }
        return false;
    }

    // Returns the index into payouts of the best hand, 0 when nothing pays
    public final int evaluateHand(byte[] cards) {
        // Builds a rank bitmask and card count per suit, plus a count per rank, then tests hands
        // from strongest down, so the first match wins. For example, ranks {11,11,11,2,2} set
        // threeOfAKind and one pair, so the method returns 4 (FULLHOUSE, payout 50).
        short[] suitMasks = new short[4];
        byte[] suitCounts = new byte[4];
        byte[] rankCounts = new byte[13];
        int pairs = 0;
        int threeOfAKind = 0;
        int highPair = 0;
        for (int i = 0; i < 5; i++) {
            byte card = cards[i];
            int suit = card / 13;
            int rank = card % 13;
            rankCounts[rank]++;
            suitMasks[suit] |= 1 << rank;
            suitCounts[suit]++;
        }
        for (int i = 0; i < 4; i++) {
            // A single suit's mask can only equal a five-bit straight mask when all five cards
            // share that suit and run in sequence.
            if (isStraightMask(suitMasks[i])) {
                if (suitMasks[i] == 0x1F00) return 1;
                return 2;
            }
        }
        for (int i = 0; i < 13; i++) {
            if (rankCounts[i] == 2) {
                pairs++;
                // Ranks 9 to 12 are the four highest, the only pairs that pay on their own at
                // index 9.
                if (i > 8) highPair = 1;
            }
            if (rankCounts[i] == 3) threeOfAKind = 1;
            // Four of a kind returns at once, before the remaining ranks are counted.
            if (rankCounts[i] == 4) return 3;
        }
        if (threeOfAKind != 0 && pairs > 0) return 4;
        for (int i = 0; i < 4; i++) {
            if (suitCounts[i] == 5) return 5;
        }
        // ORing the suits drops suit. Duplicate ranks collapse into fewer bits, so only five
        // distinct consecutive ranks pass.
        if (isStraightMask(suitMasks[0] | suitMasks[1] | suitMasks[2] | suitMasks[3])) return 6;
        if (threeOfAKind != 0) return 7;
        if (pairs == 2) return 8;
        if (highPair != 0) return 9;
        return 0;
    }

    public static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    // Flips the next card once the deadline has passed; true when all five are done
    public final boolean flipNextCard(long now, boolean reveal) {
        // Only the card in the target state is delayed. When the slot actually changes, the next
        // flip waits 200 ms; a slot already in the wanted state costs no delay, and the next call
        // moves on at once. Callers stop calling once this returns true.
        if (now > this.phaseDeadline) {
            if (this.cardFaceDown[this.flipIndex] == reveal) this.phaseDeadline = now + 200;
            this.cardFaceDown[this.flipIndex] = !reveal;
            this.flipIndex++;
        }
        return this.flipIndex == 5;
    }

    public final void resetBank() {
        // Writes the default bank to Game and saves it, then shows game over. initGame(true) picks
        // these values up after FIRE leads through state 9.
        Game.savedBet = 5;
        Game.savedCredits = 50;
        Game.saveSettings();
        this.screenState = 8;
    }

    public final void restoreScreen() {
        // Undoes pauseGame by putting back the delay and screen saved there, with a full repaint
        // because the paytable covered the table.
        Clock.setDelay(this.savedDelay);
        this.screenState = this.savedScreen;
        requestRedraw();
    }

    public final void updateAnimation() {
        // Called once per paint while screenState is 2. Each case takes one step and returns, and
        // timed steps wait for phaseDeadline.
        long now = System.currentTimeMillis();
        switch (this.phase) {
            case 1:
                // Turns every card face down, deals five fresh cards, then starts phase 16 to
                // reveal them one by one.
                if (flipNextCard(now, false)) {
                    dealHand(true);
                    this.phase = 16;
                    this.focus = 0;
                    this.flipIndex = 0;
                    this.phaseDeadline = now + 200;
                }
                return;
            case 3:
                // Replaces only the face-down slots, then phase 17 reveals them and scores the
                // hand.
                dealHand(false);
                this.phase = 17;
                this.focus = 0;
                this.flipIndex = 0;
                this.phaseDeadline = now + 200;
                return;
            case 6:
                // Collect pressed: waits 1000 ms, through phase 12, before the count-up starts.
                this.phase = 12;
                this.phaseDeadline = now + 1000;
                return;
            case 7:
                // Double-up: turns the cards face down, then phase 8 deals a new hand with the
                // first card shown, and phase 9 opens the choice in phase 10 with focus on the
                // second card.
                if (flipNextCard(now, false)) {
                    this.phase = 8;
                    this.phaseDeadline = now + 400;
                }
                return;
            case 8:
                if (now > this.phaseDeadline) {
                    dealHand(true);
                    this.cardFaceDown[0] = false;
                    this.phase = 9;
                    this.phaseDeadline = now + 400;
                }
                return;
            case 9:
                if (now > this.phaseDeadline) {
                    this.phase = 10;
                    this.message = null;
                    this.redrawAll = true;
                    this.focus = 6;
                }
                return;
            case 11:
                // Double up: the chosen card must not rank below the first card
                if (this.hand[0] % 13 > this.hand[this.focus - 5] % 13) {
                    endRound();
                } else {
                    // A tie counts as a win. A win doubles winAmount and lowers payIndex, which
                    // lengthens the count-up, for example from 1500 ms at index 5 to 2000 ms at
                    // index 4, but never below index 2.
                    if (this.payIndex > 2) this.payIndex--;
                    this.winAmount <<= 1;
                    this.phase = 5;
                    this.focus = 3;
                }
                return;
            case 12:
                if (now > this.phaseDeadline) {
                    this.phase = 13;
                    // The count-up lasts longer for rarer hands and for doubled wins.
                    this.phaseDeadline = now + countUpDurations[this.payIndex];
                    this.animWin = this.winAmount;
                    this.animCredits = this.credits;
                }
                return;
            case 13:
                if (now > this.phaseDeadline) {
                    this.credits += this.winAmount;
                    this.phase = 0;
                    this.focus = 2;
                    this.message = null;
                    this.redrawAll = true;
                } else {
                    // The uncounted share of the win falls linearly to zero. For example,
                    // winAmount 100 over 2000 ms with 500 ms left gives 500 * 100 / 2000 = 25
                    // still shown as the win, and credits + 75 shown as the bank.
                    int remaining = (int)((this.phaseDeadline - now) * this.winAmount / countUpDurations[this.payIndex]);
                    this.animWin = remaining;
                    this.animCredits = this.credits + this.winAmount - remaining;
                }
                return;
            case 14:
                advanceLevel();
                return;
            case 15:
                resetBank();
                return;
            case 16:
                if (flipNextCard(now, true)) {
                    this.phase = 2;
                    this.focus = 5;
                }
                return;
            case 17:
                if (flipNextCard(now, true)) {
                    // handRank indexes payouts directly, and handNames one lower, because index 0
                    // means no paying hand.
                    int handRank = evaluateHand(this.hand);
                    int payout = payouts[handRank];
                    if (payout > 0) {
                        this.message = handNames[handRank - 1];
                        this.winAmount = payout * this.bet;
                        this.payIndex = handRank;
                        this.phase = 5;
                        this.focus = 3;
                    } else {
                        endRound();
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * In the hold phase, this toggles whether the slot is kept or replaced. In phase 10, it turns
     * over the guessed card and moves to phase 11, which compares it on the next update.
     */
    public final void turnCard(int card) {
        this.cardFaceDown[card] = !this.cardFaceDown[card];
        if (this.phase == 10) this.phase = 11;
    }

    public final void saveGame() {
        // A broken bank is saved as the default bet of 5 and 50 credits, so the next start is
        // playable.
        Clock.setDelay(this.savedDelay);
        if (this.bet > this.credits) this.bet = this.credits;
        if (this.credits > 0) {
            Game.savedBet = this.bet;
            Game.savedCredits = this.credits;
        } else {
            Game.savedBet = 5;
            Game.savedCredits = 50;
        }
        Game.saveSettings();
        this.exitCode = 3;
    }

    public final void initGame(boolean fromStart) {
        // true comes from construction or restart and reads the saved bank. false follows a level
        // change and keeps the current bank but lands on the table with the bet panel focused.
        if (fromStart) {
            this.screenState = 0;
            this.focus = 0;
            this.bet = Game.savedBet;
            this.credits = Game.savedCredits;
        } else {
            this.screenState = 2;
            this.focus = 1;
        }
        this.phase = 0;
        if (this.credits == 0) {
            this.phase = 15;
            this.focus = 0;
        }
        // The byte is read as unsigned and scaled by 100, so a stored 3 costs 300 credits. Levels
        // past the end of the table reuse its last entry.
        this.levelCost = (levelCosts[Math.min(this.level - 1, levelCosts.length - 1)] & 255) * 100;
        this.blinkState = true;
        this.redrawAll = true;
        this.message = null;
        this.levelImage = null;
        this.backdrop = null;
        System.gc();
        this.lastTick = 0L;
        this.lastFocus = 0;
        this.hintShown = false;
        for (int i = 0; i < 5; i++) {
            this.cardFaceDown[i] = true;
        }
        // Background indexes cycle through 1 to backgroundCount as the level rises.
        if (this.tableBackdrop == null) this.tableBackdrop = new SpriteSheet(320, 1 + (this.level - 1) % backgroundCount);
        this.backdrop = this.tableBackdrop;
        this.bufferDirty = true;
        // Sprite sheets load once per canvas and are kept across levels.
        if (this.cardSheet == null) {
            this.rankImages = SpriteSheet.fromResource("/k20.hex", 0);
            this.digitSheet = SpriteSheet.fromResource("/k22.hex", 64);
            this.iconSheet = SpriteSheet.fromResource("/k23.hex", 64);
            this.focusMark = SpriteSheet.fromResource("/k21.hex", 0);
            this.dealButton = SpriteSheet.fromResource("/k24.hex", 0);
            this.smallButton = SpriteSheet.fromResource("/k27.hex", 0);
            this.cardSheet = SpriteSheet.fromResource("/k26.hex", 0);
            this.buttonLabels = SpriteSheet.fromResource("/k25.hex", 64);
        }
        if (bufferImage == null) {
            // Matches the small button's height so that the strip covers the full button seam.
            bufferImage = Image.createImage(2, this.smallButton.height);
            bufferGraphics = bufferImage.getGraphics();
        }
        if (this.payoutWidths == null) {
            this.payoutWidths = new int[handNames.length];
            for (int i = 0; i < handNames.length; i++) {
                // Game.drawText with a null Graphics is used here only for the width it returns.
                this.payoutWidths[i] = Game.drawText(null, "" + payouts[i + 1], 0, 0);
            }
        }
        if (this.footerText == null) {
            this.loadingText = Game.getText(9);
            this.resumeText = Game.getText(0);
            this.saveExitText = Game.getText(14);
            this.footerText = Game.getText(6);
        }
        if (this.titleText == null) {
            this.startText = Game.getText(5);
            this.levelCompleteText = Game.getText(7);
            this.gameOverText = Game.getText(8);
            this.subtitleText = Game.getText(11);
            this.titleText = Game.getText(10);
        }
        Clock.setDelay(5);
    }

    public final void handleKey(int keyCode, int action) {
        // The left soft key resumes from pause, and otherwise opens the pause screen. Both soft
        // keys are ignored on the level-complete and level-image screens.
        if (isLeftSoftKey(keyCode)) {
            if (this.screenState == 4 || this.screenState == 5) return;
            if (this.screenState == 3) {
                restoreScreen();
                return;
            }
            pauseGame(true);
            return;
        } else if (isRightSoftKey(keyCode)) {
            // The right soft key saves and exits from pause, and otherwise also pauses.
            if (this.screenState == 4 || this.screenState == 5) return;
            if (this.screenState == 3) {
                saveGame();
                return;
            }
            pauseGame(false);
            return;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                // With Layout.cheatEnabled set, this grants exactly the level cost and advances a
                // level at once.
                if (Layout.cheatEnabled) {
                    this.credits += this.levelCost;
                    advanceLevel();
                }
                return;
            default:
                switch (action) {
                    case Canvas.UP:
                        // Directions map to nextFocus inputs 0 to 3. Left and right instead change
                        // the bet while the bet panel is focused.
                        this.focus = nextFocus(0);
                        return;
                    case Canvas.LEFT:
                        if (this.focus == 1) {
                            // The bet moves in steps of 5 and stays at least 5. Raising it stops
                            // once it reaches the bank or 50.
                            if (this.screenState == 2 && this.bet > 5) this.bet -= 5;
                        } else {
                            this.focus = nextFocus(2);
                        }
                        return;
                    case Canvas.RIGHT:
                        if (this.focus == 1) {
                            if (this.screenState == 2 && this.bet < this.credits && this.bet < 50) this.bet += 5;
                        } else {
                            this.focus = nextFocus(3);
                        }
                        return;
                    case Canvas.DOWN:
                        this.focus = nextFocus(1);
                        return;
                    case Canvas.FIRE:
                        switch (this.screenState) {
                            case 0:
                                this.screenState = 1;
                                return;
                            case 1:
                            case 3:
                            case 6:
                            case 7:
                            default:
                                return;
                            case 2:
                                switch (this.focus) {
                                    case 1:
                                    default:
                                        return;
                                    case 2:
                                        // The deal button acts as the draw button during the hold
                                        // phase.
                                        if (this.phase == 2) {
                                            this.phase = 3;
                                            return;
                                        }
                                        // The bet is charged when the deal starts, and a win later
                                        // adds payout times bet.
                                        this.credits -= this.bet;
                                        this.flipIndex = 0;
                                        this.phaseDeadline = System.currentTimeMillis() + 200;
                                        this.focus = 0;
                                        this.phase = 1;
                                        return;
                                    case 3:
                                        this.focus = 0;
                                        this.phase = 6;
                                        return;
                                    case 4:
                                        this.flipIndex = 0;
                                        this.phaseDeadline = System.currentTimeMillis() + 200;
                                        this.focus = 0;
                                        this.phase = 7;
                                        return;
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        turnCard(this.focus - 5);
                                        return;
                                    case 10:
                                        // Buying a level needs credits of at least levelCost.
                                        // Otherwise only the message appears.
                                        if (this.levelCost > this.credits) this.message = "NOT ENOUGH";
                                        else {
                                            this.focus = 0;
                                            this.phase = 14;
                                        }
                                        return;
                                }
                            case 4:
                                this.levelImage = null;
                                System.gc();
                                // The level was already raised by advanceLevel, so level - 2 picks
                                // the background of the level just completed.
                                this.levelImage = SpriteSheet.fromIndex(1 + (this.level - 2) % backgroundCount, 64);
                                this.screenState = 5;
                                return;
                            case 5:
                                this.screenState = 7;
                                return;
                            case 8:
                                this.screenState = 9;
                                return;
                        }
                }
        }
    }

    public final boolean isLeftSoftKey(int keyCode) {
        return keyCode == -6;
    }

    public final boolean isRightSoftKey(int keyCode) {
        return keyCode == -7;
    }

    public final void ignoreKey(int keyCode, int action) {
        if (!isLeftSoftKey(keyCode) && isRightSoftKey(keyCode)) {}
    }

    public final void paint(Graphics g) {
        if (this.screenState == 7) {
            // Draws the loading text once, then state 6 runs initGame(false) on the next paint
            // while that text stays on screen.
            this.levelImage.draw(g, 0, 0, 0);
            Game.drawText(g, this.loadingText, 10000, (screenHeight - Game.font.height >> 1) - (Layout.lineHeight >> 1));
            this.screenState = 6;
            return;
        }
        if (this.screenState != 6) {
            if (this.screenState == 5) {
                this.levelImage.draw(g, 0, 0, 0);
            } else {
                drawTable(g);
            }
        }
        switch (this.screenState) {
            case 0:
                Clock.setDelay(200);
                drawTitle(g, this.titleText, this.subtitleText, false);
                this.blinkState = !this.blinkState;
                requestRedraw();
                return;
            case 1:
                Clock.setDelay(5);
                Game.pauseRequested = false;
                this.screenState = 2;
                requestRedraw();
                this.focus = 1;
                return;
            case 2:
                // The round only advances while the table is showing, so pausing freezes every
                // timed phase.
                updateAnimation();
                if (Game.pauseRequested) {
                    Game.pauseRequested = false;
                    this.savedScreen = this.screenState;
                    this.savedDelay = Clock.getDelay();
                    this.screenState = 3;
                    return;
                }
                return;
            case 3:
                Clock.setDelay(200);
                if (Game.pauseRequested) Game.pauseRequested = false;
                if (this.blinkState) {
                    Game.drawText(g, this.resumeText, 1, screenHeight - Layout.lineHeight - 1);
                    Game.drawText(g, this.saveExitText, screenWidth - Game.drawText(null, this.saveExitText, 0, 0) - 1, screenHeight - Layout.lineHeight - 1);
                }
                this.blinkState = !this.blinkState;
                requestRedraw();
                return;
            case 4:
                Clock.setDelay(200);
                drawTitle(g, this.levelCompleteText, null, false);
                this.blinkState = !this.blinkState;
                requestRedraw();
                return;
            case 5:
                // The level image screen does not request a redraw, so it is repainted only when
                // something else asks.
                drawTitle(g, "", null, true);
                this.blinkState = !this.blinkState;
                return;
            case 6:
                initGame(false);
                return;
            case 8:
                Clock.setDelay(200);
                drawTitle(g, this.gameOverText, null, false);
                this.blinkState = !this.blinkState;
                requestRedraw();
                return;
            case 9:
                initGame(true);
                return;
            case 7:
            default:
                return;
        }
    }

    public final void drawTable(Graphics g) {
        // The pause screen shows the paytable in place of the table.
        if (this.screenState != 3) {
            if (this.redrawAll) {
                this.backdrop.draw(g, 0, 0, 0);
            }
            long now = System.currentTimeMillis();
            // Five card widths plus four 2-pixel gaps.
            if (rowWidth == 0) rowWidth = this.rankImages.width * 5 + 8;
            int left = screenWidth - rowWidth >> 1;
            int cardX = left;
            int rowY = screenHeight - (this.rankImages.height + this.focusMark.height + this.dealButton.height + 54 + 12 + 2) >> 1;
            rowY += 4;
            if (this.lastTick == 0L) this.lastTick = now;
            // The blink cycle restarts every 500 ms, and also whenever phase or focus changes, so
            // a newly focused control shows at once.
            if (this.animElapsed >= 500L || this.lastPhase != this.phase || this.lastFocus != this.focus) {
                this.animElapsed = 0L;
                this.lastPhase = this.phase;
                this.lastFocus = this.focus;
            }
            this.animElapsed += now - this.lastTick;
            this.lastTick = now;
            boolean blinkOn = this.animElapsed < 250L;
            if (this.message != null) {
                Game.spaceWidth = 4;
                Game.letterSpacing = -1;
                Game.drawText(g, this.message, 10000, rowY - Layout.lineHeight - 1);
                Game.spaceWidth = 6;
                Game.letterSpacing = 0;
            }
            // Slot 0 shows levelCost and blinks only when idle and affordable.
            drawPanel(g, cardX, rowY, 0, this.levelCost, this.phase != 0 || this.levelCost > this.credits || blinkOn, 0);
            rowY += 21;
            for (int card = 0; card < 5; card++) {
                // Frame 4 of cardSheet is the back, and frames 0 to 3 are the suits.
                int suit = this.cardFaceDown[card] ? 4 : this.hand[card] / 13;
                boolean focused = this.focus == 5 + card && blinkOn;
                if (this.redrawAll || this.lastSuit[card] != suit || this.lastCard[card] != this.hand[card]) {
                    this.lastSuit[card] = suit;
                    this.lastCard[card] = this.hand[card];
                    this.cardSheet.draw(g, suit, cardX, rowY);
                    if (suit < 4) {
                        this.rankImages.draw(g, this.hand[card], cardX, rowY);
                    }
                }
                if (this.redrawAll || this.markFocused[card] != focused) {
                    this.markFocused[card] = focused;
                    this.focusMark.draw(g, focused ? 0 : 1, cardX, rowY + this.rankImages.height + 2);
                }
                cardX += this.rankImages.width + 2;
            }
            int buttonX = left;
            int buttonY = rowY + (this.rankImages.height + this.focusMark.height + 3 + 2);
            if (this.bufferDirty) {
                this.bufferDirty = false;
                // Copies the background so that the strip's origin sits one pixel left of the
                // first small button's right edge.
                this.backdrop.draw(bufferGraphics, 0, -buttonX - this.smallButton.width + 1, -buttonY);
            }
            boolean dealFocused = this.focus == 2 && blinkOn;
            boolean doubleFocused = this.focus == 4 && blinkOn;
            boolean collectFocused = this.focus == 3 && blinkOn;
            boolean winButtons = false;
            // The phases after a paying hand show double and collect buttons in place of the
            // single deal button.
            if (this.phase == 5 || this.phase == 6 || this.phase == 7 || this.phase == 8 || this.phase == 9 || this.phase == 10 || this.phase == 13 || this.phase == 12) {
                winButtons = true;
                g.drawImage(bufferImage, buttonX + this.smallButton.width - 1, buttonY, Graphics.TOP | Graphics.LEFT);
                this.smallButton.draw(g, doubleFocused ? 1 : 0, buttonX, buttonY);
                this.buttonLabels.draw(g, doubleFocused ? 5 : 4, buttonX + (this.smallButton.width - this.buttonLabels.width >> 1), buttonY);
                int collectX = buttonX + (this.smallButton.width + 2 - 1);
                this.smallButton.draw(g, collectFocused ? 1 : 0, collectX, buttonY);
                this.buttonLabels.draw(g, collectFocused ? 3 : 2, collectX + (this.smallButton.width - this.buttonLabels.width >> 1), buttonY);
            } else {
                this.dealButton.draw(g, dealFocused ? 1 : 0, buttonX, buttonY);
                this.buttonLabels.draw(g, dealFocused ? 1 : 0, buttonX + (this.dealButton.width - this.buttonLabels.width >> 1), buttonY);
            }
            int panelX = left;
            int panelY = buttonY + (this.dealButton.height + 3);
            // Slot 1 shows the win in win phases, counting down during phase 13, and the bet
            // otherwise. It blinks while the bet panel is focused.
            drawPanel(g, panelX, panelY, winButtons ? 3 : 1, this.phase == 13 ? this.animWin : winButtons ? this.winAmount : this.bet, this.focus != 1 || blinkOn || this.screenState == 0, 1);
            panelY += 21;
            // Slot 2 shows the bank and blinks while focus 10, the level-buy control, is active.
            drawPanel(g, panelX, panelY, 2, this.phase == 13 ? this.animCredits : this.credits, this.focus != 10 || blinkOn, 2);
            this.redrawAll = false;
            return;
        }
        paintPaytable(g);
    }

    public final void paintPaytable(Graphics g) {
        // Repaints the full backdrop each time, with a grey band edged by black lines behind the
        // table.
        this.backdrop.draw(g, 0, 0, 0);
        g.setColor(0x606060);
        fillRect(g, 0, tableTop - 15, screenWidth, tableHeight + 30 - 2);
        g.setColor(0);
        fillRect(g, 0, tableTop - 15, screenWidth, 1);
        fillRect(g, 0, tableTop + tableHeight + 15 - 2, screenWidth, 1);
        for (int i = 0; i < handNames.length; i++) {
            Game.drawText(g, handNames[i], tableLeft, tableTop + i * Layout.lineHeight);
        }
        for (int i = 0; i < handNames.length; i++) {
            Game.drawText(g, payouts[i + 1] + "", tableLeft + 140 - this.payoutWidths[i] - 1, tableTop + i * Layout.lineHeight);
        }
    }

    // Draws an icon and a nine-digit number; skipped when nothing in the slot changed
    public final void drawPanel(Graphics g, int x, int y, int icon, int value, boolean visible, int slot) {
        // A full redraw clears the slot and draws its shadow edges before the contents.
        if (this.redrawAll) {
            g.setColor(0);
            g.fillRect(x, y, rowWidth, 17);
            g.setColor(0x404040);
            g.fillRect(x + rowWidth, y + 1, 1, 17);
            g.fillRect(x + 1, y + 18 - 1, rowWidth - 1, 1);
        } else if (this.panelIcon[slot] == icon && this.panelValue[slot] == value && this.panelVisible[slot] == visible) return;
        this.panelIcon[slot] = icon;
        this.panelValue[slot] = value;
        this.panelVisible[slot] = visible;
        x += 2;
        y += 2;
        if (!visible) {
            // Hidden panels replace the icon with five blank cells.
            for (int i = 0; i < 5; i++) {
                this.digitSheet.draw(g, 10, x, y);
                x += this.digitSheet.width + 2;
            }
        } else {
            this.iconSheet.draw(g, icon, x, y);
            x += this.iconSheet.width;
        }
        int rest = value;
        boolean leading = true;
        // Always writes nine digit cells. Leading zeros become blank frame 10, but the ones digit
        // always shows, so 0 prints as 0. For example, 305 prints six blanks followed by 3, 0 and
        // 5.
        for (int divisor = 100000000; divisor > 0; divisor /= 10) {
            int digit = rest / divisor;
            if (digit > 0 || divisor == 1) leading = false;
            // Frame 10 is blank: used for leading zeros and hidden values
            int frame = visible && !(digit == 0 && leading) ? digit : 10;
            this.digitSheet.draw(g, frame, x, y);
            x += this.digitSheet.width + 2;
            rest -= digit * divisor;
        }
    }

    public final void drawTitle(Graphics g, String line1, String line2, boolean footerAtBottom) {
        // Without a second line, the spacing is halved, so line1 and the footer pack closer around
        // the center.
        int gap = (Layout.lineHeight + Layout.lineSpacing) / (line2 == null ? 2 : 1);
        int centerY = screenHeight - Layout.lineHeight >> 1;
        Game.drawText(g, line1, 10000, centerY - gap);
        if (line2 != null) {
            Game.drawText(g, line2, 10000, centerY);
        }
        if (this.blinkState) {
            int footerY = centerY + gap;
            // The footer blinks with blinkState and can be pinned to the bottom row.
            if (footerAtBottom) footerY = screenHeight - Layout.lineHeight - 1;
            Game.drawText(g, this.footerText, 10000, footerY);
        }
    }

    // Draws distinct cards for all slots, or only for the face-down ones
    public final void dealHand(boolean all) {
        // Retries random cards until each pick is unique, and only the loop counter advances on
        // success.
        int i = 0;
        while (i < 5) {
            if (all || this.cardFaceDown[i]) {
                byte card = (byte)Game.random(52);
                // A full deal checks only the slots already filled. A redraw checks all five, so a
                // new card differs from every held card and from the card it replaces.
                if (isUnused(card, all ? i : 5)) {
                    this.hand[i] = card;
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    public final void requestRedraw() {
        this.redrawAll = true;
    }

    public final void pauseGame(boolean fromLeftKey) {
        // Records the screen and delay that restoreScreen or saveGame later put back.
        this.savedScreen = this.screenState;
        this.savedDelay = Clock.getDelay();
        this.screenState = 3;
    }

    public final byte nextFocus(int input) {
        // Finds the first row matching the current phase, focus and input. Without a match, focus
        // stays put.
        for (int i = 0; i < focusTable.length; i += 4) {
            if (focusTable[i] == this.phase && focusTable[i + 1] == this.focus && focusTable[i + 2] == input) {
                byte result = focusTable[i + 3];
                switch (result) {
                    case 1:
                        // Result 1 focuses the bet panel, clearing any message and forcing a
                        // repaint.
                        this.message = null;
                        this.redrawAll = true;
                        return result;
                    case 11:
                        // Result 11 leaves a card for the deal button and remembers the card.
                        // Result 12 returns to that card.
                        this.lastCardFocus = this.focus;
                        return 2;
                    case 12:
                        return this.lastCardFocus;
                    default:
                        return result;
                }
            }
        }
        return this.focus;
    }

    public final int getExitCode() {
        return this.exitCode;
    }

    public final void advanceLevel() {
        // The new level is saved before the cost is paid. The bank deducted here is only saved
        // later, through saveGame.
        Game.currentLevel++;
        this.level++;
        Game.saveSettings();
        this.credits -= this.levelCost;
        if (this.bet > this.credits) this.bet = this.credits;
        this.screenState = 4;
        this.tableBackdrop = null;
    }
}
