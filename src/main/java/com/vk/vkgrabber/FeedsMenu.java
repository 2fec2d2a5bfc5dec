/*
 * Edits per-feed post text settings and a watermark preview, stored in a SharedPreferences file
 * chosen by account id and feed name. onCreate binds the views and fills the text fields and
 * checkboxes from prefs. It then attaches FeedsMenuTextWatcher and FeedsMenuCheckListener
 * instances tied to the public static keys, and finishes with loadSettings. loadSettings loads the
 * watermark image and a fixed background from assets, restores the seek bars and gravity radio
 * button, then calls layoutWaterMark. layoutWaterMark turns the stored size, alpha, margins and
 * gravity into pixel layout params on the preview mark.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vk.api.AccountPrefs;
import com.vk.api.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("SameParameterValue")
public class FeedsMenu extends Activity implements View.OnClickListener {

    /**
     * Prefix of the prefs file name. onCreate appends the account id, "_" and the feed name, so
     * account 42 with feed News uses feedsMenu_42_News.
     */
    public static String prefsPrefixKey = "feedsMenu_";

    public static String postTextExceptionKey = "postTextException";
    public static String postTextKeyKey = "postTextKey";
    public static String postTextReplayKey = "postTextReplay";
    public static String postTextReplaceFullKey = "postTextReplaceFull";
    public static String postTextSignStartKey = "postTextSignStart";
    public static String postTextSignEndKey = "postTextSignEnd";
    public static String postLinkRemoveKey = "postLinkRemove";
    public static String postHashtagRemoveKey = "postHashtagRemove";

    /**
     * Holds a file name inside the watermark directory. An empty value means the bundled default
     * mark is used.
     */
    public static String waterMarkResourceKey = "wvMarkResource";
    /**
     * These four keys hold the raw seek bar values for size, alpha and the two margins.
     * layoutWaterMark adds 1 to each when it reads them.
     */
    public static String waterMarkSizeKey = "wvMarkSize";
    public static String waterMarkAlphaKey = "wtMarkAlpha";
    public static String waterMarkMarginLeftRightKey = "wtMarkMarginLeftRight";
    public static String waterMarkMarginTopBottomKey = "wtMarkMarginTopBottom";


    private float displayDensity;

    private String feedName;

    /**
     * Opened in onCreate before any view is filled; every setting read in this class goes through
     * it.
     */
    public SharedPreferences prefs;

    /**
     * The listener objects are built at field initialization with this activity, but onCreate
     * attaches them only after the views hold their stored values.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new FeedsMenuCheckListener(this);

    private SeekBar.OnSeekBarChangeListener seekBarListener = new WatermarkSeekBarListener(this);
    private RadioGroup.OnCheckedChangeListener gravityChangeListener = new WatermarkGravityListener(this);
    private View.OnClickListener waterMarkClickListener = new WatermarkClickListener(this);


    private TextView titleView;

    private LinearLayout autoFilterLayout;

    private TextView signersView;
    private TextView textExceptionsView;
    private TextView textKeyView;
    private TextView textReplaceFullView;
    private TextView linkRemoveView;
    private TextView hashtagRemoveView;

    private EditText textExceptionInput;
    private EditText textKeyInput;
    private EditText textReplaceInput;
    private EditText textReplaceFullInput;
    private EditText textSignStartInput;
    private EditText textSignEndInput;

    private CheckBox linkRemoveCheck;
    private CheckBox hashtagRemoveCheck;


    private ImageView waterMarkBackground;
    private ImageView waterMarkPattern;

    TextView wtMarkSizeLabel;
    TextView wtMarkAlphaLabel;
    TextView wtMarkMarginLeftRightLabel;
    TextView wtMarkMarginTopBottomLabel;

    private SeekBar wtMarkSizeSeek;
    private SeekBar wtMarkAlphaSeek;
    private SeekBar wtMarkMarginLeftRightSeek;
    private SeekBar wtMarkMarginTopBottomSeek;

    private RadioButton gravityCenterButton;
    private RadioButton gravityStartBottomButton;
    private RadioButton gravityStartTopButton;
    private RadioButton gravityEndTopButton;
    private RadioButton gravityEndBottomButton;


    /**
     * Chooses the preview mark. With no stored file name it uses the bundled asset. Otherwise it
     * uses the named file under appDirPath plus watermarkDir. A file that cannot be opened, or
     * that decodes to null because BitmapFactory cannot read it, also falls back to the asset.
     */
    private void loadWaterMarkImage() {
        try {
            if (prefs.getString(waterMarkResourceKey, "").isEmpty()) {
                loadDefaultWaterMark();
            }
            else {
                Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(
                        new FileInputStream(VKGrabber.appDirPath + VKGrabber.watermarkDir + prefs.getString(waterMarkResourceKey, ""))));
                if (bitmap == null) {
                    loadDefaultWaterMark();
                }
                else {
                    waterMarkPattern.setImageBitmap(bitmap);
                }
            }
        }
        catch (IOException ex) {
            ErrorLogger.logError(ErrorLogger.tagSetL, ex.toString(), "");
            loadDefaultWaterMark();
        }

    }


    /**
     * Reads wt_mark/vk_post_mark.png from the APK assets. A failure is only logged and leaves the
     * view's current image in place.
     */
    private void loadDefaultWaterMark() {
        try {
            InputStream stream = getAssets().open("wt_mark/vk_post_mark.png");

            Drawable d = Drawable.createFromStream(stream, null);
            waterMarkPattern.setImageDrawable(d);

            stream.close();
        }
        catch (IOException ex) {
            ErrorLogger.logError(ErrorLogger.tagSetL, ex.toString(), "");
        }
    }


    /**
     * Lays out the preview from the stored settings, adding 1 to each so a seek bar at 0 still
     * gives 1. The defaults 29 and 69 match those in loadSettings, giving size 30 and alpha 70
     * percent. Both image views must already hold drawables, because their intrinsic sizes are
     * read here.
     */
    final void layoutWaterMark() {
        int markSize = prefs.getInt(waterMarkSizeKey, 29) + 1;
        int markAlpha = prefs.getInt(waterMarkAlphaKey, 69) + 1;
        int markMarginLeftRight = prefs.getInt(waterMarkMarginLeftRightKey, 0) + 1;
        int markMarginTopBottom = prefs.getInt(waterMarkMarginTopBottomKey, 0) + 1;

        // The stored gravity is the name of a radio choice, mapped first to a text form and then
        // to Gravity flags. An unknown value leaves markGravity at 0, and then no margin is
        // applied below.
        String markGravityString = prefs.getString("wtMarkGravity", "wtMarkGravityEndBottom");
        int markGravity = 0;
        switch (markGravityString) {
            case "wtMarkGravityCenter":
                markGravityString = "center";
                break;
            case "wtMarkGravityStartBottom":
                markGravityString = "start bottom";
                break;
            case "wtMarkGravityStartTop":
                markGravityString = "start top";
                break;
            case "wtMarkGravityEndTop":
                markGravityString = "end top";
                break;
            case "wtMarkGravityEndBottom":
                markGravityString = "end bottom";
                break;
            default:
                markGravityString = "";
                break;
        }
        switch (markGravityString) {
            case "center":
                markGravity = Gravity.CENTER;
                break;
            case "start bottom":
                markGravity = Gravity.START | Gravity.BOTTOM;
                break;
            case "start top":
                markGravity = Gravity.START | Gravity.TOP;
                break;
            case "end top":
                markGravity = Gravity.END | Gravity.TOP;
                break;
            case "end bottom":
                markGravity = Gravity.END | Gravity.BOTTOM;
                break;
        }


        // The background takes 90% of the shorter display side as its width, with the height
        // scaled by the background's own aspect ratio. Example: portrait 1080x1920 with an 800x600
        // background gives width 972 and height 972*600/800 = 729.
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;

        int backgroundWidth = waterMarkBackground.getDrawable().getIntrinsicWidth();
        int backgroundHeight = waterMarkBackground.getDrawable().getIntrinsicHeight();

        int layoutWidth;
        int layoutHeight;

        // adjust width/height to intrinsic aspect ratio
        if (displayWidth > displayHeight) {
            layoutWidth = (int) ((double) displayHeight - 0.1 * displayHeight);
            layoutHeight = layoutWidth * backgroundHeight / backgroundWidth;
        }
        else {
            layoutWidth = (int) ((double) displayWidth - 0.1 * displayWidth);
            layoutHeight = layoutWidth * backgroundHeight / backgroundWidth;
        }

        waterMarkBackground.setLayoutParams(new FrameLayout.LayoutParams(layoutWidth, layoutHeight));

        int markWidth = waterMarkPattern.getDrawable().getIntrinsicWidth();
        int markHeight = waterMarkPattern.getDrawable().getIntrinsicHeight();

        // Avoids a division by zero in the width calculation when the mark has no intrinsic
        // height.
        if (markHeight == 0) {
            markHeight = -1;
        }

        // The mark's height is markSize/175 of the background height, and its width follows the
        // mark's aspect ratio. Example: height 729, size 30 and a 200x100 mark give height
        // 21870/175 = 124 and width 248.
        int pxMarkHeight = layoutHeight * markSize / 175;
        int pxMarkSize = pxMarkHeight * markWidth / markHeight;

        // the mark may take at most three quarters of the background width
        int maxMarkWidth = (int) (layoutWidth * 0.75);
        if (pxMarkSize > maxMarkWidth) {
            pxMarkSize = maxMarkWidth;
        }

        // When the width is capped, the height is recomputed from the capped width so the ratio
        // holds. For a 972 px background the cap is 729.
        if (pxMarkSize == maxMarkWidth) {
            pxMarkHeight = markHeight * pxMarkSize / markWidth;
        }

        // Margins are a percentage of a quarter of the background side. Width 972 with setting 1
        // gives 243*1/100 = 2 px.
        int pxMarkMarginLeftRight = (int) ((layoutWidth * 0.25) * (double) markMarginLeftRight / 100);
        int pxMarkMarginTopBottom = (int) ((layoutHeight * 0.25) * (double) markMarginTopBottom / 100);

        int topMargin = 0;
        int bottomMargin = 0;
        int leftMargin = 0;
        int rightMargin = 0;

        // Each margin applies only when the gravity pins the mark to that edge, so CENTER and
        // unknown gravity get no margins.
        if (markGravity == (Gravity.START | Gravity.BOTTOM)
                || markGravity == (Gravity.START | Gravity.TOP)) {
            leftMargin = pxMarkMarginLeftRight;
        }

        if (markGravity == (Gravity.START | Gravity.TOP)
                || markGravity == (Gravity.END | Gravity.TOP)) {
            topMargin = pxMarkMarginTopBottom;
        }

        if (markGravity == (Gravity.END | Gravity.TOP)
                || markGravity == (Gravity.END | Gravity.BOTTOM)) {
            rightMargin = pxMarkMarginLeftRight;
        }

        if (markGravity == (Gravity.START | Gravity.BOTTOM)
                || markGravity == (Gravity.END | Gravity.BOTTOM)) {
            bottomMargin = pxMarkMarginTopBottom;
        }

        FrameLayout.LayoutParams markParam = new FrameLayout.LayoutParams(pxMarkSize, pxMarkHeight);
        markParam.gravity = markGravity;
        markParam.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        waterMarkPattern.setLayoutParams(markParam);
        // The alpha setting is divided by 100 to give the view alpha, e.g. 70 becomes 0.7.
        waterMarkPattern.setAlpha((float) markAlpha / 100);
    }


    public final void loadSettings() {
        // Creates the watermark directory if needed, before loadWaterMarkImage looks for a file in
        // it.
        new File(VKGrabber.appDirPath + VKGrabber.watermarkDir).mkdirs();

        loadWaterMarkImage();

        try {
            // Any IOException here, including a missing background asset, skips the label, seek
            // bars, radio button and layout below; it is only logged.
            InputStream stream = getAssets().open("wt_mark/wt_mark_background.jpg");

            Drawable d = Drawable.createFromStream(stream, null);
            waterMarkBackground.setImageDrawable(d);

            stream.close();

            TextView wtMarkLabel = (TextView) findViewById(R.id.tv_feedsMenuWaterMark);
            // Appends a green "(pro)" suffix, rendered through Html.fromHtml.
            wtMarkLabel.setText(Html.fromHtml(getResources().getText(R.string.tv_feedsMenuWaterMark) + " <font color=#009900>(pro)</font>"));

            // The seek bars get the raw stored values, and the +1 applies only in layoutWaterMark.
            // These defaults must stay equal to the ones used there.
            wtMarkSizeSeek.setProgress(prefs.getInt(waterMarkSizeKey, 29));
            wtMarkAlphaSeek.setProgress(prefs.getInt(waterMarkAlphaKey, 69));
            wtMarkMarginLeftRightSeek.setProgress(prefs.getInt(waterMarkMarginLeftRightKey, 0));
            wtMarkMarginTopBottomSeek.setProgress(prefs.getInt(waterMarkMarginTopBottomKey, 0));

            String markGravity = prefs.getString("wtMarkGravity", "wtMarkGravityEndBottom");

            // Maps the stored name to a radio button. An unknown value keeps -1, and then no
            // button is checked.
            int gravityIndex = -1;
            switch (markGravity) {
                case "wtMarkGravityCenter":
                    gravityIndex = 0;
                    break;
                case "wtMarkGravityStartBottom":
                    gravityIndex = 1;
                    break;
                case "wtMarkGravityStartTop":
                    gravityIndex = 2;
                    break;
                case "wtMarkGravityEndTop":
                    gravityIndex = 3;
                    break;
                case "wtMarkGravityEndBottom":
                    gravityIndex = 4;
                    break;
            }

            switch (gravityIndex) {
                case 0: gravityCenterButton.setChecked(true);
                    break;
                case 1: gravityStartBottomButton.setChecked(true);
                    break;
                case 2: gravityStartTopButton.setChecked(true);
                    break;
                case 3: gravityEndTopButton.setChecked(true);
                    break;
                case 4: gravityEndBottomButton.setChecked(true);
                    break;
            }

            // Runs last so the background and mark drawables are set before layoutWaterMark reads
            // their sizes.
            layoutWaterMark();
        }
        catch (IOException ex) {
            ErrorLogger.logError(ErrorLogger.tagSetL, ex.toString(), "");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_feedsMenuBack: {
                finish();
                break;
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeds_menu);

        // The feed name chooses the settings file and is shown in the title.
        feedName = getIntent().getStringExtra(FeedsFragment.feedsNameKey);

        displayDensity = getResources().getDisplayMetrics().density;
        prefs = getSharedPreferences(prefsPrefixKey + AccountPrefs.getAccountId(this) + "_" + feedName, MODE_PRIVATE);

        titleView = (TextView) findViewById(R.id.tv_feedsMenuTitle);
        autoFilterLayout = (LinearLayout) findViewById(R.id.ll_feedsMenuAutoFilter);
        signersView = (TextView) findViewById(R.id.tv_feedsMenuSigners);
        textExceptionsView = (TextView) findViewById(R.id.tv_feedsMenuTextExceptions);
        textKeyView = (TextView) findViewById(R.id.tv_feedsMenuTextKey);
        textReplaceFullView = (TextView) findViewById(R.id.tv_feedsMenuTextReplaceFull);
        linkRemoveView = (TextView) findViewById(R.id.tv_feedsMenuLinkRemove);
        hashtagRemoveView = (TextView) findViewById(R.id.tv_feedsMenuHashtagRemove);

        textExceptionInput = (EditText) findViewById(R.id.et_feedsMenuTextException);
        textKeyInput = (EditText) findViewById(R.id.et_feedsMenuTextKey);
        textReplaceInput = (EditText) findViewById(R.id.et_feedsMenuTextReplace);
        textReplaceFullInput = (EditText) findViewById(R.id.et_feedsMenuTextReplaceFull);
        textSignStartInput = (EditText) findViewById(R.id.et_feedsMenuTextSignStart);
        textSignEndInput = (EditText) findViewById(R.id.et_feedsMenuTextSignEnd);

        linkRemoveCheck = (CheckBox) findViewById(R.id.cb_feedsMenuLinkRemove);
        hashtagRemoveCheck = (CheckBox) findViewById(R.id.cb_feedsMenuHashtagRemove);


        waterMarkBackground = (ImageView) findViewById(R.id.iv_feedsMenuWaterMarkBackground);
        waterMarkPattern = (ImageView) findViewById(R.id.iv_feedsMenuWaterMarkPattern);

        wtMarkSizeLabel = (TextView) findViewById(R.id.tv_feedsMenuWtMarkSize);
        wtMarkAlphaLabel = (TextView) findViewById(R.id.tv_feedsMenuWtMarkAlpha);
        wtMarkMarginLeftRightLabel = (TextView) findViewById(R.id.tv_feedsMenuWtMarkMarginLeftRight);
        wtMarkMarginTopBottomLabel = (TextView) findViewById(R.id.tv_feedsMenuWtMarkMarginTopBottom);

        wtMarkSizeSeek = (SeekBar) findViewById(R.id.sb_feedsMenuWtMarkSize);
        wtMarkAlphaSeek = (SeekBar) findViewById(R.id.sb_feedsMenuWtMarkAlpha);
        wtMarkMarginLeftRightSeek = (SeekBar) findViewById(R.id.sb_feedsMenuWtMarkMarginLeftRight);
        wtMarkMarginTopBottomSeek = (SeekBar) findViewById(R.id.sb_feedsMenuWtMarkMarginTopBottom);

        gravityCenterButton = (RadioButton) findViewById(R.id.rb_feedsMenuWtMarkGravityCenter);
        gravityStartBottomButton = (RadioButton) findViewById(R.id.rb_feedsMenuWtMarkGravityStartBottom);
        gravityStartTopButton = (RadioButton) findViewById(R.id.rb_feedsMenuWtMarkGravityStartTop);
        gravityEndTopButton = (RadioButton) findViewById(R.id.rb_feedsMenuWtMarkGravityEndTop);
        gravityEndBottomButton = (RadioButton) findViewById(R.id.rb_feedsMenuWtMarkGravityEndBottom);

        // One listener object serves all four seek bars.
        wtMarkSizeSeek.setOnSeekBarChangeListener(seekBarListener);
        wtMarkAlphaSeek.setOnSeekBarChangeListener(seekBarListener);
        wtMarkMarginLeftRightSeek.setOnSeekBarChangeListener(seekBarListener);
        wtMarkMarginTopBottomSeek.setOnSeekBarChangeListener(seekBarListener);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_feedsMenuWtMarkGravity);
        radioGroup.setOnCheckedChangeListener(gravityChangeListener);

        findViewById(R.id.fl_feedsMenuWaterMark).setOnClickListener(waterMarkClickListener);


        titleView.setText(getResources().getString(R.string.tv_feedsMenuTitle) + " -" + feedName);

        findViewById(R.id.iv_feedsMenuBack).setOnClickListener(FeedsMenu.this);


        signersView.setText(Html.fromHtml(getResources().getString(R.string.tv_feedsMenuSigners)));
        textExceptionsView.setText(Html.fromHtml(getResources().getString(R.string.tv_feedsMenuTextExceptions)));
        textKeyView.setText(Html.fromHtml(getResources().getString(R.string.tv_feedsMenuTextKey)));
        textReplaceFullView.setText(Html.fromHtml(getResources().getString(R.string.tv_feedsMenuTextReplaceFull)));
        linkRemoveView.setText(Html.fromHtml(getResources().getString(R.string.tv_feedsMenuLinkRemove) + " <font color=#009900>(pro)</font>"));
        hashtagRemoveView.setText(Html.fromHtml(getResources().getString(R.string.tv_feedsMenuHashtagRemove) + " <font color=#009900>(pro)</font>"));

        // Fields and checkboxes are filled before their listeners are attached, so loading the
        // stored values does not fire the text watchers or the check listener.
        textExceptionInput.setText(prefs.getString(postTextExceptionKey, ""));
        textKeyInput.setText(prefs.getString(postTextKeyKey, ""));
        textReplaceInput.setText(prefs.getString(postTextReplayKey, ""));
        textReplaceFullInput.setText(prefs.getString(postTextReplaceFullKey, ""));
        textSignStartInput.setText(prefs.getString(postTextSignStartKey, ""));
        textSignEndInput.setText(prefs.getString(postTextSignEndKey, ""));

        linkRemoveCheck.setChecked(prefs.getBoolean(postLinkRemoveKey, false));
        hashtagRemoveCheck.setChecked(prefs.getBoolean(postHashtagRemoveKey, false));


        // When proEnabled is false, the link and hashtag checkboxes are disabled and the auto
        // filter layout gets a dark grey background.
        boolean proEnabled = android.support.a.a.a.hasSession();
        autoFilterLayout.setBackgroundColor(proEnabled ? Color.TRANSPARENT : getResources().getColor(R.color.colorDarkGrey));
        linkRemoveCheck.setEnabled(proEnabled);
        hashtagRemoveCheck.setEnabled(proEnabled);

        // Each watcher is given the pref key its field belongs to.
        textExceptionInput.addTextChangedListener(new FeedsMenuTextWatcher(FeedsMenu.this, postTextExceptionKey));
        textKeyInput.addTextChangedListener(new FeedsMenuTextWatcher(FeedsMenu.this, postTextKeyKey));
        textReplaceInput.addTextChangedListener(new FeedsMenuTextWatcher(FeedsMenu.this, postTextReplayKey));
        textReplaceFullInput.addTextChangedListener(new FeedsMenuTextWatcher(FeedsMenu.this, postTextReplaceFullKey));
        textSignStartInput.addTextChangedListener(new FeedsMenuTextWatcher(FeedsMenu.this, postTextSignStartKey));
        textSignEndInput.addTextChangedListener(new FeedsMenuTextWatcher(FeedsMenu.this, postTextSignEndKey));

        linkRemoveCheck.setOnCheckedChangeListener(checkedChangeListener);
        hashtagRemoveCheck.setOnCheckedChangeListener(checkedChangeListener);


        // Runs after every listener is attached, once the views are bound.
        loadSettings();
    }

}
