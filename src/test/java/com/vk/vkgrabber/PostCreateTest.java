package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vk.api.AccountPrefs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Writing a post: text and smiles, attachments, the groups it goes to, sending it now, the watermark picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostCreateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs in and stores the admin groups as the groups tab saves them; sets the app field as the main screen does. */
    private String signInWithGroups(String... groupIds) throws Exception {
        String userId = VkHost.signIn(app);
        android.support.a.a.a = (AppClass) app;
        SharedPreferences.Editor prefs = app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit();
        for (String id : groupIds) {
            JSONObject group = VkHost.api(app, "groups.getById", "group_id=" + id).getJSONArray("response").getJSONObject(0);
            prefs.putString(GroupsAdminFragment.groupNameKeyPrefix + id, group.getString("name"));
        }
        prefs.putStringSet(GroupsAdminFragment.groupIdsKeyPrefix + userId, new HashSet<>(Arrays.asList(groupIds))).commit();
        return userId;
    }

    /**
     * Robolectric gives each test its own external storage, while the app keeps its folder in static fields set
     * when its classes first load (in an earlier test of this run): point them at this test's storage, as on a device.
     */
    private void repointAppFolderToThisDevice() {
        VKGrabber.appDirPath = android.os.Environment.getExternalStorageDirectory() + "/" + VKGrabber.appFolderName;
        PostCreate.cacheDir = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.cpCacheDir;
        new File(PostCreate.cacheDir).mkdirs();
    }

    /** Opens the screen as the main screen's "create post" button does. */
    private PostCreate open() {
        return Robolectric.buildActivity(PostCreate.class,
                new Intent(app, PostCreate.class).putExtra(FeedsFragment.feedsNameKey, "@createPost")).setup().get();
    }

    private void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, 2000);
    }

    private View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the attach popup and taps one of its rows. */
    private void attach(PostCreate create, int rowId) {
        create.findViewById(R.id.iv_postCreateAttachAdd).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(rowId).performClick();
        assertFalse(popup.isShowing());
    }

    private void tapItem(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        shadowOf(items).performItemClick(position);
    }

    /** The stand-in's posts on a wall, newest first. */
    private JSONArray wall(String groupId, String filter) throws Exception {
        return VkHost.api(app, "wall.get", "owner_id=-" + groupId + "&count=100&filter=" + filter)
                .getJSONObject("response").getJSONArray("items");
    }

    /** The latest post of a wall (a pinned post may come first in wall.get). */
    private JSONObject newest(String groupId, String filter) throws Exception {
        JSONArray items = wall(groupId, filter);
        JSONObject newest = items.getJSONObject(0);
        for (int i = 1; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") > newest.getLong("id")) {
                newest = items.getJSONObject(i);
            }
        }
        return newest;
    }

    private JSONObject postWithText(String groupId, String filter, String text) throws Exception {
        JSONArray items = wall(groupId, filter);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("text").equals(text)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private ArrayList<String> types(JSONObject post) throws Exception {
        ArrayList<String> types = new ArrayList<>();
        JSONArray attachments = post.getJSONArray("attachments");
        for (int i = 0; i < attachments.length(); i++) {
            types.add(attachments.getJSONObject(i).getString("type"));
        }
        return types;
    }

    /** An intent as the system hands it to another activity: its extras parcelled, so lists are copies. */
    private Intent delivered(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Sends now, then lets the one-second timer between groups run and the requests finish. */
    private void sendNow(PostCreate create) throws Exception {
        create.findViewById(R.id.tv_postCreateSendNow).performClick();
        for (int i = 0; i < 6; i++) {
            VkHost.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        VkHost.settle();
    }

    private byte[] standInImage(String name) throws Exception {
        try (InputStream in = new URL("https://api.vk.com/img/" + name + ".png").openStream()) {
            return in.readAllBytes();
        }
    }

    /** Picks a device image through the attach popup: the gallery app answers request 1 with a content uri. */
    private void attachDevicePhoto(PostCreate create, String name) throws Exception {
        attach(create, R.id.ll_dialogCreatePostAttachPhoto);
        tapItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(standInImage(name)));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void writesATextWithSmilesAndSendsItNowWithTheChosenOptions() throws Exception {
        String userId = signInWithGroups("170002");
        PostCreate create = open();

        // One group: the selector is hidden and that group is chosen
        assertEquals(View.GONE, create.findViewById(R.id.ll_postCreateGroupSelect).getVisibility());
        RecyclerView recent = create.findViewById(R.id.rv_postCreateSmilies);
        assertEquals(15, recent.getAdapter().getItemCount());

        EditText text = create.findViewById(R.id.et_postCreateText);
        text.setText("Байкал зовёт ");
        text.setSelection(text.length());
        create.findViewById(R.id.iv_postCreateSmiles).performClick();
        assertTrue(create.smilesDialog.isShowing());
        create.smilesDialog.smilesContainer.findViewWithTag("&#128530;").performClick();
        assertFalse(create.smilesDialog.isShowing());
        assertEquals("Байкал зовёт &#128530;", text.getText().toString());
        // The smile just used moves to the front of the recent row, and is kept
        assertEquals("&#128530;", row(recent, 0).getTag());
        assertTrue(app.getSharedPreferences(SmilesDialog.SMILE_DIR, 0).getString(PostCreate.smilesCodeKey, "").startsWith("[\"&#128530;\""));
        // A smile of the recent row is typed at the cursor too
        row(recent, 1).performClick();
        assertEquals("Байкал зовёт &#128530;&#128512;", text.getText().toString());

        // Options: signed, comments closed
        create.findViewById(R.id.iv_postCreateSettings).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        tapItem(options, 1);
        tapItem(options, 2);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        sendNow(create);
        assertEquals(app.getString(R.string.postSend), ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());

        JSONObject post = postWithText("170002", "all", "Байкал зовёт &#128530;&#128512;");
        assertNotNull(post);
        assertEquals("post", post.getString("post_type"));
        assertEquals(-170002, post.getLong("from_id"));
        assertEquals(Long.parseLong(userId), post.getLong("signer_id"));
        assertEquals(0, post.getJSONObject("comments").getInt("can_post"));
    }

    @Test
    public void choosesTheGroupsAndSendsToEachOfThem() throws Exception {
        signInWithGroups("170001", "170002", "170003");
        PostCreate create = open();
        PostGroupSelect select = create.findViewById(R.id.ll_postCreateGroupSelect);
        assertEquals(View.VISIBLE, select.getVisibility());
        RecyclerView groups = select.findViewById(R.id.rv_postGroupSelect);
        assertEquals(3, groups.getAdapter().getItemCount());

        // Nothing chosen yet
        ((EditText) create.findViewById(R.id.et_postCreateText)).setText("Выходные в Подмосковье");
        create.findViewById(R.id.tv_postCreateSendNow).performClick();
        assertEquals(app.getString(R.string.postGroupSelectErr), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        ArrayList<String> chosen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            CardView card = (CardView) row(groups, i);
            card.performClick();
            chosen.add((String) card.getTag());
            String name = app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).getString(GroupsAdminFragment.groupNameKeyPrefix + card.getTag(), "");
            assertEquals(name, ShadowToast.getTextOfLatestToast());
        }
        // A second tap takes a group off again
        CardView last = (CardView) row(groups, 2);
        last.performClick();
        chosen.remove((String) last.getTag());
        SharedPreferences postPrefs = app.getSharedPreferences(FeedsMenu.prefsPrefixKey + AccountPrefs.getAccountId(app) + "_@createPost", 0);
        assertEquals(new HashSet<>(chosen), postPrefs.getStringSet(PostGroupSelect.GROUP_IDS_KEY, null));
        assertEquals(0, last.getCardBackgroundColor().getDefaultColor());

        // Groups but neither text nor attachment
        ((EditText) create.findViewById(R.id.et_postCreateText)).setText("");
        create.findViewById(R.id.tv_postCreateSendNow).performClick();
        assertEquals(app.getString(R.string.createPostPostErr), ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.et_postCreateText)).setText("Выходные в Подмосковье");
        sendNow(create);
        for (String groupId : chosen) {
            assertNotNull(groupId, postWithText(groupId, "all", "Выходные в Подмосковье"));
        }
        assertEquals(null, postWithText((String) last.getTag(), "all", "Выходные в Подмосковье"));
    }

    @Test
    public void attachesPhotosFromTheDeviceAndFromVkAlbumsAndUploadsThem() throws Exception {
        signInWithGroups("170002");
        PostCreate create = open();
        RecyclerView photos = create.findViewById(R.id.rv_postCreatePhotos);

        attachDevicePhoto(create, "device_640x480");
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(1, photos.getAdapter().getItemCount());
        assertEquals(1, create.attachCount);

        // The camera: it writes the picture where the app asked, through the app's file provider
        repointAppFolderToThisDevice();
        attach(create, R.id.ll_dialogCreatePostAttachPhoto);
        tapItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
        Intent camera = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(standInImage("camera_320x240"));
        }
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(2, photos.getAdapter().getItemCount());
        assertEquals(320, BitmapFactory.decodeFile(create.photoPaths.get(1)).getWidth());
        // The camera's own file is removed once copied
        assertFalse(new File(create.cameraPhotoPath).exists());

        // From the albums of a group: the group chooser, then the album and photo pickers
        attach(create, R.id.ll_dialogCreatePostAttachPhoto);
        tapItem(ShadowAlertDialog.getLatestAlertDialog(), 2);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Путешествия по России", chooser.getListView().getAdapter().getItem(0));
        tapItem(chooser, 0);
        Intent albumsIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(VKGalleryAlbums.class.getName(), albumsIntent.getComponent().getClassName());
        VKGalleryAlbums albums = Robolectric.buildActivity(VKGalleryAlbums.class, albumsIntent).setup().get();
        VkHost.settle();
        GridView albumGrid = albums.findViewById(R.id.gv_vkGalleryAlbums);
        albumGrid.getAdapter().getView(0, null, albumGrid).performClick();
        Intent photoIntent = shadowOf(albums).getNextStartedActivityForResult().intent;
        VKGalleryPhoto gallery = Robolectric.buildActivity(VKGalleryPhoto.class, photoIntent).setup().get();
        VkHost.settle();
        GridView photoGrid = gallery.findViewById(R.id.gv_vkGalleryPhoto);
        ((CheckBox) photoGrid.getAdapter().getView(0, null, photoGrid).findViewById(R.id.cb_vkGalleryPhoto)).setChecked(true);
        gallery.findViewById(R.id.tv_vkGalleryPhotoAdd).performClick();
        shadowOf(albums).receiveResult(photoIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        shadowOf(create).receiveResult(albumsIntent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());

        assertEquals(3, photos.getAdapter().getItemCount());
        assertEquals(3, create.attachCount);
        // The album photo is saved for the upload from the picker's cached copy, at its size
        String picked = (String) ((java.util.HashMap) gallery.photos.get(0)).get(VKGalleryPhoto.photoIdKey);
        Bitmap cached = BitmapFactory.decodeFile(VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + picked + "m");
        Bitmap saved = BitmapFactory.decodeFile(create.photoPaths.get(2));
        assertEquals(cached.getWidth(), saved.getWidth());
        assertEquals(cached.getHeight(), saved.getHeight());

        // Removing a photo drops its file and the count
        attachDevicePhoto(create, "extra_300x200");
        String extra = create.photoPaths.get(3);
        row(photos, 3).findViewById(R.id.iv_postCreateAttachPhotoRemove).performClick();
        assertFalse(new File(extra).exists());
        assertEquals(3, create.attachCount);

        sendNow(create);
        JSONObject post = newest("170002", "all");
        assertEquals(Arrays.asList("photo", "photo", "photo"), types(post));
        assertEquals(-170002, post.getJSONArray("attachments").getJSONObject(0).getJSONObject("photo").getLong("owner_id"));
    }

    @Test
    public void attachesAVideoADocAndAPollFromTheirPickers() throws Exception {
        signInWithGroups("170001");
        PostCreate create = open();

        attach(create, R.id.ll_dialogCreatePostAttachVideo);
        Intent videoIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        VKGalleryVideo videos = Robolectric.buildActivity(VKGalleryVideo.class, videoIntent).setup().get();
        VkHost.settle();
        RecyclerView videoList = videos.findViewById(R.id.rv_vkGalleryVideo);
        ((CheckBox) row(videoList, 0).findViewById(R.id.cb_vkGalleryVideo)).setChecked(true);
        videos.findViewById(R.id.tv_vkGalleryVideoAdd).performClick();
        shadowOf(create).receiveResult(videoIntent, shadowOf(videos).getResultCode(), shadowOf(videos).getResultIntent());
        assertEquals(View.VISIBLE, create.findViewById(R.id.rv_postCreateVideos).getVisibility());
        assertEquals(1, ((RecyclerView) create.findViewById(R.id.rv_postCreateVideos)).getAdapter().getItemCount());

        attach(create, R.id.ll_dialogCreatePostAttachDoc);
        Intent docIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        VKGalleryDoc docs = Robolectric.buildActivity(VKGalleryDoc.class, docIntent).setup().get();
        VkHost.settle();
        RecyclerView docList = docs.findViewById(R.id.rv_vkGalleryDoc);
        ((CheckBox) row(docList, 0).findViewById(R.id.cb_vkGalleryDoc)).setChecked(true);
        docs.findViewById(R.id.tv_vkGalleryDocAdd).performClick();
        shadowOf(create).receiveResult(docIntent, shadowOf(docs).getResultCode(), shadowOf(docs).getResultIntent());
        assertEquals(1, ((RecyclerView) create.findViewById(R.id.rv_postCreateDocs)).getAdapter().getItemCount());

        attach(create, R.id.ll_dialogCreatePostAttachPoll);
        Intent pollIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        PollsAdd pollsAdd = Robolectric.buildActivity(PollsAdd.class, pollIntent).setup().get();
        ((EditText) pollsAdd.findViewById(R.id.et_pollsAddQuestion)).setText("Что печём?");
        ((EditText) pollsAdd.findViewById(R.id.et_pollsAddAnswer1)).setText("Пирог \"Наполеон\"");
        ((EditText) pollsAdd.findViewById(R.id.et_pollsAddAnswer2)).setText("Блины");
        pollsAdd.findViewById(R.id.btn_pollsAddCreate).performClick();
        shadowOf(create).receiveResult(pollIntent, shadowOf(pollsAdd).getResultCode(), shadowOf(pollsAdd).getResultIntent());
        assertEquals(View.VISIBLE, create.findViewById(R.id.ll_postCreatePolls).getVisibility());
        assertEquals("Что печём?", ((TextView) create.findViewById(R.id.tv_postCreatePolls)).getText().toString());
        assertEquals(3, create.attachCount);

        // One poll per post
        attach(create, R.id.ll_dialogCreatePostAttachPoll);
        assertEquals(app.getString(R.string.createPostPollErr), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(create).getNextStartedActivityForResult());

        // An attachment alone is enough to send
        sendNow(create);
        JSONObject post = newest("170001", "all");
        assertEquals(Arrays.asList("video", "doc", "poll"), types(post));
        JSONObject poll = post.getJSONArray("attachments").getJSONObject(2).getJSONObject("poll");
        assertEquals("Что печём?", poll.getString("question"));
        assertEquals(2, poll.getJSONArray("answers").length());
        assertEquals("Пирог \"Наполеон\"", poll.getJSONArray("answers").getJSONObject(0).getString("text"));
        // The poll is the group's, as the post is.
        assertEquals(-170001, poll.getLong("owner_id"));
    }

    @Test
    public void attachmentsStopAtTenAndARemovedOneGivesItsPlaceBack() throws Exception {
        signInWithGroups("170001");
        PostCreate create = open();
        for (int i = 0; i < 10; i++) {
            attachDevicePhoto(create, "p" + i + "_64x48");
        }
        assertEquals(10, ((RecyclerView) create.findViewById(R.id.rv_postCreatePhotos)).getAdapter().getItemCount());

        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        attach(create, R.id.ll_dialogCreatePostAttachPhoto);
        assertEquals(app.getString(R.string.createPostAddErr), ShadowToast.getTextOfLatestToast());
        assertTrue(sources == ShadowAlertDialog.getLatestAlertDialog());
        attach(create, R.id.ll_dialogCreatePostAttachDoc);
        assertEquals(null, shadowOf(create).getNextStartedActivityForResult());

        row((RecyclerView) create.findViewById(R.id.rv_postCreatePhotos), 0).findViewById(R.id.iv_postCreateAttachPhotoRemove).performClick();
        attach(create, R.id.ll_dialogCreatePostAttachDoc);
        assertEquals(VKGalleryDoc.class.getName(), shadowOf(create).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void putsTheChosenWatermarkOnThePhoto() throws Exception {
        signInWithGroups("170002");
        PostCreate create = open();

        // Without photos there is nothing to mark
        create.findViewById(R.id.iv_postCreateWTMark).performClick();
        assertEquals(app.getString(R.string.createPostPhotoNotFound), ShadowToast.getTextOfLatestToast());

        attachDevicePhoto(create, "photo_400x300");
        String photoPath = create.photoPaths.get(0);
        // The user's own marks are kept in the app folder's wt_mark
        File markDir = new File(VKGrabber.appDirPath + VKGrabber.watermarkDir);
        markDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(markDir, "logo.png"))) {
            out.write(standInImage("black_100x50"));
        }

        create.findViewById(R.id.iv_postCreateWTMark).performClick();
        Intent markIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(PostCreateWTMark.class.getName(), markIntent.getComponent().getClassName());
        PostCreateWTMark marker = Robolectric.buildActivity(PostCreateWTMark.class, delivered(markIntent)).setup().get();

        // Apply before choosing a mark
        marker.findViewById(R.id.tv_postCreateWTMarkApply).performClick();
        assertEquals(app.getString(R.string.postCreateWtMarkErr), ShadowToast.getTextOfLatestToast());

        RecyclerView marks = marker.findViewById(R.id.rv_postCreateWtMark);
        assertEquals(1, marks.getAdapter().getItemCount());
        View mark = row(marks, 0);
        assertEquals("logo.png", ((TextView) mark.findViewById(R.id.tv_wtMarkName)).getText().toString());
        mark.performClick();

        ((SeekBar) marker.findViewById(R.id.sb_postCreateWtMarkSize)).setProgress(99);
        assertEquals("Размер: 100", ((TextView) marker.findViewById(R.id.tv_postCreateWtMarkSize)).getText().toString());
        ((RadioButton) marker.findViewById(R.id.rb_postCreateWtMarkGravityStartTop)).setChecked(true);
        assertEquals(android.view.Gravity.START | android.view.Gravity.TOP,
                ((android.widget.FrameLayout.LayoutParams) marker.watermark.getLayoutParams()).gravity);

        int before = BitmapFactory.decodeFile(photoPath).getPixel(10, 10);
        marker.findViewById(R.id.tv_postCreateWTMarkApply).performClick();
        assertEquals(app.getString(R.string.postCreateWtMarkApply), ShadowToast.getTextOfLatestToast());
        Bitmap marked = BitmapFactory.decodeFile(photoPath);
        assertEquals(100, marked.getWidth());
        assertNotEquals(before, marked.getPixel(10, 10));
        // The far corner stays as it was
        assertEquals(before, marked.getPixel(95, 95));

        assertEquals(Activity.RESULT_OK, shadowOf(marker).getResultCode());
        shadowOf(create).receiveResult(markIntent, Activity.RESULT_OK, delivered(shadowOf(marker).getResultIntent()));
        assertEquals(Arrays.asList(photoPath), create.photoPaths);
    }
}
