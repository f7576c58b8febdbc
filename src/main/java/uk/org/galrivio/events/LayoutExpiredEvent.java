package uk.org.galrivio.events;

import uk.org.galrivio.player.ScheduleItem;

public class LayoutExpiredEvent {
    private final ScheduleItem scheduleItem;
    private final boolean hidden;

    public LayoutExpiredEvent(ScheduleItem scheduleItem, boolean hidden) {
        this.scheduleItem = scheduleItem;
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getScheduleId() {
        return scheduleItem.scheduleId;
    }

    public int getLayoutId() {
        return scheduleItem.layoutId;
    }
}
