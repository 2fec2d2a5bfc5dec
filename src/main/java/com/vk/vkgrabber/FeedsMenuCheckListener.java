/*
 * Saves the two post-cleanup check boxes into the menu's preferences and sets the menu's result to
 * OK whenever either one changes.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.widget.CompoundButton;

final class FeedsMenuCheckListener implements CompoundButton.OnCheckedChangeListener {

    private FeedsMenu menu;

    FeedsMenuCheckListener(FeedsMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Buttons with other ids fall through the switch without writing a preference or setting a
        // result.
        switch (buttonView.getId()) {
            case R.id.cb_feedsMenuHashtagRemove:
                menu.prefs.edit().putBoolean(FeedsMenu.postHashtagRemoveKey, isChecked).apply();
                menu.setResult(Activity.RESULT_OK);
                break;
            case R.id.cb_feedsMenuLinkRemove:
                menu.prefs.edit().putBoolean(FeedsMenu.postLinkRemoveKey, isChecked).apply();
                menu.setResult(Activity.RESULT_OK);
                break;
        }
    }
}
