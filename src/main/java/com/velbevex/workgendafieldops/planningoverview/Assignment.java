/*
 * Holds one planned assignment received from the planning-overview RPC: its time span, status,
 * project, user, display name, an optional user extra property and the time registration records
 * logged against it. toJSON and fromJSON convert it to and from a JSONObject with minute-precision
 * dates, and each nested record goes through TimeRegistrationRecord's own JSON methods. The
 * fragment builds instances with fromJSON and reads them only through the getters.
 */
package com.velbevex.workgendafieldops.planningoverview;

import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Assignment implements JSONSerializable {
    private long id;
    private Date startTime;
    private Date endTime;
    private int status;
    private long projectId;
    private String username;
    private String name;
    /**
     * Starts empty and is replaced as a whole by fromJSON; the fragment treats a non-empty list as
     * the assignment being checked in.
     */
    private ArrayList<TimeRegistrationRecord> records = new ArrayList<>();
    private String userExtraProp;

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

    public int getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public ArrayList<TimeRegistrationRecord> getRecords() {
        return records;
    }

    public String getUserExtraProp() {
        return userExtraProp;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Minute precision only: seconds and milliseconds of startTime and endTime are dropped, so
        // a round trip through toJSON and fromJSON turns 09:15:42 into 09:15.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return new JSONObject()
                .put("id", id)
                .put("startTime", formatter.format(startTime))
                .put("endTime", formatter.format(endTime))
                .put("projectId", projectId)
                .put("status", status)
                .put("username", username)
                .put("name", name)
                .put("userExtraProp", userExtraProp)
                .put("records", JSONUtils.toJSON(records));
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // Parses in the device's default time zone; a new formatter per call means no
        // SimpleDateFormat instance, which is not thread-safe, is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        this.id = json.getLong("id");
        // Any failure, whether a missing key or unparsable text, is rethrown as JSONException
        // quoting the raw value, so callers see one exception type.
        try {
            this.startTime = formatter.parse(json.getString("startTime"));
        } catch (Exception e) {
            throw new JSONException("Invalid startTime property (yyyy-MM-dd HH:mm) " + json.opt("startTime"));
        }
        try {
            this.endTime = formatter.parse(json.getString("endTime"));
        } catch (Exception e) {
            throw new JSONException("Invalid endTime property (yyyy-MM-dd HH:mm) " + json.opt("endTime"));
        }
        // Unlike status and id, projectId is optional and becomes 0 when absent; 0 is also the id
        // the fragment filters on when no project is selected.
        this.projectId = json.optLong("projectId");
        this.status = json.getInt("status");
        this.username = json.getString("username");
        this.name = json.getString("name");
        this.userExtraProp = JSONUtils.optString(json, "userExtraProp");
        this.records = JSONUtils.fromJSON(json.getJSONArray("records"), TimeRegistrationRecord.class);
    }

}
