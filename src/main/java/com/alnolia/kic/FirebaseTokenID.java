/*
 * Receives Firebase instance-id token refreshes and passes the new token to SharedData.setRegid
 * and then ServerCom.registerForPush, in that order. storeRegistrationId separately saves a token
 * with the current app versionCode into a preferences file named after MainActivity, and the token
 * alone into the default preferences. It then updates SharedData with the token as well.
 */
package com.alnolia.kic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseTokenID extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";
    public static final String PROPERTY_REG_ID = "registration_id";
    // Application version
    private static final String PROPERTY_APP_VERSION = "appVersion";

    @Override
    public void onTokenRefresh() {
        // The token is read again from FirebaseInstanceId rather than passed in by the callback.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token app ver");
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        SharedData.setRegid(token);
        ServerCom.registerForPush();
    }



    public void storeRegistrationId(Context context, final String regId) {
        // Both preference files are opened on this service, while context is used only to look up
        // the version code.
        final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i("info", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();


        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
        prefs2.edit().putString(PROPERTY_REG_ID, regId).apply();

        SharedData.setRegid(regId);

    }

    /**
     * Returns the installed versionCode; a NameNotFoundException for the app's own package is
     * rethrown as an unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
