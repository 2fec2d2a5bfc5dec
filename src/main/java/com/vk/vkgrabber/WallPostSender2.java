/*
 * Builds and sends one execute script that publishes or schedules a wall post from the data of a
 * PostponedPostSender task. The constructor reads the message, the publish date and the first
 * poll's create flag, writes the script, and sends it unless both the message and the attachments
 * are empty. When a poll is created, the script attaches it before wall.post runs. onSuccess
 * formats the publish date and passes the new post id to task.schedulePost; onError hands the
 * failure to PostponedPostSender.handlePostError.
 */
package com.vk.vkgrabber;

import com.vk.api.ApiCallback;
import com.vk.api.execute.Execute;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

 final class WallPostSender2 implements ApiCallback {
    private PostponedPostSender task;
    private String userId;
    private String groupId;
    private String publishDate;

    WallPostSender2(PostponedPostSender task, String userId, String groupId) {
        this.task = task;
        this.userId = userId;
        this.groupId = groupId;

        @SuppressWarnings("unchecked")
        String message = escapeScriptString((String) task.data.get(PostponedPostSender.textKey));
        // Unix seconds as a string; "0" means publish now, and onSuccess relies on that same
        // sentinel.
        this.publishDate = (String) task.data.get(PostponedPostSender.postponedDateKey);  // unix sec, "0" = now

        String pollNew = "0";
        ArrayList polls = new ArrayList();
        if(!((HashMap)task.data.get(AttachmentParser.attachments)).isEmpty()) {
            // Only the first poll in the attachments is considered.
            polls = (ArrayList) ((HashMap)task.data.get(AttachmentParser.attachments)).get(AttachmentParser.poll);
            if(!polls.isEmpty())
                pollNew = (String) ((HashMap)polls.get(0)).get(AttachmentParser.pollIsCreateNew);
        }
        // task.attachments seeds the attachment list; a created poll is appended to it in the script,
        // with no separator added before it.
        String script = "var attach = \"" + task.attachments + "\";";

        // Сначала создать опрос
        if(pollNew.equals("1")) {
            String question = escapeScriptString(String.valueOf(((HashMap)polls.get(0)).get(AttachmentParser.question)));
            // Only an exact "0" sends is_anonymous:0; any other value, including null, sends 1.
            String anonymous = "0".equals(((HashMap)polls.get(0)).get(AttachmentParser.anonymous))? "0" : "1";
            String ansStr = "[";
            ArrayList answers = (ArrayList) ((HashMap)polls.get(0)).get(AttachmentParser.answers);
            for (int i = 0; i < answers.size(); i++) {
                String comma = (i == answers.size() - 1)? "" : ",";
                String answerText = String.valueOf(((HashMap)answers.get(i)).get(AttachmentParser.answersText));
                // Escaped twice because each answer sits in a JSON string inside the add_answers
                // script string. a"b becomes a\"b for JSON and then a\\\"b for the script, which
                // decodes back to a\"b and finally a"b, so add_answers receives an array such as
                // ["Yes","No"].
                ansStr += "\\\"" + escapeScriptString(escapeScriptString(answerText)) + "\\\"" + comma;
            }
            ansStr += "]";
            String pollCreate = "var pollsCreate = API.polls.create({" +
                    (task.source.equals(PostponedPostSender.wallSource)? "" : "owner_id:-" + groupId + ", ") +
                    "question:\"" + question + "\", is_anonymous:" + anonymous + ", add_answers:\"" + ansStr + "\"});" +
                    "attach = attach + \"" + "poll" + "\" + pollsCreate.owner_id + \"_\" + pollsCreate.id;";
            script += pollCreate;
        }

        // Затем пост на стене
        String wallPost = "var wallPost = API.wall.post({" +
                (task.source.equals(PostponedPostSender.wallSource)? "" : "owner_id:-" + groupId + ", ") +
                "message:\"" + message + "\", attachments:attach, publish_date:\"" + publishDate + "\", signed:0, from_group:1});";
        // The script returns only the wall.post result, so onSuccess reads response.post_id.
        script += wallPost + "return wallPost;";

        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, script);
        // With no message and no attachment string, nothing is sent and neither onSuccess nor
        // onError runs, even if a poll is marked for creation.
        if(message.isEmpty() && task.attachments.isEmpty()) return;
        new ApiRequest(task.context).callWithListener(this, Execute.METHOD, params);
    }

    private static String escapeScriptString(String text) {
        return text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        PostponedPostSender.handlePostError(task, userId, groupId, errorCode, errorMessage);
    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            String sourceId = (String) task.data.get(PostponedPostSender.groupIdSourceKey);
            String postId = (String) task.data.get(PostponedPostSender.postIdKey);
            String newPostId = response.getJSONObject("response").getString("post_id");

            // Дата
            Calendar postPublishDate = Calendar.getInstance();
            // This reads the publishDate field, since the local variable declared below is not yet
            // in scope. "0" maps to the current time.
            postPublishDate.setTimeInMillis(publishDate.equals("0") ?
                    Calendar.getInstance().getTimeInMillis() :
                    Long.parseLong(publishDate) * 1000);
            // Formats the date in the device locale, for example "5 Mar 14:30" in English.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
            String publishDate = dateFormat.format(postPublishDate.getTime());

            // Запланировать запись
            if(!groupId.isEmpty())
                task.schedulePost(groupId, sourceId, postId, newPostId, publishDate);
        } catch(JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagDpp, e.toString(), response.toString());
        }
        // Runs both after success and after a JSON parsing failure.
        ResetHelper.incrementCounters(task.context);
    }
}
