/*
 * Plays the Unity side in one run: it sends a GET and a POST to a local GameServer, converts a
 * JSON map both ways, schedules two notifications, starts the service that the plug-in requests
 * and advances time until the one-off entry has fired. It then prints what was posted and saved,
 * and unregisters the service.
 */
package com.ixdaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixdaro.gameserver.GameServer;
import com.ixdaro.pushapi.JSONHelper;
import com.ixdaro.pushapi.LocalNotification;
import com.ixdaro.pushapi.PushService;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does the game's part, as its C# scripts would, and prints what the plug-in gives
 * back. Robolectric stands in for Android, stubs/ for Unity and the game's server.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void playTheGamesPart() throws Exception {
		// Unity starts the game's activity, which becomes UnityPlayer.currentActivity.
		Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println("getMetaData(UMENG_APPKEY) = " + SDKUtil.getMetaData("UMENG_APPKEY"));

		GameServer server = new GameServer();
		// The count is two, one for each request, and either callback counts down, so a failure
		// does not block the wait.
		final CountDownLatch answered = new CountDownLatch(2);
		SDKUtil.OnResponseListner listener = new SDKUtil.OnResponseListner() {
			@Override
			public void onSucess(String responseStr) {
				System.out.println("onSucess: " + responseStr);
				answered.countDown();
			}

			@Override
			public void onError(String error) {
				System.out.println("onError: " + error);
				answered.countDown();
			}
		};
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("level", "3");
		params.put("score", "1200");
		SDKUtil.getRequest(server.url(), params, "UTF-8", listener);
		SDKUtil.postRequest(server.url(), params, "UTF-8", listener);
		// If the wait times out after ten seconds, the run simply goes on, since this is a
		// demonstration and not an assertion.
		answered.await(10, TimeUnit.SECONDS);
		server.stop();

		HashMap<String, String> map = SDKUtil.strToMap("{\"name\":\"hero\",\"gold\":50}");
		System.out.println("strToMap = " + map);
		System.out.println("mapToStr = " + SDKUtil.mapToStr(map));

		LocalNotification.Init(UnityPlayer.currentActivity);
		LocalNotification local = LocalNotification.GetInstance();
		// Due two seconds from now, not repeating, under id 1; the arguments are title, content,
		// seconds, repeat and id.
		local.AddNotificationAtSecond("Energy full", "Come back and play", 2, false, 1);
		// Repeats daily at hour 20 under id 2; it stays in the list after the run.
		local.AddNotificationAtHour("Daily reward", "Your reward is waiting", 20, true, 2);
		System.out.println("CheckNotification(1) = " + local.CheckNotification(1));
		local.RegisterService();

		// Android's part: start the service the plug-in asked for, and run its handler.
		Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedService();
		// Builds the service from the exact intent that RegisterService sent, as Android would.
		ServiceController<PushService> service = Robolectric
				.buildService(PushService.class, started).create().startCommand(0, 1);
		// Stops as soon as id 1 leaves the schedule, which happens once it is posted, and gives up
		// after ten rounds.
		for (int i = 0; i < 10 && local.CheckNotification(1); i++) {
			// The real sleep moves the clock that PushService reads through Calendar, and idleFor
			// moves the looper's clock so that the delayed check runs.
			Thread.sleep(LocalNotification.INTERNAL_TIME);
			shadowOf(Looper.getMainLooper()).idleFor(
					Duration.ofMillis(LocalNotification.INTERNAL_TIME));
		}
		NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			System.out.println("posted: " + shadowOf(n).getContentTitle() + " / "
					+ shadowOf(n).getContentText());
		}
		// Prints false once the one-off entry has been posted and removed.
		System.out.println("CheckNotification(1) = " + local.CheckNotification(1));
		System.out.println("saved: " + JSONHelper.toJSON(local.ReadNotificationFromLocal()));

		local.UnregisterService();
		// Robolectric only records the stop request, so the controller destroys the service, which
		// removes its pending check.
		if (shadowOf(UnityPlayer.currentActivity).getNextStoppedService() != null) {
			service.destroy();
		}
		System.out.println("service stopped");
	}
}
