/*
 * Runs as a foreground service under a static partial wake lock and repeats an hourly cycle for
 * each account and group pair, filling free slots in the group's postponed queue with posts from
 * source walls. A FetchRetryTimer per pair, kept in activeTimers under the key 'account_group',
 * starts PostponedFetchTask, which reads the postponed posts. checkScheduledPosts turns the
 * configured day times into free slots, WallFetchTask loads the newest source posts, and postNext
 * gives up to three of them to PostponedPostTimer, whose sendPostponedPost edits the text and
 * passes it to PostPublishTask. scheduledTimes keeps the last used post id per source in memory
 * only. Broadcasts stop one pair or all pairs.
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

import com.vk.api.AccountUtils;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.ApiKeys;
import com.vk.api.wall.WallGet;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.grabber.VKGrabber;
import com.vk.vkgrabber.managerPostponed.ManagerPostponed;
import com.vk.vkgrabber.managerPostponed.PostSelector;
import com.vk.vkgrabber.parsers.Keys;
import com.vk.vkgrabber.parsers.PostParser;
import com.vk.vkgrabber.storage.SettingsLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManagerPostponed extends Service {

    /**
     * Used as the wake lock tag.
     */
    public static String serviceClassName = "com.vk.vkgrabber.services.ServiceManagerPostponed";
    public static String actionExtra = "action";
    public static String stopAction = "stop";
    public static String abortAction = "abort";

    private GeneralClass app;

    /**
     * Delay between rounds for one pair: 60 × 60000 = 3,600,000 ms.
     */
    private static int intervalMinutes = 60;

    private int notificationId = ServiceManagerPostponed.class.hashCode();

    /**
     * Keyed by 'account_group', this maps each source group id to the id of the last post taken
     * from it, or 0 before any is used. postNext passes it to PostSelector.selectPosts and updates
     * it.
     */
    private HashMap<String, HashMap<String, Integer>> scheduledTimes = new HashMap<>();
    /**
     * Fetch timers per pair key. A pair present here counts as running, and onStartCommand uses
     * that to avoid starting it twice.
     */
    private HashMap<String, FetchRetryTimer> activeTimers = new HashMap<>();

    /**
     * Static, so it is shared by every instance of the service; onCreate assigns it and onDestroy
     * releases it.
     */
    public static PowerManager.WakeLock wakeLock;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public void ignoreEvent() {}

        @Override public void onReceive(Context context, Intent intent) {
            // A stop broadcast must also carry the account and group id extras, and it ends only
            // that pair. The two checks are independent; abort ends every pair.
            if(intent.getStringExtra(actionExtra).equals(stopAction)) {

                String userId = intent.getStringExtra(AccountUtils.userIdKey);
                String groupId = intent.getStringExtra(GrabberConstants2.groupIdKey);

                stopTimer(userId, groupId);
            }

            if(intent.getStringExtra(actionExtra).equals(abortAction)) {
                stopAllTimers();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The partial wake lock keeps the CPU awake for the timers until onDestroy releases it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(powerManager == null) {
        }
        else {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, serviceClassName);
        }

        wakeLock.acquire();

        app = (GeneralClass) getApplication();

        // A high-priority notification that opens VKGrabber when tapped, shown for as long as the
        // service runs in the foreground.
        Notification notification =
                createNotificationBuilder()
                        .setSmallIcon(R.drawable.ic_manager_postponed)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic))
                        .setContentTitle(getResources()
                                .getString(R.string.serviceManagerPostponedNoticeTitle))
                        .setContentText(getResources()
                                .getText(R.string.serviceManagerPostponedNoticeText))
                        .setContentIntent(
                                PendingIntent.getActivity(this, 0,
                                        new Intent(this, VKGrabber.class),
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                )
                        )
                        .setPriority(Notification.PRIORITY_HIGH)
                        .build();

        startForeground(notificationId, notification);

        // The same class-name action scheme as the group request service. No timer starts here,
        // only in onStartCommand.
        IntentFilter actionFilter = new IntentFilter(ServiceManagerPostponed.class.getName());
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(actionReceiver, actionFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // For each pair whose running flag is set and which has no timer yet, a timer starts with
        // a three-minute stagger: the first fires after 0 ms, the next after 180000 ms, and the
        // third after 360000 ms. Pairs that are already running keep their timers. The service
        // stops only when no pair of any account is flagged.
        boolean needStoped = true;
        for(String userId : AccountUtils.getUserIds(this)) {
            // The stagger counter restarts at 0 for each account, so the first pairs of different
            // accounts fire together.
            int i = 0;
            for(String groupId : getSharedPreferences(AccountUtils.prefsName, MODE_PRIVATE)
                    .getStringSet(GrabberConstants2.groupIdsPrefix + userId, new HashSet<String>())) {
                if(getSharedPreferences(GrabberConstants2.managerPostponedPrefsPrefix+userId+"_"+groupId, MODE_PRIVATE)
                        .getBoolean(ManagerPostponed.runningKey, false)) {
                    if(!activeTimers.containsKey(userId + "_" + groupId)) {
                        startTimer(userId, groupId, i * (60000 * 3));
                        i++;
                    }
                    needStoped = false;
                }
            }
        }
        if(needStoped) {
            stopSelf();
        }

        // START_STICKY has the system recreate the service after it is killed; onStartCommand then
        // restarts the timers of flagged pairs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending fetch timers before the receiver is removed and the wake lock is
        // released.
        for(FetchRetryTimer timer : activeTimers.values()) {
            timer.cancel();
        }
        activeTimers.clear();

        unregisterReceiver(actionReceiver);
        wakeLock.release();

        super.onDestroy();
    }

    /**
     * Starts one round for a pair. The constructor asks wall.get for up to 50 postponed posts with
     * owner id '-' + groupId, using the account's token. It sets the next round right away, so the
     * cycle goes on even when a response fails or is ignored.
     */
    private class PostponedFetchTask implements ApiRequest.ApiCallback {

        private String userId;
        private String groupId;

        @SuppressWarnings("unchecked")
        PostponedFetchTask(String userId, String groupId) {

            this.userId = userId;
            this.groupId = groupId;

            HashMap<String, String> requestData = new HashMap<>();
            requestData.put(WallGet.ownerIdKey, "-" + groupId);
            requestData.put(WallGet.filterKey, "postponed");
            requestData.put(WallGet.countKey, "50");
            requestData.put(ApiRequest.accessTokenKey, AccountUtils.getAccessToken(ServiceManagerPostponed.this, userId));
            new ApiRequest(ServiceManagerPostponed.this)
                    .execute(this, WallGet.methodName, requestData);

            // The next round is scheduled before any response arrives, because onError does
            // nothing and would otherwise end the cycle.
            startTimer(userId, groupId, intervalMinutes * 60000);
        }

        @Override
        public void ignoreEvent() {
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                ArrayList<HashMap<String, Object>> posts = Keys.parsePosts(response.getJSONObject("response"));

                // The parsed posts are the ones already queued; their dates mark slots that are
                // taken.
                checkScheduledPosts(userId, groupId, posts);

            }
            catch (JSONException e) {
                // This round ends after the error is logged; the timer set in the constructor
                // still starts the next one.
                ErrorLogger.log(ErrorLogger.managerPostponedTag, e.toString(),
                        response.toString());
            }
        }

        @Override
        public void onError(JSONObject response, int errorCode, String errorMSG,
                      String requestParams) {
            // ignored
        }
    }

    /**
     * The second request of a round, made only when free slots exist. It loads the task name from
     * the pair's settings and the source group ids stored under that name, then fetches the five
     * newest posts of each source in one execute call. As checkScheduledPosts passes them, groupId
     * holds the account id and ownerId the group id.
     */
    private class WallFetchTask implements ApiRequest.ApiCallback {

        private String groupId;
        private String ownerId;
        private String taskName;
        private ArrayList<String> postponedDates;

        @SuppressWarnings("unchecked")
        WallFetchTask(String groupId, String ownerId, ArrayList<String> postponedDatesNow) {

            this.groupId = groupId;
            this.ownerId = ownerId;
            this.postponedDates = postponedDatesNow;

            taskName = (String) new SettingsLoader(ServiceManagerPostponed.this)
                    .load(groupId, ownerId).get("taskName");

            Set<String> ids = getSharedPreferences(GrabberConstants.tasksPrefsPrefix+groupId, MODE_PRIVATE)
                    .getStringSet(taskName, new HashSet<String>());

            // Example: for sources 11 and 22 the code is return [API.wall.get({owner_id:-11,
            // count:5, extended:1}),API.wall.get({owner_id:-22, count:5, extended:1}),]; so the
            // response is an array of walls in the set's iteration order.
            String sTasK =  "return [";
            for(String id : ids) {
                // New sources start with last used id 0, and existing entries are kept. A source
                // removed from the task keeps its old entry in the map.
                if(!scheduledTimes.containsKey(groupId+"_"+ownerId)) {
                    scheduledTimes.put(groupId+"_"+ownerId, new HashMap<String, Integer>());
                    scheduledTimes.get(groupId+"_"+ownerId).put(id, 0);
                }
                else {
                    if(!scheduledTimes.get(groupId+"_"+ownerId).containsKey(id)) {
                        scheduledTimes.get(groupId+"_"+ownerId).put(id, 0);
                    }
                }

                sTasK += "API.wall.get({owner_id:-"+id+", count:5, extended:1}),";
            }
            sTasK += "];";

            HashMap<String, String> requestData = new HashMap<>();
            requestData.put(ApiKeys.codeKey, sTasK);
            requestData.put(ApiRequest.accessTokenKey, AccountUtils.getAccessToken(ServiceManagerPostponed.this, groupId));
            new ApiRequest(ServiceManagerPostponed.this)
                    .execute(this, ApiKeys.methodName, requestData);

            // Replaces the timer that PostponedFetchTask has just set, so the next round comes an
            // hour after this request.
            startTimer(groupId, ownerId, (intervalMinutes * 60) * 1000);
        }

        @Override
        public void ignoreEvent() {
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                HashMap<String, ArrayList<HashMap<String, Object>>> posts = PostParser.parseWalls(
                        response.getJSONArray("response"));

                // postNext receives the same list of free slots and takes entries out of it.
                postNext(groupId, ownerId, taskName, posts, postponedDates);
            }
            catch (JSONException e) {
                ErrorLogger.log(ErrorLogger.managerPostponedTag, e.toString(),
                        response.toString());
            }
        }

        @Override
        public void onError(JSONObject response, int errorCode, String errorMSG,
                      String requestParams) {
            // ignored
        }
    }

    /**
     * Any timer the key already has is cancelled first, so a pair never has two fetch timers.
     * Every caller passes the account id first and the group id second, which gives the same
     * 'account_group' key that onStartCommand, stopTimer and scheduledTimes use.
     */
    private void startTimer(String groupId, String ownerId, long interval) {

        if (activeTimers.containsKey(groupId + "_" + ownerId)) {
            activeTimers.get(groupId + "_" + ownerId).cancel();
            activeTimers.remove(groupId + "_" + ownerId);
        }

        // Ticks every 10000 ms do nothing; only onFinish matters. The pair goes to the constructor
        // in the same account, group order.
        activeTimers.put(groupId + "_" + ownerId, new FetchRetryTimer(interval,
                10000L,
                groupId, ownerId));
        activeTimers.get(groupId + "_" + ownerId).start();
    }

    /**
     * A one-shot delay that starts a PostponedFetchTask for its pair, and that task installs the
     * next timer.
     */
    private class FetchRetryTimer extends CountDownTimer {

        private String userId;
        private String groupId;

        FetchRetryTimer(long millisInFuture, long countDownInterval, String ownerId, String groupId) {
            super(millisInFuture, countDownInterval);

            this.userId = ownerId;
            this.groupId = groupId;
        }

        public void ignoreEvent() {
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            new PostponedFetchTask(userId, groupId);
        }
    }

    /**
     * Turns 'HH:mm' strings for the day howDavs days ahead (0 is today, 1 is tomorrow) into time
     * stamps scaled by millisecondsInSecond. It keeps only stamps strictly after now and strictly
     * before the limit. Example: at 12:00 with howDavs 0, '09:00' is dropped as past and '18:30'
     * is kept if it comes before the limit. Calendar.set rolls an overflowing day into the next
     * month. A string without ':' or with parts that are not numbers throws.
     */
    private ArrayList<String> computeScheduleTimes(ArrayList<String> dayTimes, int howDavs) {
        int liveTimeDays = app.parseSignatureInt(365, 366);
        int shitHoursLimit = app.parseSignatureInt(139, 141);
        int shitMinutesLimit = app.parseSignatureInt(533, 535);
        int millisecondsInSecond = app.parseSignatureInt(775, 779);

        ArrayList<String> times = new ArrayList<>();
        Calendar postponedCalendar;
        // latest time a post may be scheduled for
        Calendar timeLimitCalendar = Calendar.getInstance();
        // The limit is today plus liveTimeDays days, at shitHoursLimit:shitMinutesLimit with zero
        // seconds.
        timeLimitCalendar.set(
                timeLimitCalendar.get(Calendar.YEAR),
                timeLimitCalendar.get(Calendar.MONTH),
                timeLimitCalendar.get(Calendar.DAY_OF_MONTH)+liveTimeDays,
                shitHoursLimit,
                shitMinutesLimit,
                0);
        long timeLimit = timeLimitCalendar.getTimeInMillis() / millisecondsInSecond;

        for (String time : dayTimes) {
            postponedCalendar = Calendar.getInstance();
            postponedCalendar.set(
                    postponedCalendar.get(Calendar.YEAR),
                    postponedCalendar.get(Calendar.MONTH),
                    postponedCalendar.get(Calendar.DAY_OF_MONTH)+howDavs,
                    Integer.parseInt(time.split(":")[0]),
                    Integer.parseInt(time.split(":")[1]),
                    0);
            long timeNow = postponedCalendar.getTimeInMillis() / millisecondsInSecond;
            // time80 is recomputed for each entry, and both sides use the same divisor, so they
            // compare in one unit.
            long time80 = Calendar.getInstance().getTimeInMillis() / millisecondsInSecond;

            if(timeNow > time80 && timeNow < timeLimit) times.add(String.valueOf(timeNow));
        }

        return times;
    }

    /**
     * Builds the free slots for today and tomorrow from the pair's weekday settings, removes each
     * slot that an existing postponed post already takes, and starts WallFetchTask only if at
     * least one slot remains.
     */
    @SuppressWarnings("unchecked")
    private void checkScheduledPosts(String userId, String groupId,
                                     ArrayList<HashMap<String, Object>> posts) {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

        HashMap<String, Object> settings = new SettingsLoader(this).load(userId, groupId);

        ArrayList<String> availableTimes = new ArrayList<>();

        // Exactly one branch matches. Each day uses its own list at offset 0 and the next day's
        // list at offset 1: on Friday, friTime for today and satTime for tomorrow, and Sunday
        // wraps to monTime. Wednesday's list is read from the 'webTime' key.
        if (currentDay == Calendar.MONDAY) {
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "monTime"), 0));
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "tueTime"), 1));
        }

        if (currentDay == Calendar.TUESDAY) {
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "tueTime"), 0));
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "webTime"), 1));
        }

        if (currentDay == Calendar.WEDNESDAY) {
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "webTime"), 0));
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "thuTime"), 1));
        }

        if (currentDay == Calendar.THURSDAY) {
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "thuTime"), 0));
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "friTime"), 1));
        }

        if (currentDay == Calendar.FRIDAY) {
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "friTime"), 0));
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "satTime"), 1));
        }

        if (currentDay == Calendar.SATURDAY) {
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "satTime"), 0));
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "sunTime"), 1));
        }

        if (currentDay == Calendar.SUNDAY) {
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "sunTime"), 0));
            availableTimes.addAll(computeScheduleTimes((ArrayList<String>) settings.get(
                    "monTime"), 1));
        }

        // drop times that already have a postponed post
        for (int i = 0; i < posts.size(); i++) {
            // A slot is taken only if a post's date string equals it exactly, so both must use the
            // same unit and format. After remove(Object) drops the first equal entry, q-- checks
            // the same index again.
            String postDate = (String) posts.get(i).get(PostParser.date);
            for (int q = 0; q < availableTimes.size(); q++) {
                if (postDate.equals(availableTimes.get(q))) {
                    availableTimes.remove(availableTimes.get(q));
                    q--;
                }
            }
        }

        // The free slots stay in order, today's before tomorrow's and each in settings order, and
        // that order decides which slot each chosen post gets.
        if (!availableTimes.isEmpty()) {
            new WallFetchTask(userId, groupId, availableTimes);
        }
    }

    /**
     * PostSelector picks candidates using the last used ids, and its result is walked from the
     * end, pairing each post with the first remaining slot. The loop stops when posts run out,
     * slots run out, or three posts are done. Example: five candidates and two slots give posts 4
     * and 3 the first and second slots, with publish timers at 0 and 10000 ms.
     */
    @SuppressWarnings("unchecked")
    private void postNext(String userId, String groupId, String taskName,
                          HashMap<String, ArrayList<HashMap<String, Object>>> posts,
                          ArrayList<String> postponedDatesNow) {

        ArrayList<HashMap<String, Object>> backupPosts =
                PostSelector.selectPosts(this, scheduledTimes.get(userId + "_" + groupId), posts);

        int i = backupPosts.size() - 1; int j = 0;
        while(i > -1 && postponedDatesNow.size() > 0 && j < 3) {
            HashMap<String, Object> post = backupPosts.get(i);
            String date = postponedDatesNow.get(0);
            // The slot is removed from the shared list, so each slot goes to only one post.
            postponedDatesNow.remove(0);

            String sourceId = (String) post.get(Keys.ownerId);
            String postId = (String) post.get(Keys.postId);

            // Records this post as the source's last used post for the next selection;
            // Integer.valueOf throws if the post id is not numeric.
            scheduledTimes.get(userId + "_" + groupId).put(sourceId, Integer.valueOf(postId));

            // Publish calls are spaced 10 s apart (0, 10000 and 20000 ms); the one-second ticks do
            // nothing.
            new PostponedPostTimer(j * 10000, 1000, userId, groupId, taskName, date, post).start();

            i--; j++;
        }
    }

    /**
     * Delays the hand-off of one post and its slot to sendPostponedPost; this timer is not stored
     * in activeTimers.
     */
    private class PostponedPostTimer extends CountDownTimer {

        private String userId;
        private String groupId;
        private String taskName;
        private String date;
        private HashMap<String, Object> post;

        public PostponedPostTimer(long millisInFuture, long countDownInterval,
                                     String userId, String groupId, String taskName, String date,
                                     HashMap<String, Object> post) {
            super(millisInFuture, countDownInterval);

            this.userId = userId;
            this.groupId = groupId;
            this.taskName = taskName;
            this.date = date;
            this.post = post;
        }

        @Override public void onTick(long l) {
        }
        public void tickListener() {
        }

        @Override public void onFinish() {
            // The pair is passed as account id, then group id; sendPostponedPost names its
            // parameters the other way round.
            sendPostponedPost(userId, groupId, taskName, date, post);
        }
    }

    /**
     * Edits the post text according to the pair's settings, then passes it with the source owner
     * and post id, the attachments and the slot date to PostPublishTask in postponed mode. Here
     * groupId holds the account id and userId the group id, which matches the order
     * SettingsLoader.load and the two id keys below expect.
     */
    private void sendPostponedPost(String groupId, String userId, String taskName, String date,
                                   HashMap<String, Object> post) {

        HashMap<String, Object> spPrefs = new SettingsLoader(this).load(groupId, userId);

        HashMap<String, Object> taskData = new HashMap<>();

        String text = (String) post.get(PostParser.text);

        // parsing post

        if(spPrefs.get("linkRemove").equals("1")) {
            // With the setting '1', an http or https link in any letter case, at the start of the
            // text or after whitespace, is removed together with the rest of its line.
            text = text.replaceAll("(^|\\s)(H|h)(T|t)(T|t)(P|p)(S|s)?:/?/?.*+($|\\s)", "");
        }
        if(spPrefs.get("hashtagRemove").equals("1")) {
            // Likewise removes everything from a '#' at the start of the text or after whitespace
            // to the end of that line.
            text = text.replaceAll("(^|\\s)\\#.+($|\\s)", "");
        }
        String replaceText = (String) spPrefs.get("textReplaceFull");
        // A non-empty full replacement throws away the cleaned text; the signatures below are
        // still added to it.
        if(!replaceText.isEmpty()) {
            text = replaceText;
        }
        HashMap<String, String> attachments = (HashMap<String, String>) post.get(PostParser.attachments);

        // write sign

        String signStart = (String) spPrefs.get("signStart");
        // Example: signStart 'A', text 'B' and signEnd 'C' give 'A\nB\nC'.
        if(!signStart.isEmpty()) {
            text = signStart + "\n" + text;
        }
        String signEnd = (String) spPrefs.get("signEnd");
        if(!signEnd.isEmpty()) {
            text = text + "\n" + signEnd;
        }

        // Puts the account id, held in groupId, under the user key, and the group id, held in
        // userId, under the group key.
        taskData.put(AccountUtils.userIdKey, groupId);
        taskData.put(GrabberConstants2.groupIdKey, userId);

        taskData.put(GrabberConstants.taskNameKey, taskName);

        taskData.put(PostTaskKeys.ownerIdKey, post.get(Keys.ownerId));
        taskData.put(PostTaskKeys.postIdKey, post.get(Keys.postId));

        taskData.put(PostTaskKeys.textKey, text);
        taskData.put(PostTaskKeys.attachmentsKey, attachments);

        taskData.put(PostTaskKeys.dateKey, date);

        new PostPublishTask(this, taskData, PostTaskKeys.modePostponed);
    }

    private void stopTimer(String userId, String groupId) {
        // The pair's schedule and timer are cleared; the service stops once no timers remain.
        scheduledTimes.remove(userId+"_"+groupId);

        if(activeTimers.containsKey(userId+"_"+groupId)) {
            activeTimers.get(userId+"_"+groupId).cancel();
            activeTimers.remove(userId+"_"+groupId);
        }

        // Clearing the running flag keeps onStartCommand from starting this pair again on a later
        // start.
        getSharedPreferences(GrabberConstants2.managerPostponedPrefsPrefix+userId+"_"+groupId, MODE_PRIVATE)
                .edit().putBoolean(ManagerPostponed.runningKey, false).apply();

        if(activeTimers.isEmpty()) stopSelf();
    }

    /**
     * Each key is already 'account_group', so the prefix plus the key names the same preference
     * file that stopTimer and onStartCommand use. Every pair in activeTimers has its timer
     * cancelled and its running flag cleared before the service stops.
     */
    public void stopAllTimers() {
        for(String userId : activeTimers.keySet()) {
            activeTimers.get(userId).cancel();
            // The map is cleared after the loop, so iteration continues without a
            // ConcurrentModificationException.

            getSharedPreferences(GrabberConstants2.managerPostponedPrefsPrefix + userId, MODE_PRIVATE)
                    .edit().putBoolean(ManagerPostponed.runningKey, false).apply();
        }
        activeTimers.clear();

        stopSelf();
    }

    public void ignoreEvent() {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * The same channel handling as the group request service, with this class's name as the
     * channel id and a high-importance channel.
     */
    public Notification.Builder createNotificationBuilder() {
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT > 25) {
            String id = ServiceManagerPostponed.class.getName();
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel androidChannel = new NotificationChannel(id,
                    ServiceManagerPostponed.class.getSimpleName(),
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
