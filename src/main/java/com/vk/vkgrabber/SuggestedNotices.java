/*
 * Builds and shows a notification for one suggested post from the map the service passes in. Each
 * call takes a new id from the service counters, reads the group's sound and vibration settings,
 * and fills one of two custom layouts depending on the post's autoPost flag. Layout taps send
 * broadcasts to BRButtonSuggestedNews with the notification, account, group, user and post ids.
 * The image loader thread started at the end is what posts the notification.
 */
package com.vk.vkgrabber;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.HashMap;

public final class SuggestedNotices {
    /**
     * Extra keys read by the receiver that handles the notification buttons.
     */
    public static String idExtra = "noticeSuggestedId";
    public static String accountIdExtra = "noticeSuggestedAccountId";
    public static String groupIdExtra = "noticeSuggestedGroupId";
    private static String userIdExtra = "noticeSuggestedUserId";
    public static String postIdExtra = "noticeSuggestedPostId";

    public static void showNotification(ServiceSuggestedNews service, HashMap<String, String> item, String accountId) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Adds the running counter to the base id, then advances the counter, so consecutive calls
        // get different ids: base 100 and counter 3 give 103, then 104.
        int notificationId = service.notificationId + service.fallbackId;
        service.fallbackId++;
        String groupId = item.get(SearchResultParser.groupId);
        String userId = item.get(SearchResultParser.userId);
        String postId = item.get(SearchResultParser.postId);

        // Settings live in a separate preferences file per group, named by the prefix plus the
        // group id.
        SharedPreferences prefs = service.getSharedPreferences(Notice.prefKeyPrefix + groupId, Context.MODE_PRIVATE);

        Notification.Builder builder = service.createNotificationBuilder();
        builder.setSmallIcon(R.drawable.anim_notice_suggested_news)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic))
                .setContentTitle(item.get(SearchResultParser.groupName))
                .setContentText(item.get(SearchResultParser.userName))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(PendingIntent.getActivity(service, 0, new Intent(service, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT));

        // The LED blinks cyan, 500 ms on and 500 ms off.
        builder.setLights(Color.CYAN, 500, 500);

        // Sound and vibration both default to on when the group has no stored setting.
        if (prefs.getBoolean(Notice.suggestedSoundKey, true)) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (prefs.getBoolean(Notice.suggestedVibroKey, true)) {
            // Pattern: a 500 ms pause, 200 ms of vibration, a 500 ms pause, then 200 ms of
            // vibration.
            builder.setVibrate(new long[]{500, 200, 500, 200});
        }

        Thread thread;
        // An autoPost value of "0" gets the layout with publish and remove buttons. Any other
        // value gets the auto-post layout, which has only remove.
        if (item.get(SearchResultParser.autoPost).equals("0")) {
            RemoteViews notice = new RemoteViews(service.getPackageName(), R.layout.notice_suggested_news);
            Intent intent = new Intent(service, BRButtonSuggestedNews.class);
            intent.setAction("actionSuggestedNotice");
            intent.putExtra(idExtra, notificationId).putExtra(accountIdExtra, accountId).putExtra(groupIdExtra, groupId).putExtra(userIdExtra, userId).putExtra(postIdExtra, postId);
            // The intent's own URI, which includes its action and extras, becomes its data. This
            // makes each broadcast distinct for PendingIntent matching, so intents sharing request
            // code 0 do not overwrite each other's extras.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            notice.setOnClickPendingIntent(R.id.ll_noticeSuggested, PendingIntent.getBroadcast(service, 0, intent, 0));

            intent = new Intent(service, BRButtonSuggestedNews.class);
            intent.setAction("actionSuggestedPublish");
            intent.putExtra(idExtra, notificationId).putExtra(accountIdExtra, accountId).putExtra(groupIdExtra, groupId).putExtra(userIdExtra, userId).putExtra(postIdExtra, postId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            notice.setOnClickPendingIntent(R.id.tv_noticeSuggestedPublish, PendingIntent.getBroadcast(service, 0, intent, 0));

            intent = new Intent(service, BRButtonSuggestedNews.class);
            intent.setAction("actionSuggestedRemove");
            intent.putExtra(idExtra, notificationId).putExtra(accountIdExtra, accountId).putExtra(groupIdExtra, groupId).putExtra(userIdExtra, userId).putExtra(postIdExtra, postId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            notice.setOnClickPendingIntent(R.id.tv_noticeSuggestedRemove, PendingIntent.getBroadcast(service, 0, intent, 0));

            notice.setTextViewText(R.id.tv_noticeSuggestedGroupName, item.get(SearchResultParser.groupName));
            notice.setTextViewText(R.id.tv_noticeSuggestedUserName, item.get(SearchResultParser.userName));
            notice.setTextViewText(R.id.tv_noticeSuggestedDate, item.get(SearchResultParser.dateFormat));
            notice.setTextViewText(R.id.tv_noticeSuggestedText, item.get(SearchResultParser.text));
            // The builder and layout are handed to the loader thread and not touched again here.
            thread = new Thread(new NotificationImageLoader2(item, notice, builder, manager, notificationId));
        } else {
            RemoteViews notice = new RemoteViews(service.getPackageName(), R.layout.notice_suggested_news_autopost);
            Intent intent = new Intent(service, BRButtonSuggestedNews.class);
            intent.setAction("actionSuggestedNotice");
            intent.putExtra(idExtra, notificationId).putExtra(accountIdExtra, accountId).putExtra(groupIdExtra, groupId).putExtra(userIdExtra, userId).putExtra(postIdExtra, postId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            notice.setOnClickPendingIntent(R.id.ll_noticeSuggestedAutoPost, PendingIntent.getBroadcast(service, 0, intent, 0));

            intent = new Intent(service, BRButtonSuggestedNews.class);
            intent.setAction("actionSuggestedRemove");
            intent.putExtra(idExtra, notificationId).putExtra(accountIdExtra, accountId).putExtra(groupIdExtra, groupId).putExtra(userIdExtra, userId).putExtra(postIdExtra, postId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            notice.setOnClickPendingIntent(R.id.tv_noticeSuggestedAutoPostRemove, PendingIntent.getBroadcast(service, 0, intent, 0));

            notice.setTextViewText(R.id.tv_noticeSuggestedAutoPostGroupName, item.get(SearchResultParser.groupName));
            notice.setTextViewText(R.id.tv_noticeSuggestedAutoPostUserName, item.get(SearchResultParser.userName));
            notice.setTextViewText(R.id.tv_noticeSuggestedAutoPostDate, item.get(SearchResultParser.dateFormat));
            notice.setTextViewText(R.id.tv_noticeSuggestedAutoPostText, item.get(SearchResultParser.text));
            thread = new Thread(new AutoPostImageLoader(item, notice, builder, manager, notificationId));
        }
        // Returns at once; the notification appears only when the loader thread finishes, and not
        // at all if its download fails.
        thread.start();
    }
}
