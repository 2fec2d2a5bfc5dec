/*
 * Keeps the day-count label in step with the filter dialog's slider.
 */
package com.vk.vkgrabber;

import android.widget.SeekBar;

final class FilterSeekListener implements SeekBar.OnSeekBarChangeListener {
    private FilterPostDialog filter;

    FilterSeekListener(FilterPostDialog filter) {
        this.filter = filter;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The text from the first colon onward is replaced with the one-based value, so progress 0
        // shows ": 1". A label without a colon stays unchanged.
        filter.countDayLabel.setText(filter.countDayLabel.getText().toString().replaceAll(":.*", ": " + (progress + 1)));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
