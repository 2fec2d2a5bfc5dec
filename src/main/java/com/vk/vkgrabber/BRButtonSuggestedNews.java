/*
 * Handles the three buttons on a suggested-post notification. The receiver maps the action to an
 * index: view opens the post's page, while publish and remove forward the account, group and post
 * ids to the nested service. For every non-null action the notification is cancelled afterwards.
 * The service publishes the suggestion with wall.post or deletes it with wall.delete, using the
 * stored token of the account named in the intent, and shows a toast.
 */
package com.vk.vkgrabber;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiRequest;
import com.vk.api.wall.WallDelete;
import com.vk.api.wall.WallPost;

import java.util.HashMap;

public class BRButtonSuggestedNews extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String accountId = intent.getStringExtra(SuggestedNotices.accountIdExtra);
        String groupId = intent.getStringExtra(SuggestedNotices.groupIdExtra);
        String postId = intent.getStringExtra(SuggestedNotices.postIdExtra);
        Intent serviceIntent = new Intent(context, BRButtonSuggestedNews.ServiceButtonNotice.class);
        serviceIntent.putExtra(SuggestedNotices.accountIdExtra, accountId).putExtra(SuggestedNotices.groupIdExtra, groupId).putExtra(SuggestedNotices.postIdExtra, postId);
        Intent viewIntent;
        if (intent.getAction() != null) {
            String action = intent.getAction();
            byte actionIndex = -1;
            // Each case checks the hash first and equals second. An action whose text differs, or
            // that matches no case, keeps index -1, so only the notification is cancelled.
            switch (action.hashCode()) {
                case 470737602:
                    if (action.equals("actionSuggestedPublish")) {
                        actionIndex = 1;
                    }
                    break;
                case 1476939461:
                    if (action.equals("actionSuggestedNotice")) {
                        actionIndex = 0;
                    }
                    break;
                case 1582018673:
                    if (action.equals("actionSuggestedRemove")) {
                        actionIndex = 2;
                    }
            }

            switch (actionIndex) {
                case 0:
                    // Group 123 and post 45 yield a wall-123_45 path on the site.
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver context has no
                    // activity task to start into.
                    viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://vk.com/wall-" + groupId + "_" + postId));
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(viewIntent);
                    break;
                case 1:
                    serviceIntent.setAction("actionSuggestedPublish");
                    context.startService(serviceIntent);
                    break;
                case 2:
                    serviceIntent.setAction("actionSuggestedRemove");
                    context.startService(serviceIntent);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationId = intent.getIntExtra(SuggestedNotices.idExtra, 0);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }

    }

    public static class ServiceButtonNotice extends Service {
        public ServiceButtonNotice() {
        }

        public IBinder onBind(Intent intent) {
            return null;
        }

        public void onCreate() {
        }

        public int onStartCommand(Intent intent, int flags, int startId) {
            String accountId = intent.getStringExtra(SuggestedNotices.accountIdExtra);
            String groupId = intent.getStringExtra(SuggestedNotices.groupIdExtra);
            String postId = intent.getStringExtra(SuggestedNotices.postIdExtra);
            String incomeAction = intent.getAction();
            HashMap params;
            if (incomeAction != null && incomeAction.equals("actionSuggestedPublish")) {
                params = new HashMap();
                // The owner id gets a minus prefix so the API treats it as a community, turning
                // group 123 into -123. With post_id set, wall.post publishes that suggested post,
                // and signed 0 leaves it without the user's signature.
                params.put(WallPost.OWNER_ID, "-" + groupId);
                params.put(WallPost.SIGNED, "0");
                params.put(WallPost.POST_ID, postId);
                params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(this, accountId));
                (new ApiRequest(this)).callAsync(WallPost.METHOD, params);
                Toast.makeText(this, R.string.noticeSuggestedPublish, Toast.LENGTH_SHORT).show();
            }

            // The two checks are independent ifs. An action matching neither sends nothing and
            // just stops the service.
            if (incomeAction != null && incomeAction.equals("actionSuggestedRemove")) {
                params = new HashMap();
                // wall.delete receives the same negative owner id, so it targets the suggested
                // post on the group's wall.
                params.put(WallDelete.OWNER_ID, "-" + groupId);
                params.put(WallDelete.POST_ID, postId);
                params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(this, accountId));
                (new ApiRequest(this)).callAsync(WallDelete.METHOD, params);
                Toast.makeText(this, R.string.noticeSuggestedRemove, Toast.LENGTH_SHORT).show();
            }

            // Stopping after each command with START_NOT_STICKY means a killed service is not
            // restarted.
            stopSelf();
            return START_NOT_STICKY;
        }
    }
}
