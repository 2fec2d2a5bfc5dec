/*
 * Turns VK wall-style JSON responses into a flat list of post maps, one HashMap per post with
 * String keys taken from the constants below. parsePosts walks each response block and reads every
 * entry of its items array into a map, using defaults for missing fields. It then adds data from
 * the block's profiles (author and signer) and groups (owning community), and only after that
 * appends the block's posts to the result. Nested counters for comments, likes, reposts and views
 * become String maps of their own, and attachments come from AttachmentParser. Any JSONException
 * stops parsing and is logged, and the caller gets the blocks that were finished.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PostParser {
    /**
     * Each constant is both a map key and its own value; the output maps use these names rather
     * than the API's snake_case field names, so consumers must read posts with the same strings.
     */
    private static String postSource = "postSource";
    private static String attachments = "attachments";
    private static String geo = "geo";
    private static String signerId = "signerId";
    private static String signerName = "signerName";
    private static String signerOnline = "signerOnline";
    private static String copyHistory = "copyHistory";
    private static String canPin = "canPin";
    private static String canDelete = "canDelete";
    private static String canEdit = "canEdit";
    private static String isPinned = "isPinned";
    private static String markedAsAds = "markedAsAds";

    // Из массива с юзером
    private static String userId = "userId";
    /**
     * Along with userId above, these keys are written only onto posts whose fromId equals a
     * profile's id; unmatched posts lack them entirely, so get() returns null.
     */
    private static String firstName = "firstName";
    private static String lastName = "lastName";
    public static String userName = "userName";
    private static String online = "online";
    private static String userPhoto100 = "userPhoto100";
    private static String deactivated = "deactivated";
    // Из массива с группой
    private static String groupId = "groupId";
    /**
     * These keys, with groupId above, are added only when the owner id without its minus equals a
     * group's id; userName and groupName are public so other classes can read them.
     */
    public static String groupName = "groupName";
    private static String screenName = "screenName";
    private static String isClosed = "isClosed";
    private static String isMember = "isMember";
    private static String type = "type";
    private static String photo50 = "photo50";
    private static String photo100 = "photo100";
    private static String photo200 = "photo200";
    // Из массива постов
    private static String postId = "postId";
    private static String ownerId = "ownerId";
    /**
     * fromId is the author id that links a post to a profile entry; ownerId links it to a group.
     */
    private static String fromId = "fromId";
    private static String date = "date";
    private static String dateFormat = "dateFormat";
    private static String text = "text";
    private static String replyOwnerId = "replyOwnerId";
    private static String replyPostId = "replyPostId";
    private static String friendsOnly = "friendsOnly";
    // Комментарии
    private static String comments = "comments";
    /**
     * comments, likes, reposts and views each hold a nested String map under these sub-keys,
     * always filled, with "0" for anything the API left out.
     */
    private static String commentsCount = "commentsCount";
    private static String commentsCanPost = "commentsCanPost";
    private static String commentsGroupsCanPost = "commentsGroupsCanPost";
    // Лайки
    private static String likes = "likes";
    private static String likesCount = "likesCount";
    private static String likesUserLikes = "likesUserLikes";
    private static String likesCanLike = "likesCanLike";
    private static String likesCanPublish = "likesCanPublish";
    // Репосты
    private static String reposts = "reposts";
    private static String repostsCount = "repostsCount";
    private static String repostsUserResposted = "repostsUserResposted";
    // Просмотры
    private static String views = "views";
    private static String viewsCount = "viewsCount";
    // Тип поста
    private static String postType = "postType";

    /**
     * jPosts is an array of response blocks, each an object with an items array and optional
     * profiles and groups arrays; an empty array yields an empty list. A post is matched only
     * against the profiles and groups of its own block.
     */
    public static ArrayList parsePosts(JSONArray jPosts) {
        ArrayList posts = new ArrayList();
        try {
            for (int postsBlocks = 0; postsBlocks < jPosts.length(); postsBlocks++) {
                JSONObject currentPosts = jPosts.getJSONObject(postsBlocks);
                JSONArray postsArray = currentPosts.getJSONArray("items");
                ArrayList currentList = new ArrayList();

                Calendar calendar = Calendar.getInstance();

                for (int postNumber = 0; postNumber < postsArray.length(); postNumber++) {
                    // These flags stay "" when the API leaves them out, unlike the counters below,
                    // which default to "0", so callers see both forms.
                    String rPostCanPin = "", rPostCanDelete = "", rPostCanEdit = "", rPostIsPinned = "", rPostMarkedAdsed = "";

                    // copyHistory records only whether a repost chain exists ("1") or not ("0");
                    // its contents are not parsed.
                    String rPostType = "", signerId_r = "", copyHistory_r = "0";

                    HashMap<String, String> currentPostComments = new HashMap<>(), currentPostLikes = new HashMap<>(),
                            currentPostReposts = new HashMap<>(), currentPostViews = new HashMap<>(), rPostSource = new HashMap<>();

                    HashMap<String, ArrayList> rPostAttachments = new HashMap<>();

                    HashMap<String, String> rPostGeo = new HashMap<>();

                    JSONObject post = postsArray.getJSONObject(postNumber);

                    // The date key is required here: getString throws JSONException when it is
                    // absent, which jumps to the catch and drops this whole block, whereas the
                    // optional fields below fall back to "".
                    String rDateFormat = android.support.a.a.a(Long.valueOf(post.getString("date")));
                    // Android's org.json getString turns numeric values into their text, so ids
                    // arrive as strings such as "-123".
                    String rPostId = post.has("id") ? post.getString("id") : "";
                    String rOwnerId = post.has("owner_id") ? post.getString("owner_id") : "";
                    String rFromId = post.has("from_id") ? post.getString("from_id") : "";
                    String rDate = post.has("date") ? post.getString("date") : "";
                    String rText = post.has("text") ? post.getString("text") : "";
                    String rReplyOwnerId = post.has("reply_owner_id") ? post.getString("reply_owner_id") : "";
                    String rReplyPostId = post.has("reply_post_id") ? post.getString("reply_post_id") : "";
                    String rFriendsOnly = post.has("friends_only") ? post.getString("friends_only") : "";

                    // Комментарии
                    String rCommentsCount = "0", rCommentsCanPost = "0", rCommentsGroupsCanPost = "0";
                    if (post.has("comments")) {
                        JSONObject rComments =  post.getJSONObject("comments");
                        if (rComments.has("count")) rCommentsCount = rComments.getString("count");
                        if (rComments.has("can_post")) rCommentsCanPost = rComments.getString("can_post");
                        if (rComments.has("groups_can_post")) rCommentsGroupsCanPost = rComments.getString("groups_can_post");
                    }
                    currentPostComments.put(commentsCount, rCommentsCount);
                    currentPostComments.put(commentsCanPost, rCommentsCanPost);
                    currentPostComments.put(commentsGroupsCanPost, rCommentsGroupsCanPost);

                    // Лайки
                    String rLikesCount = "0", rLikesUserLikes = "0", rLikesCanLike = "0", rLikesCanPublish = "0";
                    if (post.has("likes")) {
                        JSONObject rLikes = post.getJSONObject("likes");
                        // These ternaries act like the if-statements beside them: a missing
                        // sub-key keeps "0".
                        rLikesCount = rLikes.has("count") ? rLikes.getString("count") : "0";
                        rLikesUserLikes = rLikes.has("user_likes") ? rLikes.getString("user_likes") : "0";
                        if (rLikes.has("can_like")) rLikesCanLike = rLikes.getString("can_like");
                        if (rLikes.has("can_publish")) rLikesCanPublish = rLikes.getString("can_publish");
                    }
                    currentPostLikes.put(likesCount, rLikesCount);
                    currentPostLikes.put(likesUserLikes, rLikesUserLikes);
                    currentPostLikes.put(likesCanLike, rLikesCanLike);
                    currentPostLikes.put(likesCanPublish, rLikesCanPublish);

                    // Репосты
                    String rRepostsCount = "0", rRepostsUserResposted = "0";
                    if (post.has("reposts")) {
                        JSONObject rReposts = post.getJSONObject("reposts");
                        if (rReposts.has("count")) rRepostsCount = rReposts.getString("count");
                        if (rReposts.has("user_reposted")) rRepostsUserResposted = rReposts.getString("user_reposted");
                    }
                    currentPostReposts.put(repostsCount, rRepostsCount);
                    currentPostReposts.put(repostsUserResposted, rRepostsUserResposted);

                    // Просмотры
                    String rViewsCount = "0";
                    if (post.has("views")) {
                        JSONObject rViews = post.getJSONObject("views");
                        if (rViews.has("count")) rViewsCount = rViews.getString("count");
                    }
                    currentPostViews.put(viewsCount, rViewsCount);

                    // Тип поста.
                    if (post.has("post_type")) rPostType = post.getString("post_type");

                    if (post.has("post_source")) rPostSource = new HashMap<>();

                    // Attachments are given the owner id without its minus, so "-123" becomes
                    // "123"; without attachments the empty map is still stored.
                    if (post.has("attachments")) rPostAttachments = AttachmentParser.parseAttachments(post.getJSONArray("attachments"), rOwnerId.replaceAll("-", ""));

                    if (post.has("geo")) rPostGeo = new HashMap();

                    if (post.has("signer_id")) signerId_r = post.getString("signer_id");

                    if (post.has("copy_history")) copyHistory_r = "1";

                    if (post.has("can_pin")) rPostCanPin = post.getString("can_pin");
                    if (post.has("can_delete")) rPostCanDelete = post.getString("can_delete");
                    if (post.has("can_edit")) rPostCanEdit = post.getString("can_edit");
                    if (post.has("is_pinned")) rPostIsPinned = post.getString("is_pinned");
                    if (post.has("marked_as_ads")) rPostMarkedAdsed = post.getString("marked_as_ads");

                    // Every post map gets all of these keys, so the matching loops below can call
                    // equals on fromId, signerId and ownerId without null checks.
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put(dateFormat, rDateFormat);
                    hashMap.put(postId, rPostId);
                    hashMap.put(ownerId, rOwnerId);
                    hashMap.put(fromId, rFromId);
                    hashMap.put(date, rDate);
                    hashMap.put(text, rText);
                    hashMap.put(replyOwnerId, rReplyOwnerId);
                    hashMap.put(replyPostId, rReplyPostId);
                    hashMap.put(friendsOnly, rFriendsOnly);
                    hashMap.put(comments, currentPostComments);
                    hashMap.put(likes, currentPostLikes);
                    hashMap.put(reposts, currentPostReposts);
                    hashMap.put(views, currentPostViews);
                    hashMap.put(postType, rPostType);
                    hashMap.put(postSource, rPostSource);
                    hashMap.put(attachments, rPostAttachments);
                    hashMap.put(geo, rPostGeo);
                    hashMap.put(signerId, signerId_r);
                    hashMap.put(copyHistory, copyHistory_r);
                    hashMap.put(canPin, rPostCanPin);
                    hashMap.put(canDelete, rPostCanDelete);
                    hashMap.put(canEdit, rPostCanEdit);
                    hashMap.put(isPinned, rPostIsPinned);
                    hashMap.put(markedAsAds, rPostMarkedAdsed);

                    currentList.add(hashMap);
                }

                // Each post is checked against every profile, so the work grows as posts times
                // profiles. Ids are compared as strings and a matching user's fields are copied;
                // if two profiles share an id, the later one's values win.
                if (currentPosts.has("profiles")) {
                    JSONArray jUsers = currentPosts.getJSONArray("profiles");
                    ArrayList users = UserParser2.parseUsers(jUsers);

                    for (int i = 0; i < currentList.size(); i++) {
                        HashMap<String, Object> currentPost = (HashMap) currentList.get(i);
                        for (int u = 0; u < users.size(); u++) {
                            HashMap<String, String> user = (HashMap) users.get(u);
                            if (currentPost.get(fromId).equals(user.get(UserParser2.userId))) {
                                currentPost.put(userId, user.get(UserParser2.userId));
                                currentPost.put(firstName, user.get(UserParser2.firstName));
                                currentPost.put(lastName, user.get(UserParser2.lastName));
                                currentPost.put(userName, user.get(UserParser2.userName));
                                currentPost.put(online, user.get(UserParser2.online));
                                currentPost.put(userPhoto100, user.get(UserParser2.photo100));
                                currentPost.put(deactivated, user.get(UserParser2.deactivated));
                            }

                            // The signer check does not depend on the author match: with fromId
                            // "-5" and signerId "42", only the profile with id "42" sets
                            // signerName and signerOnline. Posts with no matching signer lack both
                            // keys.
                            if (!((String) currentPost.get(signerId)).isEmpty()) {
                                if (currentPost.get(signerId).equals(user.get(UserParser2.userId))) {
                                    currentPost.put(signerName, user.get(UserParser2.userName));
                                    currentPost.put(signerOnline, user.get(UserParser2.online));
                                }
                            }
                        }
                    }

                }
                // This runs after the profile pass, so when a post matches both a profile and a
                // group, the group's deactivated value overwrites the user's.
                if (currentPosts.has("groups")) {
                    JSONArray jGroups = currentPosts.getJSONArray("groups");
                    ArrayList groups = GroupListParser.parseGroups(jGroups);
                    for (int i = 0; i < currentList.size(); i++) {
                        HashMap<String, Object> currentPost = (HashMap) currentList.get(i);
                        for (int u = 0; u < groups.size(); u++) {
                            HashMap<String, String> currentGroup = (HashMap) groups.get(u);
                            // Community owner ids are negative, so the minus is stripped before
                            // comparing: owner "-123" matches group id "123".
                            if (((String) currentPost.get(ownerId)).replaceAll("-", "").equals(currentGroup.get(GroupListParser.groupIdKey))) {
                                currentPost.put(groupId, currentGroup.get(GroupListParser.groupIdKey));
                                currentPost.put(groupName, currentGroup.get(GroupListParser.groupNameKey));
                                currentPost.put(screenName, currentGroup.get(GroupListParser.screenNameKey));
                                currentPost.put(isClosed, currentGroup.get(GroupListParser.isClosedKey));
                                currentPost.put(deactivated, currentGroup.get(GroupListParser.deactivatedKey));
                                currentPost.put(isMember, currentGroup.get(GroupListParser.isMemberKey));
                                currentPost.put(type, currentGroup.get(GroupListParser.typeKey));
                                currentPost.put(photo50, currentGroup.get(GroupListParser.photo50Key));
                                currentPost.put(photo100, currentGroup.get(GroupListParser.photo100Key));
                                currentPost.put(photo200, currentGroup.get(GroupListParser.photo200Key));
                            }
                        }
                    }
                }
                // Posts join the result only after their block's profile and group matching
                // finishes, so an exception partway through a block keeps earlier blocks and drops
                // this one.
                if (currentList.size() > 0) posts.addAll(currentList);

            }
        } catch (JSONException e) {
            // The log carries the full input JSON alongside the exception text.
            ErrorLogger.logError(ErrorLogger.tagAlsp, e.toString(), jPosts.toString());
        }
        return posts;
    }
}
