/*
 * Sends one JSON HTTP request per execute call and keeps its outcome in fields for the caller to
 * read afterwards. Headers and params pile up through addHeader, addParam and addParams, then
 * execute sends them; POST and PUT carry the params as the body, GET sends none. After execute,
 * getResponseCode, getMessage and getResponse report that call's result, and an IOException raised
 * once the connection is open becomes response code -1.
 */
package com.brarotro.push.lib;

import com.brarotro.push.lib.util.Consts;
import com.brarotro.push.lib.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal REST client on HttpURLConnection. Params are sent as a JSON body with POST and PUT. The
 * response code, message and body are kept for the caller after {@link #execute(int)}.
 */
public class BrarotroRestClient {

	private final String url;
	/**
	 * Insertion order is kept, and adding a header name again replaces its earlier value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final JSONObject params = new JSONObject();

	private int responseCode;
	private String message;
	private String response;

	public BrarotroRestClient(String url) {
		this.url = url;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addParam(String name, String value) {
		try {
			params.put(name, value);
		} catch (JSONException e) {
			Util.LogError(e.toString(), this);
		}
	}

	public void addParams(JSONObject jsonParams) {
		Iterator<String> keys = jsonParams.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				// Values are copied as they are, and a key already in params is overwritten.
				params.put(key, jsonParams.get(key));
			} catch (JSONException e) {
				Util.LogError(e.toString(), this);
			}
		}
	}

	/**
	 * Sends the request.
	 * 
	 * @param method {@link Consts#GET}, {@link Consts#POST} or {@link Consts#PUT}
	 */
	public void execute(int method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any method code other than GET or PUT is sent as POST.
			connection.setRequestMethod(method == Consts.GET ? "GET" : method == Consts.PUT ? "PUT" : "POST");
			connection.setRequestProperty("User-Agent", Consts.USER_AGENT);
			connection.setRequestProperty("Accept", "application/json");
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (method != Consts.GET) {
				byte[] body = params.toString().getBytes(Consts.CHAR_SET);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=" + Consts.CHAR_SET);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			responseCode = connection.getResponseCode();
			message = connection.getResponseMessage();
			// Codes 400 and above carry their body on the error stream, so a 404 reply is read
			// from getErrorStream; a null stream leaves the response as an empty string.
			InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			response = in == null ? "" : read(in);
		} catch (IOException e) {
			// A connection that fails is a request with no response code, which the caller retries.
			responseCode = -1;
			message = e.toString();
			// Null rather than "" tells the caller no reply arrived at all.
			response = null;
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies up to 4096 bytes at a time until read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString(Consts.CHAR_SET);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getMessage() {
		return message;
	}

	public String getResponse() {
		return response;
	}
}
