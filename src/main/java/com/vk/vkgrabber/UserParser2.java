/*
 * Converts a JSON array of user objects into a list of string-keyed maps, one per user, so callers
 * can read user fields without touching JSON. parseUsers walks the array and fills fresh local
 * strings from whichever JSON keys are present. It then copies every local into a new HashMap
 * under the class's key constants, nesting the city id and title in a map of their own. The public
 * key strings are exactly the ones WallPostParser reads when it joins profiles to posts. A
 * JSONException stops the walk and is logged with the whole input, and the users already built are
 * still returned.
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
public final class UserParser2 {

    /**
     * Public map keys, each equal to its own field name; these seven are the ones WallPostParser
     * reads from each user map when it copies author and signer details onto posts, so renaming
     * one changes what that join finds.
     */
    public static String
            userId = "userId",
            firstName = "firstName",
            lastName = "lastName",
            userName = "userName",
            deactivated = "deactivated",
            online = "online",
            photo100 = "photo100";

    /**
     * Map keys visible only inside this class; code elsewhere can only read such an entry with the
     * same literal string, for example map.get("bdate") or map.get("domain").
     */
    private static String
            about = "about",
            activities = "activities",
            bdate = "bdate",
            blacklisted = "blacklisted",
            blacklistedByMe = "blacklistedByMe",
            books = "books",
            canPost = "canPost",
            canSeeAllPosts = "canSeeAllPosts",
            canSeeAudio = "canSeeAudio",
            canSendFriendRequest = "canSendFriendRequest",
            canWritePrivateMessage = "canWritePrivateMessage",
            career = "career",
            city = "city",
            cityId = "cityId",
            cityTitle = "cityTitle",
            commonCount = "commonCount",
            connections = "connections",
            contacts = "contacts",
            counters = "counters",
            country = "country",
            cropPhoto = "cropPhoto",
            domain = "domain",
            education = "education",
            exports = "exports",
            followersCount = "followersCount",
            friendStatus = "friendStatus",
            games = "games",
            hasMobile = "hasMobile",
            hasPhoto = "hasPhoto",
            homeTown = "homeTown",
            interests = "interests",
            isFavorite = "isFavorite",
            isFriend = "isFriend",
            isHiddenFromFeed = "isHiddenFromFeed",
            lastSeen = "lastSeen",
            lists = "lists",
            maidenName = "maidenName",
            military = "military",
            movies = "movies",
            music = "music",
            nickname = "nickname",
            occupation = "occupation",
            onlineMobile = "onlineMobile",
            onlineApp = "onlineApp",
            personal = "personal",
            photo50 = "photo50",
            photo200Orig = "photo200Orig",
            photo200 = "photo200",
            photo400Orig = "photo400Orig",
            photoId = "photoId",
            photoMax = "photoMax",
            photoMaxOrig = "photoMaxOrig",
            quotes = "quotes",
            relatives = "relatives",
            relation = "relation",
            screenName = "screenName",
            sex = "sex",
            site = "site",
            status = "status",
            timezone = "timezone",
            tv = "tv",
            universities = "universities",
            verified = "verified",
            wallComments = "wallComments";

    /**
     * Returns a raw ArrayList whose elements are HashMaps, which callers cast back as
     * WallPostParser does; an empty array yields an empty list, and a null array throws
     * NullPointerException at length(), which the JSONException catch does not handle.
     */
    public static ArrayList parseUsers(JSONArray usersArray) {
        // Created before the try so the catch path can still return whatever users were appended
        // before a failure.
        ArrayList users = new ArrayList();
        try {
            for (int i = 0; i < usersArray.length(); i++) {
                // These locals are recreated for each element, so no value carries over from one
                // user to the next. They shadow the static key fields of the same names, which is
                // why the puts below qualify every key as UserParser2.x. Flag-like fields start at
                // "0" and the rest at "", so a user whose JSON lacks a key still gets a defined
                // string.
                String
                        id = "",
                        about = "",
                        activities = "",
                        bdate = "",
                        blacklisted = "",
                        blacklistedByMe = "",
                        books = "",
                        canPost = "0",
                        canSeeAllPosts = "0",
                        canSeeAudio = "0",
                        canSendFriendRequest = "0",
                        canWritePrivateMessage = "0",
                        career = "",
                        cityId = "",
                        cityTitle = "",
                        commonCount = "",
                        connections = "",
                        contacts = "",
                        counters = "",
                        country = "",
                        cropPhoto = "",
                        deactivated = "",
                        domain = "",
                        education = "",
                        exports = "",
                        firstName = "",
                        lastName = "",
                        followersCount = "",
                        friendStatus = "0",
                        games = "",
                        hasMobile = "0",
                        hasPhoto = "0",
                        homeTown = "",
                        interests = "",
                        isFavorite = "0",
                        isFriend = "0",
                        isHiddenFromFeed = "",
                        lastSeen = "",
                        lists = "",
                        maidenName = "",
                        military = "",
                        movies = "",
                        music = "",
                        nickname = "",
                        occupation = "",
                        online = "0",
                        onlineMobile = "0",
                        onlineApp = "0",
                        personal = "",
                        photo50 = "",
                        photo100 = "",
                        photo200Orig = "",
                        photo200 = "",
                        photo400Orig = "",
                        photoId = "",
                        photoMax = "",
                        photoMaxOrig = "",
                        quotes = "",
                        relation = "",
                        relatives = "",
                        screenName = "",
                        sex = "",
                        site = "",
                        status = "",
                        timezone = "",
                        tv = "",
                        universities = "",
                        verified = "",
                        wallComments = "";
                // The city entry is a nested map, built even when the JSON has no "city", in which
                // case both its values stay "".
                HashMap city = new HashMap();
                JSONObject userObj = usersArray.getJSONObject(i);
                // id, first_name and last_name are read without a has() check, so a user lacking
                // any of them throws JSONException, which ends the whole loop: earlier users stay
                // in the list, this one and all later ones are dropped.
                id = userObj.getString("id");
                firstName = userObj.getString("first_name");
                lastName = userObj.getString("last_name");
                // Joins the two name parts with one space, e.g. "Ann" and "Lee" give "Ann Lee"; an
                // empty last name leaves a trailing space, "Ann ".
                String userNameString = firstName + " " + lastName;
                // Optional keys are tested with has() before reading, so an absent key keeps the
                // default set above instead of throwing.
                if(userObj.has("deactivated")) {
                    deactivated = userObj.getString("deactivated");
                }
                if(userObj.has("about")) {

                }
                if(userObj.has("activities")) {

                }
                if(userObj.has("bdate")) {
                    bdate = userObj.getString("bdate");
                }
                if(userObj.has("blacklisted")) {

                }
                if(userObj.has("blacklisted_by_me")) {

                }
                if(userObj.has("books")) {

                }
                if(userObj.has("can_post")) {

                }
                if(userObj.has("can_see_all_posts")) {

                }
                if(userObj.has("can_see_audio")) {

                }
                if(userObj.has("can_send_friend_request")) {

                }
                if(userObj.has("can_write_private_message")) {

                }
                if(userObj.has("career")) {

                }
                // The inner id and title are each optional, so a city carrying only an id leaves
                // the title "".
                if(userObj.has("city")) {
                    // getJSONObject throws when "city" is present but not an object, which aborts
                    // the loop like any other JSONException.
                    JSONObject cityObj = userObj.getJSONObject("city");
                    if(cityObj.has("id")){
                        cityId = cityObj.getString("id");
                    }
                    if(cityObj.has("title")){
                        cityTitle = cityObj.getString("title");
                    }
                }
                // The keys must be the static UserParser2 fields: an unqualified cityId here would
                // be the local holding the parsed value, so a city id of "5" would become its own
                // key.
                city.put(UserParser2.cityId, cityId);
                city.put(UserParser2.cityTitle, cityTitle);
                if(userObj.has("common_count")) {
                    commonCount = userObj.getString("common_count");
                }
                if(userObj.has("connections")) {

                }
                if(userObj.has("contacts")) {

                }
                if(userObj.has("counters")) {

                }
                if(userObj.has("country")) {

                }
                if(userObj.has("crop_photo")) {

                }
                if(userObj.has("domain")) {
                    domain = userObj.getString("domain");
                }
                if(userObj.has("education")) {

                }
                if(userObj.has("exports")) {

                }
                if(userObj.has("followers_count")) {

                }
                if(userObj.has("friend_status")) {

                }
                if(userObj.has("has_mobile")) {

                }
                // Left at "0" when the JSON has no has_photo, so readers always see a flag string.
                if(userObj.has("has_photo")) {
                    hasPhoto = userObj.getString("has_photo");
                }
                if(userObj.has("home_town")) {

                }
                if(userObj.has("interests")) {

                }
                if(userObj.has("is_favorite")) {

                }
                if(userObj.has("is_friend")) {
                    isFriend = userObj.getString("is_friend");
                }
                if(userObj.has("is_hidden_from_feed")) {

                }
                if(userObj.has("last_seen")) {

                }
                if(userObj.has("lists")) {

                }
                if(userObj.has("maiden_name")) {

                }
                if(userObj.has("military")) {

                }
                if(userObj.has("movies")) {

                }
                if(userObj.has("music")) {

                }
                if(userObj.has("nickname")) {
                    nickname = userObj.getString("nickname");
                }
                if(userObj.has("occupation")) {

                }
                // online, online_mobile and online_app default to "0", so a reader sees "0" rather
                // than "" when the JSON omits them.
                if(userObj.has("online")) {
                    online = userObj.getString("online");
                }
                if(userObj.has("online_mobile")) {
                    onlineMobile = userObj.getString("online_mobile");
                }
                if(userObj.has("online_app")) {
                    onlineApp = userObj.getString("online_app");
                }
                if(userObj.has("personal")) {

                }
                if(userObj.has("photo_50")) {
                    photo50 = userObj.getString("photo_50");
                }
                if(userObj.has("photo_100")) {
                    photo100 = userObj.getString("photo_100");
                }
                if(userObj.has("photo_200_orig")) {

                }
                if(userObj.has("photo_200")) {
                    photo200 = userObj.getString("photo_200");
                }
                if(userObj.has("photo_400_orig")) {

                }
                if(userObj.has("photo_id")) {
                    photoId = userObj.getString("photo_id");
                }
                if(userObj.has("photo_max")) {

                }
                if(userObj.has("photo_max_orig")) {

                }
                if(userObj.has("quotes")) {

                }
                if(userObj.has("relatives")) {

                }
                if(userObj.has("relation")) {

                }
                if(userObj.has("schools")) {

                }
                if(userObj.has("screen_name")) {

                }
                if(userObj.has("sex")) {

                }
                if(userObj.has("site")) {

                }
                if(userObj.has("status")) {
                    status = userObj.getString("status");
                }
                if(userObj.has("timezone")) {

                }
                if(userObj.has("tv")) {

                }
                if(userObj.has("universities")) {

                }
                if(userObj.has("verified")) {

                }
                if(userObj.has("wall_comments")) {

                }

                // A fresh map per user; every key constant is put on every pass, so get() on any
                // of them never returns null for a map built here, only a default string or, for
                // city, a map.
                HashMap user = new HashMap();

                // The value from the JSON "id" is the one WallPostParser compares against each
                // post's fromId and signerId.
                user.put(UserParser2.userId, id);
                user.put(UserParser2.firstName, firstName);
                user.put(UserParser2.lastName, lastName);
                // userName has no JSON counterpart; it is the joined display name built above.
                user.put(UserParser2.userName, userNameString);
                user.put(UserParser2.deactivated, deactivated);
                user.put(UserParser2.about, about);
                user.put(UserParser2.activities, activities);
                user.put(UserParser2.bdate, bdate);
                user.put(UserParser2.blacklisted, blacklisted);
                user.put(UserParser2.blacklistedByMe, blacklistedByMe);
                user.put(UserParser2.books, books);
                user.put(UserParser2.canPost, canPost);
                user.put(UserParser2.canSeeAllPosts, canSeeAllPosts);
                user.put(UserParser2.canSeeAudio, canSeeAudio);
                user.put(UserParser2.canSendFriendRequest, canSendFriendRequest);
                user.put(UserParser2.canWritePrivateMessage, canWritePrivateMessage);
                user.put(UserParser2.career, career);
                // The only entry holding a HashMap rather than a String; readers must cast it
                // accordingly.
                user.put(UserParser2.city, city);
                user.put(UserParser2.commonCount, commonCount);
                user.put(UserParser2.connections, connections);
                user.put(UserParser2.contacts, contacts);
                user.put(UserParser2.counters, counters);
                user.put(UserParser2.country, country);
                user.put(UserParser2.cropPhoto, cropPhoto);
                user.put(UserParser2.domain, domain);
                user.put(UserParser2.education, education);
                user.put(UserParser2.exports, exports);
                user.put(UserParser2.followersCount, followersCount);
                user.put(UserParser2.friendStatus, friendStatus);
                user.put(UserParser2.games, games);
                user.put(UserParser2.hasMobile, hasMobile);
                user.put(UserParser2.hasPhoto, hasPhoto);
                user.put(UserParser2.homeTown, homeTown);
                user.put(UserParser2.interests, interests);
                user.put(UserParser2.isFavorite, isFavorite);
                user.put(UserParser2.isFriend, isFriend);
                user.put(UserParser2.isHiddenFromFeed, isHiddenFromFeed);
                user.put(UserParser2.lastSeen, lastSeen);
                user.put(UserParser2.lists, lists);
                user.put(UserParser2.maidenName, maidenName);
                user.put(UserParser2.military, military);
                user.put(UserParser2.movies, movies);
                user.put(UserParser2.music, music);
                user.put(UserParser2.nickname, nickname);
                user.put(UserParser2.occupation, occupation);
                user.put(UserParser2.online, online);
                user.put(UserParser2.onlineMobile, onlineMobile);
                user.put(UserParser2.onlineApp, onlineApp);
                user.put(UserParser2.personal, personal);
                user.put(UserParser2.photo50, photo50);
                user.put(UserParser2.photo100, photo100);
                user.put(UserParser2.photo200Orig, photo200Orig);
                user.put(UserParser2.photo200, photo200);
                user.put(UserParser2.photo400Orig, photo400Orig);
                user.put(UserParser2.photoId, photoId);
                user.put(UserParser2.photoMax, photoMax);
                user.put(UserParser2.photoMaxOrig, photoMaxOrig);
                user.put(UserParser2.quotes, quotes);
                user.put(UserParser2.relation, relation);
                user.put(UserParser2.relatives, relatives);
                user.put(UserParser2.screenName, screenName);
                user.put(UserParser2.sex, sex);
                user.put(UserParser2.site, site);
                user.put(UserParser2.status, status);
                user.put(UserParser2.timezone, timezone);
                user.put(UserParser2.tv, tv);
                user.put(UserParser2.universities, universities);
                user.put(UserParser2.verified, verified);
                user.put(UserParser2.wallComments, wallComments);
                // A user is appended only after every read for it has succeeded, so a failure
                // never leaves a half-filled map in the list.
                users.add(user);
            }
        } catch (org.json.JSONException e) {
            // Logs under the tagAlug tag with the exception text and the full input array; nothing
            // is rethrown, so the caller cannot tell a partial list from a complete one by the
            // return value alone.
            ErrorLogger.logError(ErrorLogger.tagAlug, e.toString(), usersArray.toString());
        }
        // The same list is returned on both the success and the failure path.
        return users;
    }
}
