/*
 * On click, opens the watermark add dialog when android.support.a.a.a.hasSession() returns true.
 * Otherwise it shows NeedProDialog with the watermark key.
 */
package com.vk.vkgrabber;

import android.view.View;

final class WatermarkClickListener implements View.OnClickListener {

    private FeedsMenu menu;

    WatermarkClickListener(FeedsMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        if (android.support.a.a.a.hasSession()) {
            MarkAddDialog markAddDialog = new MarkAddDialog();
            markAddDialog.show(menu.getFragmentManager(), MarkAddDialog.class.getName());
            // Returning here keeps NeedProDialog from also showing.
            return;
        }
        NeedProDialog.show(menu, "needProWtMarkCollection");
    }
}
