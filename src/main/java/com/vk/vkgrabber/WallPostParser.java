/*
 * Turns a JSON array of wall responses into a map from owner id, with any minus sign removed, to a
 * list of post maps. For each response element it reads every entry of "items" into a string-keyed
 * HashMap, with nested maps for comments, likes, reposts, views and attachments. When the element
 * also carries "profiles" or "groups", these are parsed by UserParser2 or GroupListParser and
 * author, signer and group details are copied into the matching posts. The static strings are the
 * post map keys. A JSONException ends parsing, is logged with the whole input, and the entries
 * stored so far are returned.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class is used without an instance.
 */
public final class WallPostParser {
    /**
     * Public post-map keys. userId, userPhoto100, groupId, groupName, photo100 and signerName are
     * only written by the profile and group joins below, so a post with no matching profile or
     * group has no such entry and get() returns null for it.
     */
    public static String
            dateFormat = "dateFormat",
            userId = "userId",
            userPhoto100 = "userPhoto100",
            groupId = "groupId",
            groupName = "groupName",
            photo100 = "photo100",
            signerId = "signerId",
            signerName = "signerName",
            copyHistory = "copyHistory",
            isPinned = "isPinned",

    postId = "postId",
            ownerId = "ownerId",
            fromId = "fromId",
            date = "date",
            text = "text",
            comments = "comments",
            commentsCount = "commentsCount",
            commentsCanPost = "commentsCanPost",
            likes = "likes",
            likesCount = "likesCount",
            likesUserLikes = "likesUserLikes",
            reposts = "reposts",
            repostsCount = "repostsCount",
            repostsUserResposted = "repostsUserResposted",
            views = "views",
            viewsCount = "viewsCount",
            postType = "postType",
            post = "post",
            postpone = "postpone",
            attachments = "attachments";
    /**
     * Keys readable only inside this class. photo200, photo50, firstName, lastName, userName,
     * online, deactivated, screenName, isClosed, type, isMember and signerOnline are likewise
     * written only by the joins; deactivated can be written by both, and the later group step
     * overwrites the profile value.
     */
    private static String
            replyOwnerId = "replyOwnerId",
            replyPostId = "replyPostId",
            friendsOnly = "friendsOnly",
            commentsGroupsCanPost = "commentsGroupsCanPost",
            likesCanLike = "likesCanLike",
            likesCanPublish = "likesCanPublish",
            postSource = "postSource",
            geo = "geo",
            signerOnline = "signerOnline",
            canPin = "canPin",
            canDelete = "canDelete",
            canEdit = "canEdit",
            markedAsAds = "markedAsAds",
            photo200 = "photo200",
            photo50 = "photo50",
            firstName = "firstName",
            lastName = "lastName",
            userName = "userName",
            online = "online",
            deactivated = "deactivated",
            screenName = "screenName",
            isClosed = "isClosed",
            type = "type",
            isMember = "isMember";

    /**
     * Returns a raw HashMap from stripped owner-id strings to raw ArrayLists of HashMap posts. An
     * element whose items array is empty adds nothing, and when two elements resolve to the same
     * owner the later list replaces the earlier one.
     */
    public static HashMap parseWallPosts(JSONArray wallPostsArray) {
        // Created before the try so the catch path still returns the owners stored before a
        // failure.
        HashMap data = new HashMap();
        try {
            for (int i = 0; i < wallPostsArray.length(); i++) {
                // Kept for the profiles and groups lookups that run after this element's post
                // loop.
                JSONObject wallElement = wallPostsArray.getJSONObject(i);

                // Reads the same element as wallElement. A missing "items" array throws and ends
                // parsing for all remaining elements.
                JSONArray postsArray = wallPostsArray.getJSONObject(i).getJSONArray("items");
                // Collects this element's posts; they reach data only at the end of the element,
                // so an exception midway discards all of them.
                ArrayList posts = new ArrayList();

                for (int j = 0; j < postsArray.length(); j++) {

                    // Recreated for each post and shadowing the static key fields of the same
                    // names, which is why every put below qualifies the key as WallPostParser.x.
                    // copyHistory starts at "0" and becomes "1" only when the post has a
                    // copy_history; the others default to "".
                    String
                            postId = "",
                            dateFormat = "",
                            ownerId = "",
                            fromId = "",
                            date = "",
                            text = "",
                            replyOwnerId = "",
                            replyPostId  = "",
                            friendsOnly  = "",
                            postType = "",
                            signerId  = "",
                            copyHistory = "0",
                            canPin  = "",
                            canDelete  = "",
                            canEdit = "",
                            isPinned = "",
                            markedAsAds = "";

                    // New maps per post, so no two posts share a nested map; each one is stored on
                    // the post even when the JSON lacks that section.
                    HashMap
                     comments = new HashMap(),
                     likes = new HashMap(),
                     reposts = new HashMap(),
                     views = new HashMap(),
                     postSource = new HashMap(),
                     attachments = new HashMap(),
                     geo = new HashMap();

                    JSONObject wallPostObj = postsArray.getJSONObject(j);

                    // date is read without a has() check, so a post missing it throws
                    // JSONException and stops all parsing. Long.valueOf throws
                    // NumberFormatException for non-numeric text, which is not a JSONException, so
                    // it escapes the catch and reaches the caller.
                    String dateValue = wallPostObj.getString("date");
                    long timestamp = Long.valueOf(dateValue);
                    // dateFormat holds whatever a.a.a returns for this timestamp; the raw text is
                    // kept separately under the date key below.
                    dateFormat = android.support.a.a.a(timestamp);

                    if(wallPostObj.has("id")) {
                        postId = wallPostObj.getString("id");
                    }
                    if(wallPostObj.has("owner_id")) {
                        ownerId = wallPostObj.getString("owner_id");
                    }
                    if(wallPostObj.has("from_id")) {
                        fromId = wallPostObj.getString("from_id");
                    }
                    // Always true here, since the read above already required "date"; this stores
                    // the unformatted text alongside dateFormat.
                    if(wallPostObj.has("date")) {
                        date = wallPostObj.getString("date");
                    }
                    if(wallPostObj.has("text")) {
                        text = wallPostObj.getString("text");
                    }
                    if(wallPostObj.has("reply_owner_id")) {
                        replyOwnerId = wallPostObj.getString("reply_owner_id");
                    }
                    if(wallPostObj.has("reply_post_id")) {
                        replyPostId = wallPostObj.getString("reply_post_id");
                    }
                    if(wallPostObj.has("friends_only")) {
                        friendsOnly = wallPostObj.getString("friends_only");
                    }
                    // Defaults of "0" mean the comments map always carries all three keys, whether
                    // "comments" is absent or lists only some of them; likes, reposts and views
                    // below follow the same pattern.
                    String commentsCount = "0";
                    String commentsCanPost = "0";
                    String commentsGroupsCanPost = "0";
                    if(wallPostObj.has("comments")) {
                        // getJSONObject throws when "comments" is present but not an object,
                        // aborting the parse like any other JSONException.
                        JSONObject commentsObj = wallPostObj.getJSONObject("comments");
                        if (commentsObj.has("count")) {
                            commentsCount = commentsObj.getString("count");
                        }
                        if (commentsObj.has("can_post")) {
                            commentsCanPost = commentsObj.getString("can_post");
                        }
                        if (commentsObj.has("groups_can_post")) {
                            commentsGroupsCanPost = commentsObj.getString("groups_can_post");
                        }
                    }
                    comments.put(WallPostParser.commentsCount, commentsCount);
                    comments.put(WallPostParser.commentsCanPost, commentsCanPost);
                    comments.put(WallPostParser.commentsGroupsCanPost, commentsGroupsCanPost);

                    // All four likes keys are put even when "likes" is missing, each then holding
                    // "0".
                    String likesCount = "0";
                    String likesUserLikes = "0";
                    String likesCanLike = "0";
                    String likesCanPublish = "0";
                    if(wallPostObj.has("likes")) {
                        JSONObject likesObj = wallPostObj.getJSONObject("likes");
                        if (likesObj.has("count")) {
                            likesCount = likesObj.getString("count");
                        }
                        if (likesObj.has("user_likes")) {
                            likesUserLikes = likesObj.getString("user_likes");
                        }
                        if (likesObj.has("can_like")) {
                            likesCanLike = likesObj.getString("can_like");
                        }
                        if (likesObj.has("can_publish")) {
                            likesCanPublish = likesObj.getString("can_publish");
                        }
                    }
                    likes.put(WallPostParser.likesCount, likesCount);
                    likes.put(WallPostParser.likesUserLikes, likesUserLikes);
                    likes.put(WallPostParser.likesCanLike, likesCanLike);
                    likes.put(WallPostParser.likesCanPublish, likesCanPublish);
                    // Two reposts keys, both "0" unless the nested object supplies them.
                    String repostsCount = "0";
                    String repostsUserResposted = "0";
                    if(wallPostObj.has("reposts")) {
                        JSONObject repostsObj = wallPostObj.getJSONObject("reposts");
                        if (repostsObj.has("count")) {
                            repostsCount = repostsObj.getString("count");
                        }
                        if (repostsObj.has("user_reposted")) {
                            repostsUserResposted = repostsObj.getString("user_reposted");
                        }
                    }
                    reposts.put(WallPostParser.repostsCount, repostsCount);
                    reposts.put(WallPostParser.repostsUserResposted, repostsUserResposted);
                    // Only the view count is taken from the views object.
                    String viewsCount = "0";
                    if(wallPostObj.has("views")) {
                        JSONObject viewsObj = wallPostObj.getJSONObject("views");
                        if (viewsObj.has("count")) {
                            viewsCount = viewsObj.getString("count");
                        }
                    }
                    views.put(WallPostParser.viewsCount, viewsCount);

                    if(wallPostObj.has("post_type")) {
                        postType = wallPostObj.getString("post_type");
                    }
                    if(wallPostObj.has("post_source")) {

                    }
                    // The default empty map is replaced only when the key exists; owner_id must be
                    // read first because its stripped value is passed along, and when owner_id is
                    // absent that value is "".
                    if(wallPostObj.has("attachments")) {
                        // Group owner ids are negative; attachments use the id without the sign
                        attachments = AttachmentParser.parseAttachments(wallPostObj.getJSONArray("attachments"), ownerId.replaceAll("-",""));
                    }
                    if(wallPostObj.has("geo")) {

                    }
                    if(wallPostObj.has("signer_id")) {
                        signerId = wallPostObj.getString("signer_id");
                    }
                    // Only presence is recorded as "1"; the contents of copy_history are not
                    // parsed here.
                    if(wallPostObj.has("copy_history")) {
                        copyHistory = "1";
                    }
                    if(wallPostObj.has("can_pin")) {
                        canPin = wallPostObj.getString("can_pin");
                    }
                    if(wallPostObj.has("can_delete")) {
                        canDelete = wallPostObj.getString("can_delete");
                    }
                    if(wallPostObj.has("can_edit")) {
                        canEdit = wallPostObj.getString("can_edit");
                    }
                    if(wallPostObj.has("is_pinned")) {
                        isPinned = wallPostObj.getString("is_pinned");
                    }
                    if(wallPostObj.has("marked_as_ads")) {
                        markedAsAds = wallPostObj.getString("marked_as_ads");
                    }

                    // Every key below is put once per post, so these entries are always present,
                    // unlike the keys added by the joins.
                    HashMap wallPost = new HashMap();

                    wallPost.put(WallPostParser.dateFormat, dateFormat);
                    wallPost.put(WallPostParser.postId, postId);
                    wallPost.put(WallPostParser.ownerId, ownerId);
                    wallPost.put(WallPostParser.fromId, fromId);
                    wallPost.put(WallPostParser.date, date);
                    wallPost.put(WallPostParser.text, text);
                    wallPost.put(WallPostParser.replyOwnerId, replyOwnerId);
                    wallPost.put(WallPostParser.replyPostId, replyPostId);
                    wallPost.put(WallPostParser.friendsOnly, friendsOnly);
                    wallPost.put(WallPostParser.comments, comments);
                    wallPost.put(WallPostParser.likes, likes);
                    wallPost.put(WallPostParser.reposts, reposts);
                    wallPost.put(WallPostParser.views, views);
                    wallPost.put(WallPostParser.postType, postType);
                    wallPost.put(WallPostParser.postSource, postSource);
                    wallPost.put(WallPostParser.attachments, attachments);
                    wallPost.put(WallPostParser.geo, geo);
                    wallPost.put(WallPostParser.signerId, signerId);
                    wallPost.put(WallPostParser.copyHistory, copyHistory);
                    wallPost.put(WallPostParser.canPin, canPin);
                    wallPost.put(WallPostParser.canDelete, canDelete);
                    wallPost.put(WallPostParser.canEdit, canEdit);
                    wallPost.put(WallPostParser.isPinned, isPinned);
                    wallPost.put(WallPostParser.markedAsAds, markedAsAds);

                    posts.add(wallPost);
                }
                // Each post is compared with every profile. A profile whose userId equals the
                // post's fromId, e.g. both "42", copies the author name, online flag, photo and
                // deactivated onto the post. A post whose fromId matches no profile gets none of
                // these keys.
                if (wallElement.has("profiles")){
                    JSONArray profilesArray = wallElement.getJSONArray("profiles");
                    ArrayList profiles = UserParser2.parseUsers(profilesArray);

                    for(int k = 0; k < posts.size(); k++){
                        HashMap post = (HashMap) posts.get(k);
                        for(int l = 0; l < profiles.size(); l++){
                            HashMap profile = (HashMap) profiles.get(l);
                            // Both sides are strings from getString, so matching is exact text
                            // equality; post.get(fromId) is never null because fromId is put on
                            // every post.
                            if(post.get(WallPostParser.fromId).equals(profile.get(UserParser2.userId))) {
                                post.put(WallPostParser.userId, profile.get(UserParser2.userId));
                                post.put(WallPostParser.firstName, profile.get(UserParser2.firstName));
                                post.put(WallPostParser.lastName, profile.get(UserParser2.lastName));
                                post.put(WallPostParser.userName, profile.get(UserParser2.userName));
                                post.put(WallPostParser.online, profile.get(UserParser2.online));
                                post.put(WallPostParser.userPhoto100, profile.get(UserParser2.photo100));
                                post.put(WallPostParser.deactivated, profile.get(UserParser2.deactivated));
                            }
                            // signerId always holds a String, "" when absent, so the empty check
                            // skips the signer lookup for unsigned posts.
                            if(!((String)post.get(WallPostParser.signerId)).isEmpty()) {
                                if (post.get(WallPostParser.signerId).equals(profile.get(UserParser2.userId))) {
                                    post.put(WallPostParser.signerName, profile.get(UserParser2.userName));
                                    post.put(WallPostParser.signerOnline, profile.get(UserParser2.online));
                                }
                            }
                        }
                    }
                }
                // Runs after the profile join, so for a post matched by both, the group's
                // deactivated value overwrites the profile's.
                if (wallElement.has("groups")) {
                JSONArray groupsArray = wallElement.getJSONArray("groups");
                ArrayList groups = GroupListParser.parseGroups(groupsArray);

                    for(int k = 0; k < posts.size(); k++) {
                        HashMap post = (HashMap) posts.get(k);
                        for (int l = 0; l < groups.size(); l++) {
                            HashMap group = (HashMap) groups.get(l);

                            // The owner id loses its minus sign before comparison, e.g. "-77"
                            // becomes "77" and matches a group whose id entry equals the String
                            // "77".
                            if(((String) post.get(WallPostParser.ownerId)).replaceAll("-","").equals(
                                    group.get(GroupListParser.groupIdKey))) {

                                post.put(WallPostParser.groupId, group.get(GroupListParser.groupIdKey));
                                post.put(WallPostParser.groupName, group.get(GroupListParser.groupNameKey));
                                post.put(WallPostParser.screenName, group.get(GroupListParser.screenNameKey));
                                post.put(WallPostParser.isClosed, group.get(GroupListParser.isClosedKey));
                                post.put(WallPostParser.deactivated, group.get(GroupListParser.deactivatedKey));
                                post.put(WallPostParser.isMember, group.get(GroupListParser.isMemberKey));
                                post.put(WallPostParser.type, group.get(GroupListParser.typeKey));
                                post.put(WallPostParser.photo50, group.get(GroupListParser.photo50Key));
                                post.put(WallPostParser.photo100, group.get(GroupListParser.photo100Key));
                                post.put(WallPostParser.photo200, group.get(GroupListParser.photo200Key));
                            }

                        }
                    }
                 }
                // The map key comes from the first post's owner id with "-" removed, e.g. "-77"
                // files the whole list under "77"; the size check keeps get(0) off an empty list.
                if(posts.size()>0) {
                    data.put(((String) ((HashMap)posts.get(0)).get(WallPostParser.ownerId)).replaceAll("-",""), posts);
                }
            }
        } catch (org.json.JSONException e) {
            // Logs under the tagAlwg tag with the exception text and the full input; elements
            // finished before the failure remain in data, and nothing is rethrown.
            ErrorLogger.logError(ErrorLogger.tagAlwg, e.toString(), wallPostsArray.toString());
        }
        // The same map is returned on both the success and the failure path.
        return data;
    }
}
