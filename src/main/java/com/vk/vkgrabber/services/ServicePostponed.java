/*
 * Runs a foreground service that periodically checks each account's cached groups for postponed
 * wall posts and queues more posts for any group with too few. onStartCommand starts one
 * WallFetchTimer per account. When it finishes, PostponedWallLoader sends one execute request
 * covering all of that account's groups and rearms the account's timer. The response goes to
 * scheduleBatches, which starts staggered BatchScheduleTimers; these read pending posts and start
 * staggered PostFetchTimers, whose PostponedPostFetcher loads each source post and hands a task to
 * PostPublisher. Only the per-account timers are kept in the timers map; every other timer checks
 * the shared aborted flag instead.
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
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.vk.requests.AccountUtils;
import com.vk.requests.ApiRequest;
import com.vk.requests.ErrorLogger;
import com.vk.requests.execute.ExecuteMethod;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.parsing.Keys;
import com.vk.vkgrabber.parsing.PostParser;
import com.vk.vkgrabber.storage.CacheCleaner;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.grabber.VKGrabber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePostponed extends Service {

    /**
     * Partial wake lock created in onCreate and released in onDestroy, so the CPU keeps running
     * and the CountDownTimers can fire while the screen is off.
     */
    public static PowerManager.WakeLock wakeLock;

    public static String ACTION_EXTRA = "action";
    public static String ACTION_ABORT = "abort";

    /**
     * postponeMinutes is multiplied by 60000 wherever it is used, so 30 gives 1,800,000 ms between
     * wall checks of one account.
     */
    private static int postponeMinutes = 30; // Интервал между проверками отложенных постов аккаунта (мин)
    private static int batchIntervalMillis = 15000; // Промежуток между запросами для разных групп одного аккаунта (15сек)
    private static int postIntervalMillis = 3000; // Промежуток между запросами постов одной группы (3сек)

    /**
     * Built from the class hash code, so every instance in the process posts and replaces the same
     * foreground notification.
     */
    private int notificationId;

    /**
     * Keyed by account id and holding only wall-check timers. stopAllTimers sets the values to
     * null rather than removing them, so readers must skip null entries.
     */
    private HashMap<String, WallFetchTimer> timers;
    /**
     * Set on abort or destroy. Batch and post timers are never stored in the map and cannot be
     * cancelled, so they check this flag before doing any work.
     */
    private boolean aborted;

    public ServicePostponed() {
        notificationId = ServicePostponed.class.hashCode();
        timers = new HashMap<>();
    }

    /**
     * Stops everything when the broadcast's "action" extra equals ACTION_ABORT. Other values are
     * ignored.
     */
    private BroadcastReceiver abortReceiver = new BroadcastReceiver() {
        public void JloLLIaPa() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(ACTION_EXTRA);

            if (action.equals(ACTION_ABORT)) {
                stopAllTimers();
            }
        }

    };

    public void JloLLIaPa() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null)
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServicePostponed.class.getName());
        // Acquired without a timeout, so the lock is held until onDestroy releases it.
        wakeLock.acquire();

        Notification notification = createNotificationBuilder()
                .setSmallIcon(R.drawable.ic_postponed)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
                .setContentTitle(getResources().getString(R.string.servicePostponedNoticeTitle))
                .setContentText(getResources().getText(R.string.servicePostponedNoticeText))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT))
                .setPriority(Notification.PRIORITY_HIGH)
                .build();

        // Running in the foreground with this notification keeps the system from treating the
        // long-lived timers as a background service.
        startForeground(notificationId, notification);

        // Приёмник команды остановки сервиса
        registerReceiver(abortReceiver, new IntentFilter(ServicePostponed.class.getName()), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(abortReceiver);
        aborted = true;
        // Nulls left by stopAllTimers are skipped here.
        for (WallFetchTimer t : timers.values())
            if (t != null) t.cancel();

        wakeLock.release();
        super.onDestroy();
    }

    /**
     * Only accounts with at least one cached group get a timer. Each new timer waits an extra 5
     * minutes per account already scheduled in this pass, so the first waits 1,800,000 ms and the
     * second 2,100,000 ms. Accounts that already have a timer keep it and do not advance i.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean shouldAbort = true; // Останавливаемся, если ни у одного аккаунта нет групп.
        int i = 0;
        for (String id : AccountUtils.getAccountIds(this)) {
            if (!(new CacheCleaner(this)).getGroupIds(id).isEmpty()) {
                if (!timers.containsKey(id)) {
                    int previousDelay = (i * 5) * 60000;
                    scheduleWallFetch(id, (postponeMinutes * 60000) + previousDelay);
                    i++;
                }
                shouldAbort = false;
            }
        }
        if (shouldAbort)
            stopSelf();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and rebuilds the timers.
        return START_STICKY;
    }

    /**
     * Replaces any existing timer for the account so that each account has at most one pending
     * wall check. The 10 s tick interval has no effect because onTick is empty.
     */
    private void scheduleWallFetch (String ownerId, long delay) {
        if (timers.containsKey(ownerId)) {
            timers.get(ownerId).cancel();
            timers.remove(ownerId);
        }
        timers.put(ownerId, new WallFetchTimer(delay, 10000, ownerId)); // Интервал 10секунд.
        timers.get(ownerId).start();
    }

    /**
     * Asks the cache for up to missingCount pending posts and fetches them 3 s apart: the first at
     * 0 ms, the next at 3000 ms, then 6000 ms, and so on.
     */
    private void schedulePostFetches(String ownerId, String groupId, int missingCount) {
        ArrayList<HashMap<String, String>> pendingPosts = (new CacheCleaner(this)).getPendingPosts(ownerId, groupId, missingCount);

        int i = 0;
        for (int j = 0; j < pendingPosts.size(); j++) {
            new PostFetchTimer((i * postIntervalMillis), 1000, ownerId, groupId, pendingPosts.get(j)).start();
            i++;
        }
    }

    /**
     * Counts how many postponed posts on each group's wall are dated before the next midnight and
     * requests the shortfall up to 25. For example, 20 such posts give missingCount 5. Groups that
     * need posts are staggered 15 s apart (0, 15000, 30000 ms) so their requests do not arrive
     * together.
     */
    private void scheduleBatches(String ownerId, HashMap<String, ArrayList<HashMap<String, Object>>> wallPosts) {
        // Начало следующих суток
        Calendar c = Calendar.getInstance();
        // Day + 1 relies on Calendar's lenient rollover at month or year end. The millisecond
        // field is not cleared, but dividing by 1000 drops it.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), (c.get(Calendar.DAY_OF_MONTH) + 1), 0, 0, 0);
        long futureTimestampSeconds = c.getTimeInMillis() / 1000;

        int i = 0;
        int maxBatch = 25;
        for (String groupId : wallPosts.keySet()) {
            ArrayList<HashMap<String, Object>> posts = wallPosts.get(groupId);

            int capacity = 0;
            for (int j = 0; j < posts.size(); j++) {
                // DATE is a Unix time in seconds stored as a String, so it is parsed before
                // comparing with the midnight value.
                if (Long.parseLong((String) posts.get(j).get(Keys.DATE)) < futureTimestampSeconds)
                    capacity++;
            }

            int missingCount = maxBatch - capacity;
            // Groups that already hold 25 or more qualifying posts get no timer.
            if (capacity < maxBatch) {
                int previousDelay = (i * batchIntervalMillis);
                new BatchScheduleTimer(previousDelay, 1000, ownerId, groupId, missingCount).start();
                i++;
            }

        }

    }

    private class WallFetchTimer extends CountDownTimer {

        private String ownerId;

        WallFetchTimer(long millisInFuture, long countDownInterval, String ownerId) {
            super(millisInFuture, countDownInterval);
            this.ownerId = ownerId;
        }

        public void JloLLIaPa() {}

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Only the finish matters; creating the loader sends the request and rearms this
            // account's timer.
            new PostponedWallLoader(ownerId);
        }

    }

    private class BatchScheduleTimer extends CountDownTimer {

        private String ownerId, groupId;
        private int missingCount;

        BatchScheduleTimer(long millisInFuture, long countDownInterval, String ownerId, String groupId, int missingCount) {
            super(millisInFuture, countDownInterval);
            this.ownerId = ownerId;
            this.groupId = groupId;
            this.missingCount = missingCount;
        }

        public void JloLLIaPa() {}

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The check happens when the timer fires, because an abort may have occurred while it
            // was counting down.
            if (!aborted) schedulePostFetches(ownerId, groupId, missingCount);
        }

    }

    private class PostponedWallLoader implements ApiRequest.ApiCallback {

        private String ownerId;

        PostponedWallLoader(String ownerId) {
            this.ownerId = ownerId;

            // Builds one execute script that returns an array of wall.get results, one per cached
            // group, in group order. The minus sign marks the id as a community wall, and filter
            // postponed limits results to scheduled posts, at most 25 per group.
            ArrayList<String> groups = (new CacheCleaner(ServicePostponed.this)).getGroupIds(ownerId);

            String code = "return [";
            for (String g : groups) {
                code += "API.wall.get({owner_id:-" + g + ", filter:\"postponed\", count:25}),";
            }
            code += "];";

            HashMap<String, String> v = new HashMap<>();
            v.put(ExecuteMethod.CODE, code);
            v.put(ApiRequest.ACCESS_TOKEN, AccountUtils.getToken(ServicePostponed.this, ownerId));
            new ApiRequest(ServicePostponed.this).send(this, ExecuteMethod.NAME, v);

            // Следующая проверка этого аккаунта через postponeMinutes.
            scheduleWallFetch(ownerId, (postponeMinutes * 60000));
        }

        @Override
        public void JloLLIaPa() {

        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // parseGroupWalls maps the array of results to group ids. A malformed response
                // only logs the error and schedules nothing for this round.
                HashMap<String, ArrayList<HashMap<String, Object>>> wallPosts = Keys.parseGroupWalls(response.getJSONArray("response"));
                if (!aborted) scheduleBatches(ownerId, wallPosts);

            } catch (JSONException e) {
                ErrorLogger.log("ServicePostponed", e.toString(), response.toString());
            }
        }

        @Override
        public void onError(JSONObject error, int oldErrorCode, String oldErrorMsg, String newErrorMsg) {

        }

    }

    private class PostFetchTimer extends CountDownTimer {

        private String ownerId, groupId;
        private HashMap<String, String> postData;

        PostFetchTimer(long millisInFuture, long countDownInterval, String ownerId, String groupId, HashMap<String, String> postData) {
            super(millisInFuture, countDownInterval);
            this.ownerId = ownerId;
            this.groupId = groupId;
            this.postData = postData;
        }

        public void JloLLIaPa() {}

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // This timer cannot be cancelled, so the abort check here stops new fetches after an
            // abort.
            if (!aborted) new PostponedPostFetcher(ownerId, groupId, postData);
        }

    }

    private class PostponedPostFetcher implements ApiRequest.ApiCallback {

        private String ownerId, groupId;
        private HashMap<String, String> postData;

        PostponedPostFetcher(String ownerId, String groupId, HashMap<String, String> postData) {
            this.ownerId = ownerId;
            this.groupId = groupId;
            this.postData = postData;

            // The pending post names a source group and post, which are requested as "-group_post"
            // with extended data.
            String linkGroupId = postData.get("groupIdSource"),
                    linkPostId = postData.get("postIdSource");

            HashMap<String, String> v = new HashMap<>();
            v.put(com.vk.requests.wall.WallGetById.POSTS, "-" + linkGroupId + "_" + linkPostId);
            v.put(com.vk.requests.wall.WallGetById.EXTENDED, "1");
            v.put(ApiRequest.ACCESS_TOKEN, AccountUtils.getToken(ServicePostponed.this, ownerId));
            new ApiRequest(ServicePostponed.this).send(this, com.vk.requests.wall.WallGetById.NAME, v);
        }

        @Override
        public void JloLLIaPa() {

        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Only the first parsed post is used. An empty result throws
                // IndexOutOfBoundsException, which is caught below so that no task is published.
                HashMap<String, Object> post = (HashMap<String, Object>) PostParser.parsePosts(response.getJSONObject("response")).get(0);
                String postId = (String) post.get(Keys.POST_ID),
                        postOwnerId = (String) post.get(Keys.OWNER_ID);
                HashMap<String, Object> attachments = (HashMap<String, Object>) post.get(Keys.ATTACHMENTS);

                // The post is published to the account's own group, while its id, owner and
                // attachments come from the fetched source post. The text and publish time come
                // from the cached pending entry instead.
                String wallIdTarget = groupId;
                String timestampPublished = postData.get("publishTime");
                String postText = postData.get("postText");

                HashMap<String, Object> task = new HashMap<>();
                task.put(AccountUtils.ACCOUNT_ID, ownerId);
                task.put(GrabberConstants2.GROUP_ID, wallIdTarget);
                task.put(com.vk.vkgrabber.services.PostPublisherKeys.POST_ID, postId);
                task.put(com.vk.vkgrabber.services.PostPublisherKeys.OWNER_ID, postOwnerId);
                task.put(com.vk.vkgrabber.services.PostPublisherKeys.TEXT, postText);
                task.put(com.vk.vkgrabber.services.PostPublisherKeys.ATTACHMENTS, attachments);
                task.put(com.vk.vkgrabber.services.PostPublisherKeys.PUBLISH_TIME, timestampPublished);

                new PostPublisher(ServicePostponed.this, task, com.vk.vkgrabber.services.PostPublisherKeys.TYPE_POSTPONED);

            } catch (JSONException | IndexOutOfBoundsException ignored) {

            }
        }

        @Override
        public void onError(JSONObject error, int oldErrorCode, String oldErrorMsg, String newErrorMsg) {

        }

    }

    /**
     * Called from the abort receiver. Setting aborted stops the unmapped batch and post timers at
     * their next finish, and stopSelf leads to onDestroy.
     */
    public void stopAllTimers() {
        for (String ownerId : timers.keySet()) {
            timers.get(ownerId).cancel();
            timers.put(ownerId, null);
        }
        aborted = true;
        stopSelf();
    }

    public Notification.Builder createNotificationBuilder() {
        Notification.Builder b;
        // Versions above 25, that is API 26 and later, need a notification channel, so the channel
        // is created before the builder is bound to its id.
        if (android.os.Build.VERSION.SDK_INT > 25) {
            String channelId = ServicePostponed.class.getName();
            String channelName = ServicePostponed.class.getSimpleName();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);

            b = new Notification.Builder(this, channelId);
        } else {
            b = new Notification.Builder(this);
        }
        return b;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs; the service is not stopped when the app's task is removed.
        Log.d("myL", "ServicePostponed onTaskRemoved");
    }

}
