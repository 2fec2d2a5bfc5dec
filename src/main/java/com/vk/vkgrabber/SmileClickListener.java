package com.vk.vkgrabber;

import android.view.View;

/**
 * Слушатель выбора смайла из меню
 */
final class SmileClickListener implements View.OnClickListener {

    //Родительский класс
    private PostCreate owner;

    /**
     * Inserts the smile text stored in the clicked view's tag.
     */
    SmileClickListener(PostCreate owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        //Вставляем текст смайла
        owner.postText.getText().insert(owner.postText.getSelectionStart(), v.getTag().toString());

        //Запоминаем использование
        PostCreate.addRecentSmile(owner, v.getTag().toString());

        //Закрываем диалоговое меню
        if(owner.smilesDialog.isShowing()){
            // The dialog is cancelled only if it is showing, so a repeated click does not act on a
            // closed dialog.
            owner.smilesDialog.cancel();
        }

        //Появляется справка об использовании смайлов
        HelpDialog.show(owner, "smileAdd", false);
    }
}
