/*
 * Copies the checkbox states of the post options dialog into PostCreate's flags when a dialog
 * button is pressed, turning each boolean into the string "1" or "0".
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

/**
 * Класс-слушатель на диалоговое меню выбора параметров поста
 */
final class ChoiceDialogListener implements DialogInterface.OnClickListener {

    private PostCreate owner;
    private String[] names;
    private boolean[] checked;

    ChoiceDialogListener(PostCreate owner, String[] names, boolean[] checked) {
        this.owner = owner;
        this.names = names;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Обработка флагов
        for(int i = 0; i < names.length; i++){
            // The index alone decides the flag: 0 means publish from the group, 1 closes comments,
            // 2 signs the post; names only sets how many entries are read, checked must be at
            // least that long, and indexes from 3 up match no case.
            switch (i){
                //Публикация от имени группы
                case 0:
                    owner.fromGroupFlag = checked[i] ? "1" : "0";
                    break;
                //Запрет комментариев
                case 1:
                    owner.closeCommentsFlag = checked[i] ? "1" : "0";
                    break;
                //Подпись поста
                case 2:
                    owner.signedFlag = checked[i] ? "1" : "0";
                    break;
            }
        }
    }
}
