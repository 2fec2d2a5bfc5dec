/*
 * Fetches up to 50 recent message dialogs and keeps only one-to-one conversations with users. For
 * each it stores the id, title, last message text and date in the fragment's friends. If any
 * remain, it chains to RepostFriendsInfoLoader for names and photos; otherwise it shows a toast.
 */
package com.vk.vkgrabber;

import android.widget.Toast;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.messages.MessagesGetDialogs;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RepostFriendsLoader implements ApiCallback {

	private RepostFriendsDialogFragment fragment;

	RepostFriendsLoader(RepostFriendsDialogFragment fragment) {

		this.fragment = fragment;

		HashMap parameters = new HashMap();

		parameters.put(MessagesGetDialogs.COUNT, "50");

		new ApiRequest(this.fragment.activity).callWithListener(this, MessagesGetDialogs.METHOD, parameters);
	}

	@Override
	public void onSuccess(JSONObject json_response) {

		try {

			JSONArray friendsArray = json_response.getJSONObject("response").getJSONArray("items");

			for (int i = 0; i < friendsArray.length(); i++) {

				JSONObject item = friendsArray.getJSONObject(i).getJSONObject("message");

				// Dialogs that carry a chat_id are group chats and are skipped.
				if (!item.has("chat_id")) {

					// Ids such as "-123" match this pattern and are skipped, while "123" is kept.
					if (!item.getString("user_id").matches("-\\d+")) {

						String userId = item.getString("user_id");
						String title = item.getString("title");
						String body = item.getString("body");
						String date = item.getString("date");

						HashMap dialogMap = new HashMap();
						dialogMap.put(RepostFriendsDialogFragment.keyUserId, userId);
						dialogMap.put(RepostFriendsDialogFragment.keyTitle, title);
						dialogMap.put(RepostFriendsDialogFragment.keyBody, body);
						dialogMap.put(RepostFriendsDialogFragment.keyDate, date);
						// Each entry starts unchosen, with choice set to "0".
						dialogMap.put(RepostFriendsDialogFragment.keyChoice, "0");

						fragment.friends.add(dialogMap);
					}
				}
			}

			// The list is shown only by the info loader, after names are filled in.
			if (fragment.friends.size() > 0)
				new RepostFriendsInfoLoader(fragment);
			else
				Toast.makeText(this.fragment.activity, this.fragment.getResources().getString(R.string.repostFriendsDialogFindErr), Toast.LENGTH_SHORT).show();

		} catch (JSONException e) {
		}
	}

	@Override
	public void onError(int error_code, String description) {

	}
}
