/*
 * Builds one view per poll inside a given LinearLayout from maps keyed by AttachmentParser
 * constants. A poll whose answerId is "0" shows radio buttons that start a vote through
 * PollAnswerClickListener; any other value shows results with the chosen answer marked. Every poll
 * also gets a checkbox whose state PollCheckListener writes back into the poll map. populate
 * clears and rebuilds everything and is called again by PollVoteTask after a vote, so state that
 * must survive lives in the polls list.
 */
package com.vk.vkgrabber;

import android.content.Context;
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

public final class PollAttachBuilder {

    //Разметка для аттача
    private LinearLayout container;
    //Массив опросов
    ArrayList<HashMap<String, Object>> polls;
    //Контекст
    Context context;
    //Слушатель чекбокса опроса
    private CompoundButton.OnCheckedChangeListener changeListener = new PollCheckListener(this);

    @SuppressWarnings("unchecked")
    public PollAttachBuilder(Context context, LinearLayout container, ArrayList polls) {
        this.context = context;
        this.container = container;
        this.polls = polls;

        // The list is not copied, so PollVoteTask and PollCheckListener change the same maps these
        // views are built from, through the package-private polls and context fields.
        populate();
    }

    void populate(){
        //Очищаем родительский макет
        container.removeAllViews();

        //Парсим и красим вложения из массива
        for(int i = 0; i < polls.size(); i++){
            // Inflated with a null parent; each row gets the container's default layout parameters
            // when added.
            FrameLayout root = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.post_attach_poll_row, null);
            TextView questionsText = (TextView) root.findViewById(R.id.tv_attachPollQuestions);
            TextView anonymousText = (TextView) root.findViewById(R.id.tv_attachPollAnonymous);
            TextView votesText = (TextView) root.findViewById(R.id.tv_attachPollVotes);
            RadioGroup answersGroup = (RadioGroup) root.findViewById(R.id.rg_attachPollAnswers);
            LinearLayout votesContainer = (LinearLayout) root.findViewById(R.id.ll_attachPollVotes);
            CheckBox checkBox = (CheckBox) root.findViewById(R.id.cb_attachPollVotesNew);

            String questions = (String) polls.get(i).get(AttachmentParser.question);
            String anonymous = (String) polls.get(i).get(AttachmentParser.anonymous);
            String votes = (String) polls.get(i).get(AttachmentParser.votes);
            // answerId holds the chosen answer's id, or "0" when the poll has not been answered,
            // which picks the branch below.
            String answerId = (String) polls.get(i).get(AttachmentParser.answerId);

            @SuppressWarnings("unchecked") ArrayList<HashMap<String, String>> answers =
                    (ArrayList<HashMap<String, String>>) polls.get(i).get(AttachmentParser.answers);

            //Заполняем вью
            questionsText.setText(questions);
            // Only the exact string "0" selects the first anonymity label; any other value selects
            // the second.
            anonymousText.setText(anonymous.equals("0") ?
                    R.string.tv_attachPollAnonymous0 : R.string.tv_attachPollAnonymous1);
            String votesLabel = context.getResources().getString(R.string.tv_attachPollVotes);
            // Label and count are joined with one space, so a count of "42" gives the label
            // followed by " 42".
            votesText.setText(votesLabel + " " + votes);

            //Опрос ещё не был пройден
            if(answerId.equals("0")){
                answersGroup.setVisibility(View.VISIBLE);
                votesContainer.setVisibility(View.GONE);

                //Добавляем кнопки ответов в разметку
                for(int j = 0; j < answers.size(); j++){
                    HashMap<String, String> answer = answers.get(j);
                    //Заполняем вью
                    String aId = answer.get(AttachmentParser.answersId);
                    String aText = answer.get(AttachmentParser.answersText);

                    RadioButton rb = new RadioButton(context);
                    rb.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    rb.setText(aText);
                    rb.setBackgroundResource(R.drawable.selector_click_light_grey);
                    // The answer id rides in the button tag and the poll index in the listener, so
                    // one tap identifies both for the vote request; hence a new listener per
                    // button.
                    rb.setTag(aId);
                    rb.setOnClickListener(new PollAnswerClickListener(this, i));

                    answersGroup.addView(rb);
                }
            } else {
                answersGroup.setVisibility(View.GONE);
                votesContainer.setVisibility(View.VISIBLE);

                //Добавляем результаты голосования в разметку
                for(int j = 0; j < answers.size(); j++){
                    HashMap<String, String> answer = answers.get(j);
                    String selectedId = (String) polls.get(i).get(AttachmentParser.answerId);
                    //Заполняем вью
                    String aId = answer.get(AttachmentParser.answersId);
                    String aText = answer.get(AttachmentParser.answersText);
                    String aVotes = answer.get(AttachmentParser.answersVotes);
                    String aRate = answer.get(AttachmentParser.answersRate);

                    //Инфлейтим результат
                    View v = View.inflate(context, R.layout.post_attach_poll_row_vote, null);
                    //Получаем вью для заполнения
                    TextView tv_aText = (TextView) v.findViewById(R.id.tv_attachPollRowVoteText);
                    TextView tv_aVotes = (TextView) v.findViewById(R.id.tv_attachPollRowVoteCount);
                    TextView tv_aRate = (TextView) v.findViewById(R.id.tv_attachPollRowVoteRate);
                    ProgressBar pb_aRate = (ProgressBar) v.findViewById(R.id.pb_attachPollRowVoteRate);
                    ImageView iv_choice = (ImageView) v.findViewById(R.id.iv_attachPollRowVoteChoice);

                    //Отображаем
                    tv_aText.setText(aText);
                    tv_aVotes.setText(aVotes);
                    tv_aRate.setText(aRate + " %");
                    // The progress bar needs an integer, so everything from the first dot on is
                    // cut off: "33.33" becomes 33, "100" stays 100.
                    pb_aRate.setProgress(Integer.parseInt(aRate.replaceAll("\\..*", "")));

                    //Если этот ответ был выбран
                    if(selectedId.equals(aId)){
                        // Only the answer whose id matches the stored answerId shows the marker;
                        // setting GONE elsewhere keeps it off the other answers.
                        iv_choice.setVisibility(View.VISIBLE);
                    } else {
                        iv_choice.setVisibility(View.GONE);
                    }

                    //Добавляем в разметку
                    votesContainer.addView(v);
                }
            }

            // The checkbox is shown for every poll, answered or not.
            checkBox.setVisibility(View.VISIBLE);

            //Значение флага по умолчанию
            if(!polls.get(i).containsKey(AttachmentParser.pollIsCreateNew)){
                // Polls that arrive without the flag get "0", written into the shared map so the
                // lookup below and later rebuilds always find a value.
                polls.get(i).put(AttachmentParser.pollIsCreateNew, "0");
            }

            //Состояние чекбокса
            if(polls.get(i).get(AttachmentParser.pollIsCreateNew).equals("1")){
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setTag(i);
            // Attached after setChecked and with the poll index in the tag, so restoring the saved
            // state above does not fire the listener, and later toggles update the right map.
            checkBox.setOnCheckedChangeListener(changeListener);

            //Устанавливаем тег
            root.setTag(i);
            //Добавляем в макет
            container.addView(root);
        }
    }
}
