/*
 * Shows a document's cached preview image and, once its GIF file is downloaded, plays the GIF over
 * that preview. onCreate reads the document map from the intent, loads the preview from the photo
 * cache and sizes it with updateLayoutSize. It then starts a GifDownloadTask that writes to
 * docCacheDir plus fileName plus ".gif". attachGifView builds a GifView from that same path,
 * scales it onto the preview and adds it to the container. onStop cancels the download, onRestart
 * starts a fresh one while no GifView exists, and configuration changes resize both views.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.api.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryDocGif extends Activity {

    public static String dataKey = "data";

    TextView progressView;
    FrameLayout container;
    private ImageView preview;
    GifView gifView;

    private TextView titleView;

    private HashMap data = new HashMap();

    private GifDownloadTask downloadTask;

    String fileName;


    /**
     * Sizes the preview from the first preview photo's width and height, keeping its ratio:
     * portrait fills the screen width, landscape the screen height. Example: 320x240 becomes
     * 1080x810 at width 1080, or 1440x1080 at height 1080.
     */
    private void updateLayoutSize() {
        ArrayList<HashMap> photosArray = (ArrayList<HashMap>) data.get(AttachmentParser.docPreviewPhoto);
        HashMap photo = photosArray.get(0);

        int imageWidth;
        int imageHeight;

        int previewWidth = Integer.parseInt((String) photo.get(AttachmentParser.docPreviewPhotoWidth));
        int previewHeight = Integer.parseInt((String) photo.get(AttachmentParser.docPreviewPhotoHeight));

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            imageWidth = getResources().getDisplayMetrics().widthPixels;
            imageHeight = previewHeight * imageWidth / previewWidth;
        }
        else {
            imageHeight = getResources().getDisplayMetrics().heightPixels;
            imageWidth = previewWidth * imageHeight / previewHeight;
        }

        preview.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
    }


    /**
     * Scales the GIF view so the movie covers the preview's layout size, with pivot 0,0 so it
     * grows from the top-left corner. A 160x120 movie on a 1080x810 preview scales by 6.75 on both
     * axes. It must run after updateLayoutSize has set the preview's params.
     */
    final void fitGifToPreview() {

        int gifWidth = gifView.getMovieWidth();
        int gifHeight = gifView.getMovieHeight();

        int imagePreviewWidth = preview.getLayoutParams().width;
        int imagePreviewHeight = preview.getLayoutParams().height;

        float scaleX = (float) imagePreviewWidth / gifWidth;
        float scaleY = (float) imagePreviewHeight / gifHeight;

        gifView.setScaleX(scaleX);
        gifView.setScaleY(scaleY);

        gifView.setPivotX(0.0f);
        gifView.setPivotY(0.0f);
    }


    // shows the downloaded gif over the preview image
    static void attachGifView(GalleryDocGif activity) {
        try {
            // Uses the same path the download task writes to. If the GifView constructor throws,
            // gifView stays null, so onRestart may download the file again.
            activity.gifView = new GifView(activity, VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.docCacheDir + activity.fileName + ".gif");
            activity.fitGifToPreview();
            activity.container.addView(activity.gifView);
        }
        catch (IOException ex) {
            ErrorLogger.logError(ErrorLogger.tagGdg, ex.toString(), "");
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutSize();
        if (gifView != null) {
            fitGifToPreview();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_doc_gif);

        // The extra must be a HashMap carrying the AttachmentParser keys read below.
        data = (HashMap) this.getIntent().getExtras().get(dataKey);

        titleView = (TextView) findViewById(R.id.tv_galleryDocGif);
        progressView = (TextView) findViewById(R.id.tv_galleryDocGifProgress);
        container = (FrameLayout) findViewById(R.id.fl_galleryDocGifContainer);
        preview = (ImageView) findViewById(R.id.iv_galleryDocGifPreview);


        titleView.setText((String) data.get(AttachmentParser.docTitle));
        String photoId = (String) data.get(AttachmentParser.docId);

        // The preview is read from the photo cache by document id. A missing file is logged, and
        // the preview stays empty but is still sized.
        try {
            Bitmap previewBitmap = BitmapFactory.decodeStream(new BufferedInputStream(
                    new FileInputStream(VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + photoId)));
            preview.setImageBitmap(previewBitmap);
        }
        catch (FileNotFoundException ex) {
            ErrorLogger.logError(ErrorLogger.tagGdg, ex.toString(), "");
        }

        updateLayoutSize();

        String gifUrl = (String) data.get(AttachmentParser.docUrl);

        // The file name is the document id, so each document has its own cached GIF.
        fileName = (String) data.get(AttachmentParser.docId);
        String dirPath = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.docCacheDir;
        // The cache directory is created before the task tries to write the file into it.
        if (!new File(dirPath).exists()) {
            new File(dirPath).mkdirs();
        }

        downloadTask = new GifDownloadTask(GalleryDocGif.this, gifUrl, dirPath + fileName + ".gif");
        downloadTask.execute();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the download when the screen leaves view; onRestart starts it again.
        downloadTask.cancel(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A download cancelled in onStop starts again from the beginning.
        if (downloadTask.isCancelled() && gifView == null) {
            // Clears the progress text left from the cancelled run before the new download
            // reports.
            progressView.setText("");
            downloadTask = new GifDownloadTask(GalleryDocGif.this, (String) data.get(AttachmentParser.docUrl),
                    VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.docCacheDir + fileName + ".gif");
            downloadTask.execute();
        }
    }

}
