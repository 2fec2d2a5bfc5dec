/*
 * Shows the user's faved posts inside a group screen. On creation it reads the group id and opens
 * preferences keyed by user and group. If a watermark file name is stored there, it decodes that
 * image into `previewBitmap`. It then sends one execute request that fetches up to three pages of
 * 100 faved posts. Parsed posts are appended to `favePosts`, the same list the recycler adapter
 * was given, and the adapter is notified. Configuration changes are forwarded to registered
 * `ConfigChangeListener`s so child views can lay themselves out again.
 */
package com.vk.vkgrabber.faveList;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vk.api.ApiConstants;
import com.vk.api.ApiRequest;
import com.vk.api.Logger;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.FavePostsAdapter;
import com.vk.vkgrabber.constants.FavePostParser;
import com.vk.vkgrabber.helpers.AdHelper;
import com.vk.vkgrabber.helpers.AnalyticsHelper;
import com.vk.vkgrabber.grabber.AccountUtils;
import com.vk.vkgrabber.grabber.AdmGroups;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.Grabber;
import com.vk.vkgrabber.grabber.SettingsLenta;
import com.vk.vkgrabber.grabber.VKGrabber;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaveList extends Activity implements View.OnClickListener{
    public String ownerId;
    public SharedPreferences prefs;
    /**
     * Screen density, used to convert dp values to pixels.
     */
    public float density;
    /**
     * Stays null when no watermark name is stored or the file cannot be opened.
     */
    public Bitmap previewBitmap;
    private TextView previewText;
    private RecyclerView favesRecycler;
    /**
     * Handed to `FavePostsAdapter` by reference, so appending here and notifying the adapter is
     * how results reach the list.
     */
    private ArrayList<HashMap<String, Object>> favePosts = new ArrayList<>();

    /**
     * Attachment views add themselves here when constructed; the shown code only adds entries and
     * never removes them.
     */
    public ArrayList<ConfigChangeListener> listeners = new ArrayList<>();
    public interface ConfigChangeListener{
        void onConfigChanged();
    }
    public void addListener(ConfigChangeListener listener){
        listeners.add(listener);
    }


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.fave_post);
        density = getResources().getDisplayMetrics().density;
        ownerId = getIntent().getStringExtra(AdmGroups.EXTRA_GROUP_ID);
        // The preference file name is `PREFS_PREFIX` + user id + "_" + group id, giving each
        // account and group pair its own settings.
        prefs = getSharedPreferences(Grabber.PREFS_PREFIX + AccountUtils.getUserId(this) +
                        "_" + ownerId,
                MODE_PRIVATE);
        previewText = (TextView)findViewById(R.id.tv_favePostPreviewText);

        favesRecycler = (RecyclerView)findViewById(R.id.rv_favePost);
        favesRecycler.setLayoutManager(new LinearLayoutManager(FaveList.this));
        favesRecycler.setAdapter(new FavePostsAdapter(FaveList.this, favePosts));

        // The watermark image is decoded only when a file name is stored under the watermark key.
        if(!prefs.getString(SettingsLenta.wvMarkResourceKey, "").isEmpty()){
            try {
                // The path is storage path + watermark directory + stored file name. A missing
                // file is only logged.
                previewBitmap = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(VKGrabber.storagePath + VKGrabber.watermarkDir + prefs.getString(SettingsLenta.wvMarkResourceKey, ""))));
            } catch (FileNotFoundException e) {
                Logger.log("FL", "", "", e.toString());
            }
        }

        // The constructor sends the request, so no reference needs keeping.
        new LoadFavesCallback();

        (findViewById(R.id.iv_favePostBack)).setOnClickListener(this);
        // Ads are shown only to non-premium users.
        if(!((GeneralClass)getApplication()).isPremium()) AdHelper.show(FaveList.this, AdHelper.FAVE_LIST);
        AnalyticsHelper.track(FaveList.this, AnalyticsHelper.FAVE_LIST, true);
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.iv_favePostBack:
                finish();
                break;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each registered listener is notified in registration order.
        for(int i=0; i<listeners.size(); i++){
            listeners.get(i).onConfigChanged();
        }
    }


    private class LoadFavesCallback implements ApiRequest.ApiCallback {
        LoadFavesCallback() {
            // The list stays hidden until data arrives, and stays hidden if the request fails.
            favesRecycler.setVisibility(View.GONE);
            // The VKScript loops i = 0, 1, 2 and fetches offsets 0, 100 and 200 with count 100. It
            // returns an array of three page results, so at most 300 posts come back in one call.
            String favePostsRequestParams = "var faves = [];" +
                    "var i = 0;" +
                    "while(i < 3)" +
                    "{" +
                    "faves.push(API.fave.getPosts({offset:i*100, count:100, extended:1}));" +
                    "i = i+1;" +
                    "}" +
                    "return faves;";

            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put(ApiConstants.code, favePostsRequestParams);
            queryParams.put(ApiConstants.accessToken, AccountUtils.getAccessToken(FaveList.this));

            ApiRequest ur = new ApiRequest(FaveList.this);
            ur.execute(this, ApiConstants.executeAPI, queryParams);
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // An empty response array leaves the list hidden and the preview text unchanged.
                if(response.getJSONArray("response").length() > 0) {
                    JSONArray favesResponse = response.getJSONArray("response");
                    for(int i=0; i<favesResponse.length(); i++) {
                        // Pages are parsed one by one and appended in page order, so posts keep
                        // the server's order across offsets.
                        favePosts.addAll(FavePostParser.parse(favesResponse.getJSONObject(i)));
                    }
                    favesRecycler.setVisibility(View.VISIBLE);
                    favesRecycler.getAdapter().notifyDataSetChanged();
                }

            } catch (JSONException e) {
                // A parse failure hides the list and shows the exception text in place of content.
                favesRecycler.setVisibility(View.GONE);
                previewText.setText("Error: " + e.toString());
                Logger.log("FL", "", "", e.toString());
            }
        }

        @Override
        public void onError(JSONObject object, int errorCode, String errorMessage, String errorText){
            // Only the message is shown; the list stays hidden as set before the request.
            previewText.setText("Error: " + errorMessage);
        }
    }
}
