package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.CardView;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing: the publish-time dialog (now, a preset, a custom time; presets saved and cleared) and the post pipeline. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String userId;

    /** Signs in with the admin groups as the groups tab stores them; sets the app field as the main screen does. */
    private void signInWithGroups(String... groupIds) throws Exception {
        userId = VkHost.signIn(app);
        android.support.a.a.a = (AppClass) app;
        SharedPreferences.Editor prefs = app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit();
        for (String id : groupIds) {
            JSONObject group = VkHost.api(app, "groups.getById", "group_id=" + id).getJSONArray("response").getJSONObject(0);
            prefs.putString(GroupsAdminFragment.groupNameKeyPrefix + id, group.getString("name"));
        }
        prefs.putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + userId, new HashSet<>(Arrays.asList(groupIds))).commit();
    }

    /** Opens "create post" with the text typed and every admin group chosen in the selector. */
    private PostCreate writePost(String text) {
        PostCreate create = Robolectric.buildActivity(PostCreate.class,
                new Intent(app, PostCreate.class).putExtra(FeedsFragment.feedsNameKey, "@createPost")).setup().get();
        ((EditText) create.findViewById(R.id.et_postCreateText)).setText(text);
        RecyclerView groups = create.findViewById(R.id.rv_postGroupSelect);
        if (create.findViewById(R.id.ll_postCreateGroupSelect).getVisibility() == View.VISIBLE) {
            layout(groups);
            for (int i = 0; i < groups.getAdapter().getItemCount(); i++) {
                groups.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        return create;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    /** Taps "postponed" and returns the publish-time dialog, laid out so its lists bind. */
    private PostponedPublishDialog openPublishDialog(PostCreate create) {
        create.findViewById(R.id.tv_postCreateSendPostponed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PostponedPublishDialog dialog = (PostponedPublishDialog) create.getFragmentManager()
                .findFragmentByTag(PostponedPublishDialog.class.getName());
        assertTrue(dialog.getDialog().isShowing());
        layout(dialog.getView());
        return dialog;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** Types a date and time into the dialog's fields. */
    private static void typeTime(View root, Calendar time) {
        type(root, R.id.et_postponedDay, String.format(Locale.US, "%02d", time.get(Calendar.DAY_OF_MONTH)));
        type(root, R.id.et_postponedMonth, String.format(Locale.US, "%02d", time.get(Calendar.MONTH) + 1));
        type(root, R.id.et_postponedYear, String.valueOf(time.get(Calendar.YEAR)));
        type(root, R.id.et_postponedHour, String.format(Locale.US, "%02d", time.get(Calendar.HOUR_OF_DAY)));
        type(root, R.id.et_postponedMinute, String.format(Locale.US, "%02d", time.get(Calendar.MINUTE)));
    }

    private static Calendar tomorrowAt(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, 1);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** Lets the one-second timer between groups run and the requests finish. */
    private static void letItSend() throws Exception {
        for (int i = 0; i < 4; i++) {
            VkHost.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        VkHost.settle();
    }

    private JSONObject find(String groupId, String filter, String text) throws Exception {
        JSONArray items = VkHost.api(app, "wall.get", "owner_id=-" + groupId + "&count=100&filter=" + filter)
                .getJSONObject("response").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("text").equals(text)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** Waits for the send to reach VK: the timer between groups, then the requests one after another. */
    private JSONObject awaitPost(String groupId, String filter, String text) throws Exception {
        for (int i = 0; i < 20 && find(groupId, filter, text) == null; i++) {
            VkHost.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return find(groupId, filter, text);
    }

    /**
     * The publish date the dialog hands to the send for a chosen time: the app divides the time by a number it
     * reads from the package's signing certificate (so under a certificate other than the app's own the date is off).
     */
    private static long sentDate(Calendar chosen) {
        return chosen.getTimeInMillis() / android.support.a.a.a.parseSignatureDigit(775, 779);
    }

    /** The post as VK holds it: postponed to the date sent, or out at once when that date has already passed. */
    private void assertLanded(String groupId, String text, long sentDate) throws Exception {
        if (sentDate > System.currentTimeMillis() / 1000 + 60) {
            JSONObject post = awaitPost(groupId, "postponed", text);
            assertNotNull(text, post);
            assertEquals(sentDate, post.getLong("date"));
        } else {
            JSONObject post = awaitPost(groupId, "all", text);
            assertNotNull(text, post);
            assertEquals("post", post.getString("post_type"));
        }
    }

    private static ArrayList<String> times(RecyclerView list) {
        layout(list);
        ArrayList<String> times = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            times.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_dialogPostponedPublishCustomTime)).getText().toString());
        }
        return times;
    }

    private static View setTimeDialogView() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.rv_dialogPostponedPublishSetTime) != null)
                .findFirst().get().findViewById(R.id.rv_dialogPostponedPublishSetTime).getRootView();
    }

    private static void addPreset(View setTime, String hour, String minute) {
        type(setTime, R.id.et_dialogPostponedPublishSetTimeHour, hour);
        type(setTime, R.id.et_dialogPostponedPublishSetTimeMinute, minute);
        setTime.findViewById(R.id.iv_dialogPostponedPublishSetTimeAdd).performClick();
    }

    private static ArrayList<String> presets(View setTime) {
        RecyclerView list = setTime.findViewById(R.id.rv_dialogPostponedPublishSetTime);
        layout(list);
        ArrayList<String> times = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            times.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_dialogPostponedPublishSetTime)).getText().toString());
        }
        return times;
    }

    private static int dayViewId(int calendarDay) {
        switch (calendarDay) {
            case Calendar.MONDAY: return R.id.tv_postponedCustomTimeMon;
            case Calendar.TUESDAY: return R.id.tv_postponedCustomTimeTue;
            case Calendar.WEDNESDAY: return R.id.tv_postponedCustomTimeWeb;
            case Calendar.THURSDAY: return R.id.tv_postponedCustomTimeThu;
            case Calendar.FRIDAY: return R.id.tv_postponedCustomTimeFri;
            case Calendar.SATURDAY: return R.id.tv_postponedCustomTimeSat;
            default: return R.id.tv_postponedCustomTimeSun;
        }
    }

    @Test
    public void publishesAtATypedTimeAndSuggestsTheNextOneByTheInterval() throws Exception {
        signInWithGroups("170003");
        PostponedPublishDialog dialog = openPublishDialog(writePost("Встреча клуба: пейзаж"));
        View root = dialog.getView();

        // No presets: the time is suggested from now, with the interval field shown
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_postponedAutoInterval).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rv_postponedCustomTime).getVisibility());
        Calendar suggested = Calendar.getInstance();
        suggested.add(Calendar.MINUTE, 5);
        assertEquals(String.valueOf(suggested.get(Calendar.YEAR)), text(root, R.id.et_postponedYear));
        assertEquals("000", text(root, R.id.et_postponedInterval));

        Calendar first = tomorrowAt(12, 30);
        typeTime(root, first);
        type(root, R.id.et_postponedInterval, "60");
        root.findViewById(R.id.tv_postponeOk).performClick();
        assertEquals(app.getString(R.string.postSendPostponed), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getDialog());
        letItSend();

        assertLanded("170003", "Встреча клуба: пейзаж", sentDate(first));

        // The next post to this group is offered an interval after the last one
        PostponedPublishDialog next = openPublishDialog(writePost("Встреча клуба: портрет"));
        assertEquals("13", text(next.getView(), R.id.et_postponedHour));
        assertEquals("30", text(next.getView(), R.id.et_postponedMinute));
        assertEquals("060", text(next.getView(), R.id.et_postponedInterval));
        next.getView().findViewById(R.id.tv_postponeOk).performClick();
        letItSend();
        first.add(Calendar.MINUTE, 60);
        assertLanded("170003", "Встреча клуба: портрет", sentDate(first));
    }

    @Test
    public void publishesAtASavedPresetTime() throws Exception {
        signInWithGroups("170001");
        PostponedPublishDialog dialog = openPublishDialog(writePost("Пирог к чаю"));
        View root = dialog.getView();
        Calendar tomorrow = tomorrowAt(12, 0);

        // A preset for tomorrow's weekday, made in the schedule editor
        root.findViewById(dayViewId(tomorrow.get(Calendar.DAY_OF_WEEK))).performClick();
        root.findViewById(R.id.tv_postponedCustomTime).performClick();
        addPreset(setTimeDialogView(), "12", "0");
        assertEquals(Arrays.asList("12:00"), presets(setTimeDialogView()));
        RecyclerView mainTimes = root.findViewById(R.id.rv_postponedCustomTime);
        assertEquals(View.VISIBLE, mainTimes.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.ll_postponedAutoInterval).getVisibility());
        assertEquals(Arrays.asList("12:00"), times(mainTimes));

        // Tomorrow's date, then the preset
        Calendar other = tomorrowAt(7, 45);
        typeTime(root, other);
        mainTimes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_dialogPostponedPublishCustomTime).performClick();
        assertEquals("12", text(root, R.id.et_postponedHour));
        assertEquals("00", text(root, R.id.et_postponedMinute));
        root.findViewById(R.id.tv_postponeOk).performClick();
        letItSend();

        assertLanded("170001", "Пирог к чаю", sentDate(tomorrow));
        // The preset is kept for the group
        HashMap saved = new PublishTimeSaver(app).getTimes(userId, "170001");
        String[] columns = {"sunTimes", "monTimes", "tueTimes", "webTimes", "thuTimes", "friTimes", "satTimes"};
        assertEquals(Arrays.asList("12:00"), saved.get(columns[tomorrow.get(Calendar.DAY_OF_WEEK) - 1]));
    }

    @Test
    public void savesRemovesAndClearsPresets() throws Exception {
        signInWithGroups("170002");
        PostponedPublishDialog dialog = openPublishDialog(writePost("Алтай"));
        View root = dialog.getView();
        String column = new String[]{"sunTimes", "monTimes", "tueTimes", "webTimes", "thuTimes", "friTimes", "satTimes"}
                [Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];

        root.findViewById(R.id.tv_postponedCustomTime).performClick();
        View setTime = setTimeDialogView();
        addPreset(setTime, "18", "40");
        addPreset(setTime, "9", "15");
        addPreset(setTime, "18", "40");
        // Kept sorted, without repeats
        assertEquals(Arrays.asList("09:15", "18:40"), presets(setTime));
        addPreset(setTime, "25", "00");
        assertEquals(app.getString(R.string.dialogPostponedPublishSetTimeErr), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, ((ColorDrawable) setTime.findViewById(R.id.et_dialogPostponedPublishSetTimeHour).getBackground()).getColor());
        assertEquals(Arrays.asList("09:15", "18:40"), new PublishTimeSaver(app).getTimes(userId, "170002").get(column));
        assertEquals(Arrays.asList("09:15", "18:40"), times(root.findViewById(R.id.rv_postponedCustomTime)));

        // A long press takes one off
        RecyclerView list = setTime.findViewById(R.id.rv_dialogPostponedPublishSetTime);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_dialogPostponedPublishSetTime).performLongClick();
        assertEquals(Arrays.asList("18:40"), presets(setTime));
        assertEquals(Arrays.asList("18:40"), new PublishTimeSaver(app).getTimes(userId, "170002").get(column));

        // Clear asks first
        setTime.findViewById(R.id.iv_dialogPostponedPublishSetTimeClear).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<>(), presets(setTime));
        assertEquals(new ArrayList<>(), new PublishTimeSaver(app).getTimes(userId, "170002").get(column));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_postponedAutoInterval).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rv_postponedCustomTime).getVisibility());
    }

    @Test
    public void refusesAWrongDateOrIntervalAndResetsTheGroupsLastTime() throws Exception {
        signInWithGroups("170002");
        PostponedPublishDialog dialog = openPublishDialog(writePost("Казань ночью"));
        View root = dialog.getView();
        SharedPreferences times = app.getSharedPreferences("postponedTime_" + userId, 0);

        type(root, R.id.et_postponedMonth, "13");
        root.findViewById(R.id.tv_postponeOk).performClick();
        assertEquals(app.getString(R.string.postponedPublishInvalidDate), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, ((ColorDrawable) root.findViewById(R.id.et_postponedMonth).getBackground()).getColor());
        assertTrue(dialog.getDialog().isShowing());

        typeTime(root, tomorrowAt(10, 0));
        type(root, R.id.et_postponedInterval, "3");
        root.findViewById(R.id.tv_postponeOk).performClick();
        assertEquals(app.getString(R.string.postponedPublishInvalidDate), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.postponedPublishInvalidAutoInterval)));
        assertFalse(times.contains("date170002"));
        letItSend();
        assertNull(find("170002", "postponed", "Казань ночью"));
        assertNull(find("170002", "all", "Казань ночью"));

        // A valid time is kept for the group; reset forgets it
        type(root, R.id.et_postponedInterval, "120");
        root.findViewById(R.id.tv_postponeOk).performClick();
        letItSend();
        assertEquals(tomorrowAt(10, 0).getTimeInMillis(), times.getLong("date170002", 0));
        PostponedPublishDialog again = openPublishDialog(writePost("Казань днём"));
        assertEquals("12", text(again.getView(), R.id.et_postponedHour));
        again.getView().findViewById(R.id.iv_postponedTimeReset).performClick();
        assertEquals(app.getString(R.string.postponedPublishTimeReset), ShadowToast.getTextOfLatestToast());
        assertFalse(times.contains("date170002"));
        assertFalse(times.contains("interval170002"));
        assertEquals("000", text(again.getView(), R.id.et_postponedInterval));
    }

    @Test
    public void schedulesEachChosenGroupInTurn() throws Exception {
        signInWithGroups("170001", "170002");
        PostponedPublishDialog dialog = openPublishDialog(writePost("Общий анонс"));
        View root = dialog.getView();
        RecyclerView groups = root.findViewById(R.id.rv_postponedGroupSelect);
        layout(groups);
        assertEquals(2, groups.getAdapter().getItemCount());
        // The first group is taken first; a tap picks the other
        CardView second = (CardView) groups.findViewHolderForAdapterPosition(1).itemView;
        second.performClick();
        String secondId = (String) second.getTag();
        assertEquals(dialog.selectedGroup, secondId);
        assertEquals(app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).getString(GroupsAdminFragment.groupNameKeyPrefix + secondId, ""),
                ShadowToast.getTextOfLatestToast());
        String firstId = secondId.equals("170001") ? "170002" : "170001";

        typeTime(root, tomorrowAt(9, 0));
        root.findViewById(R.id.tv_postponeOk).performClick();
        // The dialog stays for the group left
        assertTrue(dialog.getDialog().isShowing());
        layout(groups);
        assertEquals(firstId, dialog.selectedGroup);
        typeTime(root, tomorrowAt(10, 0));
        root.findViewById(R.id.tv_postponeOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog.getDialog());
        letItSend();

        assertLanded(secondId, "Общий анонс", sentDate(tomorrowAt(9, 0)));
        assertLanded(firstId, "Общий анонс", sentDate(tomorrowAt(10, 0)));
    }

    /** The pipeline as the postponed service drives it: a source post's attachments, text and time to a target group. */
    private HashMap submit(String sourceOwner, String sourcePost, String targetGroup, String text, long publishDate) throws Exception {
        Object answer = VkHost.api(app, "wall.getById", "posts=" + sourceOwner + "_" + sourcePost + "&extended=1").get("response");
        JSONObject response = answer instanceof JSONArray ? new JSONObject().put("items", answer) : (JSONObject) answer;
        HashMap source = (HashMap) WallPostParser2.parsePosts(response).get(0);
        HashMap params = new HashMap();
        params.put(AccountPrefs.ACCOUNT_ID_KEY, userId);
        params.put(GroupsAdminFragment.groupIdKey, targetGroup);
        params.put(PostponedPostSender.groupIdSourceKey, sourceOwner.replace("-", ""));
        params.put(PostponedPostSender.postIdKey, sourcePost);
        params.put(PostponedPostSender.textKey, text);
        params.put(PostponedPostSender.attachmentsKey, source.get(WallPostParser2.attachmentsKey));
        params.put(PostponedPostSender.postponedDateKey, String.valueOf(publishDate));
        new PostSubmitter(app, params, PostponedPostSender.autoSource);
        return (HashMap) source.get(WallPostParser2.attachmentsKey);
    }

    private static ArrayList<String> types(JSONObject post) throws Exception {
        ArrayList<String> types = new ArrayList<>();
        for (int i = 0; i < post.getJSONArray("attachments").length(); i++) {
            types.add(post.getJSONArray("attachments").getJSONObject(i).getString("type"));
        }
        return types;
    }

    @Test
    public void sendsASourcePostsPhotosUploadedAndThenPostsItAtItsTime() throws Exception {
        signInWithGroups("170001", "170002");
        long publishDate = tomorrowAt(8, 15).getTimeInMillis() / 1000;

        // Two photos of the photo club, to the travel group
        submit("-170003", "1", "170002", "Лучшие кадры конкурса", publishDate);
        JSONObject post = awaitPost("170002", "postponed", "Лучшие кадры конкурса");
        assertNotNull(post);
        assertEquals(publishDate, post.getLong("date"));
        assertEquals(Arrays.asList("photo", "photo"), types(post));
        // Uploaded anew to the target group's wall, not the source's photos
        JSONObject photo = post.getJSONArray("attachments").getJSONObject(0).getJSONObject("photo");
        assertEquals(-170002, photo.getLong("owner_id"));

        // No photos: a video and a link, the link goes into the text
        HashMap attachments = submit("-170002", "2", "170001", "Карелия", publishDate + 600);
        String url = (String) ((HashMap) ((ArrayList) attachments.get(AttachmentParser.link)).get(0)).get(AttachmentParser.linkUrl);
        JSONObject karelia = awaitPost("170001", "postponed", "Карелия \n" + url);
        assertNotNull(karelia);
        assertEquals(publishDate + 600, karelia.getLong("date"));
        assertEquals(Arrays.asList("video"), types(karelia));
    }

    private Dialog shownWithTitle(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void offersTheStackWhenVkRefusesMorePostponedPosts() throws Exception {
        signInWithGroups("170002");
        Activity screen = Robolectric.buildActivity(PostCreate.class,
                new Intent(app, PostCreate.class).putExtra(FeedsFragment.feedsNameKey, "@createPost")).setup().get();
        String date = String.valueOf(tomorrowAt(20, 0).getTimeInMillis() / 1000);
        HashMap data = new HashMap();
        data.put(AccountPrefs.ACCOUNT_ID_KEY, userId);
        data.put(GroupsAdminFragment.groupIdKey, "170002");
        data.put(PostponedPostSender.groupIdSourceKey, "170004");
        data.put(PostponedPostSender.postIdKey, "1");
        data.put(PostponedPostSender.textKey, "");
        data.put(PostponedPostSender.attachmentsKey, new HashMap());
        data.put(PostponedPostSender.postponedDateKey, date);
        PostponedPostSender hand = new PostponedPostSender(screen, data, PostponedPostSender.handSource, "");
        String title = app.getString(R.string.tv_postponedDialogVKLimitTitle);
        android.database.sqlite.SQLiteDatabase db;

        // VK's answer to a 26th post of a day: the first time the user is asked
        PostponedPostSender.handlePostError(hand, userId, "170002", 214, app.getString(R.string.errSchedulePosts25));
        AlertDialog ask = (AlertDialog) shownWithTitle(title);
        assertNotNull(ask);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.tv_postponedDialogVKLimitPostponedOnStack), ShadowToast.getTextOfLatestToast());
        assertEquals(ServicePostponed.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        db = new AccountStore(app).getReadableDatabase();
        assertEquals(1, AccountStore.countGroupRows(db, userId, "170002"));
        assertEquals(1, AccountStore.countPostsOnDay(db, userId, "170002", date));
        db.close();

        // Later ones that day go on the stack without asking
        ShadowDialog.reset();
        PostponedPostSender.handlePostError(hand, userId, "170002", 214, app.getString(R.string.errSchedulePosts150));
        assertNull(shownWithTitle(title));
        db = new AccountStore(app).getReadableDatabase();
        assertEquals(2, AccountStore.countGroupRows(db, userId, "170002"));
        db.close();

        // "Already scheduled for this time" is left alone; other errors are shown; other sources say nothing
        ShadowDialog.reset();
        PostponedPostSender.handlePostError(hand, userId, "170002", 214, app.getString(R.string.errPublishDate));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        PostponedPostSender.handlePostError(hand, userId, "170002", 15, "Access denied");
        assertEquals("Access denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowDialog.reset();
        PostponedPostSender auto = new PostponedPostSender(screen, data, PostponedPostSender.autoSource, "");
        PostponedPostSender.handlePostError(auto, userId, "170002", 214, app.getString(R.string.errSchedulePosts25));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
