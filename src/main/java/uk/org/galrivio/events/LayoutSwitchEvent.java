package uk.org.galrivio.events;

public class LayoutSwitchEvent {
    private final String key;
    private final int eventId;
    private final int layoutId;
    private final long time;

    public LayoutSwitchEvent(String key, int eventId, int layoutId, long time) {
        this.key = key;
        this.eventId = eventId;
        this.layoutId = layoutId;
        this.time = time;
    }

    public String getKey() {
        return key;
    }

    public int getEventId() {
        return eventId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public long getTime() {
        return time;
    }
}
