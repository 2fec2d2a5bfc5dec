/*
 * Runnable that smoothly scrolls the Help screen's scroll view to the item's vertical position
 * within its parent; getY is only meaningful after layout, so it must run after the item is laid
 * out.
 */
package com.vk.vkgrabber;

import android.widget.LinearLayout;

final class HelpScrollRunnable implements Runnable {

    private Help help;
    private LinearLayout layout;

    HelpScrollRunnable(Help parent, LinearLayout helpItemView) {
        help = parent;
        layout = helpItemView;
    }

    @Override
    public final void run() {
        help.scrollView.smoothScrollTo(0, (int) layout.getY());
    }
}
