package uk.org.galrivio.events;

public class LayoutDeletedEvent {
    private final int layoutId;

    public LayoutDeletedEvent(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
