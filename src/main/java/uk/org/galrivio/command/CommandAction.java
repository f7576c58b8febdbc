package uk.org.galrivio.command;

import android.content.Context;

import com.google.common.io.ByteStreams;

import uk.org.galrivio.reporting.LogMessage;
import uk.org.galrivio.xmds.LogSink;

/**
 * Runs a shell command and logs its exit code and output
 */
public class CommandAction implements Runnable {
    private final Context context;
    private final String command;

    public CommandAction(Context context, String command) {
        this.context = context;
        this.command = command;
    }

    @Override
    public void run() {
        String result;
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            String output = new String(ByteStreams.toByteArray(process.getInputStream()));
            result = "exit " + process.waitFor() + ": " + output.trim();
        } catch (Exception e) {
            result = "failed: " + e.getMessage();
        }
        LogSink.submit(new LogMessage(context, LogMessage.INFO, "XFA:CommandAction", command + " " + result));
    }
}
