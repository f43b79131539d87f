// A sheet resource is two unsigned bytes, the frame width and height, then a PNG holding the frames side by side.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
    public int width;
    public int height;
    public Image image;

    public SpriteSheet(int flags, int index) {
        // Reads the sheet from /k<index>.hex.
        this(Game.loadResource("/k" + index + ".hex", false));
    }

    private SpriteSheet(byte[] data) {
        // Masked with 255 so sizes read as unsigned, 0 to 255.
        this.width = data[0] & 255;
        this.height = data[1] & 255;
        this.image = Image.createImage(data, 2, data.length - 2);
    }

    public static SpriteSheet fromResource(String name, int flags) {
        return new SpriteSheet(Game.loadResource(name, false));
    }

    public static SpriteSheet fromIndex(int index, int flags) {
        return new SpriteSheet(flags, index);
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        // Frame n starts n widths in. For example, frame 3 of 8-pixel frames is the region from x
        // 24 to 31.
        g.drawRegion(this.image, frame * this.width, 0, this.width, this.height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
