package com.vk.vkgrabber;

import android.support.design.widget.TextInputLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Error display for the album photo selection step.
 */
public final class AlbumErrorHelper {
    // Скрывает индикатор загрузки и список, показывает ошибку выбора альбома
    static void showAlbumPhotoError(SchedulerTask task, TextInputLayout inputLayout, ProgressBar progressBar,
                                    LinearLayout listLayout) {
        // 8 is View.GONE, so the progress bar and the list give up their space to the error.
        progressBar.setVisibility(8);
        listLayout.setVisibility(8);
        // The a(...) method of TextInputLayout is called here with the localized album selection
        // error.
        inputLayout.setError(task.getResources().getString(R.string.schedulerTaskDialogSelectAlbumPhotoErr));
    }
}
