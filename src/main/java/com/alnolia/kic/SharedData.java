package com.alnolia.kic;

import android.content.Context;

/**
 * State shared by the screens and services of one process. The reg id and conf id are AppState's,
 * which keeps them in preferences.
 */
public class SharedData {

    // MainActivity sets it again; services started without it still reach the server.
    public static Context context = MyApp.getContext();
    // true until MainActivity has registered the app instance with the server
    public static boolean mainScreenJustOpened = true;
    // true until the first WebActivity of this process is shown
    public static boolean appHasJustOpened = true;

    public static void setRegid(String regid) {
        AppState.getInstance().setRegId(regid);
    }

    public static String getRegid() {
        return AppState.getInstance().getRegId();
    }

    public static void setConfid(String confid) {
        AppState.getInstance().setConfId(confid);
    }
}
