/*
 * Saves each suggested posts notification checkbox to notice.preferences and keeps the enabled
 * state of the dependent boxes in step. Enabling works as a chain: the master box controls sound,
 * vibration and auto post, and auto post in turn controls the signers box. Toggling the master box
 * also starts ServiceSuggestedNews, as a foreground service above API 25. All writes go through
 * one editor that is applied after the switch.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.CompoundButton;

// Слушатель чекбоксов группы "Предложенные записи"
final class NoticeSuggestedCheckListener implements CompoundButton.OnCheckedChangeListener {

    private Notice notice;

    NoticeSuggestedCheckListener(Notice notice) {
        this.notice = notice;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = notice.preferences.edit();
        switch (buttonView.getId()) {
            case R.id.cb_noticeSuggestedNews:
                editor.putBoolean(Notice.suggestedNoticeKey, isChecked);
                notice.suggestedSoundCheckBox.setEnabled(isChecked);
                notice.suggestedVibroCheckBox.setEnabled(isChecked);
                // Auto post can be used only when notifications are on and notice.app.hasSession()
                // is true.
                notice.suggestedAutoPostCheckBox.setEnabled(isChecked && notice.app.hasSession());
                // Reads the enabled state set on the line above, so these two lines must stay in
                // this order; without a session, signers ends up disabled even when notifications
                // are on.
                notice.suggestedAutoPostSignersCheckBox.setEnabled(isChecked && notice.suggestedAutoPostCheckBox.isEnabled());
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    notice.startForegroundService(new Intent(notice, ServiceSuggestedNews.class));
                } else {
                    notice.startService(new Intent(notice, ServiceSuggestedNews.class));
                }
                break;
            case R.id.cb_noticeSuggestedSound:
                editor.putBoolean(Notice.suggestedSoundKey, isChecked);
                break;
            case R.id.cb_noticeSuggestedVibro:
                editor.putBoolean(Notice.suggestedVibroKey, isChecked);
                break;
            case R.id.cb_noticeSuggestedAutoPost:
                editor.putBoolean(Notice.suggestedAutoPostKey, isChecked);
                // Here signers follows the check state of auto post, while in the master branch it
                // follows the enabled state of auto post.
                notice.suggestedAutoPostSignersCheckBox.setEnabled(isChecked);
                break;
            case R.id.cb_noticeSuggestedAutoPostSigners:
                editor.putBoolean(Notice.suggestedAutoPostSignersKey, isChecked);
                break;
        }
        editor.apply();
    }
}
