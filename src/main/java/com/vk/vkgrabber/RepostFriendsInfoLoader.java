/*
 * Second step of loading repost dialogs. It requests the name, online status and photo for every
 * user id already in the fragment's friends, writes them back into the same maps, then shows the
 * list.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.users.UsersGet;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RepostFriendsInfoLoader implements ApiCallback {

	private RepostFriendsDialogFragment fragment;

	RepostFriendsInfoLoader(RepostFriendsDialogFragment fragment) {

		this.fragment = fragment;

		String ids = "";

		for (int i = 0; i < this.fragment.friends.size(); i++) {

			// Ids are joined with commas; for example, ids 5 and 7 give "5,7,".
			ids += (String) ((HashMap) this.fragment.friends.get(i)).get(RepostFriendsDialogFragment.keyUserId) + ",";
		}

		HashMap parameters = new HashMap();

		parameters.put(UsersGet.USER_IDS, ids);
		parameters.put(UsersGet.FIELDS, "online,photo_100");

		new ApiRequest(this.fragment.activity).callWithListener(this, UsersGet.METHOD, parameters);
	}

	@Override
	public void onSuccess(JSONObject json_response) {

		try {

			JSONArray friendsArray = json_response.getJSONArray("response");

			for (int i = 0; i < friendsArray.length(); i++) {

				// Entries are matched by index, so this relies on the response listing users in
				// the order their ids were sent.
				JSONObject item = friendsArray.getJSONObject(i);

				String userName = item.getString("first_name") + " " + item.getString("last_name");
				// A missing online value defaults to "0", and a missing photo to an empty string.
				String online = item.optString("online", "0");
				String photo100 = item.optString("photo_100");

				((HashMap) this.fragment.friends.get(i)).put(RepostFriendsDialogFragment.keyTitle, userName);
				((HashMap) this.fragment.friends.get(i)).put(RepostFriendsDialogFragment.keyOnline, online);
				((HashMap) this.fragment.friends.get(i)).put(RepostFriendsDialogFragment.keyPhoto100, photo100);
			}

			// The list becomes visible only after this call succeeds.
			this.fragment.list.setVisibility(View.VISIBLE);
			this.fragment.list.getAdapter().notifyDataSetChanged();

		} catch (JSONException e) {
		}
	}

	@Override
	public void onError(int error_code, String description) {

	}
}
