/*
 * Holds an assignment record (username, name, HR id and numeric status) and converts it to and
 * from a JSON object with the same four keys.
 */
package com.velbevex.workgendafieldops.reassignproject;

import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

class Assignment implements JSONSerializable {

    private String username;
    private String name;
    private String hrId;
    private int status;

    String getUsername() {
        return username;
    }

    String getName() {
        return name;
    }

    public String getHrId() {
        return hrId;
    }

    int getStatus() {
        return status;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("username", username)
                .put("name", name)
                .put("hrId", hrId)
                .put("status", status);
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // username, name and status are required, because getString and getInt throw JSONException
        // when a key is missing; hrId instead goes through JSONUtils.optString.
        username = json.getString("username");
        name = json.getString("name");
        hrId = JSONUtils.optString(json, "hrId");
        status = json.getInt("status");
    }


}
