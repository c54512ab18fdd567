package net.zalvodex.easyftp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.zalvodex.easyftp.Constants.ToggleCodes.ToggleModes;
import net.zalvodex.easyftp.Constants.ToggleCodes.ToggleStates;
import net.zalvodex.easyftp.Constants.Flags.FlagValues;

/**
 * Persist settings in SharedPreferences.
 */
public class SettingsStore {

    /**
     * Every setter here uses commit(), which writes synchronously on the calling thread. The
     * returned success flag is ignored.
     */
    public static void setPasswordRequired(boolean isRequired, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("password_required", isRequired);
        edit.commit();
    }

    public static boolean isPasswordRequired(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getBoolean("password_required", false);
    }

    /**
     * Save settings to storage. Just a convenience method for storing
     * configuration settings.
     * 
     * @param settings
     *            JSONObject of settings to store
     * @param context
     *            Commonly the application context object to get the shared
     *            preferences file.
     */
    public static void saveSettings(JsonObject settings, Context context) {
        // All JSON settings live in one string under "settings". Each put* call reloads, changes
        // and rewrites the whole object. Updates must not be interleaved, or one write replaces
        // another.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("settings", settings.toString());
        edit.commit();
    }

    /**
     * Load the settings from storage.
     * 
     * @param context
     *            Commonly the application context object to get the shared
     *            preferences file.
     * @return JSONObject of settings
     */
    public static JsonObject loadSettings(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String settings = mPrefs.getString("settings", "");
        // An empty string means nothing was saved yet, so an empty object is returned.
        if (settings.equals(""))
            settings = "{}";

        // A stored value that is not a JSON object makes parsing throw.
        return new JsonParser().parse(settings).getAsJsonObject();
    }

    /**
     * Helper method to store stuff in a more hierarchical fashion.
     * 
     * @param name
     *            Name (hash map key) of the object.
     * @param values
     *            Object of values.
     * @param context
     *            Commonly the application context object to get the shared
     *            preferences file.
     */
    public static void putSettingsObject(String name, JsonObject values, Context context) {
        JsonObject settings = loadSettings(context);
        // add replaces any value already stored under name.
        settings.add(name, values);
        saveSettings(settings, context);
    }

    /**
     * Helper method to retrieve stuff in a more hierarchical fashion.
     * 
     * @param name
     *            Name (hash map key) of the object.
     * @param context
     *            Commonly the application context object to get the shared
     *            preferences file.
     * @return Object of settings for named hash map key.
     */
    public static JsonObject getSettingsObject(String name, Context context) {
        JsonObject settings = loadSettings(context);
        if (settings.has(name)) {
            // Object and integer keys share one namespace. A name written by putSettingsInt makes
            // getAsJsonObject throw here.
            return settings.get(name).getAsJsonObject();
        } else {
            // A new empty object is returned on each call. Changes to it are not persisted until
            // they are passed to putSettingsObject.
            return new JsonParser().parse("{}").getAsJsonObject();
        }
    }

    /**
     * Helper method to store integer pairs.
     * 
     * @param name
     *            Name (hash map key) of the integer.
     * @param value
     *            Integer value.
     * @param context
     *            Commonly the application context object to get the shared
     *            preferences file.
     */
    public static void putSettingsInt(String name, int value, Context context) {
        JsonObject settings = loadSettings(context);
        settings.addProperty(name, value);
        saveSettings(settings, context);
    }

    /**
     * Helper method to retrieve integer pairs.
     * 
     * @param name
     *            Name (hash map key) of the integer.
     * @param context
     *            Commonly the application context object to get the shared
     *            preferences file.
     * @return Integer value of pair.
     */
    public static int getSettingsInt(String name, Context context) {
        JsonObject settings = loadSettings(context);

        if (settings.has(name)) {
            // Once a key is stored, its value wins over the defaults below. A non-numeric value
            // makes getAsInt throw.
            return settings.get(name).getAsInt();
        } else {
            // Defaults apply only while the key is absent: 500, 1 and 0 for these names, and 0 for
            // any other name.
            if (name.equals("cfg_cache_size")) {
                return 500;
            }
            if (name.equals("cfg_cache_thumbnails")) {
                return 1;
            }
            if (name.equals("cfg_transfer_on")) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Sets an integer preference.
     * 
     * @param prefKey
     *            Key of pair.
     * @param prefValue
     *            Value of pair.
     * @param context
     *            Commonly the application context object to get the shared
     *            preferences file.
     */
    public static void setIntPref(String prefKey, int prefValue, Context context) {
        // This writes a top-level preference, separate from the JSON "settings" blob. A name
        // stored with putSettingsInt cannot be read back through getIntPref.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt(prefKey, prefValue);
        edit.commit();
    }

    /**
     * Retrieves an integer preference.
     * 
     * @param prefKey
     *            Key of preference to fetch value for.
     * @param context
     *            Commonly the application context object to get the shared
     *            preferences file.
     * @return Integer value of preference pair.
     */
    public static int getIntPref(String prefKey, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields 0.
        return settings.getInt(prefKey, 0);
    }

    /**
     * Store sort buttons on the local files screen
     */

    public static void saveLocalFilesSort(JsonObject sortObject, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("local_files_sort", sortObject.toString());
        edit.commit();
    }

    public static JsonObject getLocalFilesSort(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sort = mPrefs.getString("local_files_sort", "");

        if (sort.equals("")) {
            // The defaults are spliced into the JSON as raw text. ToggleModes.defaultSort and
            // ToggleStates.defaultDirection must print as valid JSON values, or parsing throws.
            sort = "{\"sort\":" + ToggleModes.defaultSort
                   + ",\"direction\":"
                   + ToggleStates.defaultDirection
                   + "}";
        }

        return new JsonParser().parse(sort).getAsJsonObject();
    }

    /**
     * Store sort buttons on the remote files screen
     */

    public static void saveRemoteFilesSort(JsonObject sortObject, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("remote_files_sort", sortObject.toString());
        edit.commit();
    }

    public static JsonObject getRemoteFilesSort(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sort = mPrefs.getString("remote_files_sort", "");

        if (sort.equals("")) {
            // Same default as the local files sort.
            sort = "{\"sort\":" + ToggleModes.defaultSort
                   + ",\"direction\":"
                   + ToggleStates.defaultDirection
                   + "}";
        }

        return new JsonParser().parse(sort).getAsJsonObject();
    }

    /**
     * Store sort buttons on the Google Drive files screen
     */

    public static void saveGoogleDriveFilesSort(JsonObject sortObject, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("google_drive_files_sort", sortObject.toString());
        edit.commit();
    }

    public static JsonObject getGoogleDriveFilesSort(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sort = mPrefs.getString("google_drive_files_sort", "");

        if (sort.equals("")) {
            // Same default as the local files sort.
            sort = "{\"sort\":" + ToggleModes.defaultSort
                   + ",\"direction\":"
                   + ToggleStates.defaultDirection
                   + "}";
        }

        return new JsonParser().parse(sort).getAsJsonObject();
    }

    /**
     * Local files related views (list vs grid)
     */

    public static void saveLocalFilesView(int localFilesView, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt("local_files_view", localFilesView);
        edit.commit();
    }

    public static Integer getLocalFilesView(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An unsaved view falls back to FlagValues.defaultView. The boxed result is never null.
        return mPrefs.getInt("local_files_view", FlagValues.defaultView);
    }

    /**
     * Remote files related views (list vs grid)
     */

    public static void saveRemoteFilesView(int remoteFilesView, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt("remote_files_view", remoteFilesView);
        edit.commit();
    }

    public static Integer getRemoteFilesView(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getInt("remote_files_view", FlagValues.defaultView);
    }

    public static void saveGoogleDriveFilesView(int googleDriveFilesView, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt("google_drive_files_view", googleDriveFilesView);
        edit.commit();
    }

    public static Integer getGoogleDriveFilesView(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getInt("google_drive_files_view", FlagValues.defaultView);
    }

    /**
     * Storage limit
     */
    public static void setStorageLimit(Long limit, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        // Unboxing a null limit throws NullPointerException. The key "ab" must stay unchanged for
        // stored values to be read back.
        edit.putLong("ab", limit);
        edit.commit();
    }

    /**
     * The result is never null. 3221225472 = 3 × 1024 × 1024 × 1024.
     */
    public static Long getStorageLimit(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default to 3GB.
        long storageLimit = mPrefs.getLong("ab", 3221225472L);

        return storageLimit;
    }

    /**
     * State retaining flag
     */
    public static void setRetainState(boolean retain, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        // The key "r" must stay unchanged for stored values to be read back.
        edit.putBoolean("r", retain);
        edit.commit();
    }

    public static boolean isRetainState(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getBoolean("r", false);
    }

    /**
     * Lock setting
     */
    public static void setUnlockEnabled(boolean unlocked, Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = mPrefs.edit();
        // The key "u" must stay unchanged for stored values to be read back.
        edit.putBoolean("u", unlocked);
        edit.commit();
    }

    public static boolean isUnlockEnabled(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getBoolean("u", false);
    }

    /**
     * Saved states of activities, keyed by activity class name.
     */
    public static void saveActivityState(JsonObject state, Activity activity) {
        // States are keyed by the simple class name. Two activity classes with the same simple
        // name in different packages share one entry.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The full map is loaded, only this activity's entry is replaced, and the whole map is
        // written back.
        JsonObject states = loadActivityStates(activity);
        states.add(activity.getClass().getSimpleName(), state);

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("activities_states", states.toString());
        edit.commit();
    }

    public static JsonObject getActivityState(Activity activity) {
        JsonObject states = loadActivityStates(activity);

        if (states.has(activity.getClass().getSimpleName())) {
            return states.get(activity.getClass().getSimpleName()).getAsJsonObject();
        } else {
            return new JsonParser().parse("{}").getAsJsonObject();
        }
    }

    public static JsonObject loadActivityStates(Activity activity) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String states = mPrefs.getString("activities_states", "{}");

        return new JsonParser().parse(states).getAsJsonObject();
    }

    /**
     * Removes only the calling activity's entry and leaves the others intact.
     */
    public static void clearActivityState(Activity activity) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        JsonObject states = loadActivityStates(activity);
        states.remove(activity.getClass().getSimpleName());

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("activities_states", states.toString());
        edit.commit();
    }

    /**
     * key names a top-level entry, i.e. an activity simple name, not a field inside one activity's
     * state.
     */
    public static void removeActivityState(Activity activity, String key) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        JsonObject states = loadActivityStates(activity);
        states.remove(key);

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("activities_states", states.toString());
        edit.commit();
    }

    /**
     * Google Drive accounts
     */

    public static void addGoogleDriveAccount(String account, Context context) {
        // There is no duplicate check, so adding the same account twice stores two {"account":
        // ...} entries.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        JsonArray accounts = getGoogleDriveAccounts(context);

        JsonObject obj = new JsonObject();
        obj.addProperty("account", account);

        accounts.add(obj);

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("gd_accounts", accounts.toString());
        edit.commit();
    }

    public static JsonArray getGoogleDriveAccounts(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String accounts = mPrefs.getString("gd_accounts", "");
        if (accounts.equals(""))
            accounts = "[]";

        return new JsonParser().parse(accounts).getAsJsonArray();
    }

    /**
     * Root URL the Drive tasks send their requests to; the library's own unless set.
     */
    public static String getGoogleDriveRootUrl(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getString("google_drive_root_url", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL);
    }

    /**
     * Address the network monitor fetches to decide whether the internet is reachable.
     */
    public static String getInternetCheckUrl(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getString("internet_check_url", "http://www.google.com");
    }
}
