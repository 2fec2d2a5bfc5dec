package com.vk.vkgrabber;

import java.util.ArrayList;

/**
 * The feed filter by reposts.
 */
public final class RepostsRanking {

    /** The posts of the last maxDays + 1 days ranked by reposts, most first. */
    public static ArrayList rank(ArrayList posts, int maxDays) {
        return android.support.a.a.a(posts, maxDays, WallPostParser.reposts, WallPostParser.repostsCount);
    }
}
