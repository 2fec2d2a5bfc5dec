package com.vk.vkgrabber;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds request arguments and collects results; work begins with the first argument map.
 */
public final class UrlFetcher {
    public static String dirKey = "dir";
    public static String urlKey = "url";
    public static String keyKey = "key";
    public static String typeKey = "type";
    ArrayList args;
    ArrayList results;
    public ItemsCallback listener;

    public UrlFetcher(ItemsCallback callback, ArrayList requests) {
        results = new ArrayList();
        listener = callback;
        args = requests;
        // Runs on the thread pool so it is not queued behind other AsyncTasks; requests must not
        // be empty.
        new FileUploadTask(this, (HashMap) requests.get(0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /** Читает весь поток в строку, без переводов строк */
    static String readStream(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Uses the platform default charset, and the reader is not closed here.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }
}
