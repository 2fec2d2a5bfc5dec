/*
 * Keeps the owner fragment's panel and add button in step with its collapsing app bar.
 * onOffsetChanged slides the panel left and the button right as the bar collapses, and keeps them
 * at a fixed height. onLayoutChange recomputes their resting positions from the laid-out view's
 * bounds. The two callbacks share the stored offset, the app bar and the base coordinates.
 * onLayoutChange reads the app bar, which only onOffsetChanged captures, so an offset callback has
 * to arrive first.
 */
package com.vk.vkgrabber;

import android.support.design.widget.AppBarLayout;
import android.view.View;

final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener, View.OnLayoutChangeListener {

    private FeedsFragment owner;
    private AppBarLayout appBar;
    private int verticalOffset;
    private float density;
    private float basePanelY;
    private float baseButtonY;
    private float basePanelX;
    private float baseButtonX;

    private AppBarOffsetListener(FeedsFragment owner) {
        this.owner = owner;
        density = owner.getResources().getDisplayMetrics().density;
        appBar = null;
        basePanelY = baseButtonY = basePanelX = baseButtonX = 0;
    }

    AppBarOffsetListener(FeedsFragment owner, byte marker) {
        this(owner);
    }

    // Slides the panel and the add button off screen as the app bar collapses.
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, final int verticalOffset) {
        if (appBar == null) {
            appBar = appBarLayout;
        }
        this.verticalOffset = verticalOffset;
        // The button's resting X is taken lazily from its current position while it is still zero.
        // A later onLayoutChange replaces it.
        if (baseButtonX == 0) {
            baseButtonX = owner.addButton.getX();
        }
        // The float cast keeps the fraction; integer division would give 0 until the bar is fully
        // collapsed. Example: height 200, offset -100, panel width 300 moves the panel 150 px left
        // of its base.
        owner.panel.setX(basePanelX + (float) verticalOffset / appBarLayout.getHeight() * owner.panel.getWidth());
        // Height/2 is integer division. With height 200 and offset -100 this gives basePanelY -
        // 100 + 100, so the panel stays at basePanelY.
        owner.panel.setY(basePanelY - appBarLayout.getHeight() / 2 - verticalOffset);
        owner.addButton.setX(baseButtonX - (float) verticalOffset / appBarLayout.getHeight() * (owner.addButton.getWidth() + 15 * density));
        owner.addButton.setY(baseButtonY - appBarLayout.getHeight() / 2 - verticalOffset);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Docked X is the right edge, minus the button width, minus a 15 dp margin.
        baseButtonX = right - owner.addButton.getWidth() - 15*density;
        // The button is docked only when the bar is fully expanded (offset 0); otherwise its left
        // edge sits at the right edge, off screen.
        owner.addButton.setX(right - (verticalOffset == 0 ? (owner.addButton.getWidth() + 15 * density) : 0));
        basePanelY = bottom - appBar.getHeight() / 2 - owner.panel.getHeight() - 15*density;
        baseButtonY = bottom - appBar.getHeight() / 2 - owner.addButton.getHeight() - 15*density;
    }

}
