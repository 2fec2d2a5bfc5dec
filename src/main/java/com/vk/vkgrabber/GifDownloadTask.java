/*
 * Downloads a GIF to a file on a background thread and shows the percentage in the gif screen's
 * progress view. doInBackground returns null on success or an error string on failure.
 * onPostExecute uses that result to show a toast or attach the GIF view, and in both cases clears
 * the progress text.
 */
package com.vk.vkgrabber;

import android.os.AsyncTask;
import android.widget.Toast;

import com.vk.api.ErrorLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class GifDownloadTask extends AsyncTask {
    private final String url;
    private GalleryDocGif gif;
    private String destinationPath;

    GifDownloadTask(GalleryDocGif gif, String url, String destinationPath) {
        this.gif = gif;
        this.url = url;
        this.destinationPath = destinationPath;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // A non-200 status returns a message with the code and reason. The finally block still
            // closes the connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Ошибка HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            // getContentLength returns -1 when the size is unknown; in that case no progress is
            // published.
            int fileLength = connection.getContentLength();
            is = connection.getInputStream();
            os = new FileOutputStream(destinationPath);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = is.read(data)) != -1) {
                // A cancelled task returns null. AsyncTask then calls onCancelled instead of
                // onPostExecute, so nothing is attached.
                if (isCancelled()) {
                    is.close();
                    return null;
                }
                total += count;
                if (fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow int. For example, 2048 of
                    // 8192 bytes gives 25.
                    int percent = (int) (total * 100 / fileLength);
                    publishProgress(new Integer[]{percent});
                }
                os.write(data, 0, count);
            }
        } catch (Exception e) {
            ErrorLogger.logError(ErrorLogger.tagGdg, e.toString(), "");
            return e.toString();
        } finally {
            // Streams are closed on every path, including early returns. Close errors are ignored
            // so that disconnect still runs.
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException ignored) {}
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] args) {
        // The progress is sent as Integer[], so the raw Object[] is cast back before use.
        Integer[] values = (Integer[]) args;
        super.onProgressUpdate(values);
        gif.progressView.setText(values[0] +"%");
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            Toast.makeText(gif,
                    gif.getResources().getString(R.string.docGifDownloadError)+" "+ result,
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            GalleryDocGif.attachGifView(gif);
        }
        gif.progressView.setText("");
    }
}
