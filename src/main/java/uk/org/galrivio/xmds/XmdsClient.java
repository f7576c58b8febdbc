/*
 * Wraps synchronous HTTP calls to the CMS on one shared OkHttpClient. get and post build the URL
 * from the cmsAddress setting, the path and a key query holding hardwareKey, then execute the
 * request and throw IOException for any unsuccessful status. The class also keeps the current
 * layout id in memory and reads the licence and screenshot settings.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The calls to the CMS at the cmsAddress setting, each with the display's hardwareKey
 */
public class XmdsClient {
    public static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Kept only in memory and starts as "0"; StatusUpdate and SessionLog report whatever was set
     * last.
     */
    private static String currentLayoutId = "0";

    public static void setCurrentLayoutId(String layoutId) {
        currentLayoutId = layoutId;
    }

    public static String getCurrentLayoutId() {
        return currentLayoutId;
    }

    public static boolean usesScreenshotIntent() {
        return AppSettings.is("screenShotRequestUseIntent");
    }

    public static String getLicenceType() {
        return AppSettings.get("licenceType", "");
    }

    /**
     * context is not used; the flag is stored as the text true or false.
     */
    public static void setLicensed(Context context, boolean licensed) {
        AppSettings.put("licensed", String.valueOf(licensed));
    }

    public static byte[] get(String path) throws IOException {
        return call(new Request.Builder().url(url(path)).build());
    }

    public static void post(String path, String type, byte[] body) throws IOException {
        call(new Request.Builder().url(url(path)).post(RequestBody.create(MediaType.get(type), body)).build());
    }

    private static String url(String path) {
        return AppSettings.get("cmsAddress", "") + path + "?key=" + AppSettings.get("hardwareKey", "");
    }

    private static byte[] call(Request request) throws IOException {
        // execute blocks, so callers must run off the main thread; try-with-resources closes the
        // response even when the status check throws.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException(request.url().encodedPath() + " answered " + response.code());
            return response.body().bytes();
        }
    }
}
