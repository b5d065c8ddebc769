/*
 * Holds a user's identity, contact details and a per-workgroup ranking map, and converts them to
 * and from JSON. fromJSON also derives a display name from the trimmed first and last names. The
 * type and that display name are not written by toJSON, so a round trip through JSON loses them.
 * Users sort by first name, then last name ignoring case, then by the exact username.
 */
package com.velbevex.workgendafieldops.model;

import androidx.annotation.NonNull;

import com.velbevex.workgendafieldops.utils.CompareUtils;
import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements JSONSerializable, Comparable<User> {

    /**
     * The type is never read from or written to JSON. It changes only through the package-private
     * setType.
     */
    public enum Type {REGULAR, FALLBACK, DELETED}

    private Type type;
    private long locationId;
    private String username;
    private String firstName;
    private String lastName;
    /**
     * Derived in fromJSON from firstName and lastName, never read from JSON itself.
     */
    private String name;
    private String hrId;
    private String phone;
    private String email;
    /**
     * Maps workgroup id to ranking. Workgroups with no entry report ranking 0.
     */
    private HashMap<Long, Integer> rankings = new HashMap<>();

    public Type getType() {
        return type;
    }

    void setType(Type type) {
        this.type = type;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getHrId() {
        return hrId;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns 0 rather than null when the user has no ranking for the workgroup.
     */
    public int getRanking(long workgroupId) {
        Integer ranking = rankings.get(workgroupId);
        return ranking != null ? ranking : 0;
    }

    public Collection<Long> getWorkgroupIds() {
        return Collections.unmodifiableCollection(this.rankings.keySet());
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // JSON object keys must be strings, so workgroup ids are written as their decimal text.
        // fromJSON parses them back with Long.parseLong.
        JSONObject rankingsJSON = new JSONObject();
        for (Map.Entry<Long, Integer> entry : rankings.entrySet()) {
            rankingsJSON.put(Long.toString(entry.getKey()), entry.getValue());
        }
        return new JSONObject()
            .put("locationId", locationId)
            .put("username", username)
            .put("firstName", firstName)
            .put("lastName", lastName)
            .put("hrId", hrId)
            .put("phone", phone)
            .put("email", email)
            .put("rankings", rankingsJSON);
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        locationId = json.getLong("locationId");
        // locationId and username are required and throw JSONException when missing. The other
        // fields are optional.
        username = json.getString("username");
        // An empty default and trim keep the name composition below free of stray spaces.
        firstName = JSONUtils.optString(json, "firstName", "").trim();
        lastName = JSONUtils.optString(json, "lastName", "").trim();
        // Example: "Ann" and "Lee" give "Ann Lee", "Ann" and "" give "Ann", and two empty names
        // give "".
        name = firstName.isEmpty() ? lastName : (lastName.isEmpty() ? firstName : firstName + " " + lastName);
        hrId = JSONUtils.optString(json, "hrId");
        phone = JSONUtils.optString(json, "phone");
        email = JSONUtils.optString(json, "email");
        rankings.clear();
        JSONObject rankingsJSON = json.optJSONObject("rankings");
        if (rankingsJSON != null) {
            Iterator<String> keys = rankingsJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key that is not a decimal number throws NumberFormatException, which is not a
                // JSONException. Rankings parsed before that key stay in the map.
                long workgroupId = Long.parseLong(key);
                int ranking = rankingsJSON.getInt(key);
                rankings.put(workgroupId, ranking);
            }
        }
    }

    @Override
    public int compareTo(@NonNull User other) {
        int result = CompareUtils.compareToIgnoreCase(firstName, other.firstName);
        if (result == 0) {
            result = CompareUtils.compareToIgnoreCase(lastName, other.lastName);
        }
        if (result == 0) {
            // Username comparison is case-sensitive, unlike the name keys before it.
            result = username.compareTo(other.username);
        }
        return result;
    }

}
