/*
 * Runs PlayerActivity, BootSvc and BRcvr against a SiteServer started fresh for each test from
 * stubs/site.txt. The http.proxyHost and http.proxyPort properties route plain-HTTP requests that
 * honour them to that server, which answers by path alone. The tests cover the video URL from a
 * lecture answer, and that periodic work stops after the player is destroyed. They also cover the
 * dialogs for an answer without video, an answer with no match, an unreachable server and an empty
 * id. The rest cover boot notifications that advance by checkIDX, Wi-Fi-only checks, a missing
 * user, the restart alarm and the receiver's conditions.
 */
package com.callevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SiteServer;

/** stubs/ 의 서버를 통한 강의 플레이어, 새 질문/답변 알림, 부팅 리시버 */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

	private HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the OS pick a free port, which is read back for the proxy port below.
		server = SiteServer.start(0, "stubs/site.txt");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds. The assertion after the loop fails
		// the test if the condition never became true.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private ActivityController<PlayerActivity> player(String courseID, String lectureID) {
		Intent intent = new Intent(app, PlayerActivity.class).putExtra("courseID", courseID).putExtra("lectureID", lectureID);
		// setup drives the activity through create, start and resume, so its request goes out
		// before the test continues.
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
	}

	private PlayerActivity play(String courseID, String lectureID) {
		return player(courseID, lectureID).get();
	}

	private String awaitDialogTitle() throws InterruptedException {
		// Waits until the latest dialog is no longer the progress dialog, meaning the answer's
		// dialog has replaced it.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void knownLecturePlays() throws Exception {
		VideoView video = (VideoView) play("1", "1").findViewById(R.id.videoView);
		await(() -> shadowOf(video).getVideoURIString() != null);
		assertEquals("http://media.example.com/lecture/1-1.mp4", shadowOf(video).getVideoURIString());
	}

	@Test
	public void closedPlayerStopsCheckingPosition() throws Exception {
		ActivityController<PlayerActivity> player = player("1", "1");
		VideoView video = (VideoView) player.get().findViewById(R.id.videoView);
		await(() -> shadowOf(video).getVideoURIString() != null);
		player.pause().stop().destroy();
		// After destroy, idling one second of looper time and then finding no scheduled task
		// (ZERO) shows that no repeating position check is still posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void answersWithoutVideoShowTheirDialogs() throws Exception {
		// According to SiteServer.lecture, a matching row without a video gives RESULT_CD 1, the
		// media error. Course 9, lecture 1 matches no row and gives 2, the search dialog. A
		// stopped server makes the request fail, which gives the network delay dialog.
		play("1", "2");
		assertEquals(app.getString(R.string.alt_mediaerror_title), awaitDialogTitle());

		// The reset keeps getLatestAlertDialog from returning the previous case's dialog.
		ShadowAlertDialog.reset();
		play("9", "1");
		assertEquals(app.getString(R.string.alt_search_title), awaitDialogTitle());

		ShadowAlertDialog.reset();
		server.stop(0);
		play("1", "1");
		assertEquals(app.getString(R.string.str_network_delay_title), awaitDialogTitle());
	}

	@Test
	public void emptyIdShowsAccessDialogWhoseOkCloses() {
		// With an empty courseID, the access dialog appears during setup without any request. Its
		// neutral button finishes the player.
		PlayerActivity player = play("", "1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alt_access_title), shadowOf(dialog).getTitle().toString());

		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}

	private void saveUser(String userIDX, String teacherCTG) {
		// commit writes synchronously, so the user is stored before a service reads it.
		app.getSharedPreferences("UserRegInfo", Context.MODE_PRIVATE).edit().putString("userIDX", userIDX).putString("teacherCTG", teacherCTG).commit();
	}

	@Test
	public void bootNotifiesSavedUserOfNewerItems() throws Exception {
		saveUser("42", "S");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// BOOT_COMPLETED should make BRcvr start BootSvc. Robolectric only records the start, so
		// the service is built from the recorded intent.
		new BRcvr().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Robolectric.buildService(BootSvc.class, shadowOf(app).getNextStartedService()).create();
		// One notification is expected from question row 3. Its text is that question, tapping it
		// opens SplashActivity, and 3 is saved as checkIDX.
		await(() -> shadowOf(nm).size() == 1);
		Notification noti = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.str_question_title), shadowOf(noti).getContentTitle());
		assertEquals("When is the next quiz?", shadowOf(noti).getContentText());
		assertEquals(SplashActivity.class.getName(), shadowOf(noti.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("3", app.getSharedPreferences("UserRegInfo", Context.MODE_PRIVATE).getString("checkIDX", ""));

		// 저장된 checkIDX 다음 항목
		Robolectric.buildService(BootSvc.class).create();
		await(() -> "How is homework graded?".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
	}

	@Test
	public void withoutMobileRadioChecksOverWifi() {
		saveUser("42", "S");
		ScreenTest.wifiOnly();
		// A non-null thread shows that the service started its check even though the mobile
		// network info is null.
		assertNotNull(Robolectric.buildService(BootSvc.class).create().get().thread);
	}

	@Test
	public void noSavedUserSendsNothing() {
		BootSvc svc = Robolectric.buildService(BootSvc.class).create().get();
		// Without a saved userIDX and teacherCTG, no check thread is started.
		assertNull(svc.thread);
	}

	@Test
	public void destroySetsRestartAlarmThatCreateCancels() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Robolectric.buildService(BootSvc.class).create().destroy();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// The restart alarm repeats every 10 × 1000 = 10000 ms.
		assertEquals(10 * 1000, alarm.interval);
		assertEquals(BRcvr.ACTION_RESTART_PERSISTENTSERVICE, shadowOf(alarm.operation).getSavedIntent().getAction());

		Robolectric.buildService(BootSvc.class).create();
		// Creating the service again cancels the pending restart alarm.
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void receiverStartsServiceOnRestartAndOnBootWhenAllowed() {
		new BRcvr().onReceive(app, new Intent(BRcvr.ACTION_RESTART_PERSISTENTSERVICE));
		assertEquals(BootSvc.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// With "how" set to 0 in Prefee1, BOOT_COMPLETED starts nothing, while the restart action
		// above starts the service regardless.
		app.getSharedPreferences("Prefee1", Context.MODE_PRIVATE).edit().putInt("how", 0).commit();
		new BRcvr().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
