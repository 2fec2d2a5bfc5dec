/*
 * Saves each group request notification checkbox to notice.preferences under its own key. The
 * master checkbox also enables or disables the dependent sound, vibration and approve boxes and
 * starts ServiceGroupRequest. One editor is opened per click and applied once after the switch, so
 * every branch is written by the same apply call.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.CompoundButton;

// Слушатель чекбоксов заявок в группы
final class NoticeGroupRequestsCheckListener implements CompoundButton.OnCheckedChangeListener {

    private Notice notice;

    NoticeGroupRequestsCheckListener(Notice notice) {
        this.notice = notice;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = notice.preferences.edit();
        switch (buttonView.getId()) {
            case R.id.cb_noticeGroupRequests:
                editor.putBoolean(Notice.groupsRequestNoticeKey, isChecked);
                notice.groupRequestsSoundCheckBox.setEnabled(isChecked);
                notice.groupRequestsVibroCheckBox.setEnabled(isChecked);
                // Approve also needs notice.app.hasSession() to be true, so without a session it
                // stays disabled even when notifications are on.
                notice.groupRequestsApproveCheckBox.setEnabled(isChecked && notice.app.hasSession());
                // Above API 25 (Android 7.1) the service is started with startForegroundService;
                // older versions use startService.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    notice.startForegroundService(new Intent(notice, ServiceGroupRequest.class));
                } else {
                    notice.startService(new Intent(notice, ServiceGroupRequest.class));
                }
                break;
            case R.id.cb_noticeGroupRequestsSound:
                editor.putBoolean(Notice.groupsRequestSoundKey, isChecked);
                break;
            case R.id.cb_noticeGroupRequestsVibro:
                editor.putBoolean(Notice.groupsRequestVibroKey, isChecked);
                break;
            case R.id.cb_noticeGroupRequestsApprove:
                editor.putBoolean(Notice.groupsRequestApproveKey, isChecked);
                break;
        }
        // A view id that matches no case leaves the editor empty, and apply then writes nothing.
        editor.apply();
    }
}
