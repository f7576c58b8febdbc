package uk.org.galrivio.events;

public class HeartBeatCheckEvent {
}
