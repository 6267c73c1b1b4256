/*
 * Shared HTTP helpers for the cloud managers: a new Apache client per request, a status check, and
 * readers that parse a whole response body, decoded as UTF-8, into JSON.
 */
package com.prinotra.android.libapi;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseAPI {
	//Server root without a trailing '/', set at start from a string resource
	public static String baseUrl = "";

	public static HttpClient CreateHttpClient () {
		return new DefaultHttpClient();
	}

	/**
	 * Only 200 passes; other 2xx codes such as 201 or 204 count as failures.
	 */
	public static boolean isOKResponse (HttpResponse response) {
		return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
	}

	/**
	 * Throws JSONException when the body is not a JSON object, for example an array.
	 */
	public static JSONObject getJSONObjectFromResponse (HttpResponse response) throws Exception {
		return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}

	public static JSONArray getJSONArrayFromResponse (HttpResponse response) throws Exception {
		return new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}
}
