/*
 * Checks the session life cycle through MainActivity: logging out from the menu, a password
 * changed on the server that comes to light on synchronize, and logging to a file when storage
 * permission exists. Each test lets the UI thread run with await until the expected fragment or
 * dialog shows, then checks the shared Settings.
 */
package com.velbevex.workgendafieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.velbevex.workgendafieldops.login.LoginFragment;
import com.velbevex.workgendafieldops.reassignproject.ReassignProjectFragment;
import com.velbevex.workgendafieldops.settings.Settings;
import com.velbevex.workgendafieldops.utils.LogUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class SessionTest extends AppTestCase {

    @Test
    public void logOutReturnsToLogin() throws Exception {
        // The profile is fetched before the activity starts, so the title and subtitle come from
        // the server's company and user records.
        MainActivity activity = startLoggedIn("manager", "secret");
        await(() -> fragment(activity, ReassignProjectFragment.class) != null);
        assertEquals("Acme Field Services", activity.getSupportActionBar().getTitle());
        assertEquals("Mara Jansen", activity.getSupportActionBar().getSubtitle());

        shadowOf(activity).clickMenuItem(R.id.action_logout);

        await(() -> fragment(activity, LoginFragment.class) != null);
        assertFalse(Settings.getInstance().isAuthenticated());
        assertTrue(fragment(activity, ReassignProjectFragment.class) == null);
    }

    @Test
    public void passwordChangedOnTheServerReturnsToLoginAfterItsDialog() throws Exception {
        MainActivity activity = startLoggedIn("manager", "secret");
        await(() -> fragment(activity, ReassignProjectFragment.class) != null);
        // The server's password now differs from the one saved in the app's settings.
        server.user("manager").put("password", "changed");

        shadowOf(activity).clickMenuItem(R.id.action_synchronize);

        String message = activity.getString(R.string.error_password_changed);
        await(() -> message.equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> fragment(activity, LoginFragment.class) != null);
        assertFalse(Settings.getInstance().isAuthenticated());
    }

    @Test
    public void withStorageGrantedTheAppLogsToItsFile() throws Exception {
        // Granted before the activity starts, so the permission check in onCreate can succeed and
        // configure logging there, with no permission result needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();

        LoggerFactory.getLogger(SessionTest.class).error("logged to the file");

        File log = new File(LogUtils.getLogDir(), "log.txt");
        // Only the message itself is looked for, anywhere in the file.
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("logged to the file"));
    }
}
