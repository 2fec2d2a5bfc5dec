/*
 * Activity listing the users who liked one community post, loaded 100 at a time. onCreate reads
 * the group and post ids from the intent, sets LikersAdapter over likers, and starts the first
 * LikesLoader. LikesScrollListener starts another one when scrolling stops at the last row. The
 * loading flag is set when a request starts and cleared in both callbacks, so only one request
 * runs at a time. Each page's offset is the current size of likers, so every page picks up after
 * the rows already shown.
 */
package com.vk.vkgrabber.grabber;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vk.api.ApiRequest;
import com.vk.api.ApiCallback;
import com.vk.api.AccountPrefs;
import com.vk.api.likes.ApiParams;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.LikersAdapter;
import com.vk.vkgrabber.GroupsAdminFragment;
import com.vk.vkgrabber.WallPostParser;
import com.vk.vkgrabber.data.LikesParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LikesList extends Activity {

	/**
	 * Read from the same intent extra as groupId, so it holds the same value without the minus
	 * sign.
	 */
	public String ownerId;
	private String groupId;
	private String postId;

	private ProgressBar progressBar;
	private RecyclerView likesView;

	private ArrayList<HashMap<String, String>> likers = new ArrayList<>();

	private boolean loading = false;

	private class LikesLoader implements ApiCallback {
		LikesLoader(String groupId, String postId) {
			loading = true;
			progressBar.setVisibility(View.VISIBLE);

			HashMap<String, String> params = new HashMap<>();
			params.put(ApiParams.TYPE, "post");
			// The group id is negated, which marks the owner as a community for this API.
			params.put(ApiParams.OWNER_ID, "-" + groupId);
			params.put(ApiParams.ITEM_ID, postId);
			params.put(ApiParams.FILTER, "likes");
			params.put(ApiParams.FRIENDS_ONLY, "0");
			params.put(ApiParams.EXTENDED, "1");
			// For example, after two full pages the offset is 200.
			params.put(ApiParams.OFFSET, String.valueOf(likers.size()));
			params.put(ApiParams.COUNT, "100");
			params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getCurrentAccessToken(LikesList.this));
			new ApiRequest(LikesList.this).callWithListener(this, ApiParams.METHOD, params);
		}

		@Override
		public void onSuccess(JSONObject response) {
			// loading is cleared once the request completes, so the next page can be requested.
			addLikers(LikesParser.parse(response));
			progressBar.setVisibility(View.GONE);
			loading = false;
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			progressBar.setVisibility(View.GONE);
			// The flag is also cleared on error, so the next idle scroll at the end retries.
			loading = false;
			Toast.makeText(LikesList.this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	private void addLikers(ArrayList<HashMap<String, String>> newLikers) {
		likers.addAll(newLikers);
		// The whole list is redrawn after each page, not just the new rows.
		likesView.getAdapter().notifyDataSetChanged();
	}

	private class LikesScrollListener extends RecyclerView.OnScrollListener {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			LinearLayoutManager lm = (LinearLayoutManager) likesView.getLayoutManager();
			// A load starts only when scrolling has stopped and the last row is visible; with 100
			// rows, last visible position 99 passes because 99 <= 99.
			if (lm.getItemCount() - 1 <= lm.findLastVisibleItemPosition()
					&& newState == RecyclerView.SCROLL_STATE_IDLE) {
				if (!loading) {
					new LikesLoader(groupId, postId);
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.likes_likes);

	    ownerId = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);
	    groupId = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);
	    postId = getIntent().getStringExtra(WallPostParser.postId);

	    progressBar = (ProgressBar) findViewById(R.id.pb_likesList);
	    likesView = (RecyclerView) findViewById(R.id.rv_likesList);

	    likesView.setLayoutManager(new LinearLayoutManager(this));
	    likesView.setAdapter(new LikersAdapter(this, likers));
	    likesView.addOnScrollListener(new LikesScrollListener());

	    new LikesLoader(groupId, postId);
    }
}
