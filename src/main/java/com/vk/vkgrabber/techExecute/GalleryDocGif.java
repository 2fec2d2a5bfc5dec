/*
 * Shows one document GIF: a title and a cached preview image sized to the screen, then downloads
 * the GIF into the cache download folder in a background task that reports percent progress, and
 * finally lays the animated movie over the preview, scaled to the preview's size. onCreate must
 * fill extras before loadPreview and fitPreviewSize read the ID and SIZES entries, and fileName
 * must be set before the download can finish, because showGifMovie rebuilds the same file path
 * from it. onStop cancels the download, onRestart starts a new one if no movie is shown yet, and a
 * configuration change resizes the preview and then rescales the movie.
 */
package com.vk.vkgrabber.techExecute;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.ErrorLogger;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.constants.AttachmentKeys;
import com.vk.vkgrabber.grabber.VKGrabber;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryDocGif extends Activity {

    public static String dataExtraKey = "data";
    private HashMap<String, Object> extras = new HashMap<>();
    private String fileName;

    private TextView titleView;
    private TextView progressView;
    private FrameLayout containerLayout;
    private ImageView previewImage;

    private GifMovieView gifMovie;
    private DownloadTask downloadTask;

    public void noOp() {}

    /**
     * Downloads downloadUrl into targetPath. The result is null on success or cancellation, or an
     * error text for a non-200 HTTP status or any exception.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Object> {

        private String downloadUrl;
        private String targetPath;

        DownloadTask(String url, String path){
            downloadUrl = url;
            targetPath = path;
        }

        public void noOp() {}

        @Override
        protected void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
            progressView.setText(values[0] + "%");
        }

        @Override
        protected Object doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Ошибка HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

                // Is -1 when the server sends no length, and then the length check below publishes
                // no progress.
                int fileLength = connection.getContentLength();

                input = connection.getInputStream();
                output = new FileOutputStream(targetPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                ErrorLogger.log(ErrorLogger.GALLERY_DOC_GIF, e.toString(), "");
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {}

                if (connection != null)
                    connection.disconnect();
            }

            // A cancelled task does not reach onPostExecute, because AsyncTask calls onCancelled
            // instead, so the null from the cancel branch never triggers showGifMovie.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // A non-null result is the message from doInBackground, shown after the error string.
            // Null means the file is complete.
            if (result!=null) {
                Toast.makeText(
                        GalleryDocGif.this,
                        GalleryDocGif.this.getResources().getString(R.string.docGifDownloadError) + " " + result,
                        Toast.LENGTH_LONG
                ).show();
            } else {
                showGifMovie();
            }

            progressView.setText("");
        }
    }

    private void loadPreview() {
        // The preview bitmap is read from the photo cache folder under the attachment ID.
        String previewFileName = (String) extras.get(AttachmentKeys.ID);
        try {
            previewImage.setImageBitmap(
                    BitmapFactory.decodeStream(
                            new BufferedInputStream(
                                    new FileInputStream(VKGrabber.storageRoot + VKGrabber.cacheDirSuffix +
                                            VKGrabber.photoDirSuffix + previewFileName)
                            )
                    )
            );
        } catch (FileNotFoundException e) {
            ErrorLogger.log(ErrorLogger.GALLERY_DOC_GIF, e.toString(), "");
        }

        fitPreviewSize();
    }

    private void fitPreviewSize() {
        // Uses the first size entry. In portrait the width is the screen width and the height
        // keeps the aspect ratio. Example: screen 1080 and photo 604x340 give 1080*340/604 = 607.
        // In landscape the height is the screen height. Example: 720 gives a width of 604*720/340
        // = 1279.
        ArrayList<HashMap<String, String>> photos = (ArrayList<HashMap<String, String>>) extras.get(AttachmentKeys.SIZES);
        HashMap<String, String> firstPhoto = photos.get(0);
        int photoWidth = Integer.parseInt(firstPhoto.get(AttachmentKeys.WIDTH));
        int photoHeight = Integer.parseInt(firstPhoto.get(AttachmentKeys.HEIGHT));
        int layoutWidth;
        int layoutHeight;

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
            layoutWidth = screenWidth;
            layoutHeight = screenWidth * photoHeight / photoWidth;
        } else {
            int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
            layoutHeight = screenHeight;
            layoutWidth = photoWidth * screenHeight / photoHeight;
        }

        previewImage.setLayoutParams(new FrameLayout.LayoutParams(layoutWidth, layoutHeight));
    }

    private void showGifMovie() {
        try {
            // The path must match targetPath built in onCreate.
            gifMovie = new GifMovieView(this, VKGrabber.storageRoot + VKGrabber.cacheDirSuffix + VKGrabber.downloadDirSuffix + fileName + ".gif");
            scaleGifToPreview();
            containerLayout.addView(gifMovie);
        } catch (IOException e) {
            ErrorLogger.log(ErrorLogger.GALLERY_DOC_GIF, e.toString(), "");
        }
    }

    /**
     * Stretches the movie to the preview's current layout size, each axis on its own. Example: a
     * 1080x607 preview and a 480x270 movie give scales of 2.25 and about 2.248.
     */
    private void scaleGifToPreview() {
        int movieWidth = gifMovie.getMovieWidth();
        int movieHeight = gifMovie.getMovieHeight();
        int previewWidth = previewImage.getLayoutParams().width;
        int previewHeight = previewImage.getLayoutParams().height;

        gifMovie.setScaleX( (float)previewWidth / (float)movieWidth );
        gifMovie.setScaleY( (float)previewHeight / (float)movieHeight );
        // A zero pivot makes the scaled view grow from its top-left corner instead of its center,
        // so it covers the preview.
        gifMovie.setPivotX(0);
        gifMovie.setPivotY(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_doc_gif);
        extras = (HashMap<String, Object>) getIntent().getExtras().get(dataExtraKey);

        titleView = (TextView)   findViewById(R.id.tv_galleryDocGif);
        progressView = (TextView) findViewById(R.id.tv_galleryDocGifProgress);
        containerLayout = (FrameLayout) findViewById(R.id.fl_galleryDocGifContainer);
        previewImage = (ImageView) findViewById(R.id.iv_galleryDocGifPreview);

        titleView.setText((String) extras.get(AttachmentKeys.TITLE));
        loadPreview();

        String gifSrc = (String) extras.get(AttachmentKeys.URL);
        fileName = (String) extras.get(AttachmentKeys.ID);

        // Creates the download folder when it is missing and logs whether mkdirs succeeded.
        String targetDir = VKGrabber.storageRoot + VKGrabber.cacheDirSuffix + VKGrabber.downloadDirSuffix;
        if (!(new File(targetDir)).exists())
            Log.d("myE", "GalleryDocGif Создание директории " + targetDir + ": " + (new File(targetDir)).mkdirs());

        downloadTask = new DownloadTask(gifSrc, targetDir + fileName + ".gif");
        downloadTask.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        downloadTask.cancel(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A download cancelled in onStop starts again from the beginning.
        if (downloadTask.isCancelled() && gifMovie == null) {
            progressView.setText("");
            // A new task is needed because an AsyncTask instance can only be executed once. The
            // outer class can read the inner task's private URL and path.
            downloadTask = new DownloadTask(downloadTask.downloadUrl, downloadTask.targetPath);
            downloadTask.execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Order matters here, because scaleGifToPreview reads the layout params that
        // fitPreviewSize has just replaced.
        fitPreviewSize();
        if (gifMovie!=null)
            scaleGifToPreview();
    }

}
