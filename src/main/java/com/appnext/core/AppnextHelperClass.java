/*
 * Static helpers for the SDK's HTTP calls, stats reports, logging and device identity.
 * performURLCall is the single network path, and report and the managers build on it.
 */
package com.appnext.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Scanner;
import java.util.UUID;

public class AppnextHelperClass {

	private static final String TAG = "appnext";

	// GETs url, or POSTs params form-encoded when not null; returns the body
	public static String performURLCall(String url, HashMap params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (params != null) {
			// Pairs are joined with "&" in the map's iteration order, each key and value UTF-8
			// form-encoded; {k: "v w"} becomes "k=v+w".
			String body = "";
			for (Object key : params.keySet())
				body += (body.equals("") ? "" : "&") + URLEncoder.encode("" + key, "UTF-8") + "="
						+ URLEncoder.encode("" + params.get(key), "UTF-8");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream output = connection.getOutputStream();
			output.write(body.getBytes("UTF-8"));
			output.close();
		}
		// Any status of 400 or above becomes an IOException carrying the URL and code, so callers
		// see text such as "... answered 404".
		if (connection.getResponseCode() >= 400)
			throw new IOException(url + " answered " + connection.getResponseCode());
		// The "\A" delimiter makes the whole stream one token; an empty body yields "".
		Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return body.hasNext() ? body.next() : "";
	}

	// param comes URL-encoded; a failed report is only logged
	public static void report(String tid, String placementId, String param, String event) {
		try {
			// tid, placementId and event go in unencoded; only param arrives pre-encoded from the
			// caller.
			performURLCall("https://admin.appnext.com/stats.aspx?tid=" + tid + "&id=" + placementId
					+ "&param=" + param + "&event=" + event, null);
		} catch (Exception e) {
			log("report " + event + " failed: " + e);
		}
	}

	public static void log(String message) {
		Log.v(TAG, message);
	}

	// no advertising-id service here: a random id kept in the app's preferences
	public static synchronized String getAdsID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// The id is created once and committed synchronously; the method is synchronized so two
		// threads cannot each store a different id.
		if (!preferences.contains("adsid"))
			preferences.edit().putString("adsid", UUID.randomUUID().toString()).commit();
		return preferences.getString("adsid", "");
	}

	public static String getDevice() {
		// Encoded because the model name goes straight into query strings.
		return URLEncoder.encode(Build.MODEL);
	}

	public static String convertExceptionToString(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}

}
