/*
 * Holds a location's name, time zone, locale, task granularity and an ordered list of fallback
 * location ids, and converts it to and from JSON. fromJSON replaces every field from the object,
 * and toJSON writes the fallback list under the key fromJSON reads back. Locations sort by name
 * ignoring case, then by id.
 */
package com.velbevex.workgendafieldops.model;

import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import com.velbevex.workgendafieldops.utils.JSONSerializable;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location implements JSONSerializable, Comparable<Location> {
    private long id;
    private String name;
    private String timeZone;
    /**
     * Created eagerly, so fromJSON can always clear it and getFallbackIds never returns null.
     */
    private ArrayList<Long> fallbackIds = new ArrayList<>();
    private String locale;

    private int taskGranularity;

    private final static LongSparseArray<Location> items = new LongSparseArray<>();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getLocale() {
        return locale;
    }

    public int getTaskGranularity() {
        return taskGranularity;
    }

    /**
     * Callers get a read-only view, so only fromJSON can change the list.
     */
    public Collection<Long> getFallbackIds() {
        return Collections.unmodifiableCollection(this.fallbackIds);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
            .put("id", id)
            .put("name", name)
            .put("timeZone", timeZone)
            .put("locale", locale)
            .put("taskGranularity", taskGranularity)
            .put("fallbacks", new JSONArray(fallbackIds));
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = JSONUtils.optString(json, "name");
        timeZone = JSONUtils.optString(json, "timeZone");
        locale = JSONUtils.optString(json, "locale");
        // A missing "taskGranularity" falls back to 5 instead of org.json's default of 0.
        taskGranularity = json.optInt("taskGranularity", 5);
        // Cleared first, so reusing an instance replaces the old fallback ids instead of appending
        // to them.
        fallbackIds.clear();
        JSONArray fallbacks = json.optJSONArray("fallbacks");
        if (fallbacks != null) {
            for (int i = 0; i < fallbacks.length(); ++i) {
                fallbackIds.add(fallbacks.getLong(i));
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "Location{" +
            "id=" + id +
            ", name='" + name + '\'' +
            '}';
    }

    /**
     * Both names must be non-null, or compareToIgnoreCase throws. Example: "Depot" and "depot" tie
     * on name, so the location with id 3 sorts before the one with id 7.
     */
    @Override
    public int compareTo(@NonNull Location other) {
        int result = name.compareToIgnoreCase(other.name);
        if (result == 0) {
            result = id < other.id ? -1 : (id > other.id ? 1 : 0);
        }
        return result;
    }

}
