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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.api.AccountPrefs;
import com.vk.vkgrabber.grabber.LikesList;
import com.vk.vkgrabber.notice.BRButtonPinnedPostComment;
import com.vk.vkgrabber.notice.NoticeSettings;
import com.vk.vkgrabber.services.ServiceGetPinnedPostComments;
import com.vk.vkgrabber.services.ServiceMessageResponseNotice;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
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
    public void likesListShowsWhoLikedThePost() throws Exception {
        JSONArray onVk = VkHost.api(app, "likes.getList", "type=post&owner_id=-170001&item_id=1&extended=1&count=100")
                .getJSONObject("response").getJSONArray("items");
        assertTrue(onVk.length() > 0);

        LikesList screen = Robolectric.buildActivity(LikesList.class, new Intent()
                .putExtra(GroupsAdminFragment.groupIdKey, "170001").putExtra(WallPostParser.postId, "1")).setup().get();
        VkHost.waitUntil(() -> screen.findViewById(R.id.pb_likesList).getVisibility() == View.GONE);

        RecyclerView list = screen.findViewById(R.id.rv_likesList);
        assertEquals(onVk.length(), list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < onVk.length(); i++) {
            JSONObject liker = onVk.getJSONObject(i);
            assertEquals(liker.getString("first_name") + " " + liker.getString("last_name"),
                    ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_likesRowName)).getText().toString());
        }
    }

    @Test
    public void pinnedPostCommentsAreNoticedAndTheNoticeButtonsGoOnOrRemove() throws Exception {
        String older = comment("Первый вопрос под закреплённой записью", false);
        String newer = comment("Второй вопрос под закреплённой записью", false);
        int count = pinnedComments().length();
        ServiceGetPinnedPostComments service = startPinnedWatcher(false);

        // The newest comment first, with the group's name and the author.
        View notice = waitForCommentNotice("1 / " + count);
        assertEquals("Кулинарные рецепты", text(notice, R.id.tv_noticePinnedPostCommentGroupName));
        assertEquals("Второй вопрос под закреплённой записью", text(notice, R.id.tv_noticePinnedPostCommentText));
        assertEquals("Алексей Смирнов", text(notice, R.id.tv_noticePinnedPostCommentUserName));
        assertNotNull(notices.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));

        // The author's photo opens the author's page.
        notice.findViewById(R.id.iv_noticePinnedPostCommentPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://vk.com/id" + userId, shadowOf(app).getNextStartedActivity().getDataString());

        notice.findViewById(R.id.tv_noticePinnedPostCommentNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(BRButtonPinnedPostComment.ServiceButtonNotice.class);
        assertEquals("Дальше", ShadowToast.getTextOfLatestToast());
        notice = waitForCommentNotice("2 / " + count);
        assertEquals("Первый вопрос под закреплённой записью", text(notice, R.id.tv_noticePinnedPostCommentText));

        notice.findViewById(R.id.tv_noticePinnedPostCommentRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(BRButtonPinnedPostComment.ServiceButtonNotice.class);
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        waitForCommentNotice("/ " + (count - 1));
        VkHost.waitUntil(() -> !ids(pinnedComments()).contains(older));
        assertTrue(ids(pinnedComments()).contains(newer));
    }

    @Test
    public void autoDeleteRemovesOtherAuthorsCommentsAndAStopTurnsTheWatcherOff() throws Exception {
        String fromGroup = comment("Ответ сообщества", true);
        String fromUser = comment("Реклама: лучшие рецепты тут", false);
        ServiceGetPinnedPostComments service = startPinnedWatcher(true);
        waitForCommentNotice("1 / ");

        // A tick of the watcher's timer deletes the comments of others; the group's own stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        VkHost.waitUntil(() -> !ids(pinnedComments()).contains(fromUser));
        assertTrue(ids(pinnedComments()).contains(fromGroup));

        // The group's own comment: its photo opens nothing.
        app.getSharedPreferences(Notice.NOTICE_PREFS, 0).edit().putString(ServiceGetPinnedPostComments.extraUserId, "-170001").commit();
        new BRButtonPinnedPostComment().onReceive(app, new Intent("actionPhoto"));
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(ServiceGetPinnedPostComments.class.getName())
                .putExtra(ServiceGetPinnedPostComments.actionExtra, ServiceGetPinnedPostComments.actionStop)
                .putExtra(AccountPrefs.ACCOUNT_ID_KEY, userId).putExtra(GroupsAdminFragment.groupIdKey, "170001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences(Notice.prefKeyPrefix + userId + "_170001", 0).getBoolean(NoticeSettings.NOTICE_ENABLED, true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        VkHost.settle();
    }

    @Test
    public void supportReplyWatcherWaitsForTheCommunitysAnswerAndNoticesIt() throws Exception {
        VkHost.api(app, "messages.send", "peer_id=-11111111&message=" + URLEncoder.encode("Не приходят уведомления", "UTF-8"));
        ServiceMessageResponseNotice service = Robolectric.buildService(ServiceMessageResponseNotice.class,
                new Intent(app, ServiceMessageResponseNotice.class)).create().startCommand(0, 1).get();
        VkHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        VkHost.settle();
        // Only the user's own message: it keeps waiting.
        assertNull(shadowOf(notices).getNotification(VKGrabber.NOTICE_ID_MESSAGE_RESPONSE));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The support community answers with its own token (seeded in the VK stand-in).
        VkHost.api(app, "messages.send", "user_id=" + userId + "&message=" + URLEncoder.encode("Проверьте настройки", "UTF-8")
                + "&access_token=c0ffee5e11111111support");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        VkHost.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        Notification notice = shadowOf(notices).getNotification(VKGrabber.NOTICE_ID_MESSAGE_RESPONSE);
        assertEquals(app.getString(R.string.messageResponseTitle), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // ---------------------------------------------------------------- helpers

    private ServiceGetPinnedPostComments startPinnedWatcher(boolean autoDelete) {
        app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit()
                .putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + userId, Collections.singleton("170001"))
                .putString(GroupsAdminFragment.groupNameKeyPrefix + "170001", "Кулинарные рецепты").commit();
        app.getSharedPreferences(Notice.prefKeyPrefix + userId + "_170001", 0).edit()
                .putBoolean(NoticeSettings.NOTICE_ENABLED, true).putBoolean(NoticeSettings.AUTO_DELETE, autoDelete).commit();
        return Robolectric.buildService(ServiceGetPinnedPostComments.class).create().startCommand(0, 1).get();
    }

    /** Writes a comment under the pinned post of 170001, as the user or as the group; returns its id. */
    private String comment(String text, boolean fromGroup) throws Exception {
        return VkHost.api(app, "wall.createComment", "owner_id=-170001&post_id=1&message=" + URLEncoder.encode(text, "UTF-8")
                + (fromGroup ? "&from_group=170001" : "")).getJSONObject("response").getString("comment_id");
    }

    private JSONArray pinnedComments() throws Exception {
        return VkHost.api(app, "wall.getComments", "owner_id=-170001&post_id=1&count=100").getJSONObject("response").getJSONArray("items");
    }

    private static java.util.List<String> ids(JSONArray comments) throws Exception {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < comments.length(); i++) {
            ids.add(comments.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** The comment notice once its counter reads as given. */
    private View waitForCommentNotice(String counter) throws Exception {
        View[] found = new View[1];
        VkHost.waitUntil(() -> {
            Notification n = shadowOf(notices).getNotification(VKGrabber.NOTIFICATION_ID);
            if (n == null || n.contentView == null || n.contentView.getLayoutId() != R.layout.notice_pinned_post_comment) {
                return false;
            }
            found[0] = n.contentView.apply(app, new FrameLayout(app));
            return text(found[0], R.id.tv_noticePinnedPostCommentCount).contains(counter);
        });
        return found[0];
    }

    private <T extends Service> void runStartedService(Class<T> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Robolectric.buildService(type, started).create().get().onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Settles until the condition holds: a request can start just as the pool looks idle. */
}
