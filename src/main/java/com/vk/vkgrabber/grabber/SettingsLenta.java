/*
 * Edits the settings stored for one account and one community in a private SharedPreferences file
 * whose name joins Grabber.PREFS_NAME, the user id, an underscore and groupId. onCreate opens that
 * file into prefs, binds every view, attaches listeners and then calls loadSettings, which fills
 * the views and finishes with applyWatermarkState. Each listener writes its change straight back
 * with apply(). Changes to the screen, link, hashtag and text filter settings also set
 * Grabber.RESULT_SETTINGS_CHANGED as this activity's result. Size, alpha and gravity changes also
 * redraw the watermark preview through updateWatermarkLayout.
 */
package com.vk.vkgrabber.grabber;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.Toast;

import com.vk.logging.Logger;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.dialogs.AdHelper;
import com.vk.vkgrabber.dialogs.ProFeatureDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The activity is its own click listener, and its onClick handles only the back icon.
 */
public class SettingsLenta extends Activity implements View.OnClickListener {

    // Ключи для настроек поста
    public static String fireGreenKey = "lentaFireGreen",
            fireOrangeKey = "lentaFireOrange",
            fireRedKey = "lentaFireRed",
            screenWallKey = "screenWall",
            screenPostponedKey = "screenPostponed",
            screenSuggestedKey = "screenSuggested",
            postTextExceptionKey = "postTextException",
            postTextKeyName = "postTextKey",
            postTextReplayKey = "postTextReplay",
            postTextReplaceFullKey = "postTextReplaceFull",
            postTextSignStartKey = "postTextSignStart",
            postTextSignEndKey = "postTextSignEnd",
            postLinkRemoveKey = "postLinkRemove",
            postHashtagRemoveKey = "postHashtagRemove",
            postAutoLikeKey = "postAutoLike",
    // Ключи для настроек водяных знаков
    wvMarkResourceKey = "wvMarkResource",
            wvMarkSizeKey = "wvMarkSize",
            wtMarkAlphaKey = "wtMarkAlpha",
            wtMarkRotateKey = "wtMarkRotate",
            wtMarkMarginKey = "wtMarkMargin",
            wtMarkGravityKey = "wtMarkGravity",
            gravityCenterValue = "wtMarkGravityCenter",
            gravityStartBottomValue = "wtMarkGravityStartBottom",
            gravityStartTopValue = "wtMarkGravityStartTop",
            gravityEndTopValue = "wtMarkGravityEndTop",
            gravityEndBottomValue = "wtMarkGravityEndBottom",
            autoAddKey = "wtMarkAutoAdd";

    /**
     * Read from the intent extra in onCreate. If the extra is absent it is null, and string
     * concatenation puts the text "null" into the preferences file name.
     */
    public String groupId; // ID сообщества, входит в имя файла настроек
    /**
     * Assigned in onCreate before loadSettings runs. The listeners, the watermark methods and
     * FireCountWatcher all read this field, so it must be set before any view state is restored.
     */
    public SharedPreferences prefs; // Настройки ленты для текущего аккаунта и сообщества

    // Компоненты окна
    private EditText fireGreenInput, fireOrangeInput, fireRedInput, textExceptionInput, textKeyInput, textReplaceInput, textReplaceFullInput,
                signStartInput, signEndInput;
    private CheckBox screenWallCheck, screenPostponedCheck, screenSuggestedCheck, linkRemoveCheck, hashtagRemoveCheck, autoLikeCheck;
    private LinearLayout autoFilterLayout;
    private TextView wtMarkSizeLabel, wtMarkAlphaLabel, textExceptionsLabel, textKeyLabel, textReplaceFullLabel, linkRemoveLabel,
                hashtagRemoveLabel, signersLabel;
    private ImageView waterMarkBackgroundView, waterMarkPatternView;
    private SeekBar wtMarkSizeSeekBar, wtMarkAlphaSeekBar;
    private RadioGroup gravityGroup;
    private RadioButton gravityCenterButton, gravityStartBottomButton, gravityStartTopButton, gravityEndTopButton, gravityEndBottomButton;
    private CheckBox autoAddCheck;

    /**
     * Display density factor; updateWatermarkLayout multiplies the stored margin by it to get the
     * pixel margin of the preview.
     */
    public float density;


    // Устанавливаем значения сохранённых настроек при создании окна
    private void loadSettings() {

        // Загружаем данные из сохранённых настроек
        final SharedPreferences prefs = getSharedPreferences(Grabber.PREFS_NAME + AccountUtils.getUserId(this) + "_" +
                groupId, MODE_PRIVATE);

        // Заполняем компоненты данными из настроек
        fireGreenInput.setText(String.valueOf(prefs.getInt(fireGreenKey, 0)));
        // FireCountWatcher is already attached in onCreate, so each setText here runs
        // afterTextChanged. A missing key (default 0) is therefore written back into the file as
        // 0.
        fireOrangeInput.setText(String.valueOf(prefs.getInt(fireOrangeKey, 0)));
        fireRedInput.setText(String.valueOf(prefs.getInt(fireRedKey, 0)));

        // The three screen flags default to true when their keys are absent.
        screenWallCheck.setChecked(prefs.getBoolean(screenWallKey, true));
        screenPostponedCheck.setChecked(prefs.getBoolean(screenPostponedKey, true));
        screenSuggestedCheck.setChecked(prefs.getBoolean(screenSuggestedKey, true));

        // These listeners are attached only after setChecked. Restoring the stored state therefore
        // neither rewrites the key nor sets RESULT_SETTINGS_CHANGED.
        screenWallCheck.setOnCheckedChangeListener(checkedChangeListener);
        screenPostponedCheck.setOnCheckedChangeListener(checkedChangeListener);
        screenSuggestedCheck.setOnCheckedChangeListener(checkedChangeListener);

        // Auto-like defaults to false. Its listener is attached at the end of this method for the
        // same reason as the screen flags.
        autoLikeCheck.setChecked(prefs.getBoolean(postAutoLikeKey, false));

        // Настройка автофильтров
        textExceptionsLabel.setText(Html.fromHtml(getResources().getString(R.string.tv_settingsLentaTextExceptions) + // Пометка (pro) на платном пункте
                " <font color=#009900>(pro)</font>"));
        textKeyLabel.setText(Html.fromHtml(getResources().getString(R.string.tv_settingsLentaTextKey) + // Пометка (pro) на платном пункте
                " <font color=#009900>(pro)</font>"));
        textReplaceFullLabel.setText(Html.fromHtml(getResources().getString(R.string.tv_settingsLentaTextReplaceFull) + // Пометка (pro) на платном пункте
                " <font color=#009900>(pro)</font>"));
        signersLabel.setText(Html.fromHtml(getResources().getString(R.string.tv_settingsLentaSigners) + // Пометка (pro) на платном пункте
                " <font color=#009900>(pro)</font>"));
        linkRemoveLabel.setText(Html.fromHtml(getResources().getString(R.string.tv_settingsLentaLinkRemove) + // Пометка (pro) на платном пункте
                " <font color=#009900>(pro)</font>"));
        hashtagRemoveLabel.setText(Html.fromHtml(getResources().getString(R.string.tv_settingsLentaHashtagRemove) + // Пометка (pro) на платном пункте
                " <font color=#009900>(pro)</font>"));

        // Заполняем компоненты данными из настроек
        textExceptionInput.setText(prefs.getString(postTextExceptionKey, ""));
        // The text fields are filled before their PrefTextWatchers are added below, so the restore
        // does not save the values again or set the activity result.
        textKeyInput.setText(prefs.getString(postTextKeyName, ""));
        textReplaceInput.setText(prefs.getString(postTextReplayKey, ""));
        textReplaceFullInput.setText(prefs.getString(postTextReplaceFullKey, ""));
        signStartInput.setText(prefs.getString(postTextSignStartKey, ""));
        signEndInput.setText(prefs.getString(postTextSignEndKey, ""));
        linkRemoveCheck.setChecked(prefs.getBoolean(postLinkRemoveKey, false));
        hashtagRemoveCheck.setChecked(prefs.getBoolean(postHashtagRemoveKey, false));

        // Проверка на покупку pro-версии
        boolean isFull = ((GeneralClass) getApplication()).isPro();

        // Если pro-версия не куплена, то блокируем поля
        autoFilterLayout.setBackgroundColor(!isFull ? getResources().getColor(R.color.colorDarkGrey)
                : 0);
        // When isPro() is false the fields are disabled but still show the stored values, and the
        // block gets the dark grey background. A background of 0 leaves it transparent for pro
        // users.
        textExceptionInput.setEnabled(isFull);
        textKeyInput.setEnabled(isFull);
        textReplaceInput.setEnabled(isFull);
        textReplaceFullInput.setEnabled(isFull);
        signStartInput.setEnabled(isFull);
        signEndInput.setEnabled(isFull);
        linkRemoveCheck.setEnabled(isFull);
        hashtagRemoveCheck.setEnabled(isFull);

        // Слушатели автофильтров
        textExceptionInput.addTextChangedListener(new PrefTextWatcher(postTextExceptionKey));
        // Each watcher is bound to exactly one key, and that key decides both where the text is
        // saved and whether the forbidden-character check applies.
        textKeyInput.addTextChangedListener(new PrefTextWatcher(postTextKeyName));
        textReplaceInput.addTextChangedListener(new PrefTextWatcher(postTextReplayKey));
        textReplaceFullInput.addTextChangedListener(new PrefTextWatcher(postTextReplaceFullKey));
        signStartInput.addTextChangedListener(new PrefTextWatcher(postTextSignStartKey));
        signEndInput.addTextChangedListener(new PrefTextWatcher(postTextSignEndKey));
        // Attached after the restore above, so the stored states are not written back on load.
        linkRemoveCheck.setOnCheckedChangeListener(checkedChangeListener);
        hashtagRemoveCheck.setOnCheckedChangeListener(checkedChangeListener);

        autoLikeCheck.setOnCheckedChangeListener(checkedChangeListener);

        // Изображения водяных знаков
        applyWatermarkState();
    }

    // Загружает настройки водяного знака в компоненты и обновляет превью
    public void applyWatermarkState() {
        // Если отсутствует папка для хранения дополнительной графики, то создаём её.
        boolean iswd;
        // mkdirs returns false both when the folder already exists and when it cannot be created.
        // The result is only logged and does not change the flow.
        File wpResourceDirectory = new File(VKGrabber.APP_DIR + VKGrabber.WT_MARK_DIR);
        iswd = wpResourceDirectory.mkdirs();
        Log.d("myL", "Создаем папку wt_mark " + iswd);

        // Устанавливаем изображение паттерна
        loadWatermarkImage();

        // The background drawable must be set before the seek bars are restored. setProgress runs
        // seekBarListener, which calls updateWatermarkLayout, and that reads the background's
        // intrinsic size. If the asset fails to open, every step after it in this block is
        // skipped.
        try {
            // Загружаем фоновое изображение
            InputStream stream = getAssets().open("wt_mark/wt_mark_background.jpg");
            Drawable d = Drawable.createFromStream(stream, null);
            waterMarkBackgroundView.setImageDrawable(d);
            stream.close();

            // Пометка «pro»
            ((TextView) findViewById(R.id.tv_settingsLentaWaterMark)).setText(Html.fromHtml(getResources().getText(R.string.tv_settingsLentaWaterMark) + " <font color=#009900>(pro)</font>")); // Пометка (pro) на платном пункте

            // Загружаем настройки
            wtMarkSizeSeekBar.setProgress(prefs.getInt(wvMarkSizeKey, 29));
            // The defaults 29 and 69 match those in updateWatermarkLayout, which adds 1, so they
            // show as 30 and 70. When the value differs from the current progress, setProgress
            // fires seekBarListener, which saves the same value again and redraws the preview.
            wtMarkAlphaSeekBar.setProgress(prefs.getInt(wtMarkAlphaKey, 69));
            // The case labels are the literal texts of the gravity*Value constants, with
            // end-bottom as the default. An unknown stored string checks no button. Checking a
            // button fires gravityChangeListener, which saves the same value again.
            switch(prefs.getString(wtMarkGravityKey, gravityEndBottomValue)) {
                case "wtMarkGravityCenter": gravityCenterButton.setChecked(true); break;
                case "wtMarkGravityEndTop": gravityEndTopButton.setChecked(true); break;
                case "wtMarkGravityEndBottom": gravityEndBottomButton.setChecked(true); break;
                case "wtMarkGravityStartTop": gravityStartTopButton.setChecked(true); break;
                case "wtMarkGravityStartBottom": gravityStartBottomButton.setChecked(true); break;
            }
            // autoAddChangeListener is already attached, so restoring the flag can write the same
            // boolean back.
            autoAddCheck.setChecked(prefs.getBoolean(autoAddKey, false));

            // Устанавливаем параметры
            updateWatermarkLayout();
        } catch (IOException e) {
            // An error is only logged with empty tag fields, and the screen stays as far as it
            // got.
            Logger.log("SL", "", "", e.toString());
        }
    }

    // Метод загрузки изображения водяного знака
    public void loadWatermarkImage() {
        try {
            // Если пользователь не устанавливал изображение
            if (prefs.getString(wvMarkResourceKey, "").isEmpty()) {
                loadDefaultWatermark();
            } else {
                // The stored value is a file name relative to APP_DIR + WT_MARK_DIR. A missing
                // file throws FileNotFoundException, an IOException, and the catch below falls
                // back to the default image.
                Bitmap wt = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(VKGrabber.APP_DIR
                        + VKGrabber.WT_MARK_DIR + prefs.getString(wvMarkResourceKey, ""))));
                waterMarkPatternView.setImageBitmap(wt);
            }
        } catch (IOException e) {
            Logger.log("SL", "", "", e.toString());
            loadDefaultWatermark();
        }
    }

    // Загружаем водяной знак по умолчанию
    private void loadDefaultWatermark() {
        try {
            // Bundled default watermark, also used when the custom file cannot be opened.
            InputStream stream = getAssets().open("wt_mark/vk_post_mark.png");
            Drawable d = Drawable.createFromStream(stream, null);
            waterMarkPatternView.setImageDrawable(d);
            stream.close();
        } catch (IOException e) {
            Logger.log("SL", "", "", e.toString());
        }
    }

    // Подготавливаем отображаемые ImageView согласно текущим настройкам
    private void updateWatermarkLayout() {
        // Берём данные о размере, прозрачности, положении и отступе водяного знака из настроек
        int size = prefs.getInt(wvMarkSizeKey, 29) + 1;
        // Stored values are seek bar progress, so 1 is added to get a scale starting at 1. For
        // example, the alpha default 69 becomes 70, and setAlpha receives 0.70.
        int alpha = prefs.getInt(wtMarkAlphaKey, 69) + 1;
        // Stays 0, with no gravity flags, if the stored string matches none of the five values.
        int gravity = 0;
        switch(prefs.getString(wtMarkGravityKey, gravityEndBottomValue)) {
            case "wtMarkGravityCenter": gravity = Gravity.CENTER; break;
            case "wtMarkGravityEndTop": gravity = Gravity.END | Gravity.TOP; break;
            case "wtMarkGravityEndBottom": gravity = Gravity.END | Gravity.BOTTOM; break;
            case "wtMarkGravityStartTop": gravity = Gravity.START | Gravity.TOP; break;
            case "wtMarkGravityStartBottom": gravity = Gravity.START | Gravity.BOTTOM; break;
        }

        // Получаем ширину и высоту экрана устройства
        int screen_width = this.getResources().getDisplayMetrics().widthPixels;
        int screen_height = this.getResources().getDisplayMetrics().heightPixels;
        int layout_width;
        int layout_height;
        // Получаем ширину и высоту фона
        int bg_width = waterMarkBackgroundView.getDrawable().getIntrinsicWidth();
        // This is read from the drawable set in applyWatermarkState, so that method must have
        // loaded the background before this runs.
        int bg_height = waterMarkBackgroundView.getDrawable().getIntrinsicHeight();

        // Фон занимает 90% от меньшей стороны экрана
        if (screen_width > screen_height) {
            // The background takes 90% of the shorter screen side, and its height keeps the
            // image's aspect ratio in integer maths. Example: a 1080x1920 portrait screen gives
            // width 1080 - 108 = 972, and an 800x600 background gives height 972*600/800 = 729.
            layout_width = (int)(screen_height - 0.1 * screen_height);
            layout_height = (int)(layout_width * bg_height / bg_width);
        } else {
            layout_width = (int)(screen_width - 0.1 * screen_width);
            layout_height = (int)(layout_width * bg_height / bg_width);
        }

        // Рассчитываем размеры и устанавливаем их для фона
        waterMarkBackgroundView.setLayoutParams(new FrameLayout.LayoutParams(layout_width, layout_height));

        // Получаем ширину и высоту паттерна (ширина нужна если водяной знак на всю ширину)
        int pattern_width = waterMarkPatternView.getDrawable().getIntrinsicWidth();
        // An intrinsic height of 0 is replaced by -1 so the width calculation below does not
        // divide by zero.
        int pattern_height = waterMarkPatternView.getDrawable().getIntrinsicHeight() == 0 ? -1 :
                waterMarkPatternView.getDrawable().getIntrinsicHeight();
        // Рассчитываем рамку для паттерна
        int patternHeight = (int)(layout_height * size / 175.0);
        // The height is size/175 of the background height, and the width follows the pattern's
        // aspect ratio. Example: size 30 and layout height 729 give (int)(729*30/175.0) = 124. A
        // 200x100 pattern then gives width 248, under the cap of 972*75/100 = 729. A 1000x100
        // pattern would give 1240, be capped at 729, and get its height recomputed as 729*100/1000
        // = 72.
        int patternWidth = patternHeight * pattern_width / pattern_height;

        // Ширина водяного знака не больше 75% ширины фона
        if (patternWidth > (layout_width * 75 / 100)) patternWidth = layout_width * 75 / 100;
        // Пересчитываем высоту
        if (patternWidth == layout_width * 75 / 100) patternHeight = patternWidth * pattern_height / pattern_width;

        // Рассчитываем размеры и устанавливаем их для паттерна
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                patternWidth, patternHeight);
        // This activity writes no value for wtMarkRotateKey or wtMarkMarginKey. Both are only read
        // here, with a default of 0.
        waterMarkPatternView.setRotation(prefs.getInt(wtMarkRotateKey, 0));

        // Обрабатываем внутренние отступы
        int padding =  (int)(prefs.getInt(wtMarkMarginKey, 0) * density);
        // The same margin is applied to all four sides. Combined with gravity, it pushes the
        // pattern away from the chosen edges, and it has no visible effect on the centred
        // position.
        params.setMargins(padding, padding, padding, padding);
        // Обрабатываем позицию водяного знака
        params.gravity = gravity;
        waterMarkPatternView.setLayoutParams(params);

        // Прозрачность
        waterMarkPatternView.setAlpha((float)alpha / 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call below, or those calls find no
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_lenta);

        // Устанавливаем ID сообщества
        groupId = getIntent().getStringExtra(AdmGroups.EXTRA_GROUP_ID);
        // Kept for converting the stored margin to pixels in updateWatermarkLayout.
        density = this.getResources().getDisplayMetrics().density;

        // Загружаем настройки для аккаунта и сообщества
        prefs = getSharedPreferences(Grabber.PREFS_NAME + AccountUtils.getUserId(this) + "_" + groupId, MODE_PRIVATE);

        // Записываем компоненты в переменные
        this.fireGreenInput = (EditText) findViewById(R.id.et_settingsLentaFireGreen);
        // Each field gets its own FireCountWatcher below. The watcher uses the field's id to pick
        // the key.
        this.fireOrangeInput = (EditText) findViewById(R.id.et_settingsLentaFireOrange);
        this.fireRedInput = (EditText) findViewById(R.id.et_settingsLentaFireRed);

        this.screenWallCheck = (CheckBox) findViewById(R.id.cb_settingsLentaScreenWall);
        this.screenPostponedCheck = (CheckBox) findViewById(R.id.cb_settingsLentaScreenPostponed);
        this.screenSuggestedCheck = (CheckBox) findViewById(R.id.cb_settingsLentaScreenSuggested);

        this.autoFilterLayout = (LinearLayout) findViewById(R.id.ll_settingsLentaAutoFilter);
        this.textExceptionsLabel = (TextView) findViewById(R.id.tv_settingsLentaTextExceptions);
        this.textKeyLabel = (TextView) findViewById(R.id.tv_settingsLentaTextKey);
        this.textReplaceFullLabel = (TextView) findViewById(R.id.tv_settingsLentaTextReplaceFull);
        this.linkRemoveLabel = (TextView) findViewById(R.id.tv_settingsLentaLinkRemove);
        this.hashtagRemoveLabel = (TextView) findViewById(R.id.tv_settingsLentaHashtagRemove);
        this.signersLabel = (TextView) findViewById(R.id.tv_settingsLentaSigners);
        this.textExceptionInput = (EditText) findViewById(R.id.et_settingsLentaTextException);
        this.textKeyInput = (EditText) findViewById(R.id.et_settingsLentaTextKey);
        this.textReplaceInput = (EditText) findViewById(R.id.et_settingsLentaTextReplace);
        this.textReplaceFullInput = (EditText) findViewById(R.id.et_settingsLentaTextReplaceFull);
        this.signStartInput = (EditText) findViewById(R.id.et_settingsLentaTextSignStart);
        this.signEndInput = (EditText) findViewById(R.id.et_settingsLentaTextSignEnd);
        this.linkRemoveCheck = (CheckBox) findViewById(R.id.cb_settingsLentaLinkRemove);
        this.hashtagRemoveCheck = (CheckBox) findViewById(R.id.cb_settingsLentaHashtagRemove);

        this.autoLikeCheck = (CheckBox) findViewById(R.id.cb_settingsLentaAutoLike);

        this.waterMarkBackgroundView = (ImageView) findViewById(R.id.iv_settingsLentaWaterMarkBackground);
        this.waterMarkPatternView = (ImageView) findViewById(R.id.iv_settingsLentaWaterMarkPattern);
        this.wtMarkSizeLabel = (TextView) findViewById(R.id.tv_settingsLentaWtMarkSize);
        this.wtMarkAlphaLabel = (TextView) findViewById(R.id.tv_settingsLentaWtMarkAlpha);
        this.wtMarkSizeSeekBar = (SeekBar) findViewById(R.id.sb_settingsLentaWtMarkSize);
        this.wtMarkAlphaSeekBar = (SeekBar) findViewById(R.id.sb_settingsLentaWtMarkAlpha);
        this.gravityGroup = (RadioGroup) findViewById(R.id.rg_settingsLentaWtMarkGravity);
        this.gravityCenterButton = (RadioButton) findViewById(R.id.rb_settingsLentaWtMarkGravityCenter);
        this.gravityStartBottomButton = (RadioButton) findViewById(R.id.rb_settingsLentaWtMarkGravityStartBottom);
        this.gravityStartTopButton = (RadioButton) findViewById(R.id.rb_settingsLentaWtMarkGravityStartTop);
        this.gravityEndTopButton = (RadioButton) findViewById(R.id.rb_settingsLentaWtMarkGravityEndTop);
        this.gravityEndBottomButton = (RadioButton) findViewById(R.id.rb_settingsLentaWtMarkGravityEndBottom);
        this.autoAddCheck = (CheckBox) findViewById(R.id.cb_settingsLentaWtMarkAutoAdd);

        // Слушатели событий для числовых полей Fire
        fireGreenInput.addTextChangedListener(new FireCountWatcher(fireGreenInput));
        // These watchers are attached before loadSettings, so they also run when the stored counts
        // are restored.
        fireOrangeInput.addTextChangedListener(new FireCountWatcher(fireOrangeInput));
        fireRedInput.addTextChangedListener(new FireCountWatcher(fireRedInput));

        // Слушатели событий
        this.wtMarkSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Attached before loadSettings, so restoring the progress in applyWatermarkState fires
        // this listener too.
        this.wtMarkAlphaSeekBar.setOnSeekBarChangeListener(seekBarListener);
        this.gravityGroup.setOnCheckedChangeListener(gravityChangeListener);
        this.autoAddCheck.setOnCheckedChangeListener(autoAddChangeListener);
        // A tap anywhere on the watermark preview frame goes to waterMarkClickListener.
        findViewById(R.id.fl_settingsLentaWaterMark).setOnClickListener(waterMarkClickListener);

        // Слушатели событий
        findViewById(R.id.iv_settingsLentaBack).setOnClickListener(this);

        // Загружаем настройки
        loadSettings();
    }

    // Слушатель изменения числовых полей Fire
    private class FireCountWatcher implements TextWatcher {

        /**
         * The field this watcher reads. Its id decides which fire key receives the value.
         */
        private EditText input;

        /**
         * One instance is created per fire input in onCreate.
         */
        FireCountWatcher(EditText et)
        {
            this.input = et;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text saves 0. Other text goes to Integer.parseInt, so "15" saves 15. Text that
            // is not a valid int, such as a value above 2147483647, makes parseInt throw
            // NumberFormatException.
            String key = "";
            SharedPreferences.Editor editor = prefs.edit();

            // Значение из поля (пустое поле считается нулём)
            int fireCount = input.getText().toString().equals("") ? 0 : Integer.parseInt(input.
                    getText().toString());

            // Устанавливаем необходимый параметр настроек
            switch (input.getId()) {
                // An unknown id returns without saving. The editor opened above is then never
                // applied.
                case R.id.et_settingsLentaFireGreen: key = fireGreenKey; break;
                case R.id.et_settingsLentaFireOrange: key = fireOrangeKey; break;
                case R.id.et_settingsLentaFireRed: key = fireRedKey; break;
                default: return;
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. Unlike the screen checkboxes, this sets no activity result.
            editor.putInt(key, fireCount).apply();
        }
    }; // Окончание FireCountWatcher

    // Класс, обрабатывающий изменение состояния компонента
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // One instance serves the three screen checkboxes, the link and hashtag checkboxes, and
        // auto-like. It tells them apart by view id.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            String key = "";
            SharedPreferences.Editor editor = prefs.edit();

            // An id not listed below saves nothing.
            switch (compoundButton.getId()) {
                case R.id.cb_settingsLentaScreenWall:
                    key = screenWallKey;
                    editor.putBoolean(key, b).apply();
                    // Each call replaces the previous result with an empty Intent, so the caller
                    // receives RESULT_SETTINGS_CHANGED if any of these boxes was toggled at least
                    // once.
                    setResult(Grabber.RESULT_SETTINGS_CHANGED, new Intent());
                    break;
                case R.id.cb_settingsLentaScreenPostponed:
                    key = screenPostponedKey;
                    editor.putBoolean(key, b).apply();
                    setResult(Grabber.RESULT_SETTINGS_CHANGED, new Intent());
                    break;
                case R.id.cb_settingsLentaScreenSuggested:
                    key = screenSuggestedKey;
                    editor.putBoolean(key, b).apply();
                    setResult(Grabber.RESULT_SETTINGS_CHANGED, new Intent());
                    break;
                case R.id.cb_settingsLentaLinkRemove:
                    key = postLinkRemoveKey;
                    editor.putBoolean(key, b).apply();
                    setResult(Grabber.RESULT_SETTINGS_CHANGED, new Intent());
                    break;
                case R.id.cb_settingsLentaHashtagRemove:
                    key = postHashtagRemoveKey;
                    editor.putBoolean(key, b).apply();
                    setResult(Grabber.RESULT_SETTINGS_CHANGED, new Intent());
                    break;
                // Auto-like is saved without setting RESULT_SETTINGS_CHANGED.
                case R.id.cb_settingsLentaAutoLike:
                    key = postAutoLikeKey;
                    editor.putBoolean(key, b).apply();
                    break;
            }
        }
    }; // Конец checkedChangeListener

    // Класс, обрабатывающий изменение состояния ползунков SeekBar
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // One listener serves both seek bars. Touch start and stop are ignored, and work
            // happens on every progress change, including calls to setProgress from code.
            String key = "";
            SharedPreferences.Editor editor = prefs.edit();

            // Проверяем перемещаемый слайдер, обновляем его подпись
            // и записываем значение в настройки
            switch (seekBar.getId()) {
                // The replaceAll swaps everything after the first colon for ": N", where N is
                // progress + 1. For example, "Size: 12" at progress 29 becomes "Size: 30". A label
                // with no colon stays unchanged.
                case R.id.sb_settingsLentaWtMarkSize:
                    wtMarkSizeLabel.setText(wtMarkSizeLabel.getText().toString().replaceAll(":.*", ": " +
                            (seekBar.getProgress()+1)));
                    key = wvMarkSizeKey;
                    // The raw progress is stored, without the +1, and updateWatermarkLayout adds
                    // the 1 back when it reads the value.
                    editor.putInt(key, seekBar.getProgress()).apply();
                    break;
                case R.id.sb_settingsLentaWtMarkAlpha:
                    wtMarkAlphaLabel.setText(wtMarkAlphaLabel.getText().toString().replaceAll(":.*", ": " +
                            (seekBar.getProgress()+1)));
                    key = wtMarkAlphaKey;
                    editor.putInt(key, seekBar.getProgress()).apply();
                    break;
            }

            // Обновляем изображение
            updateWatermarkLayout();
        } // Конец onProgressChanged (метод, выполняющийся при изменении значения слайдера)
    }; // Конец seekBarListener


    // Класс, обрабатывающий изменение состояния переключателей RadioButton
    private RadioGroup.OnCheckedChangeListener gravityChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int i) {
            // All five buttons share wtMarkGravityKey and differ only in the stored string.
            String key = wtMarkGravityKey;
            String value;
            SharedPreferences.Editor editor = prefs.edit();

            // Записываем выбранное положение водяного знака в настройки
            switch (i) {
                // An id that is not one of the five, such as -1 when the group is cleared, saves
                // nothing, but the preview is still redrawn below.
                case R.id.rb_settingsLentaWtMarkGravityCenter: value = gravityCenterValue; editor.putString(key, value).apply(); break;
                case R.id.rb_settingsLentaWtMarkGravityStartBottom: value = gravityStartBottomValue; editor.putString(key, value).apply(); break;
                case R.id.rb_settingsLentaWtMarkGravityStartTop: value = gravityStartTopValue; editor.putString(key, value).apply(); break;
                case R.id.rb_settingsLentaWtMarkGravityEndTop: value = gravityEndTopValue; editor.putString(key, value).apply(); break;
                case R.id.rb_settingsLentaWtMarkGravityEndBottom: value = gravityEndBottomValue; editor.putString(key, value).apply(); break;
            }

            // Обновляем изображение
            updateWatermarkLayout();
        } // Конец onCheckedChanged
    }; // Конец gravityChangeListener

    /**
     * Saves the auto-add flag only. It does not redraw the preview or set an activity result.
     */
    private CompoundButton.OnCheckedChangeListener autoAddChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
           prefs.edit().putBoolean(autoAddKey, b).apply();
        }
    }; // Слушатель для флажка автоматического добавления водяного знака


    // Обрабатываем нажатие на картинку
    private View.OnClickListener waterMarkClickListener = new View.OnClickListener() {
        // If the application's isPro() returns true, a ProFeatureDialog is shown, tagged with its
        // class name, and the method returns. Otherwise AdHelper.show runs with TYPE_WATERMARK.
        @Override public void onClick(View view) {
            // Проверка на покупку pro-версии
            if (((GeneralClass) getApplication()).isPro()) {
                ProFeatureDialog dialog = new ProFeatureDialog();
                dialog.show(SettingsLenta.this.getFragmentManager(), ProFeatureDialog.class.getName());
                return;
            }

            AdHelper.show(SettingsLenta.this, AdHelper.TYPE_WATERMARK);
        }
    }; // Слушатель для нажатия на область водяного знака


    @Override
    public void onClick(View v) {
        // Only the back icon is registered with this listener, and tapping it closes the activity.
        switch(v.getId()) {
            case R.id.iv_settingsLentaBack:
                finish();
                break;
        }
    } // Конец onClick

    /**
     * Saves one text field under one key after every edit. The exception and key fields also
     * reject a set of characters.
     */
    private class PrefTextWatcher implements TextWatcher {

        /**
         * Recreated on each edit from the freshly fetched preferences.
         */
        private SharedPreferences.Editor editor;
        /**
         * Fixed at construction and decides both the key that is written and whether the character
         * check runs.
         */
        private String prefKey;

        PrefTextWatcher(String prefKey) {
            this.prefKey = prefKey;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Если найдены запрещённые символы (< > # /) => не сохраняем изменения
            // Выдаём ошибку пользователю
            if (s.length() > s.toString().replaceAll("[<>#/]", "").length() && (prefKey.equals(postTextExceptionKey) ||
                    prefKey.equals(postTextKeyName))) {
                // The check compares the length before and after removing < > # /, so "a#b" (3)
                // against "ab" (2) is rejected. Rejected text stays in the field, but the
                // previously saved value is kept.
                Toast.makeText(SettingsLenta.this, getResources().getString(R.string.settingsLentaSymbolErr) + " < > # /",
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Загружаем данные из сохранённых настроек
            final SharedPreferences prefs = getSharedPreferences(Grabber.PREFS_NAME + AccountUtils.getUserId(SettingsLenta
                    .this) + "_" + groupId, MODE_PRIVATE);
            // The same file name as prefs. Within one process, getSharedPreferences returns the
            // same instance for a given name.
            editor = prefs.edit();

            // Записываем информацию в настройки
            editor.putString(prefKey, s.toString()).apply();
            // Every saved text edit, including one that empties the field, marks the settings as
            // changed for the caller.
            setResult(Grabber.RESULT_SETTINGS_CHANGED, new Intent());
        }
    }
}
