/*
 * Keeps a process-wide instance that posts notifications and manages the scheduled NotifyTime list
 * held in PushService.notifyTimes, with a JSON copy kept in private SharedPreferences. Init must
 * run first, because GetInstance, the instance methods and SetOpenIntent all rely on the instance
 * it creates. Every add or clean call edits the shared list and then rewrites the whole saved
 * copy, which ReadNotificationFromLocal restores. RegisterService and UnregisterService start and
 * stop PushService.
 */
package com.ixdaro.pushapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class LocalNotification {
	private SharedPreferences sharedPreferences;
	private Context context;

	/**
	 * Serves as both the preferences file name and the key the JSON list is stored under.
	 */
	public static String LOCAL_TAG = "LocalNotification";

	private static LocalNotification ins;

	private NotificationManager notificationManager;

	/**
	 * Static display settings shared by every posted notification. They keep these values until
	 * Init or a setter changes them.
	 */
	public static int ICON_ID = 0;
	public static String TITLE = "";
	public static PendingIntent INTENT = null;
	/**
	 * Only stored here; nothing in this class reads it.
	 */
	public static int INTERNAL_TIME = 1000;
	public static int NOTIFICATION_DEFAULTS = 0;

	private LocalNotification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		sharedPreferences = context.getSharedPreferences(LOCAL_TAG,
				Context.MODE_PRIVATE);
	}

	public static LocalNotification GetInstance() {
		return ins;
	}

	/**
	 * Only the first call has effect, and later calls keep the first instance even with another
	 * context. If com.ixdaro.MainActivity cannot be loaded, icon, title, intent and defaults keep
	 * their static values.
	 */
	public static void Init(Context context) {
		if (ins == null) {
			ins = new LocalNotification(context);
			Class main = null;
			try {
				main = Class
						.forName("com.ixdaro.MainActivity");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (main != null) {
				Intent intent = new Intent(context, main);
				LocalNotification.SetOpenIntent(intent);

				LocalNotification.SetIcon(context.getApplicationInfo().icon);
				LocalNotification
						.SetTitle(context.getString(context.getApplicationInfo().labelRes));
				LocalNotification.SetNotificationDefaults(Notification.DEFAULT_ALL);
			}
		}
	}

	public static void SetOpenIntent(Intent intent) {
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call update the same PendingIntent
		// rather than adding another.
		LocalNotification.INTENT = PendingIntent.getActivity(ins.context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void SetIcon(int iconid) {
		LocalNotification.ICON_ID = iconid;
	}

	public static void SetTitle(String title) {
		LocalNotification.TITLE = title;
	}

	public static void SetInteralTime(int millis) {
		LocalNotification.INTERNAL_TIME = millis;
	}

	public static void SetNotificationDefaults(int val) {
		LocalNotification.NOTIFICATION_DEFAULTS = val;
	}

	/**
	 * 设置每天通知 分钟和秒默认为0
	 * 
	 * @param hour
	 *            24进制
	 */
	public void AddNotificationAtHour(String title, String content,
			int hour, boolean isRepateDay, int type) {
		// The date fields are pinned to fixed values. As a result, two calls with the same hour,
		// type and repeat flag build equal entries, and the second call is only logged as
		// existing.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 1);
		c.set(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		NotifyTime p = new NotifyTime(c, title,content, isRepateDay, type);
		if (!isNotifyExist(p)) {
			PushService.notifyTimes.add(p);
			SaveNotificationToLocal(PushService.notifyTimes);
			Log.i("AndroidPush", "Add notification at hour " + hour);
		} else {
			Log.i("AndroidPush", "Notification at hour " + hour + " exist");
		}
	}

	/**
	 * 设置x秒后通知
	 * 
	 * @param num
	 *            秒
	 */
	public void AddNotificationAtSecond(String title, String content,
			int num, boolean isRepateDay, int type) {
		// Counts from now, so the entry carries a full date. Two calls in the same second with
		// equal type and flag collapse into one entry.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, num);
		NotifyTime p = new NotifyTime(c, title,content, isRepateDay, type);
		if (!isNotifyExist(p)) {
			PushService.notifyTimes.add(p);
			SaveNotificationToLocal(PushService.notifyTimes);
			Log.i("AndroidPush", "Add notification after second " + num);
		} else {
			Log.i("AndroidPush", "Notification after second " + num + " exist");
		}
	}

	/**
	 * 检查是否存在某Type的通知
	 */
	public boolean CheckNotification(int type) {
		for (NotifyTime n : PushService.notifyTimes) {
			if (n.type == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 清空所有通知
	 */
	public void CleanAllNotification() {
		PushService.notifyTimes.clear();
		SaveNotificationToLocal(PushService.notifyTimes);
	}

	/**
	 * 清空所有 本类型 的通知
	 * 
	 * @param type
	 *            通知类型
	 */
	public void CleanNotification(int type) {
		// Removal goes through the iterator, since removing inside a for-each loop would throw
		// ConcurrentModificationException.
		for (Iterator<NotifyTime> iterator = PushService.notifyTimes
				.iterator(); iterator.hasNext();) {
			NotifyTime p = iterator.next();
			if (p.type == type) {
				iterator.remove();
			}
		}
		SaveNotificationToLocal(PushService.notifyTimes);
	}

	public void NotificationNow(String title, String content, int type) {

		// A null or empty title falls back to TITLE.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(ICON_ID)
				.setContentTitle(TextUtils.isEmpty(title) ? TITLE : title)
				.setContentText(content).setContentIntent(INTENT)
				.setDefaults(NOTIFICATION_DEFAULTS);
		Notification notification = builder.build();// v4自带的方法
		// Tag "" + type with id type means a newer notification of the same type replaces one
		// still shown.
		notificationManager.notify("" + type, type, notification);
	}

	public void RegisterService() {
		Intent serviceIntent = new Intent(context, PushService.class);
		context.startService(serviceIntent);
	}

	public void UnregisterService() {
		Intent serviceIntent = new Intent(context, PushService.class);
		context.stopService(serviceIntent);
	}

	public void RemoveNotification(int id) {
		// Takes the posted notification off, as NotificationNow posts with tag "" + type and id type,
		// and drops the scheduled entries of that type from the list and its saved copy.
		notificationManager.cancel("" + id, id);
		CleanNotification(id);
	}

	private boolean isNotifyExist(NotifyTime time) {
		for (NotifyTime outTime : PushService.notifyTimes) {
			// Compares time, type and repeat flag only, so entries differing just in title or
			// content count as duplicates.
			if (outTime.Equals(time)) {
				return true;
			}
		}
		return false;
	}

	public void SaveNotificationToLocal(ArrayList<NotifyTime> times) {
		String json = JSONHelper.toJSON(times);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LOCAL_TAG, json);
		// commit writes synchronously, so the calling thread waits until the list is stored.
		editor.commit();
	}

	public ArrayList<NotifyTime> ReadNotificationFromLocal() {
		String json = sharedPreferences.getString(LOCAL_TAG, "");
		// An empty stored string means nothing was saved, so a new empty list is returned instead
		// of parsing.
		if (!json.equals("")) {
			return (ArrayList<NotifyTime>) JSONHelper.parseCollection(json,
					ArrayList.class, NotifyTime.class);
		} else {
			return new ArrayList<NotifyTime>();
		}
	}

	public static class NotifyTime {
		public MyTime time;
		// 是否每日重复
		public boolean isRepateDay;
		public String content;
		public String title;
		// 类型
		public int type;

		public NotifyTime() {
		}

		public NotifyTime(Calendar time,  String title, String content,
				boolean isRepateDay, int type) {
			this.time = new MyTime(time);
			this.isRepateDay = isRepateDay;
			this.content = content;
			this.type = type;
			this.title = title;

		}

		public boolean Equals(NotifyTime other) {
			// other and both time fields must be non-null. Title and content are ignored.
			return this.time.Equals(other.time) && this.type == other.type
					&& this.isRepateDay == other.isRepateDay;
		}
	}

	/**
	 * A second-resolution copy of Calendar fields. month keeps Calendar's zero-based value, so
	 * ToCalendar rebuilds the same second in the default time zone.
	 */
	public static class MyTime {

		public MyTime() {
		}

		public int year;
		public int month;
		public int day;

		public int hour;
		public int minute;
		public int second;

		public MyTime(Calendar time) {
			year = time.get(Calendar.YEAR);
			month = time.get(Calendar.MONTH);
			day = time.get(Calendar.DAY_OF_MONTH);
			hour = time.get(Calendar.HOUR_OF_DAY);
			minute = time.get(Calendar.MINUTE);
			second = time.get(Calendar.SECOND);
		}

		public boolean Equals(MyTime other) {
			return (other.year == this.year) && (other.month == this.month)
					&& (other.day == this.day) && (other.hour == this.hour)
					&& (other.minute == this.minute)
					&& (other.second == this.second);
		}

		public Calendar ToCalendar() {
			Calendar c = Calendar.getInstance();
			c.set(year, month, day, hour, minute, second);
			// Zeroing milliseconds lets calendars built from equal MyTime values compare equal in
			// before and after.
			c.set(Calendar.MILLISECOND, 0);
			return c;
		}

		public void ToMyTime(Calendar time) {
			year = time.get(Calendar.YEAR);
			month = time.get(Calendar.MONTH);
			day = time.get(Calendar.DAY_OF_MONTH);
			hour = time.get(Calendar.HOUR_OF_DAY);
			minute = time.get(Calendar.MINUTE);
			second = time.get(Calendar.SECOND);
		}

		public void Add(int second) {
			// Going through Calendar carries overflow, e.g. 23:59:50 plus 20 gives 00:00:10 of the
			// next day.
			Calendar c = ToCalendar();
			c.add(Calendar.SECOND, second);
			ToMyTime(c);
		}
		
		public void Sub(int second) {
			// Works like Add in reverse, e.g. 00:00:10 minus 20 gives 23:59:50 of the previous
			// day.
			Calendar c = ToCalendar();
			c.add(Calendar.SECOND, -second);
			ToMyTime(c);
		}

		public boolean isBetween(MyTime begin, MyTime end) {
			Calendar e = end.ToCalendar();
			Calendar b = begin.ToCalendar();
			// Both bounds are exclusive, so a time equal to begin or end returns false.
			return  this.ToCalendar().before(e) && this.ToCalendar().after(b);
		}
		
		@Override
		public String toString()
		{
			return   year + " - " + month + " - " + day +
			" - " + hour + " - " + minute + " - " + second;
		}
	}
}
