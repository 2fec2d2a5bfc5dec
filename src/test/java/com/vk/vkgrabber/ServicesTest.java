package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.vk.api.AccountPrefs;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;
    private String userId;
    private NotificationManager notices;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userId = VkHost.signIn(app);
        notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void joinRequestIsNotifiedAndApprovedFromTheNoticeButton() throws Exception {
        List<String> before = requests("170003");
        watchGroups("170003");
        setNotice("170003", Notice.groupsRequestNoticeKey, true);

        Robolectric.buildService(ServiceGroupRequest.class).create().startCommand(0, 1);
        VkHost.settle();
        List<Notification> shown = waitForNotices(ServiceGroupRequest.class.getName(), before.size());

        // One notice per pending request, each naming the user, with an Approve button.
        Notification first = shown.get(0);
        View notice = first.bigContentView.apply(app, new FrameLayout(app));
        TextView button = notice.findViewById(R.id.tv_noticeUserRequestApprove);
        assertEquals(app.getString(R.string.tv_noticeUserRequestApprove), button.getText().toString());
        String name = ((TextView) notice.findViewById(R.id.tv_noticeUserRequestName)).getText().toString();
        String approved = userNamed(before, name);

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(BRButtonGroupRequestNotice.ServiceButtonNotice.class);
        VkHost.settle();

        assertEquals(app.getString(R.string.noticeUserRequestApprove), ShadowToast.getTextOfLatestToast());
        VkHost.waitUntil(() -> !requests("170003").contains(approved));
        assertEquals(1, VkHost.api(app, "groups.isMember", "group_id=170003&user_id=" + approved).getInt("response"));
    }

    @Test
    public void aRequestNoticedOnceIsNotNoticedAgainAndAutoApproveAcceptsAtOnce() throws Exception {
        List<String> pending = requests("170003");
        List<String> autoPending = requests("170002");
        watchGroups("170002", "170003");
        setNotice("170002", Notice.groupsRequestNoticeKey, true);
        setNotice("170002", Notice.groupsRequestApproveKey, true);
        setNotice("170003", Notice.groupsRequestNoticeKey, true);

        ServiceGroupRequest service = Robolectric.buildService(ServiceGroupRequest.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        VkHost.settle();
        List<Notification> shown = waitForNotices(ServiceGroupRequest.class.getName(), pending.size() + autoPending.size());

        // Auto-approved requests are accepted on VK at once; their notice only offers OK.
        int ok = 0;
        for (Notification n : shown) {
            TextView button = n.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.tv_noticeUserRequestApprove);
            if (button.getText().toString().equals(app.getString(R.string.tv_noticeUserRequestOk))) {
                ok++;
            }
        }
        assertEquals(autoPending.size(), ok);
        VkHost.waitUntil(() -> requests("170002").isEmpty());
        for (String user : autoPending) {
            assertEquals(1, VkHost.api(app, "groups.isMember", "group_id=170002&user_id=" + user).getInt("response"));
        }

        // The next poll finds the same requests still pending on 170003 but notices none again.
        service.onStartCommand(new Intent(), 0, 2);
        VkHost.settle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown.size(), waitForNotices(ServiceGroupRequest.class.getName(), 0).size());
        assertEquals(pending, requests("170003"));
    }

    @Test
    public void suggestedPostIsNotifiedThenPublishedOrDeletedFromItsButtons() throws Exception {
        JSONArray suggested = suggests("170001");
        assertTrue(suggested.length() >= 2);
        watchGroups("170001");
        setNotice("170001", Notice.suggestedNoticeKey, true);

        Robolectric.buildService(ServiceSuggestedNews.class).create().startCommand(0, 1);
        VkHost.settle();
        List<Notification> shown = waitForNotices(ServiceSuggestedNews.class.getName(), suggested.length());

        JSONObject toPublish = suggested.getJSONObject(0);
        JSONObject toRemove = suggested.getJSONObject(1);
        View publishNotice = noticeFor(shown, toPublish.getString("text"));
        assertEquals("Кулинарные рецепты", ((TextView) publishNotice.findViewById(R.id.tv_noticeSuggestedGroupName)).getText().toString());
        // VK's date is in seconds: the notice shows the post's own time.
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(toPublish.getLong("date") * 1000L)),
                ((TextView) publishNotice.findViewById(R.id.tv_noticeSuggestedDate)).getText().toString());

        // Tapping the notice opens the post on VK.
        publishNotice.findViewById(R.id.ll_noticeSuggested).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://vk.com/wall-170001_" + toPublish.getInt("id"), opened.getDataString());

        publishNotice.findViewById(R.id.tv_noticeSuggestedPublish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(BRButtonSuggestedNews.ServiceButtonNotice.class);
        VkHost.settle();
        assertEquals(app.getString(R.string.noticeSuggestedPublish), ShadowToast.getTextOfLatestToast());

        noticeFor(shown, toRemove.getString("text")).findViewById(R.id.tv_noticeSuggestedRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(BRButtonSuggestedNews.ServiceButtonNotice.class);
        VkHost.settle();
        assertEquals(app.getString(R.string.noticeSuggestedRemove), ShadowToast.getTextOfLatestToast());
        VkHost.waitUntil(() -> suggests("170001").length() == suggested.length() - 2);

        JSONArray wall = VkHost.api(app, "wall.get", "owner_id=-170001&count=100").getJSONObject("response").getJSONArray("items");
        assertNotNull(postWithId(wall, toPublish.getInt("id")));
        assertNull(postWithId(wall, toRemove.getInt("id")));
        assertNull(postWithId(suggests("170001"), toPublish.getInt("id")));
        assertNull(postWithId(suggests("170001"), toRemove.getInt("id")));
    }

    @Test
    public void autoPostPublishesTheSuggestedPostSignedAndItsNoticeOffersOnlyRemoval() throws Exception {
        JSONArray suggested = suggests("170002");
        assertTrue(suggested.length() >= 1);
        JSONObject post = suggested.getJSONObject(0);
        watchGroups("170002");
        setNotice("170002", Notice.suggestedNoticeKey, true);
        setNotice("170002", Notice.suggestedAutoPostKey, true);
        setNotice("170002", Notice.suggestedAutoPostSignersKey, true);

        Robolectric.buildService(ServiceSuggestedNews.class).create().startCommand(0, 1);
        VkHost.settle();
        List<Notification> shown = waitForNotices(ServiceSuggestedNews.class.getName(), suggested.length());

        JSONObject published = postWithId(VkHost.api(app, "wall.get", "owner_id=-170002&count=100").getJSONObject("response").getJSONArray("items"), post.getInt("id"));
        assertNotNull(published);
        assertEquals(post.getLong("from_id"), published.getLong("signer_id"));
        View notice = shown.get(0).bigContentView.apply(app, new FrameLayout(app));
        assertNotNull(notice.findViewById(R.id.tv_noticeSuggestedAutoPostRemove));
        assertNull(notice.findViewById(R.id.tv_noticeSuggestedPublish));
    }

    @Test
    public void servicesStopWithNothingToWatchOrOnAbortAndActOnASuggestedPostOnce() throws Exception {
        watchGroups("170003");
        ServiceGroupRequest requests = Robolectric.buildService(ServiceGroupRequest.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(requests).isStoppedBySelf());
        ServiceSuggestedNews news = Robolectric.buildService(ServiceSuggestedNews.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(news).isStoppedBySelf());

        setNotice("170003", Notice.suggestedNoticeKey, true);
        setNotice("170003", Notice.groupsRequestNoticeKey, true);
        int suggested = suggests("170003").length();
        news = Robolectric.buildService(ServiceSuggestedNews.class).create().startCommand(0, 1).get();
        assertFalse(shadowOf(news).isStoppedBySelf());
        VkHost.settle();
        int shown = waitForNotices(ServiceSuggestedNews.class.getName(), suggested).size();
        // The ten-minute check finds the same suggested posts and leaves them alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        VkHost.settle();
        Thread.sleep(500);
        assertEquals(shown, waitForNotices(ServiceSuggestedNews.class.getName(), 0).size());

        app.sendBroadcast(new Intent(ServiceSuggestedNews.class.getName()).putExtra(ServiceSuggestedNews.actionKey, ServiceSuggestedNews.abortKey));
        requests = Robolectric.buildService(ServiceGroupRequest.class).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(ServiceGroupRequest.class.getName()).putExtra(ServiceGroupRequest.groupActionExtra, ServiceGroupRequest.groupAbortExtra));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(news).isStoppedBySelf());
        assertTrue(shadowOf(requests).isStoppedBySelf());
        VkHost.settle();
    }

    @Test
    public void noticeSettingsAreSavedPerGroupAndStartTheWatchers() {
        Notice screen = Robolectric.buildActivity(Notice.class, new Intent().putExtra(GroupsAdminFragment.groupIdKey, "170001")).setup().get();
        CheckBox suggested = screen.findViewById(R.id.cb_noticeSuggestedNews);
        CheckBox vibro = screen.findViewById(R.id.cb_noticeSuggestedVibro);
        CheckBox autoPost = screen.findViewById(R.id.cb_noticeSuggestedAutoPost);
        assertFalse(suggested.isChecked());
        assertFalse(vibro.isEnabled());
        assertTrue(vibro.isChecked());

        suggested.performClick();
        assertTrue(vibro.isEnabled() && autoPost.isEnabled());
        assertEquals(ServiceSuggestedNews.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        vibro.performClick();
        autoPost.performClick();
        screen.findViewById(R.id.cb_noticeGroupRequests).performClick();
        assertEquals(ServiceGroupRequest.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        screen.findViewById(R.id.cb_noticeGroupRequestsApprove).performClick();
        screen.findViewById(R.id.iv_noticeBack).performClick();
        assertTrue(screen.isFinishing());

        SharedPreferences saved = app.getSharedPreferences(Notice.prefKeyPrefix + "170001", 0);
        assertTrue(saved.getBoolean(Notice.suggestedNoticeKey, false));
        assertFalse(saved.getBoolean(Notice.suggestedVibroKey, true));
        assertTrue(saved.getBoolean(Notice.suggestedAutoPostKey, false));
        assertTrue(saved.getBoolean(Notice.groupsRequestNoticeKey, false));
        assertTrue(saved.getBoolean(Notice.groupsRequestApproveKey, false));
        assertFalse(app.getSharedPreferences(Notice.prefKeyPrefix + "170002", 0).getBoolean(Notice.suggestedNoticeKey, false));

        Notice again = Robolectric.buildActivity(Notice.class, new Intent().putExtra(GroupsAdminFragment.groupIdKey, "170001")).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.cb_noticeSuggestedNews)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_noticeSuggestedVibro)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_noticeGroupRequestsApprove)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_noticeGroupRequestsSound)).isEnabled());
    }

    @Test
    public void bootRestartsTheBackgroundServices() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> started = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(ServiceSuggestedNews.class.getName(), ServiceGroupRequest.class.getName(),
                ServicePostponed.class.getName(), ServiceScheduler.class.getName(), ServiceManagerPostponed.class.getName()), started);

        new BroadcastReceiverBoot().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---------------------------------------------------------------- helpers

    /** Settles until the condition holds: a request can start just as the pool looks idle. */

    private JSONArray suggests(String group) throws Exception {
        return VkHost.api(app, "wall.get", "owner_id=-" + group + "&filter=suggests&count=100").getJSONObject("response").getJSONArray("items");
    }

    private static JSONObject postWithId(JSONArray posts, int id) throws Exception {
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getInt("id") == id) {
                return posts.getJSONObject(i);
            }
        }
        return null;
    }

    /** The shown suggested-post notice whose text begins with the post's text. */
    private View noticeFor(List<Notification> shown, String text) {
        for (Notification n : shown) {
            View view = n.bigContentView.apply(app, new FrameLayout(app));
            if (((TextView) view.findViewById(R.id.tv_noticeSuggestedText)).getText().toString().startsWith(text)) {
                return view;
            }
        }
        throw new AssertionError("no notice for " + text);
    }

    private void watchGroups(String... groups) {
        app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit()
                .putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + userId, new HashSet<>(Arrays.asList(groups))).commit();
    }

    private void setNotice(String group, String key, boolean on) {
        app.getSharedPreferences(Notice.prefKeyPrefix + group, 0).edit().putBoolean(key, on).commit();
    }

    private List<String> requests(String group) throws Exception {
        JSONArray items = VkHost.api(app, "groups.getRequests", "group_id=" + group + "&count=200").getJSONObject("response").getJSONArray("items");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.get(i).toString());
        }
        return ids;
    }

    private String userNamed(List<String> ids, String name) throws Exception {
        JSONArray users = VkHost.api(app, "users.get", "user_ids=" + String.join(",", ids)).getJSONArray("response");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if ((u.getString("first_name") + " " + u.getString("last_name")).equals(name)) {
                return u.getString("id");
            }
        }
        throw new AssertionError("no request from " + name);
    }

    /** The notices on the given channel, other than the service's own running notice; waits for the photo loads. */
    private List<Notification> waitForNotices(String channel, int count) throws Exception {
        List<Notification> found = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (Notification n : shadowOf(notices).getAllNotifications()) {
                if (channel.equals(n.getChannelId()) && n.bigContentView != null) {
                    found.add(n);
                }
            }
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("notices shown: " + found.size() + " of " + count);
    }

    /** Runs the service the receiver started, as the system would. */
    private <T extends Service> T runStartedService(Class<T> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        T service = Robolectric.buildService(type, started).create().get();
        service.onStartCommand(started, 0, 1);
        return service;
    }
}
