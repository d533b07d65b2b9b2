/*
 * Saves the app's settings in a private SharedPreferences file named "SettingsPref" and reads them
 * back as a map. The constructor opens the file and creates one editor, and every write method
 * reuses that editor and calls commit. The two createUserSettings overloads write form, photo,
 * gallery and download values, and the longer one also writes the tracking flag, session and
 * interval. getSettings returns all seven keys, putting defaults in place of missing ones.
 */
package com.dorravio.mobile.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SettingPreference
{
    // Shared preferences file name
    private static final String PREFER_NAME = "SettingsPref";

    /**
     * The map returned by getSettings uses these public names as its keys, so callers look values
     * up with these constants.
     */
    public static final String KEY_GALLERY = "gallery";
    public static final String KEY_PHOTO = "photo";
    public static final String FORM_ID = "formid";
    public static final String DOWNLOAD = "download";
    public static final String TRACK = "track";
    public static final String TRACKSESSION = "tracksesson";
    public static final String INTERVAL = "interval";

    // Shared preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Constructor
    public SettingPreference (Context context)
    {
        this._context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        // One editor is created here and shared by all writers; its changes stay pending until
        // commit is called.
        editor = pref.edit();
    }

    /**
     * Store user settings
     * */
    public void createUserSettings(int formID, String photo, boolean gallery, boolean download)
    {
        editor.putInt(FORM_ID, formID);
        editor.putBoolean(DOWNLOAD, download);
        editor.putString(KEY_PHOTO, photo);
        editor.putBoolean(KEY_GALLERY, gallery);
        editor.commit();
    }

    /**
     * Same as the shorter overload, but it also stores tracking state; the shorter one leaves
     * these three keys untouched.
     */
    public void createUserSettings(int formID, String photo, boolean gallery, boolean download, boolean track, String session, int interval)
    {
        editor.putInt(FORM_ID, formID);
        editor.putBoolean(DOWNLOAD, download);
        editor.putString(KEY_PHOTO, photo);
        editor.putBoolean(KEY_GALLERY, gallery);
        editor.putBoolean(TRACK, track);
        editor.putString(TRACKSESSION, session);
        editor.putInt(INTERVAL, interval);
        editor.commit();
    }

    /**
     * Get stored settings
     * */
    public HashMap<String, Object> getSettings()
    {
        // Missing keys come back as defaults. Before any save, the map holds photo null, formid
        // -1, gallery, download and track false, session null and interval 0.
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put(KEY_PHOTO, pref.getString(KEY_PHOTO, null));

        settings.put(FORM_ID, pref.getInt(FORM_ID, -1));

        settings.put(KEY_GALLERY, pref.getBoolean(KEY_GALLERY, false));

        settings.put(DOWNLOAD, pref.getBoolean(DOWNLOAD, false));

        settings.put(TRACK, pref.getBoolean(TRACK, false));

        settings.put(TRACKSESSION, pref.getString(TRACKSESSION, null));

        settings.put(INTERVAL, pref.getInt(INTERVAL, 0));

        return settings;
    }

    /**
     * Clear all settings
     * */
    public void clearSettings()
    {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
    }

    /**
     * The literal "formid" equals FORM_ID, so afterwards getSettings reports formid as -1 while
     * the other keys stay.
     */
    public void clearForm()
    {
        // Removing only the stored form id
        editor.remove("formid");
        editor.commit();
    }

    /**
     * Overwrites only the session value and leaves the other settings as they are.
     */
    public void setSession(String session)
    {
        editor.putString(TRACKSESSION,session);
        editor.commit();
    }
}
