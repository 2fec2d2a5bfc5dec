package com.vk.vkgrabber;

import android.app.DialogFragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings of "Афина", which makes posts look unlike their source: Cyrillic letters swapped for
 * Latin look-alikes, photos redrawn over a background and covered by a texture. PostSubmitter
 * applies them, with Pro only. The values live in the main preferences (AccountPrefs.PREFS_NAME).
 */
public class TextureSettingsDialog extends DialogFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    public static String replaceTextKey = "afinaReplaceText";
    public static String replacePhotoKey = "afinaReplacePhoto";
    /** The texture's opacity bar, 0 to 99; the texture is drawn at its value plus one. */
    public static String textureAlphaKey = "afinaTextureAlpha";
    /** The texture's file name in VKGrabber.watermarkTextureDir; empty for none. */
    public static String textureResourceKey = "afinaTextureResource";

    private VKGrabber vkGrabber;
    private CheckBox replaceTextCheck;
    private CheckBox replacePhotoCheck;
    private TextView alphaText;
    private ImageView textureImage;
    private TextView textureNameText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_texture_settings, container);
        if (getDialog().getWindow() != null) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        vkGrabber = (VKGrabber) getActivity();

        replaceTextCheck = (CheckBox) view.findViewById(R.id.cb_textureSettingsReplaceText);
        replacePhotoCheck = (CheckBox) view.findViewById(R.id.cb_textureSettingsReplacePhoto);
        alphaText = (TextView) view.findViewById(R.id.tv_textureSettingsAlpha);
        SeekBar alphaBar = (SeekBar) view.findViewById(R.id.sb_textureSettingsAlpha);
        textureImage = (ImageView) view.findViewById(R.id.iv_textureSettingsTexture);
        textureNameText = (TextView) view.findViewById(R.id.tv_textureSettingsTextureName);

        replaceTextCheck.setChecked(vkGrabber.prefs.getBoolean(replaceTextKey, false));
        replacePhotoCheck.setChecked(vkGrabber.prefs.getBoolean(replacePhotoKey, false));
        alphaBar.setProgress(vkGrabber.prefs.getInt(textureAlphaKey, 9));
        alphaText.setText(getResources().getString(R.string.tv_textureSettingsAlpha) + " " + (alphaBar.getProgress() + 1));
        showTexture();

        replaceTextCheck.setOnCheckedChangeListener(this);
        replacePhotoCheck.setOnCheckedChangeListener(this);
        alphaBar.setOnSeekBarChangeListener(this);
        view.findViewById(R.id.ll_textureSettingsTexture).setOnClickListener(this);
        view.findViewById(R.id.tv_textureSettingsTextureRemove).setOnClickListener(this);
        view.findViewById(R.id.tv_textureSettingsOk).setOnClickListener(this);
        return view;
    }

    /**
     * Shows the texture just chosen or removed and updates the main screen's icon.
     */
    public final void setupTexture() {
        showTexture();
        vkGrabber.updateAfinaIcon();
    }

    /**
     * Shows the chosen texture, or the "none" text.
     */
    private void showTexture() {
        String textureName = vkGrabber.prefs.getString(textureResourceKey, "");
        if (textureName.isEmpty()) {
            textureImage.setImageDrawable(null);
            textureNameText.setText(R.string.tv_textureSettingsTextureNone);
        } else {
            textureImage.setImageBitmap(BitmapFactory.decodeFile(VKGrabber.appDirPath + VKGrabber.watermarkTextureDir + textureName));
            textureNameText.setText(textureName);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The options work with Pro only; without it they stay off and the Pro offer is shown.
        if (isChecked && !android.support.a.a.a.hasSession()) {
            button.setChecked(false);
            NeedProDialog.show(vkGrabber, "afina");
            return;
        }
        String key = button.getId() == R.id.cb_textureSettingsReplaceText ? replaceTextKey : replacePhotoKey;
        vkGrabber.prefs.edit().putBoolean(key, isChecked).apply();
        vkGrabber.updateAfinaIcon();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        alphaText.setText(getResources().getString(R.string.tv_textureSettingsAlpha) + " " + (progress + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        vkGrabber.prefs.edit().putInt(textureAlphaKey, seekBar.getProgress()).apply();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_textureSettingsTexture:
                if (android.support.a.a.a.hasSession()) {
                    TextureAddDialog textureAddDialog = new TextureAddDialog();
                    textureAddDialog.setTargetFragment(this, 0);
                    textureAddDialog.show(getFragmentManager(), TextureAddDialog.class.getName());
                } else {
                    NeedProDialog.show(vkGrabber, "afina");
                }
                break;
            case R.id.tv_textureSettingsTextureRemove:
                vkGrabber.prefs.edit().putString(textureResourceKey, "").apply();
                setupTexture();
                break;
            case R.id.tv_textureSettingsOk:
                dismiss();
                break;
        }
    }
}
