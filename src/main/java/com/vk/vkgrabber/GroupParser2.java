/*
 * Turns a JSON array of community records into a list of string-keyed HashMaps, one per record,
 * kept in input order. The single static method walks each element and reads the identity and
 * photo fields, which must be present. Optional fields keep preset defaults when absent. Nested
 * objects (ban info, counters, cover) become sub-maps, and arrays (contacts, links) become lists
 * of maps. The static key strings are the only state, shared by every call, and they name the
 * entries a caller must look up. A record that makes any JSON read throw is logged and left out,
 * so the result can be shorter than the input.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so calls share nothing but the key-name fields below.
 */
public final class GroupParser2 {
	
	/**
	 * Keys of the output maps; the string values, not the field names, are what readers of the
	 * maps depend on, so changing one silently breaks every lookup using the old text. The fields
	 * are not final, so a reassignment anywhere would change the keys for all later calls.
	 */
	private static String contactsPhoneKey = "contactsPhone";
	private static String contactsDescKey = "contactsDesc";
	private static String countersKey = "counters";
	private static String countersPhotosKey = "countersPhotos";
	private static String countersAlbumsKey = "countersAlbums";
	private static String countersAudiosKey = "countersAudios";
	private static String countersVideosKey = "countersVideos";
	private static String countersTopicsKey = "countersTopics";
	private static String countersDocsKey = "countersDocs";
	private static String countryKey = "country";
	private static String coverKey = "cover";
	private static String coverUrlKey = "coverUrl";
	private static String coverHeightKey = "coverHeight";
	private static String coverWidthKey = "coverWidth";
	private static String descriptionKey = "description";
	private static String fixedPostKey = "fixedPost";
	private static String hasPhotoKey = "hasPhoto";
	private static String isFavoriteKey = "isFavorite";
	private static String isHiddenFromFeedKey = "isHiddenFromFeed";
	private static String isMessagesAllowedKey = "isMessagesAllowed";
	private static String linksKey = "links";
	private static String linksIdKey = "linksId";
	private static String linksUrlKey = "linksUrl";
	private static String linksNameKey = "linksName";
	private static String linksDescKey = "linksDesc";
	private static String linksPhoto50Key = "linksPhoto50";
	private static String groupIdKey = "groupId";
	private static String linksPhoto100Key = "linksPhoto100";
	private static String mainAlbumIdKey = "mainAlbumId";
	private static String mainSectionKey = "mainSection";
	private static String memberStatusKey = "memberStatus";
	private static String membersCountKey = "membersCount";
	private static String placeKey = "place";
	private static String siteKey = "site";
	private static String statusKey = "status";
	private static String verifiedKey = "verified";
	private static String groupNameKey = "groupName";
	private static String screenNameKey = "screenName";
	private static String isClosedKey = "isClosed";
	private static String deactivatedKey = "deactivated";
	private static String isMemberKey = "isMember";
	private static String typeKey = "type";
	private static String photo50Key = "photo50";
	private static String photo100Key = "photo100";
	private static String photo200Key = "photo200";
	private static String activityKey = "activity";
	private static String ageLimitsKey = "ageLimits";
	private static String banInfoKey = "banInfo";
	private static String banInfoCommentKey = "banInfoComment";
	private static String banInfoReasonKey = "banInfoReason";
	private static String banInfoEndDateKey = "banInfoEndDate";
	private static String canCreateTopicKey = "canCreateTopic";
	private static String canMessageKey = "canMessage";
	private static String canPostKey = "canPost";
	private static String canSeeAllPostsKey = "canSeeAllPosts";
	private static String canUploadDocKey = "canUploadDoc";
	private static String canUploadVideoKey = "canUploadVideo";
	private static String cityKey = "city";
	private static String contactsKey = "contacts";
	private static String contactsUserIdKey = "contactsUserId";
	private static String contactsEmailKey = "contactsEmail";	
	

	/**
	 * Builds one HashMap per element of groupsArray and returns them in an ArrayList in the same
	 * order. All scalar values are stored as Strings, sub-objects as HashMap and arrays as
	 * ArrayList of HashMap, so callers must cast on read. A null groupsArray fails at the first
	 * length() call with a NullPointerException, which the JSONException handler does not catch.
	 */
	public static ArrayList parseGroups(JSONArray groupsArray){
		
		ArrayList groups_temp = new ArrayList();
		JSONObject oneUserJSON;

		// The try sits inside the loop, so a failure in one element skips only that element and
		// the loop moves on to the next index.
		for(int i = 0; i < groupsArray.length(); i++){
			try {
				oneUserJSON = groupsArray.getJSONObject(i);
				
				String countersPhotos, 
					countersAlbums, 
					countersAudios, 
					countersVideos, 
					countersTopics, 
					countersDocs, 
					country, 
					coverUrl, 
					cover_height, 
					cover_width, 
					description, 
					fixedPost, 
					hasPhoto, 
					isFavortite, 
					isHiddenFromFeed, 
					isMessagesAllowed, 
					linkId, 
					linkDesc, 
					linkUrl, 
					linksName, 
					linksPhoto50, 
					linksPhoto100, 
					main_album_id, 
					mainSection, 
					memberStatus, 
					membersCount, 
					place, 
					site, 
					status, 
					verified;
				// Defaults used when a key is absent: counters and flag-like fields start at "0",
				// text fields at the empty string.
				countersPhotos = "0";
				countersAlbums = "0";
				countersAudios = "0";
				countersVideos = "0";
				countersTopics = "0";
				countersDocs = "0";
				country = "";
				coverUrl = "";
				// The cover size defaults survive into the output whenever there is no cover, it
				// is not enabled, or its images carry no height or width.
				cover_height = "400";
				cover_width = "1590";
				description = "";
				fixedPost = "";
				hasPhoto = "0";
				isFavortite = "0";
				isHiddenFromFeed = "0";
				isMessagesAllowed = "0";
				linkId = "";
				linkDesc = "";
				linkUrl = "";
				linksName = "";
				linksPhoto50 = "";
				linksPhoto100 = "";
				main_album_id = "";
				mainSection = "";
				memberStatus = "";
				membersCount = "";
				place = "";
				site = "";
				status = "";
				verified = "";
				// Created fresh for each record, so no two records share a sub-collection.
				ArrayList contactsArray = new ArrayList();
				ArrayList linksArray = new ArrayList();
				HashMap banInfo = new HashMap();
				HashMap counters = new HashMap();
				HashMap coverData = new HashMap();
				
				// These reads have no has() guard, so a missing id, name, screen_name, is_closed,
				// type or any of the three photo fields throws and drops the whole record,
				// including everything already read for it.
				String groupId = oneUserJSON.getString("id");						
				
				String groupName = oneUserJSON.getString("name");

				String screenName = oneUserJSON.getString("screen_name");
				
				String isClosed = oneUserJSON.getString("is_closed");
				
				// Optional fields follow one pattern: read only after has() confirms the key, so
				// absence leaves the default rather than throwing.
				String deactivated = "";
				if(oneUserJSON.has("deactivated")){
					deactivated = oneUserJSON.getString("deactivated");
				}
				
				String ismember = "0";
				if(oneUserJSON.has("is_member")){
					/*
	Статус пользователя в группе. 1 — пользователь является участником группы, 0 — не является.
					 
					 */
					ismember = oneUserJSON.getString("is_member");
				}

				
				
				String type = oneUserJSON.getString("type");
				
				/*
				 Информация о типе сообщества. Возможные значения:
				 group — группа,
				 page — публичная страница,
				 event — мероприятие.
				 */
				
				String photo_50 = oneUserJSON.getString("photo_50");
				
				String photo_100 = oneUserJSON.getString("photo_100");
				
				String photo_200 = oneUserJSON.getString("photo_200");
				
				String activity = "", ageLimits = "";
				
				if(oneUserJSON.has("activity")){
					activity = oneUserJSON.getString("activity");
				}
				/*
				 Деятельность сообщества.
				 */
				
				if(oneUserJSON.has("age_limits")){
					ageLimits = oneUserJSON.getString("age_limits");
				}
				/* Возрастное ограничение сообщества. Возможные значения:
				 1 — нет ограничений;
				 2 — 16+;
				 3 — 18+.*/
				
				String comment = "", reason = "", endDate = "0";
				// When ban_info exists but lacks a subfield, that entry keeps its default: empty
				// comment, empty reason, end date "0".
				if(oneUserJSON.has("ban_info")){
					JSONObject obj = oneUserJSON.getJSONObject("ban_info");
					if(obj.has("comment")){
						comment = obj.getString("comment");
					}
					if(obj.has("reason")){
						reason = obj.getString("reason");
					}
					if(obj.has("end_date")){
						endDate = obj.getString("end_date");
					}
				}
				/*
				 Содержит информацию о причине блокировки сообщества (если сообщество заблокировано). Содержит следующие поля:
				 comment - Сожержит комментарий администратора,
				 reason - Причина, по которой сообщество заблокировано. Возможные значения:
				 1 — спам;
				 2 — оскорбительное сообщество;
				 3 — нарушение законодательства;
				 4 — иное;
				 end_date - Контент будет недоступен на данной страничке,
				*/
				banInfo.put(banInfoCommentKey, comment);
				banInfo.put(banInfoReasonKey, reason);
				banInfo.put(banInfoEndDateKey, endDate);

				String canCreateTopic = "0";
				if(oneUserJSON.has("can_create_topic")){
					canCreateTopic = oneUserJSON.getString("can_create_topic");
				}
				/*
				 Информация о том, может ли текущий пользователь создавать темы. 1 — может, 0 - нет.
				 */
				
				String canMessage = "0";
				if(oneUserJSON.has("can_message")){
					canMessage = oneUserJSON.getString("can_message");
				}
				/*
				 Информация о том, может ли текущий пользователь написать сообщение сообществу. 1 — может, 0 - нет.
				 */
				
				String canPost = "0";
				if(oneUserJSON.has("can_post")){
					canPost = oneUserJSON.getString("can_post");
				}
				
				String canSeeAllPosts = "0";
				if(oneUserJSON.has("can_see_all_posts")){
					canSeeAllPosts = oneUserJSON.getString("can_see_all_posts");
				}
				
				String canUploadDoc = "0";
				if(oneUserJSON.has("can_upload_doc")){
					canUploadDoc = oneUserJSON.getString("can_upload_doc");
				}
				
				String canUploadVideo = "0";
				if(oneUserJSON.has("can_upload_video")){
					canUploadVideo = oneUserJSON.getString("can_upload_video");
				}
				
				String city = "";
				if(oneUserJSON.has("city")){
					city = oneUserJSON.getString("city");
				}
				/*
				 Идентификатор города, указанного в информации сообщества.
				 */
				
								
				if(oneUserJSON.has("contacts")){
					
			        // Declared outside the loop but reset per contact below, so a contact lacking
			        // email cannot inherit the previous contact's value.
			        String email = "";
			        String phone = "";
			        String desc = "";
			        
					JSONArray arrItems = oneUserJSON.getJSONArray("contacts");
					for(int j = 0; j < arrItems.length(); j++){
						HashMap map = new HashMap();
						email = ""; phone = ""; desc = "";

						// user_id is read without a has() check, so one contact lacking it throws
						// and discards the entire group record, not just that contact.
						map.put(contactsUserIdKey, arrItems.getJSONObject(j).getString("user_id"));
						if(arrItems.getJSONObject(j).has("email")){
							email = arrItems.getJSONObject(j).getString("email");
						}
						if(arrItems.getJSONObject(j).has("phone")){
							phone = arrItems.getJSONObject(j).getString("phone");
						}
						if(arrItems.getJSONObject(j).has("desc")){
							desc = arrItems.getJSONObject(j).getString("desc");
						}
						
						
						map.put(contactsEmailKey, email);						
						map.put(contactsPhoneKey, phone);
						map.put(contactsDescKey, desc);
						contactsArray.add(map);
						
					}
									
				}
				
				// Each missing counter keeps "0"; for example counters {"photos":"12"} yields
				// photos "12" and the other five "0".
				if(oneUserJSON.has("counters")){
					JSONObject obj = oneUserJSON.getJSONObject("counters");
					if(obj.has("photos")){
						countersPhotos = obj.getString("photos");
					}
					if(obj.has("albums")){
						countersAlbums = obj.getString("albums");
					}
					if(obj.has("audios")){
						countersAudios = obj.getString("audios");
					}
					if(obj.has("videos")){
						countersVideos = obj.getString("videos");
					}
					if(obj.has("topics")){
						countersTopics = obj.getString("topics");
					}
					if(obj.has("docs")){
						countersDocs = obj.getString("docs");
					}
				}
				
				// The counters map always holds exactly six entries, whether or not counters was
				// in the JSON.
				counters.put(countersPhotosKey, countersPhotos);
				counters.put(countersAlbumsKey, countersAlbums);
				counters.put(countersAudiosKey, countersAudios);
				counters.put(countersVideosKey, countersVideos);
				counters.put(countersTopicsKey, countersTopics);
				counters.put(countersDocsKey, countersDocs);
				
				
						
				if(oneUserJSON.has("country")){
					country = oneUserJSON.getString("country");
				}
				
				if(oneUserJSON.has("cover")){
					// A cover object without an enabled key throws and drops the record; any
					// enabled value other than "1" leaves the defaults in place.
					if(oneUserJSON.getJSONObject("cover").getString("enabled").equals("1")){
						JSONArray arr = oneUserJSON.getJSONObject("cover").getJSONArray("images");
						// Every image overwrites the previous values, so the last image wins field
						// by field. For images [{url a, height 50, width 200}, {url b, height
						// 400}], the result is url b, height 400 and width 200, with the width
						// left over from the first image.
						for(int j = 0; j < arr.length(); j++){
							if(arr.getJSONObject(j).has("url")){
								coverUrl = arr.getJSONObject(j).getString("url");
							}
							if(arr.getJSONObject(j).has("height")){
								cover_height = arr.getJSONObject(j).getString("height");
							}
							if(arr.getJSONObject(j).has("width")){
								cover_width = arr.getJSONObject(j).getString("width");
							}
						}
					}
				}
				coverData.put(coverUrlKey, coverUrl);
				coverData.put(coverHeightKey, cover_height);
				coverData.put(coverWidthKey, cover_width);
				
				if(oneUserJSON.has("description")){
					description = oneUserJSON.getString("description");
				}
				
				if(oneUserJSON.has("fixed_post")){
					fixedPost = oneUserJSON.getString("fixed_post");
				}
				
				if(oneUserJSON.has("has_photo")){
					hasPhoto = oneUserJSON.getString("has_photo");
				}
				
				if(oneUserJSON.has("is_favorite")){
					isFavortite = oneUserJSON.getString("is_favorite");
				}
				
				if(oneUserJSON.has("is_hidden_from_feed")){
					isHiddenFromFeed = oneUserJSON.getString("is_hidden_from_feed");
				}
				
				if(oneUserJSON.has("is_messages_allowed")){
					isMessagesAllowed = oneUserJSON.getString("is_messages_allowed");
				}
				
				
				if(oneUserJSON.has("links")){
					JSONArray arr = oneUserJSON.getJSONArray("links");
					for(int x = 0; x < arr.length(); x++){
						HashMap oneLink = new HashMap();
						// All six link values are reset before each entry, so a link missing a
						// field gets an empty string rather than the prior link's value.
						linkId = ""; linkDesc = ""; linkUrl = ""; linksName = ""; linksPhoto50 = ""; linksPhoto100 = "";
						if(arr.getJSONObject(x).has("id")){
							linkId = arr.getJSONObject(x).getString("id");
						}
						if(arr.getJSONObject(x).has("desc")){
							linkDesc = arr.getJSONObject(x).getString("desc");
						}
						if(arr.getJSONObject(x).has("url")){
							linkUrl = arr.getJSONObject(x).getString("url");
						}
						if(arr.getJSONObject(x).has("name")){
							linksName = arr.getJSONObject(x).getString("name");
						}
						if(arr.getJSONObject(x).has("photo_50")){
							linksPhoto50 = arr.getJSONObject(x).getString("photo_50");
						}
						if(arr.getJSONObject(x).has("photo_100")){
							linksPhoto100 = arr.getJSONObject(x).getString("photo_100");
						}
						oneLink.put(linksIdKey, linkId);
						oneLink.put(linksDescKey, linkDesc);
						oneLink.put(linksUrlKey, linkUrl);
						oneLink.put(linksNameKey, linksName);
						oneLink.put(linksPhoto50Key, linksPhoto50);
						oneLink.put(linksPhoto100Key, linksPhoto100);
						
						linksArray.add(oneLink);
						
					}
				}
				
				if(oneUserJSON.has("main_album_id")){
					main_album_id = oneUserJSON.getString("main_album_id");
				}
				
				if(oneUserJSON.has("main_section")){
					mainSection = oneUserJSON.getString("main_section");
				}
				
				// If market is present but has no enabled key, the getString call throws, so the
				// record is dropped even though nothing from market is kept.
				if(oneUserJSON.has("market")){
					// the market flag is read but not stored
					if(oneUserJSON.getJSONObject("market").getString("enabled").equals("1")){
					}
				}
				
				if(oneUserJSON.has("member_status")){
					memberStatus = oneUserJSON.getString("member_status");
				}
				
				if(oneUserJSON.has("members_count")){
					membersCount = oneUserJSON.getString("members_count");
				}
				
				if(oneUserJSON.has("place")){
					place = "";
				}
				
				if(oneUserJSON.has("site")){
					site = oneUserJSON.getString("site");
				}
				/*Внешняя ссылка, указанная в информации группы*/
				if(oneUserJSON.has("status")){
					status = oneUserJSON.getString("status");
				}
				
				if(oneUserJSON.has("verified")){
					verified = oneUserJSON.getString("verified");
				}
				
				// The record map is filled only after every read has succeeded, so a record that
				// throws never adds a half-built map to the result.
				HashMap oneMap = new HashMap();
				oneMap.put(groupIdKey, groupId);
				oneMap.put(groupNameKey, groupName);
				oneMap.put(screenNameKey, screenName);
				oneMap.put(isClosedKey, isClosed);
				oneMap.put(deactivatedKey, deactivated);
				oneMap.put(isMemberKey, ismember);
				oneMap.put(typeKey, type);
				oneMap.put(photo50Key, photo_50);
				oneMap.put(photo100Key, photo_100);
				oneMap.put(photo200Key, photo_200);
				oneMap.put(activityKey, activity);
				oneMap.put(ageLimitsKey, ageLimits);	
				oneMap.put(banInfoKey, banInfo);
				oneMap.put(canCreateTopicKey, canCreateTopic);
				oneMap.put(canMessageKey, canMessage);
				oneMap.put(canPostKey, canPost);
				oneMap.put(canSeeAllPostsKey, canSeeAllPosts);
				oneMap.put(canUploadDocKey, canUploadDoc);
				oneMap.put(canUploadVideoKey, canUploadVideo);
				oneMap.put(cityKey, city);
				oneMap.put(contactsKey, contactsArray);
				oneMap.put(countersKey, counters);
				oneMap.put(countryKey, country);
				oneMap.put(coverKey, coverData);
				oneMap.put(descriptionKey, description);
				oneMap.put(fixedPostKey, fixedPost);
				oneMap.put(hasPhotoKey, hasPhoto);
				oneMap.put(isFavoriteKey, isFavortite);
				oneMap.put(isHiddenFromFeedKey, isHiddenFromFeed);
				oneMap.put(isMessagesAllowedKey, isMessagesAllowed);
				oneMap.put(linksKey, linksArray);
				oneMap.put(mainAlbumIdKey, main_album_id);
				oneMap.put(mainSectionKey, mainSection);
				oneMap.put(memberStatusKey, memberStatus);
				oneMap.put(membersCountKey, membersCount);
				oneMap.put(placeKey, place);
				oneMap.put(siteKey, site);
				oneMap.put(statusKey, status);
				oneMap.put(verifiedKey, verified);
				
				groups_temp.add(oneMap);

			}
			catch(JSONException e){
				// Logs the exception text together with the whole input array, not just the
				// failing element; the failed record is then simply absent from the returned list.
				ErrorLogger.logError(ErrorLogger.tagAlggbi, e.toString(), groupsArray.toString());
			}
		}

		// Never null; empty when the input is empty or when every record failed to parse.
		return groups_temp;
		
	}
	
	

}
