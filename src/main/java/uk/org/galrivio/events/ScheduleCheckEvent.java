package uk.org.galrivio.events;

public class ScheduleCheckEvent {
    private final org.a.a.n time = org.a.a.n.d();

    public org.a.a.n getTime() {
        return time;
    }
}
