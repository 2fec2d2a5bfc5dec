/*
 * Runs a foreground service that polls comments on the pinned posts of groups whose notices are
 * enabled, per account, and can delete them automatically. onStartCommand starts one
 * CommentFetcher per account that has an enabled group. Each fetcher sends a single execute
 * request and arms a PinnedPostTimer; the timer's ticks run auto-deletion, and its finish creates
 * the next fetcher, so polling repeats until the timer is cancelled. Results pass through
 * addComments into the shared comments list, and each change is pushed to the notification via
 * NoticeActions.update. A broadcast receiver, registered with the class name as its action, lets
 * the notice stop one group, stop everything, refresh or drop a shown comment.
 */
package com.vk.vkgrabber.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;
import com.vk.api.wall.WallDeleteComment;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.constants.CommentConstants;
import com.vk.vkgrabber.GroupsAdminFragment;
import com.vk.vkgrabber.VKGrabber;
import com.vk.vkgrabber.Notice;
import com.vk.vkgrabber.notice.NoticeActions;
import com.vk.vkgrabber.notice.NoticeSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ServiceGetPinnedPostComments extends Service {

	/**
	 * One running timer per account id. onStartCommand uses the presence of a key to decide
	 * whether polling for that account has already started.
	 */
	private HashMap<String, PinnedPostTimer> timers = new HashMap<>();

	public static String wakeLockTag = "servicePinnedPost";
	/**
	 * Static, so onDestroy releases the same lock that onCreate acquired.
	 */
	public static PowerManager.WakeLock wakeLock;

	public static String actionExtra = "action";
	public static String actionStop = "stop";
	public static String actionAbort = "abort";
	public static String actionUpdateNotice = "updateNoticePinnedPost";
	public static String actionDeletePinnedPost = "deletePinnedPost";
	public static String extraCommentPosition = "noticePinnedPostCommentPosition";
	/**
	 * These four keys are stored in Notice.NOTICE_PREFS for the comment currently shown, and
	 * removeComment clears all of them.
	 */
	public static String extraUserId = "noticePinnedPostCommentUserId";
	public static String extraAccountId = "noticePinnedPostCommentAccountId";
	public static String extraGroupId = "noticePinnedPostCommentGroupId";
	public static String extraCommentId = "noticePinnedPostCommentId";
	// The shown comment's index: kept under this key in Notice.NOTICE_PREFS and sent under it with
	// actionDeletePinnedPost, whose handler below reads the "position" extra.
	public static String POSITION = "position";

	/**
	 * Keyed by the user id saved under extraUserId; removeComment drops the entry for that id.
	 */
	public HashMap<String, Bitmap> bitmaps = new HashMap<>();
	/**
	 * Holds the comments of every account in one list; index 0 is the latest insertion, and
	 * removeComment and the notice address entries by position.
	 */
	public ArrayList<HashMap<String, String>> comments = new ArrayList<>();

	/**
	 * Replacing the map entry is how each poll cycle restarts: 180 s total, with onTick roughly
	 * every 30 s and onFinish at the end.
	 */
	private void startTimer(String accountId) {
		timers.put(accountId, new PinnedPostTimer(180000, 30000, accountId));
		timers.get(accountId).start();
	}

	/**
	 * Adds only comments newer than anything stored for the same group. The sound flag passed to
	 * updateNotice is set only when something was actually added.
	 */
	private void addComments(String accountId, ArrayList<HashMap<String, String>> newComments) {
		boolean isUpdate = false;
		Log.d("myL", "кол-во полученых комментов " + newComments.size());

		if (comments.size() > 0) {
			// проверяем какой комметарий уже возвращался опросом, добавляем
			// только то, что еще небыло получено
			for (int i = 0; i < newComments.size(); i++) {
				String newGroupId = newComments.get(i).get(CommentConstants.GROUP_ID);
				int newId = Integer.parseInt(newComments.get(i).get(CommentConstants.COMMENT_ID));

				// The highest stored id for this group, found by a full scan. With stored ids 10
				// and 12 for group 5 and new ids 11 and 13, maxId is 12, so only 13 is added. A
				// group with nothing stored gives 0, so any positive id passes.
				int maxId = 0;
				for (int j = comments.size() - 1; j > -1; j--) {
					String storedGroupId = comments.get(j).get(CommentConstants.GROUP_ID);
					int storedId = Integer.parseInt(comments.get(j).get(CommentConstants.COMMENT_ID));
					if (newGroupId.equals(storedGroupId)) {
						if (storedId > maxId) {
							maxId = storedId;
						}
					}
				}
				if (newId > maxId) {
					Log.d("myL", "добавляем комментарий в массив");
					// Inserted at index 0 while the loop is still running, so later items in the
					// same batch are compared against it as well.
					comments.add(0, newComments.get(i));
					isUpdate = true;
				}
			}
		} else {
			Log.d("myL", "комментов еще нет, добавляем все полученные комменты в массив");
			// The first batch is reversed before storing; later arrivals are placed at index 0
			// instead.
			Collections.reverse(newComments);
			comments.addAll(newComments);
			isUpdate = true;
		}
		if (isUpdate) {
			updateNotice(accountId, true);
		}
	}

	/**
	 * Если в параметрах ящиков отключены все уведомления - остановить сервис
	 */
	private void stopIfIdle() {
		// Besides stopping the service when no group anywhere is enabled, this cancels and removes
		// the timer of any account that has no enabled group left.
		SharedPreferences accountsPrefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
		boolean isStop = true;
		String groupId;
		Set<String> listGroupIds;


		for (String accountId : AccountPrefs.getAccountIds(this)) {
			boolean isGroupStop = true;
			listGroupIds = accountsPrefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + accountId, new HashSet<String>());

			for (String nameGroup : listGroupIds) {

				groupId = nameGroup;
				SharedPreferences groupIdPrefs = getSharedPreferences(Notice.prefKeyPrefix + accountId
						+ "_" + groupId, MODE_PRIVATE);
				// если уведомления включены
				if (groupIdPrefs.getBoolean(NoticeSettings.NOTICE_ENABLED, false)) {
					isGroupStop = false;
					isStop = false;
				}
			}

			if (timers.containsKey(accountId) && isGroupStop) {
				CountDownTimer timer = timers.get(accountId);
				timer.cancel();
				timers.remove(accountId);
			}
		}
		if (isStop) {
			stopSelf();
		}
	}

	private void deleteAutoComments(String accountId) {
		Log.d("myL", "autoPinnedPostCommentDelete");
		String authorId, groupId, commentId, handled;
		// Handled "0" marks a comment not yet handled; after the delete request it becomes "1" so
		// later ticks do not send it again.
		for (int i = 0; i < comments.size(); i++) {
			handled = comments.get(i).get(CommentConstants.HANDLED);
			authorId = comments.get(i).get(CommentConstants.AUTHOR_ID);
			groupId = comments.get(i).get(CommentConstants.GROUP_ID);
			commentId = comments.get(i).get(CommentConstants.COMMENT_ID);
			SharedPreferences groupIdPrefs = getSharedPreferences(Notice.prefKeyPrefix + accountId + "_"
					+ groupId, MODE_PRIVATE);

			// Deletes only in groups with AUTO_DELETE set, only comments still marked "0", and
			// never comments whose author id equals the negated group id, meaning the community
			// itself.
			if (groupIdPrefs.getBoolean(NoticeSettings.AUTO_DELETE, false) && handled.equals("0") && !authorId.equals("-" + groupId)) {
				Log.d("myL", "удаляем коммент ");
				HashMap<String, String> params = new HashMap<>();
				params.put(WallDeleteComment.OWNER_ID, "-" + groupId);
				params.put(WallDeleteComment.COMMENT_ID, commentId);
				params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(this, accountId));
				// Fire-and-forget: the comment is marked "1" right after sending, whatever the
				// request's outcome, so it is not sent again.
				new ApiRequest(this).callAsync(WallDeleteComment.METHOD, params);
				comments.get(i).put(CommentConstants.HANDLED, "1");
				updateNotice(accountId, false);
			}
		}
	}

	/**
	 * Cancels every timer and turns off NOTICE_ENABLED for all groups of those accounts, so
	 * onStartCommand will find nothing to poll after a restart.
	 */
	public void stopAll() {
		String accountAlias;
		for (String nameAccount : timers.keySet()) {
			accountAlias = nameAccount;
			CountDownTimer timer = timers.get(nameAccount);
			timer.cancel();
			// Replacing a value for an existing key is not a structural change, so iterating
			// keySet continues; the key stays with a null timer.
			timers.put(nameAccount, null);
			Set<String> listGroupIds = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + accountAlias, new HashSet<String>());
			for (String nameGroup : listGroupIds) {
				getSharedPreferences(Notice.prefKeyPrefix + accountAlias + "_" + nameGroup, MODE_PRIVATE).edit().putBoolean(NoticeSettings.NOTICE_ENABLED, false).apply();
			}
		}
		stopSelf();
	}

	/**
	 * Clears the prefs describing the shown comment and its cached avatar, then drops the list
	 * entry at position and refreshes the notice silently.
	 */
	public void removeComment(String accountId, int position) {
		SharedPreferences settings = getSharedPreferences(Notice.NOTICE_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		bitmaps.remove(settings.getString(extraUserId, ""));
		editor.remove(extraAccountId);
		editor.remove(extraGroupId);
		editor.remove(extraUserId);
		editor.remove(extraCommentId);
		editor.apply();

		comments.remove(position);
		updateNotice(accountId, false);
	}

	/**
	 * Turns off notices for one group, then lets stopIfIdle cancel the account's timer or the
	 * whole service if that group was the last enabled one.
	 */
	public void clearNoticeFlag(String accountId, String groupId) {
		SharedPreferences settings = getSharedPreferences(Notice.prefKeyPrefix + accountId + "_" + groupId, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		boolean isNoticeEnabled = settings.getBoolean(NoticeSettings.NOTICE_ENABLED, false);
		if (isNoticeEnabled) {
			editor.putBoolean(NoticeSettings.NOTICE_ENABLED, false).apply();
		}

		stopIfIdle();
	}

	public void updateNotice(String accountId, boolean sound) {
		NoticeActions.update(this, accountId, sound);
	}

	private class CommentFetcher implements ApiCallback {
		private String accountId;

		/**
		 * All the work happens in the constructor: read the enabled groups, send the request, arm
		 * the timer. Creating an instance is what starts one poll cycle.
		 */
		CommentFetcher(String accountId) {
			this.accountId = accountId;

			Set<String> listGroupIds =
					getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + accountId, new HashSet<String>());
			ArrayList<String> enabledGroups = new ArrayList<>();

			for (String nameGroup : listGroupIds) {
				String groupId = nameGroup;
				SharedPreferences groupIdPrefs = getSharedPreferences(Notice.prefKeyPrefix + this.accountId + "_"
						+ groupId, MODE_PRIVATE);

				if (groupIdPrefs.getBoolean(NoticeSettings.NOTICE_ENABLED, false)) {
					enabledGroups.add(groupId);
				}
			}

			// VKScript for the execute method. With no enabled groups it simply returns an empty
			// array.
			String code = "var response = [];";

			for (String groupId : enabledGroups) {
				// Community walls use a negative owner_id. Only the top post (count:1) is checked,
				// and comments are fetched only if it is pinned, up to 100 of them, with author
				// profiles and the groups from wall.get.
				code += "var firstPost = API.wall.get({owner_id:-" + groupId + ", count:1, extended:1});"
						+ "var groups = firstPost.groups;"
						+ "if(firstPost.items@.is_pinned[0] == 1){"
						+ "var wallGetComments = API.wall.getComments"
						+ "({owner_id:-"
						+ groupId
						+ ", post_id:firstPost.items@.id[0], count:100, extended:1});"
						+ "var items = wallGetComments.items;" + "var profiles = wallGetComments.profiles;"
						+ "var comments = {group_id:" + groupId
						+ ", comments:items, profiles:profiles, groups:groups};"
						+ "response.push( comments );" + "}";
			}

			code += "return response;";

			HashMap<String, String> params = new HashMap<>();
			params.put(Execute.CODE, code);
			params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(ServiceGetPinnedPostComments.this, accountId));
			new ApiRequest(ServiceGetPinnedPostComments.this).callWithListener(this, Execute.METHOD, params);
			// Armed whatever the request's outcome, so onFinish still starts the next cycle after
			// a failed call.
			startTimer(this.accountId);
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			ArrayList<HashMap<String, String>> comments = CommentConstants.parseComments(jsonObject);
			addComments(accountId, comments);
		}

		/**
		 * No retry here; the next poll comes from the timer armed in the constructor.
		 */
		@Override
		public void onError(int code, String userMessage) {
		}
	}

	private class PinnedPostTimer extends CountDownTimer {
		private String accountId;

		public PinnedPostTimer(long millisInFuture, long countDownInterval, String accountId) {
			super(millisInFuture, countDownInterval);
			this.accountId = accountId;
		}

		@Override
		public void onFinish() {
			// A new fetcher sends the next request and replaces this timer in timers.
			new CommentFetcher(accountId);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Auto-deletion runs on each tick of the current cycle, between polls.
			deleteAutoComments(accountId);
		}
	}

	private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The actions are checked independently; an intent triggers whichever branch matches
			// its "action" extra.
			if (intent.getStringExtra(actionExtra).equals(actionStop)) {
				String accountId = intent.getStringExtra(AccountPrefs.ACCOUNT_ID_KEY);
				String groupId = intent.getStringExtra(GroupsAdminFragment.groupIdKey);
				clearNoticeFlag(accountId, groupId);
			}
			if (intent.getStringExtra(actionExtra).equals(actionAbort)) {
				stopAll();
			}
			if (intent.getStringExtra(actionExtra).equals(actionUpdateNotice)) {
				String accountId = intent.getStringExtra(AccountPrefs.ACCOUNT_ID_KEY);

				updateNotice(accountId, false);
			}
			if (intent.getStringExtra(actionExtra).equals(actionDeletePinnedPost)) {
				String accountId = intent.getStringExtra(AccountPrefs.ACCOUNT_ID_KEY);
				// Defaults to 0, the latest inserted comment, when the extra is absent.
				int position = intent.getIntExtra("position", 0);
				removeComment(accountId, position);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public void onCreate() {
		Log.d("myL", "ServiceGetPinnedPostComment onCreate");
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (mgr != null) {
			// PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off, so the
			// CountDownTimer callbacks continue.
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
		}
		wakeLock.acquire();

		Notification notification = NoticeActions.createNotificationBuilder(this, (NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.setSmallIcon(R.drawable.notice_comments)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
				.setContentTitle(getResources().getString(R.string.noticePinnedPostCommentTitle))
				.setContentText(getResources().getText(R.string.noticePinnedPostCommentText))
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class),
						Intent.FLAG_ACTIVITY_NEW_TASK)).setPriority(Notification.PRIORITY_MAX).build();

		// The service runs in the foreground with its own notification for as long as it lives.
		startForeground(VKGrabber.NOTIFICATION_ID, notification);

		// Senders must use the class's full name as the intent action for this receiver to get
		// them.
		IntentFilter noticeFilter = new IntentFilter(ServiceGetPinnedPostComments.class.getName());
		// RECEIVER_NOT_EXPORTED is available from API 33; older versions restrict senders with a
		// package-specific permission instead.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(noticeReceiver, noticeFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(noticeReceiver, noticeFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	@Override
	public void onDestroy() {
		Log.d("myL", "ServiceGetPinnedPostComment onDestroy");
		unregisterReceiver(noticeReceiver);
		wakeLock.release();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("myL", "ServiceGetPinnedPostComment onStartCommand");
		boolean isStop = true;
		String groupId;

		SharedPreferences accountsPrefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
		Set<String> listGroupIds;


		// The intent is never read, so a START_STICKY restart with a null intent is handled the
		// same way.
		for (String accountId : AccountPrefs.getAccountIds(this)) {
			listGroupIds = accountsPrefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + accountId,
					new HashSet<String>());
			for (String nameGroup :  listGroupIds) {
				groupId = nameGroup;
				SharedPreferences groupIdPrefs = getSharedPreferences(Notice.prefKeyPrefix + accountId
						+ "_" + groupId, MODE_PRIVATE);
				if (groupIdPrefs.getBoolean(NoticeSettings.NOTICE_ENABLED, false)) {
					// A null placeholder marks the account as started; the fetcher's constructor
					// replaces it with a real timer at once.
					if (!timers.containsKey(accountId)) {
						timers.put(accountId, null);
						new CommentFetcher(accountId);

					}
					isStop = false;
					// One enabled group is enough to start the account; the fetcher collects all
					// of its enabled groups itself.
					break;
				}
			}
		}
		if (isStop) {
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Only logs; timers and comments are left untouched when the task is removed.
		Log.d("myL", "servicePinnedPostComments onTaskRemoved");
	}
}
