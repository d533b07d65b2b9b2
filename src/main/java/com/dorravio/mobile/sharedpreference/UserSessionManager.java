package com.dorravio.mobile.sharedpreference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorravio.mobile.activity.LoginActivity;

import java.util.HashMap;

public class UserSessionManager
{
    // Shared preferences file name
    private static final String PREFER_NAME = "AndroidExamplePref";
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";

    public static final String KEY_NAME = "name";
    public static final String KEY_FN = "fullname";
    public static final String KEY_ID = "id";
    public static final String KEY_PW = "password";
    public static final String IS_ACTIVE = "isActive";
    public static final String HAS_PAID = "hasPaid";

    // Shared preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Constructor
    public UserSessionManager (Context context)
    {
        this._context = context;
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Create login session
     * */
    public void createUserLoginSession(String name,String pw,String fn,int id)
    {
        // Storing login value as TRUE
        editor.putBoolean(IS_USER_LOGIN, true);
        editor.putBoolean(IS_ACTIVE, true);
        editor.putBoolean(HAS_PAID, true);

        // Storing name in pref
        editor.putString(KEY_NAME, name);

        editor.putString(KEY_FN, fn);

        editor.putInt(KEY_ID,id);

        editor.putString(KEY_PW,pw);

        editor.commit();
    }


    public boolean checkLogin()
    {
        if(!this.isUserLoggedIn())
        {
            System.out.println("testing login shared preff");
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);

            return true;
        }
        return false;
    }

    /**
     * Get stored session data
     * */
    public HashMap<String, Object> getUserDetails()
    {
        HashMap<String, Object> user = new HashMap<String, Object>();
        // user name
        user.put(KEY_NAME, pref.getString(KEY_NAME, ""));

        user.put(KEY_FN, pref.getString(KEY_FN, ""));

        user.put(KEY_ID, pref.getInt(KEY_ID, 0));

        user.put(KEY_PW, pref.getString(KEY_PW, ""));

        return user;
    }

    /**
     * Clear session details
     * */
    public void logoutUser()
    {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starting Login Activity
        _context.startActivity(i);
    }

    /**
     * Quick check for login
     * **/
    // Get Login State
    public boolean isUserLoggedIn()
    {
        return pref.getBoolean(IS_USER_LOGIN, false);
    }

    public boolean isFirstLaunch()
    {
        return pref.getBoolean("firstrun",true);
    }

    public void setFirstLaunch(boolean firstLaunch)
    {
        editor.putBoolean("firstrun",firstLaunch);
        editor.commit();
    }
    public boolean isActive()
    {
        return pref.getBoolean(IS_ACTIVE,false);
    }

    public void setActive(boolean active)
    {
        editor.putBoolean(IS_ACTIVE,active);
        editor.commit();
    }

    public boolean hasPaid()
    {
        return pref.getBoolean(HAS_PAID,false);
    }

    public void setHasPaid(boolean paid)
    {
        editor.putBoolean(HAS_PAID,paid);
        editor.commit();
    }
}
