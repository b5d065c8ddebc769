/*
 * Reads the server's JSON reply: a success flag, a result that may be an object or an array, and
 * on failure a cause, code, message and stack. The constructor throws JSONException when the text
 * is not a JSON object.
 */
package com.velbevex.workgendafieldops.rpc;

import com.velbevex.workgendafieldops.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRpcResult {

	private JSONObject json;

	HttpRpcResult(String result) throws JSONException {
		json = new JSONObject(result);
	}

	public boolean isSuccess() {
		// optBoolean gives false when the flag is absent, so a missing flag reads as failure.
		return json.optBoolean("success");
	}

	/**
	 * Both result getters read the same key, and whichever one does not match the stored type
	 * returns null.
	 */
	public JSONObject getResultObject() {
		return json.optJSONObject("result");
	}

	public JSONArray getResultArray() {
		return json.optJSONArray("result");
	}

	public String getCause() {
		return JSONUtils.optString(json, "cause");
	}

	public int getCode() {
		// Returns 0 when no code is present.
		return json.optInt("code");
	}

	public String getMessage() {
		return JSONUtils.optString(json, "message");
	}

	public String getStack() {
		return JSONUtils.optString(json, "stack");
	}
}
