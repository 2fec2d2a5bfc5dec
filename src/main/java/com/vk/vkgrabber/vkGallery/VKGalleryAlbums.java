/*
 * Lists the photo albums of the signed-in account or of a group in a two-column grid. onCreate
 * reads the source ID and type, sets the column width, and creates AlbumsResponseHandler, whose
 * constructor sends the album request. Its onResponse turns each item into a string map keyed by
 * the static key names and gives the list to AlbumsAdapter. When an activity opened from this
 * screen returns RESULT_OK, its chosen-photo array is passed back unchanged as this activity's
 * result, and this activity finishes.
 */
package com.vk.vkgrabber.vkGallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.vk.api.AccountUtils;
import com.vk.api.ErrorLogger;
import com.vk.api.ApiRequest;
import com.vk.api.photos.PhotosGetAlbums;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.AlbumsAdapter;
import com.vk.vkgrabber.grabber.GrabberConstants2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKGalleryAlbums extends Activity {
    public void noOp() {}

    public String sourceType;
    public String sourceId;

    public static int requestCode;
    public static String attachPhotoKey = "arrAttachPhoto";
    public static String typeKey = "type";
    public static String accountKey = "account";
    public static String groupKey = "group";
    public static String ownerIdKey = "ownerId";
    public static String albumIdKey = "albumId";
    public static String titleKey = "title";
    public static String sizeKey = "size";
    public static String photoSrcKey = "photoSrc";

    private GridView albumGrid;

    private ArrayList<HashMap<String, String>> albumItems = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any successful result is forwarded. On other results
        // this screen stays open.
        if (resultCode == RESULT_OK) {
            ArrayList<HashMap<String, String>> returnedArray =
                    (ArrayList<HashMap<String, String>>)data.getSerializableExtra(attachPhotoKey);

            Intent intent = new Intent().putExtra(attachPhotoKey, returnedArray);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_gallery_albums);

        sourceId = getIntent().getStringExtra(GrabberConstants2.GROUP_ID);
        sourceType = getIntent().getStringExtra(VKGalleryAlbums.typeKey);

        albumGrid = (GridView) findViewById(R.id.gv_vkGalleryAlbums);
        float density = getResources().getDisplayMetrics().density;
        // Half the screen width minus 6 density-independent pixels. Example: 1080 px at density 3
        // gives 540 - 18 = 522.
        int squareSize = (int) ((getResources().getDisplayMetrics().widthPixels / 2) - (density * 6));
        albumGrid.setColumnWidth(squareSize);

        // The constructor sends the request itself, so no reference needs to be kept.
        new AlbumsResponseHandler();
    }


    private class AlbumsResponseHandler implements ApiRequest.ApiCallback {
        @Override
        public void noOp() {}


        AlbumsResponseHandler(){
            // The type extra must be present, because equals is called on it. For a group the
            // owner ID is negative. Example: "123" becomes "-123".
            String ownerId = (sourceType.equals(accountKey)) ? AccountUtils.getUserId(VKGalleryAlbums.this) : "-" + sourceId;
            HashMap<String, String> params = new HashMap<>();
            params.put(PhotosGetAlbums.OWNER_ID, ownerId);
            params.put(PhotosGetAlbums.NEED_SYSTEM, "0");
            // Asking for covers goes with reading thumb_src for each row below.
            params.put(PhotosGetAlbums.NEED_COVERS, "1");

            new ApiRequest(VKGalleryAlbums.this).request(this, PhotosGetAlbums.METHOD, params);
        }

        @Override
        public void onResponse(JSONObject response) {
            JSONObject responseObject;
            JSONArray albumsArray;
            try {
                responseObject = response.getJSONObject("response");
                albumsArray = responseObject.getJSONArray("items");

                for (int i = 0; i < albumsArray.length(); i++) {
                    String ownerId;
                    String albumId;
                    String title = "";
                    // Missing fields fall back to an empty title, size "0" and an empty thumbnail
                    // URL.
                    String size = "0";
                    String thumbSrc = "";

                    JSONObject rowObject = albumsArray.getJSONObject(i);
                    ownerId = rowObject.getString("owner_id");
                    albumId = rowObject.getString("id");

                    if (rowObject.has("title"))
                        title = rowObject.getString("title");
                    if (rowObject.has("size"))
                        size = rowObject.getString("size");
                    if (rowObject.has("thumb_src"))
                        thumbSrc = rowObject.getString("thumb_src");

                    HashMap<String, String> rowContent = new HashMap<>();
                    rowContent.put(ownerIdKey, ownerId);
                    rowContent.put(albumIdKey, albumId);
                    rowContent.put(titleKey, title);
                    rowContent.put(sizeKey, size);
                    rowContent.put(photoSrcKey, thumbSrc);
                    // Rows are appended and never cleared, so every response adds to the same
                    // list.
                    albumItems.add(rowContent);
                }

                AlbumsAdapter albumsAdapter = new AlbumsAdapter(VKGalleryAlbums.this, albumItems);
                // The adapter is set only after the whole loop, so a JSON error in any row leaves
                // the grid without an adapter.
                albumGrid.setAdapter(albumsAdapter);

            } catch (JSONException e) {
                ErrorLogger.log(ErrorLogger.VK_GALLERY_ALBUMS, e.toString(), response.toString());
            }

        }

        @Override
        public void onError(JSONObject errMsg, int errNum, String errType, String reqUrl) {}
    }

}
