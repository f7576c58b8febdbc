package uk.org.galrivio.events;

public class SubWidgetStartEvent {
    private final int eventId;
    private final int layoutId;
    private final String regionId;
    private final String widgetId;
    private final int sequence;

    public SubWidgetStartEvent(int eventId, int layoutId, String regionId, String widgetId, int sequence) {
        this.eventId = eventId;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.widgetId = widgetId;
        this.sequence = sequence;
    }

    public int getEventId() {
        return eventId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public int getSequence() {
        return sequence;
    }
}
