/*
 * Keeps the watermark size, alpha and margin labels in step with their seek bars. After each
 * change it lays out the watermark again, but only once a watermark image is set.
 */
package com.vk.vkgrabber;

import android.widget.SeekBar;

final class WtMarkSeekListener implements SeekBar.OnSeekBarChangeListener {
    private PostCreateWTMark wtMark;

    WtMarkSeekListener(PostCreateWTMark wtMark){
        this.wtMark = wtMark;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()){
            case R.id.sb_postCreateWtMarkSize:
                // Everything from the first colon on is replaced by ": " and the progress plus
                // one, so a 0-based bar reads from 1. For example, "Size: 5" at progress 9 becomes
                // "Size: 10", and a label without a colon stays unchanged.
                wtMark.sizeLabel.setText(wtMark.sizeLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress() + 1)));
                break;
            case R.id.sb_postCreateWtMarkAlpha:
                wtMark.alphaLabel.setText(wtMark.alphaLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress() + 1)));
                break;
            case R.id.sb_postCreateWtMarkMarginLeftRight:
                wtMark.marginLeftRightLabel.setText(wtMark.marginLeftRightLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress() + 1)));
                break;
            case R.id.sb_postCreateWtMarkMarginTopBottom:
                wtMark.marginTopBottomLabel.setText(wtMark.marginTopBottomLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress() + 1)));
                break;
        }

        if(wtMark.watermark.getDrawable() != null){
            wtMark.updateLayout();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
