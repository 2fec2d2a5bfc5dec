/*
 * Keeps each poll's create-new flag in step with its checkbox: the checkbox tag gives the poll's
 * index in the builder's list, and the map entry becomes "1" when checked and "0" when not.
 */
package com.vk.vkgrabber;

import android.widget.CompoundButton;

import java.util.HashMap;

/**
 * Слушатель чекбокса опроса
 */
final class PollCheckListener implements CompoundButton.OnCheckedChangeListener {

    private PollAttachBuilder owner;

    PollCheckListener(PollAttachBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (int) buttonView.getTag();

        HashMap<String, Object> poll = owner.polls.get(position);

        if(isChecked){
            poll.put(AttachmentParser.pollIsCreateNew, "1");
        } else {
            poll.put(AttachmentParser.pollIsCreateNew, "0");
        }
    }
}
