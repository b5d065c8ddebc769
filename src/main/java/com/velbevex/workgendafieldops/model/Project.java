/*
 * Holds a project record and converts it to and from JSON, tracking one primary location plus an
 * optional set of extra location ids. isVisible checks a location against both, and a flag bit
 * marks whether the project is shared across fallback locations. Sorting is by description, then
 * name, external id, cost center code and contract, all ignoring case, with id as the final
 * tie-breaker so distinct ids never compare equal.
 */
package com.velbevex.workgendafieldops.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.velbevex.workgendafieldops.utils.CompareUtils;
import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project implements JSONSerializable, Comparable<Project> {

    /**
     * Bit tested by isSharedAcrossFallbackLocations against the flags read from JSON.
     */
    public final static int FLAGS_LOCATIONS_SHARED = 0x800;

    private long id;
    private long locationId;
    private String externalId;
    private String costCenterCode;
    private String name;
    private String contract;
    private String description;
    private int flags;
    /**
     * Stays null when the JSON has no "locationIds" array, so every reader must check for null, as
     * isVisible does.
     */
    private HashSet<Long> locationIds;

    public long getId() {
        return id;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getCostCenterCode() {
        return costCenterCode;
    }

    public String getName() {
        return name;
    }

    public String getContract() {
        return contract;
    }

    public String getDescription() {
        return description;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Example: with locationId 4 and locationIds {9, 12}, the project is visible for 4, 9 and 12,
     * and for no other location. With locationIds null, only 4 matches.
     */
    public boolean isVisible(long locationId) {
        return this.locationId == locationId || (locationIds != null && locationIds.contains(locationId));
    }

    public boolean isSharedAcrossFallbackLocations() {
        return (flags & FLAGS_LOCATIONS_SHARED) != 0;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
            .put("id", id)
            .put("locationId", locationId)
            .put("externalId", externalId)
            .put("costCenterCode", costCenterCode)
            .put("name", name)
            .put("contract", contract)
            .put("description", description)
            .put("flags", flags)
            .put("locationIds", new JSONArray(locationIds));
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // A null object leaves every field as it was instead of throwing.
        if (json == null) {
            return;
        }
        id = json.getLong("id");
        // Only "id" is required. A missing locationId or flags becomes 0, so flags 0 means no bits
        // are set.
        locationId = json.optLong("locationId");
        externalId = JSONUtils.optString(json, "externalId");
        costCenterCode = JSONUtils.optString(json, "costCenterCode");
        name = JSONUtils.optString(json, "name");
        contract = JSONUtils.optString(json, "contract");
        description = JSONUtils.optString(json, "description");
        flags = json.optInt("flags");
        JSONArray jsonLocationIds = json.optJSONArray("locationIds");
        // Reset before reading, so a set left over from an earlier call does not survive when the
        // new JSON has no array.
        locationIds = null;
        if (jsonLocationIds != null) {
            locationIds = new HashSet<>();
            for (int i = 0, s = jsonLocationIds.length(); i < s; ++i) {
                locationIds.add(jsonLocationIds.getLong(i));
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // The description is preferred as the display text. The name is used only when the
        // description is null or empty.
        if (!TextUtils.isEmpty(description)) {
            return description;
        }
        return name;
    }

    @Override
    public int compareTo(@NonNull Project other) {
        // Each key is consulted only on a tie of all earlier keys. Example: two projects whose
        // description, name, external id, cost center code and contract are all equal apart from
        // case are ordered by id, 5 before 8.
        int result = CompareUtils.compareToIgnoreCase(description, other.description);
        if (result == 0) {
            result = CompareUtils.compareToIgnoreCase(name, other.name);
        }
        if (result == 0) {
            result = CompareUtils.compareToIgnoreCase(externalId, other.externalId);
        }
        if (result == 0) {
            result = CompareUtils.compareToIgnoreCase(costCenterCode, other.costCenterCode);
        }
        if (result == 0) {
            result = CompareUtils.compareToIgnoreCase(contract, other.contract);
        }
        if (result == 0) {
            result = id < other.id ? -1 : (id > other.id ? 1 : 0);
        }
        return result;
    }

}
