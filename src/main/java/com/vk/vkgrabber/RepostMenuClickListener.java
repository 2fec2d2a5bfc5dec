package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.util.HashMap;

final class RepostMenuClickListener implements View.OnClickListener {
    private Context     context;
    private PostView    post;
    private View        anchorView;
    private PopupWindow popup;

    RepostMenuClickListener(Context context, PostView post, View anchorView, PopupWindow popup) {
        this.context = context;
        this.post = post;
        this.anchorView = anchorView;
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        // Both ids are read before the switch and are expected to be Strings in postData.
        String ownerId = (String) post.postData.get(WallPostParser.ownerId);
        String postId = (String) post.postData.get(WallPostParser.postId);
        switch(v.getId()) {
            case R.id.ll_dialogRepostCopyWall:
                // Copies the post onto the user's own wall. The group id is empty and the date is
                // "0", which marks it as not postponed.
                HashMap<String, Object> postParams = new HashMap<>();
                postParams.put(AccountPrefs.ACCOUNT_ID_KEY,      AccountPrefs.getAccountId(context));
                postParams.put(GroupsAdminFragment.groupIdKey, "");
                postParams.put(FeedsFragment.feedsNameKey,      post.feedsName);
                postParams.put(PostponedPostSender.textKey,          post.textView.getText().toString());
                postParams.put(PostponedPostSender.attachmentsKey,   post.postData.get(WallPostParser2.attachmentsKey));
                postParams.put(PostponedPostSender.postponedDateKey, "0");
    
                // The constructor is expected to start the send itself. The instance is not kept.
                new PostSubmitter(context, postParams, PostponedPostSender.wallSource);
    
                Toast.makeText(context, R.string.postSendWallCopy, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_dialogRepostCopyFriends:
                context.startActivity(
                        new Intent(context, RepostFriends.class)
                                .putExtra(RepostFriends.postDataKey, post.postData)
                );
                break;
            case R.id.ll_dialogRepostWall:
                // The repost and like counts are stored as numeric Strings. parseInt throws if one
                // is missing or not a number.
                HashMap reposts = (HashMap) post.postData.get(WallPostParser.reposts);
                HashMap likes = (HashMap) post.postData.get(WallPostParser.likes);
                int repostsCount = Integer.parseInt(
                        (String) reposts.get(WallPostParser.repostsCount)
                );
                int likesCount = Integer.parseInt(
                        (String) likes.get(WallPostParser.likesCount)
                );

                // The UI is updated before the request as an optimistic change.
                // WallRepostRequest.onError rolls back only the repost state, not the like.
                if (reposts.get(WallPostParser.repostsUserResposted).equals("0")) {
                    reposts.put(WallPostParser.repostsUserResposted, "1");
                    ((ImageView) ((ViewGroup) anchorView.getParent().getParent())
                            .findViewById(R.id.iv_postRepostsCount))
                            .setImageResource(R.drawable.repost_on);
                    ((TextView) ((ViewGroup) anchorView.getParent().getParent())
                            .findViewById(R.id.tv_postRepostsCount))
                            .setText(String.valueOf(repostsCount+1));

                    // A repost is also shown as a like when the post was not liked yet, so the
                    // like count goes up by one.
                    if (likes.get(WallPostParser.likesUserLikes).equals("0")) {
                        likes.put(WallPostParser.likesUserLikes, "1");
                        ((ImageView) ((ViewGroup) anchorView.getParent().getParent())
                                .findViewById(R.id.iv_postLikesCount))
                                .setImageResource(R.drawable.likes_on);
                        ((TextView) ((ViewGroup) anchorView.getParent().getParent())
                                .findViewById(R.id.tv_postLikesCount))
                                .setText(String.valueOf(likesCount+1));
                    }
                    
                    // Object id format is "wall<owner>_<post>". For example, owner -5 and post 12
                    // give "wall-5_12".
                    String repostObject = "wall" + ownerId + "_" + postId;
        
                    new WallRepostRequest(context, post.postData, anchorView, repostObject);
    
                    Toast.makeText(context,
                            context.getResources().getString(R.string.dialogRepostSend),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.dialogRepostWallErr),
                            Toast.LENGTH_LONG).show();
                    // Returns without dismissing, so the popup stays open after an
                    // already-reposted error.
                    return;
                }
                break;
            case R.id.ll_dialogRepostCopyOK:
                // Sharing to other networks needs the pro flag. Otherwise the upsell dialog is
                // shown.
                if (android.support.a.a.a.hasSession()) {
                    new AttachmentShare(context, post, "ok");
                } else {
                    NeedProDialog.show(context, "needProPostSoc");
                }
                
                popup.dismiss();
                // Returns early because the popup was already dismissed here.
                return;
            case R.id.ll_dialogRepostCopyInst:
                if (android.support.a.a.a.hasSession()) {
                    new AttachmentShare(context, post, "inst");
                } else {
                    NeedProDialog.show(context, "needProPostSoc");
                }
                
                break;
            case R.id.ll_dialogRepostGroup:
                // Preferences are kept per account and per feed, named prefix + accountId + "_" +
                // userId.
                SharedPreferences prefs =
                        context.getSharedPreferences(
                                FeedsMenu.prefsPrefixKey +
                                        AccountPrefs.getAccountId(context) +
                                        "_" +
                                        post.feedsName,
                                Context.MODE_PRIVATE
                        );

                // With no target groups selected, only a toast is shown and nothing is sent.
                if (PostGroupSelect.hasSelectedGroups(prefs)) {
                    new GroupRepostRequest(
                            context,
                            (String) post.postData.get(WallPostParser.ownerId),
                            (String) post.postData.get(WallPostParser.postId),
                            prefs
                    );
                } else {
                    Toast.makeText(context, R.string.postGroupSelectErr, Toast.LENGTH_SHORT).show();
                }
    
                popup.dismiss();
                return;
            default:
                return;
        }
        
        // Shared dismiss for the cases that end in break.
        popup.dismiss();
    }
}
