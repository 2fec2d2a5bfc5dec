package com.vk.vkgrabber.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.grabber.GrabberConstants2;

import java.util.HashMap;

/**
 * Dialog screen that builds a poll from a question and up to six answers. It returns the poll to
 * the calling screen in a map under the key "poll".
 */
public class SchedulerTaskPollCreate extends Activity implements View.OnClickListener {

    // UI elements
    private EditText questionInput;
    private EditText answer1Input;
    private EditText answer2Input;
    private EditText answer3Input;
    private EditText answer4Input;
    private EditText answer5Input;
    private EditText answer6Input;
    private CheckBox anonymousCheck;

    // Values
    public String ownerId;

    // Escapes an answer so it can be placed inside a JSON string literal
    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Do nothing.
     */
    public void doNothing () {

    }

    /**
     * Perform layout initialization and setup on entering activity.
     * @param savedInstanceState Not in use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduler_task_poll_create);

        // Get owner ID
        ownerId = getIntent().getStringExtra(GrabberConstants2.OWNER_ID);

        // Get UI elements
        questionInput = findViewById(R.id.et_pollsAddQuestion);
        answer1Input = findViewById(R.id.et_pollsAddAnswer1);
        answer2Input = findViewById(R.id.et_pollsAddAnswer2);
        answer3Input = findViewById(R.id.et_pollsAddAnswer3);
        answer4Input = findViewById(R.id.et_pollsAddAnswer4);
        answer5Input = findViewById(R.id.et_pollsAddAnswer5);
        answer6Input = findViewById(R.id.et_pollsAddAnswer6);
        anonymousCheck = findViewById(R.id.cb_pollsAddAnonymous);

        // Set listener for button
        findViewById(R.id.btn_pollsAddCreate).setOnClickListener(this);

    }

    /**
     * Listener for "Add" button.
     * Read poll settings and return them to the calling activity as a new poll attachment.
     */
    @Override
    public void onClick(View v) {

        // Check main fields
        if (questionInput.getText().toString().replaceAll("\\s", "").isEmpty() || answer1Input.getText().toString().replaceAll("\\s", "").isEmpty()) {

            Toast.makeText(this, R.string.pollsAddCreateErr, Toast.LENGTH_SHORT).show();

        } else {

            // Prepare answers array
            String answers = "[\"" + jsonEscape(answer1Input.getText().toString()) + "\",";
            if (!answer2Input.getText().toString().isEmpty()) {
                answers = answers + "\"" + jsonEscape(answer2Input.getText().toString()) + "\",";
            }
            if (!answer3Input.getText().toString().isEmpty()) {
                answers = answers + "\"" + jsonEscape(answer3Input.getText().toString()) + "\",";
            }
            if (!answer4Input.getText().toString().isEmpty()) {
                answers = answers + "\"" + jsonEscape(answer4Input.getText().toString()) + "\",";
            }
            if (!answer5Input.getText().toString().isEmpty()) {
                answers = answers + "\"" + jsonEscape(answer5Input.getText().toString()) + "\",";
            }
            if (!answer6Input.getText().toString().isEmpty()) {
                // The sixth answer has no comma after it. The regex below then trims the comma
                // left by whichever answer came last.
                answers = answers + "\"" + jsonEscape(answer6Input.getText().toString()) + "\"";
            }

            // Remove last comma and set as ended
            answers = answers.replaceAll(",$", "");
            answers = answers + "]";

            // Save parameters in result
            HashMap<String, String> pollResult = new HashMap<>();
            pollResult.put("pollQuestion", questionInput.getText().toString());
            pollResult.put("pollIsAnonymous", anonymousCheck.isChecked() ? "1" : "0");
            // A minus sign is added in front of the owner ID. For example, "123" becomes "-123".
            pollResult.put("pollOwnerId", "-" + ownerId);
            pollResult.put("pollAnswers", answers);

            // Notify user and return
            Toast.makeText(this, getResources().getString(R.string.tv_schedulerTaskDialogSelectPollQuestion) + " \"" + questionInput.getText().toString() + "\"", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, new Intent().putExtra("poll", pollResult));
            finish();

        }

    }

}
