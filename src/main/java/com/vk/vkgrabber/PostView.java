package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.vk.api.ApiRequest;
import com.vk.api.likes.LikesAdd;
import com.vk.api.likes.LikesDelete;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Card for one post of a feed, of the search or of the faves; ItemCardAdapter binds it. The text
 * shown is the post's text after the feed's text settings, and that is the text a copy or a share
 * of the post sends.
 */
public final class PostView extends CardView implements View.OnClickListener {

	private Context context;

	HashMap postData;
	TextView textView;
	// The feed the card belongs to ("@search" and "@faves" for those screens); its settings are
	// kept under this name.
	String feedsName;
	// The feed's settings: text rules and the watermark.
	SharedPreferences filterPrefs;

	private SharedPreferences appPrefs;
	private SQLiteDatabase database;
	private InterstitialAd ad;

	private ImageView photo;
	private TextView name, date;
	private PostAttachments attachments;
	private LinearLayout signer, mark;
	private TextView signerName, markText;
	private ImageView likesImage, repostsImage;
	private TextView viewsCount, commentsCount, repostsCount, likesCount;

	public PostView(Context context) {

		super(context);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.post_row, this);

		RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

		// An 8dp top margin, converted to pixels with the screen density.
		layoutParams.topMargin = (int) (context.getResources().getDisplayMetrics().density * 8);

		this.setLayoutParams(layoutParams);

		photo = (ImageView) this.findViewById(R.id.iv_postPhoto);
		name = (TextView) this.findViewById(R.id.tv_postName);
		date = (TextView) this.findViewById(R.id.tv_postDate);
		textView = (TextView) this.findViewById(R.id.tv_postText);
		attachments = (PostAttachments) this.findViewById(R.id.ll_postAttachments);
		signer = (LinearLayout) this.findViewById(R.id.ll_postSigner);
		signerName = (TextView) this.findViewById(R.id.tv_postSignerName);
		mark = (LinearLayout) this.findViewById(R.id.ll_postMark);
		markText = (TextView) this.findViewById(R.id.tv_postMark);
		viewsCount = (TextView) this.findViewById(R.id.tv_postViewsCount);
		commentsCount = (TextView) this.findViewById(R.id.tv_postCommentsCount);
		repostsImage = (ImageView) this.findViewById(R.id.iv_postRepostsCount);
		repostsCount = (TextView) this.findViewById(R.id.tv_postRepostsCount);
		likesImage = (ImageView) this.findViewById(R.id.iv_postLikesCount);
		likesCount = (TextView) this.findViewById(R.id.tv_postLikesCount);

		photo.setOnClickListener(this);
		signer.setOnClickListener(this);
		this.findViewById(R.id.ll_postLikes).setOnClickListener(this);
		this.findViewById(R.id.ll_postReposts).setOnClickListener(this);
		this.findViewById(R.id.ll_postComments).setOnClickListener(this);
	}

	/**
	 * Rebinds a reused card; every optional view is shown or hidden so nothing of the previous post
	 * stays.
	 */
	public final void bind(HashMap postData, SharedPreferences appPrefs, SharedPreferences filterPrefs, SQLiteDatabase database, String feedsName, InterstitialAd ad) {

		this.postData = postData;
		this.appPrefs = appPrefs;
		this.filterPrefs = filterPrefs;
		this.database = database;
		this.feedsName = feedsName;
		this.ad = ad;

		String fromId = (String) postData.get(WallPostParser.fromId);
		String photoCacheFile = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoSetCacheDir + fromId;
		String photoUrl = (String) postData.get(WallPostParser.photo100);

		// A post written by a user shows the user's avatar and name instead of the group's.
		if (postData.containsKey(WallPostParser.userId) && postData.get(WallPostParser.userId).equals(fromId))
			photoUrl = (String) postData.get(WallPostParser.userPhoto100);

		ImageLoader.load(photo, photoUrl, photoCacheFile);

		name.setText((String) (postData.get(WallPostParser.groupName) != null ? postData.get(WallPostParser.groupName) : postData.get(PostParser.userName)));

		date.setText((String) postData.get(WallPostParser.dateFormat));

		String postText = feedText((String) postData.get(WallPostParser.text));

		if (!postText.isEmpty()) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(postText);
		} else {
			textView.setVisibility(View.GONE);
			textView.setText("");
		}

		// The feed's settings go with the attachments, so the photos show the feed's watermark.
		attachments.setAttachments((HashMap) postData.get(WallPostParser.attachments), filterPrefs);

		if (!((String) postData.get(WallPostParser.signerId)).isEmpty()) {
			signer.setVisibility(View.VISIBLE);
			signerName.setText((String) postData.get(WallPostParser.signerName));
		} else {
			signer.setVisibility(View.GONE);
		}

		// The marks are the publish times of this post in the user's groups. Their table is named
		// after the post's owner without the minus of a group.
		String owner = ((String) postData.get(WallPostParser.ownerId)).replace("-", "");
		ArrayList<HashMap> marks = FaveDatabase.getMarks(database, owner, (String) postData.get(WallPostParser.postId));

		if (!marks.isEmpty()) {
			String markString = context.getResources().getString(R.string.tv_postMark);
			for (int i = 0; i < marks.size(); i++)
				markString += (i > 0 ? ", " : " ") + marks.get(i).get("publishTime");
			mark.setVisibility(View.VISIBLE);
			markText.setText(markString);
		} else {
			mark.setVisibility(View.GONE);
		}

		HashMap viewMap = (HashMap) postData.get(WallPostParser.views);
		viewsCount.setText((String) viewMap.get(WallPostParser.viewsCount));

		HashMap commentMap = (HashMap) postData.get(WallPostParser.comments);
		commentsCount.setText((String) commentMap.get(WallPostParser.commentsCount));

		HashMap repostMap = (HashMap) postData.get(WallPostParser.reposts);
		repostsCount.setText((String) repostMap.get(WallPostParser.repostsCount));
		repostsImage.setImageResource(repostMap.get(WallPostParser.repostsUserResposted).equals("1") ? R.drawable.repost_on : R.drawable.repost_off);

		HashMap likeMap = (HashMap) postData.get(WallPostParser.likes);
		likesCount.setText((String) likeMap.get(WallPostParser.likesCount));
		likesImage.setImageResource(likeMap.get(WallPostParser.likesUserLikes).equals("1") ? R.drawable.likes_on : R.drawable.likes_off);
	}

	/**
	 * The post's text after the feed's settings: a full replacement, the words to take out (comma
	 * separated), links and hashtags taken out, then the signatures at the start and the end.
	 */
	private String feedText(String text) {

		String replaceFull = filterPrefs.getString(FeedsMenu.postTextReplaceFullKey, "");

		if (!replaceFull.isEmpty()) {
			text = replaceFull;
		} else {
			for (String word : filterPrefs.getString(FeedsMenu.postTextReplayKey, "").split(",")) {
				if (!word.trim().isEmpty()) text = text.replace(word.trim(), "");
			}

			if (filterPrefs.getBoolean(FeedsMenu.postLinkRemoveKey, false))
				text = text.replaceAll("(https?://|www\\.)\\S+", "");

			if (filterPrefs.getBoolean(FeedsMenu.postHashtagRemoveKey, false))
				text = text.replaceAll("#\\S+", "");

			text = text.trim();
		}

		String signStart = filterPrefs.getString(FeedsMenu.postTextSignStartKey, "");
		String signEnd = filterPrefs.getString(FeedsMenu.postTextSignEndKey, "");

		if (!signStart.isEmpty()) text = text.isEmpty() ? signStart : signStart + "\n" + text;
		if (!signEnd.isEmpty()) text = text.isEmpty() ? signEnd : text + "\n" + signEnd;

		return text;
	}

	@Override
	public void onClick(View view) {

		String ownerId = (String) postData.get(WallPostParser.ownerId);
		String postId = (String) postData.get(WallPostParser.postId);

		switch (view.getId()) {

			// аватарка: страница группы или автора
			case R.id.iv_postPhoto:

				Uri ownerLink = Uri.parse(ownerId.startsWith("-") ? "http://vk.com/club" + ownerId.substring(1) : "http://vk.com/id" + ownerId);

				context.startActivity(new Intent(Intent.ACTION_VIEW, ownerLink));
				break;

			case R.id.ll_postSigner:

				Uri signerLink = Uri.parse("http://vk.com/id" + (String) postData.get(WallPostParser.signerId));

				context.startActivity(new Intent(Intent.ACTION_VIEW, signerLink));
				break;

			// лайк: ставим или снимаем, счётчик меняется сразу
			case R.id.ll_postLikes:

				HashMap likes = (HashMap) postData.get(WallPostParser.likes);
				int count = Integer.parseInt((String) likes.get(WallPostParser.likesCount));
				boolean liked = likes.get(WallPostParser.likesUserLikes).equals("1");

				HashMap<String, String> parameters = new HashMap<>();
				parameters.put(LikesAdd.TYPE, LikesAdd.POST);
				parameters.put(LikesAdd.OWNER_ID, ownerId);
				parameters.put(LikesAdd.ITEM_ID, postId);

				new ApiRequest(context).callAsync(liked ? LikesDelete.METHOD : LikesAdd.METHOD, parameters);

				likes.put(WallPostParser.likesUserLikes, liked ? "0" : "1");
				likes.put(WallPostParser.likesCount, String.valueOf(liked ? count - 1 : count + 1));
				likesCount.setText((String) likes.get(WallPostParser.likesCount));
				likesImage.setImageResource(liked ? R.drawable.likes_off : R.drawable.likes_on);
				break;

			// меню репостов; перед ним полноэкранная реклама, если она загружена
			case R.id.ll_postReposts:

				if (ad != null && ad.isLoaded()) ad.show();

				RepostMenu.showRepostMenu(context, this, view);
				break;

			case R.id.ll_postComments:

				context.startActivity(new Intent(context, Comments.class)
						.putExtra(Comments.OWNER_ID_EXTRA, ownerId)
						.putExtra(Comments.POST_ID_EXTRA, postId));
				break;
		}
	}
}
