/*
 * Keeps the licence as a file: checkRemote fetches /licence and writes the response body to a
 * licence file in the app's files directory, and checkLocal only tests whether that file exists.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * Asks the licence server; only a licence it granted is kept for the local check
 */
public class LicenceChecker {

    public static boolean checkRemote(Context context) throws IOException {
        // XmdsClient.get throws on any unsuccessful answer, so the file is written and true
        // returned only after a successful response; failures reach the caller as IOException.
        Files.write(XmdsClient.get("/licence"), licenceFile(context));
        return true;
    }

    public static boolean checkLocal(Context context) {
        return licenceFile(context).exists();
    }

    private static File licenceFile(Context context) {
        return new File(context.getFilesDir(), "licence");
    }
}
