/*
 * Starts loading a community wall for the publish calendar as soon as it is constructed. It sends
 * one execute request whose script gathers pages of published and postponed posts, and onSuccess
 * hands the whole response to PublishCalendarLoader.
 */
package com.vk.vkgrabber;

import com.vk.api.ApiCallback;
import com.vk.api.execute.Execute;
import com.vk.api.ApiRequest;

import java.util.HashMap;

import org.json.JSONObject;

 final class PublishPostsLoader implements ApiCallback {
    private PublishCalendar calendar;

    PublishPostsLoader(PublishCalendar calendar) {
        this.calendar = calendar;

        // The script reads thirteen published pages at offsets 0 to 1200 and twelve postponed
        // pages at offsets 0 to 1100, each of 100 posts. It returns all 25 responses as one array,
        // and the minus before groupId addresses the community wall.
        String code =
                 "var posts = [];"
                        + "var i = 0;"
                        + "while(i < 13){"  // обычные посты
                        + "var offset = i*100;"
                        + "posts.push(API.wall.get({owner_id:-" + this.calendar.groupId + ", count:100, extended:1, offset:offset}));"
                        + "i = i+1;"
                        + "}"
                        + "var y = 0;"
                        + "while(y < 12){"  // отложеные посты
                        + "var offset = y*100;"
                        + "posts.push(API.wall.get({owner_id:-" + this.calendar.groupId + ", count:100, filter:\"postponed\", extended:1, offset:offset}));"
                        + "y = y+1;"
                        + "}"
                        + "return posts;";

        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, code);
        new ApiRequest(calendar).callWithListener(this, Execute.METHOD, params);
    }

    @Override
    public final void onError(int ecode, String emsg) {}

    @Override
    public final void onSuccess(JSONObject response) {
        new PublishCalendarLoader(this.calendar, response).execute();
    }
}
