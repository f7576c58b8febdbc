package uk.org.galrivio.events;

import uk.org.galrivio.player.Layout;

public class OverlayEndEvent {
    public final Layout layout;

    public OverlayEndEvent(Layout layout) {
        this.layout = layout;
    }
}
