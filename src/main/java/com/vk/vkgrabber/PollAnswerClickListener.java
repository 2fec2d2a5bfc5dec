/*
 * Starts a vote for the tapped answer of one poll: the answer id comes from the button's tag and
 * the poll's list index from the constructor.
 */
package com.vk.vkgrabber;

import android.view.View;

/**
 * Слушатель для голосования в опросе
 */
final class PollAnswerClickListener implements View.OnClickListener {

    private PollAttachBuilder poll;
    private int index;

    PollAnswerClickListener(PollAttachBuilder poll, int index) {
        this.poll = poll;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        String answerId = (String) v.getTag();
        new PollVoteTask(poll, index, answerId);
    }
}
