/*
 * Posts and removes status-bar notifications through the system NotificationManager, keyed by an
 * int id. Posting again with an id that is still shown replaces that notification. Tapping a
 * notification launches the activity of the given intent and dismisses the notification.
 */
package com.callevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class CNotification {

	//알림 등록 (누르면 intent 의 화면을 연다)
	public static void addNotification(Context context, Intent intent, int id, int icon, String ticker, String title, String text) {
		PendingIntent content = PendingIntent.getActivity(context, 0, intent, 0);

		Notification noti = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(content)
				.setAutoCancel(true)
				.build();

		// Passing the same id to removeNotification cancels this notification.
		getManager(context).notify(id, noti);
	}

	//알림 삭제
	public static void removeNotification(Context context, int id) {
		getManager(context).cancel(id);
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
