/*
 * Sends the repost as private messages to every friend selected in RepostFriends. It builds one
 * VKScript call to API.messages.send per friend. Each call uses the text of messageInput and the
 * given attachment string. All calls are run together through a single execute request.
 */
package com.vk.vkgrabber;

import android.widget.Toast;

import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;

import java.util.HashMap;

final class MessageSender {
    private RepostSender sender;

    MessageSender(RepostSender sender, String attachments){

        this.sender = sender;

        String code = "";
        for (int i = 0; i < this.sender.activity.friends.size(); i++) {

            // Backslashes are doubled first so the escapes added for quotes and newlines are not
            // escaped again; e.g. the input a"b becomes a\"b inside the script string literal.
            code += "API.messages.send({" + "user_id:" + this.sender.activity.friends.get(i) +
                        ", message:\"" + this.sender.activity.messageInput.getText().toString()
                        .replaceAll("\\\\", "\\\\\\\\")
                        .replaceAll("\"", "\\\\\"").replaceAll("\\n", "\\\\n") +
                        "\", " + "attachment:\"" + attachments + "\"" + "});";

        }

        // An empty script means the friends list was empty, so the user is shown a toast instead
        // of making a request.
        if(!code.isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            params.put(Execute.CODE, code);
            ApiRequest request = new ApiRequest(this.sender.activity);
            request.callAsync(Execute.METHOD, params);
        } else {
            Toast.makeText(this.sender.activity, this.sender.activity.getResources().getString(R.string.repostFriendsChoiceErr) + " ", Toast.LENGTH_SHORT).show();
        }
    }
}
