/*
 * Holds the signed-in user, company branding and per-feature settings as a singleton that loads
 * itself from shared preferences once, on the first getInstance call. Changes made through setters
 * or clear stay in memory until save writes the whole state back, putting the password's
 * Keystore-encrypted form in place of the plain one. toJSON and fromJSON handle the password in
 * plain text, so save and the constructor are where it is converted.
 */
package com.velbevex.workgendafieldops.settings;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevex.workgendafieldops.WorkgendaFieldOpsApp;
import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide settings persisted as one JSON string in the default shared preferences under
 * KEY_SETTINGS. The password is stored there only encrypted, under KEY_ENCRYPTED_PASSWORD, with a
 * key that the Android Keystore holds and never lets out.
 */
public class Settings implements JSONSerializable {
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_ENCRYPTED_PASSWORD = "encryptedPassword";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEYSTORE_ALIAS = "settings";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final Logger LOG = LoggerFactory.getLogger(Settings.class);

    private String companyShortName;
    private String companyName;
    private Bitmap companyLogo;
    private String username;
    private String password;
    private String name;

    /**
     * One settings object per feature; hasFeature reports only whether a key is present, so a
     * feature with no options still needs an entry.
     */
    private HashMap<Feature, FeatureSettings> features = new HashMap<>();

    @NonNull
    public static Settings getInstance() {
        // Holder's class is initialized on the first call, and JVM class initialization runs the
        // constructor once even with concurrent callers.
        return Holder.instance;
    }

    private Settings() {
        // Reading from preferences
        String settings = getSharedPreferences().getString(KEY_SETTINGS, null);
        if (settings == null) {
            return;
        }
        // Malformed stored JSON, or a password that the keystore's key does not decrypt, is logged
        // and the instance keeps its defaults rather than failing construction.
        try {
            JSONObject object = new JSONObject(settings);
            fromJSON(object);
            // Read after fromJSON so the decrypted password replaces whatever that call set; a
            // decrypt failure leaves the fields already loaded in place.
            String encryptedPassword = JSONUtils.optString(object, KEY_ENCRYPTED_PASSWORD);
            if (encryptedPassword != null) {
                password = decrypt(encryptedPassword);
            }
        } catch (JSONException | GeneralSecurityException | IOException e) {
            LOG.error("Invalid settings", e);
        }
    }

    @Nullable
    public Settings save() {
        try {
            JSONObject object = toJSON();
            // remove returns a value only when toJSON wrote a password, that is when it was
            // non-empty; an empty or null password is not stored at all, and the next load leaves
            // it null.
            if (object.remove("password") != null) {
                object.put(KEY_ENCRYPTED_PASSWORD, encrypt(password));
            }
            // apply writes asynchronously and reports no errors, so returning this means the JSON
            // was built and queued; null comes back only on a serialization or encryption failure.
            getSharedPreferences().edit().putString(KEY_SETTINGS, object.toString()).apply();
            return this;
        } catch (JSONException | GeneralSecurityException | IOException e) {
            LOG.error("Error saving the settings", e);
        }
        return null;
    }

    /**
     * The key of the Android Keystore that encrypts the password, made on first use.
     */
    @NonNull
    private static SecretKey getKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // An AndroidKeyStore instance must be loaded before use, and it takes no stream or
        // password.
        keyStore.load(null);
        if (keyStore.containsAlias(KEYSTORE_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        }
        // Reached only when no key exists under the alias; later calls return the stored key, so a
        // saved password stays decryptable. The key is limited to GCM without padding, matching
        // CIPHER.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }

    /**
     * The IV that the cipher chose and the encrypted text, each in Base64, joined by ':'.
     */
    @NonNull
    private static String encrypt(@NonNull String text) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // No IV is passed, so the cipher chooses a new one on each call, read back by getIV; it
        // has to be stored, because decrypt cannot work without it.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    @NonNull
    private static String decrypt(@NonNull String text) throws GeneralSecurityException, IOException {
        // Standard Base64 has no ':' character, so the first ':' splits the IV from the
        // ciphertext; for "abc:def" the parts are "abc" and "def".
        String[] parts = text.split(":", 2);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // 128 is the GCM tag length in bits and has to equal the one used when encrypting; doFinal
        // throws AEADBadTagException, a GeneralSecurityException, if the data was altered or the
        // key differs.
        cipher.init(Cipher.DECRYPT_MODE, getKey(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    @NonNull
    private static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(WorkgendaFieldOpsApp.getAppContext());
    }

    public boolean isAuthenticated() {
        // Based on username alone: clear sets it to null, and any non-null value in memory, even
        // an empty one, counts as signed in.
        return username != null;
    }

    /**
     * Removes user data and features but keeps the company name, short name and logo; nothing is
     * persisted until save is called.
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

        if (!TextUtils.isEmpty(companyShortName)) {
            object.put("companyShortName", companyShortName);
        }
        if (!TextUtils.isEmpty(companyName)) {
            object.put("companyName", companyName);
        }
        if (companyLogo != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 is ignored. Base64.DEFAULT inserts
                // line breaks, which the DEFAULT decode in fromJSON accepts, and any failure here
                // leaves out only the logo.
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

        // Features are written in HashMap order, which is unspecified.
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
        // Each optString with a fallback keeps the current value when the key is absent or JSON
        // null, so a partial object updates only the fields it names.
        companyShortName = JSONUtils.optString(object, "companyShortName", companyShortName);
        companyName = JSONUtils.optString(object, "companyName", companyName);
        String companyLogoString = JSONUtils.optString(object, "companyLogo");
        if (companyLogoString != null) {
            try {
                byte[] decodedString = Base64.decode(companyLogoString, Base64.DEFAULT);
                // decodeByteArray returns null for bytes it cannot decode, which clears any logo
                // already held; a Base64 error is caught instead and keeps the old logo.
                companyLogo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            } catch (Exception e) {
                LOG.error("Error decoding the logo", e);
            }
        }

        username = JSONUtils.optString(object, "username", username);
        name = JSONUtils.optString(object, "name", name);
        password = JSONUtils.optString(object, "password", password);

        // A features array replaces the whole map; without one, the current features stay.
        JSONArray jsonArray = object.optJSONArray("features");
        if (jsonArray != null) {
            features.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject featureObject = jsonArray.optJSONObject(i);
                if (featureObject != null && featureObject.has("type")) {
                    try {
                        // Upper-casing before valueOf makes the type match ignore case; an unknown
                        // name throws IllegalArgumentException, and parse and type-check errors
                        // reach the same catch, so a bad entry is logged and skipped while the
                        // rest still load.
                        Feature type = Feature.valueOf(JSONUtils.optString(featureObject, "type").toUpperCase());
                        FeatureSettings settings = type.parseSettings(featureObject);
                        // A repeated type overwrites the earlier entry.
                        features.put(type, settings);
                    } catch (Exception e) {
                        LOG.error("Invalid feature settings at index {}: {}", i, jsonArray.optString(i, null), e);
                    }
                } else {
                    LOG.error("Invalid feature settings at index {}: {}", i, jsonArray.optString(i, null));
                }
            }
        }
    }
}
