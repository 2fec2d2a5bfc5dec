package android.support.a;

import com.vk.vkgrabber.WallPostParser;

import java.util.ArrayList;

/**
 * A feed filter that the shrinker put under this name.
 */
public final class b {

    /** The posts of the last maxDays + 1 days ranked by views, most first. */
    public static ArrayList a(ArrayList posts, int maxDays) {
        return a.a(posts, maxDays, WallPostParser.views, WallPostParser.viewsCount);
    }
}
