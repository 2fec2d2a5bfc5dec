/*
 * Fetches the user's friends with online status and photo, and appends one map per friend to the
 * fragment's friends list. When at least one friend is loaded, it shows the list, refreshes its
 * adapter and enables search. An empty result only shows a toast.
 */
package com.vk.vkgrabber;

import android.view.View;
import android.widget.Toast;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.friends.FriendsGet;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RepostFriendsListLoader implements ApiCallback {

	private RepostFriendsListFragment fragment;

	RepostFriendsListLoader(RepostFriendsListFragment fragment) {

		this.fragment = fragment;

		HashMap parameters = new HashMap();

		parameters.put(FriendsGet.FIELDS, "online,photo_100");

		// Results arrive in onSuccess of this same object.
		new ApiRequest(fragment.activity).callWithListener(this, FriendsGet.METHOD, parameters);
	}

	@Override
	public void onSuccess(JSONObject json_response) {

		try {

			JSONObject response = json_response.getJSONObject("response");

			JSONArray friendsArray = response.getJSONArray("items");

			for (int i = 0; i < friendsArray.length(); i++) {

				JSONObject item = friendsArray.getJSONObject(i);

				String userId = item.getString("id");
				String userName = item.getString("first_name") + " " + item.getString("last_name");

				// Defaults used when a friend lacks a field: "0" for online and "" for the photo.
				String online = "0";
				String photo100 = "";

				if (item.has("online"))
					online = item.getString("online");

				if (item.has("photo_100"))
					photo100 = item.getString("photo_100");

				HashMap friendMap = new HashMap();
				friendMap.put(RepostFriendsListFragment.keyUserId, userId);
				friendMap.put(RepostFriendsListFragment.keyUserName, userName);
				friendMap.put(RepostFriendsListFragment.keyOnline, online);
				friendMap.put(RepostFriendsListFragment.keyPhoto100, photo100);
				// Every friend starts unchosen, with choice set to "0".
				friendMap.put(RepostFriendsListFragment.keyChoice, "0");

				// Entries are appended rather than replaced, so a second load on the same fragment
				// would repeat them.
				this.fragment.friends.add(friendMap);
			}

			if (this.fragment.friends.size() > 0) {

				this.fragment.list.setVisibility(View.VISIBLE);
				this.fragment.list.getAdapter().notifyDataSetChanged();
				this.fragment.search.setEnabled(true);

			} else
				Toast.makeText(this.fragment.activity, this.fragment.getResources().getString(R.string.repostFriendsFindErr), Toast.LENGTH_SHORT).show();

		} catch (JSONException e) {
		}
	}

	@Override
	public void onError(int error_code, String description) {

	}
}
