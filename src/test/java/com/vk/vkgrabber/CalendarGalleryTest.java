package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Movie;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.vk.api.AccountPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The publish calendar of a group, and the VK gallery pickers and viewers. */
@RunWith(RobolectricTestRunner.class)
public class CalendarGalleryTest {

    private static final String GROUP = "170001";
    private static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
            "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
    private static final String[] DAYS = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};

    // ------------------------------------------------------------------ the publish calendar

    @Test
    public void calendarCountsEachDaysPublishedAndPostponedPostsAndShowsADaysPosts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        context.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit()
                .putString(GroupsAdminFragment.groupNameKeyPrefix + GROUP, "Кулинарные рецепты").commit();
        awayFromMidnight();
        // Today holds a post published now and one postponed to later today.
        VkHost.api(context, "wall.post", "owner_id=-" + GROUP + "&from_group=1&message=Опубликовано сегодня");
        VkHost.api(context, "wall.post", "owner_id=-" + GROUP + "&from_group=1&message=Позже сегодня&publish_date="
                + (Instant.now().getEpochSecond() + 120));

        PublishCalendar calendar = openCalendar();

        assertEquals("Кулинарные рецепты", text(calendar, R.id.tv_publishCalendarTitle));
        RecyclerView days = calendar.findViewById(R.id.rv_publishCalendarDate);
        assertEquals(49, days.getAdapter().getItemCount());
        // The calendar opens on today: its cell and its posts, published ones first.
        LocalDate today = LocalDate.now();
        View todayRow = dayRow(calendar, today);
        assertEquals(MONTHS[today.getMonthValue() - 1], text(todayRow, R.id.tv_calendarMonth));
        assertEquals(DAYS[today.getDayOfWeek().getValue() - 1] + " - " + String.format(Locale.US, "%02d", today.getDayOfMonth()),
                text(todayRow, R.id.tv_calendarDay));
        List<String> published = vkTexts(context, today, false);
        List<String> postponed = vkTexts(context, today, true);
        assertEquals("Посты " + published.size() + "/" + postponed.size(), text(todayRow, R.id.tv_calendarPostCount));
        List<View> posts = postRows(calendar);
        assertEquals(published.size() + postponed.size(), posts.size());
        for (int i = 0; i < posts.size(); i++) {
            boolean isPostponed = i >= published.size();
            assertTrue(new HashSet<>(isPostponed ? postponed : published).contains(text(posts.get(i), R.id.tv_postText)));
            assertEquals(isPostponed, posts.get(i).findViewById(R.id.ll_postPostponedMark).getVisibility() == View.VISIBLE);
            assertEquals(!isPostponed, posts.get(i).findViewById(R.id.ll_postStatCount).getVisibility() == View.VISIBLE);
        }
        assertTrue(published.contains("Опубликовано сегодня"));
        assertEquals("Позже сегодня", text(posts.get(posts.size() - 1), R.id.tv_postText));

        // Tapping another day shows that day's posts.
        LocalDate gifDay = vkDate(context, 6);
        dayRow(calendar, gifDay).findViewById(R.id.ll_calendarDay).performClick();
        HashSet<String> shown = new HashSet<>();
        for (View post : postRows(calendar)) {
            shown.add(text(post, R.id.tv_postText));
        }
        assertEquals(new HashSet<>(vkTexts(context, gifDay, false)), shown);
        assertTrue(shown.contains("Гифка дня: идеальный блин."));

        // The help icon opens the calendar's help; the back arrow closes the screen.
        calendar.findViewById(R.id.iv_publishCalendarHelp).performClick();
        Intent help = shadowOf(calendar).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals(calendar.getString(R.string.helpTypePublishCalendar), help.getStringExtra(Help.typeExtra));
        calendar.findViewById(R.id.iv_publishCalendarBack).performClick();
        assertTrue(calendar.isFinishing());
    }

    @Test
    public void aDaysPostsShowEachKindOfAttachment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        PublishCalendar calendar = openCalendar();
        // The group's posts with a video (3), audios (4), docs without preview (5), a link (7), a poll (8).
        int[][] postSections = {{3, R.id.ll_postAttachVideo}, {4, R.id.ll_postAttachAudio}, {5, R.id.ll_postAttachDocNotPreview},
                {7, R.id.ll_postAttachLink}, {8, R.id.ll_postAttachPoll}};
        HashMap<Integer, View> posts = new HashMap<>();
        for (int[] postSection : postSections) {
            dayRow(calendar, vkDate(context, postSection[0])).findViewById(R.id.ll_calendarDay).performClick();
            View post = postRow(calendar, vkPost(context, postSection[0]).getString("text"));
            for (int section : new int[]{R.id.ll_postAttachPhoto, R.id.ll_postAttachVideo, R.id.ll_postAttachAudio,
                    R.id.ll_postAttachDocPreviewPhoto, R.id.ll_postAttachDocNotPreview, R.id.ll_postAttachLink, R.id.ll_postAttachPoll}) {
                assertEquals(section == postSection[1], post.findViewById(section).getVisibility() == View.VISIBLE);
            }
            posts.put(postSection[0], post);
        }
        assertEquals(1, ((RecyclerView) posts.get(3).findViewById(R.id.rv_postAttachVideo)).getAdapter().getItemCount());
        assertEquals("Кино -Группа крови", text(posts.get(4), R.id.tv_attachAudio));
        assertEquals(2, ((LinearLayout) posts.get(4).findViewById(R.id.ll_postAttachAudio)).getChildCount());
        assertEquals("Книга рецептов.pdf", text(posts.get(5), R.id.tv_attachDocTitle));
        assertEquals("Пельмени ручной лепки", text(posts.get(7), R.id.tv_attachLinkTitle));
        assertEquals("Что приготовить на выходных?", text(posts.get(8), R.id.tv_attachPollQuestions));
    }

    @Test
    public void removingAPostDeletesItOnVkAndLowersItsDaysCount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        PublishCalendar calendar = openCalendar();
        LocalDate day = vkDate(context, 11);
        int published = vkTexts(context, day, false).size();
        int postponed = vkTexts(context, day, true).size();
        dayRow(calendar, day).findViewById(R.id.ll_calendarDay).performClick();
        View post = postRow(calendar, "Отложенный пост: салат оливье к празднику.");

        post.findViewById(R.id.tv_postRemove).performClick();

        settleUntil(() -> vkPostCount(context, 11) == 0);
        for (View row : postRows(calendar)) {
            assertFalse(text(row, R.id.tv_postText).equals("Отложенный пост: салат оливье к празднику."));
        }
        assertEquals("Посты " + published + "/" + (postponed - 1), text(dayRow(calendar, day), R.id.tv_calendarPostCount));
    }

    // ------------------------------------------------------------------ viewing a photo and a gif

    @Test
    public void tappingAPostsPhotoOpensItFittedToTheScreenAndADoubleTapZoomsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        PublishCalendar calendar = openCalendar();
        LocalDate day = vkDate(context, 2);
        dayRow(calendar, day).findViewById(R.id.ll_calendarDay).performClick();
        RecyclerView photos = postRow(calendar, vkPost(context, 2).getString("text")).findViewById(R.id.rv_postAttachPhoto);
        layOut(photos, 2000, 2000);
        ImageView thumb = photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_attachPhoto);
        settleUntil(() -> thumb.getDrawable() != null);
        thumb.performClick();

        Intent intent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(GalleryPhoto.class.getName(), intent.getComponent().getClassName());
        GalleryPhoto viewer = Robolectric.buildActivity(GalleryPhoto.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView photo = viewer.findViewById(R.id.iv_galleryPhoto);
        assertNotNull(photo.getDrawable());
        // The 1280x960 photo fills the screen's width.
        int screenWidth = viewer.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, photo.getLayoutParams().width);
        assertEquals(screenWidth * 960 / 1280, photo.getLayoutParams().height);

        View layout = viewer.findViewById(R.id.ll_galleryPhoto);
        // Two taps more than a second apart are no double tap.
        tap(layout, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        tap(layout, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(screenWidth, photo.getLayoutParams().width);
        // A double tap zooms by half, a second one goes back.
        tap(layout, 100, 100);
        tap(layout, 105, 105);
        assertEquals((int) (screenWidth * 1.5), photo.getLayoutParams().width);
        shadowOf(Looper.getMainLooper()).idle();
        tap(layout, 100, 100);
        tap(layout, 100, 100);
        assertEquals(screenWidth, photo.getLayoutParams().width);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A long swipe down closes it.
        float density = viewer.getResources().getDisplayMetrics().density;
        touch(layout, MotionEvent.ACTION_DOWN, 100, 50);
        touch(layout, MotionEvent.ACTION_MOVE, 100, 50 + 180 * density);
        assertTrue(viewer.isFinishing());
    }

    @Test
    @Config(shadows = GifMovie.class)
    public void tappingAPostsGifOpensItsPreviewAndThenPlaysTheDownloadedGif() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        Intent intent = openGifOfPost6(context);

        GalleryDocGif viewer = Robolectric.buildActivity(GalleryDocGif.class, intent).setup().get();
        assertEquals("Блины.gif", text(viewer, R.id.tv_galleryDocGif));
        assertNotNull(((ImageView) viewer.findViewById(R.id.iv_galleryDocGifPreview)).getDrawable());
        FrameLayout container = viewer.findViewById(R.id.fl_galleryDocGifContainer);
        settleUntil(() -> gifIn(container) != null);

        GifView gif = gifIn(container);
        // The stand-in's gif is 32x24.
        assertEquals(32, gif.getMovieWidth());
        // The gif is scaled over the preview, which spans the screen's width.
        int screenWidth = viewer.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, viewer.findViewById(R.id.iv_galleryDocGifPreview).getLayoutParams().width);
        assertEquals((float) screenWidth / gif.getMovieWidth(), gif.getScaleX(), 0.001f);
        assertEquals("", text(viewer, R.id.tv_galleryDocGifProgress));
    }

    @Test
    public void aGifThatCannotBeDownloadedShowsTheErrorAndKeepsThePreview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        Intent intent = openGifOfPost6(context);
        HashMap data = (HashMap) intent.getSerializableExtra(GalleryDocGif.dataKey);
        // The doc's file is gone from VK's server.
        data.put(AttachmentParser.docUrl, ((String) data.get(AttachmentParser.docUrl)).replaceAll("_\\d+$", "_999"));
        intent.putExtra(GalleryDocGif.dataKey, data);

        GalleryDocGif viewer = Robolectric.buildActivity(GalleryDocGif.class, intent).setup().get();
        settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось загрузить гифку: Ошибка HTTP 404"));
        assertNull(gifIn(viewer.findViewById(R.id.fl_galleryDocGifContainer)));
        assertNotNull(((ImageView) viewer.findViewById(R.id.iv_galleryDocGifPreview)).getDrawable());
        assertEquals("", text(viewer, R.id.tv_galleryDocGifProgress));
    }

    // ------------------------------------------------------------------ picking photos from VK albums

    @Test
    public void picksPhotosFromAGroupsAlbumChosenFromTheAdminGroups() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String userId = VkHost.signIn(context);
        context.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit()
                .putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + userId, new HashSet<>(Arrays.asList(GROUP)))
                .putString(GroupsAdminFragment.groupNameKeyPrefix + GROUP, "Кулинарные рецепты").commit();
        // A post being created: attach, photo, from VK albums, the group.
        PostCreate postCreate = Robolectric.buildActivity(PostCreate.class,
                new Intent().putExtra(FeedsFragment.feedsNameKey, "@createPost")).setup().get();
        postCreate.findViewById(R.id.iv_postCreateAttachAdd).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_dialogCreatePostAttachPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Кулинарные рецепты", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        ShadowActivity.IntentForResult forAlbums = shadowOf(postCreate).getNextStartedActivityForResult();
        assertEquals(2, forAlbums.requestCode);

        VKGalleryAlbums albums = Robolectric.buildActivity(VKGalleryAlbums.class, forAlbums.intent).setup().get();
        GridView albumGrid = albums.findViewById(R.id.gv_vkGalleryAlbums);
        settleUntil(() -> albumGrid.getAdapter() != null);
        layOut(albumGrid, 480, 2000);
        assertEquals(2, albumGrid.getAdapter().getCount());
        View dishes = albumGrid.getChildAt(0);
        assertEquals("Блюда", text(dishes, R.id.tv_vkGalleryAlbumTitle));
        assertEquals("3", text(dishes, R.id.tv_vkGalleryAlbumSize));
        dishes.performClick();

        Intent photosIntent = shadowOf(albums).getNextStartedActivityForResult().intent;
        VKGalleryPhoto photos = Robolectric.buildActivity(VKGalleryPhoto.class, photosIntent).setup().get();
        GridView photoGrid = photos.findViewById(R.id.gv_vkGalleryPhoto);
        settleUntil(() -> photoGrid.getAdapter() != null);
        layOut(photoGrid, 480, 2000);
        assertEquals(3, photoGrid.getAdapter().getCount());
        ((CheckBox) photoGrid.getChildAt(1).findViewById(R.id.cb_vkGalleryPhoto)).setChecked(true);
        photos.findViewById(R.id.tv_vkGalleryPhotoAdd).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        Intent result = shadowOf(photos).getResultIntent();
        ArrayList picked = (ArrayList) result.getSerializableExtra(VKGalleryAlbums.arrAttachPhotoKey);
        assertEquals(1, picked.size());
        HashMap photo = (HashMap) picked.get(0);
        JSONArray vkAlbum = VkHost.api(context, "photos.get", "owner_id=-" + GROUP + "&album_id=1&count=100")
                .getJSONObject("response").getJSONArray("items");
        assertEquals(vkAlbum.getJSONObject(1).getString("id"), photo.get(VKGalleryPhoto.photoIdKey));
        assertEquals("-" + GROUP, photo.get(VKGalleryPhoto.ownerIdKey));
        // The albums screen hands the pick on to the post and closes.
        shadowOf(albums).receiveResult(photosIntent, Activity.RESULT_OK, result);
        assertTrue(albums.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        assertEquals(picked, shadowOf(albums).getResultIntent().getSerializableExtra(VKGalleryAlbums.arrAttachPhotoKey));
    }

    @Test
    public void accountAlbumsAreTheUsersOwnAndClosingWithoutAPickReturnsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        VKGalleryAlbums albums = Robolectric.buildActivity(VKGalleryAlbums.class, new Intent()
                .putExtra(GroupsAdminFragment.groupIdKey, "0").putExtra(VKGalleryAlbums.typeKey, VKGalleryAlbums.accountKey)).setup().get();
        GridView albumGrid = albums.findViewById(R.id.gv_vkGalleryAlbums);
        settleUntil(() -> albumGrid.getAdapter() != null);
        layOut(albumGrid, 480, 2000);
        assertEquals(1, albumGrid.getAdapter().getCount());
        assertEquals("Отпуск 2023", text(albumGrid.getChildAt(0), R.id.tv_vkGalleryAlbumTitle));
        albumGrid.getChildAt(0).performClick();

        VKGalleryPhoto photos = Robolectric.buildActivity(VKGalleryPhoto.class,
                shadowOf(albums).getNextStartedActivityForResult().intent).setup().get();
        GridView photoGrid = photos.findViewById(R.id.gv_vkGalleryPhoto);
        settleUntil(() -> photoGrid.getAdapter() != null);
        assertEquals(2, photoGrid.getAdapter().getCount());
        photos.findViewById(R.id.tv_vkGalleryPhotoAdd).performClick();
        assertTrue(photos.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photos).getResultCode());
        assertNull(shadowOf(photos).getResultIntent());
    }

    // ------------------------------------------------------------------ picking videos and docs

    @Test
    public void searchesVideosNarrowsThemWithTheFilterAndPicksOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        VKGalleryVideo gallery = Robolectric.buildActivity(VKGalleryVideo.class).setup().get();
        settleUntil(() -> gallery.findViewById(R.id.pb_vkGalleryVideoSearch).getVisibility() == View.GONE);
        RecyclerView list = gallery.findViewById(R.id.rv_vkGalleryVideo);
        // The user's own videos first.
        assertEquals(Arrays.asList("Мой первый влог"), titles(list, R.id.tv_vkGalleryVideoTitle));
        assertEquals("7:00", text(row(list, 0), R.id.tv_vkGalleryVideoTime));

        type(gallery, R.id.et_vkGalleryVideoSearch, "путешеств", R.id.pb_vkGalleryVideoSearch);
        assertEquals(Arrays.asList("Трейлер: Путешествие на край света", "Обзор сериалов: лучшие путешествия"),
                titles(list, R.id.tv_vkGalleryVideoTitle));
        assertEquals("Просмотров: 450000", text(row(list, 0), R.id.tv_vkGalleryVideoViews));

        // Only long videos.
        gallery.findViewById(R.id.iv_vkGalleryVideoFilter).performClick();
        gallery.getFragmentManager().executePendingTransactions();
        View filter = ((VideoFilterDialog) gallery.getFragmentManager().findFragmentByTag(VideoFilterDialog.class.getName())).getView();
        ((Spinner) filter.findViewById(R.id.sp_dialogVideoFilterLength)).setSelection(2);
        filter.findViewById(R.id.tv_dialogVideoFilterSave).performClick();
        settleUntil(() -> gallery.findViewById(R.id.pb_vkGalleryVideoSearch).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Обзор сериалов: лучшие путешествия"), titles(list, R.id.tv_vkGalleryVideoTitle));
        assertEquals("25:00", text(row(list, 0), R.id.tv_vkGalleryVideoTime));
        assertEquals(View.GONE, gallery.findViewById(R.id.pb_vkGalleryVideoSearch).getVisibility());

        ((CheckBox) row(list, 0).findViewById(R.id.cb_vkGalleryVideo)).setChecked(true);
        gallery.findViewById(R.id.tv_vkGalleryVideoAdd).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList picked = (ArrayList) shadowOf(gallery).getResultIntent().getSerializableExtra(VKGalleryVideo.arrAttachVideoKey);
        assertEquals("video-170005_2", ((HashMap) picked.get(0)).get(VKGalleryVideo.videoAttachKey));
    }

    @Test
    public void videoSearchWantsThreeLettersAnEmptyFieldBringsBackOwnVideosAndATapOpensTheVideo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        VKGalleryVideo gallery = Robolectric.buildActivity(VKGalleryVideo.class).setup().get();
        settleUntil(() -> gallery.findViewById(R.id.pb_vkGalleryVideoSearch).getVisibility() == View.GONE);
        RecyclerView list = gallery.findViewById(R.id.rv_vkGalleryVideo);

        type(gallery, R.id.et_vkGalleryVideoSearch, " к ", R.id.pb_vkGalleryVideoSearch);
        assertEquals("Введите больше двух символов", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Мой первый влог"), titles(list, R.id.tv_vkGalleryVideoTitle));
        type(gallery, R.id.et_vkGalleryVideoSearch, "карелия", R.id.pb_vkGalleryVideoSearch);
        assertEquals(Arrays.asList("Карелия с высоты"), titles(list, R.id.tv_vkGalleryVideoTitle));
        type(gallery, R.id.et_vkGalleryVideoSearch, "", R.id.pb_vkGalleryVideoSearch);
        assertEquals(Arrays.asList("Мой первый влог"), titles(list, R.id.tv_vkGalleryVideoTitle));

        row(list, 0).findViewById(R.id.ll_vkGalleryVideo).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://vk.com/video100001_1", open.getDataString());
        // Nothing picked: no result.
        gallery.findViewById(R.id.tv_vkGalleryVideoAdd).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    @Test
    public void searchesDocsOnVkAndAnEmptyFieldBringsBackOwnDocs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VkHost.signIn(context);
        VKGalleryDoc gallery = Robolectric.buildActivity(VKGalleryDoc.class).setup().get();
        settleUntil(() -> gallery.findViewById(R.id.pb_vkGalleryDocSearch).getVisibility() == View.GONE);
        RecyclerView list = gallery.findViewById(R.id.rv_vkGalleryDoc);
        List<String> own = titles(list, R.id.tv_vkGalleryDocTitle);
        assertEquals(new HashSet<>(Arrays.asList("Резюме.docx", "Котик.gif")), new HashSet<>(own));

        type(gallery, R.id.et_vkGalleryDocSearch, "рецепт", R.id.pb_vkGalleryDocSearch);
        assertEquals(Arrays.asList("Книга рецептов.pdf"), titles(list, R.id.tv_vkGalleryDocTitle));
        assertEquals(View.GONE, gallery.findViewById(R.id.pb_vkGalleryDocSearch).getVisibility());
        type(gallery, R.id.et_vkGalleryDocSearch, "ре", R.id.pb_vkGalleryDocSearch);
        assertEquals(gallery.getString(R.string.galleryVKDocFindErr), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Книга рецептов.pdf"), titles(list, R.id.tv_vkGalleryDocTitle));
        type(gallery, R.id.et_vkGalleryDocSearch, "", R.id.pb_vkGalleryDocSearch);
        assertEquals(own, titles(list, R.id.tv_vkGalleryDocTitle));

        // A found doc is picked.
        type(gallery, R.id.et_vkGalleryDocSearch, "рецепт", R.id.pb_vkGalleryDocSearch);
        ((CheckBox) row(list, 0).findViewById(R.id.cb_vkGalleryDoc)).setChecked(true);
        gallery.findViewById(R.id.tv_vkGalleryDocAdd).performClick();
        ArrayList picked = (ArrayList) shadowOf(gallery).getResultIntent().getSerializableExtra(VKGalleryDoc.arrAttachVideoKey);
        assertEquals("doc-170001_1", ((HashMap) picked.get(0)).get(VKGalleryDoc.docAttachKey));
    }

    // ------------------------------------------------------------------ helpers

    private static PublishCalendar openCalendar() throws Exception {
        // The calendar is reached from the main screen, which hands the application to this field.
        android.support.a.a.a = (AppClass) RuntimeEnvironment.getApplication();
        // The user has opened the calendar's help before, so its icon no longer pulses (an endless
        // animation would keep Robolectric's looper busy for ever).
        RuntimeEnvironment.getApplication().getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit()
                .putBoolean("publishCalendarHelp", true).commit();
        PublishCalendar calendar = Robolectric.buildActivity(PublishCalendar.class,
                new Intent().putExtra(GroupsAdminFragment.groupIdKey, GROUP)).setup().get();
        settleUntil(() -> calendar.findViewById(R.id.rv_publishCalendarPosts).getVisibility() == View.VISIBLE);
        return calendar;
    }

    /** The group's gif post (6): its day in the calendar, the tap on its gif; the intent it starts. */
    private static Intent openGifOfPost6(Context context) throws Exception {
        PublishCalendar calendar = openCalendar();
        dayRow(calendar, vkDate(context, 6)).findViewById(R.id.ll_calendarDay).performClick();
        RecyclerView docs = postRow(calendar, "Гифка дня: идеальный блин.").findViewById(R.id.rv_postAttachDocPreviewPhoto);
        layOut(docs, 2000, 2000);
        View doc = docs.findViewHolderForAdapterPosition(0).itemView;
        settleUntil(() -> ((ImageView) doc.findViewById(R.id.iv_attachDocPreviewPhoto)).getDrawable() != null);
        doc.findViewById(R.id.fl_attachDocPreviewPhoto).performClick();
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(GalleryDocGif.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits, if need be, so that "now" and "two minutes on" fall on the same day. */
    private static void awayFromMidnight() throws InterruptedException {
        LocalTime now = LocalTime.now();
        if (now.isAfter(LocalTime.of(23, 57))) {
            Thread.sleep(Duration.between(now, LocalTime.MAX).toMillis() + 2000);
        }
    }

    private static GifView gifIn(FrameLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof GifView) {
                return (GifView) container.getChildAt(i);
            }
        }
        return null;
    }

    private static int vkPostCount(Context context, int id) {
        try {
            return VkHost.api(context, "wall.getById", "posts=-" + GROUP + "_" + id).getJSONArray("response").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject vkPost(Context context, int id) throws Exception {
        return VkHost.api(context, "wall.getById", "posts=-" + GROUP + "_" + id).getJSONArray("response").getJSONObject(0);
    }

    private static LocalDate vkDate(Context context, int id) throws Exception {
        return localDate(vkPost(context, id).getLong("date"));
    }

    private static LocalDate localDate(long unix) {
        return Instant.ofEpochSecond(unix).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The texts of the group's posts on VK that fall on the day, published or postponed. */
    private static List<String> vkTexts(Context context, LocalDate day, boolean postponed) throws Exception {
        JSONArray items = VkHost.api(context, "wall.get", "owner_id=-" + GROUP + "&count=100"
                + (postponed ? "&filter=postponed" : "")).getJSONObject("response").getJSONArray("items");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            if (localDate(items.getJSONObject(i).getLong("date")).equals(day)) {
                texts.add(items.getJSONObject(i).getString("text"));
            }
        }
        return texts;
    }

    /** The calendar's cell of the day: cells run from 24 days back to 24 days on. */
    private static View dayRow(PublishCalendar calendar, LocalDate day) {
        int position = 24 + (int) ChronoUnit.DAYS.between(LocalDate.now(), day);
        RecyclerView days = calendar.findViewById(R.id.rv_publishCalendarDate);
        return row(days, position);
    }

    private static List<View> postRows(PublishCalendar calendar) {
        RecyclerView posts = calendar.findViewById(R.id.rv_publishCalendarPosts);
        assertEquals(View.VISIBLE, posts.getVisibility());
        layOut(posts, 480, 40000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < posts.getAdapter().getItemCount(); i++) {
            rows.add(posts.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static View postRow(PublishCalendar calendar, String text) {
        for (View row : postRows(calendar)) {
            if (text(row, R.id.tv_postText).equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no post " + text);
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layOut(list, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list, int titleId) {
        layOut(list, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, titleId));
        }
        return titles;
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Types the text into the search field and waits out the pause after typing and the search (its spinner). */
    private static void type(Activity activity, int fieldId, String text, int progressId) throws Exception {
        ((EditText) activity.findViewById(fieldId)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        settleUntil(() -> activity.findViewById(progressId).getVisibility() == View.GONE);
    }

    /** Waits for the app's background work until the user can see it is done. */
    private static void settleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            VkHost.settle();
            Thread.sleep(20);
        }
        assertTrue("the app's work never showed (on screen or on VK)", done.getAsBoolean());
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The device's GIF decoder, which Robolectric lacks (its Movie decodes nothing): the size from
     * the GIF's header, the duration from its frame delays.
     */
    @Implements(Movie.class)
    public static class GifMovie {
        private int width;
        private int height;
        private int duration;

        @Implementation
        protected static Movie nativeDecodeStream(InputStream stream) throws IOException {
            byte[] b = stream.readAllBytes();
            if (b.length < 10 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
                return null;
            }
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            GifMovie shadow = Shadow.extract(movie);
            shadow.width = (b[6] & 0xff) | (b[7] & 0xff) << 8;
            shadow.height = (b[8] & 0xff) | (b[9] & 0xff) << 8;
            for (int i = 0; i + 5 < b.length; i++) {
                if (b[i] == 0x21 && (b[i + 1] & 0xff) == 0xf9 && b[i + 2] == 4) {
                    shadow.duration += ((b[i + 4] & 0xff) | (b[i + 5] & 0xff) << 8) * 10;
                }
            }
            return movie;
        }

        @Implementation
        protected int width() {
            return width;
        }

        @Implementation
        protected int height() {
            return height;
        }

        @Implementation
        protected int duration() {
            return duration;
        }
    }
}
