/*
 * Handles focus for the hour and minute fields of the set-time dialog: on focus the current text
 * goes into the view tag and the field is emptied, and on blur an empty field gets its old text
 * back before being validated and padded.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

final class TimeFieldFocusListener implements View.OnFocusChangeListener {
    private Context context;

    TimeFieldFocusListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {// В момент получения фокуса:
            EditText field = (EditText) view;
            field.setCursorVisible(true);
            view.setBackgroundColor(context.getResources().getColor(R.color.colorLightGrey));
            view.setTag(field.getText().toString());
            field.setText("");
        } else { // В момент потери фокуса:
            // Если поле пустое, то значение тэга заносится в поле
            if (((TextView)view).getText().toString().equals("")) {
                ((EditText) view).setText((String) view.getTag());
            }

            EditText field = (EditText) view;
            field.setCursorVisible(false);

            // Validation also pads the value to two digits and sets the background red or
            // transparent.
            TimeSetDialog.validateHourOrMinute(field);
        }
    }
}
