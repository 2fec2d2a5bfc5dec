package com.vk.vkgrabber;

import java.util.ArrayList;

/**
 * Called once a DownloadQueue is done, with the paths of the files it has.
 */
public interface DownloadListener {
    void onFilesReady(ArrayList files);
}
