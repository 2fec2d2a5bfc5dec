/*
 * Lets the user pick videos to attach, either from their own videos or from a title search, and
 * returns the picked ones to the calling activity. onCreate binds a RecyclerView adapter to
 * videoItems and starts UserVideosLoader. Typing restarts a 1.5 s debounce timer whose onFinish
 * chooses between a search and the user's own videos. Both loaders send their request from the
 * constructor and hand the response to parseVideos, which appends to videoItems and hides the
 * progress bar. The filter fields only shape VideoSearchLoader's request; setFilters replaces them
 * and reruns a search when the query is long enough.
 */
package com.vk.vkgrabber.vkGallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vk.vkapi.AccountUtils;
import com.vk.vkapi.ApiRequest;
import com.vk.vkapi.ErrorLogger;
import com.vk.vkapi.video.VideoGet;
import com.vk.vkapi.video.VideoSearch;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapter.VideoAdapter;
import com.vk.vkgrabber.dialog.FilterDialog2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKGalleryVideo extends Activity implements View.OnClickListener {

    /**
     * Intent extra key for the list of picked video maps; the keys below name the entries in each
     * map.
     */
    public static String arrAttachVideoKey = "arrAttachVideo";
    public static String ownerIdKey = "ownerId";
    public static String videoIdKey = "videoId";
    public static String titleKey = "title";
    public static String durationKey = "duration";
    public static String viewsKey = "views";
    public static String firstFrameKey = "firstFrame";
    public static String videoAttachKey = "videoAttach";
    public static String choiceKey = "choice";

    /**
     * Sort, views and date codes go into the search request unchanged; source and duration are
     * turned into filter words in VideoSearchLoader.
     */
    public String sortOrder = "2";
    // Источник видео (все)
    public String sourceFilter = "0";
    // Длина видео (все)
    public String durationFilter = "0";
    public String viewsFilter = "0";
    public String dateFilter = "0";

    private EditText searchField;
    private RecyclerView videoList;
    private ProgressBar progressBar;

    /**
     * Backing list of the adapter set in onCreate; every load appends to it, so a new query clears
     * it first.
     */
    private ArrayList<HashMap<String, String>> videoItems = new ArrayList<>();

    // Поиск видео по названию
    private class VideoSearchLoader implements ApiRequest.ApiCallback {

        VideoSearchLoader() {

            // filters - источник видео (mp4, youtube, vimeo) и длина видео (short, long)
            String filters = "";

            // Source codes 1 to 3 add mp4, youtube or vimeo with a trailing comma, and duration 1
            // or 2 adds short or long: source "2" with duration "1" gives "youtube,short", source
            // "1" alone gives "mp4,", and both "0" give an empty string.
            if (sourceFilter.equals("1"))
                filters = filters + "mp4,";
            if (sourceFilter.equals("2"))
                filters = filters + "youtube,";
            if (sourceFilter.equals("3"))
                filters = filters + "vimeo,";

            if (durationFilter.equals("1"))
                filters = filters + "short";
            if (durationFilter.equals("2"))
                filters = filters + "long";

            progressBar.setVisibility(View.VISIBLE);

            HashMap<String, String> videosReq = new HashMap<>();
            // The raw field text is sent, spaces included, even though the length check ignores
            // whitespace.
            videosReq.put(VideoSearch.QUERY, searchField.getText().toString());
            videosReq.put(VideoSearch.SORT, sortOrder);
            videosReq.put(VideoSearch.FILTERS, filters);
            videosReq.put(VideoSearch.VIEWS, viewsFilter);
            videosReq.put(VideoSearch.DATE, dateFilter);
            videosReq.put(VideoSearch.COUNT, "100");

            new ApiRequest(VKGalleryVideo.this).execute(this, VideoSearch.METHOD, videosReq);

        }

        @Override
        public void onSuccess(JSONObject result) {

            parseVideos(result);

        }

        @Override
        public void noOp() {

        }

        @Override
        public void onError(JSONObject responseData, int errorCode, String eName, String eMessage) {

        }

    }

    // Загрузка видео пользователя
    private class UserVideosLoader implements ApiRequest.ApiCallback {

        UserVideosLoader() {

            progressBar.setVisibility(View.VISIBLE);

            HashMap<String, String> videosReq = new HashMap<>();
            // Requests up to 100 videos owned by the signed-in account; the filter fields play no
            // part here.
            videosReq.put(VideoGet.OWNER_ID, AccountUtils.getUserId(VKGalleryVideo.this));
            videosReq.put(VideoGet.COUNT, "100");

            new ApiRequest(VKGalleryVideo.this).execute(this, VideoGet.METHOD, videosReq);

        }

        @Override
        public void onSuccess(JSONObject result) {

            parseVideos(result);

        }

        @Override
        public void noOp() {

        }

        @Override
        public void onError(JSONObject responseData, int errorCode, String eName, String eMessage) {

        }

    }

    private void parseVideos(JSONObject result) {

        try {

            // Items missing title, duration, views or photo_130 get "", "0", "0" and "", so every
            // map carries every key; choice starts at "0".
            JSONArray jsonVideosArr = result.getJSONObject("response").getJSONArray("items");

            for (int i = 0; i < jsonVideosArr.length(); i++) {

                JSONObject jsonVideo = jsonVideosArr.getJSONObject(i);

                String ownerId = jsonVideo.getString("owner_id"),
                        videoId = jsonVideo.getString("id"),
                        title = "", duration = "0", views = "0",
                        firstFrame = "";

                if (jsonVideo.has("title"))
                    title = jsonVideo.getString("title");
                if (jsonVideo.has("duration"))
                    duration = jsonVideo.getString("duration");
                if (jsonVideo.has("views"))
                    views = jsonVideo.getString("views");
                if (jsonVideo.has("photo_130"))
                    firstFrame = jsonVideo.getString("photo_130");

                HashMap<String, String> video = new HashMap<>();
                video.put(ownerIdKey, ownerId);
                video.put(videoIdKey, videoId);
                video.put(titleKey, title);
                video.put(durationKey, duration);
                video.put(viewsKey, views);
                video.put(firstFrameKey, firstFrame);
                video.put(choiceKey, "0");

                videoItems.add(video);

            }

            // The adapter is notified once, after the whole batch is appended.
            videoList.getAdapter().notifyDataSetChanged();

            progressBar.setVisibility(View.GONE);

        } catch (JSONException e) {
            // A malformed response is logged with the raw JSON, and the progress bar is not
            // hidden.
            ErrorLogger.log(ErrorLogger.GALLERY_VIDEO, e.toString(), result.toString());
        }

    }

    private class SearchDebounceTimer extends CountDownTimer {

        /**
         * Counts down millisInFuture and then fires onFinish; the ticks are unused.
         */
        SearchDebounceTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);

        }

        /**
         * Cancel followed by start moves the deadline a full period from now, so only the last
         * edit in a burst triggers a load.
         */
        void restart() {

            this.cancel();
            this.start();

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        /**
         * Whitespace is stripped before counting: "a b c" counts 3 and searches, "ab" or "   "
         * fall through to the toast, and only a truly empty field reloads the user's own videos.
         */
        @Override
        public void onFinish() {

            // Если поле заполнено больше двух символов,
            // грабим по названию, ммм!
            if (searchField.getText().toString().replaceAll("\\s", "").length() > 2) {

                // Old results are cleared and the cleared list is shown before the new request,
                // since parseVideos only appends.
                videoItems.clear();
                videoList.getAdapter().notifyDataSetChanged();

                new VideoSearchLoader();

                // Если поле пустое, грабим пользовательские видео
            } else if (searchField.getText().toString().isEmpty()) {

                videoItems.clear();
                videoList.getAdapter().notifyDataSetChanged();

                new UserVideosLoader();

                // Иначе сообщение
            } else {

                Toast.makeText(VKGalleryVideo.this, R.string.galleryVKVideoFindErr,
                        Toast.LENGTH_SHORT).show();

            }

        }

        public void noOp() {

        }

    }

    // Перезапускаем таймер поиска после изменения текста
    private class SearchTextWatcher implements TextWatcher {

        /**
         * 1500 ms until the load with a 500 ms tick; one timer per watcher is reused across edits.
         */
        private SearchDebounceTimer debounceTimer = new SearchDebounceTimer(1500, 500);

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Every change restarts the timer, so the load runs 1.5 s after typing stops.
            debounceTimer.restart();

        }

        public void noOp() {

        }

    }

    // Устанавливаем фильтры для поиска видео
    public void setFilters(String sortOrder, String sourceFilter,
                           String durationFilter, String viewsFilter, String dateFilter) {

        // The new values are stored for later searches; a reload happens only when the query has
        // more than two non-space characters, otherwise the shown list stays as it is.
        this.sortOrder = sortOrder;
        this.sourceFilter = sourceFilter;
        this.durationFilter = durationFilter;
        this.viewsFilter = viewsFilter;
        this.dateFilter = dateFilter;

        // Если поле заполнено больше двух символов,
        // грабим по названию, ммм!
        if (searchField.getText().toString().replaceAll("\\s", "").length() > 2) {

            videoItems.clear();
            videoList.getAdapter().notifyDataSetChanged();

            new VideoSearchLoader();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_vkGalleryVideoFilter:
                // Диалог фильтров
                new FilterDialog2().show(getFragmentManager(),
                        FilterDialog2.class.getName());
                break;

            case R.id.tv_vkGalleryVideoAdd:
                ArrayList<HashMap<String, String>> arrAttachVideos = new ArrayList<>();

                for (int i = 0; i < videoItems.size(); i++) {

                    // hashCopy is the map stored in videoItems, not a copy, so videoAttach is
                    // written into the list item itself.
                    HashMap<String, String> hashCopy = videoItems.get(i);

                    if (hashCopy.get(choiceKey).equals("1")) {
                        // The attachment string is "video", owner ID, "_", video ID: owner "-5"
                        // with video "77" gives "video-5_77".
                        String videoAttach = "video" + videoItems.get(i).get(ownerIdKey) +
                                "_" + videoItems.get(i).get(videoIdKey);
                        hashCopy.put(videoAttachKey, videoAttach);
                        arrAttachVideos.add(hashCopy);
                    }

                }

                // Если хоть одно видео отмечено, шлём назад
                if (!arrAttachVideos.isEmpty())
                    setResult(RESULT_OK,
                            new Intent().putExtra(arrAttachVideoKey, arrAttachVideos));

                // finish runs whether or not anything was picked; with nothing picked, no result
                // is set.
                finish();

                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_gallery_video);

        searchField = (EditText) findViewById(R.id.et_vkGalleryVideoSearch);
        progressBar = (ProgressBar) findViewById(R.id.pb_vkGalleryVideoSearch);
        videoList = (RecyclerView) findViewById(R.id.rv_vkGalleryVideo);
        videoList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets videoItems, the list that parseVideos appends to and that the timer and
        // setFilters clear.
        videoList.setAdapter(new VideoAdapter(VKGalleryVideo.this, videoItems));

        // Меняем цвет progress bar'а
        progressBar.getIndeterminateDrawable().setColorFilter
                (getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);

        searchField.addTextChangedListener(new SearchTextWatcher());

        // Both buttons route through onClick, which switches on the view ID.
        findViewById(R.id.iv_vkGalleryVideoFilter).setOnClickListener(this);
        findViewById(R.id.tv_vkGalleryVideoAdd).setOnClickListener(this);

        // По умолчанию грабим пользовательские видео
        new UserVideosLoader();

    }

    public void noOp() {

    }

}
