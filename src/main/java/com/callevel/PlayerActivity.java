/*
 * Plays a lecture video. onCreate reads courseID and lectureID from the launching intent, and a
 * worker thread posts them to lecture.asp. The reply's result code reaches pHandler, which starts
 * playback on success or shows an alert that closes the screen. A progress dialog covers loading;
 * a Runnable polling every 500 ms dismisses it once the playback position passes the position
 * saved at the last pause. onPause and onResume save and restore that position through the static
 * stopPosition, and onDestroy and the back key reset it along with viedoState.
 */
package com.callevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class PlayerActivity extends Activity {
	private VideoView        mainVideo     = null;
	private AudioManager     audio         = null;
	private ProgressDialog   pProgress;

	/**
	 * Static fields outlive the activity instance; onCreate sets xmlURL and xmlParam before the
	 * thread reads them.
	 */
	private static String    xmlURL        = "";
	private static String    xmlParam      = "";
	private static String    vedioPath 	   = null;

	/**
	 * Positions are in milliseconds: stopPosition is saved in onPause, and startPosition holds the
	 * latest polled position.
	 */
	private static int		   stopPosition  = 0;
	private static int       startPosition = 0;
	private static boolean   viedoState    = false;    //영상 재생의 시작 흐름 여부 (스킵 방지용)

	private Handler handlerPlayer;
	private Runnable rPlayer;

	private String courseID = "";
	private String lectureID = "";

	ArrayList<String> returnXML;

	int addApiResult = -1;

	//페이지 처리후 결과 처리 핸들러.
	Handler pHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// Codes: 0 success, 1 server error, 2 no result or an unknown code, 3 request or parse
			// exception. Each non-zero code shows an alert whose button dismisses the progress
			// dialog and finishes the activity.
			if (msg.what == 0)
			{
				playVideo();
			}
			else if (msg.what == 1)
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(PlayerActivity.this); 
				String title = getResources().getString(R.string.alt_mediaerror_title);
				String message = getResources().getString(R.string.alt_mediaerror_content);
				String buttonName = getResources().getString(R.string.btn_ok);

				ad.setTitle(title);
				ad.setMessage(message);
				ad.setNeutralButton(buttonName, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						pProgress.dismiss();
						finish();
					} 
				});
				ad.show(); 
			}
			else if (msg.what == 2)
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(PlayerActivity.this); 
				String title = getResources().getString(R.string.alt_search_title);
				String message = getResources().getString(R.string.alt_search_content);
				String buttonName = getResources().getString(R.string.btn_ok);

				ad.setTitle(title);
				ad.setMessage(message);
				ad.setNeutralButton(buttonName, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						pProgress.dismiss();
						finish();
					} 
				});
				ad.show(); 
			}
			else if (msg.what == 3)
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(PlayerActivity.this); 
				String title = getResources().getString(R.string.str_network_delay_title);
				String message = getResources().getString(R.string.str_network_delay);
				String buttonName = getResources().getString(R.string.btn_ok);

				ad.setTitle(title);
				ad.setMessage(message);
				ad.setNeutralButton(buttonName, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						pProgress.dismiss();
						finish();
					} 
				});
				ad.show(); 
			}

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.player_main);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Shown before the lookup. It is dismissed by rPlayer, an alert button, the back key or
		// the play error path.
		pProgress = ProgressDialog.show(PlayerActivity.this, "", "Loading...\nPlease Wait!");

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		courseID      = extras.getString("courseID");
		lectureID     = extras.getString("lectureID");

		xmlURL   = "http://" + getResources().getString(R.string.web_root_host) + "." + getResources().getString(R.string.web_root_domain) + "/lecture.asp";
		// For example, courseID=7 and lectureID=3 give the body courseID=7&lectureID=3.
		xmlParam = "courseID="+courseID+"&lectureID="+lectureID;

		//비디오뷰 설정 (onResume, onPause 에서도 사용)
		mainVideo = (VideoView) findViewById(R.id.videoView);

		// Only empty ids are rejected here; the access alert then finishes the activity.
		if( !"".equals(courseID) && !"".equals(lectureID) ) {
			//영상 경로 조회 시작.
			CallVideoPathCheckThread thread = new CallVideoPathCheckThread();
			thread.start();

		} else {
			AlertDialog.Builder ad = new AlertDialog.Builder(PlayerActivity.this); 
			String title = getResources().getString(R.string.alt_access_title);
			String message = getResources().getString(R.string.alt_access_content);
			String buttonName = getResources().getString(R.string.btn_ok);

			ad.setTitle(title);
			ad.setMessage(message);
			ad.setNeutralButton(buttonName, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
					pProgress.dismiss();
					finish();
				} 
			});
			ad.show();
		}
	}
	public void playVideo() {
		try {
			MediaController mediaController = new MediaController(this);

			mediaController.setAnchorView(mainVideo);
			mainVideo.setMediaController(mediaController);
			// vedioPath was set by the worker thread before it sent code 0.
			mainVideo.setVideoURI(Uri.parse(vedioPath));
			mainVideo.requestFocus();

			//재생 위치가 멈췄던 위치를 넘으면 로딩창을 닫는 핸들러 (500ms 마다 확인)
			handlerPlayer = new Handler();
			// Reposts itself every 500 ms until onDestroy removes it.
			rPlayer = new Runnable(){
				@Override
				public void run(){
					if(viedoState){
						startPosition = mainVideo.getCurrentPosition();
						// Example: paused at 42000 ms and resumed, the dialog stays until a poll
						// reads more than 42000, so playback has really moved past the resume
						// point. On first play stopPosition is 0, so any progress dismisses it.
						if(startPosition > stopPosition) {
							pProgress.dismiss();
						}
					}

					handlerPlayer.postDelayed(this, 500);
				}
			};

			// The first run is direct; later runs come from postDelayed.
			rPlayer.run();

			mainVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Starts only if not already playing; setting viedoState marks playback as
					// begun, which enables the polling check and the restart in onResume.
					if (mainVideo != null && !mainVideo.isPlaying()) {
						mainVideo.start();
						viedoState = true;
					}
				}
			});

			mainVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Keeping viedoState true after the end lets onResume start playback again
					// from stopPosition.
					viedoState = true;
				}
			});

		} catch (Exception e) {
			pProgress.dismiss();
			viedoState = false;
			Toast.makeText(this, "Video Play Error :" + e.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void onPause() {
		super.onPause();
		// Read before pausing so onResume can seek back to the same point.
		stopPosition = mainVideo.getCurrentPosition();
		mainVideo.pause();
	}

	public void onResume() {
		super.onResume();
		mainVideo.seekTo(stopPosition);
		// Runs only once playback had begun. A fresh dialog covers rebuffering until rPlayer sees
		// the position pass stopPosition.
		if(viedoState){
			pProgress = ProgressDialog.show(PlayerActivity.this, "", "Loading...\nPlease Wait!");
			mainVideo.start();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops pending rPlayer runs so it no longer touches the view after destroy.
		if(handlerPlayer != null) handlerPlayer.removeCallbacks(rPlayer);
		// These are static, so they are reset for the next PlayerActivity to start at 0.
		stopPosition = 0;
		viedoState = false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back dismisses the dialog and resets the static state before finishing.
			pProgress.dismiss();

			stopPosition = 0;
			viedoState = false;
			finish();
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			break;
		}
		// Keys other than back and the two volume keys therefore have no effect.
		return true;  // 모든 키 이벤트를 여기서 소비
	}

	/**
	 * 강의 영상 경로 조회용 쓰레드
	 */
	class CallVideoPathCheckThread extends Thread {

		public void run(){
			try {
				URL url = new URL(xmlURL);
				URLConnection conn = url.openConnection();

				// Makes the request a POST carrying xmlParam.
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(xmlParam);
				wr.flush();
				wr.close();

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String temp;
				returnXML = new ArrayList<String>();

				while (true) {
					temp = br.readLine();
					if (temp == null)
						break;
					returnXML.add(temp);
				}
				br.close();

				String resultCode = WizSafeParser.xmlParser_String(returnXML, "<RESULT_CD>");
				// A non-numeric code throws, and the catch turns it into code 3.
				addApiResult = Integer.parseInt(resultCode);

				if(addApiResult == 0){        //성공
					vedioPath = WizSafeParser.xmlParser_String(returnXML, "<vedioPath>");
					pHandler.sendEmptyMessage(0);
				}
				else if (addApiResult == 1)
				{
					pHandler.sendEmptyMessage(1);   //오류
				}
				else if (addApiResult == 2)
				{
					pHandler.sendEmptyMessage(2);    //조회 내역 없음
				}
				else
				{
					pHandler.sendEmptyMessage(2);    //조회 내역 없음
				}
			} catch(Exception e){
				pHandler.sendEmptyMessage(3);
			}
		}
	}
}
