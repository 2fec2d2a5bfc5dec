package com.vk.vkgrabber.constants;

import com.vk.api.ErrorLogger;
import com.vk.vkgrabber.CommentParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys of the comment maps that ServiceGetPinnedPostComments keeps. Each map is one built by
 * CommentParser (author name, photo, text and date under CommentParser's keys), plus the id of
 * the group whose pinned post it is under and the handled flag.
 */
public final class CommentConstants {
	// Группа, под закреплённой записью которой оставлен комментарий.
	public static String GROUP_ID = "pinnedPostGroupId";
	public static String COMMENT_ID = CommentParser.commentIdKey;
	// Автор комментария (from_id): у сообществ со знаком минус.
	public static String AUTHOR_ID = CommentParser.fromIdKey;
	// "0" - комментарий ещё не обработан, "1" - запрос на его удаление уже отправлен.
	public static String HANDLED = "position";

	/**
	 * Reads the execute response of the pinned-comments script: an array with one object
	 * {group_id, comments, profiles, groups} per group whose first post is pinned. The comments
	 * come oldest first, as wall.getComments gives them.
	 */
	public static ArrayList<HashMap<String, String>> parseComments(JSONObject jsonObject) {
		ArrayList<HashMap<String, String>> comments = new ArrayList<>();

		try {
			JSONArray groups = jsonObject.getJSONArray("response");

			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				JSONArray items = group.getJSONArray("comments");

				// CommentParser reads a wall.getComments answer, so the group's part is given to
				// it in that shape.
				JSONObject answer = new JSONObject();
				answer.put("count", String.valueOf(items.length()));
				answer.put("items", items);
				if (group.has("profiles")) {
					answer.put("profiles", group.getJSONArray("profiles"));
				}
				if (group.has("groups")) {
					answer.put("groups", group.getJSONArray("groups"));
				}

				ArrayList parsed = CommentParser.parseComments(answer);
				for (int j = 0; j < parsed.size(); j++) {
					HashMap<String, String> comment = new HashMap<>();
					HashMap parsedComment = (HashMap) parsed.get(j);
					// Only the text values are kept: the attachments map is not shown.
					for (Object key : parsedComment.keySet()) {
						if (parsedComment.get(key) instanceof String) {
							comment.put((String) key, (String) parsedComment.get(key));
						}
					}
					comment.put(GROUP_ID, group.getString("group_id"));
					comment.put(HANDLED, "0");
					comments.add(comment);
				}
			}
		} catch (JSONException e) {
			ErrorLogger.logError(ErrorLogger.tagAlwgc, e.toString(), jsonObject.toString());
		}

		return comments;
	}
}
