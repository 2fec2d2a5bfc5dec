/*
 * Marks the postponed-task manager as having unsaved changes after any edit to a watched text
 * field. The before- and during-change callbacks do nothing, so only finished edits set the flag.
 */
package com.vk.vkgrabber;

import android.text.Editable;
import android.text.TextWatcher;

final class PostponedTextWatcher implements TextWatcher {

    private ManagerPostponed activity;

    PostponedTextWatcher(ManagerPostponed parent) {
        activity = parent;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        activity.hasUnsavedChanges = true;
    }
}
