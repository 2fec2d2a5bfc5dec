/*
 * Collects a poll question, up to six answers and an anonymity flag, creates the poll for a group
 * through the API, and hands the result back to the calling activity. A click first checks that
 * the question and the first answer are not blank. It then builds a `CreatePollCallback`, whose
 * constructor assembles and sends the request. On a successful response the activity sets an
 * attachment string and the question as its result and closes.
 */
package com.vk.vkgrabber.createPost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.vk.api.ApiRequest;
import com.vk.api.Logger;
import com.vk.api.methods.Polls;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.grabber.AccountUtils;
import com.vk.vkgrabber.grabber.AdmGroups;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PollsAdd extends Activity implements View.OnClickListener{
    public String groupId;

    /**
     * Extra keys under which the result intent carries the attachment string and the poll
     * question.
     */
    public static String attachPolls = "attachPolls";
    public static String pollsQuestion = "pollsQuestion";

    private EditText questionInput;
    private EditText answer1Input;
    private EditText answer2Input;
    private EditText answer3Input;
    private EditText answer4Input;
    private EditText answer5Input;
    private EditText answer6Input;
    private CheckBox anonymousCheck;


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.polls_add);

        groupId = getIntent().getStringExtra(AdmGroups.EXTRA_GROUP_ID);

        questionInput = (EditText)findViewById(R.id.et_pollsAddQuestion);
        answer1Input = (EditText)findViewById(R.id.et_pollsAddAnswer1);
        answer2Input = (EditText)findViewById(R.id.et_pollsAddAnswer2);
        answer3Input = (EditText)findViewById(R.id.et_pollsAddAnswer3);
        answer4Input = (EditText)findViewById(R.id.et_pollsAddAnswer4);
        answer5Input = (EditText)findViewById(R.id.et_pollsAddAnswer5);
        answer6Input = (EditText)findViewById(R.id.et_pollsAddAnswer6);
        anonymousCheck = (CheckBox)findViewById(R.id.cb_pollsAddAnonymous);

        (findViewById(R.id.btn_pollsAddCreate)).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Whitespace is stripped only for this check, so an input such as "  " counts as empty and
        // shows the error toast.
        if( !questionInput.getText().toString().replaceAll("\\s","").isEmpty() &&
            !answer1Input.getText().toString().replaceAll("\\s","").isEmpty()) {
            // Constructing the callback sends the request, and the request holds the instance as
            // its callback, so no reference is kept here.
            new CreatePollCallback();
        } else {
            Toast.makeText(this, R.string.pollsAddCreateErr, Toast.LENGTH_SHORT).show();
        }
    }


    private class CreatePollCallback implements ApiRequest.ApiCallback {
        CreatePollCallback(){
            String question = questionInput.getText().toString();
            // The anonymity flag is sent as the string "1" or "0".
            String anonymous = (anonymousCheck.isChecked()) ? "1" : "0";

            // answers are sent as a JSON array of strings
            String answers = "["+JSONObject.quote(answer1Input.getText().toString());
            // Answers 2 to 6 are appended only when not blank, so gaps close up: filling answers 1
            // and 3 with "a" and "c" gives ["a","c"].
            if(!answer2Input.getText().toString().replaceAll("\\s","").isEmpty()) answers += ","+JSONObject.quote(answer2Input.getText().toString());
            if(!answer3Input.getText().toString().replaceAll("\\s","").isEmpty()) answers += ","+JSONObject.quote(answer3Input.getText().toString());
            if(!answer4Input.getText().toString().replaceAll("\\s","").isEmpty()) answers += ","+JSONObject.quote(answer4Input.getText().toString());
            if(!answer5Input.getText().toString().replaceAll("\\s","").isEmpty()) answers += ","+JSONObject.quote(answer5Input.getText().toString());
            if(!answer6Input.getText().toString().replaceAll("\\s","").isEmpty()) answers += ","+JSONObject.quote(answer6Input.getText().toString());
            answers += "]";

            HashMap<String, String> postParams = new HashMap<>();
            postParams.put(Polls.question, question);
            postParams.put(Polls.anonymous, anonymous);
            // The group id is prefixed with "-" to form the owner id, so "123" becomes "-123".
            postParams.put(Polls.ownerId, "-" + groupId);
            postParams.put(Polls.answers, answers);
            postParams.put(Polls.accessToken, AccountUtils.getAccessToken(PollsAdd.this));

            ApiRequest ur = new ApiRequest(PollsAdd.this);
            ur.execute(this, Polls.polls, postParams);
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                response = response.getJSONObject("response");

                // The attachment reference joins owner id and poll id: owner_id "-123" and id "45"
                // give "poll-123_45".
                String att = "poll" + response.getString("owner_id") + "_" + response.getString("id");
                String question = response.getString("question");
                setResult(RESULT_OK, new Intent().putExtra(attachPolls, att).putExtra(pollsQuestion, question));
                finish();

            } catch (JSONException e) {
                // On a malformed response the error is only logged, and the activity stays open
                // with no result set.
                Logger.log("PA", "", "", e.toString());
            }
        }

        @Override
        public void onError(JSONObject response, int errorCode, String errorMessage, String errorText) {

        }
    }
}
