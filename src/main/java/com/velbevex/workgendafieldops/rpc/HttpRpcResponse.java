/*
 * Captures one HTTP exchange as plain values (status code, reason phrase, body text, any
 * exception), so they stay usable after the connection is closed. The body is read only on HTTP
 * 200, so a null result means a non-200 status or a failure.
 */
package com.velbevex.workgendafieldops.rpc;

import java.io.PrintWriter;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.json.JSONException;

@SuppressWarnings("unused")
public class HttpRpcResponse {

	private int httpCode;
	private String httpReason;
	private String result;
	private Exception exception;

	public HttpRpcResponse(HttpURLConnection connection) {
		try {
			this.httpCode = connection.getResponseCode();
			this.httpReason = connection.getResponseMessage();
			if (this.httpCode == HttpURLConnection.HTTP_OK)
				this.result = IOUtils.toString(connection.getInputStream(), "UTF-8");
		} catch (Exception e) {
			// A failure while reading the status or body is stored instead of thrown, and result
			// is left null.
			this.exception = e;
			this.result = null;
		}
	}

	public HttpRpcResponse(Exception exception) {
		// Leaves httpCode at 0, which toString treats as no status received.
		this.exception = exception;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getHttpReason() {
		return httpReason;
	}

	/**
	 * Parses the body on every call and throws JSONException if it is not a JSON object; returns
	 * null when there is no body.
	 */
	public HttpRpcResult getResult() throws JSONException {
		return result != null ? new HttpRpcResult(result) : null;
	}

	public String getString() {
		return result;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		// A body takes precedence. Otherwise a 404 with no exception gives "Failed with HTTP
		// status 404", and an exception adds its stack trace on the next line.
		if (result != null)
			return result;
		StringBuilder sb = new StringBuilder("Failed");
		if (this.httpCode != 0)
			sb.append(" with HTTP status ").append(this.httpCode);
		if (this.exception != null) {
			sb.append("\n");
			this.exception.printStackTrace(new PrintWriter(new StringBuilderWriter(sb)));
		}
		return sb.toString();
	}
}
