/*
 * Handles the approve button on a group join-request notification. The receiver copies the
 * account, group and user ids into an intent for the nested service. It starts that service only
 * for the approve action and cancels the notification for any non-null action. The service sends
 * groups.approveRequest with that account's token, removes the user's row from the group's request
 * table and shows a toast.
 */
package com.vk.vkgrabber;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.widget.Toast;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiRequest;
import com.vk.api.groups.GroupsApproveRequest;

import java.util.HashMap;

public class BRButtonGroupRequestNotice extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String requestAccountId = intent.getStringExtra(GroupRequestNotifier.requestAccountIdExtra);
        String requestGroupId = intent.getStringExtra(GroupRequestNotifier.requestGroupIdExtra);
        String requestUserId = intent.getStringExtra(GroupRequestNotifier.requestUserIdExtra);
        Intent serviceIntent = new Intent(context, ServiceButtonNotice.class);
        serviceIntent.putExtra(GroupRequestNotifier.requestAccountIdExtra, requestAccountId).putExtra(GroupRequestNotifier.requestGroupIdExtra, requestGroupId).putExtra(GroupRequestNotifier.requestUserIdExtra, requestUserId);
        if (intent.getAction() != null) {
            String action = intent.getAction();
            byte actionIndex = -1;
            // The action is matched by hash first and by equals second, so only the exact approve
            // string sets index 0. Any other action leaves -1 and starts nothing.
            switch (action.hashCode()) {
                case 98741652:
                    if (action.equals("actionRequestApprove")) {
                        actionIndex = 0;
                    }
            }

            switch (actionIndex) {
                case 0:
                    serviceIntent.setAction("actionRequestApprove");
                    context.startService(serviceIntent);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id defaults to 0 when the extra is absent, so cancel then targets
            // id 0.
            int notificationId = intent.getIntExtra(GroupRequestNotifier.requestIdExtra, 0);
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
            String requestAccountId = intent.getStringExtra(GroupRequestNotifier.requestAccountIdExtra);
            String requestGroupId = intent.getStringExtra(GroupRequestNotifier.requestGroupIdExtra);
            String requestUserId = intent.getStringExtra(GroupRequestNotifier.requestUserIdExtra);
            String incomeAction = intent.getAction();
            if (incomeAction != null && incomeAction.equals("actionRequestApprove")) {
                HashMap params = new HashMap();
                params.put(GroupsApproveRequest.GROUP_ID, requestGroupId);
                params.put(GroupsApproveRequest.USER_ID, requestUserId);
                // The token is looked up by the account id carried in the intent, so the approval
                // runs as the account the notification was built for.
                params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(this, requestAccountId));
                (new ApiRequest(this)).callAsync(GroupsApproveRequest.METHOD, params);
                // The local row is deleted as soon as callAsync returns, without checking the API
                // result. The table name is built from the group id, so group 42 uses
                // groupRequest_42.
                SQLiteDatabase database = (new GroupRequestDatabase(this)).getWritableDatabase();
                database.delete("groupRequest_" + requestGroupId, "userIdRequest=?", new String[]{requestUserId});
                database.close();
                Toast.makeText(this, R.string.noticeUserRequestApprove, Toast.LENGTH_SHORT).show();
            }

            // The service stops itself after every command, and START_NOT_STICKY keeps the system
            // from restarting it if it is killed.
            stopSelf();
            return START_NOT_STICKY;
        }
    }
}
