package com.vk.vkgrabber;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.vk.api.AccountPrefs;
import com.vk.vkgrabber.grabber.LikesList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every activity in the manifest opens, with the extras its callers pass, without a missing
 * resource or a crash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarGalleryTest.GifMovie.class)
public class AllScreensTest {

    @Test
    public void everyActivityOpensWithItsCallersExtras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartTest.installStore(app);
        String userId = VkHost.signIn(app);
        android.support.a.a.a = (AppClass) app;
        String group = "170001";

        // A post of the group as the feed cards hold it, with its attachments.
        JSONObject wall = VkHost.api(app, "wall.get", "owner_id=-" + group + "&count=100").getJSONObject("response");
        ArrayList posts = (ArrayList) WallPostParser.parseWallPosts(new JSONArray().put(wall)).get(group);
        HashMap photo = null;
        HashMap gif = null;
        HashMap post = (HashMap) posts.get(0);
        for (Object item : posts) {
            HashMap attachments = (HashMap) ((HashMap) item).get(WallPostParser.attachments);
            for (Object p : (ArrayList) attachments.getOrDefault(AttachmentParser.photo, new ArrayList())) {
                photo = photo == null ? (HashMap) p : photo;
            }
            for (Object d : (ArrayList) attachments.getOrDefault(AttachmentParser.doc, new ArrayList())) {
                gif = gif == null && !((ArrayList) ((HashMap) d).get(AttachmentParser.docPreviewPhoto)).isEmpty() ? (HashMap) d : gif;
            }
        }
        ArrayList<String> photoPaths = new ArrayList<>();
        photoPaths.add(app.getFilesDir() + "/photo.png");

        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        screens.put(Help.class, intent(app, Help.class).putExtra(Help.typeExtra, Help.defaultTypeExtra));
        screens.put(PollsAdd.class, intent(app, PollsAdd.class));
        screens.put(ProBuy.class, intent(app, ProBuy.class));
        screens.put(VKGalleryDoc.class, intent(app, VKGalleryDoc.class).putExtra(GroupsAdminFragment.groupIdKey, group));
        screens.put(FeedsCreate.class, intent(app, FeedsCreate.class).putExtra(FeedsCreate.modeKey, FeedsCreate.newModeValue));
        screens.put(FeedsMenu.class, intent(app, FeedsMenu.class).putExtra(FeedsFragment.feedsNameKey, "feed"));
        screens.put(Scheduler.class, intent(app, Scheduler.class).putExtra(GroupsAdminFragment.groupIdKey, group));
        screens.put(SchedulerTask.class, intent(app, SchedulerTask.class).putExtra(GroupsAdminFragment.groupIdKey, group).putExtra(SchedulerTask.modeExtra, SchedulerTask.modeCreate));
        screens.put(SchedulerTaskPollCreate.class, intent(app, SchedulerTaskPollCreate.class).putExtra(GroupsAdminFragment.groupIdKey, group));
        screens.put(PostCreate.class, intent(app, PostCreate.class).putExtra(FeedsFragment.feedsNameKey, "@createPost"));
        screens.put(PostCreateWTMark.class, intent(app, PostCreateWTMark.class).putExtra(PostCreateWTMark.PHOTO_DATA_KEY, photoPaths));
        screens.put(ManagerPostponed.class, intent(app, ManagerPostponed.class).putExtra(GroupsAdminFragment.groupIdKey, group));
        screens.put(PostponedStack.class, intent(app, PostponedStack.class).putExtra(AccountPrefs.ACCOUNT_ID_KEY, userId).putExtra(GroupsAdminFragment.groupIdKey, group));
        screens.put(Notice.class, intent(app, Notice.class).putExtra(GroupsAdminFragment.groupIdKey, group));
        screens.put(Comments.class, intent(app, Comments.class).putExtra(Comments.OWNER_ID_EXTRA, "-" + group).putExtra(Comments.POST_ID_EXTRA, (String) post.get(WallPostParser.postId)));
        screens.put(RepostFriends.class, intent(app, RepostFriends.class).putExtra(RepostFriends.postDataKey, post));
        screens.put(PublishCalendar.class, intent(app, PublishCalendar.class).putExtra(GroupsAdminFragment.groupIdKey, group));
        screens.put(VKGalleryAlbums.class, intent(app, VKGalleryAlbums.class).putExtra(GroupsAdminFragment.groupIdKey, group).putExtra(VKGalleryAlbums.typeKey, VKGalleryAlbums.groupKey));
        screens.put(VKGalleryPhoto.class, intent(app, VKGalleryPhoto.class).putExtra(GroupsAdminFragment.groupIdKey, group).putExtra(VKGalleryAlbums.typeKey, VKGalleryAlbums.groupKey).putExtra(VKGalleryAlbums.albumIdKey, "wall"));
        screens.put(VKGalleryVideo.class, intent(app, VKGalleryVideo.class).putExtra(GroupsAdminFragment.groupIdKey, group));
        screens.put(GalleryPhoto.class, intent(app, GalleryPhoto.class).putExtra(GalleryPhoto.dataExtra, (Serializable) photo));
        screens.put(GalleryDocGif.class, intent(app, GalleryDocGif.class).putExtra(GalleryDocGif.dataKey, (Serializable) gif));
        screens.put(LikesList.class, intent(app, LikesList.class).putExtra(GroupsAdminFragment.groupIdKey, group).putExtra(WallPostParser.postId, (String) post.get(WallPostParser.postId)));
        screens.put(Sources.class, intent(app, Sources.class).putExtra(FeedsFragment.feedsNameKey, "feed"));
        screens.put(Search.class, intent(app, Search.class));
        screens.put(Faves.class, intent(app, Faves.class));
        screens.put(VKGrabber.class, intent(app, VKGrabber.class));
        screens.put(LoginActivityAccountAdd.class, intent(app, LoginActivityAccountAdd.class));
        screens.put(LoginActivity.class, intent(app, LoginActivity.class));

        // The list covers every activity the manifest declares.
        Set<String> declared = new HashSet<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        for (Class<? extends Activity> screen : screens.keySet()) {
            declared.remove(screen.getName());
        }
        assertFalse("activities not opened: " + declared, !declared.isEmpty());

        for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet()) {
            try {
                Robolectric.buildActivity(screen.getKey(), screen.getValue()).setup();
                VkHost.settle();
            } catch (RuntimeException e) {
                throw new AssertionError(screen.getKey().getSimpleName() + " does not open", e);
            }
        }
    }

    private static Intent intent(Application app, Class<? extends Activity> screen) {
        return new Intent(app, screen);
    }
}
