/*
 * Stores the chosen watermark position under "wtMarkGravity" and then re-lays out the watermark.
 */
package com.vk.vkgrabber;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

final class WatermarkGravityListener implements RadioGroup.OnCheckedChangeListener {

    private FeedsMenu menu;

    WatermarkGravityListener(FeedsMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences.Editor prefEditor = menu.prefs.edit();
        // Each of the five radio ids maps to its own stored string. An unknown id writes nothing,
        // but the layout still runs.
        switch (checkedId) {
            case R.id.rb_feedsMenuWtMarkGravityStartTop:
                prefEditor.putString("wtMarkGravity", "wtMarkGravityStartTop").apply();
                break;
            case R.id.rb_feedsMenuWtMarkGravityStartBottom:
                prefEditor.putString("wtMarkGravity", "wtMarkGravityStartBottom").apply();
                break;
            case R.id.rb_feedsMenuWtMarkGravityEndBottom:
                prefEditor.putString("wtMarkGravity", "wtMarkGravityEndBottom").apply();
                break;
            case R.id.rb_feedsMenuWtMarkGravityEndTop:
                prefEditor.putString("wtMarkGravity", "wtMarkGravityEndTop").apply();
                break;
            case R.id.rb_feedsMenuWtMarkGravityCenter:
                prefEditor.putString("wtMarkGravity", "wtMarkGravityCenter").apply();
                break;
        }
        // apply updates the in-memory preferences before returning, so anything that reads them
        // afterwards sees the new position.
        menu.layoutWaterMark();
    }
}
