/*
 * Turns a comments response object into a list with one HashMap per comment, using the key strings
 * declared below. Each item's fields are copied as strings, its Unix timestamp becomes a display
 * label, and its attachments go through AttachmentParser. After all items are built, two optional
 * passes enrich them. The first matches a comment's author id to a user record from UserParser2.
 * The second matches the author id, with minus signs removed, to a group record from
 * GroupListParser. A JSONException is logged, and the list built so far is returned.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommentParser 
{	
	/**
	 * Callers read each comment map through these public keys; the private keys below are written
	 * into the same maps but are not exposed as constants.
	 */
	public static String commentIdKey = "commentId";
	public static String fromIdKey = "fromId";
	public static String dateFormatKey = "dateFormat";
	public static String textKey = "text";
	public static String commentNameKey = "commentName";
	public static String photo100Key = "photo100";
	public static String onlineKey = "online";
	
	private static String countKey = "count";	
	private static String dateKey = "date";
	private static String attachmentsKey = "attachments";
	private static String userIdKey = "userId";
	private static String firstNameKey = "firstName";
	private static String lastNameKey = "lastName";
	private static String deactivatedKey = "deactivated";
	private static String groupIdKey = "groupId";
	private static String screenNameKey = "screenName";
	private static String isClosedKey = "isClosed";
	private static String isMemberKey = "isMember";
	private static String typeKey = "type";
	
	/**
	 * Returns an empty list when count or items cannot be read, since the exception comes before
	 * any item is added. A failure on item n keeps items 0 to n-1, but none of them get profile or
	 * group data.
	 */
	public static ArrayList parseComments(JSONObject response){
		ArrayList parsedData = new ArrayList();
				
		try{		
			// The total count is copied into every comment map, so a caller can read it from any
			// element.
			String count = response.getString("count"); 

			JSONArray commentsAray = response.getJSONArray("items");

			// One Calendar serves every item; setTimeInMillis below resets it for each comment.
			Calendar calendar = Calendar.getInstance();

			for(int i=0; i < commentsAray.length(); i++){			
				
				String commentId = "";
				String fromId = "";
				String date = "";
				String text = "";
				HashMap attachments = new HashMap();
				
				JSONObject comment = commentsAray.getJSONObject(i);
				
				// The API date is in seconds, hence the multiply by 1000. The date is required:
				// getString throws JSONException when it is absent, which ends the loop at this
				// item.
				long timeStamp = Long.valueOf(comment.getString("date"));
		     	calendar.setTimeInMillis(timeStamp * 1000);
				// The hour is not zero-padded but the minutes are, so 9:05 comes out as "9:05" and
				// 14:30 as "14:30".
				String time = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + new SimpleDateFormat("mm").format(calendar.getTime());
				
				String dateFormat = "";
				
				// today and yesterday are taken fresh for each item, so yesterday is one calendar
				// day back from now. Comparing the year as well as the day of year stops a date
				// from matching the same day in another year.
				Calendar today = Calendar.getInstance();
				Calendar yesterday = Calendar.getInstance();
				yesterday.add(Calendar.DATE, -1);
				if(calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)){
					dateFormat = "сегодня";
				}
				else if(calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)){
					dateFormat = "вчера";
				}
				else if(calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)){
					dateFormat = new SimpleDateFormat("dd MMMM").format(calendar.getTime());
				}
				else{
					DateFormat dateFormatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM); 
					dateFormat = dateFormatter.format(calendar.getTime()); 
				}
				
				// Example: a comment posted yesterday at 8:07 gets the label for yesterday
				// followed by ", 8:07".
				dateFormat = dateFormat + ", " + time;
				
				// Absent fields stay as empty strings rather than being left out, so every comment
				// map carries these keys.
				if(comment.has("id")) 
					commentId = comment.getString("id"); 
				if(comment.has("from_id")) 
					fromId = comment.getString("from_id");
				if(comment.has("date")) 
					date = comment.getString("date"); 
				if(comment.has("text")) 
					text = comment.getString("text");				
			    
			    if(comment.has("attachments")){
			    	// WallPostParser2 passes the owner id without its minus sign here; comments
			    	// pass an empty string instead.
			    	attachments = AttachmentParser.parseAttachments(comment.getJSONArray("attachments"), "");
			    }
			    
			    HashMap commentsMap = new HashMap();
				
				commentsMap.put(countKey, count);
				commentsMap.put(dateFormatKey, dateFormat);
				commentsMap.put(commentIdKey, commentId);
				commentsMap.put(fromIdKey, fromId);
				commentsMap.put(dateKey, date);	
				commentsMap.put(textKey, text);
				commentsMap.put(attachmentsKey, attachments);
				// online starts as "0" so the key exists even for group authors or unmatched ids;
				// a matching profile overwrites it below.
				commentsMap.put(onlineKey, "0");
				
				parsedData.add(commentsMap);
			}
			// The match is a nested scan of comments against profiles, using string equality of
			// from_id and the user id. If several profiles share an id, the last one written wins.
			if(response.has("profiles")){
				ArrayList users = UserParser2.parseUsers(response.getJSONArray("profiles"));
				
				for(int i = 0; i < parsedData.size(); i++){
					HashMap commentsMap = (HashMap)parsedData.get(i);
						
					for(int j = 0; j < users.size(); j++){
						HashMap usersMap = (HashMap)users.get(j);
							
						if(commentsMap.get(fromIdKey).equals(usersMap.get(UserParser2.userId))){
							commentsMap.put(userIdKey, usersMap.get(UserParser2.userId));
							commentsMap.put(firstNameKey, usersMap.get(UserParser2.firstName));
							commentsMap.put(lastNameKey, usersMap.get(UserParser2.lastName));
							commentsMap.put(commentNameKey, usersMap.get(UserParser2.userName));
							commentsMap.put(onlineKey, usersMap.get(UserParser2.online));
							commentsMap.put(photo100Key, usersMap.get(UserParser2.photo100));	
							commentsMap.put(deactivatedKey, usersMap.get(UserParser2.deactivated));	
						}
					}
				}
			}
			// Group authors carry a negative from_id, so the minus is stripped before comparing:
			// from_id "-123" matches group id "123". This pass runs after the profiles pass, so on
			// a match it overwrites commentName, photo100 and deactivated with the group's values.
			if(response.has("groups")){
				ArrayList groups = GroupListParser.parseGroups(response.getJSONArray("groups"));
				
				for(int i = 0; i < parsedData.size(); i++){
					HashMap commentsMap = (HashMap)parsedData.get(i);
						
					for(int j = 0; j < groups.size(); j++){
						HashMap groupsMap = (HashMap)groups.get(j);
							
						if(((String)commentsMap.get(fromIdKey)).replaceAll("-", "").equals(groupsMap.get(GroupListParser.groupIdKey))){
							commentsMap.put(groupIdKey, groupsMap.get(GroupListParser.groupIdKey));
							commentsMap.put(commentNameKey, groupsMap.get(GroupListParser.groupNameKey));
							commentsMap.put(screenNameKey, groupsMap.get(GroupListParser.screenNameKey));
							commentsMap.put(isClosedKey, groupsMap.get(GroupListParser.isClosedKey));	
							commentsMap.put(deactivatedKey, groupsMap.get(GroupListParser.deactivatedKey));	
							commentsMap.put(isMemberKey, groupsMap.get(GroupListParser.isMemberKey));	
							commentsMap.put(typeKey, groupsMap.get(GroupListParser.typeKey));	
							commentsMap.put(photo100Key, groupsMap.get(GroupListParser.photo100Key));								
						}						
					}
				}
			}
		}
		catch(JSONException e){
				// Logs the error text and the whole response. The caller still gets the partially
				// filled list, never null.
				ErrorLogger.logError(ErrorLogger.tagAlwgc, e.toString(), response.toString());
		}
		
		return parsedData;
	}
}
