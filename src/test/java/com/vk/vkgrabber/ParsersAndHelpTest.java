package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsersAndHelpTest {

    @Test
    public void wallPostWithAttachmentsIsParsedToTheKeysTheCardsRead() throws Exception {
        JSONObject post = new JSONObject()
                .put("id", 7).put("owner_id", -42).put("from_id", -42).put("date", 1700000000).put("text", "Привет")
                .put("likes", new JSONObject().put("count", 5).put("user_likes", 0))
                .put("reposts", new JSONObject().put("count", 2).put("user_reposted", 0))
                .put("views", new JSONObject().put("count", 100))
                .put("copy_history", new JSONArray().put(new JSONObject().put("id", 1)))
                .put("attachments", new JSONArray()
                        .put(new JSONObject().put("type", "photo").put("photo", new JSONObject()
                                .put("id", 3).put("album_id", -7).put("owner_id", -42).put("photo_130", "https://a/130.png").put("photo_604", "https://a/604.png").put("width", 0)))
                        .put(new JSONObject().put("type", "poll").put("poll", new JSONObject()
                                .put("id", 9).put("owner_id", -42).put("question", "Да?").put("votes", 3).put("answer_id", 0).put("anonymous", 1)
                                .put("answers", new JSONArray().put(new JSONObject().put("id", 1).put("text", "Да").put("votes", 3).put("rate", 100))))));
        JSONArray wall = new JSONArray().put(new JSONObject().put("items", new JSONArray().put(post)));

        HashMap byOwner = WallPostParser.parseWallPosts(wall);

        HashMap parsed = (HashMap) ((ArrayList) byOwner.get("42")).get(0);
        assertEquals("7", parsed.get(WallPostParser.postId));
        assertEquals("Привет", parsed.get(WallPostParser.text));
        assertEquals("5", ((HashMap) parsed.get(WallPostParser.likes)).get(WallPostParser.likesCount));
        assertEquals("1", parsed.get(WallPostParser.copyHistory));
        HashMap attachments = (HashMap) parsed.get(WallPostParser.attachments);
        HashMap photo = (HashMap) ((ArrayList) attachments.get(AttachmentParser.photo)).get(0);
        // The largest size present is shown; a zero width becomes the default size.
        assertEquals("https://a/604.png", photo.get(AttachmentParser.photoSrc));
        assertEquals("250", photo.get(AttachmentParser.photoWidth));
        HashMap poll = (HashMap) ((ArrayList) attachments.get(AttachmentParser.poll)).get(0);
        assertEquals("Да?", poll.get(AttachmentParser.question));
        assertEquals("Да", ((HashMap) ((ArrayList) poll.get(AttachmentParser.answers)).get(0)).get(AttachmentParser.answersText));
    }

    @Test
    public void commentsAreDatedTodayOrYesterdayByTheWholeDate() throws Exception {
        JSONArray items = new JSONArray();
        int[][] shifts = {{Calendar.DATE, 0}, {Calendar.DATE, -1}, {Calendar.YEAR, -1}};
        for (int[] shift : shifts) {
            Calendar date = Calendar.getInstance();
            date.add(shift[0], shift[1]);
            items.put(new JSONObject().put("id", items.length() + 1).put("from_id", 5)
                    .put("date", date.getTimeInMillis() / 1000).put("text", "Комментарий"));
        }
        ArrayList comments = CommentParser.parseComments(new JSONObject().put("count", "3").put("items", items));

        assertTrue(((String) ((HashMap) comments.get(0)).get(CommentParser.dateFormatKey)).startsWith("сегодня, "));
        assertTrue(((String) ((HashMap) comments.get(1)).get(CommentParser.dateFormatKey)).startsWith("вчера, "));
        // The same day of the month a year ago is neither today nor yesterday.
        assertFalse(((String) ((HashMap) comments.get(2)).get(CommentParser.dateFormatKey)).startsWith("сегодня"));
    }

    @Test
    public void helpOpensOnTheSectionItIsAskedFor() {
        String section = RuntimeEnvironment.getApplication().getString(R.string.helpTypeScheduler);
        Help help = Robolectric.buildActivity(Help.class,
                new Intent(RuntimeEnvironment.getApplication(), Help.class).putExtra(Help.typeExtra, section)).setup().get();

        LinearLayout items = help.findViewById(R.id.ll_help);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            TextView body = item.findViewById(R.id.tv_helpItemText);
            assertEquals((String) item.getTag(), section.equals(item.getTag()) ? View.VISIBLE : View.GONE, body.getVisibility());
        }
    }
}
