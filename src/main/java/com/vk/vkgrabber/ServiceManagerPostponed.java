/*
 * Runs a foreground service that keeps one PostponedTaskTimer for each admin group whose running
 * flag is set in its preferences. Timers, postponedTasks entries and the per-group preference file
 * all use the same key: account id, an underscore and group id. fillSlots builds today's and
 * tomorrow's publishing times from the group's weekday settings, removes those already used by
 * postponed posts and passes the rest to PostponedWallRequest. schedulePosts pairs up to three
 * posts with those slots through PostponedUpdateTimer, and publishPost turns one post into a
 * request for PostSubmitter. The service stops itself once no running group or timer remains.
 */
package com.vk.vkgrabber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ServiceManagerPostponed extends Service
{
	// Messages
	public static String managerActionExtra = "action";
	public static String managerStopExtra = "stop";
	public static String managerAbortExtra = "abort";

	// Wake lock with notification identifier
	private static String wakeLockTag = "com.vk.vkgrabber.ServiceManagerPostponed";
	/**
	 * Static, so all instances share it; onCreate assigns and acquires it and onDestroy releases
	 * it.
	 */
	private static PowerManager.WakeLock wakeLock;
	private int managerNotificationId = ServiceManagerPostponed.class.hashCode();

	static int intervalMinutes = 60;

	// Application instance
	AppClass appInstance;

	// Task and timer holders
	HashMap postponedTasks = new HashMap();
	/**
	 * Holds at most one timer per account_group key, because startTimer cancels any earlier one
	 * first.
	 */
	private HashMap scheduledTimers = new HashMap();

	// Service stop message receiver
	private BroadcastReceiver controlReceiver = new PostponedServiceReceiver(this);

	/**
	 * Turns "hour:minute" strings into slot values for the day shift days from today, keeping
	 * those later than now and earlier than a cut-off date. The day offset, hour and minute of the
	 * cut-off and the divisor flags come from appInstance.parseSignatureDigit; every time is
	 * divided by flags, and the quotients are returned as strings. A string without a colon or
	 * with non-numeric parts throws.
	 */
	private ArrayList buildTimeSlots(ArrayList values, int shift)
	{
		int shiftDays = appInstance.parseSignatureDigit(365, 366);
		int submitHour = appInstance.parseSignatureDigit(139, 141);
		int submitMinute = appInstance.parseSignatureDigit(533, 535);

		int flags = appInstance.parseSignatureDigit(775, 779);
		ArrayList slots = new ArrayList();

		Calendar calendar = Calendar.getInstance();
		// Calendar is lenient by default, so a day of month past the month's end rolls into the
		// next month.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + shiftDays, submitHour, submitMinute, 0);

		long absolute = calendar.getTimeInMillis();
		long threshold = absolute / flags;

		for (Object item : values)
		{
			calendar = Calendar.getInstance();
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + shift, Integer.parseInt(((String) item).split(":")[0]), Integer.parseInt(((String) item).split(":")[1]), 0);
			absolute = calendar.getTimeInMillis();

			// Keep only slots between now and the threshold date
			if (absolute / flags > Calendar.getInstance().getTimeInMillis() / flags && absolute / flags < threshold) { slots.add(String.valueOf(absolute / flags)); }
		}

		return slots;
	}

	/**
	 * The edits run in a fixed order: links and hashtags are removed, then a non-empty
	 * textReplaceFull replaces the whole text, and only then are the start and end signatures
	 * added on their own lines, so signatures survive a full replacement. Example: text "Hi #tag"
	 * with hashtagRemove "1", no replacement and signEnd "Bye" gives "Hi\nBye". Every settings key
	 * read here must be present, or equals and isEmpty throw.
	 */
	static void publishPost(ServiceManagerPostponed service, String account, String group, String source, String publishDate, HashMap post)
	{
		HashMap settings = new ManagerPostponedDatabase(service).loadSettings(account, group);
		HashMap request = new HashMap();
		String text = (String) post.get(WallPostParser.text);

		if (settings.get("linkRemove").equals("1")) { text = text.replaceAll("(^|\\s)(H|h)(T|t)(T|t)(P|p)(S|s)?:/?/?\\S*(?=$|\\s)", ""); }
		if (settings.get("hashtagRemove").equals("1")) { text = text.replaceAll("(^|\\s)\\#\\S+(?=$|\\s)", ""); }

		String replacement = (String) settings.get("textReplaceFull");
		if (!replacement.isEmpty()) { text = replacement; }

		HashMap attachments = (HashMap) post.get(WallPostParser.attachments);

		String signStart = (String) settings.get("signStart");
		if (!signStart.isEmpty()) { text = signStart + "\n" + text; }

		String signEnd = (String) settings.get("signEnd");
		String message = !signEnd.isEmpty() ? text + "\n" + signEnd : text;

		request.put(AccountPrefs.ACCOUNT_ID_KEY, account);
		request.put(GroupsAdminFragment.groupIdKey, group);
		request.put(FeedsFragment.feedsNameKey, source);
		request.put(PostponedPostSender.postIdKey, post.get(WallPostParser.postId));
		// The minus sign is removed from the owner id to leave the bare number.
		request.put(PostponedPostSender.groupIdSourceKey, ((String) post.get(WallPostParser.ownerId)).replace("-", ""));
		request.put(PostponedPostSender.textKey, message);
		request.put(PostponedPostSender.attachmentsKey, attachments);
		request.put(PostponedPostSender.postponedDateKey, publishDate);

		new PostSubmitter(service, request, PostponedPostSender.autoSource);
	}

	/**
	 * newPosts is walked from its last element backwards, and each post takes the first remaining
	 * slot, which is removed from the caller's list. Example: five new posts and two slots pair
	 * index 4 with slot 0 and index 3 with slot 1, and then the loop ends because no slots remain.
	 */
	static void schedulePosts(ServiceManagerPostponed service, String account, String group, String source, HashMap posts, ArrayList slots)
	{
		ArrayList newPosts = android.support.a.a.a((HashMap) service.postponedTasks.get(account + "_" + group), posts);
		int index = newPosts.size() - 1;

		// At most three posts per run, newest last
		for (int order = 0; index >= 0 && slots.size() > 0 && order < 3; order++, index--)
		{
			HashMap post = (HashMap) newPosts.get(index);
			String slot = (String) slots.get(0);
			slots.remove(0);

			String postId = (String) post.get(WallPostParser.postId);
			String ownerId = (String) post.get(WallPostParser.ownerId);
			((HashMap) service.postponedTasks.get(account + "_" + group)).put(postId, Integer.valueOf(ownerId));

			// Timers are staggered by order times 10000, giving 0, 10000 and 20000 for the three
			// posts.
			new PostponedUpdateTimer(service, order * 10000, 1000L, account, group, source, slot, post).start();
		}
	}

	/**
	 * Post dates are compared as strings to the slot strings, so a match needs the same units and
	 * format that buildTimeSlots produces.
	 */
	static void fillSlots(ServiceManagerPostponed service, String account, String group, ArrayList posts)
	{
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		HashMap settings = new ManagerPostponedDatabase(service).loadSettings(account, group);
		ArrayList slots = new ArrayList();

		// Slots of today and tomorrow
		if (day == Calendar.MONDAY)
		{
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("monTime"), 0));
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("tueTime"), 1));
		}
		if (day == Calendar.TUESDAY)
		{
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("tueTime"), 0));
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("webTime"), 1));
		}
		if (day == Calendar.WEDNESDAY)
		{
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("webTime"), 0));
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("thuTime"), 1));
		}
		if (day == Calendar.THURSDAY)
		{
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("thuTime"), 0));
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("friTime"), 1));
		}
		if (day == Calendar.FRIDAY)
		{
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("friTime"), 0));
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("satTime"), 1));
		}
		if (day == Calendar.SATURDAY)
		{
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("satTime"), 0));
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("sunTime"), 1));
		}
		// Sunday takes monTime for tomorrow, wrapping the week.
		if (day == Calendar.SUNDAY)
		{
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("sunTime"), 0));
			slots.addAll(service.buildTimeSlots((ArrayList) settings.get("monTime"), 1));
		}

		// Drop slots already taken by postponed posts
		for (int i = 0; i < posts.size(); i++)
		{
			String date = (String) ((HashMap) posts.get(i)).get(WallPostParser.date);

			for (int j = 0; j < slots.size(); j++)
			{
				if (date.equals(slots.get(j)))
				{
					// All entries before j were already checked and differ from date, so removing
					// by value removes index j; j-- then rechecks that index so duplicate slots
					// are all dropped.
					slots.remove(slots.get(j));
					j--;
				}
			}
		}

		// No request is made when every slot is taken or none fell inside the range.
		if (!slots.isEmpty()) { new PostponedWallRequest(service, account, group, slots); }
	}

	/**
	 * Cancels and removes any timer already held for the key before starting the new one, so a
	 * group never has two; shift and a pause of 10000 are the timer's first two arguments.
	 */
	final void startTimer(String account, String group, long shift)
	{
		long pause = 10000;

		if (scheduledTimers.containsKey(account + "_" + group))
		{
			((PostponedTaskTimer) scheduledTimers.get(account + "_" + group)).cancel();
			scheduledTimers.remove(account + "_" + group);
		}

		scheduledTimers.put(account + "_" + group, new PostponedTaskTimer(this, shift, pause, account, group));
		((PostponedTaskTimer) scheduledTimers.get(account + "_" + group)).start();
	}

	public final void cancelAllTimers()
	{
		for (Object identifier : scheduledTimers.keySet())
		{
			((PostponedTaskTimer) scheduledTimers.get(identifier)).cancel();
			// The map is cleared after the loop, because removing during keySet iteration throws
			// ConcurrentModificationException.

			// Postponed group task running status
			getSharedPreferences(GroupsAdminFragment.adminTag + (String) identifier, MODE_PRIVATE).edit().putBoolean(ManagerPostponed.runningKey, false).apply();
		}
		scheduledTimers.clear();

		stopSelf();
	}

	/**
	 * Drops the key from both maps and clears its running flag, so a later onStartCommand will not
	 * start the group again.
	 */
	public final void cancelTask(String account, String group)
	{
		postponedTasks.remove(account + "_" + group);

		if (scheduledTimers.containsKey(account + "_" + group))
		{
			((PostponedTaskTimer) scheduledTimers.get(account + "_" + group)).cancel();
			scheduledTimers.remove(account + "_" + group);
		}

		getSharedPreferences(GroupsAdminFragment.adminTag + account + "_" + group, MODE_PRIVATE).edit().putBoolean(ManagerPostponed.runningKey, false).apply();

		// The service stops once no timers remain, even when the given key was not present.
		if (scheduledTimers.isEmpty()) { stopSelf(); }
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

		if (pm != null) { wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag); }
		// Held until onDestroy releases it.
		wakeLock.acquire();

		appInstance = (AppClass) getApplication();

		// Builder version switch
		Notification.Builder builder;

		if (Build.VERSION.SDK_INT > 25)
		{
			String channelId = ServiceManagerPostponed.class.getName();
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notice = new NotificationChannel(channelId, ServiceManagerPostponed.class.getSimpleName(), NotificationManager.IMPORTANCE_HIGH);

			if (notificationManager != null) { notificationManager.createNotificationChannel(notice); }
			builder = new Notification.Builder(this, channelId);
		}
		else { builder = new Notification.Builder(this); }

		// Build notification and attach to the foreground service
		Notification notification = builder
		.setSmallIcon(R.drawable.ic_manager_postponed)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
		.setContentTitle(getResources().getString(R.string.serviceManagerPostponedNoticeTitle))
		.setContentText(getResources().getText(R.string.serviceManagerPostponedNoticeText))
		.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT))
		.setPriority(Notification.PRIORITY_HIGH).build();
		startForeground(managerNotificationId, notification);

		// Delivery is limited to senders holding this package's permission; onDestroy unregisters
		// the receiver.
		registerReceiver(controlReceiver, new IntentFilter(ServiceManagerPostponed.class.getName()), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	public void onDestroy()
	{
		// All timers are cancelled before the receiver goes, so none fires after the service is
		// gone.
		for (Object timer : scheduledTimers.values()) { ((PostponedTaskTimer) timer).cancel(); }
		scheduledTimers.clear();

		unregisterReceiver(controlReceiver);
		wakeLock.release();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SharedPreferences prefs;

		boolean stop = true;

		for (String account : AccountPrefs.getAccountIds(this))
		{
			int index = 0;

			prefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
			Set<String> groups = prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + account, new HashSet<String>());

			for (String group : groups)
			{
				if (getSharedPreferences(GroupsAdminFragment.adminTag + account + "_" + group, MODE_PRIVATE).getBoolean(ManagerPostponed.runningKey, false))
				{
					if (!scheduledTimers.containsKey(account + "_" + group))
					{
						// index resets for each account and grows only when a timer is started, so
						// the first new group waits 0, the second 180000 and the third 360000;
						// groups of different accounts can share a delay.
						startTimer(account, group, index * 3 * 60000); index++;
					}

					// A group that already has a timer still counts as running and keeps the
					// service alive.
					stop = false;
				}
			}
		}

		if (stop) { stopSelf(); }

		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
	}
}
