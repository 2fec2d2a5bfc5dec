package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.api.AccountPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Auto-postponing for a group, its service, the local stack of posts and the service that sends them. */
@RunWith(RobolectricTestRunner.class)
public class PostponedTest {

    private static final String GROUP = "170002";
    private static final String FEED = "Выпечка";
    private static final String FEED_POST = "Рецепт пышных булочек с корицей."; // the one post of group 170006

    @Test
    public void setsAutoPostponingForAGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String userId = VkHost.signIn(app);
        addFeed(app, userId);

        ManagerPostponed screen = openManager();
        pickFeed(screen);
        assertEquals(FEED, text(screen, R.id.tv_managerPostponedFeedsName));
        assertEquals("Источников: 1", text(screen, R.id.tv_managerPostponedFeedsSourcesCount));
        addTime(screen, R.id.ll_managerPostponedDayMon, "9", "30");
        assertEquals("Постов: 1", text(screen, R.id.tv_managerPostponedDayMonPosts));
        ((EditText) screen.findViewById(R.id.et_managerPostponedSignEnd)).setText("#выпечка");

        screen.findViewById(R.id.iv_managerPostponedBack).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        ManagerPostponed again = openManager();
        assertEquals(FEED, text(again, R.id.tv_managerPostponedFeedsName));
        assertEquals("Источников: 1", text(again, R.id.tv_managerPostponedFeedsSourcesCount));
        assertEquals("Постов: 1", text(again, R.id.tv_managerPostponedDayMonPosts));
        assertEquals("Постов: 0", text(again, R.id.tv_managerPostponedDayTuePosts));
        assertEquals("#выпечка", text(again, R.id.et_managerPostponedSignEnd));
        again.findViewById(R.id.ll_managerPostponedDayMon).performClick();
        RecyclerView times = (RecyclerView) latestDialog().findViewById(R.id.rv_managerPostponedDialogDaySetTime);
        layout(times);
        assertEquals("09:30", ((TextView) times.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_managerPostponedDialogDaySetTime)).getText().toString());
    }

    @Test
    public void serviceFillsTheGroupsPostponedSlotsFromItsFeeds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String userId = VkHost.signIn(app);
        addFeed(app, userId);
        app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit()
                .putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + userId, new HashSet<>(Arrays.asList(GROUP))).commit();

        ManagerPostponed screen = openManager();
        pickFeed(screen);
        addTime(screen, tomorrowsDayRow(), "10", "15");
        ((EditText) screen.findViewById(R.id.et_managerPostponedSignStart)).setText("Из ленты:");
        screen.findViewById(R.id.tv_managerPostponedStart).performClick();
        assertEquals("Остановить", text(screen, R.id.tv_managerPostponedStart));
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(ServiceManagerPostponed.class.getName(), started.getComponent().getClassName());
        // Started and saved: Back leaves without asking.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        ServiceController<ServiceManagerPostponed> service = Robolectric.buildService(ServiceManagerPostponed.class, started).create().startCommand(0, 1);
        pump(Duration.ofSeconds(5));
        String posted = "Из ленты:\n" + FEED_POST;
        assertEquals(1, countOnWall(app, "-" + GROUP, posted));

        // The next round finds the feed's post already taken: nothing goes twice.
        pump(Duration.ofMinutes(61));
        assertEquals(1, countOnWall(app, "-" + GROUP, posted));

        // Stop on the screen: the service drops the task and stops.
        ManagerPostponed again = openManager();
        assertEquals("Остановить", text(again, R.id.tv_managerPostponedStart));
        again.findViewById(R.id.tv_managerPostponedStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Запустить", text(again, R.id.tv_managerPostponedStart));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stackShowsWaitingPostsRemovesOneAndClears() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String userId = VkHost.signIn(app);
        long now = System.currentTimeMillis() / 1000;
        AccountStore store = new AccountStore(app);
        store.addPost(userId, GROUP, "170001", "9", "Первый в стеке", String.valueOf(now + 3600));
        store.addPost(userId, GROUP, "170004", "3", "Второй в стеке", String.valueOf(now + 7200));

        PostponedStack stack = Robolectric.buildActivity(PostponedStack.class, new Intent()
                .putExtra(AccountPrefs.ACCOUNT_ID_KEY, userId).putExtra(GroupsAdminFragment.groupIdKey, GROUP)).setup().get();
        waitForApp();
        RecyclerView list = stack.findViewById(R.id.rv_postponedStack);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Стек отложенных: 2", text(stack, R.id.tv_postponedStackTitle));
        layout(list);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Первый в стеке", ((TextView) first.findViewById(R.id.tv_postText)).getText().toString());
        assertEquals("Публикация: " + android.support.a.a.a(now + 3600),
                ((TextView) first.findViewById(R.id.tv_postPostponedTime)).getText().toString());

        first.findViewById(R.id.tv_postRemove).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Стек отложенных: 1", text(stack, R.id.tv_postponedStackTitle));
        ArrayList left = store.getPosts(userId, GROUP);
        assertEquals(1, left.size());
        assertEquals("Второй в стеке", ((HashMap) left.get(0)).get("postText"));

        stack.findViewById(R.id.iv_postponedStackClear).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, stack.findViewById(R.id.iv_postponedStackClear).getVisibility());
        assertEquals("Стек отложенных: 0", text(stack, R.id.tv_postponedStackTitle));
        assertTrue(store.getPosts(userId, GROUP).isEmpty());
    }

    @Test
    public void servicePostponedSendsTheStackedPostsWhenDue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String userId = VkHost.signIn(app);
        long now = System.currentTimeMillis() / 1000;
        long due = Math.min(now + 600, startOfTomorrow() - 1);
        long later = startOfTomorrow() + 86400;
        AccountStore store = new AccountStore(app);
        store.addPost(userId, GROUP, "170006", "1", "Булочки к чаю", String.valueOf(due));
        store.addPost(userId, GROUP, "170004", "3", "Еда из лаборатории", String.valueOf(later));

        ServiceController<ServicePostponed> service = Robolectric.buildService(ServicePostponed.class).create().startCommand(0, 1);
        pump(Duration.ofMinutes(29));
        assertEquals(0, countOnWall(app, "-" + GROUP, "Булочки к чаю"));
        pump(Duration.ofMinutes(2));

        JSONObject sent = findOnWall(app, "-" + GROUP, "Булочки к чаю");
        assertTrue(sent != null);
        if (due > System.currentTimeMillis() / 1000) {
            assertEquals(due, sent.getLong("date"));
        }
        ArrayList left = store.getPosts(userId, GROUP);
        assertEquals(1, left.size());
        assertEquals("Еда из лаборатории", ((HashMap) left.get(0)).get("postText"));
        assertEquals(0, countOnWall(app, "-" + GROUP, "Еда из лаборатории"));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusesBadTimesAndStartWithoutFeedOrTimes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String userId = VkHost.signIn(app);
        addFeed(app, userId);
        ManagerPostponed screen = openManager();

        // No feed and no times yet: Start refuses.
        screen.findViewById(R.id.tv_managerPostponedStart).performClick();
        assertEquals("Выберите ленту и добавьте время публикаций", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedService());
        assertEquals("Запустить", text(screen, R.id.tv_managerPostponedStart));

        // An hour past 23 is refused; the same time twice is kept once; a long press removes one.
        addTime(screen, R.id.ll_managerPostponedDayFri, "25", "00");
        assertEquals("Неверное время", ShadowToast.getTextOfLatestToast());
        assertEquals("Постов: 0", text(screen, R.id.tv_managerPostponedDayFriPosts));
        addTime(screen, R.id.ll_managerPostponedDayFri, "18", "00");
        addTime(screen, R.id.ll_managerPostponedDayFri, "8", "5");
        addTime(screen, R.id.ll_managerPostponedDayFri, "18", "00");
        assertEquals("Постов: 2", text(screen, R.id.tv_managerPostponedDayFriPosts));
        screen.findViewById(R.id.ll_managerPostponedDayFri).performClick();
        RecyclerView times = (RecyclerView) latestDialog().findViewById(R.id.rv_managerPostponedDialogDaySetTime);
        layout(times);
        TextView firstTime = times.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_managerPostponedDialogDaySetTime);
        assertEquals("08:05", firstTime.getText().toString());
        firstTime.performLongClick();
        assertEquals("Постов: 1", text(screen, R.id.tv_managerPostponedDayFriPosts));

        // Times but no feed: still refused.
        ShadowToast.reset();
        screen.findViewById(R.id.tv_managerPostponedStart).performClick();
        assertEquals("Выберите ленту и добавьте время публикаций", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedService());

        // With nothing on the stack the sending service stops at once.
        ServiceController<ServicePostponed> idle = Robolectric.buildService(ServicePostponed.class).create().startCommand(0, 1);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A feed of the user's (group 170006). Also marks the manager's help as once opened: until then its help
     * icon pulses for ever (anim_help, an infinite alpha in a set), which Robolectric's looper can't idle past.
     */
    private static void addFeed(Application app, String userId) {
        app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit().putBoolean("managerPostponedHelp", true).commit();
        app.getSharedPreferences(FeedsFragment.feedsPrefix + userId, 0).edit()
                .putStringSet(FeedsFragment.feedsKey, new HashSet<>(Arrays.asList(FEED)))
                .putStringSet(FEED, new HashSet<>(Arrays.asList("170006"))).commit();
    }

    private static ManagerPostponed openManager() {
        // The manager is reached from the main screen, which hands the app to this field as it starts.
        android.support.a.a.a = (AppClass) RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(ManagerPostponed.class, new Intent().putExtra(GroupsAdminFragment.groupIdKey, GROUP)).setup().get();
    }

    private static void pickFeed(ManagerPostponed screen) {
        screen.findViewById(R.id.ll_managerPostponedLentaInfo).performClick();
        RecyclerView feeds = (RecyclerView) latestDialog().findViewById(R.id.rv_managerPostponedDialogLents);
        layout(feeds);
        feeds.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_managerPostponedDialogFeedsItem).performClick();
    }

    /** Opens a day's dialog, types the hour and minute and taps Add. */
    private static void addTime(ManagerPostponed screen, int dayRow, String hour, String minute) {
        screen.findViewById(dayRow).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_managerPostponedDialogDaySetTimeHour)).setText(hour);
        ((EditText) dialog.findViewById(R.id.et_managerPostponedDialogDaySetTimeMinute)).setText(minute);
        dialog.findViewById(R.id.iv_managerPostponedDialogDaySetTimeAdd).performClick();
        dialog.dismiss();
    }

    private static int tomorrowsDayRow() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        switch (tomorrow.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return R.id.ll_managerPostponedDayMon;
            case Calendar.TUESDAY: return R.id.ll_managerPostponedDayTue;
            case Calendar.WEDNESDAY: return R.id.ll_managerPostponedDayWeb;
            case Calendar.THURSDAY: return R.id.ll_managerPostponedDayThu;
            case Calendar.FRIDAY: return R.id.ll_managerPostponedDayFri;
            case Calendar.SATURDAY: return R.id.ll_managerPostponedDaySat;
            default: return R.id.ll_managerPostponedDaySun;
        }
    }

    private static long startOfTomorrow() {
        Calendar day = Calendar.getInstance();
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        return day.getTimeInMillis() / 1000;
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
    }

    /** Lets the app's timers run for the given time, waiting for each request they send. */
    private static void pump(Duration time) throws InterruptedException {
        waitForApp();
        for (long s = 0; s < time.getSeconds(); s += 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(30, time.getSeconds() - s)));
            waitForApp();
        }
    }

    /**
     * VkHost.settle, until no request is left: a request sent from a callback may not show as active in the
     * pool at once, so this waits a moment after each settle and goes on while any task started or ran.
     */
    private static void waitForApp() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done;
        do {
            done = pool.getCompletedTaskCount();
            VkHost.settle();
            Thread.sleep(100);
        } while (pool.getCompletedTaskCount() != done || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
    }

    /**
     * A post with this text on the owner's wall, postponed or published, as VK shows it. Both lists: the slot
     * times the manager's service computes hang on the signing certificate, and with the test one they may lie
     * in the past, where VK publishes at once.
     */
    private static JSONObject findOnWall(Application app, String owner, String text) throws Exception {
        for (String filter : new String[]{"postponed", "all"}) {
            JSONArray items = VkHost.api(app, "wall.get", "owner_id=" + owner + "&filter=" + filter + "&count=100")
                    .getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).optString("text").equals(text)) {
                    return items.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** How many posts with this text the owner's wall holds, postponed and published. */
    private static int countOnWall(Application app, String owner, String text) throws Exception {
        int count = 0;
        for (String filter : new String[]{"postponed", "all"}) {
            JSONArray items = VkHost.api(app, "wall.get", "owner_id=" + owner + "&filter=" + filter + "&count=100")
                    .getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).optString("text").equals(text)) {
                    count++;
                }
            }
        }
        return count;
    }
}
