/*
 * Sends one vote to the VK API in a single execute call and, on success, replaces the poll map at
 * the given index with the refreshed poll and rebuilds the views. The constructor itself starts
 * the request; the object then serves as its callback. onError only shows the error message as a
 * toast.
 */
package com.vk.vkgrabber;

import android.widget.Toast;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс создания задачи на голосование в опросе
 */
final class PollVoteTask implements ApiCallback {

    private PollAttachBuilder poll;
    private int index;

    PollVoteTask(PollAttachBuilder poll, int index, String answerId) {
        this.poll = poll;
        this.index = index;

        String owner_id = (String) poll.polls.get(index).get(AttachmentParser.ownerId);
        String poll_id = (String) poll.polls.get(index).get(AttachmentParser.pollId);

        // The script votes and, only when addVote returns 1, fetches the updated poll in the same
        // request; owner, poll and answer ids are inserted into the script as raw text.
        String code = "var addVote = API.polls.addVote({owner_id:" + owner_id +
                ", poll_id:" + poll_id +
                ", answer_id:" + answerId  +"});" +
                "if(addVote == 1){" +
                "return API.polls.getById({owner_id:" + owner_id +
                ", poll_id:" + poll_id + "});" +
                "}";

        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, code);

        ApiRequest request = new ApiRequest(poll.context);
        request.callWithListener(this, Execute.METHOD, params);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Toast.makeText(poll.context, errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(JSONObject object) {
        try {
            //Сохраняем значение перед заменой опроса
            String groupIdSource = (String) poll.polls.get(index).get(AttachmentParser.groupIdSource);
            //Удаляем старый и добавляем новый опросы
            HashMap newPoll = (HashMap) PollParser.parsePoll(object.getJSONObject("response")).get(0);
            // Removing and inserting at the same index keeps the other polls in place; the index
            // must still point at this poll when the response arrives.
            poll.polls.remove(index);
            poll.polls.add(index, newPoll);

            //Возвращаем сохранённое значение
            poll.polls.get(index).put(AttachmentParser.groupIdSource, groupIdSource);

        } catch (JSONException ignore){/*NOP*/}

        // Runs even when parsing throws, in which case the views are rebuilt from the unchanged
        // list.
        poll.populate();
    }
}
