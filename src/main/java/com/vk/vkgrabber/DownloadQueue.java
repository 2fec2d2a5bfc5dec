package com.vk.vkgrabber;

import android.os.AsyncTask;

import com.vk.api.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads files one after another, the mirror of UrlFetcher: each entry names the folder, the
 * address and the file name. A file that is already there is not downloaded again. The listener
 * gets the paths of the files that are there at the end, so a failed download leaves its file out.
 */
public final class DownloadQueue extends AsyncTask {
    public static String dirKey = "dir";
    public static String srcKey = "src";
    public static String nameKey = "name";

    private DownloadListener listener;
    private ArrayList args;

    /** Downloads without telling anyone, e.g. to fill a cache. */
    public DownloadQueue(ArrayList args) {
        this(null, args);
    }

    public DownloadQueue(DownloadListener listener, ArrayList args) {
        this.listener = listener;
        this.args = args;
        // Runs on the thread pool so it is not queued behind other AsyncTasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String download(HashMap args) {
        String dir = (String) args.get(dirKey);
        File file = new File(dir, (String) args.get(nameKey));
        try {
            if (!file.exists()) {
                new File(dir).mkdirs();
                InputStream input = new URL((String) args.get(srcKey)).openStream();
                OutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                output.close();
                input.close();
            }
            return file.getPath();
        } catch (IOException e) {
            // A part of a file is not left behind to pass for a whole one next time.
            file.delete();
            ErrorLogger.logError(ErrorLogger.tagDf, e.toString(), (String) args.get(srcKey));
            return null;
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        ArrayList files = new ArrayList();
        for (int i = 0; i < args.size(); i++) {
            String path = download((HashMap) args.get(i));
            if (path != null) {
                files.add(path);
            }
        }
        return files;
    }

    @Override
    protected final void onPostExecute(Object files) {
        if (listener != null) {
            listener.onFilesReady((ArrayList) files);
        }
    }
}
