package com.velbevex.workgendafieldops;

import android.app.Application;
import android.content.Context;

/**
 * The Application: gives the classes that have no context of their own (settings, RPC requests,
 * broadcasts) the application context.
 */
public class WorkgendaFieldOpsApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
