/*
 * Flattens a search response into one HashMap per found post. Each map holds the post id, author
 * and community ids, a short time string, the text with attachment markers, and the author's and
 * community's names from the same response block. Parsing stops at the first JSONException; the
 * maps already added are returned and the error is logged along with the input.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResultParser {
    public static String postId = "postId";
    public static String userId = "userId";
    public static String groupId = "groupId";
    public static String dateFormat = "dateFormat";
    private static String date = "date";
    public static String text = "text";
    public static String userName = "userName";
    public static String autoPost = "autoPost";
    public static String photo50 = "photo50";
    private static String online = "online";
    public static String groupName = "groupName";

    public static ArrayList parseSearchResults(JSONObject jsonObject) {
        ArrayList searchResult = new ArrayList();
        try {
            JSONArray jPosts = jsonObject.getJSONArray("response");
            for (int b = 0; b < jPosts.length(); b++) {
                JSONArray jRawPosts = jPosts.getJSONObject(b).getJSONArray("items");
                // profiles and groups are optional per block; a null array skips the name lookups,
                // so uName, uPhoto, uOnline and gName stay "".
                JSONArray jUsers = jPosts.getJSONObject(b).has("profiles") ? jPosts.getJSONObject(b).getJSONArray("profiles") : null;
                JSONArray jGroups = jPosts.getJSONObject(b).has("groups") ? jPosts.getJSONObject(b).getJSONArray("groups") : null;
                for (int p = 0; p < jRawPosts.length(); p++) {
                    JSONObject rawPost = jRawPosts.getJSONObject(p);

                    // The API date is in seconds and Date needs milliseconds, so 1500000000
                    // becomes 1500000000000; only the time of day is kept, in the device locale's
                    // short style.
                    Long tsLong = Long.valueOf(rawPost.getString("date"));
                    DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
                    String time = sdf.format(new Date(tsLong * 1000L));

                    // id, from_id, owner_id, date and text are required: a missing one throws and
                    // ends the whole parse, while earlier posts stay in the result.
                    String rPostId = rawPost.getString("id"), rFromId = rawPost.getString("from_id"), rOwnerId = rawPost.getString("owner_id"),
                            rDate = rawPost.getString("date"), rText = rawPost.getString("text"),
                            uName = "", uPhoto = "", gName = "", uOnline = "";

                    if (rawPost.has("attachments")) {
                        HashMap<String, ArrayList> rATs = AttachmentParser.parseAttachments(rawPost.getJSONArray("attachments"), rOwnerId.replaceAll("-", ""));
                        // One marker for each non-empty attachment kind is appended on a new line,
                        // so text "Hi" with a photo and a link becomes "Hi\n(Фото) (Ссылка) ". An
                        // empty attachment map leaves the text unchanged.
                        rText = rATs.isEmpty() ? rText : (rText + "\n" + (rATs.get(AttachmentParser.photo).isEmpty() ? "" : "(Фото) ") +
                                (rATs.get(AttachmentParser.video).isEmpty() ? "" : "(Видео) ") + (rATs.get(AttachmentParser.audio).isEmpty() ? "" : "(Аудио) ") +
                                (rATs.get(AttachmentParser.doc).isEmpty() ? "" : "(Документ) ") + (rATs.get(AttachmentParser.link).isEmpty() ? "" : "(Ссылка) ") +
                                (rATs.get(AttachmentParser.poll).isEmpty() ? "" : "(Опрос) "));
                    }
                    // The loop does not break, so if several groups match, the last one's name is
                    // used; the owner id loses its minus so it can match positive group ids.
                    if (jGroups != null) for (int g = 0; g < jGroups.length(); g++) if (jGroups.getJSONObject(g).getString("id").equals(rOwnerId.replaceAll("-", ""))) gName = jGroups.getJSONObject(g).getString("name");
                    if (jUsers != null) for (int u = 0; u < jUsers.length(); u++) if (jUsers.getJSONObject(u).getString("id").equals(rFromId)) {
                        uName = jUsers.getJSONObject(u).getString("first_name") + " " + jUsers.getJSONObject(u).getString("last_name");
                        uPhoto = jUsers.getJSONObject(u).getString("photo_50");
                        uOnline = jUsers.getJSONObject(u).getString("online");
                    }

                    HashMap hashMap = new HashMap();
                    hashMap.put(postId, rPostId);
                    hashMap.put(userId, rFromId);
                    // The stored group id is the owner id without its minus, so a user's wall id
                    // takes the same form as a group id.
                    hashMap.put(groupId, rOwnerId.replaceAll("-", ""));
                    hashMap.put(dateFormat, time);
                    hashMap.put(date, rDate);
                    hashMap.put(text, rText);
                    hashMap.put(userName, uName);
                    // autoPost is always "0" for search results.
                    hashMap.put(autoPost, "0");
                    hashMap.put(photo50, uPhoto);
                    hashMap.put(online, uOnline);
                    hashMap.put(groupName, gName);
                    searchResult.add(hashMap);
                }
            }
        }  catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlsp, e.toString(), jsonObject.toString());
        }
        return searchResult;
    }
}
