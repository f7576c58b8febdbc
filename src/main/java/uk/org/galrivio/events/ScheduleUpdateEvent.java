package uk.org.galrivio.events;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;

public class ScheduleUpdateEvent {
    public final String scheduleId;
    public final ArrayList<ScheduleItem> schedule;
    public final ArrayList<ScheduleItem> secondarySchedule;

    public ScheduleUpdateEvent(String scheduleId, ArrayList<ScheduleItem> schedule, ArrayList<ScheduleItem> secondarySchedule) {
        this.scheduleId = scheduleId;
        this.schedule = schedule;
        this.secondarySchedule = secondarySchedule;
    }
}
