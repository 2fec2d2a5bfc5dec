/*
 * Uploads queued files to a server one at a time in the background, each as a multipart/form-data
 * POST. The constructor takes one argument map from the owning UrlFetcher and reads the upload
 * url, local file path, form field name and file name under its key constants. doInBackground does
 * the upload. onPostExecute, back on the UI thread, drops the first entry of owner.args, stores
 * the parsed JSON reply in owner.results, and then starts a task for the next entry or hands all
 * results to owner.listener once the queue is empty. A failed upload stops the chain and is only
 * logged.
 */
package com.vk.vkgrabber;

import android.os.AsyncTask;

import com.vk.api.ErrorLogger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class FileUploadTask extends AsyncTask {
    
    /**
     * The fetcher that owns the shared queue (args), the result list and the listener.
     */
    private UrlFetcher owner;
    private String url, filePath, fieldName, fileName;
    
    FileUploadTask(UrlFetcher owner, HashMap<String, String> args) {
        this.owner = owner;
        this.url = args.get(UrlFetcher.urlKey);
        this.filePath = args.get(UrlFetcher.dirKey);
        this.fieldName = args.get(UrlFetcher.keyKey);
        this.fileName = args.get(UrlFetcher.typeKey);
    }
    
    // Posts the file as a single multipart/form-data part and returns the response body on HTTP 200.
    private String upload() {
        // Stays null unless the server answers 200, which is how onPostExecute learns that the
        // upload failed.
        String result = null;
        String tag = ErrorLogger.tagUf;
        // A non-empty msg after the try block means some step threw, and it is logged once below.
        String msg = "";
        
        try {
            FileInputStream inputStream = new FileInputStream(new File(filePath));
            
            String lineEnd = "\r\n";
            String hyphens = "--";
            String boundary = "----WebKitFormBoundary9xFB2hiUhzqbBQ4M";
            
            // Reads at most 1 MiB per step, with available() setting each size; if available()
            // reports the remaining bytes, a 2.5 MiB file goes out as 1, 1 and 0.5 MiB chunks.
            int maxBufferSize = 1 * 1024 * 1024;
            int bytesAvailable = inputStream.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = inputStream.read(buffer, 0, bufferSize);
            
            URL connectUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The body is one part: the opening boundary, the headers, a blank line, the raw file
            // bytes, and then the closing boundary with trailing hyphens.
            dos.writeBytes(hyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filePath + fileName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bytesAvailable = inputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }
            dos.writeBytes(lineEnd);
            dos.writeBytes(hyphens + boundary + hyphens + lineEnd);
            
            // Reading the response code sends the request and waits for the reply, so the whole
            // body must be written before this call.
            int serverResponseCode = conn.getResponseCode();
            
            inputStream.close();
            dos.flush();
            dos.close();
            
            if (serverResponseCode == 200) {
                result = UrlFetcher.readStream(conn.getInputStream());
            }
            
        } catch (MalformedURLException e) {
            tag = ErrorLogger.tagUf;
            msg = e.toString();
        } catch (ProtocolException e) {
            tag = ErrorLogger.tagUf;
            msg = e.toString();
        } catch (FileNotFoundException e) {
            tag = ErrorLogger.tagUf;
            msg = e.toString();
        } catch (IOException e) {
            tag = ErrorLogger.tagUf;
            msg = e.toString();
        }
        if (msg.length() > 0) {
            ErrorLogger.logError(tag, msg, "");
        }
        
        return result;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        return upload();
    }
    
    @Override
    protected final void onPostExecute(Object o) {
        // doInBackground returns upload's String, or null on any failure.
        String result = (String) o;
        if (result != null) {
            // Only a successful upload leaves the queue; on failure the entry stays first and no
            // next task starts.
            owner.args.remove(0);
            
            try {
                // A reply that is not JSON is logged and left out of results, but the chain still
                // continues.
                owner.results.add(new JSONObject(result));
            } catch (JSONException e) {
                String tag = ErrorLogger.tagUf;
                String msg = e.toString();
                ErrorLogger.logError(tag, msg, "");
            }
            
            // Uploads the queued files one after another
            if (!owner.args.isEmpty()) {
                new FileUploadTask(owner, (HashMap<String, String>) owner.args.get(0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                owner.listener.onItemsLoaded(owner.results);
            }
        } else {
            ErrorLogger.logError(ErrorLogger.tagUf, "UnknownError", result);
        }
    }
}
