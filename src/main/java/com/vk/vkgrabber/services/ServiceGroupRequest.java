/*
 * Runs a foreground service under a partial wake lock that looks for pending join requests in each
 * group whose request notices are on. For each new request it either approves it, when the group's
 * approve setting is on, or records it, and then shows a notice. onStartCommand stops the service
 * when no account has such a group; otherwise it fetches at once, and refreshTimer repeats the
 * fetch every ten minutes. Each fetch sends one execute call per account, and the response is
 * split per group into parsed user maps that go to processRequests. Settings come from per-group
 * preference files, and handled ids are kept by RequestApprovalRecorder.
 */
package com.vk.vkgrabber.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;

import com.vk.api.AccountUtils;
import com.vk.api.ApiRequest;
import com.vk.api.execute.ApiKeys;
import com.vk.api.groups.ApproveRequest;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.grabber.VKGrabber;
import com.vk.vkgrabber.notice.GroupRequestExtras;
import com.vk.vkgrabber.notice.Notice;
import com.vk.vkgrabber.parsers.UserKeys;
import com.vk.vkgrabber.parsers.UserParser;
import com.vk.vkgrabber.storage.RequestApprovalRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceGroupRequest extends Service {

    /**
     * Id of the foreground notification, taken from the class object's identity hash, so it stays
     * fixed while the process lives.
     */
    public int notificationId = ServiceGroupRequest.class.hashCode();

    /**
     * The stop broadcast must carry abortAction under this extra name; any other value is ignored.
     */
    public static String actionExtra = "action";
    public static String abortAction = "abort";
    public int defaultFlag = 1;

    private SharedPreferences prefs;

    public PowerManager.WakeLock wakeLock;

    /**
     * A 600000 ms countdown whose 30-second ticks do nothing. onFinish fetches and then restarts
     * this same timer, so the fetch repeats every ten minutes until onDestroy cancels it.
     */
    private CountDownTimer refreshTimer = new CountDownTimer(60 * 10 * 1000, 30 * 1000) {
        public void ignoreEvent() {}
        @Override public void onTick(long l) {}
        @Override public void onFinish() {
            fetchAllRequests();
            start();
        }
    };

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        public void ignoreEvent() {}
        @Override public void onReceive(Context context, Intent intent) {
            // Only the abort value stops the service; the receiver listens for the class-name
            // action registered in onCreate.
            if(intent.getStringExtra(actionExtra).equals(abortAction)) {
                ServiceGroupRequest.this.stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The partial wake lock keeps the CPU running between timer rounds until onDestroy
        // releases it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(powerManager == null) {
        }
        else {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServiceGroupRequest.class.getName());
        }

        wakeLock.acquire();

        // A minimum-priority notification that opens VKGrabber when tapped. On API 26 and above,
        // the channel created in createNotificationBuilder decides its importance rather than
        // setPriority.
        Notification notification =
                createNotificationBuilder()
                        .setSmallIcon(R.drawable.notice_group_request)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic))
                        .setContentTitle(getResources()
                                .getString(R.string.tv_noticeGroupRequests))
                        .setContentText(getResources()
                                .getText(R.string.tv_noticeGroupRequestsMessage))
                        .setContentIntent(
                                PendingIntent.getActivity(this, 0,
                                        new Intent(this, VKGrabber.class),
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                )
                        )
                        .setPriority(Notification.PRIORITY_MIN)
                        .build();

        startForeground(notificationId, notification);

        // Account-level preferences that hold each account's group id set under groupIdsPrefix
        // plus the account id; GroupRequestsFetchTask reads them again.
        prefs = getSharedPreferences(AccountUtils.prefsName, MODE_PRIVATE);

        // The filter action is the class name; senders must broadcast exactly that action, and only
        // this app can reach the receiver: unexported on API 33+, behind its signature permission
        // below that.
        IntentFilter stopFilter = new IntentFilter(ServiceGroupRequest.class.getName());
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopReceiver, stopFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(stopReceiver, stopFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // The first timed fetch comes ten minutes after creation; the immediate fetch is made by
        // onStartCommand.
        refreshTimer.start();
    }

    @Override
    public void onDestroy() {
        wakeLock.release();
        unregisterReceiver(stopReceiver);
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // needStoped stays true only if no group of any account has its request notice on. break
        // leaves just the inner loop, and later accounts can never set the flag back to true.
        boolean needStoped = true;
        for(String accountId : AccountUtils.getUserIds(this)) {
            for(String groupId : prefs.getStringSet(GrabberConstants2.groupIdsPrefix + accountId, new HashSet<String>())) {
                if(getSharedPreferences(Notice.prefsNamePrefix + groupId, MODE_PRIVATE)
                        .getBoolean(Notice.groupRequestsNoticeKey, false)) {
                    needStoped = false;
                    break;
                }
            }
        }
        if(needStoped) {
            stopSelf();
        }
        else {
            fetchAllRequests();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // check again.
        return START_STICKY;
    }

    @SuppressWarnings("unchecked")
    private class GroupRequestsFetchTask implements ApiRequest.ApiCallback {

        private String groupId;

        GroupRequestsFetchTask(String groupId) {
            this.groupId = groupId;

            Set<String> managedGroupIds = prefs.getStringSet(GrabberConstants2.groupIdsPrefix + groupId,
                    new HashSet<String>());

            // Example: with groups 11 and 22 enabled, the code is return
            // {"11":API.groups.getRequests({group_id:11, count:200,
            // fields:"photo_50"}).items,"22":...,}; so the result is keyed by group id, with at
            // most 200 requests per group. Groups whose notice is off add nothing, which leaves
            // return {};.
            String taskCode = "return {";
            for(String managedGroupId : managedGroupIds) {
                if(getSharedPreferences(Notice.prefsNamePrefix + managedGroupId, MODE_PRIVATE)
                        .getBoolean(Notice.groupRequestsNoticeKey, false)) {
                    taskCode += "\"" + managedGroupId + "\":" + "API.groups.getRequests({" +
                            "group_id:" + managedGroupId + ", " +
                            "count:200, " +
                            "fields:\"photo_50\"" +
                            "}).items,";
                }
            }
            taskCode += "};";

            HashMap<String, String> requestData = new HashMap<>();
            requestData.put(ApiKeys.codeKey, taskCode);
            requestData.put(ApiRequest.accessTokenKey, AccountUtils.getAccessToken(ServiceGroupRequest.this, groupId));
            // The call does not wait; its result arrives later in onResponse or onError.
            new ApiRequest(ServiceGroupRequest.this)
                    .execute(this, ApiKeys.methodName, requestData);
        }

        @Override
        public void ignoreEvent() {
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // names() returns null for an empty object, so there is nothing to process then.
                JSONArray groupIds = response.getJSONObject("response").names();
                if(groupIds == null) {
                    return;
                }
                for(int i = 0; i < groupIds.length(); i++) {
                    String managedGroupId = groupIds.getString(i);
                    // optJSONArray gives null when the key is missing or its value is not an
                    // array, and that group is then skipped.
                    JSONArray items = response
                            .getJSONObject("response")
                            .optJSONArray(managedGroupId);
                    if(items == null) {
                        continue;
                    }
                    ArrayList<HashMap<String, String>> requests = UserParser.parse(items);
                    processRequests(groupId, managedGroupId, requests);
                }
            }
            catch (JSONException e) {
                // A JSON error drops the groups of this response that have not been handled yet;
                // the next timer round tries again.
                e.printStackTrace();
            }
        }

        @Override
        public void onError(JSONObject response, int errorCode, String errorMSG,
                      String requestParams) {
            // ignored
        }
    }

    /**
     * Removes requests whose id RequestApprovalRecorder already holds for managedGroupId. Each
     * remaining request is then approved, when the group's approve setting is on, or else
     * recorded, and in both cases a notice is shown. Because recorded ids are filtered out first,
     * they are not notified again in later rounds.
     */
    @SuppressWarnings("unchecked")
    private void processRequests(String groupId, String managedGroupId,
                                 ArrayList<HashMap<String, String>> requests) {
        // drop requests that were already recorded for this group
        for(int i = 0; i < requests.size(); i++) {
            String requestId = requests.get(i).get(UserKeys.id);
            // The recorder is read again for each request. After a removal, i-- makes the outer
            // loop revisit the index that the next request has moved into.
            ArrayList<String> ids = new RequestApprovalRecorder(this).getIds(managedGroupId);
            for(int j = 0; j < ids.size(); j++) {
                if(requestId.equals(ids.get(j))) {
                    requests.remove(i);
                    i--;
                }
            }
        }

        // This local prefs hides the account-level field and points at the group's own notice
        // file.
        SharedPreferences prefs = getSharedPreferences(Notice.prefsNamePrefix + managedGroupId, MODE_PRIVATE);
        for(int i = 0; i < requests.size(); i++) {
            if(prefs.getBoolean(Notice.groupRequestsApproveKey, false)) {
                // Marks the item so the notice built from it carries the approved flag. The
                // approve call has no callback, so its outcome is not checked.
                requests.get(i).put(UserParser.approved, "1");
                new NoticeSendTask(groupId, managedGroupId, requests.get(i));
            }
            else {
                new RequestApprovalRecorder(this)
                        .record(managedGroupId, requests.get(i).get(UserParser.id));
            }

            sendNotice(groupId, managedGroupId, requests.get(i));
        }
    }

    /**
     * Sends groups approve for the user in item. The group is the second argument, and the first
     * argument picks whose access token is used; no response is handled.
     */
    private class NoticeSendTask {
        NoticeSendTask(String userId, String groupId, HashMap<String, String> item) {
            HashMap<String, String> requestData = new HashMap<>();
            requestData.put(ApproveRequest.groupIdKey, groupId);
            requestData.put(ApproveRequest.userIdKey, item.get(UserParser.id));
            requestData.put(ApiRequest.accessTokenKey, AccountUtils.getAccessToken(ServiceGroupRequest.this, userId));
            new ApiRequest(ServiceGroupRequest.this)
                    .execute(ApproveRequest.methodName, requestData);
        }
    }

    /**
     * Starts one GroupRequestsFetchTask per account id. The tasks are not kept anywhere, so a
     * request already sent cannot be cancelled.
     */
    private void fetchAllRequests() {
        for(String groupId : AccountUtils.getUserIds(this)) {
            new GroupRequestsFetchTask(groupId);
        }
    }

    public void ignoreEvent() {
    }

    public void sendNotice(String userId, String groupId, HashMap<String, String> item) {
        GroupRequestExtras.showNotice(this, userId, groupId, item);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * On API 26 and above (SDK_INT > 25), a channel whose id is the class name is registered
     * before the builder uses it; registering an existing channel again leaves it unchanged. Older
     * versions use the constructor without a channel.
     */
    public Notification.Builder createNotificationBuilder() {
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT > 25) {
            String id = ServiceGroupRequest.class.getName();
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel androidChannel = new NotificationChannel(id,
                    ServiceGroupRequest.class.getSimpleName(),
                    NotificationManager.IMPORTANCE_HIGH);

            if(notificationManager != null) {
                notificationManager.createNotificationChannel(androidChannel);
            }
            notificationBuilder = new Notification.Builder(this, id);
        }
        else {
            notificationBuilder = new Notification.Builder(this);
        }

        return notificationBuilder;
    }
}
