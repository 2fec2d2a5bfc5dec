/*
 * Any change in the watermark radio group recomputes the watermark layout, but only once a
 * watermark image has been set.
 */
package com.vk.vkgrabber;

import android.widget.RadioGroup;

final class WtMarkRadioListener implements RadioGroup.OnCheckedChangeListener {
    private PostCreateWTMark wtMark;
    WtMarkRadioListener(PostCreateWTMark wtMark){
        this.wtMark = wtMark;
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(wtMark.watermark.getDrawable() != null){
            wtMark.updateLayout();
        }
    }
}
