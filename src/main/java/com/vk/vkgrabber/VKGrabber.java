/*
 * Main screen after login: a drawer, an app bar with the user's photo and name, and a two-tab
 * pager holding FeedsFragment and GroupsAdminFragment. The static strings define the
 * external-storage folder layout used for caches and watermarks, next to shared notification ids
 * and a page size. onCreate stores the application object, wires the clicks, sets the Pro or Lite
 * account mark from app.hasSession() and starts loading user info. onStart empties most cache
 * folders each time the activity becomes visible. startServices launches five background services.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.api.AccountPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VKGrabber extends android.support.v4.app.FragmentActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    public AppBarLayout appBar;
    ImageView userPhoto;
    TextView userNameText;
    public TextView adminGroupText;
    private TextView markAccountText;
    private ImageView menuAppIcon;

    private ViewPager tabPager;
    TextView myFeedsTab;
    TextView myGroupsAdminTab;

    private ImageView afinaIcon;

    private float density;
    public static String appFolderName = "VKPost";
    /**
     * Every cache path is appDirPath + cacheDirName + one of the subfolder names below; for
     * example, the photo cache is .../VKPost/cache/ph/.
     */
    public static String appDirPath = Environment.getExternalStorageDirectory() + "/" + appFolderName;
    public static String cacheDirName = "/cache";
    public static String audioCacheDir = "/ac/";
    public static String photoSetCacheDir = "/ps/";
    public static String userCacheDir = "/us/";
    public static String photoCacheDir = "/ph/";
    public static String docCacheDir = "/dg/";
    public static String galleryCacheDir = "/gl/";
    public static String agCacheDir = "/ag/";
    public static String sgCacheDir = "/sg/";
    public static String cpCacheDir = "/cp/";
    public static String ffCacheDir = "/ff/";

    /**
     * cpCacheDir, lgCacheDir and the watermark folder names are not in the list that onStart
     * empties, so their files survive restarts.
     */
    public static String lgCacheDir = "/lg/";
    public static String watermarkDir = "/wt_mark/";
    public static String watermarkTextureDir = "/wt_texture/";

    /**
     * This preference is set once the app-promo menu item is opened, and while it is false onStart
     * animates the menu icon.
     */
    private static String animPrefKey = "appAnim";
    public ArrayList<HashMap<String, String>> adminGroups = new ArrayList();
    public SharedPreferences prefs;

    public static String ugFlag = "ug";
    public static String ppnFlag = "ppn";
    public static String ncFlag = "nc";
    public static String jgFlag = "jg";

    public static int pageSize = 25;

    // Notification ids of services/ServiceGetPinnedPostComments (its foreground notice, which
    // also shows the comments) and services/ServiceMessageResponseNotice (a support reply)
    public static int NOTIFICATION_ID = 1;
    public static int NOTICE_ID_MESSAGE_RESPONSE = 2;

    // Starts the background services, as foreground services above API 25
    static void startServices(VKGrabber grabber) {
        // SDK_INT above 25 means API 26 or later, where the app starts its services with
        // startForegroundService. The early return keeps the plain startService calls for older
        // versions only.
        if (Build.VERSION.SDK_INT > 25) {
            grabber.startForegroundService(new Intent(grabber, ServiceSuggestedNews.class));
            grabber.startForegroundService(new Intent(grabber, ServiceGroupRequest.class));
            grabber.startForegroundService(new Intent(grabber, ServicePostponed.class));
            grabber.startForegroundService(new Intent(grabber, ServiceScheduler.class));
            grabber.startForegroundService(new Intent(grabber, ServiceManagerPostponed.class));
            return;
        }
        grabber.startService(new Intent(grabber, ServiceSuggestedNews.class));
        grabber.startService(new Intent(grabber, ServiceGroupRequest.class));
        grabber.startService(new Intent(grabber, ServicePostponed.class));
        grabber.startService(new Intent(grabber, ServiceScheduler.class));
        grabber.startService(new Intent(grabber, ServiceManagerPostponed.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppClass app = (AppClass) getApplication();
        // Stores the application object in a static field. updateAfinaIcon and VKGrabberDrawer
        // call hasSession through that field, so this line must run before they do.
        android.support.a.a.a = app;
        // prefs is used by onStart, updateAfinaIcon and onClick, so it must be set here before any
        // of them run.
        prefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);

        setContentView(R.layout.vk_grabber);
        density = getResources().getDisplayMetrics().density;

        drawerLayout = (DrawerLayout) findViewById(R.id.dl_vkGrabber);
        appBar = (AppBarLayout) findViewById(R.id.abl_vkGrabber);
        userPhoto = (ImageView) findViewById(R.id.iv_vkGrabberPhoto);
        userNameText = (TextView) findViewById(R.id.tv_vkGrabberUserName);
        adminGroupText = (TextView) findViewById(R.id.tv_vkGrabberAdminGroup);
        markAccountText = (TextView) findViewById(R.id.tv_vkGrabberMarkAccount);
        menuAppIcon = (ImageView) findViewById(R.id.iv_vkGrabberMenuApp);

        tabPager = (ViewPager) findViewById(R.id.vp_vkGrabberTabs);
        myFeedsTab = (TextView) findViewById(R.id.tv_vkGrabberTabMyFeeds);
        myGroupsAdminTab = (TextView) findViewById(R.id.tv_vkGrabberTabMyGroupsAdmin);

        afinaIcon = (ImageView) findViewById(R.id.iv_vkGrabberAfina);

        // The order of this list fixes the page indices: 0 is feeds and 1 is groups admin,
        // matching the setCurrentItem calls in onClick.
        ArrayList tabFragments = new ArrayList();
        tabFragments.add(new FeedsFragment());
        tabFragments.add(new GroupsAdminFragment());
        tabPager.setAdapter(new VKGrabberPagerAdapter(this, getSupportFragmentManager(), tabFragments));
        tabPager.addOnPageChangeListener(pageChangeListener);

        findViewById(R.id.iv_vkGrabberMenuHelp).setOnClickListener(this);
        findViewById(R.id.ll_vkGrabberMenuPostCreate).setOnClickListener(this);
        findViewById(R.id.ll_vkGrabberMenuApp).setOnClickListener(this);
        findViewById(R.id.ll_vkGrabberMenuPro).setOnClickListener(this);
        findViewById(R.id.ll_vkGrabberMenuSettings).setOnClickListener(this);
        myFeedsTab.setOnClickListener(this);
        myGroupsAdminTab.setOnClickListener(this);
        afinaIcon.setOnClickListener(this);

        // The account mark shows Pro when the application reports a session and Lite otherwise,
        // each with its own background shape.
        if (app.hasSession()) {
            markAccountText.setText(R.string.tv_vkGrabberMarkAccountPro);
            markAccountText.setBackgroundResource(R.drawable.shape_mark_pro);
        } else {
            markAccountText.setText(R.string.tv_vkGrabberMarkAccountLite);
            markAccountText.setBackgroundResource(R.drawable.shape_mark_lite);
        }

        new UserInfoRequest(this);
        new ResetHelper(this);
        HelpDialog.show(this, "vkGrabber", true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The menu icon animates on every start until the app-promo item has been opened once; the
        // flag defaults to false.
        boolean isAnimShow = prefs.getBoolean(animPrefKey, false);
        if (!isAnimShow) {
            menuAppIcon.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_app));
        }

        // Each start empties nine cache folders by deleting the files directly inside them.
        // Subfolders are not searched, and File.delete fails on a non-empty directory. listFiles
        // returns null when the path is not a readable directory, hence the null check in the
        // loop.
        String[] cacheDirs = new String[] {audioCacheDir, photoSetCacheDir, userCacheDir, photoCacheDir, docCacheDir, galleryCacheDir, agCacheDir, sgCacheDir, ffCacheDir};
        for (String cacheDir : cacheDirs) {
            File cacheFolder = new File(appDirPath + cacheDirName + cacheDir);
            if (cacheFolder.exists()) {
                File[] cachedFiles = cacheFolder.listFiles();
                for (int i = 0; cachedFiles != null && i < cachedFiles.length; i++) {
                    cachedFiles[i].delete();
                }
            }
        }
    }

    /**
     * Field initializers run when the object is constructed, before onCreate, so this listener
     * already exists when onCreate registers it.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new TabPageChangeListener(this);

    /**
     * The icon shows "on" only when there is a session and at least one texture option is set:
     * replace text, replace photo, or a non-empty texture resource. A session with none of these
     * also shows the "afina" help dialog. Without a session the icon is always off.
     */
    public final void updateAfinaIcon() {
        int resImage;
        if (android.support.a.a.a.hasSession()) {
            if (prefs.getBoolean(TextureSettingsDialog.replaceTextKey, false) || prefs.getBoolean(TextureSettingsDialog.replacePhotoKey, false) || !prefs.getString(TextureSettingsDialog.textureResourceKey, "").isEmpty()) {
                resImage = R.drawable.afina_on;
            } else {
                resImage = R.drawable.afina_off;
                HelpDialog.show(this, "afina", false);
            }
        } else {
            resImage = R.drawable.afina_off;
        }
        afinaIcon.setImageResource(resImage);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_vkGrabberMenuHelp:
                startActivity(new Intent(this, Help.class).putExtra(Help.typeExtra, Help.defaultTypeExtra));
                break;
            case R.id.ll_vkGrabberMenuPostCreate:
                startActivity(new Intent(this, PostCreate.class).putExtra(FeedsFragment.feedsNameKey, "@createPost"));
                break;
            case R.id.ll_vkGrabberMenuApp:
                new AppPromoDialog().show(getFragmentManager(), AppPromoDialog.class.getName());
                menuAppIcon.clearAnimation();
                // Persisting the flag stops the icon animation on later starts.
                prefs.edit().putBoolean(animPrefKey, true).apply();
                break;
            case R.id.ll_vkGrabberMenuPro:
                startActivity(new Intent(this, ProBuy.class));
                break;
            case R.id.tv_vkGrabberTabMyFeeds:
                // Tab indices follow the fragment order set in onCreate.
                tabPager.setCurrentItem(0);
                break;
            case R.id.tv_vkGrabberTabMyGroupsAdmin:
                tabPager.setCurrentItem(1);
                break;
            case R.id.iv_vkGrabberAfina:
                new TextureSettingsDialog().show(getFragmentManager(), TextureSettingsDialog.class.getName());
                break;
            case R.id.ll_vkGrabberMenuSettings:
                // Settings opens the drawer from the end edge.
                drawerLayout.openDrawer(Gravity.END);
        }
    }
}
