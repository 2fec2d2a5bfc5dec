package android.arch.lifecycle;

import com.vk.vkgrabber.WallPostParser;

import java.util.ArrayList;

/**
 * A feed filter that the shrinker put under this name (app code, not the lifecycle library).
 */
public final class v {

    /** The posts of the last maxDays + 1 days ranked by reposts, most first. */
    public static ArrayList a(ArrayList posts, int maxDays) {
        return android.support.a.a.a(posts, maxDays, WallPostParser.reposts, WallPostParser.repostsCount);
    }
}
