package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.vk.api.AccountPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A feed's posts (Sources), the filter, the search, the faves and the post card, against the VK
 * stand-in. The feed "Еда и путешествия" holds the seeded walls of groups 170001 and 170002.
 */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {
    private static final String FEED = "Еда и путешествия";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The main screen hands the app object to the helpers before any of these screens opens.
        android.support.a.a.a = (AppClass) app;
        VkHost.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        saveFeed(FEED, "170001", "170002");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void opensAFeedAndLoadsMoreOnScroll() throws Exception {
        // A feed of one group with more posts than a page: 30 more posts on the photo club's wall.
        for (int i = 1; i <= 30; i++) {
            VkHost.api(app, "wall.post", "owner_id=-170003&from_group=1&message=" + URLEncoder.encode("Снимок дня " + i, "UTF-8"));
        }
        int total = VkHost.api(app, "wall.get", "owner_id=-170003&count=1").getJSONObject("response").getInt("count");
        saveFeed("Фотоклуб", "170003");

        Sources sources = openFeed("Фотоклуб");
        assertEquals("Фотоклуб", ((TextView) sources.findViewById(R.id.tv_sourcesTitle)).getText().toString());
        assertEquals(VKGrabber.pageSize, sources.items.size());
        assertEquals(View.VISIBLE, sources.sourcesList.getVisibility());
        // Newest first: the last post written is the first card.
        PostView first = card(sources, 0);
        assertEquals("Снимок дня 30", first.textView.getText().toString());
        assertEquals("Фотоклуб «Объектив»", ((TextView) first.findViewById(R.id.tv_postName)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.tv_postDate)).getText().toString().startsWith("сегодня, "));

        sources.sourcesList.smoothScrollToPosition(sources.items.size() - 1);
        idleFor(3);
        await("the next page", () -> sources.items.size() == total);

        assertEquals(total, sources.items.size());
        HashSet<String> ids = new HashSet<>();
        for (Object item : sources.items) {
            ids.add(id((HashMap) item));
        }
        assertEquals("each post once", total, ids.size());
        assertTrue(ids.contains("-170003_1"));
    }

    @Test
    public void filtersAFeedByRepostsThroughTheDialog() throws Exception {
        Sources sources = openFeed(FEED);
        sources.findViewById(R.id.iv_sourcesFilter).performClick();
        idle();
        FilterPostDialog dialog = (FilterPostDialog) sources.getFragmentManager().findFragmentByTag(FilterPostDialog.class.getName());
        assertTrue(dialog.dateCheck.isChecked());
        assertFalse(dialog.repostsRadio.isEnabled());

        dialog.popularityCheck.performClick();
        assertFalse(dialog.dateCheck.isChecked());
        assertTrue(dialog.repostsRadio.isEnabled());
        dialog.repostsRadio.performClick();
        dialog.countDaySeek.setProgress(2);
        assertEquals("Количество дней: 3", dialog.countDayLabel.getText().toString());
        dialog.getView().findViewById(R.id.tv_dialogFilterSave).performClick();
        TextView method = sources.findViewById(R.id.tv_sourcesFilterMethod);
        assertEquals("По репостам, дней: 3", method.getText().toString());
        assertEquals(View.VISIBLE, method.getVisibility());
        waitLoaded(sources);

        // Three days back: the most reposted post comes first, and no repost of another post stays.
        assertEquals("-170001_5", id((HashMap) sources.items.get(0)));
        assertRanked(sources.items, WallPostParser.reposts, WallPostParser.repostsCount, 3);
        assertEquals(View.GONE, sources.findViewById(R.id.tv_sourcesFilterMethod).getVisibility());
        assertEquals("Книга рецептов в PDF — скачивайте бесплатно.", card(sources, 0).textView.getText().toString());
    }

    @Test
    public void skipsAndKeepsPostsByTheFeedsWordsInTheLoadAndTheFilter() throws Exception {
        VkHost.api(app, "wall.post", "owner_id=-170001&from_group=1&message=" + URLEncoder.encode("реклама посуды", "UTF-8"));
        VkHost.api(app, "wall.post", "owner_id=-170002&from_group=1&message=" + URLEncoder.encode("Пирог с вишней", "UTF-8"));
        Sources sources = openFeed(FEED);
        Predicate<Object> advert = post -> ((String) ((HashMap) post).get(WallPostParser.text)).contains("реклама");
        assertTrue(sources.items.stream().anyMatch(advert));

        // The feed's menu: skip posts with "реклама" or "скидки".
        sources.findViewById(R.id.iv_sourcesFeedsMenu).performClick();
        ShadowActivity.IntentForResult started = shadowOf(sources).getNextStartedActivityForResult();
        FeedsMenu menu = Robolectric.buildActivity(FeedsMenu.class, started.intent).setup().get();
        ((EditText) menu.findViewById(R.id.et_feedsMenuTextException)).setText("реклама, скидки");
        shadowOf(sources).receiveResult(started.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        waitLoaded(sources);
        assertFalse(sources.items.isEmpty());
        assertFalse(sources.items.stream().anyMatch(advert));

        // Only posts with "вишней", in the ranking by likes too.
        feedPrefs(FEED).edit().putString(FeedsMenu.postTextKeyKey, "вишней").commit();
        sources.findViewById(R.id.iv_sourcesFilter).performClick();
        idle();
        FilterPostDialog dialog = (FilterPostDialog) sources.getFragmentManager().findFragmentByTag(FilterPostDialog.class.getName());
        dialog.popularityCheck.performClick();
        dialog.likesRadio.performClick();
        dialog.getView().findViewById(R.id.tv_dialogFilterSave).performClick();
        waitLoaded(sources);
        assertEquals(1, sources.items.size());
        assertEquals("Пирог с вишней", card(sources, 0).textView.getText().toString());
    }

    @Test
    public void searchesPosts() throws Exception {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        search.searchField.setText("рецепт");
        idleFor(2);
        await("search results", () -> search.searchProgress.getVisibility() == View.GONE);

        JSONObject vk = VkHost.api(app, "newsfeed.search", "count=200&q=" + URLEncoder.encode("рецепт", "UTF-8")).getJSONObject("response");
        assertEquals(vk.getInt("total_count"), search.results.size());
        assertTrue(search.results.size() > 3);
        assertEquals(View.VISIBLE, search.resultsList.getVisibility());
        assertEquals(View.GONE, search.searchProgress.getVisibility());
        for (Object post : search.results) {
            assertTrue(((String) ((HashMap) post).get(WallPostParser.text)).toLowerCase().contains("рецепт"));
        }
        PostView first = card(search.resultsList, 0);
        assertEquals(vk.getJSONArray("items").getJSONObject(0).getString("text"), first.textView.getText().toString());
    }

    @Test
    public void showsTheFaves() throws Exception {
        Faves faves = Robolectric.buildActivity(Faves.class).setup().get();
        await("faves", () -> faves.favesList.getVisibility() == View.VISIBLE);

        JSONArray vk = VkHost.api(app, "fave.getPosts", "count=100").getJSONObject("response").getJSONArray("items");
        assertEquals(vk.length(), faves.faves.size());
        assertEquals(View.VISIBLE, faves.favesList.getVisibility());
        for (int i = 0; i < vk.length(); i++) {
            assertEquals(vk.getJSONObject(i).getString("text"), card(faves.favesList, i).textView.getText().toString());
        }
    }

    @Test
    public void aPostsPhotoThatFailsToDownloadLeavesNothingInTheCache() throws Exception {
        File cached = new File(app.getCacheDir(), "photos/170001");
        new WatermarkTask(new ImageView(app), "https://api.vk.com/photo-170001_404.jpg", cached.getPath(), null).execute();
        VkHost.settle();
        // No one-pixel placeholder stays behind: the next look downloads the photo again.
        assertFalse(cached.exists());
    }

    @Test
    public void opensAPostsPhotos() throws Exception {
        Sources sources = openFeed(FEED);
        PostView post = card(sources, "-170001_2");
        RecyclerView photos = post.findViewById(R.id.rv_postAttachPhoto);
        assertEquals(View.VISIBLE, post.findViewById(R.id.ll_postAttachPhoto).getVisibility());
        assertEquals(2, photos.getAdapter().getItemCount());

        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fl_attachPhoto).performClick();
        Intent gallery = shadowOf(sources).getNextStartedActivity();
        assertEquals(GalleryPhoto.class.getName(), gallery.getComponent().getClassName());
        assertEquals("3", ((HashMap) gallery.getSerializableExtra(GalleryPhoto.dataExtra)).get(AttachmentParser.photoId));
    }

    @Test
    public void opensAPostsVideo() throws Exception {
        Sources sources = openFeed(FEED);
        PostView post = card(sources, "-170001_3");
        RecyclerView videos = post.findViewById(R.id.rv_postAttachVideo);
        View row = videos.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Как приготовить блины", ((TextView) row.findViewById(R.id.tv_attachVideoTitle)).getText().toString());
        assertEquals("5:12 min", ((TextView) row.findViewById(R.id.tv_attachVideoDuration)).getText().toString());

        row.findViewById(R.id.fl_attachVideo).performClick();
        Intent open = shadowOf(sources).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://vk.com/video-170001_1", open.getDataString());
    }

    @Test
    public void opensAPostsDocs() throws Exception {
        Sources sources = openFeed(FEED);
        // A pdf and a txt: rows without a preview, each opening the document's address.
        PostView post = card(sources, "-170001_5");
        LinearLayout docs = post.findViewById(R.id.ll_postAttachDocNotPreview);
        assertEquals(View.VISIBLE, docs.getVisibility());
        assertEquals(2, docs.getChildCount());
        assertEquals("Книга рецептов.pdf", ((TextView) docs.getChildAt(0).findViewById(R.id.tv_attachDocTitle)).getText().toString());
        assertEquals("pdf -2.4 мб", ((TextView) docs.getChildAt(0).findViewById(R.id.tv_attachDocSize)).getText().toString());
        docs.getChildAt(0).performClick();
        Intent open = shadowOf(sources).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().contains("-170001_1"));

        // A gif: a preview with the play mark, opening the gif viewer.
        post = card(sources, "-170001_6");
        RecyclerView previews = post.findViewById(R.id.rv_postAttachDocPreviewPhoto);
        View gif = previews.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, gif.findViewById(R.id.iv_attachDocPreviewPhotoStart).getVisibility());
        gif.findViewById(R.id.fl_attachDocPreviewPhoto).performClick();
        Intent viewer = shadowOf(sources).getNextStartedActivity();
        assertEquals(GalleryDocGif.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Блины.gif", ((HashMap) viewer.getSerializableExtra(GalleryDocGif.dataKey)).get(AttachmentParser.docTitle));
    }

    @Test
    public void opensAPostsLink() throws Exception {
        Sources sources = openFeed(FEED);
        LinearLayout links = card(sources, "-170001_7").findViewById(R.id.ll_postAttachLink);
        assertEquals("Пельмени ручной лепки", ((TextView) links.getChildAt(0).findViewById(R.id.tv_attachLinkTitle)).getText().toString());

        links.getChildAt(0).performClick();
        Intent open = shadowOf(sources).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/recipes/pelmeni", open.getDataString());
    }

    @Test
    public void votesInAPostsPoll() throws Exception {
        Sources sources = openFeed(FEED);
        PostView post = card(sources, "-170001_8");
        RadioGroup answers = post.findViewById(R.id.rg_attachPollAnswers);
        assertEquals(View.VISIBLE, answers.getVisibility());
        assertEquals(3, answers.getChildCount());
        assertEquals("Борщ", ((RadioButton) answers.getChildAt(1)).getText().toString());

        answers.getChildAt(1).performClick();
        await("the vote", () -> post.findViewById(R.id.ll_attachPollVotes).getVisibility() == View.VISIBLE);

        JSONObject poll = VkHost.api(app, "polls.getById", "owner_id=-170001&poll_id=1").getJSONObject("response");
        assertEquals(102, poll.getInt("answer_id"));
        LinearLayout votes = post.findViewById(R.id.ll_attachPollVotes);
        assertEquals(View.VISIBLE, votes.getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.rg_attachPollAnswers).getVisibility());
        assertEquals(3, votes.getChildCount());
        assertEquals(View.VISIBLE, votes.getChildAt(1).findViewById(R.id.iv_attachPollRowVoteChoice).getVisibility());
        assertEquals("86", ((TextView) votes.getChildAt(1).findViewById(R.id.tv_attachPollRowVoteCount)).getText().toString());
    }

    @Test
    public void repostsAPostToTheGroupsChosenInTheFeed() throws Exception {
        // The admin groups, as the groups tab stores them.
        app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit().putString(GroupsAdminFragment.groupNameKeyPrefix + "170003", "Фотоклуб")
                .putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + AccountPrefs.getAccountId(app), new HashSet<>(Arrays.asList("170002", "170003"))).commit();
        Sources sources = openFeed(FEED);
        RecyclerView groups = sources.findViewById(R.id.rv_postGroupSelect);
        assertEquals(View.VISIBLE, sources.findViewById(R.id.ll_sourcesGroupSelect).getVisibility());
        assertEquals(2, groups.getAdapter().getItemCount());
        groups.findViewHolderForAdapterPosition(0).itemView.performClick();
        groups.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(new HashSet<>(Arrays.asList("170002", "170003")), feedPrefs(FEED).getStringSet(PostGroupSelect.GROUP_IDS_KEY, null));

        PopupWindow menu = repostMenu(card(sources, "-170001_3"));
        menu.getContentView().findViewById(R.id.ll_dialogRepostGroup).performClick();
        await("the repost", () -> app.getString(R.string.postRepost).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(menu.isShowing());
        for (String group : new String[]{"170002", "170003"}) {
            JSONArray wall = VkHost.api(app, "wall.get", "owner_id=-" + group + "&count=100").getJSONObject("response").getJSONArray("items");
            boolean found = false;
            for (int i = 0; i < wall.length(); i++) {
                JSONArray copy = wall.getJSONObject(i).optJSONArray("copy_history");
                found |= copy != null && copy.getJSONObject(0).getLong("owner_id") == -170001 && copy.getJSONObject(0).getLong("id") == 3;
            }
            assertTrue("the wall of " + group + " holds the repost", found);
        }
    }

    @Test
    public void sharesAPostToOdnoklassniki() throws Exception {
        installShareApp("ru.ok.android");
        Sources sources = openFeed(FEED);
        // A post without photos goes as its text, which is also put on the clipboard.
        PostView post = card(sources, "-170002_6");
        PopupWindow menu = repostMenu(post);
        menu.getContentView().findViewById(R.id.ll_dialogRepostCopyOK).performClick();

        assertFalse(menu.isShowing());
        Intent share = shadowOf(sources).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(new ComponentName("ru.ok.android", "ru.ok.android.ShareActivity"), share.getComponent());
        assertEquals("Привет всем путешественникам! Ищу компанию на Алтай.", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A post with two photos: the user is asked which one goes.
        repostMenu(card(sources, "-170001_2")).getContentView().findViewById(R.id.ll_dialogRepostCopyOK).performClick();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.postAttachSelect), shadowOf(pick).getTitle().toString());
        assertEquals(2, pick.getListView().getAdapter().getCount());
        assertEquals("2 -фото", pick.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsThePhotosWithTheFeedsWatermark() throws Exception {
        Sources sources = openFeed(FEED);
        // The user opens the feed's menu, picks a watermark (a green picture) and comes back.
        sources.findViewById(R.id.iv_sourcesFeedsMenu).performClick();
        Intent menu = shadowOf(sources).getNextStartedActivity();
        assertEquals(FeedsMenu.class.getName(), menu.getComponent().getClassName());
        File mark = new File(VKGrabber.appDirPath + VKGrabber.watermarkDir, "mark.png");
        mark.getParentFile().mkdirs();
        Bitmap green = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(mark)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        feedPrefs(FEED).edit().putString(FeedsMenu.waterMarkResourceKey, "mark.png").putInt(FeedsMenu.waterMarkAlphaKey, 99).commit();
        shadowOf(sources).receiveResult(menu, android.app.Activity.RESULT_OK, null);
        waitLoaded(sources);

        // The post's second photo (id 3, the only photo of that id in the feed).
        PostView post = card(sources, "-170001_2");
        RecyclerView photos = post.findViewById(R.id.rv_postAttachPhoto);
        ImageView photo = photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_attachPhoto);
        await("the photo", () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 100);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int corner = shown.getPixel(shown.getWidth() - 4, shown.getHeight() - 4);
        int plain = shown.getPixel(4, 4);
        assertTrue(Integer.toHexString(corner), Color.green(corner) > 200 && Color.red(corner) < 60 && Color.blue(corner) < 60);
        assertTrue(Integer.toHexString(plain), plain != corner);
    }

    @Test
    public void theInterstitialAdStandInLoadsNothingAndTheRepostMenuStillOpens() throws Exception {
        Sources sources = openFeed(FEED);
        // A device always has an Android id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d5e7b1a46");
        InterstitialAd ad = new InterstitialAd(sources);
        ad.setAdListener(new InterstitialAdListener(sources, ad));
        assertFalse(ad.isLoaded());

        PostView post = new PostView(sources);
        post.bind((HashMap) sources.items.get(0), app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0), feedPrefs(FEED),
                new FaveDatabase(sources).getWritableDatabase(), FEED, ad);
        assertTrue(repostMenu(post).isShowing());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void filterRanksByEachCounterWithinTheChosenDays() throws Exception {
        // Likes, views and comments over five days (the default), then likes over one day.
        String[][] methods = {{"filterMethodLikes", WallPostParser.likes, WallPostParser.likesCount, "-170002_1"},
                {"filterMethodViews", WallPostParser.views, WallPostParser.viewsCount, "-170002_1"},
                {"filterMethodComments", WallPostParser.comments, WallPostParser.commentsCount, "-170001_2"}};
        for (String[] method : methods) {
            feedPrefs(FEED).edit().clear().putString(FilterPostDialog.keyFilterPost, "filterPostPopularity")
                    .putString("filterMethod", method[0]).commit();
            Sources sources = openFeed(FEED);
            waitLoaded(sources);
            assertEquals(method[0], method[3], id((HashMap) sources.items.get(0)));
            assertRanked(sources.items, method[1], method[2], 5);
        }

        feedPrefs(FEED).edit().clear().putString(FilterPostDialog.keyFilterPost, "filterPostPopularity")
                .putInt(FilterPostDialog.keyFilterCountDay, 0).commit();
        Sources sources = openFeed(FEED);
        waitLoaded(sources);
        // Only the last day's posts stay (other tests may have posted today too).
        HashSet<String> ids = new HashSet<>();
        long dayAgo = System.currentTimeMillis() / 1000 - 24 * 60 * 60 - 60;
        for (Object item : sources.items) {
            ids.add(id((HashMap) item));
            assertTrue(Long.parseLong((String) ((HashMap) item).get(WallPostParser.date)) >= dayAgo);
        }
        assertTrue(ids.containsAll(Arrays.asList("-170002_1", "-170001_2", "-170001_3")));
    }

    @Test
    public void aFilterRunThatDiedFallsBackToDatesAndTheFilterWaitsForALoad() throws Exception {
        feedPrefs(FEED).edit().putString(FilterPostDialog.keyFilterPost, "filterPostPopularity")
                .putBoolean(FilterPostDialog.keyFilterError, true).commit();
        Sources sources = openFeed(FEED);

        boolean shown = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog instanceof AlertDialog && app.getString(R.string.filterPostError).equals(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertTrue("the filter error is shown", shown);
        assertEquals(FilterPostDialog.keyFilterPostDate,
                feedPrefs(FEED).getString(FilterPostDialog.keyFilterPost, FilterPostDialog.keyFilterPostDate));
        assertFalse(feedPrefs(FEED).getBoolean(FilterPostDialog.keyFilterError, false));
        // Loaded by date: newest first, the pinned post on top of its group's page kept.
        assertTrue(sources.items.size() > 5);
        for (int i = 1; i < sources.items.size(); i++) {
            assertTrue(date(sources.items.get(i - 1)) >= date(sources.items.get(i)));
        }

        // While a load runs the filter can't be opened.
        sources.findViewById(R.id.iv_sourcesRefresh).performClick();
        assertTrue(sources.loading);
        sources.findViewById(R.id.iv_sourcesFilter).performClick();
        assertEquals(app.getString(R.string.sourcesFilterDenied), ShadowToast.getTextOfLatestToast());
        waitLoaded(sources);
        assertNull(sources.getFragmentManager().findFragmentByTag(FilterPostDialog.class.getName()));
    }

    @Test
    public void aFeedWithoutGroupsShowsTheLoadError() throws Exception {
        saveFeed("Пустая");
        Sources sources = openFeed("Пустая");
        String preview = ((TextView) sources.findViewById(R.id.tv_sourcesPreviewText)).getText().toString();
        assertTrue(preview, preview.startsWith(app.getString(R.string.tv_sourcesLoadErr)));
        assertTrue(preview, preview.contains("group not found"));
        assertFalse(sources.loading);
        assertEquals(0, sources.items.size());
    }

    @Test
    public void searchNeedsThreeLettersAndAnEmptyFieldClearsTheResults() throws Exception {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        search.searchField.setText("a b");
        idleFor(2);
        VkHost.settle();
        assertEquals(app.getString(R.string.et_searchErr), ShadowToast.getTextOfLatestToast());
        assertEquals(0, search.results.size());

        search.searchField.setText("блины");
        idleFor(2);
        await("search results", () -> search.results.size() > 0);
        ShadowToast.reset();
        search.searchField.setText("");
        idleFor(2);
        assertEquals(0, search.results.size());
        assertEquals(View.GONE, search.resultsList.getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void repostToGroupsNeedsAChosenGroup() throws Exception {
        feedPrefs(FEED).edit().remove(PostGroupSelect.GROUP_IDS_KEY).commit();
        Sources sources = openFeed(FEED);
        int before = VkHost.api(app, "wall.get", "owner_id=-170003&count=1").getJSONObject("response").getInt("count");
        PopupWindow menu = repostMenu(card(sources, "-170001_3"));
        menu.getContentView().findViewById(R.id.ll_dialogRepostGroup).performClick();
        VkHost.settle();

        assertEquals(app.getString(R.string.postGroupSelectErr), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isShowing());
        assertEquals(before, VkHost.api(app, "wall.get", "owner_id=-170003&count=1").getJSONObject("response").getInt("count"));
    }

    @Test
    public void shareAsksToInstallTheAppAndInstagramNeedsAPhoto() throws Exception {
        Sources sources = openFeed(FEED);
        // Instagram is not installed: the store page is offered.
        repostMenu(card(sources, "-170001_2")).getContentView().findViewById(R.id.ll_dialogRepostCopyInst).performClick();
        AlertDialog install = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialogAppNotFount), shadowOf(install).getMessage().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(sources).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/search?q=Инстаграм", store.getData().toString());

        // Instagram takes no post without a photo.
        installShareApp("com.instagram.android");
        PostView textOnly = card(sources, "-170002_6");
        repostMenu(textOnly).getContentView().findViewById(R.id.ll_dialogRepostCopyInst).performClick();
        assertNull(shadowOf(sources).getNextStartedActivity());
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.grabberError1001), shadowOf(error).getMessage().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** Saves a feed as FeedsCreate does: its name in the account's feed set, its group ids under its name. */
    private void saveFeed(String name, String... groupIds) {
        SharedPreferences feeds = app.getSharedPreferences(FeedsFragment.feedsPrefix + AccountPrefs.getAccountId(app), 0);
        HashSet<String> names = new HashSet<>(feeds.getStringSet(FeedsFragment.feedsKey, new HashSet<String>()));
        names.add(name);
        feeds.edit().putStringSet(FeedsFragment.feedsKey, names).putStringSet(name, new HashSet<>(Arrays.asList(groupIds))).commit();
    }

    /** The feed's own settings (filter, watermark, repost groups), as FeedsMenu keeps them. */
    private SharedPreferences feedPrefs(String name) {
        return app.getSharedPreferences(FeedsMenu.prefsPrefixKey + AccountPrefs.getAccountId(app) + "_" + name, 0);
    }

    /** Opens a feed as the feeds list does and waits for its first page. */
    private Sources openFeed(String name) throws Exception {
        Intent intent = new Intent(app, Sources.class).putExtra(FeedsFragment.feedsNameKey, name);
        Sources sources = Robolectric.buildActivity(Sources.class, intent).setup().get();
        waitLoaded(sources);
        return sources;
    }

    /** Waits out a load, with the one-second pauses a filter run takes between pages. */
    private static void waitLoaded(Sources sources) throws Exception {
        await("the feed's posts", () -> {
            idleFor(1);
            return !sources.loading;
        });
    }

    /** Waits for the app's background work until what the user waits for is there (20 s at most). */
    private static void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            VkHost.settle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("never came: " + what);
    }

    private static PostView card(Sources sources, String id) {
        for (int i = 0; i < sources.items.size(); i++) {
            if (id.equals(id((HashMap) sources.items.get(i)))) {
                return card(sources.sourcesList, i);
            }
        }
        throw new AssertionError(id + " is not in the feed");
    }

    private static PostView card(Sources sources, int position) {
        return card(sources.sourcesList, position);
    }

    /** Scrolls the list to a card as the user would and returns it once it is laid out. */
    private static PostView card(RecyclerView list, int position) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("card " + position, holder);
        return (PostView) holder.itemView;
    }

    /** Taps the card's reposts counter and returns the menu it opens. */
    private static PopupWindow repostMenu(PostView post) {
        post.findViewById(R.id.ll_postReposts).performClick();
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** A share target app as a device would have it: one activity taking sent pictures and text. */
    private void installShareApp(String packageName) {
        ComponentName activity = new ComponentName(packageName, packageName + ".ShareActivity");
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The counters of the shown posts fall from first to last; all are of the last days and none is pinned or a repost. */
    private static void assertRanked(ArrayList items, String counter, String count, int days) {
        long since = System.currentTimeMillis() / 1000 - days * 86400L;
        int previous = Integer.MAX_VALUE;
        for (Object item : items) {
            HashMap post = (HashMap) item;
            int value = Integer.parseInt((String) ((HashMap) post.get(counter)).get(count));
            assertTrue(id(post) + " " + counter, value <= previous);
            previous = value;
            assertTrue(id(post), date(post) >= since);
            assertEquals(id(post), "0", post.get(WallPostParser.copyHistory));
            assertFalse(id(post), "1".equals(post.get(WallPostParser.isPinned)));
        }
        assertFalse(items.isEmpty());
    }

    private static String id(HashMap post) {
        return post.get(WallPostParser.ownerId) + "_" + post.get(WallPostParser.postId);
    }

    private static long date(Object post) {
        return Long.parseLong((String) ((HashMap) post).get(WallPostParser.date));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
