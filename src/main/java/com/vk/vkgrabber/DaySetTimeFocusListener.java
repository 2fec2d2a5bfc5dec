/*
 * Clears an hour or minute field when it gains focus so fresh digits can be typed, and puts the
 * old text back if the field loses focus while still empty. The old text is kept in the view's tag
 * between the two focus events, so the tag must not be used for anything else on these fields.
 */
package com.vk.vkgrabber;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

final class DaySetTimeFocusListener implements View.OnFocusChangeListener {

    private ManagerPostponed postponed;

    DaySetTimeFocusListener(ManagerPostponed postponed) {
        this.postponed = postponed;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ((EditText) v).setCursorVisible(true);
            v.setBackgroundColor(postponed.getResources().getColor(R.color.colorLightGrey));
            v.setTag(((EditText) v).getText().toString());
            ((EditText) v).setText("");
        } else {
            if (((TextView)v).getText().toString().equals("")) {
                ((EditText)v).setText((String) v.getTag());
            }
            ((EditText) v).setCursorVisible(false);
            // Runs after the restore, so a field left untouched is checked with its old value.
            PostponedTimeDialog.checkTimeField((EditText) v);
        }
    }
}
