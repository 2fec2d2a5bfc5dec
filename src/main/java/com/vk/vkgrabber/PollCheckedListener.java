/*
 * Writes a checkbox's state back into the matching poll map of the owning list, as "1" when
 * checked and "0" otherwise. It finds the map by the index the list stored in the box's tag.
 */
package com.vk.vkgrabber;

import android.widget.CompoundButton;

import java.util.HashMap;

final class PollCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private PollAttachmentList owner;

    PollCheckedListener(PollAttachmentList owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

        // The tag must be the Integer set in PollAttachmentList.populate; any other tag makes this
        // cast fail.
        int index = (Integer) checkBox.getTag();

        ((HashMap) owner.polls.get(index)).put(AttachmentParser.pollIsCreateNew, (isChecked) ? "1" : "0");
    }

}
