/*
 * Shows the site in a WebView and watches its navigation. A link whose query carries both courseID
 * and lectureID opens PlayerActivity instead of loading in the page. A finished page whose URL
 * carries both userIDX and teacherCTG has them stored in the private "UserRegInfo" preferences.
 */
package com.callevel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

	private WebView smartWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		smartWebView = (WebView) findViewById(R.id.smartWebView);
		smartWebView.setWebViewClient(new SmartWebViewClient());
		smartWebView.loadUrl("http://" + getResources().getString(R.string.web_root_host) + "." + getResources().getString(R.string.web_root_domain) + "/" + getResources().getString(R.string.web_root_homepage));
	}

	private static String getQuery(String url, String name) {
		Uri uri = Uri.parse(url);
		// Returns null when the parameter is absent, and also for an opaque URI such as mailto:,
		// where getQueryParameter would throw.
		return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
	}

	class SmartWebViewClient extends WebViewClient {

		//강의 링크 (courseID, lectureID) 는 플레이어로 연다.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String courseID  = getQuery(url, "courseID");
			String lectureID = getQuery(url, "lectureID");

			// Returning false lets the WebView load the URL itself, so list.asp?courseID=7 loads
			// normally and starts nothing.
			if (courseID == null || lectureID == null)
				return false;

			Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
			intent.putExtra("courseID", courseID);
			intent.putExtra("lectureID", lectureID);
			startActivity(intent);
			return true;
		}

		//회원 페이지 (userIDX, teacherCTG) 는 BootSvc 가 읽도록 저장한다.
		@Override
		public void onPageFinished(WebView view, String url) {
			String userIDX    = getQuery(url, "userIDX");
			String teacherCTG = getQuery(url, "teacherCTG");

			if (userIDX != null && teacherCTG != null) {
				SharedPreferences.Editor editor = getSharedPreferences("UserRegInfo", MODE_PRIVATE).edit();
				editor.putString("userIDX", userIDX);
				editor.putString("teacherCTG", teacherCTG);
				// commit writes synchronously, so the values are stored before this callback
				// returns.
				editor.commit();
			}
		}
	}
}
