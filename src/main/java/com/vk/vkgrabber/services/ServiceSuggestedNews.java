/*
 * Runs as a foreground service that, while any group of any stored account has suggested-post
 * notices switched on, polls the VK API for suggested wall posts and reacts to new ones. A start
 * command checks the per-group flags and either stops the service or loads at once; after that a
 * countdown timer reloads every ten minutes. Each account gets a NewsLoader whose response goes to
 * notifyNewPosts. That method compares post ids with the last id kept in the group's preferences
 * and either shows a notice or publishes the post through PostIdUpdater, whose callback then shows
 * the notice. A partial wake lock is held from creation to destruction.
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
import com.vk.api.ErrorLogger;
import com.vk.api.execute.ApiKeys;
import com.vk.api.wall.WallPostKeys;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.parsers.SuggestedPostParser;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.grabber.VKGrabber;
import com.vk.vkgrabber.notice.Notice;
import com.vk.vkgrabber.notice.SuggestedNewsExtras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSuggestedNews extends Service {
    public static String actionKey = "action";
    public static String abortValue = "abort";
    public static String lastPostIdKey = "postIdLast";
    public PowerManager.WakeLock wakeLock;
    private SharedPreferences prefs;
    public int notificationId = ServiceSuggestedNews.class.hashCode();
    public int defaultFlag = 1;
    /**
     * The timer runs its full 600000 ms (ten minutes) and acts only in onFinish; the 30000 ms tick
     * interval drives nothing because onTick is empty.
     */
    private CountDownTimer refreshTimer = new CountDownTimer(600000, 30000) { //10*60 sec with 30 sec interval
        @Override
        public void onTick(final long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            loadSuggestedNews();
            // Restarting from inside onFinish makes the timer repeat until onDestroy cancels it.
            this.start();
        }
    };
    /**
     * Listens for the broadcast whose action is this class's name, as set by the filter in
     * onCreate, and stops the service when its "action" extra equals "abort".
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra(actionKey).equals(abortValue)) {
                stopSelf();
            }
        }
    };

    public void doNothing() {
    }

    public Notification.Builder createNotificationBuilder(){
        Notification.Builder builder;
        // Notification channels exist from API 26, so above 25 a low-importance channel keyed by
        // the class name is created first and the builder is bound to it; older releases use the
        // channel-less constructor.
        if (Build.VERSION.SDK_INT>25) {
            String CHANNEL_ID = ServiceSuggestedNews.class.getName();
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, ServiceSuggestedNews.class.getSimpleName(), NotificationManager.IMPORTANCE_LOW);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(this);
        }
        return builder;
    }

    public void showNotice(String accountId, HashMap<String, String> noticeData) {
        SuggestedNewsExtras.showNotice(this, noticeData, accountId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        // hold the wake lock until this service is destroyed
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // The lock is released in onDestroy, so it stays held for the service's whole life.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServiceSuggestedNews.class.getName());
        }
        wakeLock.acquire();

        // display a notification about us starting
        Notification.Builder builder = createNotificationBuilder()
                .setSmallIcon(R.drawable.notice_suggested_news)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
                .setContentTitle(getResources().getString(R.string.tv_noticeSuggested))
                .setContentText(getResources().getText(R.string.tv_noticeSuggestedMessage))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT))
                .setPriority(Notification.PRIORITY_MIN);
        Notification notification = builder.build();
        // Runs the service in the foreground with this notification, using the class's hash code
        // as the notification id.
        startForeground(notificationId, notification);

        prefs = getSharedPreferences(AccountUtils.prefsName, 0);
        // The receiver only accepts broadcasts from senders holding the package-scoped permission
        // named here.
        registerReceiver(stopReceiver, new IntentFilter(ServiceSuggestedNews.class.getName()), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        // The first timed reload happens ten minutes after creation; any immediate load comes from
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
    public void onTaskRemoved(Intent rootIntent) {

    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Stays true unless some group of some account has its suggested-notice flag set. The
        // break only leaves the inner loop, but once the flag is false it is never reset, so one
        // enabled group anywhere keeps the service running.
        boolean stopService = true;

        for(String accountId: AccountUtils.getAccountIds(this)) {
            for (String groupId : prefs.getStringSet(GrabberConstants2.groupSetPrefix + accountId, new HashSet<String>())) {
                if (getSharedPreferences(Notice.prefsNamePrefix + groupId, 0).getBoolean(Notice.suggestedNoticeKey, false)) {
                    stopService = false;
                    break;
                }
            }
        }

        if(stopService) {
            stopSelf();
        } else {
            loadSuggestedNews();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // this check.
        return Service.START_STICKY;
    }

    /**
     * Starts one independent request per account; results arrive asynchronously through each
     * NewsLoader callback.
     */
    private void loadSuggestedNews() {
        for(String accountId: AccountUtils.getAccountIds(this)) {
            new NewsLoader(accountId);
        }
    }

    private class NewsLoader implements ApiRequest.ApiCallback {
        private String accountId;

        NewsLoader(String accountId) {
            this.accountId = accountId;
            Set<String> accountGroups = prefs.getStringSet(GrabberConstants2.groupSetPrefix + accountId, new HashSet<String>());
            // For two enabled groups 5 and 7 the script gets two wall.get pushes with owner_id -5
            // and -7, each for up to 10 suggested posts. With no group enabled it just returns an
            // empty array.
            String code = "var news = [];";
            for(String groupId: accountGroups) {
                boolean notify = getSharedPreferences(Notice.prefsNamePrefix + groupId, 0).getBoolean(Notice.suggestedNoticeKey, false);
                if(notify) {
                    code += "news.push( API.wall.get({owner_id:-"
                            + groupId
                            + ", count:10, filter:\"suggests\", extended:1}) );";
                }
            }
            code += "return news;";
            HashMap<String, String> params = new HashMap<>();
            params.put(ApiKeys.code, code);
            params.put(ApiRequest.tokenKey, AccountUtils.getToken(ServiceSuggestedNews.this, accountId));
            new ApiRequest(ServiceSuggestedNews.this).send(this, ApiKeys.method, params);
        }

        @Override
        public void onResponse(JSONObject response) {
            notifyNewPosts(accountId, SuggestedPostParser.parse(response));
        }

        @Override
        public void doNothing() {

        }

        /**
         * The body is empty, so a failed request is dropped silently and the next timer round
         * simply tries again.
         */
        @Override
        public void onError(JSONObject error, int errorCode, String errorType, String errorMessage) {

        }
    }

    private void notifyNewPosts(String accountId, ArrayList<HashMap<String, String>> posts) {
        // Walks the list from its last entry to its first, which handles older posts first when
        // the list is ordered newest first. With stored id 40 and ids [43, 42], 42 is stored and
        // then 43, so both are handled. With [42, 43], 43 would be stored first and 42 skipped as
        // not newer.
        for (int i = posts.size() - 1; i > -1; i--) {
            String groupId = posts.get(i).get(SuggestedPostParser.groupIdKey);
            String postId = posts.get(i).get(SuggestedPostParser.postIdKey);
            SharedPreferences groupPrefs = getSharedPreferences(Notice.prefsNamePrefix + groupId, 0);
            SharedPreferences.Editor groupPrefsEd = groupPrefs.edit();
            // A post counts as new only when its id exceeds the group's stored id, which starts at
            // 0. getInt sees the value written by apply at once, so later posts in the same pass
            // compare against it.
            if (groupPrefs.getInt(lastPostIdKey, 0) < Integer.parseInt(postId)) { // got new post
                // The id is stored before any posting or notice, so a post that fails to auto-post
                // is never retried; it is announced as a plain suggestion instead.
                groupPrefsEd.putInt(lastPostIdKey, Integer.parseInt(postId)).apply();
                // With auto-posting on, the entry is marked as auto-posted and the notice waits
                // until PostIdUpdater gets the wall.post result.
                if(groupPrefs.getBoolean(Notice.suggestedAutoPostKey, false)) {
                    posts.get(i).put(SuggestedPostParser.autoPostedKey, "1");
                    String sign = groupPrefs.getBoolean(Notice.suggestedAutoPostSignersKey, false) ? "1" : "0";
                    new PostIdUpdater(accountId, posts.get(i), sign);
                } else {
                    showNotice(accountId, posts.get(i));
                }
            }
        }
    }

    /**
     * Publishes one suggested post through the wall post method and then shows its notice.
     */
    private class PostIdUpdater implements ApiRequest.ApiCallback {
        private HashMap<String, String> noticeData;
        private String accountId;

        PostIdUpdater(String accountId, HashMap<String, String> noticeData, String signedFlag) {
            this.accountId = accountId;
            this.noticeData = noticeData;

            HashMap<String, String> params = new HashMap<>();
            // Prefixes the group id with "-" because group walls use negative owner ids.
            params.put(WallPostKeys.ownerId, "-" + (String)noticeData.get(SuggestedPostParser.groupIdKey));
            params.put(WallPostKeys.postId, noticeData.get(SuggestedPostParser.postIdKey));
            params.put(WallPostKeys.signed, signedFlag);
            params.put(ApiRequest.tokenKey, AccountUtils.getToken(ServiceSuggestedNews.this, accountId));
            new ApiRequest(ServiceSuggestedNews.this).send(this, WallPostKeys.method, params);
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Replaces the suggested post id with the id of the published post, so the notice
                // refers to the post as published. If the response lacks it, the error is logged
                // and no notice is shown.
                noticeData.put(SuggestedPostParser.postIdKey, response.getJSONObject("response").getString("post_id"));
                showNotice(accountId, noticeData);
            } catch (JSONException e) {
                ErrorLogger.log(ErrorLogger.suggestedNewsTag, e.toString(), response.toString());
            }
        }

        @Override
        public void doNothing() {

        }

        @Override
        public void onError(JSONObject error, int errorCode, String errorType, String errorMessage) {
            // A failed publish flips the auto-posted mark back to "0", so the notice presents the
            // post as a plain suggestion.
            noticeData.put(SuggestedPostParser.autoPostedKey, "0");
            showNotice(accountId, noticeData);
        }
    }
}
