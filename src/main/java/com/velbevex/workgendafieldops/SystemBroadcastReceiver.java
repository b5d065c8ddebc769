/*
 * Sends and receives the app's own broadcasts, with one action string for each Flag. A subclass
 * registers for the flags it needs and overrides the matching hook. The static senders go through
 * the application context and address the app's own package, so they can be called from code that
 * holds no context.
 */
package com.velbevex.workgendafieldops;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * App-wide notifications: a subclass registers for the flags it wants and overrides the matching
 * callback, which runs on the UI thread when that broadcast arrives.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {

    public enum Flag {
        SETTINGS_CHANGED,
        SYNCHRONIZE;

        String getAction() {
            // E.g. SETTINGS_CHANGED yields this class's full name followed by ".SETTINGS_CHANGED",
            // so each flag has its own action.
            return SystemBroadcastReceiver.class.getName() + "." + name();
        }
    }

    public void register(Context context, Flag... flags) {
        IntentFilter filter = new IntentFilter();
        for (Flag flag : flags) {
            filter.addAction(flag.getAction());
        }
        // From API 33 the not-exported flag keeps broadcasts from other apps out; older versions
        // use the plain call.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public static void sendSettingsChanged() {
        send(Flag.SETTINGS_CHANGED);
    }

    public static void sendSynchronize() {
        send(Flag.SYNCHRONIZE);
    }

    private static void send(Flag flag) {
        Context context = WorkgendaFieldOpsApp.getAppContext();
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(new Intent(flag.getAction()).setPackage(context.getPackageName()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action that matches no flag is dropped, so both hooks stay silent for it.
        if (Flag.SETTINGS_CHANGED.getAction().equals(intent.getAction())) {
            onSettingsChanged();
        } else if (Flag.SYNCHRONIZE.getAction().equals(intent.getAction())) {
            onSynchronize();
        }
    }

    protected void onSettingsChanged() {
    }

    protected void onSynchronize() {
    }
}
