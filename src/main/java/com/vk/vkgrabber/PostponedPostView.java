/*
 * A card view that shows one post from the postponed stack. From it the user can open the group or
 * signer page, or remove the post. The constructor inflates the row layout into the card and
 * routes clicks to this view. bind then fills the fields from a post map keyed by WallPostParser
 * constants. bind must run before any click, because onClick reads the stored post and listener.
 * Removal deletes the post from AccountStore first and then tells the listener, so the owner can
 * drop it from its list.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public final class PostponedPostView extends CardView implements View.OnClickListener {

    private PostRemovedListener listener;
    private HashMap post;
    private PostponedStack activity;

    private ImageView photo;
    private TextView name;
    private TextView date;
    private TextView text;
    private PostponedStackAttachments attachments;
    private LinearLayout signer;
    private TextView signerName;
    private LinearLayout postponedMark;
    private TextView postponedTime;
    private LinearLayout statCount;

    public PostponedPostView(Context context) {
        super(context);

        // The context must be a PostponedStack, since its density, userId and ownerId are used
        // below and in onClick.
        activity = (PostponedStack) context;

        android.support.v7.widget.RecyclerView.LayoutParams params = new android.support.v7.widget.RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An 8 dp top margin: with density 2.0 this is 16 px.
        params.topMargin = (int) (8 * activity.density);
        this.setLayoutParams(params);

        // Inflated with this card as parent, so the row's views become children of the card.
        LayoutInflater.from(activity).inflate(R.layout.postponed_stack_row, this);

        photo = (ImageView) findViewById(R.id.iv_postPhoto);
        name = (TextView) findViewById(R.id.tv_postName);
        date = (TextView) findViewById(R.id.tv_postDate);
        text = (TextView) findViewById(R.id.tv_postText);
        attachments = (PostponedStackAttachments) findViewById(R.id.ll_postAttachments);
        signer = (LinearLayout) findViewById(R.id.ll_postSigner);
        signerName = (TextView) findViewById(R.id.tv_postSignerName);
        postponedMark = (LinearLayout) findViewById(R.id.ll_postPostponedMark);
        postponedTime = (TextView) findViewById(R.id.tv_postPostponedTime);
        statCount = (LinearLayout) findViewById(R.id.ll_postStatCount);

        photo.setOnClickListener(this);
        signer.setOnClickListener(this);
        findViewById(R.id.tv_postRemove).setOnClickListener(this);
    }

    public final void bind(PostRemovedListener listener, HashMap post) {

        this.listener = listener;
        this.post = post;

        String groupOrUserId = (String) post.get(WallPostParser.fromId);
        // The avatar cache file is named after the poster id.
        String saveAvatarTo = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoSetCacheDir + groupOrUserId;
        String src = (String) post.get(WallPostParser.photo100);

        // When the post comes from the user (userId equals fromId), the user's avatar replaces the
        // group photo.
        if(post.containsKey(WallPostParser.userId) && post.get(WallPostParser.userId).equals(groupOrUserId)) {
            src = (String) post.get(WallPostParser.userPhoto100);
        }

        ImageLoader.load(photo, src, saveAvatarTo);

        name.setText((String) post.get(WallPostParser.groupName));
        date.setText((String) post.get(WallPostParser.dateFormat));

        String postText = (String) post.get(WallPostParser.text);
        // The text must be non-null. Empty text hides the view and clears old content, in case the
        // card is bound again to another post.
        if(!postText.isEmpty()) {
            text.setVisibility(View.VISIBLE);
            text.setText(postText);
        } else {
            text.setVisibility(View.GONE);
            text.setText("");
        }

        attachments.showAttachments((HashMap) post.get(WallPostParser.attachments));

        String signerId = (String) post.get(WallPostParser.signerId);
        // An empty signer id hides the signer row; the signer's name is set only when the row is
        // shown.
        if(!signerId.isEmpty()) {
            signer.setVisibility(View.VISIBLE);
            signerName.setText((String) post.get(WallPostParser.signerName));
        } else {
            signer.setVisibility(View.GONE);
        }

        // Every card here is a postponed post, so the mark is shown and the statistics row hidden.
        // publishTime is read with a plain string key, not a parser constant.
        postponedMark.setVisibility(View.VISIBLE);
        statCount.setVisibility(View.GONE);
        postponedTime.setText(activity.getResources().getString(R.string.tv_postMarkTime) + " " + post.get("publishTime"));
    }

    @Override
    public final void onClick(View click) {

        String targetUrl;
        Intent intent;

        switch(click.getId()) {

            case R.id.iv_postPhoto:
                // The avatar opens the group page built from groupId, in whatever app handles the
                // link.
                targetUrl = "http://vk.com/club" + (String) post.get(WallPostParser.groupId);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                activity.startActivity(intent);
                break;

            case R.id.ll_postSigner:
                targetUrl = "http://vk.com/id" + (String) post.get(WallPostParser.signerId);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                activity.startActivity(intent);
                break;

            case R.id.tv_postRemove:

                String postId = (String) post.get(WallPostParser.postId);

                // The post is removed from storage before the callback, keyed by the activity's
                // user and owner ids plus this post's id.
                AccountStore accountStore = new AccountStore(activity);
                accountStore.removePost(activity.userId, activity.ownerId, postId);

                listener.onPostRemoved((String) post.get(WallPostParser.postId));
                break;
        }

    }

}
