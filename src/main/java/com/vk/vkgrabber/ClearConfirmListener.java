package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.vk.api.AccountPrefs;

/**
 * Runs after confirmation: empties the selected day's list, saves it and refreshes the main
 * dialog.
 */
final class ClearConfirmListener implements DialogInterface.OnClickListener {
    private TimeSetClickListener owner; // Владелец метода
    private RecyclerView list;

    ClearConfirmListener(TimeSetClickListener owner, RecyclerView list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Очистить массив с временем публикации
        owner.dialog.currentTimes().clear();
        list.getAdapter().notifyDataSetChanged(); // Обновить список
        // On an empty list this scrolls to position -1.
        list.scrollToPosition(owner.dialog.currentTimes().size() - 1); // Прокрутить к последнему элементу

        new PublishTimeSaver(owner.context).saveTimes(AccountPrefs.getAccountId(owner.context), owner.dialog); // Сохранить его (список)
        owner.dialog.refreshTimes(); // Обновить основной список времени публикации
    }
}
