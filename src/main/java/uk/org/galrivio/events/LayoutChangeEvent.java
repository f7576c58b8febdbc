package uk.org.galrivio.events;

public class LayoutChangeEvent {
    private final boolean scheduled;
    private final long time;

    public LayoutChangeEvent() {
        this(false);
    }

    public LayoutChangeEvent(boolean scheduled) {
        this(scheduled, 0);
    }

    public LayoutChangeEvent(boolean scheduled, long time) {
        this.scheduled = scheduled;
        this.time = time;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public long getTime() {
        return time;
    }
}
