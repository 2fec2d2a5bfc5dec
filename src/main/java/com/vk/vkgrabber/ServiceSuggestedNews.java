/*
 * Foreground service that watches suggested posts for every account and, for each new one, either
 * auto-publishes it or shows a notification. onStartCommand scans the stored group settings and
 * stops the service when no group has suggested-post notices turned on; otherwise it starts one
 * SuggestedNewsLoader per account through checkAllSources. onCreate holds a partial wake lock,
 * posts a low-priority ongoing notification, registers a broadcast receiver and starts a
 * CountDownTimer, and onDestroy undoes each of these. handleSuggestedPosts keeps a per-group
 * high-water post id so that each post is handled once.
 */
package com.vk.vkgrabber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ServiceSuggestedNews extends Service {

    public static String actionKey = "action";
    public static String abortKey = "abort";

    public int fallbackId = 1;
    public int notificationId = ServiceSuggestedNews.class.hashCode();
    /**
     * Key, inside each group's own prefs file, of the highest post id already handled. When it is
     * absent the value is 0, so on first run every post with a positive id counts as new.
     */
    static String postIdLastKey = "postIdLast";
    SharedPreferences prefs;
    /**
     * Counts down 600000 ms (ten minutes) with a tick every 30000 ms; it is created with the field
     * but only started at the end of onCreate.
     */
    private CountDownTimer countDownTimer = new NewsRefreshTimer(this, 600000, 30000);
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver receiver = new StopServiceReceiver(this);

    // обрабатываем новые предложенные посты: публикуем или уведомляем
    void handleSuggestedPosts(String userId, ArrayList posts) {
        // Walks the list from the end. If newer posts sit nearer the start, older ones are handled
        // first and each raises postIdLast in turn. With a stored 100 and ids 103, 102, 101, the
        // order is 101, 102, 103 and all three are handled; walking forward would store 103 first
        // and skip the other two.
        for (int index = posts.size() - 1; index >= 0; index--) {
            String groupId = (String) ((HashMap) posts.get(index)).get(SearchResultParser.groupId);
            String postId = (String) ((HashMap) posts.get(index)).get(SearchResultParser.postId);
            // Settings and the high-water id are kept per group, in a prefs file named
            // Notice.prefKeyPrefix plus the group id.
            SharedPreferences groupPrefs = getSharedPreferences(Notice.prefKeyPrefix + groupId, MODE_PRIVATE);
            SharedPreferences.Editor editor = groupPrefs.edit();
            // Post ids are compared as integers; a non-numeric id throws NumberFormatException,
            // which ends the loop for the remaining posts.
            if (groupPrefs.getInt(postIdLastKey, 0) < Integer.parseInt(postId)) {
                // The new id is stored before the post is acted on, so a failure later in this
                // branch does not lead to the same post being handled again.
                editor.putInt(postIdLastKey, Integer.parseInt(postId)).apply();
                // When auto-posting is on for the group, the post map is marked autoPost "1" and
                // sent to SuggestedPostRequest with option "1" or "0" from the signers setting;
                // otherwise a notification is shown for it.
                if (groupPrefs.getBoolean(Notice.suggestedAutoPostKey, false)) {
                    ((HashMap) posts.get(index)).put(SearchResultParser.autoPost, "1");
                    String option = groupPrefs.getBoolean(Notice.suggestedAutoPostSignersKey, false) ? "1" : "0";
                    new SuggestedPostRequest(this, userId, (HashMap) posts.get(index), option);
                } else {
                    SuggestedNotices.showNotification(this, (HashMap) posts.get(index), userId);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // включаем CPU
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServiceSuggestedNews.class.getName());
        // Acquired here and released in onDestroy, so the CPU stays on for as long as the service
        // exists.
        wakeLock.acquire();

        // строим уведомление
        Notification.Builder builder = createNotificationBuilder();
        Notification notification = builder
                .setSmallIcon(R.drawable.notice_suggested_news)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
                .setContentTitle(getResources().getString(R.string.tv_noticeSuggested))
                .setContentText(getResources().getText(R.string.tv_noticeSuggestedMessage))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT))
                .setPriority(Notification.PRIORITY_MIN)
                .build();

        // уведомляем о работе сервиса в фоновом режиме
        // включаем проверку
        startForeground(notificationId, notification);
        // Account prefs are loaded here because onStartCommand, which Android calls after
        // onCreate, reads group ids from them.
        prefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
        // регистрируем приемник для остановки сервиса
        registerReceiver(receiver, new IntentFilter(ServiceSuggestedNews.class.getName()), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        countDownTimer.start();
    }

    // строим уведомление
    public final Notification.Builder createNotificationBuilder() {
        Notification.Builder builder;
        // On API 26 and later the channel, created under the class name with LOW importance,
        // decides how the notification appears; the PRIORITY_MIN set by the caller applies on
        // older versions.
        if (Build.VERSION.SDK_INT > 25) {
            String channelId = ServiceSuggestedNews.class.getName();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, ServiceSuggestedNews.class.getSimpleName(), NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, channelId);
        } else builder = new Notification.Builder(this);
        return builder;
    }

    // запускаем обновление в каждом аккаунте
    final void checkAllSources() {
        Set<String> accounts = AccountPrefs.getAccountIds(this);
        // Starts one loader per stored account; nothing here waits for them to finish.
        for (String userId : accounts) new SuggestedNewsLoader(this, userId);
    }

    @Override
    public void onDestroy() {
        // выключаем CPU
        wakeLock.release();
        //выключаем приёмник
        unregisterReceiver(receiver);
        //выключаем проверку
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stop stays true only if no group in any account has suggested-post notices turned
        // on.
        boolean stop = true;
        // With no stored accounts, or no groups in any of them, both loops do nothing and the
        // service stops itself.
        Set<String> accounts = AccountPrefs.getAccountIds(this);

        accountCycle:
        for (String userId : accounts) {
            // Group ids for each account are read from the account prefs under
            // GroupsAdminFragment.groupIdsKeyPrefix plus the user id; the empty default set covers
            // accounts that have none stored.
            Set<String> groups = prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + userId, new HashSet<String>());

            for (String groupId : groups) {
                // This local prefs shadows the field of the same name and reads the group's own
                // settings file.
                SharedPreferences prefs = getSharedPreferences(Notice.prefKeyPrefix + groupId, MODE_PRIVATE);
                if (prefs.getBoolean(Notice.suggestedNoticeKey, false)) {
                    stop = false;
                    // The labelled break leaves both loops at the first enabled group, because one
                    // is enough to keep the service running.
                    break accountCycle;
                }
            }

        }

        // Each start command that finds an enabled group triggers an immediate check of all
        // accounts.
        if (stop) stopSelf(); else checkAllSources();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }
}
