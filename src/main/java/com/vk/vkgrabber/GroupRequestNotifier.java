/*
 * Builds and posts a notification for a user's request to join a group. The notification has a
 * custom expanded layout whose button sends a broadcast to BRButtonGroupRequestNotice.
 * showGroupRequestNotice takes an id from the service's counter and reads per-group sound and
 * vibration flags from that group's preferences. It then configures the builder and fills a
 * RemoteViews with the user name and a button whose label and action depend on the user's approve
 * value. Posting is handed to a NotificationImageLoader thread, which loads the user photo first,
 * so nothing is posted on the calling thread.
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

@SuppressWarnings("WeakerAccess")
public final class GroupRequestNotifier {

    /**
     * Extra keys under which the button intent carries the notification id and the account, group
     * and user ids to the broadcast receiver.
     */
    public static String requestIdExtra = "noticeRequestId";
    public static String requestAccountIdExtra = "noticeRequestAccountId";
    public static String requestGroupIdExtra = "noticeRequestGroupId";
    public static String requestUserIdExtra = "noticeRequestUserId";

    public static void showGroupRequestNotice(ServiceGroupRequest parent,
            String accountId, String groupId, HashMap<String, String> userData)
    {
        NotificationManager manager = (NotificationManager)
                parent.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call takes the next id above the service's base id, e.g. base 100 with counter 2
        // gives 102. Several pending requests therefore get separate notifications instead of
        // replacing one another under the same id.
        int requestId = parent.groupNotificationId + parent.noticeCounter;
        parent.noticeCounter++;
        String userId = userData.get(UserParser.userId);

        // Sound and vibration flags are stored per group, in a preferences file named by the
        // prefix plus the group id; both count as on when unset.
        SharedPreferences prefs = parent.getSharedPreferences(
                Notice.prefKeyPrefix + groupId, Context.MODE_PRIVATE);
        Notification.Builder builder = parent.createNotificationBuilder();
        builder.setSmallIcon(R.drawable.anim_notice_group_request)
                .setLargeIcon(BitmapFactory.decodeResource(parent.getResources(), R.mipmap.ic))
                .setContentTitle(parent.getResources().getString(R.string.tv_noticeUserRequest))
                .setContentText(userData.get(UserParser.userName))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(
                        PendingIntent.getActivity(parent, 0, new Intent(parent, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT)
                );
        builder.setLights(Color.CYAN, 500, 500);
        if (prefs.getBoolean(Notice.groupsRequestSoundKey, true)) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (prefs.getBoolean(Notice.groupsRequestVibroKey, true)) {
            builder.setVibrate(new long[]{500L, 200L, 500L, 200L});
        }

        RemoteViews contentView = new RemoteViews(parent.getPackageName(), R.layout.notice_group_request);
        Intent intent;
        // An approve value of "0" gives the approve label and action "actionRequestApprove"; any
        // other value gives the OK label and "actionRequestOk". The approve entry must be present
        // in userData.
        if (userData.get(UserParser.approve).equals("0")) {
            contentView.setTextViewText(R.id.tv_noticeUserRequestApprove,
                    parent.getResources().getString(R.string.tv_noticeUserRequestApprove));
            intent = new Intent(parent, BRButtonGroupRequestNotice.class)
                    .setAction("actionRequestApprove");
        } else {
            contentView.setTextViewText(R.id.tv_noticeUserRequestApprove,
                    parent.getResources().getString(R.string.tv_noticeUserRequestOk));
            intent = new Intent(parent, BRButtonGroupRequestNotice.class)
                    .setAction("actionRequestOk");
        }
        intent.putExtra(requestIdExtra, requestId)
                .putExtra(requestAccountIdExtra, accountId)
                .putExtra(requestGroupIdExtra, groupId)
                .putExtra(requestUserIdExtra, userId);
        // Setting the data to the intent's own URI makes each intent differ under
        // Intent.filterEquals. Without it, the broadcast PendingIntents, all created with request
        // code 0, would match one another and share one set of extras.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        contentView.setOnClickPendingIntent(R.id.tv_noticeUserRequestApprove,
                PendingIntent.getBroadcast(parent, 0, intent, 0));
        contentView.setTextViewText(R.id.tv_noticeGroupRequestName,
                parent.getResources().getString(R.string.tv_noticeUserRequest));
        contentView.setTextViewText(R.id.tv_noticeUserRequestName, userData.get(UserParser.userName));
        // Download and posting happen on a new thread, so the notification appears only after the
        // photo loads, and only if that succeeds.
        new Thread(new NotificationImageLoader(userData, contentView, builder, manager, requestId)).start();
    }
}
