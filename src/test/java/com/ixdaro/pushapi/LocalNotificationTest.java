/*
 * Checks LocalNotification on a Robolectric MainActivity: the values Init takes from the app,
 * posting and cancelling by id, the scheduled and saved lists, starting and stopping the service,
 * and the whole-second comparisons of MyTime. Every test starts from resetPlugin, because statics
 * outlive a single test.
 */
package com.ixdaro.pushapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ixdaro.MainActivity;
import com.ixdaro.pushapi.LocalNotification.MyTime;
import com.ixdaro.pushapi.LocalNotification.NotifyTime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Activity activity;
	private LocalNotification local;

	/** A fresh plug-in, as in a new process: the sandbox keeps statics between tests. */
	static void resetPlugin() throws Exception {
		// Sets LocalNotification's private static ins back to null by reflection, so that the Init
		// in setUp runs on a clean plug-in.
		Field ins = LocalNotification.class.getDeclaredField("ins");
		ins.setAccessible(true);
		ins.set(null, null);
		// Tests change the interval and the shared list, so both are restored here.
		LocalNotification.INTERNAL_TIME = 1000;
		PushService.notifyTimes = new ArrayList<NotifyTime>();
	}

	@Before
	public void setUp() throws Exception {
		resetPlugin();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalNotification.Init(activity);
		local = LocalNotification.GetInstance();
	}

	@Test
	public void initTakesMainActivityIconAndName() {
		// The icon must be an actual resource id and not 0.
		assertEquals(activity.getApplicationInfo().icon, LocalNotification.ICON_ID);
		assertTrue(LocalNotification.ICON_ID != 0);
		assertEquals("Ixdaro Game", LocalNotification.TITLE);
		// Tapping a notification opens MainActivity through the stored PendingIntent.
		assertEquals(MainActivity.class.getName(), shadowOf(LocalNotification.INTENT)
				.getSavedIntent().getComponent().getClassName());
		// -1 is Notification.DEFAULT_ALL, so sound, vibration and lights are all on until
		// SetNotificationDefaults changes them.
		assertEquals(-1, LocalNotification.NOTIFICATION_DEFAULTS);
	}

	@Test
	public void notificationNowPostsWithTheConfiguredValuesAndRemoveTakesItOff() {
		LocalNotification.SetTitle("Game");
		LocalNotification.SetNotificationDefaults(Notification.DEFAULT_SOUND);
		// An empty title falls back to the one set by SetTitle; the call below keeps its own
		// title.
		local.NotificationNow("", "Come back", 3);
		local.NotificationNow("Given", "Other", 4);

		ShadowNotificationManager manager = shadowOf((NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// Each notification is posted with its id as both tag and number, so it is looked up with
		// "3" and 3.
		Notification posted = manager.getNotification("3", 3);
		assertEquals("Game", shadowOf(posted).getContentTitle());
		assertEquals("Come back", shadowOf(posted).getContentText());
		assertSame(LocalNotification.INTENT, posted.contentIntent);
		assertEquals(Notification.DEFAULT_SOUND, posted.defaults);
		assertEquals("Given", shadowOf(manager.getNotification("4", 4)).getContentTitle());

		local.AddNotificationAtSecond("Later", "l", 60, false, 3);
		// One id covers both lists: this cancels the posted notification and drops the scheduled
		// entry, while id 4 stays posted.
		local.RemoveNotification(3);
		assertNull(manager.getNotification("3", 3));
		assertFalse(local.CheckNotification(3));
		assertTrue(local.ReadNotificationFromLocal().isEmpty());
		assertNotNull(manager.getNotification("4", 4));
	}

	@Test
	public void scheduleCheckCleanAndKeep() {
		local.AddNotificationAtHour("Daily", "d", 9, true, 1);
		// A second add under an existing id leaves the list at one entry for id 1, still titled
		// Daily, as the checks below show.
		local.AddNotificationAtHour("Daily again", "d", 9, true, 1);
		local.AddNotificationAtSecond("Soon", "s", 60, false, 2);
		assertEquals(2, PushService.notifyTimes.size());
		assertTrue(local.CheckNotification(1));
		assertFalse(local.CheckNotification(5));

		ArrayList<NotifyTime> saved = local.ReadNotificationFromLocal();
		assertEquals(2, saved.size());
		// The saved copy matches the live entry under NotifyTime.Equals after the round trip
		// through JSON.
		assertTrue(saved.get(0).Equals(PushService.notifyTimes.get(0)));
		assertEquals("Daily", saved.get(0).title);
		assertEquals("s", saved.get(1).content);

		// CleanNotification removes only the scheduled entry for id 1, both live and saved, and
		// leaves id 2.
		local.CleanNotification(1);
		assertFalse(local.CheckNotification(1));
		assertTrue(local.CheckNotification(2));
		assertEquals(1, local.ReadNotificationFromLocal().size());

		local.CleanAllNotification();
		assertFalse(local.CheckNotification(2));
		assertTrue(local.ReadNotificationFromLocal().isEmpty());
	}

	@Test
	public void registerAndUnregisterStartAndStopPushService() {
		local.RegisterService();
		assertEquals(PushService.class.getName(), shadowOf(activity)
				.getNextStartedService().getComponent().getClassName());
		local.UnregisterService();
		assertEquals(PushService.class.getName(), shadowOf(activity)
				.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void myTimeComparesWholeSeconds() {
		MyTime begin = new MyTime(Calendar.getInstance());
		MyTime middle = new MyTime(begin.ToCalendar());
		// Add counts in seconds, so middle is one second after begin.
		middle.Add(1);
		MyTime end = new MyTime(middle.ToCalendar());
		end.Add(1);
		assertTrue(middle.isBetween(begin, end));
		// isBetween excludes its ends, so begin is not between itself and end.
		assertFalse(begin.isBetween(begin, end));
		// MyTime keeps whole seconds, so the Calendar it builds has no milliseconds.
		assertEquals(0, begin.ToCalendar().get(Calendar.MILLISECOND));
	}
}
