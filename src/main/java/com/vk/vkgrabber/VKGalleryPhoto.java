/*
 * Shows an album's photos in a four-column grid and returns the ones the user marked. The owner,
 * album type and album id come from the launching intent, and PhotoListRequest is handed this
 * activity. Tapping the add button sends back every photo map whose choice value is "1".
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;

public class VKGalleryPhoto extends Activity implements View.OnClickListener {

    GridView gridView;
    /**
     * Each entry is a HashMap using the key constants below, and choiceKey holds "1" for a
     * selected photo.
     */
    ArrayList photos = new ArrayList();

    String albumType;
    String albumId;
    public String ownerId;

    public static String ownerIdKey = "ownerId";
    public static String photoIdKey = "photoId";
    public static String photo130Key = "photo130";
    public static String photoMaxKey = "photoMax";
    public static String choiceKey = "choice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_gallery_photo);

        ownerId = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);
        albumType = getIntent().getStringExtra(VKGalleryAlbums.typeKey);
        albumId = getIntent().getStringExtra(VKGalleryAlbums.albumIdKey);

        gridView = (GridView) findViewById(R.id.gv_vkGalleryPhoto);
        float density = getResources().getDisplayMetrics().density;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int columnNum = 4;
        // Each of the four columns gets a quarter of the screen width minus 6 dp. For example, a
        // 1080 px screen at density 3 gives 270 − 18 = 252 px.
        int columnWidth = (int)(screenWidth/columnNum - density * 6.0F);
        gridView.setColumnWidth(columnWidth);

        findViewById(R.id.tv_vkGalleryPhotoAdd).setOnClickListener(this);

        new PhotoListRequest(this);
    }

    @Override
    public void onClick(View view) {
        ArrayList selPhotos = new ArrayList();
        for (int i=0; i<photos.size(); i++) {
            String choice = (String)((HashMap)photos.get(i)).get(choiceKey);
            if (choice.equals("1")) {
                selPhotos.add(photos.get(i));
            }

        }
        // With nothing selected no result is set, so the caller receives the default canceled
        // result after finish.
        if (!selPhotos.isEmpty()) {
            setResult(Activity.RESULT_OK, new Intent().putExtra(VKGalleryAlbums.arrAttachPhotoKey, selPhotos));
        }

        finish();
    }
}
