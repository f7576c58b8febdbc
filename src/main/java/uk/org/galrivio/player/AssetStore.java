package uk.org.galrivio.player;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import uk.org.galrivio.reporting.LogMessage;
import uk.org.galrivio.xmds.LogSink;

/**
 * The library folder: bundled assets and the files downloaded from the CMS
 */
public class AssetStore {
    private final Context context;

    private AssetStore(Context context) {
        this.context = context;
    }

    public static AssetStore getInstance(Context context) {
        return new AssetStore(context.getApplicationContext());
    }

    public static String getLibraryPath(Context context) {
        File library = new File(context.getFilesDir(), "library");
        library.mkdirs();
        return library.getPath();
    }

    public static File getFile(Context context, String name) {
        return new File(getLibraryPath(context), name);
    }

    public void copyAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            Files.copy(in, getFile(context, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LogSink.submit(new LogMessage(context, LogMessage.INFO, "XFA:AssetStore", "No asset " + name + ": " + e.getMessage()));
        }
    }

    public boolean isBundled(String name) throws IOException {
        return Arrays.asList(context.getAssets().list("")).contains(name);
    }

    /**
     * Delete the downloaded files, keeping the bundled ones
     */
    public void clearCache() {
        try {
            for (File file : new File(getLibraryPath(context)).listFiles()) {
                if (!isBundled(file.getName()))
                    file.delete();
            }
        } catch (IOException e) {
            LogSink.submit(new LogMessage(context, LogMessage.ERROR, "XFA:AssetStore", "Cannot clear the cache: " + e.getMessage()));
        }
    }
}
