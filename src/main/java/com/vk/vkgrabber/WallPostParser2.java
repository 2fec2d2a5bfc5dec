/*
 * Turns a wall response object into a list with one HashMap per post, then enriches each map with
 * author, signer and owning-group data from the response's profiles and groups arrays. Scalar
 * fields are copied as strings and default to empty. The nested comments, likes, reposts and views
 * objects each become a small map holding only the sub-keys present. Attachments go through
 * AttachmentParser with the owner id stripped of its minus sign. The profiles pass is keyed on
 * from_id and signer_id, and the groups pass on owner_id. A JSONException is logged and whatever
 * was built is returned.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WallPostParser2 
{
	private static String postSourceKey = "postSource";
	private static String geoKey = "geo";
	private static String signerIdKey = "signerId";
	private static String signerNameKey = "signerName";
	private static String signerOnlineKey = "signerOnline";
	private static String copyHistoryKey = "copyHistory";
	private static String canPinKey = "canPin";
	private static String canDeleteKey = "canDelete";
	private static String canEditKey = "canEdit";
	private static String isPinnedKey = "isPinned";
	private static String markedAsAdsKey = "markedAsAds";
	private static String userIdKey = "userId";
	private static String firstNameKey = "firstName";
	private static String lastNameKey = "lastName";
	private static String userNameKey = "userName";
	private static String onlineKey = "online";
	private static String userPhoto100Key = "userPhoto100";
	private static String deactivatedKey = "deactivated";
	private static String groupNameKey = "groupName";
	private static String screenNameKey = "screenName";
	private static String isClosedKey = "isClosed";
	private static String isMemberKey = "isMember";
	private static String typeKey = "type";
	private static String photo50Key = "photo50";
	private static String photo100Key = "photo100";
	private static String photo200Key = "photo200";
	
	/**
	 * Only these four keys are public, but every private key is also written into the maps handed
	 * to callers.
	 */
	public static String postIdKey = "postId";
	public static String textKey = "text";
	public static String attachmentsKey = "attachments";
	public static String groupIdKey = "groupId";
	private static String ownerIdKey = "ownerId";
	private static String fromIdKey = "fromId";
	private static String dateKey = "date";
	private static String dateFormatKey = "dateFormat";
	private static String replyOwnerIdKey = "replyOwnerId";	
	private static String replyPostIdKey = "replyPostId";  	
	private static String friendsOnlyKey = "friendsOnly";	
	private static String commentsKey = "comments";	
	private static String commentsCountKey = "commentsCount";	
	private static String commentsCanPostKey = "commentsCanPost";	
	private static String commentsGroupsCanPostKey = "commentsGroupsCanPost";  	
	private static String likesKey = "likes";	
	private static String likesCountKey = "likesCount";
	private static String likesUserLikesKey = "likesUserLikes";
	private static String likesCanLikeKey = "likesCanLike";
	private static String likesCanPublishKey = "likesCanPublish";	
	private static String repostsKey = "reposts";
	private static String repostsCountKey = "repostsCount";
	private static String repostsUserRepostedKey = "repostsUserResposted";	
	private static String viewsKey = "views";
	private static String viewsCountKey = "viewsCount";
	private static String postTypeKey = "postType";
	
	/**
	 * Returns an empty list if items is absent. A failure while reading post n keeps posts 0 to
	 * n-1, but both enrichment passes are skipped.
	 */
	public static ArrayList parsePosts(JSONObject response){
		ArrayList parsedData = new ArrayList();		
				
		try{
			JSONArray wallPostsArray = response.getJSONArray("items");
			for(int i=0; i < wallPostsArray.length(); i++){	
				
				// These five flags stay empty when the field is absent, unlike copyHistory, which
				// is always "1" or "0".
				String canPin = "";
				String canDelete = "";
				String canEdit = "";
				String isPinned = "";
				String markedAsAds = "";
				
				// New maps are made for each post, so no nested map is shared between two posts.
				HashMap comments = new HashMap();
				HashMap likes = new HashMap();
				HashMap reposts = new HashMap();					
				HashMap views = new HashMap();
				HashMap postSource = new HashMap();
				HashMap attachments = new HashMap();
				HashMap geo = new HashMap();
				
				JSONObject wallPost = wallPostsArray.getJSONObject(i);
				
				// The date is required: getString throws JSONException when it is missing, which
				// ends the parse at this post.
				long timeStamp = Long.valueOf(wallPost.getString("date")).longValue();		     	
			    String dateFormat = android.support.a.a.a(timeStamp);		    
			    // Each ternary stores an empty string for an absent field, so every post map
			    // carries all of these keys.
			    String postId = wallPost.has("id") ? wallPost.getString("id") : ""; 
			    String ownerId = wallPost.has("owner_id") ? wallPost.getString("owner_id") : ""; 
			    String fromId = wallPost.has("from_id") ? wallPost.getString("from_id") : ""; 
			    String date = wallPost.has("date") ? wallPost.getString("date") : ""; 
			    String text = wallPost.has("text") ? wallPost.getString("text") : ""; 
			    String replyOwnerId = wallPost.has("reply_owner_id") ? wallPost.getString("reply_owner_id") : ""; 
			    String replyPostId = wallPost.has("reply_post_id") ? wallPost.getString("reply_post_id") : "";  	
			    String friendsOnly = wallPost.has("friends_only") ? wallPost.getString("friends_only") : "";  	
			   
			    // A sub-map holds only the sub-keys that were present. A consumer must therefore
			    // expect, for example, an empty comments map when the post has no comments object.
			    if(wallPost.has("comments")){
			    	JSONObject wallPostComments = wallPost.getJSONObject("comments");
			    	
			    	if(wallPostComments.has("count"))
			    		comments.put(commentsCountKey, wallPostComments.getString("count"));
			    	
			    	if(wallPostComments.has("can_post"))
			    		comments.put(commentsCanPostKey, wallPostComments.getString("can_post"));
			    	
			    	if(wallPostComments.has("groups_can_post"))
			    		comments.put(commentsGroupsCanPostKey, wallPostComments.getString("groups_can_post"));
			    }
			    
			    if(wallPost.has("likes")){
			    	JSONObject wallPostLikes = wallPost.getJSONObject("likes");
			    	
			    	if(wallPostLikes.has("count"))
			    		likes.put(likesCountKey, wallPostLikes.getString("count"));
			    	
			    	if(wallPostLikes.has("user_likes"))
			    		likes.put(likesUserLikesKey, wallPostLikes.getString("user_likes"));
			    	
			    	if(wallPostLikes.has("can_like"))
			    		likes.put(likesCanLikeKey, wallPostLikes.getString("can_like"));	 
			    	
			    	if(wallPostLikes.has("can_publish"))
			    		likes.put(likesCanPublishKey, wallPostLikes.getString("can_publish"));
			    }
			    
			    if(wallPost.has("reposts")){
			    	JSONObject wallPostReposts = wallPost.getJSONObject("reposts");
			    	
			    	if(wallPostReposts.has("count"))
			    		reposts.put(repostsCountKey, wallPostReposts.getString("count"));
			    	
			    	if(wallPostReposts.has("user_reposted"))
			    		reposts.put(repostsUserRepostedKey, wallPostReposts.getString("user_reposted"));
			    }
			    
			    if(wallPost.has("views")){
			    	JSONObject wallPostViews = wallPost.getJSONObject("views");
			    	
			    	if(wallPostViews.has("count"))
			    		views.put(viewsCountKey, wallPostViews.getString("count"));
			    }	 
			    
			    String postType = wallPost.has("post_type") ? wallPost.getString("post_type") : "";	
			    
			    if(wallPost.has("post_source")){
			    	// post source is not parsed
			    }	    
			    
			    if(wallPost.has("attachments")){
			    	// The owner id goes in with its minus removed, so owner_id "-42" is passed as
			    	// "42".
			    	attachments = AttachmentParser.parseAttachments(wallPost.getJSONArray("attachments"), ownerId.replaceAll("-", ""));
			    }
			    
			    if(wallPost.has("geo")){
			    	// geo is not parsed
			    }	    
			    
			    String signerId = wallPost.has("signer_id") ? wallPost.getString("signer_id") : ""; 
			    // Only presence is recorded: any copy_history value, even an empty array, yields
			    // "1".
			    String copyHistory = wallPost.has("copy_history") ? "1" : "0";
			    	
			    if(wallPost.has("can_pin"))
			    	canPin = wallPost.getString("can_pin");	    
			    if(wallPost.has("can_delete"))
			    	canDelete = wallPost.getString("can_delete");	    
			    if(wallPost.has("can_edit"))
			    	canEdit = wallPost.getString("can_edit");	       
			    if(wallPost.has("is_pinned"))
			    	isPinned = wallPost.getString("is_pinned");	    
			    if(wallPost.has("marked_as_ads"))
			    	markedAsAds = wallPost.getString("marked_as_ads");	    
			    
			    HashMap wallPostsMap = new HashMap();
		    
				wallPostsMap.put(dateFormatKey, dateFormat);
				wallPostsMap.put(postIdKey, postId);
				wallPostsMap.put(ownerIdKey, ownerId);
				wallPostsMap.put(fromIdKey, fromId);
				wallPostsMap.put(dateKey, date);
				wallPostsMap.put(textKey, text);
				wallPostsMap.put(replyOwnerIdKey, replyOwnerId);
				wallPostsMap.put(replyPostIdKey, replyPostId);
				wallPostsMap.put(friendsOnlyKey, friendsOnly);
				wallPostsMap.put(commentsKey, comments);
				wallPostsMap.put(likesKey, likes);
				wallPostsMap.put(repostsKey, reposts);
				wallPostsMap.put(viewsKey, views);
				wallPostsMap.put(postTypeKey, postType);
				// Each post map always gets an empty map under postSource and under geo.
				wallPostsMap.put(postSourceKey, postSource);
				wallPostsMap.put(attachmentsKey, attachments);	
				wallPostsMap.put(geoKey, geo);
				wallPostsMap.put(signerIdKey, signerId);
				wallPostsMap.put(copyHistoryKey, copyHistory);
				wallPostsMap.put(canPinKey, canPin);
				wallPostsMap.put(canDeleteKey, canDelete);
				wallPostsMap.put(canEditKey, canEdit);
				wallPostsMap.put(isPinnedKey, isPinned);
				wallPostsMap.put(markedAsAdsKey, markedAsAds);
							
				parsedData.add(wallPostsMap);
			}
			// For each post, every profile is checked twice. A from_id match fills the author
			// fields, and a signer_id match fills the signer name and online status, so one
			// profile can fill both.
			if(response.has("profiles")){
				ArrayList users = UserParser2.parseUsers(response.getJSONArray("profiles"));
				
				for(int i = 0; i < parsedData.size(); i++){
					HashMap feedItemsMap = (HashMap)parsedData.get(i); 
						
					for(int j = 0; j < users.size(); j++){
						HashMap usersMap = (HashMap)users.get(j);
							
						if(feedItemsMap.get(fromIdKey).equals(usersMap.get(UserParser2.userId))){
							feedItemsMap.put(userIdKey, usersMap.get(UserParser2.userId));
							feedItemsMap.put(firstNameKey, usersMap.get(UserParser2.firstName));
							feedItemsMap.put(lastNameKey, usersMap.get(UserParser2.lastName));
							feedItemsMap.put(userNameKey, usersMap.get(UserParser2.userName));
							feedItemsMap.put(onlineKey, usersMap.get(UserParser2.online));
							feedItemsMap.put(userPhoto100Key, usersMap.get(UserParser2.photo100));	
							feedItemsMap.put(deactivatedKey, usersMap.get(UserParser2.deactivated));	
						}
							
						// The isEmpty check keeps posts without a signer from matching. The cast
						// holds because signerId is always put as a String when the map is built.
						if(!((String)feedItemsMap.get(signerIdKey)).isEmpty() && feedItemsMap.get(signerIdKey).equals(usersMap.get(UserParser2.userId))){									
							feedItemsMap.put(signerNameKey, usersMap.get(UserParser2.userName));
							feedItemsMap.put(signerOnlineKey, usersMap.get(UserParser2.online));
						}								
					}
				}
			}
			// Groups are matched on owner_id rather than from_id, so this data describes the
			// wall's owner: "-42" with its minus removed matches group "42". When both passes
			// match a post, the group's deactivated value replaces the author's.
			if(response.has("groups")){
				ArrayList groups = GroupListParser.parseGroups(response.getJSONArray("groups"));
				
				for(int i = 0; i < parsedData.size(); i++){
					HashMap feedItemsMap = (HashMap)parsedData.get(i);
						
					for(int j = 0; j < groups.size(); j++){
						HashMap groupsMap = (HashMap)groups.get(j);
							
						if(((String)feedItemsMap.get(ownerIdKey)).replaceAll("-", "").equals(groupsMap.get(GroupListParser.groupIdKey))){
							feedItemsMap.put(groupIdKey, groupsMap.get(GroupListParser.groupIdKey));
							feedItemsMap.put(groupNameKey, groupsMap.get(GroupListParser.groupNameKey));
							feedItemsMap.put(screenNameKey, groupsMap.get(GroupListParser.screenNameKey));
							feedItemsMap.put(isClosedKey, groupsMap.get(GroupListParser.isClosedKey));	
							feedItemsMap.put(deactivatedKey, groupsMap.get(GroupListParser.deactivatedKey));	
							feedItemsMap.put(isMemberKey, groupsMap.get(GroupListParser.isMemberKey));	
							feedItemsMap.put(typeKey, groupsMap.get(GroupListParser.typeKey));	
							feedItemsMap.put(photo50Key, groupsMap.get(GroupListParser.photo50Key));	
							feedItemsMap.put(photo100Key, groupsMap.get(GroupListParser.photo100Key));	
							feedItemsMap.put(photo200Key, groupsMap.get(GroupListParser.photo200Key));								
						}
							
					}
				}					
			}
		}
		catch(JSONException e){
			// Logs with its own tag and the whole response, then returns the partial list.
			ErrorLogger.logError(ErrorLogger.tagAlwgbi, e.toString(), response.toString());
		}
		
		return parsedData;
	}
}
