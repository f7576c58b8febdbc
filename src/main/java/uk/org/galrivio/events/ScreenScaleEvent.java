package uk.org.galrivio.events;

public class ScreenScaleEvent {
    private final int scale;
    private final String alignment;

    public ScreenScaleEvent(int scale, String alignment) {
        this.scale = scale;
        this.alignment = alignment;
    }

    public int getScale() {
        return scale;
    }

    public String getAlignment() {
        return alignment;
    }
}
