/*
 * Shows up to 100 photos of one album in a grid, lets the user mark some, and returns the marked
 * ones to the calling activity. onCreate reads the group ID, album type and album ID from the
 * launching intent and sizes the grid columns. It then constructs PhotoLoader, whose constructor
 * sends the request at once, so those fields must be set first. On success the loader fills the
 * photos list, attaches a PhotoAdapter to it and queues a download of each photo's largest image
 * into the cache directory. The add button's onClick then collects every entry whose choice value
 * is "1".
 */
package com.vk.vkgrabber.vkGallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.vk.vkapi.AccountUtils;
import com.vk.vkapi.ApiRequest;
import com.vk.vkapi.ErrorLogger;
import com.vk.vkapi.photos.PhotosGet;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapter.PhotoAdapter;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.grabber.VKGrabber;
import com.vk.vkgrabber.techExecute.FileDownloader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKGalleryPhoto extends Activity implements View.OnClickListener {

    // Ключи для передачи данных
    public static String ownerIdKey = "ownerId";
    public static String photoIdKey = "photoId";
    public static String photo130Key = "photo130";
    public static String photoMaxKey = "photoMax";
    /**
     * Entries start at "0" in onSuccess; onClick picks only those equal to "1".
     */
    public static String choiceKey = "choice";

    /**
     * Group ID from the intent; for albums that are not the account's, it is prefixed with "-" to
     * form the owner ID.
     */
    public String groupId;

    /**
     * Shared by the loader, the adapter and onClick; each map holds the keys above as strings.
     */
    private ArrayList<HashMap<String, String>> photos = new ArrayList<>();
    private GridView photoGrid;
    private String albumType;
    private String albumId;

    @Override
    public void onClick(View v) {
        // Selected maps are kept in list order; with nothing selected no result is set, but finish
        // still closes the screen.
        ArrayList<HashMap<String, String>> attachPhotos = new ArrayList<>();

        for (int i = 0; i < photos.size(); i++) {

            if (photos.get(i).get(choiceKey).equals("1"))
                attachPhotos.add(photos.get(i));

        }

        // Если отмечено хоть одно фото, отдаём результат
        if (!attachPhotos.isEmpty())
            setResult(RESULT_OK,
                    new Intent().putExtra(VKGalleryAlbums.attachPhotoKey, attachPhotos));

        finish();

    }

    // Загрузчик фотографий
    private class PhotoLoader implements ApiRequest.ApiCallback {

        /**
         * Sending the request from the constructor means creating the object is enough to start
         * loading; it relies on albumType, albumId and groupId already being read in onCreate.
         */
        PhotoLoader() {

            // Если альбом пользовательский,
            // вставляем ID пользователя, иначе - ID группы со знаком минус
            String ownerId = (albumType.equals(VKGalleryAlbums.accountKey)) ?
                    AccountUtils.getUserId(VKGalleryPhoto.this) : "-" + groupId;

            // For a group album with groupId "123" the owner sent is "-123"; at most 100 photos
            // are requested.
            HashMap<String, String> photosReq = new HashMap<>();
            photosReq.put(PhotosGet.OWNER_ID, ownerId);
            photosReq.put(PhotosGet.ALBUM_ID, albumId);   // ID альбома
            photosReq.put(PhotosGet.REV, "0");
            photosReq.put(PhotosGet.COUNT, "100");     // Количество фото

            new ApiRequest(VKGalleryPhoto.this).execute(this, PhotosGet.METHOD, photosReq);

        }

        @Override
        public void onSuccess(JSONObject result) {

            try {

                JSONArray jsonPhotosArr = result.getJSONObject("response").getJSONArray("items");

                for (int i = 0; i < jsonPhotosArr.length(); i++) {

                    // photoMax starts as the 130 px link and is replaced by each larger size
                    // present, so the last match wins: an item with photo_130 and photo_604 but no
                    // photo_807 ends with the photo_604 link, and with none of them both stay
                    // empty.
                    String photo130 = "", photoMax = "";

                    JSONObject jsonPhoto = jsonPhotosArr.getJSONObject(i);

                    String ownerId = jsonPhoto.getString("owner_id"),
                            photoId = jsonPhoto.getString("id");

                    if (jsonPhoto.has("photo_130"))
                        photo130 = photoMax = jsonPhoto.getString("photo_130");

                    if (jsonPhoto.has("photo_604"))
                        photoMax = jsonPhoto.getString("photo_604");

                    if (jsonPhoto.has("photo_807"))
                        photoMax = jsonPhoto.getString("photo_807");

                    // This local map shadows the photos field, hence the qualified
                    // VKGalleryPhoto.this.photos when adding; after the loop, photos means the
                    // field again.
                    HashMap<String, String> photos = new HashMap<>();
                    photos.put(ownerIdKey, ownerId);
                    photos.put(photoIdKey, photoId);
                    photos.put(photo130Key, photo130);
                    photos.put(photoMaxKey, photoMax);
                    photos.put(choiceKey, "0");

                    VKGalleryPhoto.this.photos.add(photos);

                }

                photoGrid.setAdapter(new PhotoAdapter(VKGalleryPhoto.this, photos));

                // Загружаем фотки
                ArrayList<HashMap<String, String>> forDownload = new ArrayList<>();

                // Each photo's largest link is saved under the cache photo directory, named as its
                // ID plus "m", so ID 456 becomes 456m.
                String directory = VKGrabber.storageRoot +
                        VKGrabber.cacheDirSuffix + VKGrabber.photoDirSuffix;

                for (int i = 0; i < photos.size(); i++) {

                    String link = photos.get(i).get(photoMaxKey);

                    HashMap<String, String> downloadPhotos = new HashMap<>();

                    downloadPhotos.put(FileDownloader.pathKey, directory);
                    downloadPhotos.put(FileDownloader.urlKey, link);
                    downloadPhotos.put(FileDownloader.nameKey,
                            photos.get(i).get(photoIdKey) + "m");

                    forDownload.add(downloadPhotos);

                }

                // Скачиваем!
                if (!forDownload.isEmpty())
                    new FileDownloader(forDownload);

            } catch (JSONException e) {
                // A malformed response is logged with the raw JSON; maps added before the failure
                // stay in the list, but no adapter is set and nothing is downloaded.
                ErrorLogger.log(ErrorLogger.GALLERY_PHOTO, e.toString(), result.toString());
            }

        }

        @Override
        public void noOp() {

        }

        @Override
        public void onError(JSONObject responseData, int errorCode, String eName, String eMessage) {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_gallery_photo);

        // Получаем ID группы, тип и ID альбома
        groupId = getIntent().getStringExtra(GrabberConstants2.groupIdKey);
        albumType = getIntent().getStringExtra(VKGalleryAlbums.typeKey);
        albumId = getIntent().getStringExtra(VKGalleryAlbums.albumIdKey);

        photoGrid = (GridView) findViewById(R.id.gv_vkGalleryPhoto);

        // Рассчитываем ширину столбца
        int columnWidth = (int) ((getResources().getDisplayMetrics().widthPixels / 4 -
                (6 * getResources().getDisplayMetrics().density)));
        // The column is a quarter of the screen less 6 dp, with the quarter taken in integer
        // pixels first: 1080 px at density 3 gives 270 - 18 = 252 px.
        photoGrid.setColumnWidth(columnWidth);

        // The add button ends the screen through onClick.
        findViewById(R.id.tv_vkGalleryPhotoAdd).setOnClickListener(this);

        // Загружаем фото в альбоме
        new PhotoLoader();

    }

    public void noOp() {

    }

}
