/*
 * Fragment that lists recent one-to-one message dialogs as repost targets. Its list and friends
 * are shared with the loaders. RepostFriendsLoader fills friends, then RepostFriendsInfoLoader
 * adds names, online flags and photos and refreshes the adapter.
 */
package com.vk.vkgrabber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class RepostFriendsDialogFragment extends Fragment {

	/**
	 * Map keys for each entry in friends.
	 */
	public static String keyUserId = "userId";
	public static String keyTitle = "title";
	public static String keyBody = "body";
	public static String keyDate = "date";
	public static String keyOnline = "online";
	public static String keyPhoto100 = "photo100";
	public static String keyChoice = "choice";
	RepostFriends activity;
	RecyclerView list;
	ArrayList friends = new ArrayList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.repost_friends_dialog, null);

		activity = (RepostFriends) getActivity();

		list = (RecyclerView) layout.findViewById(R.id.rv_repostFriendsDialogs);

		list.setLayoutManager(new LinearLayoutManager(activity));

		RepostFriendsDialogAdapter adapter = new RepostFriendsDialogAdapter(this.activity, this.friends);
		list.setAdapter(adapter);

		// The adapter is set before loading starts, because the info loader refreshes the list
		// through list.getAdapter().
		new RepostFriendsLoader(this);

		return layout;
	}
}
