package uk.org.galrivio.connectivity;

import android.content.Context;

import okhttp3.Request;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsClient;

public class XmdsAvailability {

    /**
     * True when the CMS answers at all
     */
    public static boolean isAvailable(Context context) {
        try {
            XmdsClient.httpClient.newCall(new Request.Builder().url(AppSettings.get("cmsAddress", "")).build()).execute().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
