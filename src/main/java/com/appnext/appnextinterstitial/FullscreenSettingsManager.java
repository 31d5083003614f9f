/*
 * A single, lazily created holder for the fullscreen config. It supplies the config address and
 * optional request parameters through the inherited getUrl and getParams hooks, and setUrl and
 * setParams replace them.
 */
package com.appnext.appnextinterstitial;

import com.appnext.core.SettingsManager;

import java.util.HashMap;

public class FullscreenSettingsManager extends SettingsManager {

	private static FullscreenSettingsManager instance;
	private String url = "https://appnext-a.akamaihd.net/tools/sdkhtml/rewarded/v13/fullscreen_config.txt";
	/**
	 * Null until setParams is called.
	 */
	private HashMap params = null;

	private FullscreenSettingsManager() {
	}

	public static FullscreenSettingsManager getInstance() {
		if (instance == null)
			instance = new FullscreenSettingsManager();
		return instance;
	}

	@Override
	protected String getUrl() {
		return url;
	}

	@Override
	protected HashMap getParams() {
		return params;
	}

	public void setParams(HashMap params) {
		this.params = params;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
