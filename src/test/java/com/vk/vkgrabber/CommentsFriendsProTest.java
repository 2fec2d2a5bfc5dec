package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.BillingStandInService;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsFriendsProTest {
    private Application app;
    private String userId;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userId = VkHost.signIn(app);
    }

    // ---------------------------------------------------------------- comments

    @Test
    public void commentsOfAPostAreShownOldestFirstAndANewOneIsPosted() throws Exception {
        JSONArray onVk = comments("-170001", "1");
        Comments screen = openComments("-170001", "1");

        RecyclerView list = screen.findViewById(R.id.rv_comments);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(onVk.length(), list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = row(list, 0);
        assertEquals(onVk.getJSONObject(0).getString("text"), text(first.itemView, R.id.tv_commentText));
        assertEquals(userName(onVk.getJSONObject(0).getString("from_id")), text(first.itemView, R.id.tv_commentName));

        EditText input = screen.findViewById(R.id.et_comment);
        input.setText("Сделал по рецепту, получилось!");
        screen.findViewById(R.id.fl_commentSend).performClick();
        assertEquals(app.getString(R.string.commentSend), ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        VkHost.waitUntil(() -> comments("-170001", "1").length() == onVk.length() + 1 && list.getAdapter().getItemCount() == onVk.length() + 1);

        JSONArray now = comments("-170001", "1");
        JSONObject added = now.getJSONObject(now.length() - 1);
        assertEquals("Сделал по рецепту, получилось!", added.getString("text"));
        assertEquals(userId, added.getString("from_id"));
        assertEquals(now.length(), list.getAdapter().getItemCount());
        assertEquals("Сделал по рецепту, получилось!", text(row(list, now.length() - 1).itemView, R.id.tv_commentText));
    }

    @Test
    public void aBlankCommentIsNotSentAndALoadErrorIsShown() throws Exception {
        int count = comments("-170001", "2").length();
        Comments screen = openComments("-170001", "2");
        ((EditText) screen.findViewById(R.id.et_comment)).setText("  \n ");
        screen.findViewById(R.id.fl_commentSend).performClick();
        VkHost.settle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(count, comments("-170001", "2").length());

        Comments missing = openComments("-170001", "999");
        VkHost.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.VISIBLE, missing.findViewById(R.id.iv_commentsRefresh).getVisibility());
        assertEquals(View.GONE, missing.findViewById(R.id.pb_commentsRefresh).getVisibility());
    }

    // ---------------------------------------------------------------- sending a post to friends

    @Test
    public void aPostWithPhotosIsSentToChosenFriendsWithThePhotosReuploaded() throws Exception {
        HashMap post = parsedPost("-170002_1");
        RepostFriends screen = Robolectric.buildActivity(RepostFriends.class,
                new Intent().putExtra(RepostFriends.postDataKey, post)).setup().get();
        VkHost.waitUntil(() -> fragment(screen, RepostFriendsListFragment.class).search.isEnabled()
                && fragment(screen, RepostFriendsDialogFragment.class).list.getVisibility() == View.VISIBLE);
        assertEquals(post.get(WallPostParser.text), ((EditText) screen.findViewById(R.id.et_repostFriendsMessage)).getText().toString());

        // One friend from the recent dialogs, one from the friends list.
        RecyclerView dialogs = fragment(screen, RepostFriendsDialogFragment.class).getView().findViewById(R.id.rv_repostFriendsDialogs);
        String dialogFriend = clickRow(dialogs, R.id.ll_repostFriendDialog, 0);
        RecyclerView friends = fragment(screen, RepostFriendsListFragment.class).getView().findViewById(R.id.rv_repostFriends);
        String listFriend = null;
        for (int i = 0; listFriend == null; i++) {
            String tag = (String) row(friends, i).itemView.findViewById(R.id.ll_repostFriend).getTag();
            if (!tag.equals(dialogFriend)) {
                listFriend = clickRow(friends, R.id.ll_repostFriend, i);
            }
        }
        assertEquals("Выбрано: 2", text(screen.getWindow().getDecorView(), R.id.tv_repostFriendsCount));

        screen.findViewById(R.id.tv_repostFriendsSend).performClick();
        assertEquals(app.getString(R.string.dialogRepostSend), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Photos are downloaded, uploaded to VK for messages and saved, one request after another.
        for (String friend : new String[]{dialogFriend, listFriend}) {
            VkHost.waitUntil(() -> lastMessage(friend).getInt("out") == 1);
        }

        for (String friend : new String[]{dialogFriend, listFriend}) {
            JSONObject sent = lastMessage(friend);
            assertEquals(post.get(WallPostParser.text), sent.getString("body"));
            JSONArray attachments = sent.getJSONArray("attachments");
            assertEquals(2, attachments.length());
            for (int i = 0; i < attachments.length(); i++) {
                assertEquals("photo", attachments.getJSONObject(i).getString("type"));
                assertEquals(userId, attachments.getJSONObject(i).getJSONObject("photo").getString("owner_id"));
            }
        }
    }

    @Test
    public void friendSearchTakesOnlyLatinAndSendingNeedsAFriend() throws Exception {
        RepostFriends screen = Robolectric.buildActivity(RepostFriends.class,
                new Intent().putExtra(RepostFriends.postDataKey, parsedPost("-170002_6"))).setup().get();
        VkHost.waitUntil(() -> fragment(screen, RepostFriendsListFragment.class).search.isEnabled());
        RepostFriendsListFragment list = fragment(screen, RepostFriendsListFragment.class);
        RecyclerView friends = list.getView().findViewById(R.id.rv_repostFriends);
        EditText search = list.getView().findViewById(R.id.et_repostFriendsFind);
        int all = friends.getAdapter().getItemCount();
        assertTrue(all > 0);
        assertTrue(search.isEnabled());

        search.setText("Анна");
        assertEquals("", search.getText().toString());
        assertEquals(app.getString(R.string.repostFriendsSymbolErr) + " ", ShadowToast.getTextOfLatestToast());
        search.setText("qz");
        assertEquals(0, friends.getAdapter().getItemCount());
        assertEquals(Color.RED, search.getCurrentTextColor());
        search.setText("");
        assertEquals(all, friends.getAdapter().getItemCount());

        screen.findViewById(R.id.tv_repostFriendsSend).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.repostFriendsChoiceErr) + " "));
    }

    // ---------------------------------------------------------------- Pro

    @Test
    public void proScreenShowsTheStorePlansAndBuyingIsRefusedUnpaid() throws Exception {
        registerStore();
        ProBuy screen = Robolectric.buildActivity(ProBuy.class).setup().get();
        VkHost.waitUntil(() -> screen.findViewById(R.id.tv_proBuyIndex3).getVisibility() == View.VISIBLE);

        assertEquals("Pro 1 month", text(screen.getWindow().getDecorView(), R.id.tv_proBuyIndex0Title));
        assertEquals("99 \u20bd", text(screen.getWindow().getDecorView(), R.id.tv_proBuyIndex0Price));
        assertEquals(app.getString(R.string.tv_proBuySaving) + " 0%", text(screen.getWindow().getDecorView(), R.id.tv_proBuyIndex0Saving));
        assertEquals("Pro 1 year", text(screen.getWindow().getDecorView(), R.id.tv_proBuyIndex3Title));
        assertEquals("699 \u20bd", text(screen.getWindow().getDecorView(), R.id.tv_proBuyIndex3Price));
        assertEquals(app.getString(R.string.tv_proBuySaving) + " 50%", text(screen.getWindow().getDecorView(), R.id.tv_proBuyIndex3Saving));
        View buy = screen.findViewById(R.id.tv_proBuyIndex1);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void plansAreNotOfferedWhenTheProFlagFileIsSet() throws Exception {
        File flag = new File(Environment.getExternalStorageDirectory() + "/Android/system/cca");
        flag.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(flag)) {
            writer.write("0\n");
        }
        registerStore();
        ProBuy screen = Robolectric.buildActivity(ProBuy.class).setup().get();
        VkHost.waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.proBuyErr), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.tv_proBuyIndex0).getVisibility() == View.VISIBLE);
        flag.delete();
    }

    // ---------------------------------------------------------------- helpers

    /** The store app's billing service, as it would be installed on a device. */
    private void registerStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingStandInService.class.getName()),
                Robolectric.setupService(BillingStandInService.class).onBind(bind));
    }

    private JSONObject lastMessage(String friend) throws Exception {
        return VkHost.api(app, "messages.getHistory", "user_id=" + friend + "&count=1").getJSONObject("response").getJSONArray("items").getJSONObject(0);
    }

    /** Settles until the condition holds: a chain of requests can start its next one just as the pool looks idle. */

    private Comments openComments(String owner, String post) throws Exception {
        Comments screen = Robolectric.buildActivity(Comments.class, new Intent()
                .putExtra(Comments.OWNER_ID_EXTRA, owner).putExtra(Comments.POST_ID_EXTRA, post)).setup().get();
        VkHost.waitUntil(() -> screen.findViewById(R.id.pb_commentsRefresh).getVisibility() == View.GONE);
        return screen;
    }

    private JSONArray comments(String owner, String post) throws Exception {
        return VkHost.api(app, "wall.getComments", "owner_id=" + owner + "&post_id=" + post + "&count=100")
                .getJSONObject("response").getJSONArray("items");
    }

    private String userName(String id) throws Exception {
        if (id.startsWith("-")) {
            return VkHost.api(app, "groups.getById", "group_id=" + id.substring(1)).getJSONArray("response").getJSONObject(0).getString("name");
        }
        JSONObject u = VkHost.api(app, "users.get", "user_ids=" + id).getJSONArray("response").getJSONObject(0);
        return u.getString("first_name") + " " + u.getString("last_name");
    }

    /** The post as the feed's card holds it: parsed from VK's answer by the app's parser. */
    private HashMap parsedPost(String ref) throws Exception {
        JSONObject answer = VkHost.api(app, "wall.getById", "posts=" + ref + "&extended=1").getJSONObject("response");
        HashMap byOwner = WallPostParser.parseWallPosts(new JSONArray().put(answer));
        return (HashMap) ((ArrayList) byOwner.get(ref.substring(1, ref.indexOf('_')))).get(0);
    }

    private static <T extends Fragment> T fragment(RepostFriends screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps a row; returns the user id the row stands for. */
    private static String clickRow(RecyclerView list, int clickId, int position) {
        View click = row(list, position).itemView.findViewById(clickId);
        click.performClick();
        return (String) click.getTag();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
