/*
 * On every move of one of four seek bars, it rewrites that bar's label value and stores the
 * progress in the menu's preferences, then re-lays out the watermark.
 */
package com.vk.vkgrabber;

import android.content.SharedPreferences;
import android.widget.SeekBar;

final class WatermarkSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private FeedsMenu menu;

    WatermarkSeekBarListener(FeedsMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The editor is created for every change, even when the bar id matches no case.
        SharedPreferences.Editor prefEditor = menu.prefs.edit();
        switch (seekBar.getId()) {
            case R.id.sb_feedsMenuWtMarkAlpha:
                // ":.*" replaces everything from the first colon onward. Alpha shows progress + 1,
                // so with progress 9, "Alpha: 5" becomes "Alpha: 10", while the stored value stays
                // 9.
                menu.wtMarkAlphaLabel.setText(menu.wtMarkAlphaLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress()+1)));
                prefEditor.putInt(FeedsMenu.waterMarkAlphaKey, seekBar.getProgress()).apply();
                break;
            case R.id.sb_feedsMenuWtMarkSize:
                // Size also displays progress + 1 and stores the zero-based value.
                menu.wtMarkSizeLabel.setText(menu.wtMarkSizeLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress()+1)));
                prefEditor.putInt(FeedsMenu.waterMarkSizeKey, seekBar.getProgress()).apply();
                break;
            case R.id.sb_feedsMenuWtMarkMarginLeftRight:
                // Margins display and store the raw progress, so 0 shows as 0.
                menu.wtMarkMarginLeftRightLabel.setText(menu.wtMarkMarginLeftRightLabel.getText().toString().replaceAll(":.*", ": " + seekBar.getProgress()));
                prefEditor.putInt(FeedsMenu.waterMarkMarginLeftRightKey, seekBar.getProgress()).apply();
                break;
            case R.id.sb_feedsMenuWtMarkMarginTopBottom:
                menu.wtMarkMarginTopBottomLabel.setText(menu.wtMarkMarginTopBottomLabel.getText().toString().replaceAll(":.*", ": " + seekBar.getProgress()));
                prefEditor.putInt(FeedsMenu.waterMarkMarginTopBottomKey, seekBar.getProgress()).apply();
                break;
        }
        // The layout runs after every change, including changes made in code rather than by the
        // user, because fromUser is not checked.
        menu.layoutWaterMark();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
