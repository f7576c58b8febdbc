package uk.org.galrivio.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalScreenshotEvent {
    private final String path;

    public ExternalScreenshotEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() throws FileNotFoundException {
        Bitmap bitmap = new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null)
            throw new FileNotFoundException("No image at " + path);
        return bitmap;
    }
}
