/*
 * Collects a poll question, up to six answers and an anonymity flag from a form, and hands them
 * back to the activity that started it for a result. onCreate binds the form views and registers
 * the create button, whose click runs onClick. If the question and the first answer are filled,
 * submitPoll packs every field into a map, returns it as an Intent extra with RESULT_OK and closes
 * the screen.
 */
package com.vk.vkgrabber.postCreate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.vk.vkgrabber.R;

import java.util.HashMap;

public class PollsAdd extends Activity implements View.OnClickListener{
    
    /**
     * These keys are public so the receiving activity can read the returned extra and the entries
     * of the map inside it.
     */
    public static String attachPollsKey = "attachPolls";
    public static String pollsQuestionKey = "pollsQuestion";
    public static String pollsAnswer1Key = "pollsAnswer1";
    public static String pollsAnswer2Key = "pollsAnswer2";
    public static String pollsAnswer3Key = "pollsAnswer3";
    public static String pollsAnswer4Key = "pollsAnswer4";
    public static String pollsAnswer5Key = "pollsAnswer5";
    public static String pollsAnswer6Key = "pollsAnswer6";
    public static String pollsAnonymousKey = "pollsAnonymous";
    
    private EditText questionField,
                      answer1Field,
                      answer2Field,
                      answer3Field,
                      answer4Field,
                      answer5Field,
                      answer6Field;
    
    private CheckBox anonymousCheckBox;
    
    /**
     * Filled only by submitPoll, which finishes the activity right after.
     */
    private HashMap<String, String> pollValues = new HashMap<String, String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.polls_add);
        
        questionField = (EditText) findViewById(R.id.et_pollsAddQuestion);
        answer1Field = (EditText) findViewById(R.id.et_pollsAddAnswer1);
        answer2Field = (EditText) findViewById(R.id.et_pollsAddAnswer2);
        answer3Field = (EditText) findViewById(R.id.et_pollsAddAnswer3);
        answer4Field = (EditText) findViewById(R.id.et_pollsAddAnswer4);
        answer5Field = (EditText) findViewById(R.id.et_pollsAddAnswer5);
        answer6Field = (EditText) findViewById(R.id.et_pollsAddAnswer6);
        
        anonymousCheckBox = (CheckBox) findViewById(R.id.cb_pollsAddAnonymous);
        
        // Only this button is registered, so onClick does not check which view was clicked.
        findViewById(R.id.btn_pollsAddCreate).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        
        // The question and the first answer must contain something besides whitespace
        if (!questionField.getText().toString().replaceAll("\\s", "").isEmpty() && !answer1Field.getText().toString().replaceAll("\\s", "").isEmpty()) {
            // For example, a question of "  " becomes "" after stripping, so the toast is shown
            // and nothing is returned.
            submitPoll();
        } else {
            Toast.makeText(this, R.string.pollsAddCreateErr, Toast.LENGTH_SHORT).show();
        }
        
    }


    public void JloLLIaPa(){}
    
    private void submitPoll() {
        
        // Text is stored as typed, surrounding whitespace included; answers 2 to 6 are stored as
        // "" when left blank.
        pollValues.put(pollsQuestionKey, questionField.getText().toString());
        
        pollValues.put(pollsAnswer1Key, answer1Field.getText().toString());
        pollValues.put(pollsAnswer2Key, answer2Field.getText().toString());
        pollValues.put(pollsAnswer3Key, answer3Field.getText().toString());
        pollValues.put(pollsAnswer4Key, answer4Field.getText().toString());
        pollValues.put(pollsAnswer5Key, answer5Field.getText().toString());
        pollValues.put(pollsAnswer6Key, answer6Field.getText().toString());
        
        // The map holds only strings, so the checkbox state becomes "1" or "0".
        pollValues.put(pollsAnonymousKey, anonymousCheckBox.isChecked() ? "1" : "0");
        
        // HashMap is Serializable, so putExtra stores it as a serializable extra; the caller
        // receives it in onActivityResult once finish closes this screen.
        setResult(RESULT_OK, new Intent().putExtra(attachPollsKey, pollValues));
        finish();
    }
    
}
