package uk.org.galrivio.events;

public class NextLayoutEvent {
}
