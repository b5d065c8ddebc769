/*
 * Holds one timeslot with its workgroup id, start and end times and a bit set of flags, and
 * converts it to and from JSON. toJSON and fromJSON use the same five keys, and isDraft and
 * isOriginal test single bits of the flags.
 */
package com.velbevex.workgendafieldops.model;

import com.velbevex.workgendafieldops.utils.JSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Timeslot implements JSONSerializable {

    /**
     * Bit values combined in the flags field. Example: flags 0x9 sets both FLAG_DRAFT and
     * FLAG_ORIGINAL, so isDraft and isOriginal both return true.
     */
    public final static int FLAG_DRAFT = 0x1;
    public final static int FLAG_ORIGINAL = 0x8;
    public final static int FLAG_NO_MANDATORY_PAUSE = 0x10;

    private long id;
    private long workgroupId;
    private long startTime;
    private long endTime;
    private int flags;

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
            .put("id", id)
            .put("workgroupId", workgroupId)
            .put("startTime", startTime)
            .put("endTime", endTime)
            .put("flags", flags);
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // Every key is required here. A missing key throws JSONException, and the fields assigned
        // before it keep their new values.
        id = json.getLong("id");
        workgroupId = json.getLong("workgroupId");
        startTime = json.getLong("startTime");
        endTime = json.getLong("endTime");
        flags = json.getInt("flags");
    }

    public long getId() {
        return id;
    }

    public long getWorkgroupId() {
        return workgroupId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isOriginal() {
        return (flags & FLAG_ORIGINAL) != 0;
    }

    public boolean isDraft() {
        return (flags & FLAG_DRAFT) != 0;
    }
}
