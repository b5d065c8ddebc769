/*
 * Builds and runs one HTTP RPC call against the configured base URL. The Builder collects a module
 * path, an optional method name sent as a header, and name/value parameters. build() resolves the
 * URL, sets the identity, method, credential and company headers, and for POST writes the form
 * body right away. The first call to getImage, saveFile or getResponse uses the connection, then
 * disconnects and clears it, so any later call logs an error and returns null.
 */
package com.velbevex.workgendafieldops.rpc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.WorkgendaFieldOpsApp;
import com.velbevex.workgendafieldops.settings.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRpcRequest {
	private final static Logger LOG = LoggerFactory.getLogger(HttpRpcRequest.class);

	private static final String VALUE_IDENTITY = "FieldOpsApp";
	private static final String HEADER_IDENTITY = "Workgenda.Identity";
	private static final String HEADER_USER = "Workgenda.User";
	private static final String HEADER_COMPANY = "Workgenda.Company";
	private static final String HEADER_AUTHORIZATION = "Authorization";

	private static final String HEADER_METHOD = "Workgenda.Method";

	/**
	 * Null once one of the three execution methods has run, which is how reuse is detected.
	 */
	private HttpURLConnection connection;

	private HttpRpcRequest(HttpURLConnection connection) {
		this.connection = connection;
	}

	@SuppressWarnings("WeakerAccess")
	public static class Builder {

		private Context context;
		private String module;
		private String method;

		private boolean post;

		/**
		 * Parallel lists, where names.get(i) pairs with values.get(i); duplicate names are kept,
		 * so repeated keys go out in insertion order.
		 */
		private ArrayList<String> names = new ArrayList<>();
		private ArrayList<Object> values = new ArrayList<>();

		public Builder() {
			this.context = WorkgendaFieldOpsApp.getAppContext();
		}

		public Builder setModule(int resId) {
			this.module = context.getString(resId);
			return this;
		}

		public Builder setModule(String module) {
			this.module = module;
			return this;
		}

		public Builder setMethod(int resId) {
			this.method = context.getString(resId);
			return this;
		}

		public Builder setMethod(String method) {
			this.method = method;
			return this;
		}

		public Builder setPost() {
			this.post = true;
			return this;
		}

		/**
		 * A blank or null name throws IllegalArgumentException before anything is added, so both
		 * lists stay the same length; a null value is allowed and is sent as an empty value, e.g.
		 * "note=".
		 */
		public Builder addParam(String name, Object value) {
			if (!TextUtils.isEmpty(name))
				this.names.add(name.trim());
			else
				throw new IllegalArgumentException("Invalid param name " + name);
			this.values.add(value);
			return this;
		}

		/**
		 * Adds one pair per element under the same trimmed name, e.g. name "id" with [3, 5]
		 * becomes "id=3&id=5"; an empty collection adds nothing.
		 */
		public <T> Builder addParams(String name, Collection<T> values) {
			if (!TextUtils.isEmpty(name))
				name = name.trim();
			else
				throw new IllegalArgumentException("Invalid param name " + name);
			for (T value : values) {
				this.names.add(name);
				this.values.add(value);
			}
			return this;
		}

		/**
		 * Pairs follow the map's iteration order; a blank key throws midway and leaves the pairs
		 * added before it in place.
		 */
		public Builder addParams(Map<String, Object> content) {
			for (Map.Entry<String, Object> entry : content.entrySet()) {
				if (!TextUtils.isEmpty(entry.getKey()))
					this.names.add(entry.getKey().trim());
				else
					throw new IllegalArgumentException("Invalid param name " + entry.getKey());
				this.values.add(entry.getValue());
			}
			return this;
		}

		/**
		 * Only the module is mandatory. Credentials and company are read from Settings when build
		 * runs, not when the request executes.
		 */
		public HttpRpcRequest build() throws IOException {

			if (module == null)
				throw new IllegalStateException("Module is mandatory for a RPC call");

			URL baseUrl = new URL(context.getString(R.string.config_base_url));
			URL url;
			// A GET, the default, carries parameters in the query string; a POST, or a call with
			// no parameters, uses the bare module as the URL.
			if (!this.post && !this.names.isEmpty()) {
				StringBuilder path = new StringBuilder(module);
				try {
					for (int i = 0; i < names.size(); i++) {
						String name = names.get(i);
						Object value = values.get(i);
						// Each name and value is form-encoded in UTF-8, so "a b&c" becomes
						// "a+b%26c"; the first pair is prefixed with "?" and each later one with
						// "&".
						path.append(i > 0 ? "&" : "?")
								.append(URLEncoder.encode(name, "UTF-8"))
								.append("=")
								.append(value != null ? URLEncoder.encode(value.toString(), "UTF-8") : "");
					}
				} catch (UnsupportedEncodingException e) {
					// won't happen
				}
				// The module is resolved relative to the base URL, so a module starting with "/"
				// replaces the base path instead of appending to it.
				url = new URL(baseUrl, path.toString());
			} else
				url = new URL(baseUrl, module);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// Request properties can only be set before the connection is opened, and
			// getOutputStream below opens it for POST, so every header is set first.
			connection.setRequestProperty(HEADER_IDENTITY, VALUE_IDENTITY);
			if (method != null)
				connection.setRequestProperty(HEADER_METHOD, method);

			Settings settings = Settings.getInstance();
			String user = settings.getUsername();
			// Authorization goes out only when a username is stored; otherwise the request still
			// proceeds without credentials and a warning is logged.
			if (!TextUtils.isEmpty(user)) {
				String password = settings.getPassword();

				connection.setRequestProperty(HEADER_USER, user);
				// NO_WRAP keeps the Base64 text on one line, because a line break would break the
				// header value.
				connection.setRequestProperty(HEADER_AUTHORIZATION, "Basic " +
						Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));

			} else
				LOG.warn("Invalid credentials");

			String company = settings.getCompanyShortName();
			if (company != null)
				connection.setRequestProperty(HEADER_COMPANY, company);

			// setDoOutput makes HttpURLConnection use POST; a POST with no parameters sends no
			// body.
			if (this.post) {
				connection.setDoOutput(true);
				if (!this.names.isEmpty()) {
					// The body uses the same UTF-8 form encoding as the query string, in the shape
					// name=value&name=value.
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
					try {
						for (int i = 0; i < names.size(); i++) {
							String name = names.get(i);
							Object value = values.get(i);
							if (i > 0)
								writer.append("&");
							writer.append(URLEncoder.encode(name, "UTF-8"))
									.append("=")
									.append(value != null ? URLEncoder.encode(value.toString(), "UTF-8") : "");
						}
					} catch (UnsupportedEncodingException e) {
						// won't happen
					}
					writer.flush();
					// Closing the writer also closes the connection's output stream, which ends
					// the body before any response is read.
					writer.close();
				}
			}

			return new HttpRpcRequest(connection);
		}
	}

	/**
	 * Returns a bitmap only on HTTP 200. Any other status, an IOException or a reused request
	 * gives null, and decodeStream itself returns null for data it cannot decode.
	 */
	public Bitmap getImage() {
		try {
			if (connection != null) {
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
					return BitmapFactory.decodeStream(in);
				} else
					LOG.error("Error downloading image from {} with method {}",
							connection.getURL(),
							connection.getRequestProperty(HEADER_METHOD));
			} else
				LOG.error("Cannot reuse a RPC request");
		} catch (IOException e) {
			LOG.error("Error downloading image from {} with method {}",
					connection.getURL(),
					connection.getRequestProperty(HEADER_METHOD),
					e);
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return null;
	}

	/**
	 * Copies a 200 body into the file, then wraps the connection in a response. A non-200 status
	 * still returns a response with that status, and an IOException returns one holding the
	 * exception. Only a reused request returns null.
	 */
	public HttpRpcResponse saveFile(File file) {
		try {
			if (connection != null) {
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					FileOutputStream outputStream = new FileOutputStream(file);
					try {
						// The stream is flushed and closed in finally, so the file handle is
						// released even when the copy fails.
						IOUtils.copy(connection.getInputStream(), outputStream);
					} finally {
						outputStream.flush();
						outputStream.close();
					}
				} else
					LOG.error("Error downloading file from {} with method {}",
							connection.getURL(),
							connection.getRequestProperty(HEADER_METHOD));
				// Created before finally disconnects, while the status line can still be read.
				return new HttpRpcResponse(connection);
			} else
				LOG.error("Cannot reuse a RPC request");
		} catch (IOException e) {
			LOG.error("Error downloading file from {} with method {}",
					connection.getURL(),
					connection.getRequestProperty(HEADER_METHOD),
					e);
			return new HttpRpcResponse(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return null;
	}

	public HttpRpcResponse getResponse() {
		try {
			if (connection != null) {
				connection.connect();
				// HttpRpcResponse's constructor reads the status and body at once, which it must
				// do here because finally disconnects before the caller gets the response.
				return new HttpRpcResponse(connection);
			} else
				LOG.error("Cannot reuse a RPC request");
		} catch (IOException e) {
			LOG.error("Error retrieving result from {} with method {}",
					connection.getURL(),
					connection.getRequestProperty(HEADER_METHOD),
					e);
			return new HttpRpcResponse(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return null;
	}
}
