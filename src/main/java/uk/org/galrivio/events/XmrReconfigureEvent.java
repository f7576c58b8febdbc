package uk.org.galrivio.events;

public class XmrReconfigureEvent {
    private final boolean heartBeatTimeout;

    public XmrReconfigureEvent() {
        this(false);
    }

    public XmrReconfigureEvent(boolean heartBeatTimeout) {
        this.heartBeatTimeout = heartBeatTimeout;
    }

    public boolean isHeartBeatTimeout() {
        return heartBeatTimeout;
    }
}
