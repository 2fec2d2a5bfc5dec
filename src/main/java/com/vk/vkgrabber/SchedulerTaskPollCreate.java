/*
 * Lets the user enter a poll question, up to six answers and an anonymous flag, and returns them
 * to the calling activity as a string map under the "poll" extra. onClick validates the input,
 * builds the answers as a JSON array string, sets the owner to the group id with a leading minus,
 * and finishes with RESULT_OK. SchedulerTask reads these same keys in its request code 31 branch.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

public class SchedulerTaskPollCreate extends Activity implements View.OnClickListener {

    private String groupId;
    private EditText questionInput;
    private EditText answer1Input;
    private EditText answer2Input;
    private EditText answer3Input;
    private EditText answer4Input;
    private EditText answer5Input;
    private EditText answer6Input;
    private CheckBox anonymousCheck;

    // Escapes an answer so it can be placed inside a JSON string literal
    private static String jsonEscape(String text) {
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added before each quote would itself be doubled, so `a"b` would become `a\\"b` instead
        // of `a\"b`.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void onClick(View v) {

        // Question and first answer count as filled only if something remains after all whitespace
        // is removed, while answers 2 to 6 are only checked for being empty, so a space-only later
        // answer is still included.
        if (!this.questionInput.getText().toString().replaceAll("\\s", "").isEmpty()
                && !this.answer1Input.getText().toString().replaceAll("\\s", "").isEmpty()) {

            // Every answer is quoted and followed by a comma except the sixth; the trailing comma
            // left by a shorter list is stripped below.
            String createAnswers = "[\"" + jsonEscape(this.answer1Input.getText().toString()) + "\",";

            if(!this.answer2Input.getText().toString().isEmpty()){
                createAnswers += "\"" + jsonEscape(this.answer2Input.getText().toString()) + "\",";
            }
            if(!this.answer3Input.getText().toString().isEmpty()){
                createAnswers += "\"" + jsonEscape(this.answer3Input.getText().toString()) + "\",";
            }
            if(!this.answer4Input.getText().toString().isEmpty()){
                createAnswers += "\"" + jsonEscape(this.answer4Input.getText().toString()) + "\",";
            }
            if(!this.answer5Input.getText().toString().isEmpty()){
                createAnswers += "\"" + jsonEscape(this.answer5Input.getText().toString()) + "\",";
            }
            if(!this.answer6Input.getText().toString().isEmpty()){
                createAnswers += "\"" + jsonEscape(this.answer6Input.getText().toString()) + "\"";
            }

            // With answers "Yes" and "No" the text is ["Yes","No", and removing the final comma
            // before adding the bracket gives ["Yes","No"].
            createAnswers = createAnswers.replaceAll(",$", "")+"]";

            HashMap<String, String> poll = new HashMap<>();
            poll.put("pollQuestion", this.questionInput.getText().toString());
            poll.put("pollIsAnonymous", (this.anonymousCheck.isChecked() ? "1" : "0"));
            // The group id is stored with a leading minus as the poll owner id.
            poll.put("pollOwnerId", "-"+this.groupId);
            poll.put("pollAnswers", createAnswers);

            Toast.makeText(this, getResources().getString(R.string.tv_schedulerTaskDialogSelectPollQuestion)+" \""+ this.questionInput.getText().toString()+"\"", Toast.LENGTH_SHORT).show();

            setResult(Activity.RESULT_OK, new Intent().putExtra("poll", poll));
            this.finish();

        } else {
            // When the question or first answer is blank, the activity stays open with no result
            // set.
            Toast.makeText(SchedulerTaskPollCreate.this, R.string.pollsAddCreateErr, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.scheduler_task_poll_create);

        // groupId must be in the launching intent, or the owner id becomes "-null".
        this.groupId = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);

        this.questionInput = (EditText)findViewById(R.id.et_pollsAddQuestion);
        this.answer1Input = (EditText)findViewById(R.id.et_pollsAddAnswer1);
        this.answer2Input = (EditText)findViewById(R.id.et_pollsAddAnswer2);
        this.answer3Input = (EditText)findViewById(R.id.et_pollsAddAnswer3);
        this.answer4Input = (EditText)findViewById(R.id.et_pollsAddAnswer4);
        this.answer5Input = (EditText)findViewById(R.id.et_pollsAddAnswer5);
        this.answer6Input = (EditText)findViewById(R.id.et_pollsAddAnswer6);
        this.anonymousCheck = (CheckBox)findViewById(R.id.cb_pollsAddAnonymous);

        findViewById(R.id.btn_pollsAddCreate).setOnClickListener(this);

    }
}
