/*
 * Runs the game loop on its own thread. Each pass paints the PokerCanvas into the off-screen
 * buffer, flushes it and sleeps for the shared static delay. The loop ends when the canvas reports
 * exit code 3. Painting and key handling lock the same Clock object, so a key is never handled
 * halfway through a frame.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class Clock extends GameCanvas implements Runnable {
    public static final int backgroundCount = 2;
    public static int delay = 5;
    public Game game;
    public PokerCanvas poker;
    public volatile boolean running = true;

    public Clock(Game game) {
        super(false);
        this.game = game;
        setFullScreenMode(true);
    }

    public static void setDelay(int delay) {
        Clock.delay = delay;
    }

    public static int getDelay() {
        return delay;
    }

    public void run() {
        while (this.running) {
            synchronized (this) {
                this.poker.paint(getGraphics());
            }
            flushGraphics();
            // Exit code 3 stops this loop and tells the platform the MIDlet has finished.
            if (this.poker.getExitCode() == 3) {
                this.running = false;
                this.game.notifyDestroyed();
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        this.poker.handleKey(keyCode, getGameAction(keyCode));
    }

    /**
     * Another screen covering this canvas only raises a flag, and the game acts on it later.
     */
    protected void hideNotify() {
        Game.pauseRequested = true;
    }
}
