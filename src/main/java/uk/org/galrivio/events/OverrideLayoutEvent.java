package uk.org.galrivio.events;

public class OverrideLayoutEvent {
    public final int layoutId;
    public final String scheduleId;
    public final String action;
    public final int plays;
    public boolean inform;
    public int playCount;

    public OverrideLayoutEvent(int layoutId, String scheduleId, String action, int plays, boolean inform) {
        this.layoutId = layoutId;
        this.scheduleId = scheduleId;
        this.action = action;
        this.plays = plays;
        this.inform = inform;
    }

    public boolean isFinished() {
        return playCount >= plays;
    }
}
