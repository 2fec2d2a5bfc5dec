package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.BillingStandInService;
import com.vk.api.AccountPrefs;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs past the start (StartTest): more accounts and choosing one, the storage
 * permission given in the settings, the access check's error path, the feeds and admin-groups
 * tabs, the drawer, the support message, the rating prompt and the pinned notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {

    private static final String MARIA = "100002";
    private static final String ANNA = "100010";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A returning user: the first-run help pages were read and closed.
        app.getSharedPreferences("dialog_help", Context.MODE_PRIVATE).edit().putBoolean("vkGrabber", false).putBoolean("afina", false).commit();
        // An earlier start stored the sign-in scope (LoginActivity drops every account when it changes).
        app.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("permissions", AccountPrefs.FRIENDS_SCOPE).commit();
    }

    // ------------------------------------------------------------------ accounts

    @Test
    public void addsASecondAccountFromTheDrawer() throws Exception {
        String me = VkHost.signIn(app);
        VKGrabber main = openMain();
        openDrawer(main);
        main.findViewById(R.id.ll_vkGrabberDrawerAccountAdd).performClick();
        VkHost.settle();
        AccountAddDialog accounts = accountsDialog(main);
        assertEquals(Arrays.asList("Алексей Смирнов"), accountNames(accounts));
        assertEquals(countLabel(1), accounts.getView().<TextView>findViewById(R.id.tv_accountAddCount).getText().toString());

        // "Add": the sign-in screen for another account; VK's page signs Мария in.
        accounts.getView().findViewById(R.id.tv_accountAdd).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivityAccountAdd.class.getName(), add.intent.getComponent().getClassName());
        LoginActivityAccountAdd login = Robolectric.buildActivity(LoginActivityAccountAdd.class, add.intent).setup().get();
        AuthDialog auth = (AuthDialog) login.getFragmentManager().findFragmentByTag(AuthDialog.class.getSimpleName());
        assertTrue(auth.webViewClient.shouldOverrideUrlLoading(auth.webView, signInRedirect(MARIA)));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, null);
        for (int i = 0; i < 100 && accountNames(accounts).size() < 2; i++) {
            VkHost.settle();
        }

        assertEquals(Arrays.asList("Алексей Смирнов", "Мария Иванова"), accountNames(accounts));
        assertEquals(countLabel(2), accounts.getView().<TextView>findViewById(R.id.tv_accountAddCount).getText().toString());
        assertEquals(set(me, MARIA), AccountPrefs.getAccountIds(app));
        assertEquals("the added account does not take over", me, AccountPrefs.getAccountId(app));

        // Five accounts at most.
        for (String user : new String[]{"100003", "100004", "100005"}) {
            signIn(user, false);
        }
        accounts.getView().findViewById(R.id.tv_accountAdd).performClick();
        assertEquals(app.getString(R.string.accountAddErrorCount), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void choosesAnotherAccountOrRemovesOne() throws Exception {
        installStore();
        String me = VkHost.signIn(app);
        signIn(MARIA, false);
        signIn(ANNA, false);
        VKGrabber main = openMain();
        openDrawer(main);
        main.findViewById(R.id.ll_vkGrabberDrawerAccountAdd).performClick();
        VkHost.settle();
        AccountAddDialog accounts = accountsDialog(main);
        assertEquals(Arrays.asList("Алексей Смирнов", "Анна Фёдорова", "Мария Иванова"), accountNames(accounts));

        // The current account can be neither chosen again nor removed.
        View current = accountRow(accounts, "Алексей Смирнов");
        assertEquals(View.GONE, current.findViewById(R.id.iv_accountAddRemove).getVisibility());
        assertFalse(current.findViewById(R.id.ll_accountAddItem).hasOnClickListeners());

        // Removing another account drops it from the list and from the stored accounts.
        accountRow(accounts, "Анна Фёдорова").findViewById(R.id.iv_accountAddRemove).performClick();
        assertEquals(Arrays.asList("Алексей Смирнов", "Мария Иванова"), accountNames(accounts));
        assertEquals(countLabel(2), accounts.getView().<TextView>findViewById(R.id.tv_accountAddCount).getText().toString());
        assertEquals(set(me, MARIA), AccountPrefs.getAccountIds(app));
        assertNull(AccountPrefs.getAccessTokenFor(app, ANNA));
        assertFalse(main.isFinishing());

        // Choosing Мария restarts through the access check, and the main screen is hers.
        accountRow(accounts, "Мария Иванова").findViewById(R.id.ll_accountAddItem).performClick();
        assertEquals(MARIA, AccountPrefs.getAccountId(app));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        VkHost.settle();
        VkHost.settle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(VKGrabber.class.getName(), next.getComponent().getClassName());
        VKGrabber hers = Robolectric.buildActivity(VKGrabber.class, next).setup().get();
        VkHost.settle();
        assertEquals("Мария Иванова", text(hers, R.id.tv_vkGrabberUserName));
    }

    // ------------------------------------------------------------------ the access check's error path

    @Test
    public void revokedTokenAtTheAccessCheckSendsBackToSignIn() throws Exception {
        installStore();
        String me = VkHost.signIn(app);
        signIn(MARIA, false);
        revoke(me);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        VkHost.settle();
        // Error 5: every account is signed out and the sign-in starts over.
        assertEquals(app.getString(R.string.generalUserAuthorizationFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertNull(AccountPrefs.getAccountId(app));
        assertTrue(AccountPrefs.getAccountIds(app).isEmpty());
        assertNull(AccountPrefs.getAccessTokenFor(app, MARIA));
        Intent restart = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertNull("the main screen opened", shadowOf(login).getNextStartedActivity());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertNotNull(again.getFragmentManager().findFragmentByTag(AuthDialog.class.getSimpleName()));
    }

    @Test
    public void storagePermissionGivenInTheSettingsGoesOnToTheMainScreen() throws Exception {
        installStore();
        VkHost.signIn(app);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // Refused for good: the snackbar leads to the app's settings.
        login.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        login.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(login).clearNextStartedActivities();

        controller.pause().stop();
        assertFalse(login.isFinishing());
        shadowOf(app).grantPermissions(storage);
        controller.restart();
        shadowOf(login).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        VkHost.settle();
        assertEquals(VKGrabber.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull("the main screen opened twice", shadowOf(login).getNextStartedActivity());
        assertTrue(login.isFinishing());
    }

    @Test
    public void revokedTokenOnTheMainScreenSignsOutThatAccountOnly() throws Exception {
        installStore();
        String me = VkHost.signIn(app);
        signIn(MARIA, false);
        revoke(me);

        VKGrabber main = openMain();
        assertEquals(app.getString(R.string.userAuthorizationFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(set(MARIA), AccountPrefs.getAccountIds(app));
        assertNotNull(AccountPrefs.getAccessTokenFor(app, MARIA));

        // Back at the login screen the remaining account is offered to choose.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        VkHost.settle();
        AccountAddDialog accounts = (AccountAddDialog) login.getFragmentManager().findFragmentByTag(AccountAddDialog.class.getName());
        assertNotNull("no account to choose from", accounts);
        assertEquals(Arrays.asList("Мария Иванова"), accountNames(accounts));
    }

    // ------------------------------------------------------------------ the feeds tab

    @Test
    public void feedsTabListsAddsEditsAndRemovesFeeds() throws Exception {
        String me = VkHost.signIn(app);
        feeds(me).edit().putStringSet(FeedsFragment.feedsKey, set("Путешествия", "Кино"))
                .putStringSet("Путешествия", set("170002", "170007")).putStringSet("Кино", set("170005")).commit();
        VKGrabber main = openMain();
        RecyclerView list = main.findViewById(R.id.rv_feeds);
        assertEquals(Arrays.asList("Кино: Групп: 1", "Путешествия: Групп: 2"), feedRows(list));
        assertEquals(View.GONE, main.findViewById(R.id.tv_feedsEmpty).getVisibility());

        // A feed opens its posts.
        feedRow(list, "Кино").findViewById(R.id.ll_feedsItem).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Sources.class.getName(), open.getComponent().getClassName());
        assertEquals("Кино", open.getStringExtra(FeedsFragment.feedsNameKey));

        // "+" creates a feed; the list shows it when the screen comes back.
        main.findViewById(R.id.fab_feedsAdd).performClick();
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FeedsCreate.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(FeedsCreate.newModeValue, create.intent.getStringExtra(FeedsCreate.modeKey));
        FeedsCreate screen = Robolectric.buildActivity(FeedsCreate.class, create.intent).setup().get();
        awaitSearch(screen);
        ((EditText) screen.findViewById(R.id.et_feedsCreateName)).setText("Рецепты");
        for (View row : rows(screen.findViewById(R.id.rv_feedsCreate))) {
            if (((TextView) row.findViewById(R.id.tv_feedsCreateFindName)).getText().toString().equals("Кулинарные рецепты")) {
                row.findViewById(R.id.iv_feedsCreateFindAdd).performClick();
            }
        }
        screen.findViewById(R.id.fl_feedsCreateSave).performClick();
        shadowOf(main).receiveResult(create.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Arrays.asList("Кино: Групп: 1", "Путешествия: Групп: 2", "Рецепты: Групп: 1"), feedRows(list));

        // The pencil offers editing and removal.
        feedRow(list, "Путешествия").findViewById(R.id.iv_feedsEdit).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.feedsDialogMenuTitle), shadowOf(menu).getTitle().toString());
        assertEquals(app.getString(R.string.feedsDialogMenuMessage) + "\n\"Путешествия\"", shadowOf(menu).getMessage().toString());
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FeedsCreate.class.getName(), edit.getComponent().getClassName());
        assertEquals(FeedsCreate.editModeValue, edit.getStringExtra(FeedsCreate.modeKey));
        assertEquals("Путешествия", edit.getStringExtra(FeedsCreate.feedsNameKey));

        removeFeed(list, "Кино");
        assertEquals(Arrays.asList("Путешествия: Групп: 2", "Рецепты: Групп: 1"), feedRows(list));
        assertEquals(set("Путешествия", "Рецепты"), feeds(me).getStringSet(FeedsFragment.feedsKey, null));
        assertFalse(feeds(me).contains("Кино"));

        // With the last feed gone the tab says there are none.
        removeFeed(list, "Путешествия");
        removeFeed(list, "Рецепты");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_feedsEmpty).getVisibility());
    }

    // ------------------------------------------------------------------ the admin-groups tab

    @Test
    public void adminGroupsTabShowsEachGroupsStatsSinceTheLastLook() throws Exception {
        String me = VkHost.signIn(app);
        // Кулинарные рецепты was last looked at three days ago; the others never.
        LocalDate today = LocalDate.now();
        app.getSharedPreferences(GroupsAdminFragment.prefsName, Context.MODE_PRIVATE).edit()
                .putLong("170001" + GroupsAdminFragment.timeSuffix, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        VKGrabber main = openMain();
        main.findViewById(R.id.tv_vkGrabberTabMyGroupsAdmin).performClick();
        RecyclerView list = main.findViewById(R.id.rv_groupsAdmin);
        for (int i = 0; i < 100 && list.getVisibility() != View.VISIBLE; i++) {
            VkHost.settle();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        List<View> rows = rows(list);
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(((TextView) row.findViewById(R.id.tv_groupAdminName)).getText().toString());
        }
        // The groups he edits or runs; the one he only moderates is not his to manage here.
        assertEquals(Arrays.asList("Кулинарные рецепты", "Путешествия по России", "Фотоклуб «Объектив»"), names);
        assertEquals("Групп: 3", text(main, R.id.tv_vkGrabberAdminGroup));
        assertEquals(set("170001", "170002", "170003"), main.prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + me, null));

        String[] ids = {"170001", "170002", "170003"};
        for (int i = 0; i < ids.length; i++) {
            View row = rows.get(i);
            JSONObject group = VkHost.api(app, "groups.getById", "group_id=" + ids[i] + "&fields=members_count").getJSONArray("response").getJSONObject(0);
            LocalDate from = i == 0 ? today.minusDays(3) : today;
            int[] change = subscribers(ids[i], from, today);
            assertEquals("id" + ids[i], ((TextView) row.findViewById(R.id.tv_groupAdminId)).getText().toString());
            assertEquals(String.valueOf(group.getInt("members_count")), ((TextView) row.findViewById(R.id.tv_groupAdminMembersCount)).getText().toString());
            assertEquals(ids[i], "+" + change[0], ((TextView) row.findViewById(R.id.tv_groupAdminMembersCountSigned)).getText().toString());
            assertEquals(ids[i], "-" + change[1], ((TextView) row.findViewById(R.id.tv_groupAdminMembersCountRemove)).getText().toString());
        }

        // A group opens on VK; its menu opens its screens.
        rows.get(1).findViewById(R.id.ll_groupAdminItemClick).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://vk.com/club170002", page.getDataString());
        rows.get(1).findViewById(R.id.iv_groupAdminMenuNotice).performClick();
        Intent notice = shadowOf(main).getNextStartedActivity();
        assertEquals(Notice.class.getName(), notice.getComponent().getClassName());
        assertEquals("170002", notice.getStringExtra(GroupsAdminFragment.groupIdKey));
    }

    @Test
    public void userWhoManagesNoGroupIsToldSo() throws Exception {
        signIn(ANNA, true);
        VKGrabber main = openMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.tv_dialogGroupsNotFoundTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rv_groupsAdmin)).getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------ the drawer

    @Test
    public void drawerOpensFromSettingsAndLeadsToHelpAndSignOut() throws Exception {
        VkHost.signIn(app);
        signIn(MARIA, false);
        VKGrabber main = openMain();
        openDrawer(main);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertNotNull("the app has no version", version);
        assertEquals(app.getString(R.string.admGroupDrawerVersion) + " " + version, text(main, R.id.tv_vkGrabberDrawerVersion));
        // No session with an end date was saved: no day count.
        assertEquals(View.GONE, main.findViewById(R.id.tv_vkGrabberDrawerProDay).getVisibility());

        main.findViewById(R.id.ll_vkGrabberDrawerHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals(Help.defaultTypeExtra, help.getStringExtra(Help.typeExtra));

        // Sign out: every account leaves, and the login screen opens.
        main.findViewById(R.id.ll_vkGrabberDrawerLoginOut).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(AccountPrefs.getAccountId(app));
        assertTrue(AccountPrefs.getAccountIds(app).isEmpty());
    }

    // ------------------------------------------------------------------ support

    @Test
    public void sendsAMessageToSupportWithTheLogs() throws Exception {
        String me = VkHost.signIn(app);
        VKGrabber main = openMain();
        openDrawer(main);
        main.findViewById(R.id.btn_vkGrabberDrawerSupport).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        EditText message = form.findViewById(R.id.et_dialogSupport);

        // Blank text is not sent.
        message.setText("  \n ");
        form.findViewById(R.id.tv_dialogSupport).performClick();
        assertEquals(app.getString(R.string.dialogSupportNotSend), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        message.setText("Лента не обновляется");
        form.findViewById(R.id.tv_dialogSupport).performClick();
        assertEquals(app.getString(R.string.dialogSupportSend), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isShowing());
        // The form's chain: an upload server, the zipped logs uploaded and saved as a doc, then the message.
        JSONArray history = new JSONArray();
        for (long end = System.currentTimeMillis() + 20000; history.length() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            VkHost.settle();
            history = VkHost.api(app, "messages.getHistory", "peer_id=-11111111&count=1").getJSONObject("response").getJSONArray("items");
        }
        VkHost.settle();
        assertEquals("no message reached support", 1, history.length());
        JSONObject sent = history.getJSONObject(0);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(sent.getString("body"), sent.getString("body").startsWith("Лента не обновляется\n\n" + VKGrabber.appFolderName + " v" + version + " ("));
        // The logs go along as a doc.
        JSONObject attachment = sent.getJSONArray("attachments").getJSONObject(0);
        assertEquals("doc", attachment.getString("type"));
        assertEquals(me + ".vkg", attachment.getJSONObject("doc").getString("title"));
        assertEquals(String.valueOf(sent.getLong("id")),
                app.getSharedPreferences(SupportHelper.supportDialogName, Context.MODE_PRIVATE).getString(SupportHelper.messageIdKey, null));
    }

    // ------------------------------------------------------------------ the rating prompt

    @Test
    public void ratingPromptSendsToTheStoreOnce() throws Exception {
        VkHost.signIn(app);
        // 16 posts today.
        ResetHelper.getDailyCount(app);
        for (int i = 0; i < 16; i++) {
            ResetHelper.incrementCounters(app);
        }
        VKGrabber main = openMain();
        View prompt = main.getFragmentManager().findFragmentById(R.id.f_vkGrabberRating).getView();
        // Shown after 16 posts a day, to users without Pro.
        assertEquals(((AppClass) app).hasSession() ? View.GONE : View.VISIBLE, prompt.getVisibility());

        main.findViewById(R.id.tv_ratingNow).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.vk.vkgrabber", store.getDataString());
        assertTrue(main.isFinishing());

        // Rated: never again.
        VKGrabber again = openMain();
        assertEquals(View.GONE, again.getFragmentManager().findFragmentById(R.id.f_vkGrabberRating).getView().getVisibility());
    }

    // ------------------------------------------------------------------ the pinned notice

    @Test
    public void pinnedNoticeShowsOnceUntilClosed() throws Exception {
        VkHost.signIn(app);
        // The app's news community pins a notice, as its owners do on VK.
        String notice = new JSONObject().put("code", 7).put("title", "Обновление").put("message", "Вышла новая версия").toString();
        long postId = VkHost.api(app, "wall.post", "owner_id=-170001&from_group=1&message=" + URLEncoder.encode(notice, "UTF-8"))
                .getJSONObject("response").getLong("post_id");
        VkHost.api(app, "wall.pin", "owner_id=-170001&post_id=" + postId);
        try {
            VKGrabber main = openMain();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertEquals("Обновление", ((TextView) dialog.findViewById(R.id.tv_dialogNoticePostTitle)).getText().toString());
            assertEquals("Вышла новая версия", ((TextView) dialog.findViewById(R.id.tv_dialogNoticePostMessage)).getText().toString());
            // Only its button closes it.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.tv_dialogPromoRepost).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(7, main.prefs.getInt(VKGrabber.ncFlag, -1));

            // Closed: the next start does not show it again.
            int shown = ShadowDialog.getShownDialogs().size();
            openMain();
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        } finally {
            VkHost.api(app, "wall.pin", "owner_id=-170001&post_id=1");
            VkHost.api(app, "wall.delete", "owner_id=-170001&post_id=" + postId);
        }
    }

    // ------------------------------------------------------------------ helpers

    private VKGrabber openMain() throws Exception {
        VKGrabber main = Robolectric.buildActivity(VKGrabber.class, new Intent(app, VKGrabber.class)).setup().get();
        VkHost.settle();
        VkHost.settle();
        return main;
    }

    /** The store app's part: its billing service answers the BIND intent (as in StartTest). */
    private void installStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingStandInService.class.getName()),
                Robolectric.setupService(BillingStandInService.class).onBind(bind));
    }

    /** VK's sign-in page as the user fills it in for the given account: the redirect it answers. */
    private static String signInRedirect(String login) throws Exception {
        VkHost.signInRedirect();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://oauth.vk.com/authorize?client_id=1&scope="
                + AccountPrefs.FRIENDS_SCOPE + "&redirect_uri=" + VkHost.REDIRECT + "&response_type=token&login=" + login).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /** Stores another account as the sign-in dialog does. */
    private void signIn(String login, boolean current) throws Exception {
        String fragment = signInRedirect(login).split("#", 2)[1];
        String token = fragment.replaceAll(".*access_token=([^&]*).*", "$1");
        assertEquals(login, fragment.replaceAll(".*user_id=([^&]*).*", "$1"));
        HashSet<String> ids = new HashSet<>(AccountPrefs.getAccountIds(app));
        ids.add(login);
        SharedPreferences.Editor editor = app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit()
                .putString(AccountPrefs.TOKEN_KEY_PREFIX + login, token).putStringSet(AccountPrefs.ACCOUNT_IDS_KEY, ids);
        if (current) {
            editor.putString(AccountPrefs.ACCOUNT_ID_KEY, login);
        }
        editor.commit();
    }

    /** The account's token no longer works on VK (revoked there). */
    private void revoke(String user) {
        app.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit().putString(AccountPrefs.TOKEN_KEY_PREFIX + user, "revoked0token").commit();
    }

    private void openDrawer(VKGrabber main) {
        DrawerLayout drawer = main.findViewById(R.id.dl_vkGrabber);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        main.findViewById(R.id.ll_vkGrabberMenuSettings).performClick();
        // The frames a device draws slide the drawer in.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.END); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.END));
    }

    private static AccountAddDialog accountsDialog(Activity activity) {
        AccountAddDialog dialog = (AccountAddDialog) activity.getFragmentManager().findFragmentByTag(AccountAddDialog.class.getName());
        assertNotNull("the accounts dialog is not open", dialog);
        return dialog;
    }

    /** The label with the count, as the dialog writes it over its digits. */
    private String countLabel(int count) {
        return app.getString(R.string.tv_accountAddCount).replaceFirst("\\d+", String.valueOf(count));
    }

    private static List<String> accountNames(AccountAddDialog dialog) {
        List<String> names = new ArrayList<>();
        for (View row : rows(dialog.recyclerView)) {
            names.add(((TextView) row.findViewById(R.id.tv_accountAddName)).getText().toString());
        }
        names.sort(null);
        return names;
    }

    private static View accountRow(AccountAddDialog dialog, String name) {
        for (View row : rows(dialog.recyclerView)) {
            if (((TextView) row.findViewById(R.id.tv_accountAddName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no account " + name);
    }

    private SharedPreferences feeds(String user) {
        return app.getSharedPreferences(FeedsFragment.feedsPrefix + user, Context.MODE_PRIVATE);
    }

    private static List<String> feedRows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(((TextView) row.findViewById(R.id.tv_feedsName)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.tv_feedsSourcesCount)).getText());
        }
        return names;
    }

    private static View feedRow(RecyclerView list, String name) {
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(R.id.tv_feedsName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no feed " + name);
    }

    private static void removeFeed(RecyclerView list, String name) {
        feedRow(list, name).findViewById(R.id.iv_feedsEdit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until FeedsCreate has listed the user's groups. */
    private static void awaitSearch(FeedsCreate create) throws Exception {
        View progress = create.findViewById(R.id.pb_feedsCreateSearch);
        for (int i = 0; i < 200 && progress.getVisibility() != View.GONE; i++) {
            VkHost.settle();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, progress.getVisibility());
    }

    /** Subscribed and unsubscribed over the days, as VK's stats for the group count them. */
    private int[] subscribers(String groupId, LocalDate from, LocalDate to) throws Exception {
        JSONArray days = VkHost.api(app, "stats.get", "group_id=" + groupId + "&date_from=" + from + "&date_to=" + to).getJSONArray("response");
        int[] sum = new int[2];
        for (int i = 0; i < days.length(); i++) {
            sum[0] += days.getJSONObject(i).optInt("subscribed");
            sum[1] += days.getJSONObject(i).optInt("unsubscribed");
        }
        return sum;
    }

    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
