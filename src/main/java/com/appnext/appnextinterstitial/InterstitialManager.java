package com.appnext.appnextinterstitial;

// the app's request options for the ad list; null until set
public class InterstitialManager {

	/**
	 * These are static, so they apply to every later load until set again. The tests reset them to
	 * null.
	 */
	private static String categories;
	private static String postback;

	public static String getCategories() {
		return categories;
	}

	public static void setCategories(String categories) {
		InterstitialManager.categories = categories;
	}

	public static String getPostback() {
		return postback;
	}

	public static void setPostback(String postback) {
		InterstitialManager.postback = postback;
	}

}
