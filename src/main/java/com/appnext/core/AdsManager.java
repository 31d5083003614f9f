/*
 * Loads a placement's ad list on a new thread for each loadAds call. The thread fetches urlForAds,
 * reads the reply's "apps" array into AppnextAd objects, keeps those adFilter accepts and stores
 * them in one AdContainer per placement. It then hands the container to SyncCustomAdLoad. The
 * listener hears once, through onError or onAdLoaded, and fetch or parse failures first go through
 * reportError to the subclass's onError.
 */
package com.appnext.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

// loads a placement's ad list on a background thread, one container per placement
public abstract class AdsManager {

	/**
	 * Placement id to its latest AdContainer; a later successful load replaces the entry, while a
	 * failed one leaves the earlier entry in place.
	 */
	private HashMap containers = new HashMap();

	// told once per load, on the loading thread
	public interface AdsManagerListener {
		void onAdLoaded(String placementId);
		void onError(String error);
	}

	public void loadAds(final Context context, final String placementId, final AdsManagerListener listener) {
		new Thread() {
			public void run() {
				try {
					AdContainer container;
					try {
						// The reply must be a JSON object with an "apps" array; a bad status, bad
						// JSON or a missing key throws here and is reported below.
						JSONArray list = new JSONObject(AppnextHelperClass.performURLCall(urlForAds(context, placementId), null)).getJSONArray("apps");
						ArrayList ads = new ArrayList();
						for (int i = 0; i < list.length(); i++) {
							AppnextAd ad = new AppnextAd(list.getJSONObject(i));
							if (adFilter(ad))
								ads.add(ad);
						}
						// If every ad is filtered out, the listener gets "java.lang.Exception: No
						// ads" and nothing is stored.
						if (ads.isEmpty())
							throw new Exception("No ads");
						container = new AdContainer(placementId, ads);
						containers.put(placementId, container);
					} catch (Exception e) {
						reportError(e.toString(), placementId);
						// Rethrown so the outer catch tells the listener; that catch does not
						// report again, so each failure is reported once.
						throw e;
					}
					// reports its own failures before it rethrows them
					SyncCustomAdLoad(context, container);
				} catch (Throwable t) {
					listener.onError(t.toString());
					return;
				}
				// Outside the try, so an exception thrown by onAdLoaded is not turned into an
				// onError call.
				listener.onAdLoaded(placementId);
			}
		}.start();
	}

	// URL-encoded, as the reports take it
	protected void reportError(String error, String placementId) {
		onError(URLEncoder.encode(error), placementId);
	}

	protected AdContainer getContainer(String placementId) {
		return (AdContainer) containers.get(placementId);
	}

	protected abstract boolean adFilter(AppnextAd ad);

	protected abstract String urlForAds(Context context, String placementId);

	protected abstract void SyncCustomAdLoad(Context context, AdContainer container);

	protected abstract void onError(String error, String placementId);

}
