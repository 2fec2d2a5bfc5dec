/*
 * Runs a foreground service that, while alive, holds a partial wake lock, listens for a broadcast
 * through ServiceGroupStopReceiver and runs ServiceGroupRefreshTimer. Each start command checks
 * whether any admin group of any stored account has group request notices enabled; if none has,
 * the service stops, otherwise a GroupRequestsFetcher is created for every account. handleRequests
 * takes one group's request list, drops requests already stored in GroupRequestDatabase, then
 * either auto-approves each remaining one through ServiceGroupApiCall or records it, and shows a
 * notice for each.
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
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ServiceGroupRequest extends Service
{
	// Messages
	public static String groupActionExtra = "action";
	public static String groupAbortExtra = "abort";

	// Wake lock
	private PowerManager.WakeLock wakeLock;
	public int groupNotificationId = ServiceGroupRequest.class.hashCode();

	// Settings
	SharedPreferences prefs;

	public int noticeCounter = 1;

	/**
	 * Built with the other field initializers but started only in onCreate and cancelled in
	 * onDestroy.
	 */
	private CountDownTimer refreshTimer = new ServiceGroupRefreshTimer(this, 600000, 30000);
	private BroadcastReceiver requestReceiver = new ServiceGroupStopReceiver(this);

	/**
	 * Each request is a map identified by its UserParser.userId value; the list passed in is
	 * trimmed in place, so the caller's list also loses the already-handled entries.
	 */
	static void handleRequests(ServiceGroupRequest service, String account, String group, ArrayList requests)
	{
		// Drop requests that were already handled
		for (int i = 0; i < requests.size(); i++)
		{
			String requestId = (String) ((HashMap) requests.get(i)).get(UserParser.userId);
			// The handled ids are reloaded for every request, so n requests mean n database reads.
			ArrayList handledIds = new GroupRequestDatabase(service).getRequests(group);

			for (int j = 0; j < handledIds.size(); j++)
			{
				if (requestId.equals(handledIds.get(j)))
				{
					requests.remove(i);
					// Stepping i back after the removal keeps the request that slid into slot i
					// from being skipped.
					i--;
				}
			}
		}

		SharedPreferences noticePrefs = service.getSharedPreferences(Notice.prefKeyPrefix + group, MODE_PRIVATE);

		for (int i = 0; i < requests.size(); i++)
		{
			// The approve flag is read from this group's notice preferences; when it is set the
			// request is sent for approval and is not added to GroupRequestDatabase here.
			if (noticePrefs.getBoolean(Notice.groupsRequestApproveKey, false))
			{
				((HashMap) requests.get(i)).put(UserParser.approve, "1");
				new ServiceGroupApiCall(service, account, group, (HashMap) requests.get(i));
			}
			else { new GroupRequestDatabase(service).addRequest(group, (String) ((HashMap) requests.get(i)).get(UserParser.userId)); }

			// A notice is shown for every new request, whether it was approved or stored.
			GroupRequestNotifier.showGroupRequestNotice(service, account, group, (HashMap) requests.get(i));
		}
	}

	final void startGroupRequests()
	{
		// One fetcher per stored account id, all created in the same call.
		for (String account : AccountPrefs.getAccountIds(this)) { new GroupRequestsFetcher(this, account); }
	}

	/**
	 * From API 26 on, a notification needs a channel, so one named after this class is registered
	 * with high importance before the builder is tied to it; registering an existing channel id
	 * again only updates it. Older versions use the channel-less constructor.
	 */
	public final Notification.Builder createNotificationBuilder()
	{
		Notification.Builder builder;

		if (Build.VERSION.SDK_INT > 25)
		{
			String channelId = ServiceGroupRequest.class.getName();
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notice = new NotificationChannel(channelId, ServiceGroupRequest.class.getSimpleName(), NotificationManager.IMPORTANCE_HIGH);

			if (notificationManager != null) { notificationManager.createNotificationChannel(notice); }
			builder = new Notification.Builder(this, channelId);
		}
		else { builder = new Notification.Builder(this); }

		return builder;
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

		if (pm != null) { wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServiceGroupRequest.class.getName()); }
		// The lock is held for the whole life of the service and released in onDestroy.
		wakeLock.acquire();

		// Build notification and attach to the foreground service
		Notification notification = createNotificationBuilder()
		.setSmallIcon(R.drawable.notice_group_request)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
		.setContentTitle(getResources().getString(R.string.tv_noticeGroupRequests))
		.setContentText(getResources().getText(R.string.tv_noticeGroupRequestsMessage))
		.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT))
		.setPriority(Notification.PRIORITY_MIN).build();

		startForeground(groupNotificationId, notification);

		prefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
		// The permission argument limits delivery to senders holding this package's permission;
		// the receiver is unregistered in onDestroy.
		registerReceiver(requestReceiver, new IntentFilter(ServiceGroupRequest.class.getName()), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		refreshTimer.start();
	}

	@Override
	public void onDestroy()
	{
		wakeLock.release();
		unregisterReceiver(requestReceiver);
		if (refreshTimer != null) { refreshTimer.cancel(); }

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean stop = true;

		for (String account : AccountPrefs.getAccountIds(this))
		{
			Set<String> groups = prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + account, new HashSet<String>());

			for (String group : groups)
			{
				if (getSharedPreferences(Notice.prefKeyPrefix + group, MODE_PRIVATE).getBoolean(Notice.groupsRequestNoticeKey, false))
				{
					stop = false;
					// break leaves only the inner loop, so the remaining accounts are still
					// scanned, but stop is already false.
					break;
				}
			}
		}

		if (stop) { stopSelf(); }
		else { startGroupRequests(); }

		// START_STICKY lets the system recreate the service after it is killed, which runs this
		// check again.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
	}
}
