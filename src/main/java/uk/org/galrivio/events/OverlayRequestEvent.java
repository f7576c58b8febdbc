package uk.org.galrivio.events;

public class OverlayRequestEvent {
    private final String key;
    private final boolean start;
    private final boolean complete;

    public OverlayRequestEvent(String key, boolean start, boolean complete) {
        this.key = key;
        this.start = start;
        this.complete = complete;
    }

    public String getKey() {
        return key;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isComplete() {
        return complete;
    }
}
