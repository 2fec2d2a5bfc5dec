/*
 * Builds and sends one VKScript execute request that publishes a wall post, with an optional poll,
 * to the community given by ownerId; the constructor sends it. The message comes from the text
 * field with the link URL appended, and the attachments are comma-joined ids from the extra list,
 * videos, audio and documents. When poll data exists, the poll is created inside the same script
 * and its id is appended to the attachments before wall.post runs. Success increments the
 * counters; an error shows its message.
 */
package com.vk.vkgrabber;

import android.widget.Toast;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;

import java.util.HashMap;

import org.json.JSONObject;

final class WallPostSender implements ApiCallback {
    private String ownerId, publishDate;
    private PostCreate postCreate;

    WallPostSender(PostCreate postCreate, String ownerId, String publishDate){
        this.postCreate = postCreate;
        this.ownerId = ownerId;
        this.publishDate = publishDate;
        String message = "";
        // Text made up only of whitespace leaves the message empty.
        if(postCreate.postText.getText().toString().replaceAll("\\s+", "").length() > 0){
            // Newlines become the two characters \n and quotes become \", so the text survives
            // inside the script's double-quoted string literal.
            message = postCreate.postText.getText().toString().replaceAll("\\n", "\\\\n").replaceAll("\"", "\\\\\"");
        }
        String attach = "";

        for(int i = 0; i < postCreate.extraList.size(); i++){
            // Every id is followed by a comma, so a poll id appended later is still a separate
            // item: "photo1_2," plus a poll gives "photo1_2,poll-5_7".
            attach += postCreate.extraList.get(i) + ",";
        }
        for(int i = 0; i < postCreate.videoPaths.size(); i++) {
            attach += postCreate.videoPaths.get(i).get(VKGalleryVideo.videoAttachKey) + ",";
        }
        for(int i = 0; i < postCreate.audioPaths.size(); i++) {
            attach += postCreate.audioPaths.get(i).get(AudioParamKeys.audioAttachKey) + ",";
        }

        for(int i = 0; i < postCreate.docPaths.size(); i++){
            attach += postCreate.docPaths.get(i).get(VKGalleryDoc.docAttachKey) + ",";
        }
        // The link is added to this request's message, after the text.
        if(!postCreate.linkUrl.isEmpty()){
            message += postCreate.linkUrl;
        }

        String code = "var attach = \"" + attach + "\";";

        if(!postCreate.pollData.isEmpty()){
            String pollQuestion = postCreate.pollData.get(PollsAdd.pollsQuestionKey);
            String pollAnonymous = postCreate.pollData.get(PollsAdd.pollsAnonymousKey);
            String pollAnswers = "[\\\"" + escapeAnswer(postCreate.pollData.get(PollsAdd.pollsAnswer1Key)) + "\\\"";
            // Answer 1 is always included; answers 2 to 6 are included only when they contain a
            // non-whitespace character.
            if(!postCreate.pollData.get(PollsAdd.pollsAnswer2Key).replaceAll("\\s", "").isEmpty()){
                pollAnswers += ",\\\"" + escapeAnswer(postCreate.pollData.get(PollsAdd.pollsAnswer2Key)) + "\\\"";
            }
            if(!postCreate.pollData.get(PollsAdd.pollsAnswer3Key).replaceAll("\\s", "").isEmpty()){
                pollAnswers += ",\\\"" + escapeAnswer(postCreate.pollData.get(PollsAdd.pollsAnswer3Key)) + "\\\"";
            }
            if(!postCreate.pollData.get(PollsAdd.pollsAnswer4Key).replaceAll("\\s", "").isEmpty()){
                pollAnswers += ",\\\"" + escapeAnswer(postCreate.pollData.get(PollsAdd.pollsAnswer4Key)) + "\\\"";
            }
            if(!postCreate.pollData.get(PollsAdd.pollsAnswer5Key).replaceAll("\\s", "").isEmpty()){
                pollAnswers += ",\\\"" + escapeAnswer(postCreate.pollData.get(PollsAdd.pollsAnswer5Key)) + "\\\"";
            }
            if(!postCreate.pollData.get(PollsAdd.pollsAnswer6Key).replaceAll("\\s", "").isEmpty()){
                pollAnswers += ",\\\"" + escapeAnswer(postCreate.pollData.get(PollsAdd.pollsAnswer6Key)) + "\\\"";
            }
            pollAnswers += "]";

            // owner_id is passed negated, the API's form for a community. is_anonymous is inserted
            // unquoted, exactly as stored.
            code += "var pollsCreate = API.polls.create({owner_id:-" + ownerId +
                              ", question:\"" + pollQuestion.replaceAll("\\n", "\\\\n").replaceAll("\"", "\\\\\"") + "\"" +
                              ", is_anonymous:" + pollAnonymous +
                              ", add_answers:\"" + pollAnswers + "\"});" +
                    "attach = attach + \"poll\" + pollsCreate.owner_id + \"_\" + pollsCreate.id;";
        }

        code += "var wallPost = API.wall.post({owner_id:-" + ownerId +
                ", message:\"" + message + "\"" +
                ", attachments:attach" +
                ", publish_date:\"" + publishDate + "\"" +
                ", signed:" + postCreate.signedFlag +
                ", from_group:" + postCreate.fromGroupFlag +
                ", close_comments:" + postCreate.closeCommentsFlag +
                "});return wallPost;";

        HashMap<String, String> apiParams = new HashMap<>();
        apiParams.put(Execute.CODE, code);
        new ApiRequest(postCreate).callWithListener(this, Execute.METHOD, apiParams);

    }
    /**
     * Answers sit in a JSON array that is itself inside a quoted script string, so they are
     * escaped twice: first for JSON, then for the script literal. For a"b, the first pass gives
     * a\"b and the second gives a\\\"b.
     */
    private static String escapeAnswer(String answer){
        String json = answer.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        return json.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    @Override public void onSuccess(JSONObject jsonObject) {
        ResetHelper.incrementCounters(postCreate);
    }
    @Override public void onError(int errorCode, String errorMsg) {
        Toast.makeText(postCreate, errorMsg, Toast.LENGTH_LONG).show();
    }
}
