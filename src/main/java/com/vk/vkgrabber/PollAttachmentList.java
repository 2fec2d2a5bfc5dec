/*
 * Renders each poll in the polls list as a read-only card in the container. Each poll is a map
 * keyed by AttachmentParser constants. A poll the user has not answered (answer id "0") shows its
 * answers as disabled radio buttons. An answered poll shows vote counts and percentage bars for
 * each answer, with a mark on the user's choice. Each card's checkbox mirrors the poll's
 * pollIsCreateNew flag and, through PollCheckedListener, writes changes back into the same map, so
 * polls is state shared with that listener. Rendering happens once, from the constructor.
 */
package com.vk.vkgrabber;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class PollAttachmentList {

    private PostponedStack activity;
    private LinearLayout container;
    /**
     * Package-visible so PollCheckedListener can update entries by index. Each element must be a
     * HashMap.
     */
    ArrayList polls;

    private CompoundButton.OnCheckedChangeListener checkListener = new PollCheckedListener(this);

    public PollAttachmentList(PostponedStack activity, LinearLayout container, ArrayList polls) {
        this.activity = activity;
        this.container = container;
        this.polls = polls;
        // populate is called only here, so later changes to polls are not redrawn by this
        // instance.
        populate();
    }

    private void populate() {

        // Clears earlier rows so the container holds only the cards built from this list.
        container.removeAllViews();

        for(int i = 0; i < polls.size(); i++) {

            FrameLayout poll = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.post_attach_poll_row, null);

            TextView question = (TextView) poll.findViewById(R.id.tv_attachPollQuestions);
            TextView anonymous = (TextView) poll.findViewById(R.id.tv_attachPollAnonymous);
            TextView votes = (TextView) poll.findViewById(R.id.tv_attachPollVotes);
            RadioGroup answers = (RadioGroup) poll.findViewById(R.id.rg_attachPollAnswers);
            LinearLayout votesLayout = (LinearLayout) poll.findViewById(R.id.ll_attachPollVotes);
            CheckBox votesNewBox = (CheckBox) poll.findViewById(R.id.cb_attachPollVotesNew);

            // Every key read here must hold a String, or a list for answers, because the values
            // are dereferenced below without null checks.
            String questionText = (String) ((HashMap) polls.get(i)).get(AttachmentParser.question);
            String anonymousText = (String) ((HashMap) polls.get(i)).get(AttachmentParser.anonymous);
            String votesCount = (String) ((HashMap) polls.get(i)).get(AttachmentParser.votes);
            String usersAnswerId =  (String) ((HashMap) polls.get(i)).get(AttachmentParser.answerId);
            ArrayList answersArray = (ArrayList) ((HashMap) polls.get(i)).get(AttachmentParser.answers);

            question.setText(questionText);
            // An anonymity flag of "0" picks the first string; any other value picks the second.
            anonymous.setText((anonymousText.equals("0")) ? R.string.tv_attachPollAnonymous0 : R.string.tv_attachPollAnonymous1);
            votes.setText(activity.getResources().getString(R.string.tv_attachPollVotes) + " " + votesCount);

            // An answer id of "0" means the user has not voted, so the answer options are shown
            // instead of the results.
            if(usersAnswerId.equals("0")) {

                answers.setVisibility(View.VISIBLE);
                votesLayout.setVisibility(View.GONE);

                for(int j = 0; j < answersArray.size(); j++) {

                    HashMap answersHashMap = (HashMap) answersArray.get(j);

                    answersHashMap.get(AttachmentParser.answersId);
                    String answerText = (String) answersHashMap.get(AttachmentParser.answersText);

                    RadioButton answerButton = new RadioButton(activity);
                    answerButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    answerButton.setText(answerText);
                    answerButton.setBackgroundResource(R.drawable.selector_click_light_grey);
                    // Disabled, so the options are displayed only and cannot be chosen here.
                    answerButton.setEnabled(false);

                    answers.addView(answerButton);
                }

            } else {

                answers.setVisibility(View.GONE);
                votesLayout.setVisibility(View.VISIBLE);

                for(int j = 0; j < answersArray.size(); j++) {

                    HashMap answersHashMap = (HashMap) answersArray.get(j);

                    String usersAnswerId2 = (String) ((HashMap) polls.get(i)).get(AttachmentParser.answerId);
                    String answerId = (String) answersHashMap.get(AttachmentParser.answersId);
                    String answerText = (String) answersHashMap.get(AttachmentParser.answersText);
                    String answerVotes = (String) answersHashMap.get(AttachmentParser.answersVotes);
                    String answerRate = (String) answersHashMap.get(AttachmentParser.answersRate);

                    View pollRowView = View.inflate(activity, R.layout.post_attach_poll_row_vote, null);

                    TextView answerTextTV = (TextView) pollRowView.findViewById(R.id.tv_attachPollRowVoteText);
                    TextView answerVotesTV = (TextView) pollRowView.findViewById(R.id.tv_attachPollRowVoteCount);
                    TextView answerRateTV = (TextView) pollRowView.findViewById(R.id.tv_attachPollRowVoteRate);
                    ProgressBar answerRateBar = (ProgressBar) pollRowView.findViewById(R.id.pb_attachPollRowVoteRate);
                    ImageView answerChoitImage = (ImageView) pollRowView.findViewById(R.id.iv_attachPollRowVoteChoice);

                    answerTextTV.setText(answerText);
                    answerVotesTV.setText(answerVotes);
                    answerRateTV.setText(answerRate + " %");
                    // The bar takes an integer, so everything from the first dot on is cut off:
                    // "33.75" becomes "33", which parses to 33.
                    answerRateBar.setProgress(Integer.parseInt(answerRate.replaceAll("\\..*", "")));

                    // Only the answer whose id equals the poll's answer id gets the choice mark.
                    if(usersAnswerId2.equals(answerId)) {
                        answerChoitImage.setVisibility(View.VISIBLE);
                    } else {
                        answerChoitImage.setVisibility(View.GONE);
                    }

                    votesLayout.addView(pollRowView);
                }
            }

            votesNewBox.setVisibility(View.VISIBLE);
            votesNewBox.setEnabled(false);

            // The checked state is restored before the listener is attached below, so restoring it
            // does not trigger a write-back. The map must hold this key, or equals is called on
            // null.
            if(((HashMap) polls.get(i)).get(AttachmentParser.pollIsCreateNew).equals("1")) {
                votesNewBox.setChecked(true);
            } else {
                votesNewBox.setChecked(false);
            }

            // The index tag lets the shared listener find the poll map this box belongs to.
            votesNewBox.setTag(i);
            votesNewBox.setOnCheckedChangeListener(checkListener);

            poll.setTag(i);

            container.addView(poll);
        }
    }
}
