/*
 * Shows the comments of one wall post, identified by owner and post id extras. onCreate wires the
 * RecyclerView to a CommentsAdapter over the comments list and starts a CommentsLoader with
 * "refresh". The refresh button repeats that load, and the send button hands non-blank input to
 * CommentCreator.
 */
package com.vk.vkgrabber;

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

import java.util.ArrayList;

public class Comments extends Activity implements View.OnClickListener {
    public static String OWNER_ID_EXTRA = "ownerId";
    public static String POST_ID_EXTRA = "postId";
    String ownerId;
    String postId;
    RecyclerView commentList;
    ImageView refreshButton;
    ProgressBar refreshProgress;
    /**
     * Created once and passed to CommentsAdapter in onCreate. Replacing this field later would
     * detach it from the adapter.
     */
    ArrayList comments = new ArrayList();
    private float density;
    private EditText commentInput;

    public Comments() {
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_commentsBack:
                finish();
                break;
            case R.id.iv_commentsRefresh:
                new CommentsLoader(this, "refresh");
                break;
            case R.id.fl_commentSend:
                // Whitespace is stripped only for the emptiness check; the original text, spaces
                // and newlines included, is what gets sent. Input made only of spaces or line
                // breaks sends nothing.
                if (!commentInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
                    new CommentCreator(this, commentInput.getText().toString());
                    // The input is cleared and the toast shown right after CommentCreator is
                    // constructed, without checking any result from it.
                    commentInput.setText("");
                    Toast.makeText(this, R.string.commentSend, Toast.LENGTH_SHORT).show();
                }
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        density = this.getResources().getDisplayMetrics().density;
        ownerId = this.getIntent().getStringExtra(OWNER_ID_EXTRA);
        postId = this.getIntent().getStringExtra(POST_ID_EXTRA);
        refreshButton = (ImageView) this.findViewById(R.id.iv_commentsRefresh);
        refreshProgress = (ProgressBar) this.findViewById(R.id.pb_commentsRefresh);
        commentList = (RecyclerView) this.findViewById(R.id.rv_comments);
        commentInput = (EditText) this.findViewById(R.id.et_comment);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentList.setAdapter(new CommentsAdapter(this, comments));
        this.findViewById(R.id.iv_commentsBack).setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        this.findViewById(R.id.fl_commentSend).setOnClickListener(this);
        new CommentsLoader(this, "refresh");
        HelpDialog.show(this, "commentsAttach", false);
    }

    protected void onStart() {
        super.onStart();
        // Tints the spinner white, since -1 is 0xFFFFFFFF as an ARGB int. Doing this in onStart
        // reapplies the tint each time the screen becomes visible.
        refreshProgress.getIndeterminateDrawable().setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
    }
}
