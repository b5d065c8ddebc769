/*
 * Checks, and if needed requests, the app's permission to write external storage from an activity.
 */
package com.velbevex.workgendafieldops.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsUtils {
    public static boolean checkMandatoryPermissions(Activity activity, int requestCode) {
        ArrayList<String> permissionsToCheck = new ArrayList<>();


        int storageCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storageCheck != PackageManager.PERMISSION_GRANTED) {
            permissionsToCheck.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionsToCheck.isEmpty()) {
            // Nothing to check, all OK
            return true;
        }
        // The request is asynchronous: false means the user is being asked, and the answer arrives
        // in the activity's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, permissionsToCheck.toArray(new String[permissionsToCheck.size()]), requestCode);
        return false;
    }
}
