/*
 * Chooses what the single container shows and keeps the action bar and menu in step with the
 * shared Settings. When nobody is authenticated it shows the login fragment; otherwise it shows
 * one feature's fragment. showScreen does this work and is re-run by a subclassed
 * SystemBroadcastReceiver on every settings-changed broadcast. Log-out clears the model and sends
 * that broadcast, so it returns to login by the same path. At creation an authenticated user's
 * profile is refreshed on a background thread. Logging is configured once the mandatory
 * permissions are granted, either at once or later in the permission result callback.
 */
package com.velbevex.workgendafieldops;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velbevex.workgendafieldops.assignequipment.RegisterFragment;
import com.velbevex.workgendafieldops.login.LoginFragment;
import com.velbevex.workgendafieldops.model.Workgenda;
import com.velbevex.workgendafieldops.planningoverview.PlanningOverviewFragment;
import com.velbevex.workgendafieldops.reassignproject.ReassignProjectFragment;
import com.velbevex.workgendafieldops.settings.Feature;
import com.velbevex.workgendafieldops.settings.Settings;
import com.velbevex.workgendafieldops.utils.LogUtils;
import com.velbevex.workgendafieldops.utils.PermissionsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launcher: shows the login screen, or the screen of one of the user's features, and follows
 * every settings change (login, log out, password changed).
 */
public class MainActivity extends AppCompatActivity {

    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Request code for the mandatory-permission request, matched in onRequestPermissionsResult so
     * that results of other requests never trigger the logging setup.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * The feature whose screen is shown; null while the login screen is.
     */
    private Feature currentFeature;

    /**
     * Registered in onCreate and unregistered in onDestroy; while registered, each
     * settings-changed broadcast reaches it on the UI thread and recomputes the screen.
     */
    private final SystemBroadcastReceiver systemBroadcastReceiver = new SystemBroadcastReceiver() {
        @Override
        protected void onSettingsChanged() {
            showScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only SETTINGS_CHANGED is subscribed, so synchronize broadcasts pass this activity by.
        systemBroadcastReceiver.register(this, SystemBroadcastReceiver.Flag.SETTINGS_CHANGED);
        showScreen();

        if (Settings.getInstance().isAuthenticated()) {
            // The refresh runs on the shared AsyncTask pool rather than the UI thread; any
            // exception is only logged, and the screen chosen just above stays.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Workgenda.updateProfile();
                    } catch (Exception e) {
                        LOG.error("Error updating the profile", e);
                    }
                }
            });
        }

        // The same request code is handed over, so when this returns false the logging setup waits
        // for onRequestPermissionsResult.
        if (PermissionsUtils.checkMandatoryPermissions(this, PERMISSIONS_REQUEST)) {
            configureLogging();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it a later broadcast could run
        // showScreen on a destroyed activity.
        systemBroadcastReceiver.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers an empty grantResults when the request is interrupted, and that case is
        // ignored. A single denied entry also returns early, so logging is configured only when
        // every requested permission was granted.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            configureLogging();
        }
    }

    private void configureLogging() {
        // The installed app's debuggable flag is passed on, e.g. true for a debug build.
        LogUtils.configureLogbackDirectly((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Login when nobody is authenticated; otherwise the feature already shown, as long as the user
     * still has it, else the first feature the user has.
     */
    private void showScreen() {
        Settings settings = Settings.getInstance();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The app name stands in for the title while no company name is stored; a null user
            // name leaves no subtitle.
            actionBar.setTitle(settings.getCompanyName() != null ? settings.getCompanyName() : getString(R.string.app_name));
            actionBar.setSubtitle(settings.getName());
            Bitmap logo = settings.getCompanyLogo();
            // Home display and logo are tied to having a company logo, so clearing the logo also
            // hides the home area.
            actionBar.setDisplayShowHomeEnabled(logo != null);
            actionBar.setDisplayUseLogoEnabled(logo != null);
            actionBar.setLogo(logo != null ? new BitmapDrawable(getResources(), logo) : null);
        }
        // The menu items depend on features and authentication, so onPrepareOptionsMenu runs again
        // on each change.
        invalidateOptionsMenu();

        if (!settings.isAuthenticated()) {
            // The content is replaced only when a feature was showing or no login fragment is
            // attached. Repeated changes while logged out keep the existing login fragment. So
            // does a login fragment restored after recreation, where currentFeature starts null
            // but the tag is found.
            if (currentFeature != null || getSupportFragmentManager().findFragmentByTag(LoginFragment.FRAGMENT_TAG) == null) {
                currentFeature = null;
                show(new LoginFragment(), LoginFragment.FRAGMENT_TAG);
            }
        } else if (currentFeature == null || !settings.hasFeature(currentFeature)) {
            for (Feature feature : Feature.values()) {
                if (settings.hasFeature(feature)) {
                    showFeature(feature);
                    return;
                }
            }
        }
    }

    private void showFeature(Feature feature) {
        // Set before the transaction so a later showScreen finds this feature and leaves it in
        // place.
        currentFeature = feature;
        switch (feature) {
            case REASSIGN_PROJECT:
                // The enum name serves as the fragment tag, one tag per feature.
                show(new ReassignProjectFragment(), feature.name());
                break;
            case PLANNING_OVERVIEW:
                show(new PlanningOverviewFragment(), feature.name());
                break;
            case ASSIGN_EQUIPMENT:
                show(new RegisterFragment(), feature.name());
                break;
        }
    }

    private void show(Fragment fragment, String tag) {
        // commit() is carried out on a later pass of the UI thread, so a findFragmentByTag
        // straight after it does not yet see this fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Settings settings = Settings.getInstance();
        // Each feature entry shows only for a user who has that feature, and synchronize and
        // log-out only while authenticated; a logged-out user sees none of the five.
        menu.findItem(R.id.action_reassign_project).setVisible(settings.hasFeature(Feature.REASSIGN_PROJECT));
        menu.findItem(R.id.action_planning_overview).setVisible(settings.hasFeature(Feature.PLANNING_OVERVIEW));
        menu.findItem(R.id.action_assign_equipment).setVisible(settings.hasFeature(Feature.ASSIGN_EQUIPMENT));
        menu.findItem(R.id.action_synchronize).setVisible(settings.isAuthenticated());
        menu.findItem(R.id.action_logout).setVisible(settings.isAuthenticated());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Picking a feature always builds a new fragment, even for the one already shown, since
        // showFeature makes no comparison with currentFeature.
        if (id == R.id.action_reassign_project) {
            showFeature(Feature.REASSIGN_PROJECT);
        } else if (id == R.id.action_planning_overview) {
            showFeature(Feature.PLANNING_OVERVIEW);
        } else if (id == R.id.action_assign_equipment) {
            showFeature(Feature.ASSIGN_EQUIPMENT);
        } else if (id == R.id.action_synchronize) {
            // Only broadcast; the work falls to receivers registered for SYNCHRONIZE.
            SystemBroadcastReceiver.sendSynchronize();
        } else if (id == R.id.action_logout) {
            // The model is cleared before the broadcast, so the showScreen that this activity's
            // own receiver runs finds nobody authenticated and shows login.
            Workgenda.clear();
            SystemBroadcastReceiver.sendSettingsChanged();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
