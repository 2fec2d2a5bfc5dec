/*
 * Foreground service that keeps the CPU awake and runs a ScheduleCheckTask from a java.util.Timer,
 * at once and then every 60 seconds. checkSchedule compares the current day, hour and minute with
 * one schedule map. It starts a PostPayload either at a set day and time or on a repeating
 * interval inside a daily window. onCreate acquires the wake lock, builds the ongoing notification
 * and calls startForeground before it starts the timer. onDestroy cancels the timer and then
 * releases the lock, so both exist only while the service does.
 */
package com.vk.vkgrabber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceScheduler extends Service {

    /**
     * Foreground notification id taken from the class's hash code, so it is the same for every
     * startForeground call in one process.
     */
    private int notificationId = ServiceScheduler.class.hashCode();
    AppClass app;
    private Timer timer;
    /**
     * Built when the field is initialised, before onCreate runs; it is only scheduled once
     * onCreate has created the timer.
     */
    private TimerTask timerTask = new ScheduleCheckTask(this);
    private PowerManager.WakeLock wakeLock;

    // проверяем расписание и запускаем задачу в нужное время
    void checkSchedule(String userId, String groupId, HashMap map) {
        // The unit and minutes-per-hour values come from app.parseSignatureDigit, so every time
        // calculation below depends on what it returns for these arguments.
        int periodUnit = app.parseSignatureDigit(221, 223);
        int minutesPerHour = app.parseSignatureDigit(205, 207);
        // A day counts as enabled only when its flag is exactly the string "1"; if today's key is
        // missing, the equals call below throws NullPointerException.
        String dayMon = (String) map.get("dayMon");
        String dayTue = (String) map.get("dayTue");
        String dayWed = (String) map.get("dayWed");
        String dayThu = (String) map.get("dayThu");
        String dayFri = (String) map.get("dayFri");
        String daySat = (String) map.get("daySat");
        String daySun = (String) map.get("daySun");
        // timeHour, timeMinute and timeInterval must be decimal strings; a missing or non-numeric
        // value makes Integer.parseInt throw NumberFormatException, and nothing is posted on that
        // call.
        int timeHour = Integer.parseInt((String) map.get("timeHour"));
        int timeMinute = Integer.parseInt((String) map.get("timeMinute"));
        int timeInterval = Integer.parseInt((String) map.get("timeInterval"));
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        // Minutes since midnight. Both the interval modulus and the window bounds below are
        // compared against this single number.
        int minuteOfDay = currentHour * minutesPerHour + currentMinute;

        // запуск в заданный день и время
        if ((dayOfWeek == 1 && daySun.equals("1") || dayOfWeek == 2 && dayMon.equals("1") || dayOfWeek == 3 && dayTue.equals("1")
                || dayOfWeek == 4 && dayWed.equals("1") || dayOfWeek == 5 && dayThu.equals("1") || dayOfWeek == 6 && dayFri.equals("1")
                || dayOfWeek == 7 && daySat.equals("1")) && timeHour == currentHour && timeMinute == currentMinute) {
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is why 1 pairs
            // with daySun above. Only the hour and minute are compared, so every call made during
            // the matching minute posts again. The last argument is false here and true in the
            // interval branch.
            new PostPayload(this, userId, groupId, map, false);
        }

        // запуск с интервалом в заданном промежутке
        if (timeInterval > 0) {
            // timePeriodFrom and timePeriodTo are slot indexes of periodUnit minutes each. With
            // from index f and to index t, the window starts at minute f*periodUnit and ends at
            // (t+1)*periodUnit; the extra unit keeps the last slot inside. Splitting into hour and
            // minute and recombining in the test below gives back those same minute counts.
            int fromHour = Integer.parseInt((String) map.get("timePeriodFrom")) * periodUnit / minutesPerHour;
            int fromMinute = Integer.parseInt((String) map.get("timePeriodFrom")) * periodUnit % minutesPerHour;
            int toHour = (Integer.parseInt((String) map.get("timePeriodTo")) * periodUnit + periodUnit) / minutesPerHour;
            int toMinute = (Integer.parseInt((String) map.get("timePeriodTo")) * periodUnit + periodUnit) % minutesPerHour;
            // Fires when the next minute of the day is a multiple of timeInterval*periodUnit and
            // the current minute lies inside the window, with both bounds inclusive.
            if ((minuteOfDay + 1) % (timeInterval * periodUnit) == 0
                    && (minuteOfDay >= fromHour * minutesPerHour + fromMinute && minuteOfDay <= toHour * minutesPerHour + toMinute)) {
                new PostPayload(this, userId, groupId, map, true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        // включаем CPU
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off while the timer fires; it
        // is released only in onDestroy.
        if (powerManager != null) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServiceScheduler.class.getName());
        wakeLock.acquire();

        app = (AppClass) getApplication();

        // строим уведомление
        Notification.Builder builder;
        // Notification channels exist from API 26, where the two-argument Builder needs a
        // registered channel id; older versions use the builder without a channel. Using the class
        // name as the id means every onCreate registers the same channel.
        if (Build.VERSION.SDK_INT > 25) {
            String channelId = ServiceScheduler.class.getName();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, ServiceScheduler.class.getSimpleName(), NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, channelId);
        } else builder = new Notification.Builder(this);

        Notification notification = builder
                .setSmallIcon(R.drawable.ic_scheduler)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic))
                .setContentTitle(getResources().getString(R.string.schedulerNoticeTitle))
                .setContentText(getResources().getText(R.string.schedulerNoticeText))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VKGrabber.class), PendingIntent.FLAG_CANCEL_CURRENT))
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        // уведомляем о работе сервиса в фоновом режиме
        // стартуем планировщик
        startForeground(notificationId, notification);
        timer = new Timer();
        // Delay 0 and period 60000 ms: the task runs at once and then about once a minute.
        // Timer.schedule uses fixed-delay timing, so a slow run pushes later runs back.
        timer.schedule(timerTask, 0, 60000L);
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops further scheduled runs before the CPU is allowed to sleep.
        timer.cancel();
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and starts a new timer.
        return START_STICKY;
    }

    /**
     * Empty override: removing the app's task from recents does nothing here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }
}
