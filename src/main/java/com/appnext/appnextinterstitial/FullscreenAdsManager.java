/*
 * Loads fullscreen video ads for a placement. It builds the ad-list request address, then, on a
 * synchronous load, fetches the page template and picks the first video ad whose banner ID is not
 * in the shown list. It then stores that ad's video in the app's files directory, unless a file
 * with that name is already there. The shown list belongs to the single shared instance. When
 * every video ad has been shown, the list is cleared so the choice starts again from the top. The
 * config's video length selects a short or 30-second video, with 15 used when no config is loaded.
 */
package com.appnext.appnextinterstitial;

import android.content.Context;

import com.appnext.core.AdContainer;
import com.appnext.core.AdsManager;
import com.appnext.core.AppnextAd;
import com.appnext.core.AppnextHelperClass;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

public class FullscreenAdsManager extends AdsManager {

	/**
	 * Created on the first getInstance call. Every later call returns this same object, so all
	 * callers share the shown list below.
	 */
	private static FullscreenAdsManager instance;
	protected static final String SERVER_URL = "https://appnext-a.akamaihd.net/tools/sdk/rewarded/v14/index.html";
	protected static final String SERVER_BASE_URL = "https://appnext-a.akamaihd.net/";
	/**
	 * Number of ads asked for in each list request, sent as the cnt parameter.
	 */
	private final int AD_COUNT = 30;
	/**
	 * Banner IDs of ads already shown. setShown adds an ID only if it is absent, and getFirst
	 * skips any ID in this list.
	 */
	private ArrayList shownBanners;

	private FullscreenAdsManager() {
		shownBanners = new ArrayList();
	}

	public static FullscreenAdsManager getInstance() {
		if (instance == null)
			instance = new FullscreenAdsManager();
		return instance;
	}	

	private boolean hasVideo(ArrayList ads){
		boolean found = false;
		for (AppnextAd ad : (ArrayList<AppnextAd>)ads){
			if (!ad.getVideoUrl().equals("") || !ad.getVideoUrlHigh().equals("") || !ad.getVideoUrl30Sec().equals("") || !ad.getVideoUrlHigh30Sec().equals("")){
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Accepts every ad, so this filter drops nothing from the list.
	 */
	@Override
	protected boolean adFilter(AppnextAd ad) {
		return true;
	}
	/**
	 * Reports the request first, then builds the query. The category and postback parameters are
	 * left out entirely when their getters return null, and a new random rnd value makes each
	 * address different.
	 */
	@Override
	protected String urlForAds(Context context, String placementId) {
		AppnextHelperClass.report("15.12.17.RVSDK",
				placementId, "", "SDK_load_ads_request");
		String url = "https://admin.appnext.com/offerWallApi.aspx?ext=t&pimp=1&vs=1&id=" + placementId + "&cnt="
					+ AD_COUNT + "&type=json" + "&tid=" + "15.12.17.RVSDK"
					+ (InterstitialManager.getCategories()==null?"":"&cat=" + InterstitialManager.getCategories())
					+ (InterstitialManager.getPostback()==null?"":"&pbk=" + InterstitialManager.getPostback())
					+ "&adsid=" + AppnextHelperClass.getAdsID(context)
					+ "&device=" + AppnextHelperClass.getDevice() + "&rnd="
					+ new Random().nextInt();
		AppnextHelperClass.log(url);
		return url;
	}

	/**
	 * Runs the whole load on the calling thread: report, fetch the template, choose an ad, resolve
	 * its video address and make sure the video file exists locally. A failure is reported twice,
	 * as a load error and as encoded exception text, and then rethrown. The outer catch passes it
	 * through sneakyThrow because this method declares no checked exceptions.
	 */
	@Override
	protected void SyncCustomAdLoad(Context context, AdContainer container) {
		try {
			// Start time, used for the elapsed time sent with the video-downloaded report.
			long start = System.currentTimeMillis();
			try {
				AppnextHelperClass.report("15.12.17.RVSDK", container.getPlacementID(), "",
						"SDK_load_ads_success");		
				// base html load
				container.setHtml(AppnextHelperClass.performURLCall(SERVER_URL + "?rnd=" +  new Random().nextInt(9999), null));
				// log the ads list with their shown state
				AppnextHelperClass.log("------------------------------");
				AppnextHelperClass.log("ads list");
				AppnextHelperClass.log("------------------------------");			
				for (AppnextAd ad : (ArrayList<AppnextAd>)container.getAds())
					AppnextHelperClass.log(ad.getAdTitle() + ": " + isShown(ad.getBannerID()));
				// get next ad
				AppnextAd ad_to_show = getFirst(container.getPlacementID());
				// No unshown video ad is left, so the shown list is cleared and the search
				// retried. For example, with ads A and B both shown, the second call returns A.
				if (ad_to_show == null){
					clearShownList();
					ad_to_show = getFirst(container.getPlacementID());
				}
				AppnextHelperClass.log("------------------------------");
				// Still null means the list has no ad with a non-empty plain video address.
				if (ad_to_show == null){
					throw new Exception("No ads");
				}
				// get video
				String video_url = "";
				// check if video length is set by config
				if (FullscreenSettingsManager.getInstance().getConfig() != null) {
					// The config value is cast to String. Only "30" selects the 30-second chain in
					// getVideoUrl.
					video_url = getVideoUrl(ad_to_show, (String) FullscreenSettingsManager.getInstance().getConfig().get("video_length"));
				}
				// video len not from config
				else {
					AppnextHelperClass.log("no config");
					video_url = getVideoUrl(ad_to_show,"15");
				}
				// check if downloaded
				String fileName = video_url.substring(video_url.lastIndexOf("/")+1);
				if (fileName.contains("?"))
					fileName = fileName.substring(0,fileName.indexOf("?"));
				File f = new File(context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/" + fileName);
				if (!f.exists()) {
					// Creates the videos folder and any missing parents before the first write.
					new File(context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/").mkdirs();
					URL url = new URL(video_url);
					URLConnection conexion = url.openConnection();
					conexion.connect();
					// renamed once whole, so a dropped download is not reused
					File part = new File(f.getPath() + ".part");
					// Copies the stream into the .part file in 1024-byte blocks.
					// try-with-resources closes both streams even when the copy throws.
					try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
							OutputStream output = new FileOutputStream(part)) {
						int count;
						byte data[] = new byte[1024];
						while ((count = input.read(data)) != -1)
							output.write(data, 0, count);
						output.flush();
					}
					part.renameTo(f);
					AppnextHelperClass.log("downloaded " + context.getFilesDir()
							.getAbsolutePath() + "/data/appnext/videos/" + fileName);
					// Milliseconds elapsed since start are sent as the report value.
					AppnextHelperClass.report("15.12.17.RVSDK", container
							.getPlacementID(), System.currentTimeMillis() - start
							+ "", "SDK_video_downloaded");
				} else {
					// A stored file is reused without any network call; only its modification time
					// is set to now.
					f.setLastModified(System.currentTimeMillis());
					AppnextHelperClass.log(f.getPath() + " exists");
					AppnextHelperClass.report("15.12.17.RVSDK", container
							.getPlacementID(), "", "SDK_video_exists");
				}
			} catch (Exception e) {
				// Both reports are sent before the original exception is rethrown.
				reportError("Error loading video", container.getPlacementID());
				AppnextHelperClass.report("15.12.17.RVSDK", container
						.getPlacementID(), URLEncoder.encode(AppnextHelperClass
								.convertExceptionToString(e), "UTF-8"),
						"SDK_error_downloading_video");
				throw e;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	/**
	 * Sends the error text as the value of a load-error report.
	 */
	@Override
	protected void onError(String error, String placementId) {
		AppnextHelperClass.report("15.12.17.RVSDK",
				placementId, error, "SDK_load_ads_error");
	}

	@Override
	protected AdContainer getContainer(String placementId) {
		return super.getContainer(placementId);
	}

	/**
	 * Returns null when the container, its list or a matching ad is missing. Only the plain video
	 * address is checked, so an ad that has only high or 30-second addresses is never picked.
	 */
	protected AppnextAd getFirst(String placementId){
		if (getContainer(placementId) == null) return null;
		ArrayList ads = getContainer(placementId).getAds();
		if (ads == null) return null;
		for (AppnextAd ad : (ArrayList<AppnextAd>) ads)
			if (ad.getVideoUrl() != null && !ad.getVideoUrl().equals("") && !isShown(ad.getBannerID()))
				return ad;
		return null;
	}

	/**
	 * Falls back in order. For "30" it tries high 30-second, 30-second, high, then plain; any
	 * other length tries high, then plain. Example: time "15" with an empty high address returns
	 * the plain one.
	 */
	protected String getVideoUrl(AppnextAd ad, String time) {
		String video_url = "";
		if (time.equals("30")) {
			video_url = ad.getVideoUrlHigh30Sec();
			if (video_url.equals(""))
				video_url = ad.getVideoUrl30Sec();
			if (video_url.equals(""))
				video_url = ad.getVideoUrlHigh();
			if (video_url.equals(""))
				video_url = ad.getVideoUrl();
		} else {
			video_url = ad.getVideoUrlHigh();
			if (video_url.equals(""))
				video_url = ad.getVideoUrl();
		}
		AppnextHelperClass.log("returning video url for: " + ad.getBannerID()
				+ " with len: " + time + " url: " + video_url);
		return video_url;
	}	

	/**
	 * True when the video getFirst would pick next is already stored under the name
	 * SyncCustomAdLoad uses. Any exception, such as getFirst returning null, is swallowed and
	 * gives false. Unlike the load, this never clears the shown list.
	 */
	protected boolean isReady(Context context, String placementId){
		boolean ready = false;
		try {
			String video_url = "";
			if (FullscreenSettingsManager.getInstance().getConfig() != null) {
				video_url = getVideoUrl(getFirst(placementId), (String) FullscreenSettingsManager.getInstance().getConfig().get("video_length"));
			}else
				video_url = getVideoUrl(getFirst(placementId),"15");
			String fileName = video_url.substring(video_url.lastIndexOf("/")+1);
			if (fileName.contains("?"))
				fileName = fileName.substring(0,fileName.indexOf("?"));
			File f = new File(context.getFilesDir().getAbsolutePath() + "/data/appnext/videos/"+fileName);
			ready = f.exists();
		} catch (Exception e) {
		}
		return ready;
	}	

	/**
	 * Marks a banner ID as shown; repeated calls leave a single entry.
	 */
	protected void setShown(String id){
		if (!shownBanners.contains(id))
			shownBanners.add(id);
	}

	protected boolean isShown(String id){
		return shownBanners.contains(id);
	}

	/**
	 * Makes every ad eligible for getFirst again.
	 */
	protected void clearShownList(){
		shownBanners.clear();
	}

	// rethrows a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type parameter is unchecked and erased, so the throwable is thrown
		// unchanged. The RuntimeException return type only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}

}
