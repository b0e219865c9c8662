/*
 * Runs PushService on the real clock and Robolectric's main looper. Entries are scheduled through
 * LocalNotification before the service starts, and the tests then check which of them are posted
 * and kept. nextCheck moves both clocks on by one interval, so a daily entry fires once and a past
 * one-off entry catches up once. The second test counts checks against the interval and shows that
 * none run after destroy.
 */
package com.ixdaro.pushapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.ixdaro.MainActivity;
import com.ixdaro.pushapi.LocalNotification.NotifyTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private LocalNotification local;
	private NotificationManager notifications;
	private ShadowNotificationManager manager;

	@Before
	public void setUp() throws Exception {
		LocalNotificationTest.resetPlugin();
		LocalNotification.Init(Robolectric.buildActivity(MainActivity.class).setup().get());
		local = LocalNotification.GetInstance();
		notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager = shadowOf(notifications);
	}

	/** Lets the real clock and the service's handler move on by one check. */
	private static void nextCheck() throws InterruptedException {
		// The extra 100 ms make sure more than a full interval passes on the real clock before
		// idleFor runs the check that is due.
		Thread.sleep(LocalNotification.INTERNAL_TIME + 100);
		shadowOf(Looper.getMainLooper()).idleFor(
				Duration.ofMillis(LocalNotification.INTERNAL_TIME));
	}

	@Test
	public void postsEachDueEntryOnceAndKeepsTheRest() throws Exception {
		// Five seconds in the past, so the first check posts it as missed.
		local.AddNotificationAtSecond("Missed", "m", -5, false, 1);
		Calendar inOneSecond = Calendar.getInstance();
		inOneSecond.add(Calendar.SECOND, 1);
		// This entry goes straight into the list without being saved; the add on the next line
		// saves the whole list, including it.
		PushService.notifyTimes.add(new NotifyTime(inOneSecond, "Daily", "d", true, 2));
		local.AddNotificationAtSecond("Later", "l", 3600, false, 3);
		// A restarted app: the schedule comes back from what was saved.
		PushService.notifyTimes = new ArrayList<NotifyTime>();

		// Starting the service reloads the saved list; idle runs the first check, which is posted
		// at once.
		Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		nextCheck();
		assertNotNull(manager.getNotification("1", 1));
		assertEquals("Daily", shadowOf(manager.getNotification("2", 2)).getContentTitle());
		assertNull(manager.getNotification("3", 3));
		// Daily and Later remain; only the one-off Missed entry was removed after posting.
		assertEquals(2, PushService.notifyTimes.size());
		assertEquals(2, local.ReadNotificationFromLocal().size());

		notifications.cancelAll();
		// After the notifications are cleared, a further check posts nothing, because the daily
		// entry's second now lies before the window.
		nextCheck();
		assertEquals(0, manager.size());
		assertEquals(2, PushService.notifyTimes.size());
	}

	@Test
	public void checksEveryIntervalUntilDestroyed() throws Exception {
		// With a 3000 ms interval, the first check runs at start, before Missed is added, and the
		// next one only 3000 ms later.
		LocalNotification.SetInteralTime(3000);
		ServiceController<PushService> service = Robolectric.buildService(PushService.class)
				.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		local.AddNotificationAtSecond("Missed", "m", -5, false, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, manager.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Three seconds after the start, the second check posts Missed.
		assertEquals(1, manager.size());

		// destroy removes the pending check, so the entry added afterwards is never posted.
		service.destroy();
		local.AddNotificationAtSecond("Missed", "m", -5, false, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals(1, manager.size());
	}
}
