/*
 * Card that shows one wall post in the publish calendar list and reacts to taps on it. The
 * constructor inflates the row and caches its child views once. bind then fills them from a parsed
 * post map and may be called again with another post, so it sets every visibility each time. Taps
 * on the avatar or the signer open their pages. The remove link deletes the post through the API
 * and reports the removal to the listener and the calendar.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.api.ApiRequest;
import com.vk.api.wall.WallDelete;

import java.util.HashMap;

public final class PostView2 extends CardView implements View.OnClickListener {

	private PublishCalendar activity;
	private PostRemoveListener listener;
	private HashMap postData;

	private ImageView photo;
	private TextView name, date, text;
	private PublishCalendarAttachments attachments;
	private LinearLayout signer, postponedMark, statCount;
	private TextView signerName, postponedTime, viewsCount, commentsCount, repostsCount, likesCount;

	public PostView2(Context context) {

		super(context);
		// The context must be a PublishCalendar or this cast throws; its density and groupId are
		// read later.
		this.activity = (PublishCalendar) context;

		LayoutInflater.from(activity).inflate(R.layout.publish_calendar_post_row, this);

		RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

		// An 8 dp gap above each card; at density 2.0 this gives 16 px.
		layoutParams.topMargin = (int) (activity.density * 8);

		this.setLayoutParams(layoutParams);

		photo = (ImageView) this.findViewById(R.id.iv_postPhoto);
		name = (TextView) this.findViewById(R.id.tv_postName);
		date = (TextView) this.findViewById(R.id.tv_postDate);
		text = (TextView) this.findViewById(R.id.tv_postText);
		attachments = (PublishCalendarAttachments) this.findViewById(R.id.ll_postAttachments);
		signer = (LinearLayout) this.findViewById(R.id.ll_postSigner);
		signerName = (TextView) this.findViewById(R.id.tv_postSignerName);
		postponedMark = (LinearLayout) this.findViewById(R.id.ll_postPostponedMark);
		postponedTime = (TextView) this.findViewById(R.id.tv_postPostponedTime);
		statCount = (LinearLayout) this.findViewById(R.id.ll_postStatCount);
		viewsCount = (TextView) this.findViewById(R.id.tv_postViewsCount);
		commentsCount = (TextView) this.findViewById(R.id.tv_postCommentsCount);
		repostsCount = (TextView) this.findViewById(R.id.tv_postRepostsCount);
		likesCount = (TextView) this.findViewById(R.id.tv_postLikesCount);

		// устанавливаем слушателей
		photo.setOnClickListener(this);
		signer.setOnClickListener(this);
		this.findViewById(R.id.tv_postRemove).setOnClickListener(this);
	}

	public void bind(PostRemoveListener listener, HashMap postData) {

		this.listener = listener;
		this.postData = postData;

		String fromId = (String) postData.get(WallPostParser.fromId);
		// The avatar cache file is keyed by the author id, so posts by the same author share one
		// cached image.
		String photoCacheFile = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoSetCacheDir + fromId;
		String photoUrl = (String) postData.get(WallPostParser.photo100);

		// When the stored user id equals the author id, the user's photo replaces the group photo.
		if (postData.containsKey(WallPostParser.userId) && postData.get(WallPostParser.userId).equals(fromId))
			photoUrl = (String) postData.get(WallPostParser.userPhoto100);

		ImageLoader.load(photo, photoUrl, photoCacheFile);

		name.setText((String) postData.get(WallPostParser.groupName));

		date.setText((String) postData.get(WallPostParser.dateFormat));

		String postText = (String) postData.get(WallPostParser.text);

		// Empty text hides the view and clears it, so a rebound card keeps none of the previous
		// post's text.
		if (!postText.isEmpty()) {

			text.setVisibility(View.VISIBLE);
			text.setText(postText);
		} else {
			text.setVisibility(View.GONE);
			text.setText("");
		}

		attachments.setAttachments((HashMap) postData.get(WallPostParser.attachments));

		String signer_id = (String) postData.get(WallPostParser.signerId);

		// signerId must be present in the map, since isEmpty is called on it; an empty id hides
		// the signer row.
		if (!signer_id.isEmpty()) {

			signer.setVisibility(View.VISIBLE);
			signerName.setText((String) postData.get(WallPostParser.signerName));
		} else

			signer.setVisibility(View.GONE);

		// Published posts show view, comment, repost and like counts from their nested maps. Any
		// other post type is shown as postponed, with its scheduled time instead of counts.
		if (postData.get(WallPostParser.postType).equals(WallPostParser.post)) {

			postponedMark.setVisibility(View.GONE);
			statCount.setVisibility(View.VISIBLE);

			HashMap viewMap = (HashMap) postData.get(WallPostParser.views);
			viewsCount.setText((String) viewMap.get(WallPostParser.viewsCount));

			HashMap commentMap = (HashMap) postData.get(WallPostParser.comments);
			commentsCount.setText((String) commentMap.get(WallPostParser.commentsCount));

			HashMap repostMap = (HashMap) postData.get(WallPostParser.reposts);
			repostsCount.setText((String) repostMap.get(WallPostParser.repostsCount));

			HashMap likeMap = (HashMap) postData.get(WallPostParser.likes);
			likesCount.setText((String) likeMap.get(WallPostParser.likesCount));

		} else {

			postponedMark.setVisibility(View.VISIBLE);
			statCount.setVisibility(View.GONE);

			String postponedString = activity.getResources().getString(R.string.tv_postMarkTime) + " " + postData.get(WallPostParser.dateFormat);

			postponedTime.setText(postponedString);
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

			// аватарка
			case R.id.iv_postPhoto:

				// Opens the group page, built from the group id, through any app that handles
				// ACTION_VIEW.
				Uri groupLink = Uri.parse("http://vk.com/club" + (String) postData.get(WallPostParser.groupId));

				activity.startActivity(new Intent(Intent.ACTION_VIEW, groupLink));
				break;

			case R.id.ll_postSigner:

				Uri signerLink = Uri.parse("http://vk.com/id" + (String) postData.get(WallPostParser.signerId));

				activity.startActivity(new Intent(Intent.ACTION_VIEW, signerLink));
				break;

			// ссылка удаления поста
			case R.id.tv_postRemove:

				HashMap parameters = new HashMap();

				// The minus sign gives the owner id of the group wall in the negative form that VK
				// wall methods use for communities.
				parameters.put(WallDelete.OWNER_ID, "-" + activity.groupId);
				parameters.put(WallDelete.POST_ID, (String) postData.get(WallPostParser.postId));

				new ApiRequest(this.activity).callAsync(WallDelete.METHOD, parameters);

				// The list removal and the count decrement happen right after the call is made,
				// not in a callback of the request.
				listener.onPostRemoved((String) postData.get(WallPostParser.postId));

				activity.decrementCount((String) postData.get(WallPostParser.postType));

				break;
		}
	}
}
