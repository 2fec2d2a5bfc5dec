/*
 * Copies every change of the message field into task.messageText, so the text survives moving
 * between wizard steps.
 */
package com.vk.vkgrabber;

import android.text.Editable;
import android.text.TextWatcher;

final class MessageTextWatcher implements TextWatcher {
    private SchedulerTask task;

    MessageTextWatcher(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public final void beforeTextChanged(CharSequence cs, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence cs, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable editable) {
        task.messageText = editable.toString();
    }
}
