/*
 * Background service that runs only when a mobile or Wi-Fi connection is up at creation. It reads
 * the stored user fields from "UserRegInfo", posts them to question.asp on a worker thread, and
 * shows a notification leading to SplashActivity when the server reports a new item. The reply's
 * checkIDX is saved back, so the next request sends the latest seen id. The worker passes its
 * outcome to the main thread through pHandler as a message code. On destroy the service schedules
 * a repeating alarm aimed at BRcvr, which starts it again; onCreate cancels that alarm.
 */
package com.callevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class BootSvc extends Service {

	CallQuestionCheckThread thread;
	/**
	 * Stays 0 here, so each new notification replaces the previous one under the same id.
	 */
	public int noti_id = 0;

	/**
	 * These are static, so they are shared across service instances; onCreate sets xmlURL and
	 * xmlParam before the thread reads them.
	 */
	private static String xmlURL            = "";
	private static String xmlParam          = "";
	private static String appstitle         = "";
	private static String alarmtitle        = "";

	private String userIDX                  = "";
	private String teacherCTG               = "";
	private String checkIDX                 = "";
	private String QuestionTitle            = "";

	ArrayList<String> returnXML;

	int addApiResult = -1;

	//페이지 처리후 결과 처리 핸들러.
	Handler pHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// Code 0 is sent when the request or parsing throws. Code 2, meaning no new item,
			// matches neither branch, so nothing is shown.
			if (msg.what == 0)
			{
			}
			else if (msg.what == 1)
			{
				// Removing before adding under the same id replaces any earlier notice.
				CNotification.removeNotification(BootSvc.this, noti_id);

				Intent intent = new Intent(BootSvc.this, SplashActivity.class);
				// SINGLE_TOP with CLEAR_TOP reuses an existing SplashActivity at the top of the
				// task instead of stacking a new one.
				intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );

				CNotification.addNotification(BootSvc.this, intent, noti_id, R.drawable.icon, appstitle, alarmtitle, QuestionTitle);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Cancelled first so a running instance stops getting restart broadcasts every 10 seconds;
		// onDestroy registers the alarm again.
		unregisterRestartAlarm();

		ConnectivityManager manager = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);

		// TYPE_MOBILE can return null on devices without a mobile radio, so it is checked before
		// isConnectedOrConnecting.
		boolean isMobileAvailable = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		boolean isWifiAvailable   = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

		if(isMobileAvailable || isWifiAvailable){

			teacherCTG 		  = getPreferences("teacherCTG");
			userIDX           = getPreferences("userIDX");
			checkIDX          = getPreferences("checkIDX");

			// Without a stored user id no request is made, but the notification titles below are
			// still set.
			if(!isNull(userIDX)){
				xmlURL   = "http://" + getResources().getString(R.string.web_root_host) + "." + getResources().getString(R.string.web_root_domain) + "/question.asp";
				// Body posted by the worker thread. For example, userIDX=12, teacherCTG=S,
				// checkIDX=5 gives userIDX=12&teacherCTG=S&checkIDX=5.
				xmlParam = "userIDX="+userIDX+"&teacherCTG="+teacherCTG+"&checkIDX="+checkIDX;

				thread = new CallQuestionCheckThread();
				thread.start();
			}

			appstitle = getResources().getString(R.string.title_activity_main);

			// T selects the reply title and S the question title; any other value leaves
			// alarmtitle at its previous static value, empty at first.
			if(teacherCTG.equals("T")){
				alarmtitle = getResources().getString(R.string.str_reply_title);
			} else if(teacherCTG.equals("S")){
				alarmtitle = getResources().getString(R.string.str_question_title);
			}
		}
	}

	public static boolean isNull(String value) {
		// Whitespace-only input counts as null, so "  " gives true.
		return value == null || value.trim().length() == 0;
	}

	private String getPreferences(String id){
		SharedPreferences pref = getSharedPreferences("UserRegInfo", MODE_PRIVATE);
		// A missing key reads as the empty string, which isNull treats as absent.
		return pref.getString(id, "");
	}

	private void savePreferences(String id, String content) {
		SharedPreferences pref = getSharedPreferences("UserRegInfo", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(id, content);
		editor.commit();
	}

	private void removePreferences(String id) {
		SharedPreferences pref = getSharedPreferences("UserRegInfo", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Removed before savePreferences writes the same key again.
		editor.remove(id);
		editor.commit();
	}

	/*** When the service is destroyed, a repeating alarm is registered that restarts it every 10 secs.
	 ***/
	@Override
	public void onDestroy() {
		registerRestartAlarm();
		super.onDestroy();
	}

	void registerRestartAlarm(){
		Intent intent = new Intent(BootSvc.this, BRcvr.class);
		intent.setAction(BRcvr.ACTION_RESTART_PERSISTENTSERVICE);
		// The same target, action and request code 0 make this PendingIntent match the one in
		// unregisterRestartAlarm, so cancel can find it.
		PendingIntent sender = PendingIntent.getBroadcast(BootSvc.this, 0, intent, 0);
		long firstTime = SystemClock.elapsedRealtime();
		// The first broadcast is due 1 second after now on the elapsed clock. ELAPSED_REALTIME
		// does not wake the device, so while it sleeps the alarm is delivered on the next wake.
		firstTime += 1*1000;
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Repeats every 10*1000 = 10000 ms until cancelled.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, 10*1000, sender);
	}

	void unregisterRestartAlarm(){
		Intent intent = new Intent(BootSvc.this, BRcvr.class);
		intent.setAction(BRcvr.ACTION_RESTART_PERSISTENTSERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(BootSvc.this, 0, intent, 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * 새 질문/답변 확인용 쓰레드
	 */
	class CallQuestionCheckThread extends Thread {

		/**
		 * Runs off the main thread because it does network I/O; all UI work goes through pHandler.
		 */
		public void run(){
			try {
				URL url = new URL(xmlURL);
				URLConnection conn = url.openConnection();

				// setDoOutput makes the HTTP connection send xmlParam as a POST body.
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(xmlParam);
				wr.flush();
				wr.close();

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String temp;
				returnXML = new ArrayList<String>();

				// Each response line is kept as one list entry for WizSafeParser to search by tag.
				while (true) {
					temp = br.readLine();
					if (temp == null)
						break;
					returnXML.add(temp);
				}
				br.close();

				String resultCode = WizSafeParser.xmlParser_String(returnXML, "<RESULT_CD>");
				// A non-numeric RESULT_CD throws NumberFormatException, which the catch below
				// reports as code 0.
				addApiResult = Integer.parseInt(resultCode);

				if(addApiResult == 1){ //새로 생긴 항목이 있으면

					// Set on the worker thread; the handler reads QuestionTitle later on the main
					// thread.
					checkIDX		  = WizSafeParser.xmlParser_String(returnXML, "<checkIDX>");
					QuestionTitle     = WizSafeParser.xmlParser_String(returnXML, "<QuestionTitle>");

					removePreferences("checkIDX");
					// Saved so the next onCreate sends this checkIDX to the server.
					savePreferences("checkIDX", checkIDX);

					pHandler.sendEmptyMessage(1);

				} else{ //새로생긴 항목이 없으면
					pHandler.sendEmptyMessage(2);
				}
			} catch(Exception e){
				pHandler.sendEmptyMessage(0);
			}
		}
	}
}
