package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

// ViewHolder строки со временем в окне диалога установки дня публикации
public final class DaySetTimeViewHolder extends RecyclerView.ViewHolder {

    // Переменные класса
    private ManagerPostponedDayAdapter adapter;
    /**
     * The single text view that shows a publication time and receives both kinds of press.
     */
    TextView timeView;

    // Конструктор
    DaySetTimeViewHolder(ManagerPostponedDayAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        // Ссылка на элемент
        timeView = (TextView) itemView.findViewById(R.id.tv_managerPostponedDialogDaySetTime);

        // Установка слушателей
        timeView.setOnClickListener(adapter);
        // Both listeners go to the adapter, which keeps the list and counter that a deletion must
        // update.
        timeView.setOnLongClickListener(adapter);
    }
}
