package com.velbevex.workgendafieldops.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementations built through JSONUtils.fromJSON need a public no-arg constructor; fromJSON must
 * accept null.
 */
public interface JSONSerializable {
    /**
     * Put all the values of this object in a {@link JSONObject}.
     */
    @NonNull
    JSONObject toJSON() throws JSONException;

    /**
     * Assign to this object all the values retrieved in the {@link JSONObject} specified.
     */
    void fromJSON(@Nullable JSONObject jsonObject) throws JSONException;
}
