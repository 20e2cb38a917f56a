/*
 * Keeps the app's login and registration state in one private SharedPreferences file, reached
 * through a single eagerly created instance. Each getter and setter looks up its key from string
 * resources at call time. Setters use apply(), which updates the in-memory values at once and
 * writes to disk in the background. disconnectFromEvent combines two setters to end the session.
 */
package com.alnolia.kic;

import android.content.Context;
import android.content.SharedPreferences;

public class AppState {

    /**
     * Created during class initialization, so the first getInstance() call runs the constructor,
     * and MyApp.getContext() must already return a usable context by then.
     */
    private static final AppState instance = new AppState();
    private static Context appContext;
    private static SharedPreferences appPrefs;

    public static AppState getInstance() {
        return instance;
    }

    private AppState() {
        appContext = MyApp.getContext();
        appPrefs = appContext.getSharedPreferences(appContext.getString(R.string.shared_pref_file), Context.MODE_PRIVATE);
    }

    public String getConfId() {
        // Returns an empty string when no id is stored, including after disconnectFromEvent.
        return appPrefs.getString(appContext.getString(R.string.confid_key), "");
    }


    public void setConfId(String conf_id) {
        appPrefs.edit().putString(appContext.getString(R.string.confid_key), conf_id).apply();
    }

    public String getRegId() {
        return appPrefs.getString(appContext.getString(R.string.regid_key), "");
    }


    public void setRegId(String reg_id) {
        appPrefs.edit().putString(appContext.getString(R.string.regid_key), reg_id).apply();
    }

    public String getSecret() {
        return appPrefs.getString(appContext.getString(R.string.secret_key), "");
    }


    public void setSecret(String secret) {
        appPrefs.edit().putString(appContext.getString(R.string.secret_key), secret).apply();
    }

    public int getAppVersion() {
        // 0 means no version has been stored yet.
        return appPrefs.getInt(appContext.getString(R.string.appversion_key), 0);
    }


    public void setAppVersion(int app_version) {
        appPrefs.edit().putInt(appContext.getString(R.string.appversion_key), app_version).apply();
    }

    public boolean isLoggedIn() {
        return appPrefs.getBoolean(appContext.getString(R.string.loggedin_key), false);
    }


    public void setLoggedIn(boolean isLoggedIn) {
        appPrefs.edit().putBoolean(appContext.getString(R.string.loggedin_key), isLoggedIn).apply();
    }

    public void commit() {
        appPrefs.edit().commit();
    }

    public boolean isFirstTime() {
        // Defaults to true, so a fresh install reports first time until setFirstTime(false) is
        // called.
        return appPrefs.getBoolean(appContext.getString(R.string.firsttime_key), true);
    }


    public void setFirstTime(boolean is_firsttime) {
        appPrefs.edit().putBoolean(appContext.getString(R.string.firsttime_key), is_firsttime).apply();
    }

    public void connectToEvent(String new_confid) {
    }

    public void disconnectFromEvent() {
        setLoggedIn(false);
        // Passing null to putString removes the key, so getConfId() then falls back to "".
        setConfId(null);
    }

}
