/*
 * Turns a JSON array of community records into a list of HashMaps, one for each record that parses
 * without error, keyed by the string constants declared below. Each map holds plain string values
 * plus nested collections: a ban-info map, a counters map, a cover map, and lists of contact and
 * link maps. Optional JSON fields fall back to "" or, for flag-like fields, "0", so callers can
 * read any key without null checks. A record that lacks a required field or has a wrongly shaped
 * nested value is logged and left out, while the rest of the array is still parsed.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupListParser {
	/**
	 * Public keys are the constants callers can use to read entries of the returned maps.
	 */
	public static String groupIdKey="groupId";
	public static String groupNameKey="groupName";
	public static String screenNameKey="screenName";
	public static String isClosedKey="isClosed";
	public static String deactivatedKey="deactivated";
	public static String isMemberKey="isMember";
	public static String typeKey="type";
	public static String photo50Key="photo50";
	public static String photo100Key="photo100";
	public static String photo200Key="photo200";
	
	/**
	 * Private keys, mixed with a few public ones such as canSeeAllPostsKey, membersCountKey and
	 * verifiedKey, are also written into every group map or its nested ban, counter, contact,
	 * cover and link maps, but are not exposed as constants.
	 */
	private  static String activityKey="activity";
	private  static String ageLimitsKey="ageLimits";
	private  static String banInfoKey="banInfo";
	private  static String banInfoCommentKey="banInfoComment";
	private  static String banInfoReasonKey="banInfoReason";
	private  static String banInfoEndDateKey="banInfoEndDate";
	private  static String canCreateTopicKey="canCreateTopic";
	private  static String canMessageKey="canMessage";
	private  static String canPostKey="canPost";
	public static String canSeeAllPostsKey="canSeeAllPosts";
	private  static String canUploadDocKey="canUploadDoc";
	private  static String canUploadVideoKey="canUploadVideo";
	private  static String cityKey="city";
	private  static String contactsKey="contacts";
	private  static String contactsUserIdKey="contactsUserId";
	private  static String contactsEmailKey="contactsEmail";
	private  static String contactsPhoneKey="contactsPhone";
	private  static String contactsDescKey="contactsDesc";
	private  static String countersKey="counters";
	private  static String countersPhotosKey="countersPhotos";
	private  static String countersAlbumsKey="countersAlbums";
	private  static String countersAudiosKey="countersAudios";
	private  static String countersVideosKey="countersVideos";
	private  static String countersTopicsKey="countersTopics";
	private  static String countersDocsKey="countersDocs";
	private  static String countryKey="country";
	private  static String coverKey="cover";
	private  static String coverUrlKey="coverUrl";
	private  static String coverHeightKey="coverHeight";
	private  static String coverWidthKey="coverWidth";
	private  static String descriptionKey="description";
	private  static String fixedPostKey="fixedPost";
	private  static String hasPhotoKey="hasPhoto";
	private  static String isFavoriteKey="isFavorite";
	private  static String isHiddenFromFeedKey="isHiddenFromFeed";
	private  static String isMessagesAllowedKey="isMessagesAllowed";
	private  static String linksKey="links";
	private  static String linksIdKey="linksId";
	private  static String linksDescKey="linksDesc";
	private  static String linksUrlKey="linksUrl";
	private  static String linksNameKey="linksName";
	private  static String linksPhoto50Key="linksPhoto50";
	private  static String linksPhoto100Key="linksPhoto100";
	private  static String mainAlbumIdKey="mainAlbumId";
	private  static String mainSectionKey="mainSection";
	private  static String memberStatusKey="memberStatus";
	public static String membersCountKey="membersCount";
	private  static String placeKey="place";
	private  static String siteKey="site";
	private  static String statusKey="status";
	public static String verifiedKey="verified";
	/**
	 * Returns a raw ArrayList whose elements are HashMaps that all share the same key set. Its
	 * size is results.length() minus the records that threw JSONException, and an empty array
	 * yields an empty list. results must not be null, since results.length() is called outside any
	 * try block.
	 */
	public static ArrayList parseGroups(JSONArray results)
    {
		ArrayList groupList = new ArrayList();
        	for(int i=0;i<results.length();i++) {
    	// The try sits inside the loop so one malformed element drops only that element; with the
    	// try outside the loop, parsing would stop at the first failure and every later group
    	// would be lost.
    	try
        {
    				// Per-group defaults: hasPhoto and the is* flags start at "0" and the rest at
    				// "", which is what reaches the map when the JSON key is absent.
    				String	contactsUserId="",contactsEmail="",contactsPhone="",contactsDesc="",
    					countersPhotos="",countersAlbums="",countersAudios="",countersVideos="",countersTopics="",countersDocs="",
    					country="",description="",fixedPost="",hasPhoto="0",isFavorite="0",isHiddenFromFeed="0",isMessagesAllowed="0",
    					mainAlbumId="",mainSection="",memberStatus="",membersCount="",site="",status="",verified="";
    			ArrayList contactsList = new ArrayList();
    			ArrayList linksList =new ArrayList();
    			HashMap banInfo = new HashMap();
    			HashMap counterHash = new HashMap();
    			HashMap coverHash = new HashMap();
    			
    			// getJSONObject throws if the element is not an object, so a non-object entry is
    			// logged and skipped like any other failure.
    			JSONObject groupObj = results.getJSONObject(i);
    			// These eight fields are read without has() checks, so they are required: if any
    			// one is absent, the exception skips the whole group, not only that field.
    			String groupId = groupObj.getString("id");
    			String groupName = groupObj.getString("name");
    			String screenName = groupObj.getString("screen_name");
    			String isClosed = groupObj.getString("is_closed");
    			// Optional fields use has() and fall back to "" for text, or "0" for membership
    			// and permission flags, so every key is always present in the result.
    			String deactivated = groupObj.has("deactivated")?groupObj.getString("deactivated"):"";
    			String isMember = groupObj.has("is_member")?groupObj.getString("is_member"):"0";
    			String type = groupObj.getString("type");
    			String photo50 = groupObj.getString("photo_50");
    			String photo100 = groupObj.getString("photo_100");
    			String photo200 = groupObj.getString("photo_200");
    			String activity = groupObj.has("activity")?groupObj.getString("activity"):"";
    			String ageLimits = groupObj.has("age_limits")?groupObj.getString("age_limits"):"";
    			
    			
    			
    			String banInfoComment = "",banInfoReason = "",banInfoEndDate = "";
    			// banInfo always gets all three keys, each "" when ban_info or that sub-field is
    			// missing. A ban_info value that is not an object throws and drops the group.
    			if(groupObj.has("ban_info")){
    				JSONObject banObj = groupObj.getJSONObject("ban_info");
    				banInfoComment = banObj.has("comment")?banObj.getString("comment"):"";
    				banInfoReason = banObj.has("reason")?banObj.getString("reason"):"";
    				banInfoEndDate = banObj.has("end_date")?banObj.getString("end_date"):"";
    			}
    			banInfo.put(banInfoCommentKey, banInfoComment);
    			banInfo.put(banInfoReasonKey, banInfoReason);
    			banInfo.put(banInfoEndDateKey, banInfoEndDate);
    			String canCreateTopic = groupObj.has("can_create_topic")?groupObj.getString("can_create_topic"):"0";
    			String canMessage = groupObj.has("can_message")?groupObj.getString("can_message"):"0";
    			String canPost = groupObj.has("can_post")?groupObj.getString("can_post"):"0";
    			String canSeeAllPosts = groupObj.has("can_see_all_posts")?groupObj.getString("can_see_all_posts"):"0";
    			String canUploadDoc = groupObj.has("can_upload_doc")?groupObj.getString("can_upload_doc"):"0";
    			String canUploadVideo = groupObj.has("can_upload_video")?groupObj.getString("can_upload_video"):"0";
    			String city = groupObj.has("city")?groupObj.getString("city"):"";
    			
    			// Each contact becomes its own four-key map, appended in array order, with "" for
    			// missing fields. A contacts value that is not an array throws in getJSONArray and
    			// drops the group.
    			if(groupObj.has("contacts")){
    				JSONArray contactArr = groupObj.getJSONArray("contacts");
    				for(int x=0;x<contactArr.length(); x++) {
    					contactsUserId="";contactsEmail="";contactsPhone="";contactsDesc="";
    					HashMap contactsHash = new HashMap();
    					contactsUserId = contactArr.getJSONObject(x).has("user_id")?contactArr.getJSONObject(x).getString("user_id"):"";
    					contactsEmail = contactArr.getJSONObject(x).has("email")?contactArr.getJSONObject(x).getString("email"):"";
    					contactsPhone = contactArr.getJSONObject(x).has("phone")?contactArr.getJSONObject(x).getString("phone"):"";
    					contactsDesc = contactArr.getJSONObject(x).has("desc")?contactArr.getJSONObject(x).getString("desc"):"";
    					contactsHash.put(contactsUserIdKey, contactsUserId);
    					contactsHash.put(contactsEmailKey, contactsEmail);
    					contactsHash.put(contactsPhoneKey, contactsPhone);
    					contactsHash.put(contactsDescKey, contactsDesc);
    					contactsList.add(contactsHash);
    				}
    			}
    			
    			countersPhotos="";countersAlbums="";countersAudios="";countersVideos="";countersTopics="";countersDocs="";
    			// The "[]" comparison keeps an empty-array form of counters away from
    			// getJSONObject, which throws on a non-object value and would otherwise drop the
    			// whole group. In that case the six counters stay "".
    			if(groupObj.has("counters") && !groupObj.getString("counters").equals("[]")){
    				JSONObject countObj = groupObj.getJSONObject("counters");
    				
    				if(countObj.has("photos"))
    					countersPhotos = countObj.getString("photos");
    				
    				if(countObj.has("albums"))
    					countersAlbums = countObj.getString("albums");
    				
    				if(countObj.has("audios"))
    					countersAudios = countObj.getString("audios");
    				if(countObj.has("videos"))
    					countersVideos = countObj.getString("videos");
    				if(countObj.has("topics"))
    					countersTopics = countObj.getString("topics");
    				if(countObj.has("docs"))
    					countersDocs = countObj.getString("docs");
    			}
    				// These puts sit outside the if, so all six counter keys are written even when
    				// counters is absent or empty.
    				counterHash.put(countersPhotosKey, countersPhotos);
    				counterHash.put(countersAlbumsKey, countersAlbums);
    				counterHash.put(countersAudiosKey, countersAudios);
    				counterHash.put(countersVideosKey, countersVideos);
    				counterHash.put(countersTopicsKey, countersTopics);
    				counterHash.put(countersDocsKey, countersDocs);
    			
    			if(groupObj.has("country"))
    				country = groupObj.getString("country");
    			
    			// Without an enabled cover, or when no image carries height or width, these fixed
    			// defaults of height 400 and width 1590 are what callers receive.
    			String coverUrl="",coverHeight="400",coverWidth="1590";
    			// A cover without an enabled key throws here and drops the group, while an enabled
    			// value other than "1" keeps the defaults.
    			if(groupObj.has("cover")){
    				if(groupObj.getJSONObject("cover").getString("enabled").equals("1")){
    					// Example: images [{url:a, height:50, width:200}, {url:b}] yield url b,
    					// height 50 and width 200, because the second image supplies no height or
    					// width.
    					JSONArray coverArr = groupObj.getJSONObject("cover").getJSONArray("images");
    					// values carry over between images, so the last image's present fields win
    					for(int x=0; x<coverArr.length(); x++) {
    						if(coverArr.getJSONObject(x).has("url"))
    							coverUrl=coverArr.getJSONObject(x).getString("url");
    						
    						if(coverArr.getJSONObject(x).has("height"))
    							coverHeight=coverArr.getJSONObject(x).getString("height");
    						
    						if(coverArr.getJSONObject(x).has("width"))
    							coverWidth=coverArr.getJSONObject(x).getString("width");
    					}    
    				}
    			}    				
    			
    			coverHash.put(coverUrlKey, coverUrl);
    			coverHash.put(coverHeightKey, coverHeight);
    			coverHash.put(coverWidthKey, coverWidth);
    			
    			if(groupObj.has("description"))
    				description = groupObj.getString("description");
    			
    			if(groupObj.has("fixed_post"))
    				fixedPost = groupObj.getString("fixed_post");
    			
    			if(groupObj.has("has_photo"))
    				hasPhoto = groupObj.getString("has_photo");
    			
    			if(groupObj.has("is_favorite"))
    				isFavorite = groupObj.getString("is_favorite");			
    			
    			if(groupObj.has("is_hidden_from_feed"))
    				isHiddenFromFeed = groupObj.getString("is_hidden_from_feed");
    			
    			if(groupObj.has("is_messages_allowed"))
    				isMessagesAllowed = groupObj.getString("is_messages_allowed");
    			
    			String linksId="",linksDesc="",linksUrl="",linksName="",linksPhoto50="",linksPhoto100="";
    			// Each link becomes a six-key map, with "" for missing fields, appended in array
    			// order.
    			if(groupObj.has("links")){
    				JSONArray linksArr = groupObj.getJSONArray("links");
    				for(int x=0;x<linksArr.length(); x++){
    					// Link fields are assigned only when present, so this reset is what keeps
    					// a link without, say, url from inheriting the previous link's url.
    					linksId="";linksDesc="";linksUrl="";linksName="";linksPhoto50="";linksPhoto100="";
    					HashMap linksHash = new HashMap();
    					
    					if(linksArr.getJSONObject(x).has("id"))
    						linksId = linksArr.getJSONObject(x).getString("id");
    					
    					if(linksArr.getJSONObject(x).has("desc"))
    						linksDesc = linksArr.getJSONObject(x).getString("desc");
    					
    					if(linksArr.getJSONObject(x).has("url"))
    						linksUrl = linksArr.getJSONObject(x).getString("url");
    					
    					if(linksArr.getJSONObject(x).has("name"))
    						linksName = linksArr.getJSONObject(x).getString("name");
    					
    					if(linksArr.getJSONObject(x).has("photo_50"))
    						linksPhoto50 = linksArr.getJSONObject(x).getString("photo_50");
    					
    					if(linksArr.getJSONObject(x).has("photo_100"))
    						linksPhoto100 = linksArr.getJSONObject(x).getString("photo_100");
    					
    					linksHash.put(linksIdKey, linksId);
    					linksHash.put(linksDescKey, linksDesc);
    					linksHash.put(linksUrlKey, linksUrl);
    					linksHash.put(linksNameKey, linksName);
    					linksHash.put(linksPhoto50Key, linksPhoto50);
    					linksHash.put(linksPhoto100Key, linksPhoto100);
    					
    					linksList.add(linksHash);    					    					
    				}
    			}
    			
    			if(groupObj.has("main_album_id"))
    				mainAlbumId = groupObj.getString("main_album_id");
    			
    			if(groupObj.has("main_section"))
    				mainSection = groupObj.getString("main_section");
    			
    			// the market flag is read but not stored
    			if(groupObj.has("market"))
    			{
    				String marketEnabled="";
    				// A market value that is not an object, or one without an enabled key, throws
    				// here and drops the whole group.
    				marketEnabled = groupObj.getJSONObject("market").getString("enabled").equals("1")?"1":"0";
    			}
    			
    			if(groupObj.has("member_status"))
    				memberStatus = groupObj.getString("member_status");
    			
    			if(groupObj.has("members_count"))
    				membersCount = groupObj.getString("members_count");
    			
    			if(groupObj.has("site"))
    				site = groupObj.getString("site");
    			
    			if(groupObj.has("status"))
    				status = groupObj.getString("status");
    			
    			if(groupObj.has("verified"))
    				verified = groupObj.getString("verified");				   
    			
    			// groupHash is built only after every field has been read, so a failure anywhere
    			// above adds nothing to groupList and no partial map is returned.
    			HashMap groupHash = new HashMap();
    			
    			groupHash.put(groupIdKey, groupId);    			
    			groupHash.put(groupNameKey, groupName);
    			groupHash.put(screenNameKey, screenName);
    			groupHash.put(isClosedKey, isClosed);
    			groupHash.put(deactivatedKey, deactivated);
    			groupHash.put(isMemberKey, isMember);
    			groupHash.put(typeKey, type);
    			groupHash.put(photo50Key, photo50);
    			groupHash.put(photo100Key, photo100);
    			groupHash.put(photo200Key, photo200);
    			
    			groupHash.put(activityKey,activity);
    			groupHash.put(ageLimitsKey, ageLimits);
    			groupHash.put(banInfoKey, banInfo);
    			groupHash.put(canCreateTopicKey, canCreateTopic);
    			groupHash.put(canMessageKey, canMessage);
    			groupHash.put(canPostKey, canPost);
    			groupHash.put(canSeeAllPostsKey, canSeeAllPosts);
    			groupHash.put(canUploadDocKey, canUploadDoc);
    			groupHash.put(canUploadVideoKey, canUploadVideo);
    			groupHash.put(cityKey, city);
    			groupHash.put(contactsKey, contactsList);
    			groupHash.put(countersKey, counterHash);
    			groupHash.put(countryKey, country);
    			groupHash.put(coverKey, coverHash);
    			groupHash.put(descriptionKey, description);
    			groupHash.put(fixedPostKey, fixedPost);
    			groupHash.put(hasPhotoKey, hasPhoto);
    			groupHash.put(isFavoriteKey, isFavorite);
    			groupHash.put(isHiddenFromFeedKey, isHiddenFromFeed);
    			groupHash.put(isMessagesAllowedKey, isMessagesAllowed);
    			groupHash.put(linksKey, linksList);
    			groupHash.put(mainAlbumIdKey, mainAlbumId);
    			groupHash.put(mainSectionKey, mainSection);
    			groupHash.put(memberStatusKey, memberStatus);    			
    			groupHash.put(membersCountKey, membersCount);
    			// place is always the empty string; the JSON is never consulted for it.
    			groupHash.put(placeKey, "");
    			groupHash.put(siteKey, site);
    			groupHash.put(statusKey, status);    			
    			groupHash.put(verifiedKey, verified);
    			groupList.add(groupHash);
        }catch(JSONException e){
        	// The log carries the exception text and the whole input array, not just the failing
        	// element, and the loop then moves on to the next index.
        	ErrorLogger.logError(ErrorLogger.tagAlggbi, e.toString(), results.toString());
        }
    		}        	
    	return groupList;

    }
}
