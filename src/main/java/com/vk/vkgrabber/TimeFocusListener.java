/*
 * Handles focus on the hour and minute fields. Gaining focus saves the current text and clears the
 * field for new input. Losing focus restores the saved text if nothing was typed, checks the range
 * and pads the value to two digits.
 */
package com.vk.vkgrabber;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

final class TimeFocusListener implements View.OnFocusChangeListener {
    private SchedulerTask task;

    TimeFocusListener(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        String value;

        if (hasFocus) {
            ((EditText)v).setCursorVisible(true);
            // The old text is kept in the view tag, and the field is then emptied by the last
            // line.
            v.setBackgroundColor(task.getResources().getColor(R.color.colorLightGrey));
            v.setTag(((EditText)v).getText().toString());
            // Clearing the field also runs TimeTextWatcher, so the task holds "" until focus
            // leaves.
            value = "";
        } else {
            // An empty field on exit gets back the value saved when focus was gained.
            if (((TextView)v).getText().toString().equals(""))
                ((EditText)v).setText((String)v.getTag());
            ((EditText)v).setCursorVisible(false);
            // A failed check leaves the red background set by checkTimeField, and a pass makes it
            // transparent.
            if (TimeDialog.checkTimeField(((EditText)v)))
                v.setBackgroundColor(Color.TRANSPARENT);
            // For example, "7" becomes "07", and the watcher stores the padded text on the task.
            value = String.format(Locale.US, "%02d",
                    Integer.parseInt(((EditText)v).getText().toString()));
        }
        ((EditText)v).setText(value);
    }
}
