/*
 * Holds direct references to the views of one community row and its menu items, looked up once
 * when the holder is created so binding code can fill them without searching the layout again. The
 * constructor wires the row area and the five menu icons to the same adapter, which handles clicks
 * for all of them. The status icons and text counters get no listener here; the holder only finds
 * them and never writes to them.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Хранитель строки в виде группы ВК
final class GroupAdminViewHolder extends RecyclerView.ViewHolder {
    /**
     * The adapter passed in; it also receives every click registered in the constructor.
     */
    private GroupsAdminAdapter listener;

    // Основные элементы строки
    LinearLayout itemLayout;
    ImageView photoView;                // Фото группы
    TextView nameView;                  // Название группы
    TextView idView;                    // Id группы Вконтакте
    ImageView schedulerTaskIcon;            // Иконка задания в планировщике
    ImageView suggestedNewsIcon;            // Иконка предложки
    ImageView groupsRequestIcon;            // Иконка заявок в сообщество
    ImageView postponedSackIcon;            // Иконка мешка с отложенными постами
    ImageView managerPostponedIcon;     // Иконка менеджера отложенных постов
    TextView membersCountView;          // Количество подписчиков
    TextView membersCountSignedView;
    TextView membersCountRemoveView;

    // Меню планировщика
    LinearLayout menuSchedulerLayout;

    // Меню менеджера отложенных постов
    private LinearLayout menuManagerPostponedLayout;

    /**
     * Menu icons that forward taps to the adapter, which tells them apart by the View it receives.
     */
    ImageView menuSchedulerIcon;
    ImageView menuNoticeIcon;
    ImageView menuCalendarIcon;

    // Меню мешка
    ImageView menuStackIcon;
    ImageView menuManagerPostponedIcon;
    /**
     * Text fields of the scheduler and stack menus; this holder only looks them up and sets no
     * text on them.
     */
    TextView menuSchedulerRunningView;
    TextView menuSchedulerAllView;
    TextView menuStackAllView;

    // Конструктор
    GroupAdminViewHolder(GroupsAdminAdapter listener, View itemView) {
        super(itemView);
        this.listener = listener;

        // Ссылки на основные элементы строки
        itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_groupAdminItemClick);
        photoView = (ImageView) itemView.findViewById(R.id.iv_groupAdminPhoto);
        nameView = (TextView) itemView.findViewById(R.id.tv_groupAdminName);
        idView = (TextView) itemView.findViewById(R.id.tv_groupAdminId);
        schedulerTaskIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminSchedulerTask);
        suggestedNewsIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminSuggestedNews);
        groupsRequestIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminGroupsRequest);
        postponedSackIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminPostponedSack);
        managerPostponedIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminManagerPostponed);
        membersCountView = (TextView) itemView.findViewById(R.id.tv_groupAdminMembersCount);
        membersCountSignedView = (TextView) itemView.findViewById(R.id.tv_groupAdminMembersCountSigned);
        membersCountRemoveView = (TextView) itemView.findViewById(R.id.tv_groupAdminMembersCountRemove);

        // Ссылки на элементы меню
        menuSchedulerLayout = (LinearLayout) itemView.findViewById(R.id.ll_groupAdminMenuScheduler);
        // This layout is private, while the scheduler menu layout stays package-visible, so only
        // the latter can be reached directly from other classes.
        menuManagerPostponedLayout = (LinearLayout) itemView.findViewById(R.id.ll_groupAdminMenuManagerPostponed);
        menuSchedulerIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminMenuScheduler);
        menuNoticeIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminMenuNotice);
        menuCalendarIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminMenuCalendar);
        menuStackIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminMenuStack);
        menuManagerPostponedIcon = (ImageView) itemView.findViewById(R.id.iv_groupAdminMenuManagerPostponed);
        menuSchedulerRunningView = (TextView) itemView.findViewById(R.id.tv_groupAdminMenuSchedulerRunning);
        menuSchedulerAllView = (TextView) itemView.findViewById(R.id.tv_groupAdminMenuSchedulerAll);
        menuStackAllView = (TextView) itemView.findViewById(R.id.tv_groupAdminMenuStackAll);

        // Установка слушателей элементов строки
        itemLayout.setOnClickListener(listener);
        menuSchedulerIcon.setOnClickListener(listener);
        menuNoticeIcon.setOnClickListener(listener);
        menuCalendarIcon.setOnClickListener(listener);
        menuStackIcon.setOnClickListener(listener);
        menuManagerPostponedIcon.setOnClickListener(listener);
    }
}
