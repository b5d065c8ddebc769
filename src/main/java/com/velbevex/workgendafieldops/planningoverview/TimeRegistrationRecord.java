/*
 * Represents one time registration with a required start and an optional end, converted to and
 * from JSON with minute-precision dates. A null endTime is written as a missing key and read back
 * as null.
 */
package com.velbevex.workgendafieldops.planningoverview;

import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeRegistrationRecord implements JSONSerializable {
    private Date startTime;
    private Date endTime;

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // startTime is formatted unconditionally here, while endTime is written only when it is
        // set.
        json.put("startTime", formatter.format(this.startTime));
        if (endTime != null) {
            json.put("endTime", formatter.format(this.endTime));
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Both values are read as optional; a start that cannot be parsed, for whatever reason,
        // becomes a JSONException carrying the raw text.
        String starts = JSONUtils.optString(json, "startTime");
        String ends = JSONUtils.optString(json, "endTime");
        try {
            this.startTime = formatter.parse(starts);
        } catch (Exception e) {
            throw new JSONException("Invalid startTime property (yyyy-MM-dd HH:mm) " + starts);
        }
        // Without an end value, endTime keeps its current value, which is null for a newly created
        // record.
        if (ends != null) {
            try {
                this.endTime = formatter.parse(ends);
            } catch (Exception e) {
                throw new JSONException("Invalid endTime property (yyyy-MM-dd HH:mm) " + ends);
            }
        }
    }

}
