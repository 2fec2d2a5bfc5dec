/*
 * Runs a foreground service that keeps one PostponedLoadTimer for each account that has stored
 * group ids, each started after a delay. checkGroups counts each group's posts dated before
 * tomorrow and starts a DelayedPostTimer for every group below 25, asking for the difference.
 * schedulePosts takes up to that many due posts from AccountStore and starts a PostDetailsTimer
 * for each, spaced by staggerDelayMs. Once cancelAllTimers or onDestroy sets aborted, both static
 * methods return at once, so later callbacks do nothing.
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
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class ServicePostponed extends Service
{
	// Messages
	public static String postponedActionExtra = "action";
	public static String postponedAbortExtra = "abort";

	// Wake lock with notification identifier
	private static PowerManager.WakeLock postponedWakeLock;
	private int postponedNotificationId = ServicePostponed.class.hashCode();

	static int staggerDelayMs = 3000;
	static int retryIntervalMs = 15000;
	static int initialDelayMinutes = 30;

	// Running timers per account
	private HashMap pendingTimers = new HashMap();
	private boolean aborted;

	// Receiver to cancel timers
	private BroadcastReceiver cancelReceiver = new ServicePostponedReceiver(this);

	/**
	 * Only the posts that takeDuePosts returns are scheduled, which may be fewer than count; their
	 * timers start after 0, 3000, 6000 and so on.
	 */
	static void schedulePosts(ServicePostponed service, String account, String group, int count)
	{
		if (service.aborted) { return; }
		ArrayList posts = new AccountStore(service).takeDuePosts(account, group, count);
		int order = 0;

		for (int i = 0; i < posts.size(); i++)
		{
			new PostDetailsTimer(service, staggerDelayMs * order, 1000L, account, group, (HashMap) posts.get(i)).start();
			order++;
		}
	}

	static void checkGroups(ServicePostponed service, String account, HashMap postsByGroup)
	{
		if (service.aborted) { return; }
		// Start of tomorrow in seconds
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
		// The limit is in seconds, so post dates must be numeric strings in seconds; a post dated
		// exactly at tomorrow's midnight is not counted, and a non-numeric date throws.
		long tomorrow = calendar.getTimeInMillis() / 1000L;
		int order = 0;

		for (String group : (Set<String>) postsByGroup.keySet())
		{
			ArrayList posts = (ArrayList) postsByGroup.get(group);
			int todayCount = 0;

			for (int i = 0; i < posts.size(); i++)
			{
				if (Long.parseLong((String) ((HashMap) posts.get(i)).get(WallPostParser.date)) < tomorrow) { todayCount++; }
			}

			// A group with 20 posts before tomorrow gets a timer asking for 5 more; groups at 25
			// or above get none and do not move the spacing.
			if (todayCount < 25)
			{
				// Groups that need posts are spaced by retryIntervalMs: 0, 15000, 30000.
				new DelayedPostTimer(service, retryIntervalMs * order, 1000L, account, group, 25 - todayCount).start();
				order++;
			}
		}
	}

	/**
	 * Any timer already held for the account is cancelled and removed before the new one starts,
	 * so each account has at most one.
	 */
	final void scheduleTimer(String accountId, long delayMs)
	{
		if (pendingTimers.containsKey(accountId))
		{
			((PostponedLoadTimer) pendingTimers.get(accountId)).cancel();
			pendingTimers.remove(accountId);
		}

		pendingTimers.put(accountId, new PostponedLoadTimer(this, delayMs, 10000L, accountId));
		((PostponedLoadTimer) pendingTimers.get(accountId)).start();
	}

	public final void cancelAllTimers()
	{
		for (Object accountId : pendingTimers.keySet())
		{
			((PostponedLoadTimer) pendingTimers.get(accountId)).cancel();
			// The key stays with a null value, so onStartCommand's containsKey check still sees
			// the account and does not schedule it again; onDestroy skips these nulls.
			pendingTimers.put(accountId, null);
		}
		aborted = true;

		stopSelf();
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

		if (pm != null) { postponedWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServicePostponed.class.getName()); }
		postponedWakeLock.acquire();

		// Builder version switch
		Notification.Builder builder;

		if (Build.VERSION.SDK_INT > 25)
		{
			String channelId = ServicePostponed.class.getName();
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notice = new NotificationChannel(channelId, ServicePostponed.class.getSimpleName(), NotificationManager.IMPORTANCE_HIGH);

			if (notificationManager != null) { notificationManager.createNotificationChannel(notice); }
			builder = new Notification.Builder(this, channelId);
		}
		else { builder = new Notification.Builder(this); }

		// Build notification and attach to the foreground service
		Notification notification = builder
		.setSmallIcon(R.drawable.ic_postponed)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
		.setContentTitle(getResources().getString(R.string.servicePostponedNoticeTitle))
		.setContentText(getResources().getText(R.string.servicePostponedNoticeText))
		.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT))
		.setPriority(Notification.PRIORITY_HIGH).build();

		startForeground(postponedNotificationId, notification);

		registerReceiver(cancelReceiver, new IntentFilter(ServicePostponed.class.getName()), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(cancelReceiver);
		aborted = true;
		// Null entries are the ones cancelAllTimers already cancelled.
		for (Object timer : pendingTimers.values()) { if (timer != null) { ((PostponedLoadTimer) timer).cancel(); } }
		postponedWakeLock.release();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean idle = true;
		int offset = 0;

		for (String accountId : AccountPrefs.getAccountIds(this))
		{
			ArrayList groupIds = new AccountStore(this).getGroupIds(accountId);

			if (!groupIds.isEmpty())
			{
				if (!pendingTimers.containsKey(accountId))
				{
					// offset is not reset between accounts, so the first new account waits 1800000
					// and the second 2100000, five minutes apart.
					scheduleTimer(accountId, initialDelayMinutes * 60000 + offset * 5 * 60000);
					offset++;
				}

				// An account that already has a timer still keeps the service from stopping.
				idle = false;
			}
		}

		if (idle) { stopSelf(); }
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
	}
}
