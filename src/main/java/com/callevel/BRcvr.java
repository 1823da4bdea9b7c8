/*
 * Receives broadcasts and starts BootSvc. The restart action sent by BootSvc's own alarm always
 * starts it. Device boot starts it only when the int "how" in preferences "Prefee1" is 1, which is
 * also the default when the key is unset.
 */
package com.callevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BRcvr extends BroadcastReceiver{
	public static final String ACTION_RESTART_PERSISTENTSERVICE = "ACTION.Restart.PersistentService";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ACTION_RESTART_PERSISTENTSERVICE)){
			Intent i = new Intent(context, BootSvc.class);
			context.startService(i);
		}
		
		SharedPreferences pref = context.getSharedPreferences("Prefee1", Context.MODE_PRIVATE);
		int val=pref.getInt("how",1);			
		
		if(val==1)
	     if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
	    	 Intent i = new Intent(context, BootSvc.class);
	         context.startService(i);
	     }
	}
}
