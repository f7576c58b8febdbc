package uk.org.galrivio.events;

import org.joda.time.DateTime;

public class ScheduleCheckEvent {
    private final DateTime time = DateTime.now();

    public DateTime getTime() {
        return time;
    }
}
