/*
 * Holds a workgroup record with its location, manager, display colors, competence and flags, and
 * converts it to and from JSON. Workgroups display as their name and sort by name ignoring case,
 * then by id.
 */
package com.velbevex.workgendafieldops.model;

import androidx.annotation.NonNull;

import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Workgroup implements JSONSerializable, Comparable<Workgroup> {
    private long id;
    private long locationId;
    private long managerId;
    private String name;
    private int bgColor;
    private int textColor;
    private int competence;
    /**
     * Stored as a long, unlike the int flags of the other models, and read with getLong.
     */
    private long flags;

    public long getId() {
        return id;
    }

    public long getLocationId() {
        return locationId;
    }

    public long getManagerId() {
        return managerId;
    }

    public String getName() {
        return name;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getCompetence() {
        return competence;
    }

    public long getFlags() {
        return flags;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
            .put("id", id)
            .put("locationId", locationId)
            .put("managerId", managerId)
            .put("name", name)
            .put("bgColor", bgColor)
            .put("textColor", textColor)
            .put("competence", competence)
            .put("flags", flags);
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // A null object leaves every field unchanged.
        if (json == null) {
            return;
        }
        // Only id and flags are required and throw JSONException when missing. The other numeric
        // fields default to 0 when absent.
        id = json.getLong("id");
        locationId = json.optLong("locationId");
        managerId = json.optLong("managerId");
        name = JSONUtils.optString(json, "name");
        bgColor = json.optInt("bgColor");
        textColor = json.optInt("textColor");
        competence = json.optInt("competence");
        flags = json.getLong("flags");
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(@NonNull Workgroup other) {
        // Both names must be non-null, or compareToIgnoreCase throws. Equal names, ignoring case,
        // fall back to ascending id, so two distinct workgroups compare equal only when their ids
        // match.
        int result = name.compareToIgnoreCase(other.name);
        if (result == 0) {
            result = id < other.id ? -1 : (id > other.id ? 1 : 0);
        }
        return result;
    }

}
