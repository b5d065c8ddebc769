/*
 * Helpers around org.json: string reads that return null for absent or JSON-null keys, and
 * conversion of JSONSerializable collections to and from arrays.
 */
package com.velbevex.workgendafieldops.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static String optString(JSONObject jsonObject, String name) {
        // isNull covers both a missing key and an explicit null; any other value comes back
        // through optString as its string form, so a number 5 reads as "5".
        return jsonObject.isNull(name) ? null : jsonObject.optString(name);
    }

    public static String optString(JSONObject jsonObject, String name, String fallback) {
        return jsonObject.isNull(name) ? fallback : jsonObject.optString(name, fallback);
    }

    @NonNull
    public static <T extends JSONSerializable> JSONArray toJSON(@Nullable Collection<T> collection) throws JSONException {
        JSONArray array = new JSONArray();
        // A null collection yields an empty array rather than failing.
        if (collection != null) {
            for (JSONSerializable element : collection) {
                array.put(element.toJSON());
            }
        }
        return array;
    }
    @NonNull
    public static <T extends JSONSerializable> ArrayList<T> fromJSON(@Nullable JSONArray jsonArray, @NonNull Class<T> clazz) throws JSONException {
        ArrayList<T> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i =0;i<jsonArray.length();i++) {
                try {
                    // clazz needs a public no-argument constructor; any failure, including an
                    // element that is not an object, aborts the whole list with a JSONException
                    // naming the class.
                    T element = clazz.newInstance();
                    element.fromJSON(jsonArray.getJSONObject(i));
                    list.add(element);
                } catch (Exception e) {
                    throw new JSONException("Error instantiating " + clazz.getCanonicalName());
                }
            }
        }
        return list;
    }
}
