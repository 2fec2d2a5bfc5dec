/*
 * Fragment that shows the user's friends with a search field. The shared friends list starts empty
 * and is filled by RepostFriendsListLoader. FriendSearchWatcher filters it by setting a new
 * adapter over the matches.
 */
package com.vk.vkgrabber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

public final class RepostFriendsListFragment extends Fragment {

	public static String keyUserId = "userId";
	public static String keyUserName = "userName";
	public static String keyOnline = "online";
	public static String keyPhoto100 = "photo100";
	public static String keyChoice = "choice";
	RepostFriends activity;
	EditText search;
	RecyclerView list;
	ArrayList friends = new ArrayList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.repost_friends_list, null);

		activity = (RepostFriends) getActivity();
		search = (EditText) layout.findViewById(R.id.et_repostFriendsFind);
		list = (RecyclerView) layout.findViewById(R.id.rv_repostFriends);

		list.setLayoutManager(new LinearLayoutManager(activity));

		// The adapter is set before loading, because the loader refreshes it through
		// list.getAdapter() once friends arrive.
		RepostFriendsAdapter adapter = new RepostFriendsAdapter(activity, friends);
		list.setAdapter(adapter);

		search.addTextChangedListener(new FriendSearchWatcher(this));

		// The loader also enables the search field, but only when at least one friend came back.
		new RepostFriendsListLoader(this);

		return layout;
	}
}
