/*
 * Lets the user browse and search videos, filter the search, and return the selected ones as
 * attachments. VideoListRequest starts the first load and VideoSearchTextWatcher reacts to typing.
 * parseVideos adds results to the videos list, which the RecyclerView adapter displays. The five
 * filter fields start at fixed defaults and are replaced by applyFilter, which clears the list and
 * starts a VideoSearchRequest once the query is long enough. Selected items go back to the caller
 * as their maps, each with an added attachment string.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKGalleryVideo extends Activity implements View.OnClickListener {

    EditText searchText;
    ProgressBar progressBar;
    RecyclerView recyclerView;

    /**
     * Filter values are kept as strings, and applyFilter overwrites all five at once.
     */
    public String videoOrder = "2";
    public String videoSource = "0";
    public String videoLength = "0";
    public String videoHd = "0";
    public String videoAdult = "0";

    /**
     * Each entry is a HashMap of the key constants below, and its choiceKey is "0" when added. The
     * same list object is given to the adapter, so it must be changed in place rather than
     * replaced.
     */
    ArrayList videos = new ArrayList();

    public static String arrAttachVideoKey = "arrAttachVideo";

    public static String ownerIdKey = "ownerId";
    public static String videoIdKey = "videoId";
    public static String titleKey = "title";
    public static String durationKey = "duration";
    public static String viewsKey = "views";
    public static String firstFrameKey = "firstFrame";
    public static String videoAttachKey = "videoAttach";
    public static String choiceKey = "choice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_gallery_video);

        searchText = (EditText) findViewById(R.id.et_vkGalleryVideoSearch);
        progressBar = (ProgressBar) findViewById(R.id.pb_vkGalleryVideoSearch);
        recyclerView = (RecyclerView) findViewById(R.id.rv_vkGalleryVideo);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new VKGalleryVideoAdapter(this, videos));
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);

        searchText.addTextChangedListener(new VideoSearchTextWatcher(this));

        findViewById(R.id.iv_vkGalleryVideoFilter).setOnClickListener(this);
        findViewById(R.id.tv_vkGalleryVideoAdd).setOnClickListener(this);

        new VideoListRequest(this);
    }

    // Fills the video list from the "items" of a response and refreshes the list
    static void parseVideos(VKGalleryVideo activity, JSONObject response) {
        try {
            // Items are appended to the existing entries, so a fresh result needs videos cleared
            // first, as applyFilter does. owner_id and id are required: if either is missing,
            // JSONException ends the loop, and the items added so far stay in the list without a
            // refresh while the progress bar stays visible.
            JSONArray items = response.getJSONObject("response").getJSONArray("items");
            for (int i=0; i<items.length(); i++) {
                // When an item lacks these fields they default to an empty title and frame URL and
                // a duration and view count of "0".
                String title = "";
                String duration = "0";
                String views = "0";
                String firstFrame = "";
                JSONObject item = items.getJSONObject(i);
                String ownerId = item.getString("owner_id");
                String videoId = item.getString("id");
                if (item.has("title")) {
                    title = item.getString("title");
                }
                if (item.has("duration")) {
                    duration = item.getString("duration");
                }
                if (item.has("views")) {
                    views = item.getString("views");
                }
                if (item.has("photo_130")) {
                    firstFrame = item.getString("photo_130");
                }
                HashMap map = new HashMap();
                map.put(ownerIdKey, ownerId);
                map.put(videoIdKey, videoId);
                map.put(titleKey, title);
                map.put(durationKey, duration);
                map.put(viewsKey, views);
                map.put(firstFrameKey, firstFrame);
                map.put(choiceKey, "0");
                activity.videos.add(map);
            }
            // The adapter is notified once after the whole batch, and the progress bar is hidden
            // only when parsing succeeds.
            activity.recyclerView.getAdapter().notifyDataSetChanged();
            activity.progressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagVkgv, e.toString(), response.toString());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_vkGalleryVideoFilter:
                new VideoFilterDialog().show(getFragmentManager(), VideoFilterDialog.class.getName());
                break;
            case R.id.tv_vkGalleryVideoAdd:

                // Builds the result from the entries whose choice is "1". Each one gets
                // videoAttachKey set to "video" + owner + "_" + id; for example, owner -5 and id
                // 42 give "video-5_42". The map is changed in place, so the entry in videos gains
                // the key too.
                ArrayList selVideos = new ArrayList();
                for (int i=0; i<videos.size(); i++) {
                    HashMap video = (HashMap)videos.get(i);
                    String choice = (String)video.get(choiceKey);
                    if (choice.equals("1")) {
                        String ownerId = (String)((HashMap)videos.get(i)).get(ownerIdKey);
                        String videoId = (String)((HashMap)videos.get(i)).get(videoIdKey);
                        String videoAttach = "video" + ownerId + "_" + videoId;

                        video.put(videoAttachKey, videoAttach);
                        selVideos.add(video);
                    }

                }
                // With no selection no result is set, so the caller gets the default canceled
                // result.
                if (!selVideos.isEmpty()) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra(arrAttachVideoKey, selVideos));
                }

                finish();
                break;
        }
    }

    public final void applyFilter(String videoOrder, String videoSource, String videoLength, String videoHd, String videoAdult) {
        this.videoOrder = videoOrder;
        this.videoSource = videoSource;
        this.videoLength = videoLength;
        this.videoHd = videoHd;
        this.videoAdult = videoAdult;
        // Whitespace is removed before the length check. "a b c" counts as 3 characters and starts
        // a search, while "ab " counts as 2 and only stores the filter for the next search.
        String inputText = searchText.getText().toString().replaceAll("\\s", "");
        if (inputText.length() > 2) {
            // Old results are cleared and the adapter notified before the new request, so the list
            // is empty while the search runs.
            videos.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            new VideoSearchRequest(this);
        }
    }
}
