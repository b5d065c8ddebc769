/*
 * Holds the ASSIGN_EQUIPMENT feature's options, which are an optional name and label of a user
 * extra property, on top of the type tag that FeatureSettings writes and checks.
 * Feature.parseSettings builds it by reflection and then calls fromJSON, so it must keep a
 * no-argument constructor.
 */
package com.velbevex.workgendafieldops.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.velbevex.workgendafieldops.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignEquipmentSettings extends FeatureSettings {
    private String userExtraPropertyName;
    private String userExtraPropertyLabel;

    @Override
    public Feature getType() {
        return Feature.ASSIGN_EQUIPMENT;
    }

    public String getUserExtraPropertyName() {
        return userExtraPropertyName;
    }

    public String getUserExtraPropertyLabel() {
        return userExtraPropertyLabel;
    }

    @NonNull
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject object = super.toJSON();
        // Name and label go in only as a pair and only when the name is non-empty; with no name,
        // the object holds just the type.
        if (!TextUtils.isEmpty(userExtraPropertyName)) {
            object.put("userExtraPropertyName", userExtraPropertyName)
                    .put("userExtraPropertyLabel", userExtraPropertyLabel);
        }
        return object;
    }

    @Override
    public void fromJSON(JSONObject object) throws JSONException {
        // The base call throws on a mismatched type before any field here is overwritten.
        super.fromJSON(object);
        userExtraPropertyName = JSONUtils.optString(object, "userExtraPropertyName");
        userExtraPropertyLabel = JSONUtils.optString(object, "userExtraPropertyLabel");
    }
}
