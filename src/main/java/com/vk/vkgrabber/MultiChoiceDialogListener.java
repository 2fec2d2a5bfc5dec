/*
 * Writes each checkbox toggle of the post options dialog into the given array at the option's
 * index; the array is changed in place, so its holder sees new states without any callback.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

/**
 * Класс-слушатель на диалоговое меню множественного выбора параметров поста
 */
final class MultiChoiceDialogListener implements DialogInterface.OnMultiChoiceClickListener {

    private PostCreate owner;
    private boolean[] checked;

    MultiChoiceDialogListener(PostCreate owner, boolean[] checked) {
        this.owner = owner;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        //Чекбокс
        checked[which] = isChecked;
    }
}
