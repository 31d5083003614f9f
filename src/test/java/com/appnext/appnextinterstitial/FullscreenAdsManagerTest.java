/*
 * Runs FullscreenAdsManager under Robolectric against a local AdServer serving a temporary folder.
 * Each test writes an inventory and video files, loads through Example.load, and checks readiness,
 * the shown list, cached videos and the server's request log. The manager and settings are shared
 * singletons, so the teardown clears the shown list and request options.
 */
package com.appnext.appnextinterstitial;

import static org.junit.Assert.*;

import android.content.Context;

import com.appnext.core.AppnextAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;

import local.AdServer;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAdsManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AdServer server;
	private Context context;
	/**
	 * One instance across all tests, which is why stop() resets its shown list.
	 */
	private FullscreenAdsManager manager = FullscreenAdsManager.getInstance();

	@Before
	public void start() throws Exception {
		// c has no basic video, so a comes first
		write("inventory.json", "{apps: [{bannerID: 'c', videoUrlHigh: 'https://v/c.mp4'},"
				+ "{bannerID: 'a', videoUrl: 'https://v/a.mp4', videoUrlHigh: 'https://v/a-high.mp4?q=1', videoUrlHigh30Sec: 'https://v/a-30.mp4'},"
				+ "{bannerID: 'b', videoUrl: 'https://v/b.mp4'}]}");
		// The server answers by last path segment, so these serve a's high and 30-second videos
		// and b's video; c's and a's plain video files are absent.
		for (String name : new String[] {"index.html", "a-high.mp4", "a-30.mp4", "b.mp4"})
			write(name, name);
		server = new AdServer(folder.getRoot());
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		server.stop();
		manager.clearShownList();
		InterstitialManager.setCategories(null);
		InterstitialManager.setPostback(null);
	}

	@Test
	public void loadsFirstPlayableAdAndReportsIt() throws Exception {
		InterstitialManager.setCategories("games");
		InterstitialManager.setPostback("pb");
		assertEquals("loaded", Example.load(context, "p"));
		assertEquals("a", manager.getFirst("p").getBannerID());
		assertEquals("a-high.mp4", new String(Files.readAllBytes(video("a-high.mp4").toPath())));
		String requests = server.requests.toString();
		// Pins the ad-list query: 30 ads, the category and postback set above, any non-empty adsid
		// and the Robolectric device model.
		assertTrue(requests, requests.matches(".*/offerWallApi.aspx\\?.*&id=p&cnt=30&type=json&tid=15.12.17.RVSDK&cat=games&pbk=pb&adsid=.+&device=robolectric&rnd=.*"));
		// Pins the order: load request report, success report, ad page, a's high-quality video,
		// then the downloaded report.
		assertTrue(requests, requests.matches(".*SDK_load_ads_request.*SDK_load_ads_success.*/index.html.*/a-high.mp4.*SDK_video_downloaded.*"));
	}

	@Test
	public void readyOnlyWithUnshownAdAndItsFile() throws Exception {
		assertFalse(manager.isReady(context, "p"));
		Example.load(context, "p");
		assertTrue(manager.isReady(context, "p"));
		manager.setShown("a");
		manager.setShown("b");
		// Both playable ads are shown and c has no playable video, so nothing is ready.
		assertFalse(manager.isReady(context, "p"));
		manager.clearShownList();
		video("a-high.mp4").delete();
		// a is unshown again, but without its cached file it is not ready.
		assertFalse(manager.isReady(context, "p"));
		// the video's connection drops midway
		final ServerSocket drop = new ServerSocket(0);
		// A plain http URL, so it reaches the local socket directly, not through the https
		// routing.
		write("inventory.json", "{apps: [{videoUrl: 'http://127.0.0.1:" + drop.getLocalPort() + "/d.mp4'}]}");
		new Thread() {
			public void run() {
				// the first is connect()'s
				try (Socket unused = drop.accept(); Socket socket = drop.accept()) {
					// Reads the request before answering.
					socket.getInputStream().read(new byte[999]);
					// A chunked reply with one 5-byte chunk and no closing chunk, after which the
					// socket closes, so the download ends incomplete.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nvideo".getBytes());
				} catch (Exception e) {
				}
			}
		}.start();
		Example.load(context, "p");
		// The partial download must not count as ready.
		assertFalse(manager.isReady(context, "p"));
	}

	@Test
	public void cyclesThroughShownAdsReusingCachedFiles() throws Exception {
		Example.load(context, "p");
		manager.setShown("a");
		assertTrue(manager.isShown("a"));
		Example.load(context, "p");
		// a is shown, so the next load puts b first.
		assertEquals("b", manager.getFirst("p").getBannerID());
		manager.setShown("b");
		Example.load(context, "p");
		// Once every playable ad is shown, the shown list starts over and a comes first again.
		assertFalse(manager.isShown("b"));
		assertEquals("a", manager.getFirst("p").getBannerID());
		// Across three loads a's video is fetched once; the third load finds it cached and reports
		// it as existing.
		assertEquals(1, count("/a-high.mp4"));
		assertEquals(1, count("SDK_video_exists"));
	}

	@Test
	public void videoLengthFromConfig() throws Exception {
		// Kept so the shared settings can be restored right after the load.
		String shipped = FullscreenSettingsManager.getInstance().getUrl();
		write("thirty.txt", "{video_length: '30'}");
		// Routed to the local server, which serves thirty.txt by its last name.
		FullscreenSettingsManager.getInstance().setUrl("https://c/thirty.txt");
		Example.load(context, "p");
		FullscreenSettingsManager.getInstance().setUrl(shipped);
		assertTrue(video("a-30.mp4").exists());
		AppnextAd high = new AppnextAd(new JSONObject("{videoUrl: 'u', videoUrlHigh: 'h'}"));
		AppnextAd thirty = new AppnextAd(new JSONObject("{videoUrl: 'u', videoUrl30Sec: 't'}"));
		// No 30-second URL, so the high-quality one is used.
		assertEquals("h", manager.getVideoUrl(high, "30"));
		assertEquals("t", manager.getVideoUrl(thirty, "30"));
		// With length "15" the 30-second URL is ignored, and with no high URL the basic one is
		// used.
		assertEquals("u", manager.getVideoUrl(thirty, "15"));
		assertEquals("u", manager.getVideoUrl(new AppnextAd(new JSONObject("{videoUrl: 'u'}")), "30"));
	}

	@Test
	public void configReadsPostsParamsAndRetries() throws Exception {
		RewardedSettingsManager settings = RewardedSettingsManager.getInstance();
		String shipped = settings.getUrl();
		HashMap params = new HashMap();
		params.put("k", "v w");
		settings.setParams(params);
		write("rewarded_config.txt", "{skip: '5'}");
		assertEquals("5", settings.getConfig().get("skip"));
		// Posted once as the form body "k=v+w".
		assertEquals(1, count("rewarded_config.txt k=v+w"));
		settings.setUrl("https://c/later.txt");
		// later.txt does not exist yet, so the read fails with null.
		assertNull(settings.getConfig());
		write("later.txt", "{skip: '7'}");
		// The same address is fetched again once the file exists.
		assertEquals("7", settings.getConfig().get("skip"));
		settings.setUrl(shipped);
		settings.setParams(null);
	}

	@Test
	public void failedLoadsReportOnce() throws Exception {
		new File(folder.getRoot(), "inventory.json").delete();
		// No inventory means a 404, which reaches the listener and is reported once.
		assertTrue(Example.load(context, "p").contains("404"));
		assertEquals(1, count("SDK_load_ads_error"));
		write("inventory.json", "{apps: [{bannerID: 'c', videoUrlHigh: 'https://v/c.mp4'}]}");
		// c has no basic video, so it is filtered out and the load fails as empty.
		assertEquals("java.lang.Exception: No ads", Example.load(context, "p"));
		assertEquals(2, count("SDK_load_ads_error"));
		assertEquals(1, count("SDK_error_downloading_video"));
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes());
	}

	private File video(String name) {
		return new File(context.getFilesDir(), "data/appnext/videos/" + name);
	}

	/**
	 * Counts the logged requests containing text, reading a snapshot from toArray while server
	 * threads may still be adding.
	 */
	private int count(String text) {
		int count = 0;
		for (Object request : server.requests.toArray())
			count += request.toString().contains(text) ? 1 : 0;
		return count;
	}

}
