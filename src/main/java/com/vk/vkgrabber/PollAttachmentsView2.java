/*
 * Renders poll attachments into a container at construction, one row per poll map. A poll whose
 * answerId is "0" shows its answers as disabled radio buttons. Otherwise it shows one result row
 * per answer, with the vote count, the percentage, a progress bar and a mark on the chosen answer.
 * Each row's checkbox is tagged with the poll's index, and PollCheckListener2 writes its state
 * into the poll map under pollIsCreateNew. WallPostSender2 later reads that key to decide whether
 * to create a new poll.
 */
package com.vk.vkgrabber;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

@SuppressWarnings("all")
public final class PollAttachmentsView2 {
    private PublishCalendar calendar;
    private LinearLayout container;
    ArrayList polls;
    /**
     * Every row's checkbox shares this one listener, and the index tag tells it which poll
     * changed.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new PollCheckListener2(this);

    public PollAttachmentsView2(PublishCalendar calendar, LinearLayout container, ArrayList polls) {
        this.calendar = calendar;
        this.container = container;
        this.polls = polls;
        renderPolls();
    }

    private void renderPolls() {
        // Clearing first means a new instance over the same container replaces the old rows
        // instead of adding to them.
        container.removeAllViews();

        for (int i = 0; i < polls.size(); i++) {
            FrameLayout row = (FrameLayout) LayoutInflater.from(calendar).inflate(R.layout.post_attach_poll_row, null);
            TextView tv_question = (TextView) row.findViewById(R.id.tv_attachPollQuestions);
            TextView tv_anonymous = (TextView) row.findViewById(R.id.tv_attachPollAnonymous);
            TextView tv_votes = (TextView) row.findViewById(R.id.tv_attachPollVotes);
            RadioGroup rg_answers = (RadioGroup) row.findViewById(R.id.rg_attachPollAnswers);
            LinearLayout ll_votes = (LinearLayout) row.findViewById(R.id.ll_attachPollVotes);
            CheckBox cb_votesNew = (CheckBox) row.findViewById(R.id.cb_attachPollVotesNew);

            String question = (String)((HashMap)polls.get(i)).get(AttachmentParser.question);
            String anonymous = (String)((HashMap)polls.get(i)).get(AttachmentParser.anonymous);
            String votes = (String)((HashMap)polls.get(i)).get(AttachmentParser.votes);
            String answerId = (String)((HashMap)polls.get(i)).get(AttachmentParser.answerId);
            ArrayList answers = (ArrayList)((HashMap)polls.get(i)).get(AttachmentParser.answers);

            tv_question.setText(question);
            // Only the exact string "0" selects tv_attachPollAnonymous0; any other value selects
            // tv_attachPollAnonymous1.
            tv_anonymous.setText(anonymous.equals("0")? R.string.tv_attachPollAnonymous0 : R.string.tv_attachPollAnonymous1);
            tv_votes.setText(calendar.getResources().getString(R.string.tv_attachPollVotes) + " " + votes);

            // Еще не проголосовали: answers
            if(answerId.equals("0")) {
                rg_answers.setVisibility(View.VISIBLE);
                ll_votes.setVisibility(View.GONE);

                for (int j = 0; j < answers.size(); j++) {
                    HashMap item = (HashMap) answers.get(j);
                    item.get(AttachmentParser.answersId);
                    String aText = (String)item.get(AttachmentParser.answersText);
                    RadioButton rb = new RadioButton(calendar);
                    rb.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rb.setText(aText);
                    rb.setBackgroundResource(R.drawable.selector_click_light_grey);
                    // The buttons are disabled, so this list only displays the answers and never
                    // changes the poll map.
                    rb.setEnabled(false);
                    rg_answers.addView(rb);
                }
            }

            // Уже проголосовали: votes
            else {
                rg_answers.setVisibility(View.GONE);
                ll_votes.setVisibility(View.VISIBLE);

                for (int j = 0; j < answers.size(); j++) {
                    HashMap item = (HashMap) answers.get(j);
                    String selectedId = (String)((HashMap)polls.get(i)).get(AttachmentParser.answerId);
                    String aId = (String)item.get(AttachmentParser.answersId);
                    String aText = (String)item.get(AttachmentParser.answersText);
                    String aVotes = (String)item.get(AttachmentParser.answersVotes);
                    String aRate = (String)item.get(AttachmentParser.answersRate);
                    // The check mark is shown only on the answer whose id equals the poll-level
                    // answerId.
                    boolean isVoted = selectedId.equals(aId);

                    View poll = View.inflate(calendar, R.layout.post_attach_poll_row_vote, null);
                    TextView pollText = (TextView) poll.findViewById(R.id.tv_attachPollRowVoteText);
                    TextView pollCount = (TextView) poll.findViewById(R.id.tv_attachPollRowVoteCount);
                    TextView pollRate = (TextView) poll.findViewById(R.id.tv_attachPollRowVoteRate);
                    ProgressBar progress = (ProgressBar) poll.findViewById(R.id.pb_attachPollRowVoteRate);
                    ImageView check = (ImageView) poll.findViewById(R.id.iv_attachPollRowVoteChoice);

                    pollText.setText(aText);
                    pollCount.setText(aVotes);
                    pollRate.setText(aRate + " %");
                    // Any fraction is cut off before parsing, so "37.5" becomes 37 and "100" stays
                    // 100.
                    progress.setProgress(Integer.parseInt(aRate.replaceAll("\\..*", "")));
                    if(isVoted)
                        check.setVisibility(View.VISIBLE);
                    else
                        check.setVisibility(View.GONE);

                    ll_votes.addView(poll);
                }
            }
            // The listener is attached after the row is built, so the poll map is only written
            // when the user actually toggles the checkbox.
            cb_votesNew.setTag(i);
            cb_votesNew.setOnCheckedChangeListener(checkListener);
            container.addView(row);
        }
    }
}
