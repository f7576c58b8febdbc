package uk.org.galrivio.player;

import java.util.Objects;

public class ScheduleItem {
    public final String layoutFile;
    public final int layoutId;
    public final int eventId;
    public final String scheduleId;
    public final boolean overlay;
    public boolean running;

    public ScheduleItem(String layoutFile, int layoutId, int eventId, String scheduleId, boolean overlay) {
        this.layoutFile = layoutFile;
        this.layoutId = layoutId;
        this.eventId = eventId;
        this.scheduleId = scheduleId;
        this.overlay = overlay;
    }

    public static ScheduleItem createDefault() {
        return new ScheduleItem("0.xlf", 0, 0, "0", false);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ScheduleItem))
            return false;

        ScheduleItem item = (ScheduleItem) other;
        return layoutFile.equals(item.layoutFile) && layoutId == item.layoutId && eventId == item.eventId
                && scheduleId.equals(item.scheduleId) && overlay == item.overlay;
    }

    @Override
    public int hashCode() {
        return Objects.hash(layoutFile, layoutId, eventId, scheduleId, overlay);
    }
}
