/*
 * Checks the splash and main screens under Robolectric, plus WizSafeParser. The splash tests cover
 * a working network, Wi-Fi only, leaving early, and no network with its retry button. The
 * main-screen tests drive the WebViewClient directly with URLs, checking the homepage URL,
 * interception of lecture links, and the saving of user parameters. Shadows record which
 * activities are started, so each test asserts on the recorded intent.
 */
package com.callevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** 스플래시와 메인 화면 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void splashWithNetworkOpensMainAfterTwoSeconds() throws Exception {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		Intent started = null;
		// Each pass sleeps in real time and then idles the main looper, so anything posted in the
		// meantime runs. The loop stops at the first recorded start or after about six seconds.
		for (int i = 0; i < 60 && started == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// Comparing the whole flag set with assertEquals checks that FLAG_ACTIVITY_CLEAR_TOP is
		// the only flag present.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
	}

	/** 모바일 통신이 없는 기기 (와이파이 전용 태블릿) */
	static void wifiOnly() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null info for TYPE_MOBILE stands for a device with no mobile radio, so a lookup of that
		// type returns null. Wi-Fi is reported connected. SiteTest also calls this.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void splashWithoutMobileRadioUsesWifi() {
		wifiOnly();
		Robolectric.setupActivity(SplashActivity.class);
		// A ProgressDialog here, rather than the error dialog, shows that the splash treated the
		// network as available.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void splashLeftWithinTwoSecondsOpensNothing() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash is destroyed right after setup. The test then waits 2.5 seconds, past the
		// two-second mark, and idles, so a pending start would have run by then.
		splash.pause().stop().destroy();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void splashWithoutNetworkShowsErrorWhoseRetryRestarts() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types are registered but DISCONNECTED, rather than null, so every network exists
		// yet is down.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));

		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.str_network_error), shadowOf(dialog).getMessage());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// The negative button acts as retry, and this test expects it to start SplashActivity
		// again.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SplashActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainLoadsHomepage() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		WebView web = (WebView) main.findViewById(R.id.smartWebView);
		assertEquals("http://www.example.com/index.asp", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void lectureLinkOpensPlayer() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		WebView web = (WebView) main.findViewById(R.id.smartWebView);
		// The shadow hands back the SmartWebViewClient that onCreate installed, so its callbacks
		// can be called with arbitrary URLs.
		WebViewClient client = shadowOf(web).getWebViewClient();

		// With only courseID present, the method returns false and no activity is recorded.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.example.com/list.asp?courseID=7"));
		assertNull(shadowOf(main).getNextStartedActivity());

		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.com/view.asp?courseID=7&lectureID=3"));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("7", started.getStringExtra("courseID"));
		assertEquals("3", started.getStringExtra("lectureID"));
	}

	@Test
	public void userPageSavesUser() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		WebView web = (WebView) main.findViewById(R.id.smartWebView);
		// Calls onPageFinished directly, so no page is actually loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.example.com/my.asp?userIDX=42&teacherCTG=S");

		assertEquals("42", main.getSharedPreferences("UserRegInfo", Context.MODE_PRIVATE).getString("userIDX", ""));
		assertEquals("S", main.getSharedPreferences("UserRegInfo", Context.MODE_PRIVATE).getString("teacherCTG", ""));
	}

	@Test
	public void parserReadsTagOrEmpty() {
		java.util.ArrayList<String> lines = new java.util.ArrayList<String>();
		lines.add("<RESULT_CD>0</RESULT_CD>");
		lines.add("<vedioPath>http://v.example.com/a.mp4</vedioPath>");
		// The tag is spelled vedioPath, just as the response sends it. The match comes from the
		// second line, and the closing tag is cut off.
		assertEquals("http://v.example.com/a.mp4", WizSafeParser.xmlParser_String(lines, "<vedioPath>"));
		// A tag that appears on no line gives the empty string.
		assertEquals("", WizSafeParser.xmlParser_String(lines, "<checkIDX>"));
	}
}
