package com.appnext.core;

import java.util.ArrayList;

// one placement's loaded ads and the ad page they are shown in
public class AdContainer {

	private String placementID;
	/**
	 * When built by AdsManager, this holds only ads that passed adFilter and is never empty.
	 */
	private ArrayList ads;
	private String html;

	public AdContainer(String placementID, ArrayList ads) {
		this.placementID = placementID;
		this.ads = ads;
	}

	public String getPlacementID() {
		return placementID;
	}

	public ArrayList getAds() {
		return ads;
	}

	public void setHtml(String html) {
		this.html = html;
	}

}
