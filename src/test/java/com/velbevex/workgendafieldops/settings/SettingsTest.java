/*
 * Checks how Settings reads a profile's features, that the password is kept encrypted in the
 * default shared preferences and read back by a fresh instance, and that feature settings refuse
 * JSON of another type.
 */
package com.velbevex.workgendafieldops.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

import stubkeystore.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void profileFeaturesLoadAndAnUnknownOneIsSkipped() throws Exception {
        Settings settings = Settings.getInstance();
        // The unknown type must be skipped without an error, and the lower-case type must still
        // match ASSIGN_EQUIPMENT.
        settings.fromJSON(new JSONObject("{\"username\": \"u\", \"features\": ["
                + "{\"type\": \"PLANNING_OVERVIEW\", \"userExtraPropertyName\": \"badge\", \"userExtraPropertyLabel\": \"Badge\"},"
                + "{\"type\": \"NO_SUCH_FEATURE\"},"
                + "{\"type\": \"assign_equipment\"}]}"));

        assertTrue(settings.hasFeature(Feature.PLANNING_OVERVIEW));
        assertTrue(settings.hasFeature(Feature.ASSIGN_EQUIPMENT));
        assertFalse(settings.hasFeature(Feature.REASSIGN_PROJECT));
        assertEquals("Badge", ((PlanningOverviewSettings) settings.getFeatureSettings(Feature.PLANNING_OVERVIEW))
                .getUserExtraPropertyLabel());
        // Settings is one shared instance, so each test clears it for the next.
        settings.clear();
    }

    @Test
    public void thePasswordIsStoredEncryptedAndReadBackOnTheNextStart() throws Exception {
        AndroidKeyStore.install();
        Settings settings = Settings.getInstance();
        settings.setUsername("u");
        settings.setPassword("p4ssw0rd");
        settings.save();

        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("settings", "");
        assertTrue(stored.contains("\"username\":\"u\""));
        assertFalse(stored.contains("p4ssw0rd"));
        // A new instance made through the private constructor reads the stored preferences as at a
        // fresh start, rather than using the singleton, which already holds the password.
        Constructor<Settings> start = Settings.class.getDeclaredConstructor();
        start.setAccessible(true);
        assertEquals("p4ssw0rd", start.newInstance().getPassword());
        settings.clear();
    }

    @Test
    public void featureSettingsOfAnotherTypeAreRefused() throws Exception {
        try {
            new AssignEquipmentSettings().fromJSON(new JSONObject("{\"type\": \"PLANNING_OVERVIEW\"}"));
            fail();
        } catch (JSONException expected) {
        }
    }
}
