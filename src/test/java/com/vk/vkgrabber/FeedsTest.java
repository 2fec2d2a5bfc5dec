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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    private Application app;
    private String userId;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userId = VkHost.signIn(app);
    }

    // ------------------------------------------------------------------ FeedsCreate

    @Test
    public void createsFeedFromGroupsFoundByName() throws Exception {
        FeedsCreate create = openCreate(newIntent());
        // The screen opens on the user's own groups.
        assertTrue(names(create).contains("Кулинарные рецепты"));
        assertEquals(View.GONE, create.findViewById(R.id.fl_feedsCreateSave).getVisibility());

        search(create, "рецепт");
        // Not a group id: the lookup falls back to the name search; a banned group is not found.
        assertEquals(Arrays.asList("Кулинарные рецепты", "Рецепты выпечки"), names(create));
        assertEquals(View.GONE, create.findViewById(R.id.pb_feedsCreateSearch).getVisibility());

        row(create, "Рецепты выпечки").findViewById(R.id.iv_feedsCreateFindAdd).performClick();
        assertEquals("1", text(create, R.id.tv_feedsCreateGroupCount));
        assertEquals(View.VISIBLE, create.findViewById(R.id.fl_feedsCreateSave).getVisibility());

        ((EditText) create.findViewById(R.id.et_feedsCreateName)).setText("Выпечка");
        create.findViewById(R.id.fl_feedsCreateSave).performClick();

        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(set("Выпечка"), feeds().getStringSet(FeedsFragment.feedsKey, null));
        assertEquals(set("170006"), feeds().getStringSet("Выпечка", null));
    }

    @Test
    public void findsGroupByVkLinkAndWarnsOnVerified() throws Exception {
        FeedsCreate create = openCreate(newIntent());
        search(create, "https://vk.com/club170004");
        assertEquals(Arrays.asList("Новости науки"), names(create));
        View row = row(create, "Новости науки");
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_feedsCreateFindVerified).getVisibility());
        assertEquals("Участников: 52000", ((TextView) row.findViewById(R.id.tv_feedsCreateFindCountMembers)).getText().toString());

        row.findViewById(R.id.iv_feedsCreateFindAdd).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(help);
        assertEquals(app.getString(R.string.verifiedWarning), ((TextView) help.findViewById(R.id.tv_dialogHelpTitle)).getText().toString());
        assertEquals("1", text(create, R.id.tv_feedsCreateGroupCount));

        // A link by the group's short name.
        search(create, "vk.com/travel_russia/");
        assertEquals(Arrays.asList("Путешествия по России"), names(create));
    }

    @Test
    public void editsAFeedsGroups() throws Exception {
        feeds().edit().putStringSet(FeedsFragment.feedsKey, set("Путешествия", "Кино"))
                .putStringSet("Путешествия", set("170002", "170007")).putStringSet("Кино", set("170005")).commit();
        FeedsCreate create = openCreate(new Intent(app, FeedsCreate.class).putExtra(FeedsCreate.modeKey, FeedsCreate.editModeValue)
                .putExtra(FeedsCreate.feedsNameKey, "Путешествия"));

        // The name is the feed's key: shown, and locked.
        EditText name = create.findViewById(R.id.et_feedsCreateName);
        assertEquals("Путешествия", name.getText().toString());
        assertFalse(name.isEnabled());
        assertEquals(new HashSet<>(Arrays.asList("Путешествия по России", "Клуб путешественников")), new HashSet<>(names(create)));
        assertEquals("2", text(create, R.id.tv_feedsCreateGroupCount));

        // Drop one group, add one found by link; leave by the back key and save at the prompt.
        row(create, "Клуб путешественников").findViewById(R.id.iv_feedsCreateFindAdd).performClick();
        search(create, "vk.com/club170001");
        row(create, "Кулинарные рецепты").findViewById(R.id.iv_feedsCreateFindAdd).performClick();
        assertEquals("2", text(create, R.id.tv_feedsCreateGroupCount));
        create.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.feedsCreateDialogSaveTitle), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(set("170001", "170002"), feeds().getStringSet("Путешествия", null));
        assertEquals(set("Путешествия", "Кино"), feeds().getStringSet(FeedsFragment.feedsKey, null));
        assertEquals(set("170005"), feeds().getStringSet("Кино", null));
    }

    @Test
    public void createRulesNameSelectionAndLeaving() throws Exception {
        FeedsCreate create = openCreate(newIntent());
        // Leaving with nothing changed: no prompt.
        create.onBackPressed();
        assertTrue(create.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        create = openCreate(newIntent());
        search(create, "vk.com/club170002");
        View add = row(create, "Путешествия по России").findViewById(R.id.iv_feedsCreateFindAdd);
        add.performClick();
        // A blank name is refused and nothing is stored.
        ((EditText) create.findViewById(R.id.et_feedsCreateName)).setText("  \t");
        create.findViewById(R.id.fl_feedsCreateSave).performClick();
        assertEquals(app.getString(R.string.feedsCreateNameErr), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertNull(feeds().getStringSet(FeedsFragment.feedsKey, null));

        // Clearing the search shows the selected groups again; tapping again unselects.
        search(create, " ");
        assertEquals(Arrays.asList("Путешествия по России"), names(create));
        row(create, "Путешествия по России").findViewById(R.id.iv_feedsCreateFindAdd).performClick();
        assertEquals("0", text(create, R.id.tv_feedsCreateGroupCount));
        assertEquals(View.GONE, create.findViewById(R.id.fl_feedsCreateSave).getVisibility());

        // Back after a change that left nothing selected: closes without a prompt or a save.
        create.onBackPressed();
        assertTrue(create.isFinishing());
        assertNull(feeds().getStringSet(FeedsFragment.feedsKey, null));

        // A link whose short name holds "club" still finds its group.
        create = openCreate(newIntent());
        search(create, "https://vk.com/recipes_club");
        assertEquals(Arrays.asList("Кулинарные рецепты"), names(create));
    }


    // ------------------------------------------------------------------ FeedsMenu

    @Test
    public void savesAFeedsTextFiltersAndSignature() throws Exception {
        FeedsMenu menu = openMenu("Кино");
        assertEquals(app.getString(R.string.tv_feedsMenuTitle) + " -Кино", text(menu, R.id.tv_feedsMenuTitle));
        type(menu, R.id.et_feedsMenuTextException, "реклама,скидки");
        type(menu, R.id.et_feedsMenuTextKey, "премьера");
        type(menu, R.id.et_feedsMenuTextReplace, "Подписывайтесь!");
        type(menu, R.id.et_feedsMenuTextReplaceFull, "Новый трейлер");
        type(menu, R.id.et_feedsMenuTextSignStart, "#кино");
        type(menu, R.id.et_feedsMenuTextSignEnd, "Источник: vk.com/kino_serials");
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());

        // The feed's screen reads the same file; the menu shows the values again when reopened.
        SharedPreferences prefs = menuPrefs("Кино");
        assertEquals("реклама,скидки", prefs.getString(FeedsMenu.postTextExceptionKey, null));
        assertEquals("Источник: vk.com/kino_serials", prefs.getString(FeedsMenu.postTextSignEndKey, null));
        FeedsMenu again = openMenu("Кино");
        assertEquals("премьера", text(again, R.id.et_feedsMenuTextKey));
        assertEquals("Подписывайтесь!", text(again, R.id.et_feedsMenuTextReplace));
        assertEquals("Новый трейлер", text(again, R.id.et_feedsMenuTextReplaceFull));
        assertEquals("#кино", text(again, R.id.et_feedsMenuTextSignStart));
        // Another feed keeps its own settings.
        assertEquals("", text(openMenu("Путешествия"), R.id.et_feedsMenuTextException));
    }

    @Test
    public void filterWordsRefuseMarkupSymbols() throws Exception {
        FeedsMenu menu = openMenu("Кино");
        type(menu, R.id.et_feedsMenuTextException, "спам");
        type(menu, R.id.et_feedsMenuTextException, "спам<b>");
        assertEquals(app.getString(R.string.feedsMenuSymbolErr) + " < > # /", ShadowToast.getTextOfLatestToast());
        assertEquals("спам", menuPrefs("Кино").getString(FeedsMenu.postTextExceptionKey, null));
        type(menu, R.id.et_feedsMenuTextKey, "#тег");
        assertNull(menuPrefs("Кино").getString(FeedsMenu.postTextKeyKey, null));
    }

    @Test
    public void savesLinkAndHashtagRemoval() throws Exception {
        FeedsMenu menu = openMenu("Кино");
        CheckBox links = menu.findViewById(R.id.cb_feedsMenuLinkRemove);
        CheckBox hashtags = menu.findViewById(R.id.cb_feedsMenuHashtagRemove);
        assertFalse(links.isChecked());
        links.performClick();
        hashtags.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertTrue(menuPrefs("Кино").getBoolean(FeedsMenu.postLinkRemoveKey, false));
        assertTrue(menuPrefs("Кино").getBoolean(FeedsMenu.postHashtagRemoveKey, false));

        FeedsMenu again = openMenu("Кино");
        assertTrue(((CheckBox) again.findViewById(R.id.cb_feedsMenuLinkRemove)).isChecked());
        ((CheckBox) again.findViewById(R.id.cb_feedsMenuHashtagRemove)).performClick();
        assertFalse(menuPrefs("Кино").getBoolean(FeedsMenu.postHashtagRemoveKey, true));
    }

    @Test
    public void placesTheWatermarkBySizeTransparencyAndGravity() throws Exception {
        FeedsMenu menu = openMenu("Кино");
        ImageView mark = menu.findViewById(R.id.iv_feedsMenuWaterMarkPattern);
        // Defaults: bottom right corner, 70% opaque.
        assertEquals(Gravity.END | Gravity.BOTTOM, ((FrameLayout.LayoutParams) mark.getLayoutParams()).gravity);
        assertEquals(0.7f, mark.getAlpha(), 0.001);
        int height = mark.getLayoutParams().height;

        ((SeekBar) menu.findViewById(R.id.sb_feedsMenuWtMarkSize)).setProgress(14);
        assertEquals("Размер: 15", text(menu, R.id.tv_feedsMenuWtMarkSize));
        assertTrue(mark.getLayoutParams().height < height);
        ((SeekBar) menu.findViewById(R.id.sb_feedsMenuWtMarkAlpha)).setProgress(39);
        assertEquals("Непрозрачность: 40", text(menu, R.id.tv_feedsMenuWtMarkAlpha));
        assertEquals(0.4f, mark.getAlpha(), 0.001);
        ((RadioButton) menu.findViewById(R.id.rb_feedsMenuWtMarkGravityStartTop)).performClick();
        ((SeekBar) menu.findViewById(R.id.sb_feedsMenuWtMarkMarginLeftRight)).setProgress(50);
        assertEquals("Отступ по горизонтали: 50", text(menu, R.id.tv_feedsMenuWtMarkMarginLeftRight));
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) mark.getLayoutParams();
        assertEquals(Gravity.START | Gravity.TOP, placed.gravity);
        assertTrue(placed.leftMargin > 0);
        assertEquals(0, placed.rightMargin);

        FeedsMenu again = openMenu("Кино");
        assertTrue(((RadioButton) again.findViewById(R.id.rb_feedsMenuWtMarkGravityStartTop)).isChecked());
        assertEquals(14, ((SeekBar) again.findViewById(R.id.sb_feedsMenuWtMarkSize)).getProgress());
        assertEquals(0.4f, ((ImageView) again.findViewById(R.id.iv_feedsMenuWaterMarkPattern)).getAlpha(), 0.001);
        assertEquals("wtMarkGravityStartTop", menuPrefs("Кино").getString("wtMarkGravity", null));
    }

    @Test
    public void picksAWatermarkImageFromTheFolder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(VKGrabber.appDirPath + VKGrabber.watermarkDir);
        dir.mkdirs();
        png(new File(dir, "logo.png"), 40);
        png(new File(dir, "big.png"), 600);
        Files.write(new File(dir, "notes.txt").toPath(), new byte[]{1});

        FeedsMenu menu = openMenu("Кино");
        menu.findViewById(R.id.fl_feedsMenuWaterMark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MarkAddDialog dialog = (MarkAddDialog) menu.getFragmentManager().findFragmentByTag(MarkAddDialog.class.getName());
        assertNotNull(dialog);
        View view = dialog.getView();
        assertEquals(View.GONE, view.findViewById(R.id.tv_dialogWtMarkAddEmpty).getVisibility());
        List<View> rows = rows(view.findViewById(R.id.rv_dialogWtMarkAdd));
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(((TextView) row.findViewById(R.id.tv_wtMarkName)).getText().toString());
        }
        assertEquals(set("logo.png", "big.png"), new HashSet<>(names));

        // An image too large to be applied is still chosen, with a warning.
        rows.get(names.indexOf("big.png")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("big.png", menuPrefs("Кино").getString(FeedsMenu.waterMarkResourceKey, null));
        assertEquals(app.getString(R.string.dialogWtMarkAddWarning), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertNull(menu.getFragmentManager().findFragmentByTag(MarkAddDialog.class.getName()));
        Drawable shown = ((ImageView) menu.findViewById(R.id.iv_feedsMenuWaterMarkPattern)).getDrawable();
        assertEquals(600, shown.getIntrinsicWidth());
    }

    // ------------------------------------------------------------------ helpers

    private FeedsMenu openMenu(String feed) {
        // The main screen hands the app to the licence helper when it starts.
        android.support.a.a.a = (AppClass) app;
        return Robolectric.buildActivity(FeedsMenu.class, new Intent(app, FeedsMenu.class)
                .putExtra(FeedsFragment.feedsNameKey, feed)).setup().get();
    }

    private SharedPreferences menuPrefs(String feed) {
        return app.getSharedPreferences(FeedsMenu.prefsPrefixKey + userId + "_" + feed, Context.MODE_PRIVATE);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Writes a square PNG of noise (which does not compress): side 600 makes about 1 MB. */
    private static void png(File file, int side) throws Exception {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(side);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "png", file);
    }

    private Intent newIntent() {
        return new Intent(app, FeedsCreate.class).putExtra(FeedsCreate.modeKey, FeedsCreate.newModeValue);
    }

    private FeedsCreate openCreate(Intent intent) throws Exception {
        FeedsCreate create = Robolectric.buildActivity(FeedsCreate.class, intent).setup().get();
        awaitResults(create);
        return create;
    }

    /** Types into the search field and waits out the debounce and the requests. */
    private void search(FeedsCreate create, String query) throws Exception {
        ((EditText) create.findViewById(R.id.et_feedsCreateSearch)).setText(query);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        awaitResults(create);
    }

    /** Waits until the search progress is hidden: the lookup and its fallback search are done. */
    private static void awaitResults(FeedsCreate create) throws Exception {
        View progress = create.findViewById(R.id.pb_feedsCreateSearch);
        for (int i = 0; i < 200; i++) {
            VkHost.settle();
            if (progress.getVisibility() == View.GONE) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the search never ended");
    }

    private SharedPreferences feeds() {
        return app.getSharedPreferences(FeedsFragment.feedsPrefix + userId, Context.MODE_PRIVATE);
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    private static List<String> names(FeedsCreate create) {
        List<String> names = new ArrayList<>();
        for (View row : rows(create.findViewById(R.id.rv_feedsCreate))) {
            names.add(((TextView) row.findViewById(R.id.tv_feedsCreateFindName)).getText().toString());
        }
        return names;
    }

    private static View row(FeedsCreate create, String name) {
        for (View row : rows(create.findViewById(R.id.rv_feedsCreate))) {
            if (((TextView) row.findViewById(R.id.tv_feedsCreateFindName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
