/*
 * Base of every feature's settings: it writes the feature's enum name as the type tag and checks
 * that tag on read, so one feature's JSON cannot load into another's settings.
 */
package com.velbevex.workgendafieldops.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeatureSettings implements JSONSerializable {
    public abstract Feature getType();

    @NonNull
    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("type", getType().toString().toUpperCase());
    }

    @Override
    public void fromJSON(@Nullable JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        final String type = JSONUtils.optString(jsonObject, "type");
        // The match ignores case and a missing type passes; for example, "assign_equipment" is
        // accepted by ASSIGN_EQUIPMENT settings, while "PLANNING_OVERVIEW" throws.
        if (type != null && !type.equalsIgnoreCase(getType().toString())) {
            throw new JSONException("Deserializing feature of wrong type (required " + getType() + ", actual " + type + ")");
        }
    }
}
