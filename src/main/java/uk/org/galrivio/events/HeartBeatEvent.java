package uk.org.galrivio.events;

public class HeartBeatEvent {
    public final int interval;

    public HeartBeatEvent(int interval) {
        this.interval = interval;
    }
}
