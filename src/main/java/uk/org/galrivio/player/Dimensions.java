package uk.org.galrivio.player;

public class Dimensions {
    public int left;
    public int top;
    public int width;
    public int height;

    public Dimensions(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public Dimensions(Dimensions other) {
        this(other.left, other.top, other.width, other.height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
