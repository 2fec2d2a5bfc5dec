package com.vk.vkgrabber.constants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys of the maps built by parse from a messages.getHistory response; every value is the API's
 * field as a String.
 */
public final class Messages {
	public static String ID = "id";
	public static String FROM_ID = "fromId";
	public static String READ_STATE = "readState";
	public static String OUT = "out";

	/**
	 * Reads the "items" of the response object, one map per message, in the order the API gives
	 * them (newest first). A message without one of the fields throws, and the caller logs it.
	 */
	public static ArrayList<HashMap<String, Object>> parse(JSONObject response) throws JSONException {
		ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
		JSONArray items = response.getJSONArray("items");

		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			HashMap<String, Object> message = new HashMap<>();

			message.put(ID, item.getString("id"));
			message.put(FROM_ID, item.getString("from_id"));
			message.put(READ_STATE, item.getString("read_state"));
			message.put(OUT, item.getString("out"));

			messages.add(message);
		}
		return messages;
	}
}
