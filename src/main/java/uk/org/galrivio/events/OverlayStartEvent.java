package uk.org.galrivio.events;

import uk.org.galrivio.player.Layout;

public class OverlayStartEvent {
    public final Layout layout;

    public OverlayStartEvent(Layout layout) {
        this.layout = layout;
    }
}
