/*
 * Keeps the two tab headers of the main screen in step with the pager. Selecting page 0 highlights
 * the feeds tab, selecting page 1 highlights the admin groups tab, and the other tab turns
 * transparent.
 */
package com.vk.vkgrabber;

import android.graphics.Color;

final class TabPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
    
    private VKGrabber owner;
    
    TabPageChangeListener(VKGrabber owner) {
        this.owner = owner;
    }
    
    // Highlights the tab of the selected page
    @Override
    public final void onPageSelected(int position) {
        // Any other position changes neither tab.
        if (position == 0) {
            owner.myFeedsTab.setBackgroundColor(owner.getResources().getColor(R.color.colorBrilliant));
            owner.myGroupsAdminTab.setBackgroundColor(Color.TRANSPARENT);
        }
        if (position == 1) {
            owner.myFeedsTab.setBackgroundColor(Color.TRANSPARENT);
            owner.myGroupsAdminTab.setBackgroundColor(owner.getResources().getColor(R.color.colorBrilliant));
        }
    }
    
    @Override
    public final void onPageScrollStateChanged(int state) {
    }
    
    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }
}
