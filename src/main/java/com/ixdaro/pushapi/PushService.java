/*
 * Runs a check over the schedule on a Handler. onStartCommand loads the saved list into the static
 * notifyTimes and starts the loop once. Each run posts the entries that are due through
 * LocalNotification and then posts itself again, until onDestroy removes it. One-off entries are
 * dropped and the list is saved once they have been posted. Daily entries stay, and because the
 * window moves on from lastCheck, each one fires once a day.
 */
package com.ixdaro.pushapi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.ixdaro.pushapi.LocalNotification.MyTime;
import com.ixdaro.pushapi.LocalNotification.NotifyTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * The scheduler: every LocalNotification.INTERNAL_TIME milliseconds it posts each entry of
 * notifyTimes whose time has come.
 */
public class PushService extends Service {
	/**
	 * The list is static and shared with LocalNotification: entries it adds appear here, as
	 * LocalNotificationTest shows.
	 */
	public static ArrayList<NotifyTime> notifyTimes = new ArrayList<NotifyTime>();

	private Handler handler;
	// The end of the last check; an entry is due when its time is after it and not after now.
	private MyTime lastCheck;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			CheckNotifyTimes();
			// Rescheduling after the check keeps the loop going; it stops only when onDestroy
			// removes this callback.
			handler.postDelayed(this, LocalNotification.INTERNAL_TIME);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LocalNotification.Init(this);
		// Every start replaces the list with the saved copy, so entries that were added without
		// being saved are lost.
		notifyTimes = LocalNotification.GetInstance().ReadNotificationFromLocal();
		// The guard stops a second start from running a second loop, but the list is still
		// reloaded above.
		if (handler == null) {
			handler = new Handler();
			lastCheck = new MyTime(Calendar.getInstance());
			// Starting the window one second back lets an entry due in the very second the service
			// starts fire on the first check.
			lastCheck.Sub(1);
			handler.post(check);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			handler.removeCallbacks(check);
		}
		super.onDestroy();
	}

	private void CheckNotifyTimes() {
		MyTime now = new MyTime(Calendar.getInstance());
		Calendar nowCalendar = now.ToCalendar();
		// isBetween excludes both ends, so the window ends one second after now.
		MyTime end = new MyTime(nowCalendar);
		end.Add(1);
		Calendar endCalendar = end.ToCalendar();
		boolean removed = false;
		for (Iterator<NotifyTime> iterator = notifyTimes.iterator(); iterator
				.hasNext();) {
			NotifyTime n = iterator.next();
			boolean due;
			if (n.isRepateDay || n.time.year == 1) {
				// Daily: today's occurrence of its time of day, or yesterday's if that is yet to come.
				MyTime today = new MyTime(nowCalendar);
				today.hour = n.time.hour;
				today.minute = n.time.minute;
				today.second = n.time.second;
				if (today.ToCalendar().after(nowCalendar)) {
					// Example: at 08:00 a daily entry for 09:00 becomes yesterday's 09:00, which
					// lies outside the window, so it waits until 09:00 arrives.
					today.Sub(24 * 60 * 60);
				}
				due = today.isBetween(lastCheck, end);
			} else {
				// Once, also when its time passed while the service was not running.
				due = n.time.ToCalendar().before(endCalendar);
			}
			if (due) {
				LocalNotification.GetInstance().NotificationNow(n.title,
						n.content, n.type);
				if (!n.isRepateDay) {
					iterator.remove();
					removed = true;
				}
			}
		}
		// Saving only when an entry was removed avoids rewriting the list on each interval just
		// because a daily entry fired.
		if (removed) {
			LocalNotification.GetInstance().SaveNotificationToLocal(notifyTimes);
		}
		// The next window opens at now and excludes it, so every second falls in exactly one
		// check. With lastCheck at 10:00:00 and now at 10:00:01, this check covers 10:00:01; the
		// next one, (10:00:01, 10:00:03), does not.
		lastCheck = now;
	}
}
