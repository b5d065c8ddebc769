/*
 * Holds one scheduled assignment of a user to a project and workgroup, and converts it to and from
 * a JSON object. fromJSON reads the same key names that toJSON writes, and both use the same
 * minute-precision date pattern. A round trip therefore keeps the values, except that seconds are
 * lost and extra-property keys become lowercase.
 */
package com.velbevex.workgendafieldops.assignequipment;

import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wgo Assignment
 */
public class Assignment implements JSONSerializable {
    private long id;
    private Date startTime, endTime;
    private long projectId, workgroupId;
    private String workgroupName;
    private int status;
    private String username, name, userExtraProp;
    /**
     * fromJSON stores these keys in lowercase, but getUserExtraProp(String) looks the name up
     * unchanged; an incoming key "Badge" is stored as "badge", so a lookup with "Badge" returns
     * null.
     */
    private HashMap<String, String> userExtras = new HashMap<>();

    public long getId() {
        return id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getProjectId() {
        return projectId;
    }

    public long getWorkgroupId() {
        return workgroupId;
    }

    public String getWorkgroupName() {
        return workgroupName;
    }

    public int getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getUserExtraProp() {
        return userExtraProp;
    }

    public String getUserExtraProp(String propName) {
        return userExtras.get(propName);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // format needs non-null startTime and endTime, which fromJSON always sets or else throws;
        // seconds and milliseconds are not written.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return new JSONObject()
                .put("id", id)
                .put("startTime", sdf.format(startTime))
                .put("endTime", sdf.format(endTime))
                .put("projectId", projectId)
                .put("workgroupId", workgroupId)
                .put("workgroupName", workgroupName)
                .put("status", status)
                .put("username", username)
                .put("name", name)
                .put("userExtraProp", userExtraProp)
                .put("userExtras", new JSONObject(userExtras));
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        id = json.getLong("id");
        // Any failure, including a missing key, is rethrown as a JSONException that names the
        // expected pattern and the raw value.
        try {
            startTime = sdf.parse(json.getString("startTime"));
        } catch (Exception e) {
            throw new JSONException("Invalid startTime property (yyyy-MM-dd HH:mm) " + json.opt("startTime"));
        }
        try {
            endTime = sdf.parse(json.getString("endTime"));
        } catch (Exception e) {
            throw new JSONException("Invalid endTime property (yyyy-MM-dd HH:mm) " + json.opt("endTime"));
        }
        // projectId and workgroupId default to 0 when absent, while status, username and name are
        // required and throw a JSONException when missing.
        projectId = json.optLong("projectId");
        workgroupId = json.optLong("workgroupId");
        workgroupName = JSONUtils.optString(json, "workgroupName");
        status = json.getInt("status");
        username = json.getString("username");
        name = json.getString("name");
        userExtraProp = JSONUtils.optString(json, "userExtraProp");
        // The map is not cleared first, so a second fromJSON on the same object keeps earlier keys
        // that the new object does not overwrite.
        JSONObject userExtrasJSON = json.optJSONObject("userExtras");
        if (userExtrasJSON != null) {
            Iterator<String> itr = userExtrasJSON.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                userExtras.put(key.toLowerCase(), userExtrasJSON.getString(key));
            }
        }
    }
}
