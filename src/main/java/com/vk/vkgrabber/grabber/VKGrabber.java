/*
 * Main screen after login: it wires a two-tab pager and side-menu clicks, then creates
 * UserInfoCallback, whose constructor sends one API script fetching the user's profile and a wall
 * post. A successful response fills the header, syncs the stored afina flag with the pro state,
 * may show the post as a notice and only then starts the background services. Error code 5 instead
 * logs the account out, clears its stored data and returns to LoginActivity. Static strings build
 * storage paths under one external folder and name the keys shared by the script and its response
 * parser.
 */
package com.vk.vkgrabber.grabber;

import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.g;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.core.AccountUtils;
import com.vk.core.ApiRequest;
import com.vk.core.ApiRequest.ApiCallback;
import com.vk.core.ErrorLogger;
import com.vk.core.api.ApiKeys;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.TabsPagerAdapter;
import com.vk.vkgrabber.parsers.UserParser;
import com.vk.vkgrabber.storage.CacheCleaner;
import com.vk.vkgrabber.storage.ScheduleLoader;
import com.vk.vkgrabber.dialogs.AfinaDialog;
import com.vk.vkgrabber.dialogs.AppInfoDialog;
import com.vk.vkgrabber.dialogs.PinnedNotice;
import com.vk.vkgrabber.dialogs.ScreenTracker;
import com.vk.vkgrabber.help.Help;
import com.vk.vkgrabber.postCreate.PostCreate;
import com.vk.vkgrabber.services.ServiceGroupRequest;
import com.vk.vkgrabber.services.ServiceManagerPostponed;
import com.vk.vkgrabber.services.ServicePostponed;
import com.vk.vkgrabber.services.ServiceScheduler;
import com.vk.vkgrabber.services.ServiceSuggestedNews;
import com.vk.vkgrabber.techExecute.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKGrabber extends g implements OnClickListener {

    /* CONSTANTS BLOCK */

    public static String afinaPrefKey = "afina";
    public static String appFolderName = "VKPost";
    /**
     * Built once when the class loads: if the external storage directory is /storage/emulated/0,
     * this is /storage/emulated/0/VKPost, and the suffixes below are appended to it.
     */
    public static String storageRoot = Environment.getExternalStorageDirectory() + "/" + appFolderName;
    public static String cacheDirSuffix = "/cache";
    public static String accountDirSuffix = "/ac/";
    public static String postDirSuffix = "/ps/";
    public static String userDirSuffix = "/us/";
    public static String photoDirSuffix = "/ph/";
    public static String downloadDirSuffix = "/dg/";
    public static String globalDirSuffix = "/gl/";
    public static String agDirSuffix = "/ag/";
    public static String sgDirSuffix = "/sg/";
    public static String cpDirSuffix = "/cp/";
    public static String ffDirSuffix = "/ff/";
    public static String lgDirSuffix = "/lg/";
    public static String watermarkDirSuffix = "/wt_mark/";
    private static String appAnimKey = "appAnim";
    public static String watermarkTextureDirSuffix = "/wt_texture/";
    // these keys are also used within scripts
    public static String userGetKey = "userGet";
    /**
     * Each key is used twice, as a variable name inside the script and as the field name read back
     * from the response, so changing one string changes both sides together.
     */
    public static String pinnedPostKey = "pinnedPostNotice";
    public static String noticeCodeKey = "noticeCode";
    public static String joinGroupKey = "joinGroup";
    public static String isGroupMemberKey = "isGroupMember";
    public static int pageSize = 25;

    /* END OF CONSTANTS BLOCK */

    public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

    public GeneralClass app;
    private ImageView userPhoto;
    private TextView userNameView;
    public TextView adminGroupLabel;
    private TextView markAccountView;
    private ImageView menuAppIcon;
    public DrawerLayout drawer;
    public AppBarLayout appBar;
    private ViewPager viewPager;
    private TextView tabMyFeeds;
    private TextView tabMyGroupsAdmin;
    private ImageView afinaIcon;
    /**
     * Public so RatingApp can read and write flags through the host; it is set near the start of
     * onCreate, before any fragment or callback reads it.
     */
    public SharedPreferences prefs;
    public float density;


    /**
     * The shown code reacts only to index 0 or 1, highlighting the matching tab and clearing the
     * other; those indexes follow the fragment order added in onCreate.
     */
    private ViewPager.f pageChangeListener = new ViewPager.f() {
        @Override
        public void JloLLIaPa() {

        }

        @Override
        public void a(int offset) {
            if (offset == 0) {
                tabMyFeeds.setBackgroundColor(getResources().getColor(R.color.colorBrilliant));
                tabMyGroupsAdmin.setBackgroundColor(Color.TRANSPARENT);
            }
            if (offset == 1) {
                tabMyFeeds.setBackgroundColor(Color.TRANSPARENT);
                tabMyGroupsAdmin.setBackgroundColor(getResources().getColor(R.color.colorBrilliant));
            }
        }

        @Override
        public void a(int arg0, float arg1, int arg2) {

        }

        @Override
        public void b(int arg0) {

        }
    };

    /**
     * Keeps the stored afina flag equal to the current pro state and swaps the icon to match.
     */
    private void updateAfinaState() {
        if (app.isProEnabled()) {
            ScreenTracker.track(this, "afina", false);
            prefs.edit().putBoolean(afinaPrefKey, true).apply();
            afinaIcon.setImageResource(R.drawable.afina_on);
        } else {
            // The dialog appears only when the stored flag was true, so it is shown once when pro
            // turns off; later calls find false and skip it.
            if (prefs.getBoolean(afinaPrefKey, false)) {
                Builder offAfinaDialog = new Builder(this);
                offAfinaDialog.setTitle(R.string.dialogAfinaOffTitle);
                offAfinaDialog.setMessage(R.string.dialogAfinaOffMessage);
                offAfinaDialog.setPositiveButton("OK", null);
                offAfinaDialog.setCancelable(false);
                offAfinaDialog.show();
            }
            // Written after the dialog check on purpose: writing false first would make the check
            // above always fail.
            prefs.edit().putBoolean(afinaPrefKey, false).apply();
            afinaIcon.setImageResource(R.drawable.afina_off);
        }
    }

    /**
     * Creating an instance is what sends the request: the constructor builds the script and passes
     * this object as the callback for the answer.
     */
    private class UserInfoCallback implements ApiCallback {
        UserInfoCallback() {
            app.parseSignatureInt(775, 779);
            String accountId = AccountUtils.getUserId(VKGrabber.this);
            // The script returns the user's record with photo_100, the first item of one wall's
            // posts, and a joinGroup field that is always an empty string.
            String script = "var " + userGetKey + " = API.users.get({"
                    + "user_id:" + accountId + ", fields:\"photo_100\"" + "});"
                    + "var " + pinnedPostKey + " = API.wall.get({"
                    // pinned posts here
                    + "owner_id:-143013899, count:1}).items[0];"
                    + "var " + joinGroupKey + " = \"\";";

            script += "return {"
                    + "" + userGetKey + ":" + userGetKey + ","
                    + "" + pinnedPostKey + ":" + pinnedPostKey + ","
                    + "" + joinGroupKey + ":" + joinGroupKey
                    + "};";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(ApiKeys.scriptParam, script);
            // The whole script goes as one parameter, so profile and post arrive in a single
            // response handled by onResponse or onError below.
            new ApiRequest(VKGrabber.this).send(this, ApiKeys.scriptMethod, params);
        }

        @Override
        public void JloLLIaPa() {

        }

        @Override
        public void onResponse(JSONObject data) {
            try {
                // getJSONObject and getJSONArray throw if response or userGet is missing; the
                // catch below then logs the raw data and nothing after that point runs, including
                // the service start.
                JSONArray usersGetResponse = data.getJSONObject("response").getJSONArray(userGetKey);
                // optJSONObject gives null if the wall has no posts and items[0] is null; the
                // notice is then not shown, and the rest of the response is still handled.
                JSONObject pinnedNote = data.getJSONObject("response").optJSONObject(pinnedPostKey);
                ArrayList<HashMap<String, String>> userInfo = UserParser.parse(usersGetResponse);
                // The photo is cached per user id, e.g. user 123 gives storageRoot +
                // /cache/ac/123.
                ImageLoader.load(userPhoto, userInfo.get(0).get(UserParser.photoKey), storageRoot + cacheDirSuffix + accountDirSuffix + userInfo.get(0).get(UserParser.idKey));
                userNameView.setText(userInfo.get(0).get(UserParser.nameKey));
                // Called only after the profile loaded, so the pro check and the afina dialog
                // follow a working login.
                updateAfinaState();
                if (pinnedNote != null) {
                    PinnedNotice.show(VKGrabber.this, pinnedNote);
                }
                // Services start last, only when the response parsed, so a failed login never
                // starts them.
                startBackgroundServices();
            } catch (JSONException e) {
                ErrorLogger.log(ErrorLogger.errorTag, e.toString(), data.toString());
            }

        }

        @Override
        public void onError(JSONObject data, int code, String text, String trace) {

            // Code 5 is handled as failed authorization, as the toast at the end says; any other
            // error code leaves the screen as it is.
            if (code == 5) {
                String accountId = AccountUtils.getUserId(VKGrabber.this);
                // The set of postponed items is stored per account; with no stored set the empty
                // default sends no broadcasts.
                Set<String> stringSet = prefs.getStringSet(MyGroupsAdminFragment.postponedSetKey + accountId, new HashSet<String>());
                for (String element : stringSet) {
                    // Each broadcast uses the ServiceManagerPostponed class name as its action and
                    // carries the logout command, the account id and one postponed item.
                    sendBroadcast(new Intent(ServiceManagerPostponed.class.getName()).putExtra(ServiceManagerPostponed.commandKey, ServiceManagerPostponed.commandLogout).putExtra(AccountUtils.userIdKey, accountId).putExtra(MyGroupsAdminFragment.postponedItemKey, element));
                }
                CacheCleaner cleaner = new CacheCleaner(VKGrabber.this);
                cleaner.clear(accountId);
                ScheduleLoader scheduleLoader = new ScheduleLoader(VKGrabber.this);
                scheduleLoader.removeAccount(VKGrabber.this, accountId);
                // The user id is read again here, before the account is removed; the earlier steps
                // already used the same id for cache and schedule cleanup.
                AccountUtils.removeAccount(VKGrabber.this, AccountUtils.getUserId(VKGrabber.this));
                // LoginActivity starts before this screen finishes, and with the account gone it
                // will show the login or account choice again.
                startActivity(new Intent(VKGrabber.this, LoginActivity.class));
                finish();
                Toast toast = Toast.makeText(VKGrabber.this, R.string.userAuthorizationFailed, Toast.LENGTH_LONG);
                toast.show();
            }
        }

    }

    /**
     * Starts the same five services on every successful profile load.
     */
    private void startBackgroundServices() {
        // From API level 26 on, services started this way must use startForegroundService; older
        // versions use plain startService.
        if (Build.VERSION.SDK_INT > 25) {
            startForegroundService(new Intent(this, ServiceSuggestedNews.class));
            startForegroundService(new Intent(this, ServiceGroupRequest.class));
            startForegroundService(new Intent(this, ServicePostponed.class));
            startForegroundService(new Intent(this, ServiceScheduler.class));
            startForegroundService(new Intent(this, ServiceManagerPostponed.class));
        } else {
            startService(new Intent(this, ServiceSuggestedNews.class));
            startService(new Intent(this, ServiceGroupRequest.class));
            startService(new Intent(this, ServicePostponed.class));
            startService(new Intent(this, ServiceScheduler.class));

            startService(new Intent(this, ServiceManagerPostponed.class));
        }
    }

    @Override
    public void JloLLIaPa() {

    }

    @Override
    public void onClick(View v) {

        // Each clicked view id is matched once; ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.ll_vkGrabberMenuPostCreate:
                startActivity(new Intent(this, PostCreate.class).putExtra(GrabberConstants.postCreateKey, "@createPost"));
                break;
            case R.id.ll_vkGrabberMenuApp:
                new AppInfoDialog().show(getFragmentManager(), AppInfoDialog.class.getName());
                menuAppIcon.clearAnimation();
                // Storing appAnim true stops onStart from putting the animation back on later
                // starts.
                prefs.edit().putBoolean(appAnimKey, true).apply();
                break;
            case R.id.iv_vkGrabberMenuHelp:
                startActivity(new Intent(this, Help.class).putExtra(Help.typeExtraKey, Help.typeDefaultValue));
                break;
            case R.id.ll_vkGrabberMenuPro:
                startActivity(new Intent(this, ProBuy.class));
                break;
            case R.id.ll_vkGrabberMenuSettings:
                drawer.e(Gravity.END);
                break;
            case R.id.tv_vkGrabberTabMyFeeds:
                // Tab clicks change the pager page; the page-change listener then updates the tab
                // colors.
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_vkGrabberTabMyGroupsAdmin:
                viewPager.setCurrentItem(1);
                break;
            case R.id.iv_vkGrabberAfina:
                new AfinaDialog().show(getFragmentManager(), AfinaDialog.class.getName());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (GeneralClass) getApplication();
        // The same preferences file as AccountUtils uses, so account data and screen flags share
        // one store.
        prefs = getSharedPreferences(AccountUtils.prefsName, MODE_PRIVATE);
        setContentView(R.layout.vk_grabber);
        density = getResources().getDisplayMetrics().density;
        drawer = findViewById(R.id.dl_vkGrabber);
        appBar = findViewById(R.id.abl_vkGrabber);
        userPhoto = findViewById(R.id.iv_vkGrabberPhoto);
        userNameView = findViewById(R.id.tv_vkGrabberUserName);
        adminGroupLabel = findViewById(R.id.tv_vkGrabberAdminGroup);
        markAccountView = findViewById(R.id.tv_vkGrabberMarkAccount);
        menuAppIcon = findViewById(R.id.iv_vkGrabberMenuApp);
        viewPager = findViewById(R.id.vp_vkGrabberTabs);
        tabMyFeeds = findViewById(R.id.tv_vkGrabberTabMyFeeds);
        tabMyGroupsAdmin = findViewById(R.id.tv_vkGrabberTabMyGroupsAdmin);
        afinaIcon = findViewById(R.id.iv_vkGrabberAfina);
        // Order sets the tab index: the first fragment is page 0 (my feeds), the second page 1
        // (admin groups).
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new GrabberConstants());
        fragments.add(new MyGroupsAdminFragment());
        viewPager.setAdapter(new TabsPagerAdapter(this, f(), fragments));
        viewPager.a(pageChangeListener);
        // clicks
        findViewById(R.id.iv_vkGrabberMenuHelp).setOnClickListener(this);
        findViewById(R.id.ll_vkGrabberMenuPostCreate).setOnClickListener(this);
        findViewById(R.id.ll_vkGrabberMenuApp).setOnClickListener(this);
        findViewById(R.id.ll_vkGrabberMenuPro).setOnClickListener(this);
        findViewById(R.id.ll_vkGrabberMenuSettings).setOnClickListener(this);
        tabMyFeeds.setOnClickListener(this);
        tabMyGroupsAdmin.setOnClickListener(this);
        afinaIcon.setOnClickListener(this);

        // The pro or lite marker is chosen only here, so a change in pro state shows after the
        // screen is recreated.
        if (app.isProEnabled()) {
            markAccountView.setText(R.string.tv_vkGrabberMarkAccountPro);
            markAccountView.setBackgroundResource(R.drawable.shape_mark_pro);
        } else {
            markAccountView.setText(R.string.tv_vkGrabberMarkAccountLite);
            markAccountView.setBackgroundResource(R.drawable.shape_mark_lite);
        }
        // The instance is not kept; the request it sends in its constructor runs on its own and
        // answers through its callbacks.
        new UserInfoCallback();
        new PostLimits(this);
        ScreenTracker.track(this, "vkGrabber", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The menu icon animates on each start until the app info item has been clicked once.
        if (!prefs.getBoolean(appAnimKey, false)) {
            menuAppIcon.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_app));
        }
        ImageLoader.start();
    }

}
