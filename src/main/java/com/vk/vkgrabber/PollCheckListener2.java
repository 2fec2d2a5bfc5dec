/*
 * Records a poll checkbox toggle in the poll map. The button's tag is the poll's index in
 * owner.polls, and pollIsCreateNew becomes "1" when the box is checked and "0" when it is cleared.
 */
package com.vk.vkgrabber;

import android.widget.CompoundButton;

import java.util.HashMap;

final class PollCheckListener2 implements CompoundButton.OnCheckedChangeListener  {
    private PollAttachmentsView2 owner;

    PollCheckListener2(PollAttachmentsView2 owner) {
        this.owner = owner;
    }

    @Override public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        @SuppressWarnings("unchecked")
        int num = (int) button.getTag();
        ((HashMap)owner.polls.get(num)).put(AttachmentParser.pollIsCreateNew, isChecked? "1" : "0");
    }
}
