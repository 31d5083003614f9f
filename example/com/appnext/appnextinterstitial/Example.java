package com.appnext.appnextinterstitial;

import android.content.Context;

import com.appnext.core.AdsManager;
import com.appnext.core.AppnextAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import local.AdServer;

/**
 * The module's start, under Robolectric against the ad server stand-in on stubs/adserver/ (or the
 * folder -Dads= names): loads a placement twice, marking the first ad shown, then reads the
 * rewarded config. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// Sends Log output to stdout, so the verbose lines from AppnextHelperClass.log (failed
		// reports and configs) appear in the run.
		ShadowLog.stream = System.out;
		AdServer server = new AdServer(new File(System.getProperty("ads", "stubs/adserver")));
		InterstitialManager.setCategories("games");
		InterstitialManager.setPostback("example");
		Context context = RuntimeEnvironment.getApplication();
		FullscreenAdsManager manager = FullscreenAdsManager.getInstance();
		for (int i = 0; i < 2; i++) {
			System.out.println("load: " + load(context, "placement"));
			AppnextAd ad = manager.getFirst("placement");
			System.out.println("ad: " + ad.getAdTitle() + ", cached: "
					+ Arrays.toString(new File(context.getFilesDir(), "data/appnext/videos").list())
					+ ", ready: " + manager.isReady(context, "placement"));
			manager.setShown(ad.getBannerID());
		}
		System.out.println("rewarded config: " + RewardedSettingsManager.getInstance().getConfig());
		for (Object request : server.requests)
			System.out.println("request: " + request);
		server.stop();
	}

	// waits for what the listener is told; "told twice" if told again
	static String load(Context context, String placementId) throws InterruptedException {
		// The queue is unbounded, so a second callback never blocks the loading thread.
		final LinkedBlockingQueue told = new LinkedBlockingQueue();
		FullscreenAdsManager.getInstance().loadAds(context, placementId, new AdsManager.AdsManagerListener() {
			public void onAdLoaded(String placementId) {
				told.add("loaded");
			}

			public void onError(String error) {
				told.add(error);
			}
		});
		// 20 s covers the ad list, the page and the video. If it times out, result is null and the
		// load prints "null".
		Object result = told.poll(20, TimeUnit.SECONDS);
		// Any second message within 100 ms means the listener was told twice, which
		// AdsManagerListener promises never happens.
		return told.poll(100, TimeUnit.MILLISECONDS) == null ? (String) result : "told twice";
	}

}
