package uk.org.galrivio.events;

public class CommandEvent {
    public final String code;

    public CommandEvent(String code) {
        this.code = code;
    }
}
