package com.velbevex.workgendafieldops.settings;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevex.workgendafieldops.WorkgendaFieldOpsApp;
import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide settings persisted as one JSON string in the default shared preferences under
 * KEY_SETTINGS.
 */
public class Settings implements JSONSerializable {
    private static final String KEY_SETTINGS = "settings";
    private static final Logger LOG = LoggerFactory.getLogger(Settings.class);

    private String companyShortName;
    private String companyName;
    private Bitmap companyLogo;
    private String username;
    private String password;
    private String name;

    private HashMap<Feature, FeatureSettings> features = new HashMap<>();

    @NonNull
    public static Settings getInstance() {
        // Holder is loaded on first call, so preferences are read lazily and the JVM runs
        // initialization only once.
        return Holder.instance;
    }

    private Settings() {
        // Reading from preferences
        String settings = getSharedPreferences().getString(KEY_SETTINGS, null);
        if (settings == null) {
            return;
        }
        // Malformed stored JSON is logged and the instance keeps its defaults rather than failing
        // construction.
        try {
            fromJSON(new JSONObject(settings));
        } catch (JSONException e) {
            LOG.error("Invalid settings", e);
        }
    }

    @Nullable
    public Settings save() {
        try {
            getSharedPreferences().edit().putString(KEY_SETTINGS, toJSON().toString()).apply();
            return this;
        } catch (JSONException e) {
            LOG.error("Error saving the settings", e);
        }
        return null;
    }

    @NonNull
    private static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(WorkgendaFieldOpsApp.getAppContext());
    }

    public boolean isAuthenticated() {
        // Depends only on username, so clear() is what logs the user out.
        return username != null;
    }

    /**
     * Company name, short name and logo survive clear(); only user data and features are dropped.
     */
    public Settings clear() {
        this.username = null;
        this.password = null;
        this.name = null;
        this.features.clear();
        return this;
    }

    public String getCompanyShortName() {
        return companyShortName;
    }

    public void setCompanyShortName(String companyShortName) {
        this.companyShortName = companyShortName;
    }

    public String getCompanyName() {
        return companyName;
    }
    public Bitmap getCompanyLogo() {
        return companyLogo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasFeature(Feature feature) {
        return features.containsKey(feature);
    }

    public FeatureSettings getFeatureSettings(Feature feature) {
        return features.get(feature);
    }

    private static class Holder {
        private static final Settings instance = new Settings();
    }

    @NonNull
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();

        // Empty strings are omitted, so after a save and reload they come back as null.
        if (!TextUtils.isEmpty(companyShortName)) {
            object.put("companyShortName", companyShortName);
        }
        if (!TextUtils.isEmpty(companyName)) {
            object.put("companyName", companyName);
        }
        if (companyLogo != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect; a failure only leaves
                // the logo out.
                companyLogo.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                String encodedLogo = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                object.put("companyLogo", encodedLogo);
            } catch (Exception e) {
                LOG.error("Error compressing the logo", e);
            }
        }

        if (!TextUtils.isEmpty(username)) {
            object.put("username", username);
        }
        if (!TextUtils.isEmpty(password)) {
            object.put("password", password);
        }
        if (!TextUtils.isEmpty(name)) {
            object.put("name", name);
        }

        // HashMap order is not stable, so the array order may differ between saves.
        if (!features.isEmpty()) {
            JSONArray array = new JSONArray();
            for (FeatureSettings settings : features.values()) {
                array.put(settings.toJSON());
            }
            object.put("features", array);
        }
        return object;
    }

    @Override
    public void fromJSON(@Nullable JSONObject object) {
        // The fallback keeps the current value when a key is absent or JSON null, so fromJSON
        // merges rather than replaces.
        companyShortName = JSONUtils.optString(object, "companyShortName", companyShortName);
        companyName = JSONUtils.optString(object, "companyName", companyName);
        String companyLogoString = JSONUtils.optString(object, "companyLogo");
        if (companyLogoString != null) {
            try {
                byte[] decodedString = Base64.decode(companyLogoString, Base64.DEFAULT);
                // Undecodable data yields a null bitmap, replacing any existing logo.
                companyLogo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            } catch (Exception e) {
                LOG.error("Error decoding the logo", e);
            }
        }

        username = JSONUtils.optString(object, "username", username);
        name = JSONUtils.optString(object, "name", name);
        password = JSONUtils.optString(object, "password", password);

        // Features are replaced only when the array is present; without it the current map is
        // kept.
        JSONArray jsonArray = object.optJSONArray("features");
        if (jsonArray != null) {
            features.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject featureObject = jsonArray.optJSONObject(i);
                if (featureObject != null && featureObject.has("type")) {
                    try {
                        // An unknown type makes valueOf throw; that entry is logged and skipped
                        // while the rest still load.
                        Feature type = Feature.valueOf(JSONUtils.optString(featureObject, "type").toUpperCase());
                        FeatureSettings settings = type.parseSettings(featureObject);
                        // Keyed by enum, so a duplicate type in the array overwrites the earlier
                        // entry.
                        features.put(type, settings);
                    } catch (Exception e) {
                        // SLF4J treats the trailing exception as the throwable, not as a third
                        // placeholder argument.
                        LOG.error("Invalid feature settings at index {}: {}", i, jsonArray.optString(i, null), e);
                    }
                } else {
                    LOG.error("Invalid feature settings at index {}: {}", i, jsonArray.optString(i, null));
                }
            }
        }
    }
}
