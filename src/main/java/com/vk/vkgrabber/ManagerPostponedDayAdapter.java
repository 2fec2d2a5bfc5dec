/*
 * Shows a day's publication times as a list of strings in the postponed-posts manager dialog and
 * lets the user delete a time with a long press. The constructor stores the caller's list object
 * rather than a copy, so deletions change the caller's list too. Each deletion refreshes the rows,
 * rewrites the dialog's post counter and marks the activity as having unsaved changes. A short tap
 * only shows a hint.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

// Адаптер списка времени публикаций дня для окна диалога Менеджера отложенных
        public final class ManagerPostponedDayAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

                // Переменные класса
                private ManagerPostponed activity;
                private ArrayList times;
                private TextView counterView;

                // Конструктор
                public ManagerPostponedDayAdapter(ManagerPostponed activity, ArrayList times, TextView counterView) {
                this.activity = activity;
                this.times = times;
                this.counterView = counterView;
                }

                // Количество элементов массива
                @Override
                public int getItemCount() {
                return times.size();
                }

                // Создание отдельного ViewHolder
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView adds the row to itself.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manager_postponed_dialog_day_set_time_row, parent, false);
                return new DaySetTimeViewHolder(this, v);
                }

                // Привязка элементов отдельного ViewHolder
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                DaySetTimeViewHolder day = (DaySetTimeViewHolder) holder;
                String dateTime = (String) times.get(position);
                day.timeView.setText(dateTime);
                // The tag carries the time string so the long-press handler can find the entry
                // without a position; holders are reused, so it is reset on every bind.
                day.timeView.setTag(dateTime);
                }

                @Override
                // Слушатель нажатия
                public void onClick(View v) {
                Toast.makeText(activity, R.string.dialogPostponedPublishSetTimeHint, Toast.LENGTH_SHORT).show();
                }

                @Override
                // Слушатель долгого нажатия
                public boolean onLongClick(View v) {

                // Получение тэга и ид элемента
                String dateTime = (String) v.getTag();
                int id = v.getId();
        
        // Удаление времени дня
        if (id == R.id.tv_managerPostponedDialogDaySetTime) {

        // remove(Object) drops the first equal string: for [10:00, 12:00, 10:00], a long press on
        // 10:00 leaves [12:00, 10:00]. If no entry matches, nothing is removed, but the counter
        // and flag below are still updated.
        times.remove(dateTime);
        this.notifyDataSetChanged();

        // Обновление счетчика постов дня
        counterView.setText(activity.getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + times.size());
        activity.hasUnsavedChanges = true;
        }

        // Returning true consumes the long press, so the short-click hint does not also appear.
        return true;
        }
        }
