package uk.org.galrivio.events;

public class ScheduledLayoutEvent {
    public final String layoutFile;
    public final int eventId;
    public final int layoutId;
    public final long runAt;

    public ScheduledLayoutEvent(String layoutFile, int eventId, int layoutId, long runAt) {
        this.layoutFile = layoutFile;
        this.eventId = eventId;
        this.layoutId = layoutId;
        this.runAt = runAt;
    }
}
