/*
 * Sets up the MIDlet and holds its shared state and helpers. On the first start it loads the
 * level, bet and credits from the "poker" record store, then the bitmap font and the text lines.
 * It then creates the Clock with its PokerCanvas, shows it and starts the loop thread. Static
 * helpers save the settings, read whole resources, look up text lines, draw or measure bitmap text
 * and give random numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends MIDlet {
    public static final String charset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static int currentLevel;
    public static int savedBet;
    public static int savedCredits;
    public static boolean pauseRequested;
    public static SpriteSheet font;
    public static int spaceWidth = 6;
    public static int letterSpacing = 0;
    public static String texts;
    public static Clock clock;
    public static Random randomSource = new Random();

    public void startApp() {
        // If a screen is already current, this is a resume rather than a first start, so the
        // running loop and game state are left as they are.
        if (Display.getDisplay(this).getCurrent() != null) return;
        loadSettings();
        font = SpriteSheet.fromResource("/font.hex", 0);
        texts = new String(loadResource("/texts.txt", false));
        clock = new Clock(this);
        clock.poker = new PokerCanvas();
        Display.getDisplay(this).setCurrent(clock);
        new Thread(clock).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        clock.running = false;
    }

    public static int getScreenWidth() {
        return clock.getWidth();
    }

    public static int getScreenHeight() {
        return clock.getHeight();
    }

    /**
     * The defaults 1, 5 and 50 stay in place when the store is empty. Otherwise record 1 gives
     * three ints in the order level, bet and credits, the same order saveSettings writes. Any
     * store or read error becomes a RuntimeException.
     */
    public static void loadSettings() {
        currentLevel = 1;
        savedBet = 5;
        savedCredits = 50;
        try {
            RecordStore store = RecordStore.openRecordStore("poker", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                currentLevel = in.readInt();
                savedBet = in.readInt();
                savedCredits = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentLevel);
            out.writeInt(savedBet);
            out.writeInt(savedCredits);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("poker", true);
            try {
                // The first save adds a record, which in a new store gets id 1. Later saves
                // overwrite record 1.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Copies the whole resource into a byte array in chunks of up to 1024 bytes. A missing
     * resource makes getResourceAsStream return null, and the failure is rethrown with the
     * resource name attached.
     */
    public static byte[] loadResource(String name, boolean flag) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /**
     * Returns line id of the text file, counting from 0. The loop skips id newline-terminated
     * lines. For "A\nB\nC" and id 1, start becomes 2 and end becomes 3, giving "B". The last line
     * needs no trailing newline.
     */
    public static String getText(int id) {
        int start = 0;
        for (int i = 0; i < id; i++) {
            start = texts.indexOf('\n', start) + 1;
        }
        int end = texts.indexOf('\n', start);
        return texts.substring(start, end < 0 ? texts.length() : end);
    }

    /**
     * Returns the drawn width in pixels. A null Graphics only measures. The x value 10000 means
     * "centre": the text is measured first and the start is set to half the free space. On a
     * 176-pixel screen with 60-pixel text, x = (176 - 60) >> 1 = 58.
     */
    public static int drawText(Graphics g, String text, int x, int y) {
        if (x == 10000) x = getScreenWidth() - drawText(null, text, 0, y) >> 1;
        int start = x;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                x += spaceWidth;
            } else {
                // Each glyph's frame is the character's position in charset, so '0' is frame 0 and
                // 'A' is frame 10. Each glyph advances x by the frame width plus letterSpacing.
                if (g != null) font.draw(g, charset.indexOf(text.charAt(i)), x, y);
                x += font.width + letterSpacing;
            }
        }
        return x - start;
    }

    /**
     * Returns a value from 0 to n - 1. nextInt throws if n is 0 or less.
     */
    public static int random(int n) {
        return randomSource.nextInt(n);
    }
}
