/*
 * Ranks the posts collected for a GrabState on a background thread and appends the result to the
 * owner's items, then calls onFilterFinished on the main thread. The filterMethod preference picks
 * the ranking and defaults to likes. The day limit comes from the same keyFilterCountDay
 * preference that GrabState reads for its request count. Likes are ranked inline here, while
 * comments, reposts and views are ranked elsewhere. ProgressLoadTask starts it once enough wall
 * pages are loaded.
 */
package com.vk.vkgrabber;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("StaticFieldLeak")
final class FilterTask extends AsyncTask {
    private GrabState state;

    private FilterTask(GrabState source) {
        super();
        state = source;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        int maxDays = state.owner.filterPrefs.getInt(FilterPostDialog.keyFilterCountDay, 4);
        state.owner.filterByText(state.posts);
        // If text filtering removed every post, no branch runs and items stays unchanged.
        if (state.posts.size() > 0) {
            switch (state.owner.filterPrefs.getString("filterMethod", "filterMethodLikes")) {
                case "filterMethodComments":
                    state.owner.items.addAll(android.support.a.a.a(state.posts, maxDays));
                    break;
                case "filterMethodLikes":
                    ArrayList<HashMap<String, Object>> items = state.owner.items;
                    ArrayList<HashMap<String, Object>> posts = state.posts;
                    ArrayList<HashMap<String, Object>> sortedPosts = new ArrayList<>();
                    long currentTime = Calendar.getInstance().getTimeInMillis() / 1000L;
                    // Cutoff in Unix seconds, maxDays plus one whole days before now: with the
                    // default 4 it is now minus 432000 s. Post dates are parsed as seconds too.
                    long dateLastPost = currentTime - (maxDays + 1) * 24 * 3600;

                    for (int i = 0; i < posts.size(); i++) {
                        /** убрать из списка посты за прошлые дни */
                        if (Long.parseLong((String) posts.get(i).get(WallPostParser.date)) < dateLastPost) {
                            posts.remove(i);
                            // Steps back so the element shifted into slot i is not skipped.
                            i--;
                        }
                    }

                    // Selection sort by like count, highest first: each pass moves the top post
                    // from posts into sortedPosts. Because the test is strict, a tie goes to the
                    // earlier post, and a pass where every remaining post has 0 likes takes index
                    // 0, keeping their order.
                    while (posts.size() > 0) {
                        int index = 0;
                        int likes = 0;

                        for (int i = 0; i < posts.size(); i++) {
                            int num = 0;
                            if (posts.get(i).containsKey(WallPostParser.likes) && ((HashMap) posts.get(i).get(WallPostParser.likes)).containsKey(WallPostParser.likesCount)) {
                                num = Integer.parseInt((String) ((HashMap) posts.get(i).get(WallPostParser.likes)).get(WallPostParser.likesCount));
                            }
                            if (num > likes) {
                                likes = num;
                                index = i;
                            }
                        }
                        sortedPosts.add(posts.get(index));
                        posts.remove(index);
                        // Caps the ranking at 500 posts; whatever is left in posts is not added to
                        // items.
                        if (sortedPosts.size() == 500) break;
                    }

                    /** Убрать из списка закрепленные посты */
                    for (int i = 0; i < sortedPosts.size(); i++) {
                        if (sortedPosts.get(i).get(WallPostParser.isPinned).equals("1")) {
                            sortedPosts.remove(i);
                            i--;
                        }
                    }

                    /** Убрать из списка репосты */
                    for (int i = 0; i < sortedPosts.size(); i++) {
                        if (sortedPosts.get(i).get(WallPostParser.copyHistory).equals("1")) {
                            sortedPosts.remove(i);
                            i--;
                        }
                    }
                    items.addAll(sortedPosts);
                    break;
                case "filterMethodReposts":
                    state.owner.items.addAll(RepostsRanking.rank(state.posts, maxDays));
                    break;
                case "filterMethodViews":
                    state.owner.items.addAll(ViewsRanking.rank(state.posts, maxDays));
                    break;
            }
        }
        return null;
    }

    protected final void onPostExecute(Object object) {
        state.owner.onFilterFinished();
    }

    FilterTask(GrabState source, byte b) {
        this(source);
    }
}
