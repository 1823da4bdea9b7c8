/*
 * Entry screen that checks connectivity first. With neither mobile nor Wi-Fi connected, it shows a
 * non-cancelable dialog to quit the process or relaunch this activity. Otherwise it shows a
 * bottom-anchored progress dialog, and a Timer opens MainActivity after 2 seconds. onDestroy
 * cancels the timer, so leaving early skips MainActivity.
 */
package com.callevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	
	private ProgressDialog mProgress;
	private Timer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		ConnectivityManager manager = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		
		boolean isMobileAvailable = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		boolean isWifiAvailable   = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		
		if(!isMobileAvailable && !isWifiAvailable){ //네트워크가 불가능한 상태이면
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
			alert_confirm.setMessage(getResources().getString(R.string.str_network_error)).setCancelable(false).setPositiveButton(getResources().getString(R.string.str_network_error_end),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Quit moves the task to the back, finishes, then kills the app's own
							// process.
							moveTaskToBack(true);
							finish();
					        android.os.Process.killProcess(android.os.Process.myPid());
						}
					})
			    .setNegativeButton(getResources().getString(R.string.str_network_error_restart),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Restart reuses the current intent: finish followed by
								// startActivity recreates this activity, with the pending
								// transition set to fade.
								Intent intent = getIntent();
								overridePendingTransition(0, 0);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								finish();
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								startActivity(intent);
							}
						});
			AlertDialog alert = alert_confirm.create();
			alert.show();
		} 
		else { //네트워크가 가능하면
			mProgress = ProgressDialog.show(SplashActivity.this, "", getResources().getString(R.string.alt_needto_wifi));
		    Window window  = mProgress.getWindow();
		    WindowManager.LayoutParams wlp = window.getAttributes();
		    
		    wlp.gravity = Gravity.BOTTOM;
		    // Clearing FLAG_DIM_BEHIND keeps the splash layout undimmed behind the dialog.
		    wlp.flags	&= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		    
		    window.setAttributes(wlp);
			
			timer = new Timer();
			TimerTask myTask = new TimerTask() {
				public void run() {
					// Runs once on the Timer's thread, not the UI thread; cancelling here ends
					// that thread after this single run.
					timer.cancel();
					mProgress.dismiss();
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity(intent);
				}
			};
			
			// Waits 2000 ms before opening MainActivity.
			timer.schedule(myTask, 2000);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer != null) timer.cancel(); //2초 안에 나가면 메인 화면을 열지 않음
	}
}
