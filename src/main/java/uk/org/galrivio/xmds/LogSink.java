/*
 * Shares one single-thread executor across the process, so submitted log lines and uploads run one
 * at a time, in submission order, off the caller's thread.
 */
package uk.org.galrivio.xmds;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs what is submitted in order, on one background thread
 */
public class LogSink {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void submit(Runnable task) {
        executor.execute(task);
    }
}
