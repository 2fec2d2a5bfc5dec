/*
 * Shows the comments of one wall post and lets the user add a new one. The owner and post ids
 * arrive as intent extras in onCreate, and both request classes read them from the activity. Each
 * task sends its API request from its constructor, so creating one is enough to start it.
 * LoadCommentsTask refills the comments list that the adapter displays. CreateCommentTask posts
 * the text and, on success, starts a new LoadCommentsTask so the new comment appears.
 */
package com.vk.vkgrabber.comments;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vk.api.ApiRequest;
import com.vk.api.comments.CommentParams;
import com.vk.api.comments.CreateCommentParams;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.CommentsAdapter;
import com.vk.vkgrabber.parsers.CommentParser;
import com.vk.vkgrabber.utils.ScreenTracker;
import com.vk.vkgrabber.grabber.GeneralClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Comments extends Activity implements View.OnClickListener {
    public static String OWNER_ID_EXTRA = "ownerId";
    public static String POST_ID_EXTRA = "postId";
    // interface
    private ImageView refreshButton;
    private ProgressBar loadingBar;
    private RecyclerView commentsList;
    private EditText commentInput;
    // data
    private String ownerId;
    private String postId;
    /**
     * Backing list handed to CommentsAdapter in onCreate. It is cleared and refilled in place
     * rather than replaced, so the adapter keeps seeing the same instance.
     */
    private ArrayList<HashMap<String, Object>> comments = new ArrayList<>();
    // utility
    public GeneralClass app;
    public float density;

    public void noOp() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_commentsBack:
                finish();
                break;
            case R.id.iv_commentsRefresh:
                new LoadCommentsTask("refresh");
                break;
            case R.id.fl_commentSend:
                // Stripping all whitespace first rejects input made only of spaces or newlines, so
                // blank comments are never sent.
                if (!commentInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
                    new CreateCommentTask(commentInput.getText().toString());
                    // The field is cleared and the toast shown as soon as the request is sent,
                    // before the server answers; a failure is reported later by
                    // CreateCommentTask.onError.
                    commentInput.setText("");
                    Toast.makeText(this, R.string.commentSend, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        app = (GeneralClass) getApplication();
        density = getResources().getDisplayMetrics().density;
        // get extra values
        ownerId = getIntent().getStringExtra(OWNER_ID_EXTRA);
        postId = getIntent().getStringExtra(POST_ID_EXTRA);
        // init interface
        refreshButton = (ImageView) findViewById(R.id.iv_commentsRefresh);
        loadingBar = (ProgressBar) findViewById(R.id.pb_commentsRefresh);
        commentsList = (RecyclerView) findViewById(R.id.rv_comments);
        commentInput = (EditText) findViewById(R.id.et_comment);
        // init view
        commentsList.setLayoutManager(new LinearLayoutManager(this));
        commentsList.setAdapter(new CommentsAdapter(this, comments));
        // listeners
        findViewById(R.id.iv_commentsBack).setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        findViewById(R.id.fl_commentSend).setOnClickListener(this);
        // load comments
        new LoadCommentsTask("refresh");
        ScreenTracker.track(this, "commentsAttach", false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tints the spinner white each time the screen starts, using a colour filter on its
        // indeterminate drawable.
        loadingBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Callback object whose constructor sends the comments request. The instance is not stored; it
     * lives only as the callback passed to ApiRequest.
     */
    private class LoadCommentsTask implements ApiRequest.ApiCallback {
        LoadCommentsTask(String type) {
            // The requested count comes from app.randomInt with the bounds 775 and 778, so it can
            // vary slightly between loads.
            int commentsCount = app.randomInt(775, 778);
            // hide refresh button when loading
            if (type.equals("refresh")) commentsList.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            // comments request
            HashMap<String, String> params = new HashMap<>();
            params.put(CommentParams.OWNER_ID, ownerId);
            params.put(CommentParams.POST_ID, postId);
            params.put(CommentParams.COUNT, String.valueOf(commentsCount));
            // The server returns the newest comments first; onSuccess reverses them so the oldest
            // is at the top and the newest at the bottom.
            params.put(CommentParams.SORT, "desc");
            params.put(CommentParams.EXTENDED, "1");
            new ApiRequest(Comments.this).send(this, CommentParams.METHOD, params);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // Clearing before adding makes every load replace the list instead of appending
                // duplicates.
                comments.clear();
                JSONObject responseObject = response.getJSONObject("response");
                comments.addAll(CommentParser.parse(responseObject));
                Collections.reverse(comments);
                commentsList.getAdapter().notifyDataSetChanged();
                // After the reverse the newest comment is last, so scrolling to size minus one
                // lands on it, as in a chat view.
                commentsList.scrollToPosition(comments.size() - 1);
                commentsList.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            } catch (JSONException ignored) {

            }
        }

        @Override
        public void onError(JSONObject response, int code, String message, String original) {
            // Only the refresh button and the spinner are reset here; the API message is shown as
            // a long toast.
            refreshButton.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            Toast.makeText(Comments.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void noOp() {
        }
    }

    private class CreateCommentTask implements ApiRequest.ApiCallback {
        CreateCommentTask(String message) {
            HashMap<String, String> params;
            // create comment request
            params = new HashMap<>();
            params.put(CreateCommentParams.OWNER_ID, ownerId);
            params.put(CreateCommentParams.POST_ID, postId);
            params.put(CreateCommentParams.MESSAGE, message);
            new ApiRequest(Comments.this).send(this, CreateCommentParams.METHOD, params);
        }

        /**
         * Reloads with a type other than "refresh", so the list stays shown while the new comment
         * is fetched.
         */
        @Override
        public void onSuccess(JSONObject response) {
            // load comments on success
            new LoadCommentsTask("createComments");
        }

        @Override
        public void onError(JSONObject response, int code, String message, String original) {
            // The entered text was already cleared in onClick, so only the error message is shown
            // here.
            Toast.makeText(Comments.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void noOp() {
        }
    }
}
