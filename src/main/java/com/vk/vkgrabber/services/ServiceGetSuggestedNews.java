/*
 * Runs as a foreground service that watches suggested wall posts for each account that has at
 * least one group with the notice option enabled. onStartCommand starts a SuggestedPostsLoader per
 * account; the loader sends one batched execute request for all enabled groups and starts a
 * NoticeTimer. The timer ticks every 30 seconds to publish posts whose configured delay has
 * passed, and after 3 minutes it creates a new loader, so fetching repeats. Fetched posts are
 * merged into the shared suggestedPosts list, and the notification is refreshed when something new
 * arrives. A broadcast receiver registered in onCreate lets the notification disable a group,
 * abort everything, refresh, or drop the first post; the service stops itself when a check finds
 * no enabled group.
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
import android.util.Log;

import com.vk.api.ApiConstants;
import com.vk.api.ApiRequest;
import com.vk.api.wall.WallPost;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.constants.Posts;
import com.vk.vkgrabber.constants.SuggestedPosts;
import com.vk.vkgrabber.grabber.AccountUtils;
import com.vk.vkgrabber.grabber.AdmGroups;
import com.vk.vkgrabber.grabber.VKGrabber;
import com.vk.vkgrabber.notice.Notice;
import com.vk.vkgrabber.notice.NoticeSettings;
import com.vk.vkgrabber.notice.SuggestedNewsNotice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceGetSuggestedNews extends Service {

    /**
     * Also used as the notification channel id in onCreate.
     */
    public static String
            WAKE_LOCK_TAG = "serviceSuggestedNews";
    /**
     * Static and acquired in onCreate, released in onDestroy, so the CPU stays awake for the
     * service's whole lifetime.
     */
    public static PowerManager.WakeLock
            wakeLock;

    // намеренья для взаимодействия с оповещением
    public static String
            ACTION_KEY = "action",
            ACTION_STOP = "stop",
            ACTION_ABORT = "abort",
            ACTION_UPDATE_NOTICE = "updateNoticeSuggestedNews",
            ACTION_DELETE = "deleteSuggestedNews",
            ACTION_NEXT = "nextSuggestedNews",
            NOTICE_ACCOUNT_ID_KEY = "noticeSuggestedNewsAccountId",
            NOTICE_GROUP_ID_KEY = "noticeSuggestedNewsGroupId",
            NOTICE_USER_ID_KEY = "noticeSuggestedNewsUserId",
            NOTICE_POST_ID_KEY = "noticeSuggestedNewsPostId";

    /**
     * Keyed by account id; onStartCommand checks whether a key is present so it does not start a
     * second loader for an account that already has one.
     */
    private HashMap<String, NoticeTimer>
            timers = new HashMap<String, NoticeTimer>();
    /**
     * Shared by all accounts; each entry maps post field constants to string values, and index 0
     * is the post that dismissNotice drops and whose publication triggers a notice refresh.
     */
    public ArrayList<HashMap<String, String>>
            suggestedPosts = new ArrayList<HashMap<String, String>>();

    public int
            notificationId = VKGrabber.NOTICE_ID_SUGGESTED_NEWS;

    /**
     * Each branch compares the "action" extra on its own, so every broadcast must carry that
     * extra; only the matching branch does any work.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // выключение оповещения для группы
            if (intent.getStringExtra(ACTION_KEY).equals(ACTION_STOP)) {
                // The stop action carries both an account and a group, because the enabled flag is
                // stored per account and group pair.
                String accountId = intent.getStringExtra(AccountUtils.EXTRA_ACCOUNT_ID),
                        groupId = intent.getStringExtra(AdmGroups.EXTRA_GROUP_ID);
                clearNotice(accountId, groupId);
            }

            // принудительное завершение всех таймеров
            if (intent.getStringExtra(ACTION_KEY).equals(ACTION_ABORT)) {
                stopAllTimers();
            }

            if (intent.getStringExtra(ACTION_KEY).equals(ACTION_UPDATE_NOTICE)) {
                String accountId = intent.getStringExtra(AccountUtils.EXTRA_ACCOUNT_ID);
                updateNotice(accountId, false);
            }

            if (intent.getStringExtra(ACTION_KEY).equals(ACTION_DELETE)) {
                String accountId = intent.getStringExtra(AccountUtils.EXTRA_ACCOUNT_ID);
                dismissNotice(accountId);
            }

            // The next action is handled exactly like delete: the first post is dropped and the
            // notice is rebuilt for the account.
            if (intent.getStringExtra(ACTION_KEY).equals(ACTION_NEXT)) {
                String accountId = intent.getStringExtra(AccountUtils.EXTRA_ACCOUNT_ID);
                dismissNotice(accountId);
            }
        }
    };

    // выключает оповещение для группы и проверяет, остались ли включенные группы
    private void clearNotice(String accountId, String groupId) {
        // Per-group settings file name, e.g. account "5" and group "42" give GROUP_PREFS_PREFIX +
        // "5_42"; the same scheme is used everywhere in this service.
        SharedPreferences
                prefsNotice = getSharedPreferences(Notice.GROUP_PREFS_PREFIX + accountId + "_" + groupId, 0);
        SharedPreferences.Editor
                editor = prefsNotice.edit();
        // Writes only when the flag is currently set, but stopIfIdle runs either way so timers of
        // accounts left without enabled groups are cancelled.
        if (prefsNotice.getBoolean(NoticeSettings.ENABLED, false)) {
            editor.putBoolean(NoticeSettings.ENABLED, false).apply();
        }
        stopIfIdle();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("myL", "ServiceGetSuggestedNews onCreate");

        // CPU не уйдет в сон
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is taken once here and held until onDestroy.
        if (powerManager != null)
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        wakeLock.acquire();

        // оповещение, чтобы приложение не убивалось
        Notification.Builder builder;
        // From Android O a channel must exist before the notification is built; its id reuses
        // WAKE_LOCK_TAG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(WAKE_LOCK_TAG, getResources().getString(R.string.noticeSuggestedTitle), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, WAKE_LOCK_TAG);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setSmallIcon(R.drawable.notice_suggested_news)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
                .setContentTitle(getResources().getString(R.string.noticeSuggestedTitle))
                .setContentText(getResources().getText(R.string.noticeSuggestedText))
                .setContentIntent(PendingIntent.getActivity(ServiceGetSuggestedNews.this, 0, new Intent(ServiceGetSuggestedNews.this, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        // Promoting the service to the foreground with this notification keeps the system from
        // killing it while timers run.
        startForeground(VKGrabber.NOTICE_ID_SUGGESTED_NEWS, notification);

        // The filter action is this class's full name, so senders must broadcast with exactly that
        // action string.
        IntentFilter filter = new IntentFilter(ServiceGetSuggestedNews.class.getName());
        // From Tiramisu a receiver must declare whether it is exported; older versions restrict
        // senders with a package-specific permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("myL", "serviceSuggestedNews onTaskRemoved");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("myL", "ServiceGetSuggestedNews onStartCommand");

        SharedPreferences
                prefs = getSharedPreferences(VKGrabber.PREFS_NAME, 0);
        Set<String>
                accountIds,
                groupIds;
        // Stays true only if no account has any enabled group, in which case the service stops
        // right after starting.
        boolean noAnyGroups = true;

        // если хотя бы для одной группы включена опция, запускаем таймер
        accountIds = AccountUtils.getAccountIds(ServiceGetSuggestedNews.this);
        // Within each account the first enabled group is enough: it starts the loader if the
        // account has none, then the inner loop breaks.
        for (String accountId : accountIds) { // аккаунты
            groupIds = prefs.getStringSet(AdmGroups.KEY_PREFIX_IDS + accountId, new HashSet<String>()); // группы в аккаунте
            for (String groupId : groupIds) {
                SharedPreferences prefsNotice = getSharedPreferences(Notice.GROUP_PREFS_PREFIX + accountId + "_" + groupId, MODE_PRIVATE);
                if (prefsNotice.getBoolean(NoticeSettings.ENABLED, false)) {
                    if (!timers.containsKey(accountId)) {
                        timers.put(accountId, null); // будет заменено таймером при загрузке постов
                        // The constructor does all the work: it sends the request and starts the
                        // account's timer.
                        new SuggestedPostsLoader(accountId);
                    }
                    noAnyGroups = false;
                    break;
                }
            }
        }

        // по каким-либо причинам не нашли ни одной группы, в которой включена опция
        if (noAnyGroups)
            stopSelf();

        // перезапускать сервис, если система его завершит
        return START_STICKY;
    }

    /**
     * Fetches suggested posts for one account; the callback methods run when the API request
     * completes.
     */
    private class SuggestedPostsLoader implements ApiRequest.ApiCallback {

        private String
                groupId;

        SuggestedPostsLoader(String accountId) {
            Log.d("myL", "\u043f\u043e\u043b\u0443\u0447\u0430\u0435\u043c \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u043d\u044b\u0435 \u043f\u043e\u0441\u0442\u044b " + accountId);

            // The groupId field holds the account id, which onSuccess passes on to
            // mergeSuggestedPosts.
            this.groupId = accountId;

            SharedPreferences
                    prefs = getSharedPreferences(VKGrabber.PREFS_NAME, 0);
            Set<String>
                    groupIds = prefs.getStringSet(AdmGroups.KEY_PREFIX_IDS + accountId, new HashSet<String>());

            // проходимся ещё раз, только теперь по группам
            ArrayList<String>
                    managableGroups = new ArrayList<String>();
            // Only groups whose notice option is enabled are included in the request.
            for (String id : groupIds) {

                SharedPreferences
                        prefsNotice = getSharedPreferences(Notice.GROUP_PREFS_PREFIX + accountId + "_" + id, MODE_PRIVATE);

                if (prefsNotice.getBoolean(NoticeSettings.ENABLED, false)) {
                    // собираем все активные группы, чтобы сделать запрос
                    managableGroups.add(id);
                }
            }

            // Builds a script for the execute method with one wall.get call per group; owner ids
            // are negated because they are communities, e.g. groups 42 and 7 give two push calls
            // and a result array with two entries, each up to 25 suggested posts.
            String
                    script = "var news = [];";
            for (int i = 0; i < managableGroups.size(); i++) {
                script += "news.push( API.wall.get({owner_id:-" + managableGroups.get(i) + ", count:25, filter:\"suggests\", extended:1}) );";
            }
            script += "return news;";

            HashMap<String, String> params2 = new HashMap<String, String>();
            params2.put(ApiConstants.CODE, script);
            params2.put(ApiConstants.ACCESS_TOKEN, AccountUtils.getAccessToken(ServiceGetSuggestedNews.this, accountId));

            // The request is asynchronous; the result arrives later in onSuccess or onError.
            new ApiRequest(ServiceGetSuggestedNews.this).send(this, ApiConstants.METHOD_EXECUTE, params2);

            // The timer starts right after sending, whatever the response, so the next fetch is
            // scheduled even if this one fails.
            startTimer(accountId);
        }

        @Override
        public void onSuccess(JSONObject object) {
            // The parsed list is merged under the account id held in the groupId field.
            mergeSuggestedPosts(groupId, SuggestedPosts.parse(object));
        }

        /**
         * Errors are ignored; the already started timer will trigger the next fetch.
         */
        @Override
        public void onError(JSONObject object, int code, String message, String url) {
        }

    }

    /**
     * Adds to suggestedPosts only posts newer than the newest stored post from the same owner, and
     * refreshes the notice if anything was added.
     */
    private void mergeSuggestedPosts(String accountId, ArrayList<HashMap<String, String>> lastSuggestedPosts) {
        Log.d("myL", "\u043a\u043e\u043b-\u0432\u043e \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u043d\u044b\u0445 \u043f\u043e\u0441\u0442\u043e\u0432 " + lastSuggestedPosts.size());

        boolean needUpDateNotice = false;

        // ситуация 1: посты уже есть
        if (suggestedPosts.size() > 0) {

            // сравниваем полученные посты
            int maxDateUploaded; // последняя дата заливки

            // проверяем с конца списка
            for (int i = lastSuggestedPosts.size() - 1; i > -1; i--) {
                String
                        ownerId = lastSuggestedPosts.get(i).get(Posts.OWNER_ID);
                int
                        dateUploaded = Integer.parseInt(lastSuggestedPosts.get(i).get(Posts.DATE));
                // Reset for each incoming post; it ends up holding the newest stored date from the
                // same owner, or 0 if that owner has none.
                maxDateUploaded = 0;

                // проверяем каждый пост в массиве
                for (int j = suggestedPosts.size() - 1; j > -1; j--) {
                    String
                            ownerIdOld = suggestedPosts.get(j).get(Posts.OWNER_ID);
                    int
                            dateUploadedOld = Integer.parseInt(suggestedPosts.get(j).get(Posts.DATE));

                    // Example: stored posts from owner -42 dated 100 and 150 give a maximum of
                    // 150; an incoming post from -42 dated 160 is added at index 0, one dated 150
                    // is not. Added posts join the list at once, so later incoming posts in the
                    // same loop are compared against them too.
                    if (ownerId.equals(ownerIdOld) && dateUploadedOld > maxDateUploaded) { // это наш пост и он залит позже предыдущего поста
                        maxDateUploaded = dateUploadedOld;
                    }
                }

                // если дата залитого поста больше, чем самая большая дата в нашем массиве
                if (dateUploaded > maxDateUploaded) {
                    Log.d("myL", "\u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0435\u043c \u043f\u043e\u0441\u0442 \u0432 \u043c\u0430\u0441\u0441\u0438\u0432");
                    // то добавляем пост в начало массива
                    suggestedPosts.add(0, lastSuggestedPosts.get(i));
                    // A single added post is enough to refresh the notice once after the loop.
                    needUpDateNotice = true;
                }
            }

        }
        // ситуация 2: постов ещё нет, но есть уже результаты запроса
        else {
            Log.d("myL", "\u043f\u043e\u0441\u0442\u043e\u0432 \u0435\u0449\u0435 \u043d\u0435\u0442, \u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0435\u043c \u0432\u0441\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u044b\u0435 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u043a\u0438 \u0432 \u043c\u0430\u0441\u0441\u0438\u0432");
            // With an empty list the whole result is taken as is, in the order parse returned it.
            suggestedPosts.addAll(lastSuggestedPosts);
            needUpDateNotice = true;
        }

        // если были обновления, обновить само оповещение
        if (needUpDateNotice) {
            // Passes true for idxBefore, unlike the receiver and dismiss paths, which pass false.
            updateNotice(accountId, true);
        }
    }

    // останавливает таймеры аккаунтов без включенных групп, а если таких групп нет совсем - и сам сервис
    private void stopIfIdle() {

        // Same account and group walk as onStartCommand, but here it also cancels timers of
        // accounts that no longer have any enabled group.
        SharedPreferences
                prefs = getSharedPreferences(VKGrabber.PREFS_NAME, MODE_PRIVATE);

        Set<String>
                accountIds,
                groupIds;
        boolean
                noAnyGroups = true,
                goBreak;

        accountIds = AccountUtils.getAccountIds(ServiceGetSuggestedNews.this);
        for (String accountId : accountIds) { // аккаунты
            groupIds = prefs.getStringSet(AdmGroups.KEY_PREFIX_IDS + accountId, new HashSet<String>()); // группы в аккаунте
            goBreak = false;
            for (String groupId : groupIds) {
                SharedPreferences prefsNotice = getSharedPreferences(Notice.GROUP_PREFS_PREFIX + accountId + "_" + groupId, MODE_PRIVATE);
                if (prefsNotice.getBoolean(NoticeSettings.ENABLED, false)) {
                    goBreak = true;
                    noAnyGroups = false;
                    break;
                }
            }
            // An account keeps its timer only if one of its groups is still enabled; otherwise its
            // timer is cancelled and its key removed so a later start can create a new loader.
            if (timers.containsKey(accountId) && !goBreak) {
                timers.get(accountId).cancel();
                timers.remove(accountId);
            }
        }

        if (noAnyGroups) {
            stopSelf();
        }
    }

    // таймер повторного запроса предложенных постов
    private void startTimer(String accountId) {
        // Runs 180000 ms in total with a tick every 30000 ms; ticks publish delayed posts and the
        // finish starts the next fetch.
        timers.put(accountId, new NoticeTimer(180000, 30000, accountId));
        timers.get(accountId).start();
    }

    // публикует посты, у которых истекла заданная задержка публикации
    private void publishDelayedPosts(String accountId) {

        String
                groupId;
        int
                postTime,
                delay;

        for (int i = 0; i < suggestedPosts.size(); i++) {

            groupId = suggestedPosts.get(i).get(SuggestedPosts.GROUP_ID);
            postTime = Integer.parseInt(suggestedPosts.get(i).get(SuggestedPosts.DATE));
            SharedPreferences prefs = getSharedPreferences(Notice.GROUP_PREFS_PREFIX + accountId + "_" + groupId, 0);
            // The stored delay is in minutes and converted to seconds; 0, the default, turns
            // delayed publishing off for that group.
            delay = prefs.getInt(NoticeSettings.PUBLISH_DELAY, 0) * 60;

            // Example: a post dated 1000 with a 5 minute delay (300 s) is published once the
            // current Unix time in seconds exceeds 1300, and only while its published flag is
            // still "0".
            if (delay > 0
                    && suggestedPosts.get(i).get(SuggestedPosts.PUBLISHED).equals("0")
                    && ((postTime + delay) < new Date().getTime() / 1000)) {

                // The index is passed so the publisher can update that exact entry when its
                // request succeeds.
                new PostPublisher(accountId, i);
            }
        }
    }

    /**
     * Publishes one suggested post through the API and marks its list entry as published on
     * success.
     */
    private class PostPublisher implements ApiRequest.ApiCallback {

        private String
                groupId;
        private int
                idx;

        PostPublisher(String accountId, int id) {

            // As in the loader, the groupId field holds the account id, later used to refresh the
            // notice.
            this.groupId = accountId;
            // Position of the post in suggestedPosts when the request was sent; onSuccess writes
            // back to this same position.
            this.idx = id;

            String
                    ownerId = suggestedPosts.get(id).get(SuggestedPosts.GROUP_ID),
                    postId = suggestedPosts.get(id).get(SuggestedPosts.POST_ID);

            SharedPreferences
                    prefs = getSharedPreferences(Notice.GROUP_PREFS_PREFIX + accountId + "_" + ownerId, 0);

            // параметры публикации
            HashMap<String, String> params = new HashMap<String, String>();
            // Community walls use negative owner ids, so the stored group id gets a minus sign.
            params.put(WallPost.OWNER_ID, "-" + ownerId);
            // Whether to sign the post comes from the group's notice settings, sent as "1" or "0".
            params.put(WallPost.SIGNED, prefs.getBoolean(NoticeSettings.SIGNED, false) ? "1" : "0");
            params.put(WallPost.POST_ID, postId);
            params.put(WallPost.ACCESS_TOKEN, AccountUtils.getAccessToken(ServiceGetSuggestedNews.this, accountId));

            new ApiRequest(ServiceGetSuggestedNews.this).send(this, WallPost.METHOD, params);
        }

        @Override
        public void onSuccess(JSONObject response) {
            // отметить как опубликованный и присвоить ему новый ID
            try {
                // If the response lacks response.post_id a JSONException is swallowed and the
                // entry stays unpublished, so a later tick tries again.
                String newPostId = response.getJSONObject("response").getString("post_id");
                suggestedPosts.get(idx).put(SuggestedPosts.POST_ID, newPostId);
                suggestedPosts.get(idx).put(SuggestedPosts.PUBLISHED, "1");

                // стереть его из оповещения
                if (idx == 0) {
                    // Only the first post is shown by the notice, so only its publication needs a
                    // refresh.
                    updateNotice(groupId, false);
                }

            } catch (JSONException e1) {
            }
        }

        @Override
        public void onError(JSONObject response, int code, String message, String url) {
        }

    }

    /**
     * Cancels every account's timer, turns off the notice option for all groups of those accounts,
     * then stops the service.
     */
    public void stopAllTimers() {

        SharedPreferences
                prefs = getSharedPreferences(VKGrabber.PREFS_NAME, 0),
                prefsNotice;
        Set<String> groupIds;

        for (String aId : timers.keySet()) {

            timers.get(aId).cancel();
            // The value is set to null instead of removing the key because removing from the map
            // while iterating its keySet would throw ConcurrentModificationException.
            timers.put(aId, null);

            // получить идентификаторы всех групп, а также у всех уже выключить оповещение
            groupIds = prefs.getStringSet(AdmGroups.KEY_PREFIX_IDS + aId, new HashSet<String>()); // группы в аккаунте
            for (String groupId : groupIds) {
                prefsNotice = getSharedPreferences(Notice.GROUP_PREFS_PREFIX + aId + "_" + groupId, MODE_PRIVATE);
                prefsNotice.edit().putBoolean(NoticeSettings.ENABLED, false).apply();
            }
        }

        stopSelf();
    }

    /**
     * Drives the periodic cycle for one account; the groupId field holds the account id.
     */
    private class NoticeTimer extends CountDownTimer {

        private String
                groupId;

        public NoticeTimer(long duration, long interval, String accountId) {
            super(duration, interval);
            groupId = accountId;
        }

        @Override
        public void onFinish() {
            // Creates a new loader, which sends a fresh request and starts a new timer, so the
            // fetch cycle repeats every 3 minutes.
            new SuggestedPostsLoader(groupId);
        }

        @Override
        public void onTick(long duration) {
            // публикация отложенных постов
            publishDelayedPosts(groupId);
        }
    }

    /**
     * Forgets the stored notice data, drops the first post of suggestedPosts and rebuilds the
     * notice for the account.
     */
    public void dismissNotice(String accountId) {
        // удаляем данные оповещения из настроек
        SharedPreferences
                prefs = getSharedPreferences(Notice.NOTICE_PREFS, 0);
        SharedPreferences.Editor
                editor = prefs.edit();
        // Removes the account, group, user and post ids saved for the current notice in the shared
        // notice preferences.
        editor.remove(NOTICE_ACCOUNT_ID_KEY);
        editor.remove(NOTICE_GROUP_ID_KEY);
        editor.remove(NOTICE_USER_ID_KEY);
        editor.remove(NOTICE_POST_ID_KEY);
        editor.apply();

        // удаляем первый пост
        suggestedPosts.remove(0);

        // обновляем оповещение
        updateNotice(accountId, false);
    }

    /**
     * Delegates to SuggestedNewsNotice.update; idxBefore is true only when called after new posts
     * were merged.
     */
    public void updateNotice(String accountId, boolean idxBefore) {
        Log.d("myL", "\u043e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
        SuggestedNewsNotice.update(ServiceGetSuggestedNews.this, accountId, idxBefore);
    }

    @Override
    public void onDestroy() {
        Log.d("myL", "ServiceGetSuggestedNews onDestroy");
        // Releases the wake lock taken in onCreate and unregisters the receiver registered there.
        wakeLock.release();
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }
}
