package com.vk.vkgrabber;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.vk.api.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;

/**
 * Shows pictures in image views: a picture already in the cache file is shown at once; otherwise
 * the URL is downloaded to the cache file in the background and then shown.
 */
public final class ImageLoader {

    /**
     * The cache file each view is waiting for. A recycled row may ask for another picture before
     * the first download ends; only the last one asked for is shown.
     */
    private static WeakHashMap<ImageView, String> pending = new WeakHashMap<>();

    public static void load(ImageView imageView, String url, String path) {
        pending.put(imageView, path);
        File file = new File(path);
        if (file.exists() && file.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        new DownloadTask(imageView, url, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the files of one cache folder, given by its name as in VKGrabber.photoCacheDir.
     */
    public static void clearCache(String cacheDir) {
        File[] files = new File(VKGrabber.appDirPath + VKGrabber.cacheDirName + cacheDir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    private static final class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private String url;
        private String path;

        DownloadTask(ImageView imageView, String url, String path) {
            this.imageView = imageView;
            this.url = url;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            File file = new File(path);
            // Written under a name of its own first, so a half-written file is never taken for
            // a cached picture.
            File part = new File(path + "." + Thread.currentThread().getId() + ".part");
            try {
                if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
                in.close();
                connection.disconnect();
                if (!part.renameTo(file)) {
                    part.delete();
                }
            } catch (IOException e) {
                part.delete();
                ErrorLogger.logError(ErrorLogger.tagUf, e.toString(), url);
                return null;
            }
            return BitmapFactory.decodeFile(path);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && path.equals(pending.get(imageView))) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
