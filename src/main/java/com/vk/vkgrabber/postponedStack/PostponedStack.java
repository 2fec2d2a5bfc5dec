/*
 * Lists the posts cached locally for the current user and one source, each with a publish time,
 * and shows their count in the title with a button that deletes them all. onCreate reads the user
 * and source ids, binds a PostsAdapter to the shared postsData list and creates a WallPostsLoader.
 * The loader reads the cached rows, fetches the full posts through the VK API execute method,
 * merges the cached text and publish time into them, and then refreshes the list and title. The
 * database used for counting is open only between onStart and onStop, so updateTitle defers itself
 * while it is closed. Attachment views register as Refreshable and are laid out again on each
 * configuration change.
 */
package com.vk.vkgrabber.postponedStack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.api.AccountUtils;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.methods.VkApi;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.PostsAdapter;
import com.vk.vkgrabber.parsers.PostParser;
import com.vk.vkgrabber.database.CacheCleaner;
import com.vk.vkgrabber.tracking.ScreenTracker;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants;
import com.vk.vkgrabber.help.Help;
import com.vk.vkgrabber.techExecute.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostponedStack extends FragmentActivity implements View.OnClickListener {

    private SQLiteDatabase db;
    /**
     * Set when updateTitle runs while db is closed, so that onStart can redo the update once the
     * database is open again.
     */
    private boolean titleUpdatePending;
    public float density;
    public GeneralClass application;

    private TextView titleView;
    private RecyclerView postsList;
    /**
     * Shared between the list adapter and WallPostsLoader: the loader appends parsed posts here
     * and the clear action empties it, and each of them notifies the adapter afterwards.
     */
    private ArrayList<HashMap<String, Object>> postsData = new ArrayList<>();
    private ImageView clearButton;
    public String userId;
    public String sourceId;
    /**
     * Filled by addRefreshable, which PostponedStackAttachments calls from its constructor, and
     * walked in onConfigurationChanged.
     */
    public ArrayList<Refreshable> refreshables;

    {
        refreshables = new ArrayList<>();
    }

    /**
     * Add refreshable to refresh list
     * @param refreshable Refreshable to add to refresh list
     */
    public void addRefreshable(Refreshable refreshable) {
        refreshables.add(refreshable);
    }

    /**
     * Replace everything after ':' in the title with the current number
     * of postponed posts and hide the list when there are none
     */
    public void updateTitle() {
        // db is null before the first onStart and closed after onStop, for example when the
        // loader's response arrives while the screen is in the background.
        if (db == null || !db.isOpen()) {
            titleUpdatePending = true;
            return;
        }
        titleUpdatePending = false;
        String oldTitle = titleView.getText().toString();
        // Everything from the first colon to the end of the title is replaced by the count, so
        // "Posts: 12" becomes "Posts: 3" when three rows remain. A title with no colon is left
        // unchanged.
        String newTitle = oldTitle.replaceAll(":.*", ": " + CacheCleaner.countPosts(db, userId, sourceId));
        titleView.setText(newTitle);
        // Only hides the list and the clear button; they are made visible again only in
        // WallPostsLoader.onResponse.
        if (CacheCleaner.countPosts(db, userId, sourceId) == 0) {
            clearButton.setVisibility(View.GONE);
            postsList.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the back, help and clear buttons
     * @param v Clicked button
     */
    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.iv_postponedStackBack:
                finish();
                break;
            case R.id.iv_postponedStackHelp:
                startActivity(new Intent(this, Help.class)
                                .putExtra(
                                        Help.typeExtraKey,
                                        this.getResources()
                                                .getString(R.string.helpTypePostponedPublish)
                                )
                );
                break;
            case R.id.iv_postponedStackClear: {
                AlertDialog.Builder clearAlert = new AlertDialog.Builder(this);
                clearAlert.setTitle(R.string.tv_postponedStackClearTitle);
                clearAlert.setMessage(R.string.tv_postponedStackClearMessage);
                clearAlert.setPositiveButton(R.string.tv_postponedStackClearContinue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the cached rows first, then empties the in-memory list, so the
                        // updateTitle call below counts zero and hides the list and the button.
                        CacheCleaner clearCache = new CacheCleaner(PostponedStack.this);
                        String userId = AccountUtils.getUserId(PostponedStack.this);
                        clearCache.deletePosts(userId, sourceId);
                        postsData.clear();
                        postsList.getAdapter().notifyDataSetChanged();
                        updateTitle();
                    }
                });
                clearAlert.setNegativeButton(R.string.tv_postponedStackClearCancel, null);
                clearAlert.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Implemented by views whose layout depends on screen width; refresh is called after each
     * configuration change.
     */
    public interface Refreshable {
        void refresh();

        default void noOp() { }
    }

    /**
     * Refresh all of the refreshables on rotation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each registered view recomputes its rows against the new display width.
        for (int i = 0; i < refreshables.size(); i++) {
            refreshables.get(i).refresh();
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.postponed_stack);


        // Must be assigned before WallPostsLoader is built, because the loader's constructor reads
        // two boundaries through application.parseSignatureInt.
        application = (GeneralClass) getApplication();

        density = getResources().getDisplayMetrics().density;
        userId = AccountUtils.getUserId(this);
        sourceId = getIntent().getStringExtra(GrabberConstants.EXTRA_SOURCE_ID);
        titleView = (TextView) findViewById(R.id.tv_postponedStackTitle);
        clearButton = (ImageView) findViewById(R.id.iv_postponedStackClear);
        postsList = (RecyclerView) findViewById(R.id.rv_postponedStack);
        postsList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must be attached to postsData before the request starts, because onResponse
        // fills that same list and then calls notifyDataSetChanged on this adapter.
        postsList.setAdapter(new PostsAdapter(this, postsData));

        findViewById(R.id.iv_postponedStackBack).setOnClickListener(this);
        findViewById(R.id.iv_postponedStackHelp).setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // No reference is kept: the constructor itself sends the request, and the instance
        // receives the result as the callback.
        new WallPostsLoader();

        ScreenTracker.trackScreen(this, "postponedStack", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reopened on each start to pair with the close in onStop; any title update skipped while
        // the database was closed is applied here.
        db = new CacheCleaner(this).getReadableDatabase();
        if (titleUpdatePending) {
            updateTitle();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        db.close();
    }


    /**
     * Loads the cached rows once in its constructor and keeps them in posts, so onResponse can
     * match the returned posts back to their cached text and publish time.
     */
    private class WallPostsLoader implements ApiRequest.ApiCallback {
        private ArrayList<HashMap<String, String>> posts;

        WallPostsLoader() {

            // Two index boundaries that split the rows into two request batches.
            int batchAHalfBoundary = application.parseSignatureInt(411, 413);
            int batchBHalfBoundary = application.parseSignatureInt(775, 779);

            CacheCleaner clearCache = new CacheCleaner(PostponedStack.this);
            posts = clearCache.loadPosts(userId, sourceId);


            String batchA = "", batchB = "";
            for (int i = 0; i < posts.size(); i++) {
                String sourceId = posts.get(i).get("groupIdSource"),
                        postId = posts.get(i).get("postIdSource");
                if (i < batchBHalfBoundary) {
                    // The minus sign makes the stored group id a negative owner id, the form
                    // wall.getById takes for community posts. For example, rows (5, 7) and (5, 8)
                    // give "-5_7,-5_8,", with a trailing comma.
                    batchA += "-" + sourceId + "_" + postId + ",";
                }
                // batchB takes rows with index above batchAHalfBoundary and below 200. The second
                // getById call is added only when at least one row falls in that range.
                if (i > batchAHalfBoundary && i < 200) {
                    batchB += "-" + sourceId + "_" + postId + ",";
                }
            }

            // Builds a VKScript array expression; the execute method returns one array element per
            // getById call in it.
            String deferredCode = "";
            deferredCode += "return [";
            deferredCode += "API.wall.getById({posts:" + "\"" + batchA + "\", extended:1}),";
            if (!batchB.isEmpty())
                deferredCode += "API.wall.getById({posts:" + "\"" + batchB + "\", extended:1}),";
            deferredCode += "];";

            // Execute deferred API method in API

            HashMap<String, String> scriptParams = new HashMap<>();
            scriptParams.put(VkApi.CODE, deferredCode);
            scriptParams.put(ApiRequest.ACCESS_TOKEN, AccountUtils.getAccessToken(PostponedStack.this, userId));

            new ApiRequest(PostponedStack.this)
                    .send(this, VkApi.EXECUTE, scriptParams);
        }

        @Override
        public void onResponse (JSONObject response) {
            try {
                // Each element of "response" is the result of one getById call, and PostParser
                // turns it into post maps that are appended in order.
                for (int i = 0; i < response.getJSONArray("response").length(); i++)
                    postsData.addAll(PostParser.parse(response.getJSONArray("response").getJSONObject(i)));

                for (int i = 0; i < postsData.size(); i++) {
                    String postId = (String) postsData.get(i).get(PostParser.POST_ID);

                    for (int j = 0; j < posts.size(); j++) {
                        // Matching is by post id alone. A match replaces the text parsed from the
                        // API with the cached text and adds the formatted publish time under
                        // "publishTime".
                        if (postId.equals(posts.get(j).get("postIdSource"))) {
                            String time = TimeFormatter.format(Long.valueOf(posts.get(j).get("publishTime"))),
                                    postText = posts.get(j).get("postText");

                            postsData.get(i).put(PostParser.POST_TEXT, postText);
                            postsData.get(i).put("publishTime", time);
                        }
                    }
                }
                // Undoes any hiding done by an earlier updateTitle. The updateTitle call below
                // hides the views again if the cache is empty.
                clearButton.setVisibility(View.VISIBLE);
                postsList.setVisibility(View.VISIBLE);
                postsList.getAdapter().notifyDataSetChanged();
                updateTitle();
            } catch (JSONException e) {
                ErrorLogger.log(ErrorLogger.PARSE_ERROR, e.toString(), response.toString());
            }
        }

        @Override
        public void onError (JSONObject response, int errorCode, String errorMsg, String requestName) {
        }

        @Override
        public void noOp() { }
    }
}
