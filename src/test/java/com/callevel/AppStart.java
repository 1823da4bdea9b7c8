/*
 * Launches the app the way the launcher would, through the package's launch intent, and prints
 * what appears. First it prints the splash progress dialog's message. Then it polls up to 50 times
 * at 100 ms, about five seconds, idling the main looper so that posted work runs. When the splash
 * records a started activity, it builds that activity and prints the URL its smartWebView last
 * loaded.
 */
package com.callevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 앱 시작: mvn -B -ntp -q test -Dtest=AppStart (기본 테스트에서는 제외) */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage("com.callevel");
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The cast requires that the latest dialog be a ProgressDialog.
		System.out.println("[splash] " + shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		// If no start was recorded within the polls, next is still null and this line throws.
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("[main] " + shadowOf((WebView) main.findViewById(R.id.smartWebView)).getLastLoadedUrl());
	}
}
