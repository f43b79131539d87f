/**
 * Holds text line metrics and a cheat flag that the tests switch.
 */
public final class Layout {
    public static final int lineHeight = 11;
    public static final int lineSpacing = 3;
    public static boolean cheatEnabled = false;
}
