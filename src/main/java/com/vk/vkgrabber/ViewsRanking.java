package com.vk.vkgrabber;

import java.util.ArrayList;

/**
 * The feed filter by views.
 */
public final class ViewsRanking {

    /** The posts of the last maxDays + 1 days ranked by views, most first. */
    public static ArrayList rank(ArrayList posts, int maxDays) {
        return android.support.a.a.a(posts, maxDays, WallPostParser.views, WallPostParser.viewsCount);
    }
}
