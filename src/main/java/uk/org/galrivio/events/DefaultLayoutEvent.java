package uk.org.galrivio.events;

import uk.org.galrivio.player.ScheduleItem;

public class DefaultLayoutEvent {
    public final ScheduleItem scheduleItem;

    public DefaultLayoutEvent(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }
}
