/*
 * Holds one assignment record that ties a timeslot, a username, a status code and a task together,
 * and converts it to and from a JSON object. toJSON writes the same five keys that fromJSON reads,
 * so an object written out can be read back into an equal one.
 */
package com.velbevex.workgendafieldops.model;

import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Assignment implements JSONSerializable {

    private long id;
    private long timeslotId;
    private String username;
    private int status;
    private long taskId;

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
            .put("id", id)
            .put("timeslotId", timeslotId)
            .put("username", username)
            .put("status", status)
            .put("taskId", taskId);
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // The id, timeslotId, status and taskId keys are required: a missing or non-numeric value
        // makes the org.json getter throw JSONException. Fields assigned before the failing key
        // keep their new values.
        id = json.getLong("id");
        timeslotId = json.getLong("timeslotId");
        username = JSONUtils.optString(json, "username");
        status = json.getInt("status");
        taskId = json.getLong("taskId");
    }

    public long getId() {
        return id;
    }

    public long getTimeslotId() {
        return timeslotId;
    }

    public String getUsername() {
        return username;
    }

    public int getStatus() {
        return status;
    }

    public long getTaskId() {
        return taskId;
    }
}
