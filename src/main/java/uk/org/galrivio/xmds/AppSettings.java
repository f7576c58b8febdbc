/*
 * Gives static access to one private SharedPreferences file named settings, where every value is
 * kept as a string. refresh(context) must run before any other call, because preferences stays
 * null until then. store copies each key of a registration JSON object as text, and the typed
 * getters parse that text back.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The display settings: seeded on the device, then stored from each CMS registration
 */
public class AppSettings {
    private static SharedPreferences preferences;

    public static void refresh(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        // The default is turned into text so both paths go through parseInt; for example 9696
        // becomes "9696", then 9696 again. A stored non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(get(key, String.valueOf(defaultValue)));
    }

    public static boolean is(String key) {
        // Only the text true, in any letter case, counts as true; a missing key reads as false.
        return Boolean.parseBoolean(get(key, "false"));
    }

    public static void put(String key, String value) {
        // commit writes synchronously, so the value is saved before put returns.
        preferences.edit().putString(key, value).commit();
    }

    public static void store(JSONObject settings) {
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Numbers and booleans are stored as their text, and nested objects as JSON text that
            // getCommand later parses back.
            put(key, settings.opt(key).toString());
        }
    }

    public static int getScreenShotInterval() {
        return getInt("screenShotInterval", 0);
    }

    public static String getScreenShotIntent() {
        return get("screenShotIntent", "");
    }

    public static String getDisplayDimensions() {
        return get("displayDimensions", "");
    }

    public static boolean isSyncEnabled() {
        return is("syncEnabled");
    }

    public static boolean isXmrEnabled() {
        return is("xmrEnabled");
    }

    public static String getXmrAddress() {
        return get("xmrAddress", "");
    }

    public static String getXmrChannel() {
        return get("xmrChannel", "");
    }

    public static String getCommand(String code) {
        try {
            // commands holds a JSON object from code to command line; for example {"hi":"echo hi
            // there"} with code hi returns echo hi there.
            return new JSONObject(get("commands", "{}")).getString(code);
        } catch (JSONException e) {
            // An unknown code and unparsable commands text both surface as NoSuchElementException
            // carrying the code.
            throw new NoSuchElementException(code);
        }
    }

    public static String getWebServerHost() {
        return get("webServerHost", "127.0.0.1");
    }

    public static int getWebServerPort() {
        return getInt("webServerPort", 9696);
    }

    public static String getWebServerUrl() {
        return "http://" + getWebServerHost() + ":" + getWebServerPort() + "/";
    }
}
