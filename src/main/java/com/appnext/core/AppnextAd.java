package com.appnext.core;

import org.json.JSONObject;

// one ad of the ad list; a field the list leaves out reads ""
public class AppnextAd {

	/**
	 * The object is kept by reference and each getter reads it on every call.
	 */
	private JSONObject json;

	public AppnextAd(JSONObject json) {
		this.json = json;
	}

	public String getAdTitle() {
		return json.optString("adTitle");
	}

	public String getBannerID() {
		return json.optString("bannerID");
	}

	public String getVideoUrl() {
		return json.optString("videoUrl");
	}

	public String getVideoUrlHigh() {
		return json.optString("videoUrlHigh");
	}

	public String getVideoUrl30Sec() {
		return json.optString("videoUrl30Sec");
	}

	public String getVideoUrlHigh30Sec() {
		return json.optString("videoUrlHigh30Sec");
	}

}
