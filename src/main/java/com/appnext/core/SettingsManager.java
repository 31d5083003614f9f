/*
 * Caches one config map per address: the first read, or a change of getUrl(), posts getParams()
 * there and keeps every key's value as a string.
 */
package com.appnext.core;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

// reads the JSON config at getUrl() once per address; a failed read gives null and is retried
public abstract class SettingsManager {

	private HashMap config;
	private String configUrl;

	protected abstract String getUrl();

	protected abstract HashMap getParams();

	public synchronized HashMap getConfig() {
		String url = getUrl();
		// After a failed read, configUrl still differs or config is still null, so the next call
		// fetches again.
		if (config == null || !url.equals(configUrl)) {
			try {
				JSONObject json = new JSONObject(AppnextHelperClass.performURLCall(url, getParams()));
				HashMap values = new HashMap();
				for (Iterator keys = json.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					values.put(key, json.getString(key));
				}
				config = values;
				configUrl = url;
			} catch (Exception e) {
				AppnextHelperClass.log("config " + url + " failed: " + e);
				// On failure, any earlier map is kept but not returned.
				return null;
			}
		}
		return config;
	}

}
