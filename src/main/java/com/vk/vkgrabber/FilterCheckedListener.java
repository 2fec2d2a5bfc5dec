/*
 * Makes the date and popularity checkboxes of the filter dialog act as an exclusive pair. It
 * enables the day slider and the four metric radio buttons only while popularity is selected.
 */
package com.vk.vkgrabber;

import android.widget.CompoundButton;

final class FilterCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private FilterPostDialog filter;

    FilterCheckedListener(FilterPostDialog filter) {
        this.filter = filter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.cb_dialogFilterDate:
                // setChecked fires this listener only when the state actually changes. Setting the
                // other box therefore re-enters once with the mirrored id and settles on the same
                // states. As a result, unchecking date checks popularity, so one box always stays
                // checked.
                this.filter.dateCheck.setChecked(isChecked);
                this.filter.popularityCheck.setChecked(!isChecked);

                this.filter.countDaySeek.setEnabled(!isChecked);
                this.filter.likesRadio.setEnabled(!isChecked);
                this.filter.repostsRadio.setEnabled(!isChecked);
                this.filter.commentsRadio.setEnabled(!isChecked);
                this.filter.viewsRadio.setEnabled(!isChecked);
                return;
            case R.id.cb_dialogFilterPopularity:
                this.filter.dateCheck.setChecked(!isChecked);
                this.filter.popularityCheck.setChecked(isChecked);

                // The popularity controls follow the popularity box directly, the reverse of the
                // date branch above.
                this.filter.countDaySeek.setEnabled(isChecked);
                this.filter.likesRadio.setEnabled(isChecked);
                this.filter.repostsRadio.setEnabled(isChecked);
                this.filter.commentsRadio.setEnabled(isChecked);
                this.filter.viewsRadio.setEnabled(isChecked);
                return;
            default:
        }
    }
}
