/*
 * Checks the login screen that MainActivity shows while nobody is authenticated. It covers the
 * password tab with company, username and password fields, the QR tab fed scanned codes, and a
 * login whose answer arrives after the activity was recreated. A successful login replaces the
 * login screen with this user's first feature, project reassignment. A later start fills in the
 * remembered company, username and last-used tab.
 */
package com.velbevex.workgendafieldops.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.vision.CameraSource;
import com.google.android.material.tabs.TabLayout;
import com.velbevex.workgendafieldops.AppTestCase;
import com.velbevex.workgendafieldops.MainActivity;
import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.model.Workgenda;
import com.velbevex.workgendafieldops.reassignproject.ReassignProjectFragment;
import com.velbevex.workgendafieldops.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestCase {

    @Test
    public void passwordLoginOpensTheFirstFeatureAndRemembersCompanyAndUsername() {
        // AppTestCase leaves nobody authenticated, so setup shows the login fragment with the
        // password page holding the fields.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = fragment(activity, UserPassLoginFragment.class).getView();
        TextView company = page.findViewById(R.id.company);
        TextView username = page.findViewById(R.id.username);
        TextView password = page.findViewById(R.id.password);
        View login = page.findViewById(R.id.login);

        company.setText("acme");
        username.setText("manager");
        // The button stays disabled until all three fields hold text.
        assertFalse(login.isEnabled());
        password.setText("secret");
        assertTrue(login.isEnabled());
        login.performClick();

        await(() -> fragment(activity, ReassignProjectFragment.class) != null);
        assertEquals("Mara Jansen", Settings.getInstance().getName());
        // The settings are saved as JSON in the default shared preferences under the key
        // "settings"; only the username entry is checked.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("settings", "")
                .contains("\"username\":\"manager\""));

        // Clearing logs out. The next activity shows login again with the company filled in and
        // the username offered as the first suggestion.
        Workgenda.clear();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        View nextPage = fragment(next, UserPassLoginFragment.class).getView();
        AutoCompleteTextView nextUsername = nextPage.findViewById(R.id.username);
        assertEquals("acme", ((TextView) nextPage.findViewById(R.id.company)).getText().toString());
        assertEquals("manager", nextUsername.getAdapter().getItem(0));
    }

    @Test
    public void wrongPasswordShowsTheErrorOnTheUsernameAndClearsThePassword() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = fragment(activity, UserPassLoginFragment.class).getView();
        TextView username = page.findViewById(R.id.username);
        TextView password = page.findViewById(R.id.password);
        ((TextView) page.findViewById(R.id.company)).setText("acme");
        username.setText("manager");
        // The company and username are valid, so only the password is wrong.
        password.setText("wrong");
        page.findViewById(R.id.login).performClick();

        await(() -> username.getError() != null);
        assertEquals(activity.getString(R.string.error_invalid_credentials), username.getError().toString());
        // A failed login empties the password field and stays on the login screen.
        assertEquals("", password.getText().toString());
        assertTrue(fragment(activity, ReassignProjectFragment.class) == null);
    }

    @Test
    public void loginAnsweredAfterTheScreenWasRecreatedStillLogsIn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View page = fragment(controller.get(), UserPassLoginFragment.class).getView();
        ((TextView) page.findViewById(R.id.company)).setText("acme");
        ((TextView) page.findViewById(R.id.username)).setText("manager");
        ((TextView) page.findViewById(R.id.password)).setText("secret");

        // the server answers once the screen has been recreated (a rotation)
        synchronized (server) {
            // Both the click and the recreation happen while the server object is locked, so the
            // answer can only reach the new activity.
            page.findViewById(R.id.login).performClick();
            controller.recreate();
        }

        // The new activity keeps its restored login fragment, and it still moves on to the feature
        // once the answer arrives.
        await(() -> fragment(controller.get(), ReassignProjectFragment.class) != null);
        // The company is remembered in the "login" preferences under "mru-company".
        assertEquals("acme", controller.get().getSharedPreferences("login", Context.MODE_PRIVATE).getString("mru-company", null));
    }

    @Test
    public void scannedLoginCodeLogsInAndOtherCodesShowAnError() {
        // storage, which the app asks for at its start, is granted already
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        View page = fragment(activity, QRScanLoginFragment.class).getView();
        // On the QR tab the login button starts scanning.
        page.findViewById(R.id.login).performClick();
        // the first scan asks for the camera, which starts once it is granted
        await(() -> Manifest.permission.CAMERA.equals(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]));
        grantRequested(activity);

        // A code that is not a login code puts the invalid-code error on the page, and scanning
        // goes on.
        await(() -> CameraSource.show(qrCode("https://example.com/not-a-login")));
        assertEquals(activity.getString(R.string.qrcode_login_error_invalid_qrcode),
                ((TextView) page.findViewById(R.id.error)).getText().toString());
        // A code in the app's own scheme is taken on the first try, so no await is needed here.
        assertTrue(CameraSource.show(qrCode("workgenda:7f3c9a2e51")));

        await(() -> fragment(activity, ReassignProjectFragment.class) != null);
        // The scanned code logs in as the manager.
        assertEquals("manager", Settings.getInstance().getUsername());

        // the login screen opens again on the tab used last
        Workgenda.clear();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 is the QR tab selected before.
        assertEquals(1, ((ViewPager) next.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
