package com.vk.vkgrabber;

import android.widget.CompoundButton;

/**
 * Keeps the date and popularity checkboxes mutually exclusive. The popularity controls are enabled
 * only in popularity mode.
 */
final class FilterCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private FilterPostDialog filter;

    FilterCheckedListener(FilterPostDialog filter) {
        this.filter = filter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (compoundButton.getId()) {
            case R.id.cb_dialogFilterDate:
                // Setting the box to its current state fires no new callback, so these paired
                // updates do not recurse without end.
                this.filter.dateCheck.setChecked(z);
                this.filter.popularityCheck.setChecked(!z);

                this.filter.countDaySeek.setEnabled(!z);
                this.filter.likesRadio.setEnabled(!z);
                this.filter.repostsRadio.setEnabled(!z);
                this.filter.commentsRadio.setEnabled(!z);
                this.filter.viewsRadio.setEnabled(!z);
                return;
            case R.id.cb_dialogFilterPopularity:
                this.filter.dateCheck.setChecked(!z);
                this.filter.popularityCheck.setChecked(z);

                this.filter.countDaySeek.setEnabled(z);
                this.filter.likesRadio.setEnabled(z);
                this.filter.repostsRadio.setEnabled(z);
                this.filter.commentsRadio.setEnabled(z);
                this.filter.viewsRadio.setEnabled(z);
                return;
            default:
        }
    }
}
