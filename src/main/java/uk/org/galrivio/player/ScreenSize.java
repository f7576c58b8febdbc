package uk.org.galrivio.player;

/**
 * The unscaled display size, set when the DisplayManager starts
 */
public class ScreenSize {
    public static int width;
    public static int height;
}
