package com.vk.vkgrabber.notice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.vk.api.AccountPrefs;
import com.vk.vkgrabber.CommentParser;
import com.vk.vkgrabber.GroupsAdminFragment;
import com.vk.vkgrabber.Notice;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.VKGrabber;
import com.vk.vkgrabber.constants.CommentConstants;
import com.vk.vkgrabber.services.ServiceGetPinnedPostComments;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * The pinned-post comment notice. It is the foreground notice of ServiceGetPinnedPostComments
 * (VKGrabber.NOTIFICATION_ID): it shows the service's comment at the position saved in
 * Notice.NOTICE_PREFS, with buttons that BRButtonPinnedPostComment handles.
 */
public final class NoticeActions {
	// Действия, с которыми BRButtonPinnedPostComment запускает свой ServiceButtonNotice.
	public static String ACTION_AUTO_DELETE = "noticePinnedPostActionAutoDelete";
	public static String ACTION_NEXT = "noticePinnedPostActionNext";
	public static String ACTION_REMOVE = "noticePinnedPostActionRemove";
	public static String ACTION_UNAVAILABLE = "noticePinnedPostActionUnavailable";
	// Оповещение принадлежит работающему сервису и не закрывается, поэтому кнопка закрытия
	// показывает «Пока не доступно».
	public static String ACTION_CLOSE = ACTION_UNAVAILABLE;

	/**
	 * Shows the saved position's comment (the first one when the position is out of range) and
	 * saves the account, group, author, comment id and position the buttons act on. With no
	 * comments it shows the service's plain notice. sound plays the notification sound.
	 */
	public static void update(final ServiceGetPinnedPostComments service, final String accountId, boolean sound) {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences prefs = service.getSharedPreferences(Notice.NOTICE_PREFS, Context.MODE_PRIVATE);

		Notification.Builder builder = createNotificationBuilder(service, manager);
		builder.setSmallIcon(R.drawable.notice_comments)
				.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic))
				.setContentIntent(PendingIntent.getActivity(service, 0, new Intent(service, VKGrabber.class), immutable(PendingIntent.FLAG_CANCEL_CURRENT)))
				.setPriority(Notification.PRIORITY_MAX);

		if (service.comments.size() == 0) {
			builder.setContentTitle(service.getResources().getString(R.string.noticePinnedPostCommentTitle))
					.setContentText(service.getResources().getText(R.string.noticePinnedPostCommentText));
			if (manager != null) manager.notify(VKGrabber.NOTIFICATION_ID, builder.build());
			return;
		}

		int position = prefs.getInt(ServiceGetPinnedPostComments.POSITION, 0);
		if (position < 0 || position >= service.comments.size()) {
			position = 0;
		}
		HashMap<String, String> comment = service.comments.get(position);
		String groupId = comment.get(CommentConstants.GROUP_ID);
		final String authorId = comment.get(CommentConstants.AUTHOR_ID);

		prefs.edit().putString(ServiceGetPinnedPostComments.extraAccountId, accountId)
				.putString(ServiceGetPinnedPostComments.extraGroupId, groupId)
				.putString(ServiceGetPinnedPostComments.extraUserId, authorId)
				.putString(ServiceGetPinnedPostComments.extraCommentId, comment.get(CommentConstants.COMMENT_ID))
				.putInt(ServiceGetPinnedPostComments.POSITION, position)
				.apply();

		String groupName = service.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(GroupsAdminFragment.groupNameKeyPrefix + groupId, groupId);

		RemoteViews notice = new RemoteViews(service.getPackageName(), R.layout.notice_pinned_post_comment);
		notice.setTextViewText(R.id.tv_noticePinnedPostCommentGroupName, groupName);
		notice.setTextViewText(R.id.tv_noticePinnedPostCommentUserName, comment.get(CommentParser.commentNameKey));
		notice.setTextViewText(R.id.tv_noticePinnedPostCommentDate, comment.get(CommentParser.dateFormatKey));
		notice.setTextViewText(R.id.tv_noticePinnedPostCommentText, comment.get(CommentParser.textKey));
		notice.setTextViewText(R.id.tv_noticePinnedPostCommentCount, (position + 1) + " / " + service.comments.size());

		notice.setOnClickPendingIntent(R.id.iv_noticePinnedPostCommentPhoto, buttonIntent(service, "actionPhoto"));
		notice.setOnClickPendingIntent(R.id.tv_noticePinnedPostCommentNext, buttonIntent(service, "actionNext"));
		notice.setOnClickPendingIntent(R.id.tv_noticePinnedPostCommentRemove, buttonIntent(service, "actionRemove"));
		notice.setOnClickPendingIntent(R.id.tv_noticePinnedPostCommentAutoDelete, buttonIntent(service, "actionAutoDelete"));
		notice.setOnClickPendingIntent(R.id.tv_noticePinnedPostCommentClose, buttonIntent(service, "actionClose"));

		// The author's photo is cached by author id; a missing one is loaded and the notice is
		// shown again, silently, once it is there.
		Bitmap photo = service.bitmaps.get(authorId);
		if (photo != null) {
			notice.setImageViewBitmap(R.id.iv_noticePinnedPostCommentPhoto, photo);
		} else if (comment.get(CommentParser.photo100Key) != null) {
			final String photoUrl = comment.get(CommentParser.photo100Key);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final Bitmap loaded = BitmapFactory.decodeStream(new URL(photoUrl).openStream());
						if (loaded != null) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									service.bitmaps.put(authorId, loaded);
									update(service, accountId, false);
								}
							});
						}
					} catch (IOException ignored) {
					}
				}
			}).start();
		}

		builder.setContentTitle(groupName)
				.setContentText(comment.get(CommentParser.textKey))
				.setContent(notice);
		if (sound) {
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		} else {
			builder.setOnlyAlertOnce(true);
		}

		Notification notification = builder.build();
		notification.bigContentView = notice;
		if (manager != null) manager.notify(VKGrabber.NOTIFICATION_ID, notification);
	}

	// Each button sends its own action to the receiver, so each gets its own PendingIntent.
	private static PendingIntent buttonIntent(Context context, String action) {
		Intent intent = new Intent(context, BRButtonPinnedPostComment.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	// Android 12 and later require PendingIntent mutability to be stated.
	private static int immutable(int flags) {
		return Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
	}

	// Android 8.0 and later need a channel.
	public static Notification.Builder createNotificationBuilder(Context context, NotificationManager manager) {
		if (Build.VERSION.SDK_INT > 25) {
			String channelId = NoticeActions.class.getName();
			NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.noticePinnedPostCommentTitle), NotificationManager.IMPORTANCE_DEFAULT);
			if (manager != null) manager.createNotificationChannel(channel);
			return new Notification.Builder(context, channelId);
		}
		return new Notification.Builder(context);
	}
}
