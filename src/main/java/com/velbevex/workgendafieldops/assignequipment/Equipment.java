/*
 * Holds one piece of equipment tied to a location and a workgroup, and converts it to and from a
 * JSON object using the same key names in both directions. compareTo sorts items by description,
 * then size, then workgroup name, and finally by id.
 */
package com.velbevex.workgendafieldops.assignequipment;

import androidx.annotation.NonNull;

import com.velbevex.workgendafieldops.utils.CompareUtils;
import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wgo Equipment
 */
public class Equipment implements JSONSerializable, Comparable<Equipment> {
    private long id, locationId, workgroupId;
    private String workgroupName, description, size, username;

    public long getId() {
        return id;
    }

    public long getLocationId() {
        return locationId;
    }

    public long getWorkgroupId() {
        return workgroupId;
    }

    public String getWorkgroupName() {
        return workgroupName;
    }

    public String getDescription() {
        return description;
    }

    public String getSize() {
        return size;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("locationId", locationId)
                .put("workgroupId", workgroupId)
                .put("workgroupName", workgroupName)
                .put("description", description)
                .put("size", size)
                .put("username", username);
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // id, locationId, workgroupId and description are required and throw a JSONException when
        // missing; workgroupName, size and username are optional.
        id = json.getLong("id");
        locationId = json.getLong("locationId");
        workgroupId = json.getLong("workgroupId");
        workgroupName = JSONUtils.optString(json, "workgroupName");
        description = json.getString("description");
        size = JSONUtils.optString(json, "size");
        username = JSONUtils.optString(json, "username");
    }

    /**
     * Each key is consulted only when all earlier keys compare equal; two "Drill" items with the
     * same size and workgroup name but ids 5 and 9 compare as -1.
     */
    @Override
    public int compareTo(@NonNull Equipment o) {
        int eval = CompareUtils.compare(description, o.description);
        if (eval == 0) {
            eval = CompareUtils.compare(size, o.size);
        }
        if (eval == 0) {
            eval = CompareUtils.compare(workgroupName, o.workgroupName);
        }
        if (eval == 0) {
            // Comparing explicitly avoids the overflow that subtracting the two longs and
            // narrowing the result to int could cause; this last step makes items equal only when
            // their ids also match.
            eval = id < o.id ? -1 : id > o.id ? 1 : 0;
        }
        return eval;
    }
}
