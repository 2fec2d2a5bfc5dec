/*
 * Turns a JSON array of attachment objects into a map of lists of string-keyed maps, with one list
 * per supported attachment type. parseAttachments reads each element's "type" and passes the
 * matching nested object to parsePhoto, parseVideo, parseAudio, parseDoc, parseLink or parsePoll.
 * It then appends the returned map to that type's list. Each parser fills absent optional fields
 * with fixed defaults and stamps the map with the caller's group id source. Each logs a
 * JSONException through ErrorLogger instead of throwing it, so callers get a map back that may be
 * empty. The static string constants are the keys of every returned map.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parse methods keep no state between calls and share only the key constants, so they can be
 * called in any order and any number of times.
 */
public final class AttachmentParser {

    /**
     * Keys of the document map built by parseDoc; like every key constant below, each holds a
     * string equal to its own name. The public ones can be referenced from other classes to read
     * values back out of the returned maps.
     */
    public static String docExt = "docExt";
    public static String docUrl = "docUrl";
    public static String docPreviewPhoto = "docPreviewPhoto";
    public static String docPreviewPhotoSrc = "docPreviewPhotoSrc";
    public static String docPreviewPhotoWidth = "docPreviewPhotoWidth";
    public static String docPreviewPhotoHeight = "docPreviewPhotoHeight";
    public static String docNotPreview = "docNotPreview";

    /**
     * Keys of the link map built by parseLink.
     */
    public static String linkUrl = "linkUrl";
    public static String linkTitle = "linkTitle";
    public static String linkCaption = "linkCaption";

    /**
     * Keys of the poll map built by parsePoll; ownerId holds the poll's owner. Several of these
     * share names with parsePoll's locals, which is why that method writes them as
     * AttachmentParser.question and so on.
     */
    public static String pollId = "pollId";
    public static String ownerId = "ownerId";
    public static String question = "question";
    public static String votes = "votes";
    public static String answerId = "answerId";
    public static String answers = "answers";

    /**
     * Keys of each answer map inside the list stored under answers.
     */
    public static String answersId = "answersId";
    public static String answersText = "answersText";
    public static String answersVotes = "answersVotes";
    public static String answersRate = "answersRate";

    public static String anonymous = "anonymous";
    /**
     * parsePoll always stores "0" under this key.
     */
    public static String pollIsCreateNew = "pollIsCreateNew";

    /**
     * parsePhoto and parseVideo store "0" under ivWidth and ivHeight. All six per-type parsers
     * store the caller's groupIdSourceVal under groupIdSource.
     */
    public static String ivWidth = "ivWidth";
    public static String ivHeight = "ivHeight";
    public static String groupIdSource = "groupIdSource";

    /**
     * First-frame URL keys for videos; each is filled from the matching first_frame_* field or set
     * to "".
     */
    private static String videoFirstFrame160 = "videoFirstFrame160";
    private static String videoFirstFrame130 = "videoFirstFrame130";
    private static String videoFirstFrame800 = "videoFirstFrame800";

    /**
     * Private audio keys; only parseAudio writes them, and readers must use the literal strings to
     * get their values.
     */
    private static String audioDuration = "audioDuration";
    private static String audioUrl = "audioUrl";
    private static String audioLyricId = "audioLyricId";
    private static String audioAlbumId = "audioAlbumId";
    private static String audioGenreId = "audioGenreId";
    private static String audioDate = "audioDate";
    private static String audioNoSearch = "audioNoSearch";

    /**
     * docPreviewGraffiti and docPreviewAudioMsg hold nested HashMaps rather than strings.
     */
    private static String docDate = "docDate";
    private static String docType = "docType";
    private static String docPreviewGraffiti = "docPreviewGraffiti";
    private static String docPreviewAudioMsg = "docPreviewAudioMsg";

    /**
     * Key inside each preview photo map; it is set only when the size entry has a type.
     */
    private static String docPreviewPhotoType = "docPreviewPhotoType";

    private static String docPreviewGraffitiSrc = "docPreviewGraffitiSrc";
    private static String docPreviewGraffitiWidth = "docPreviewGraffitiWidth";
    private static String docPreviewGraffitiHeight = "docPreviewGraffitiHeight";

    private static String docPreviewAudioMsgDuration = "docPreviewAudioMsgDuration";
    private static String docPreviewAudioMsgLinkOrg = "docPreviewAudioMsgLinkOrg";
    private static String docPreviewAudioMsgLinkMp3 = "docPreviewAudioMsgLinkMp3";
    private static String docAccessKey = "docAccessKey";

    private static String linkDescription = "linkDescription";
    private static String linkPhoto = "linkPhoto";
    private static String linkIsExternal = "linkIsExternal";
    private static String linkProduct = "linkProduct";
    private static String linkButton = "linkButton";
    private static String linkPreviewPage = "linkPreviewPage";
    private static String linkPreviewUrl = "linkPreviewUrl";


    /**
     * Photo keys; photoSrc receives the largest of the three URL sizes that parsePhoto finds.
     */
    public static String photoId = "photoId";
    private static String photoAlbumId = "photoAlbumId";
    private static String photoOwnerId = "photoOwnerId";
    private static String photoUserId = "photoUserId";
    private static String photoText = "photoText";
    private static String photoDate = "photoDate";
    private static String photoSize = "photoSize";
    public static String photoSrc = "photoSrc";
    public static String photoWidth = "photoWidth";
    public static String photoHeight = "photoHeight";
    private static String photoAccessKey = "photoAccessKey";
    /**
     * Poll creation time key; parsePoll writes it as AttachmentParser.created because a local
     * variable of the same name shadows this field.
     */
    private static String created = "created";

    /**
     * Video keys; videoPhotoSrc holds the 320 preview URL, or the 130 one when the 320 is absent.
     */
    public static String videoId = "videoId";
    public static String videoOwnerId = "videoOwnerId";
    public static String videoTitle = "videoTitle";
    private static String videoDescription = "videoDescription";
    public static String videoDuration = "videoDuration";
    public static String videoPhotoSrc = "videoPhotoSrc";
    private static String videoDate = "videoDate";
    private static String videoAddingDate = "videoAddingDate";
    private static String videoViews = "videoViews";
    private static String videoComments = "videoComments";
    private static String videoPlayer = "videoPlayer";
    private static String videoPlatform = "videoPlatform";
    private static String videoCanEdit = "videoCanEdit";
    private static String videoCanAdd = "videoCanAdd";
    private static String videoAccessKey = "videoAccessKey";
    private static String videoProcessing = "videoProcessing";
    private static String videoLive = "videoLive";
    private static String videoUpcoming = "videoUpcoming";
    private static String videoWidth = "videoWidth";
    public static String videoHeight = "videoHeight";
    private static String videoFirstFrame320 = "videoFirstFrame320";

    public static String audioId = "audioId";
    public static String audioOwnerId = "audioOwnerId";
    public static String audioArtist = "audioArtist";
    public static String audioTitle = "audioTitle";
    public static String audioContentRestricted = "audioContentRestricted";

    public static String docId = "docId";
    public static String docOwnerId = "docOwnerId";
    public static String docTitle = "docTitle";
    public static String docSize = "docSize";

    /**
     * Type names matched against each attachment's "type" value. photo, video, audio, doc, link
     * and poll also become the keys of the map parseAttachments returns.
     */
    public static String photo = "photo";
    private static String note = "note";
    private static String page = "page";
    private static String album = "album";
    private static String market = "market";
    private static String sticker = "sticker";

    public static String link = "link";

    public static String video = "video";

    public static String audio = "audio";
    public static String doc = "doc";
    public static String poll = "poll";

    public static String attachments = "attachments";

    /**
     * Sorts each element of response by its "type" and returns a map from type name to the list of
     * parsed maps, in input order within each list. Elements of any type other than the six
     * handled ones add nothing. Errors inside the per-type parsers never reach this method,
     * because each parser catches its own.
     */
    public static HashMap parseAttachments(JSONArray response, String groupIdSourceVal) {
        HashMap attachmentsMap = new HashMap();
        ArrayList photo_list = new ArrayList();
        ArrayList video_list = new ArrayList();
        ArrayList audio_list = new ArrayList();
        ArrayList doc_list = new ArrayList();
        ArrayList link_list = new ArrayList();
        ArrayList note_list = new ArrayList();
        ArrayList poll_list = new ArrayList();
        ArrayList page_list = new ArrayList();
        ArrayList album_list = new ArrayList();
        ArrayList market_list = new ArrayList();
        ArrayList product_list = new ArrayList();
        ArrayList sticker_list = new ArrayList();

        try {
            for (int i = 0; i < response.length(); i++) {
                // Throws if element i is not an object; this ends the loop and sends control to
                // the catch below.
                JSONObject attachment = response.getJSONObject(i);

                if (attachment.getString("type").equals(photo)) {
                    // The nested object sits under a key equal to the type name, for example
                    // {"type":"photo","photo":{...}}. If that key is missing, getJSONObject throws
                    // and the whole call fails.
                    JSONObject photo = attachment.getJSONObject("photo");
                    // Every parser gets the same groupIdSourceVal, so all maps from one response
                    // carry the same source.
                    photo_list.add(parsePhoto(photo, groupIdSourceVal));
                }

                if (attachment.getString("type").equals(video)) {
                    JSONObject video = attachment.getJSONObject("video");
                    video_list.add(parseVideo(video, groupIdSourceVal));
                }

                if (attachment.getString("type").equals(audio)) {
                    JSONObject audio = attachment.getJSONObject("audio");
                    audio_list.add(parseAudio(audio, groupIdSourceVal));
                }

                if (attachment.getString("type").equals(doc)) {
                    JSONObject doc = attachment.getJSONObject("doc");
                    doc_list.add(parseDoc(doc, groupIdSourceVal));
                }

                if (attachment.getString("type").equals(link)) {
                    JSONObject link = attachment.getJSONObject("link");
                    link_list.add(parseLink(link, groupIdSourceVal));
                }

                attachment.getString("type").equals(note);

                if (attachment.getString("type").equals(poll)) {
                    JSONObject poll = attachment.getJSONObject("poll");
                    poll_list.add(parsePoll(poll, groupIdSourceVal));
                }

                attachment.getString("type").equals(page);

                attachment.getString("type").equals(album);

                attachment.getString("type").equals(market);

                attachment.getString("type").equals(market);

                attachment.getString("type").equals(sticker);
            }

            // Lists are stored only after every element has been read. If an exception occurs
            // above, attachmentsMap comes back with no keys at all, not partly filled.
            attachmentsMap.put(photo, photo_list);
            attachmentsMap.put(video, video_list);
            attachmentsMap.put(audio, audio_list);
            attachmentsMap.put(doc, doc_list);
            attachmentsMap.put(link, link_list);
            attachmentsMap.put(poll, poll_list);

        } catch (JSONException e) {
            // The whole response array is logged as context; every method in this class uses the
            // same tagDaa tag.
            ErrorLogger.logError(ErrorLogger.tagDaa, e.toString(), response.toString());
        }
        return attachmentsMap;
    }

    /**
     * Flattens one photo object into a map of strings. id, album_id and owner_id are required. If
     * any read throws, the error is logged and an empty map is returned, and parseAttachments
     * still adds it to the photo list. Other fields fall back to "" or the values described below.
     */
    private static HashMap parsePhoto(JSONObject photo, String groupIdSourceVal) {
        HashMap photos = new HashMap();

        String id;
        String album_id;
        String owner_id;
        String user_id;
        String text;
        String date;
        String size;
        String photo_75;
        String photo_130;
        String photo_604;
        String width;
        String height;
        String access_key;
        try {

            id = photo.getString("id");
            album_id = photo.getString("album_id");
            // Removes every minus sign, so an owner id of -123 is stored as 123.
            owner_id = photo.getString("owner_id").replaceAll("-", "");

            if (photo.has("user_id")) {
                user_id = photo.getString("user_id");
            } else {
                user_id = "";
            }

            if (photo.has("text")) {
                text = photo.getString("text");
            } else {
                text = "";
            }

            if (photo.has("date")) {
                date = photo.getString("date");
            } else {
                date = "";
            }

            if (photo.has("size")) {
                size = photo.getString("size");
            } else {
                size = date;
            }

            if (photo.has("photo_75")) {
                photo_75 = photo.getString("photo_75");
            } else {
                photo_75 = "";
            }

            // The three URLs form a fallback chain: photo_604 falls back to photo_130, which falls
            // back to photo_75, which falls back to "". If only photo_75 is present, all three
            // hold that URL and it becomes photoSrc.
            if (photo.has("photo_130")) {
                photo_130 = photo.getString("photo_130");
            } else {
                photo_130 = photo_75;
            }
            if (photo.has("photo_604")) {
                photo_604 = photo.getString("photo_604");
            } else {
                photo_604 = photo_130;
            }
            // A missing width, or one equal to "0", becomes "250", so the stored width is never
            // zero. For example, width 0 and height 480 give 250 by 480.
            if (photo.has("width") && !photo.getString("width").equals("0")) {
                width = photo.getString("width");
            } else {
                width = "250";
            }
            // Same rule as the width: a missing height or one equal to "0" is stored as "250".
            if (photo.has("height") && !photo.getString("height").equals("0")) {
                height = photo.getString("height");
            } else {
                height = "250";
            }
            if (photo.has("access_key")) {
                access_key = photo.getString("access_key");
            } else {
                access_key = "";
            }
            photos.put(photoId, id);
            photos.put(photoAlbumId, album_id);
            photos.put(photoOwnerId, owner_id);
            photos.put(photoUserId, user_id);
            photos.put(photoText, text);
            photos.put(photoDate, size);
            photos.put(photoSize, "");
            // Only the resolved photo_604 URL is stored; photo_75 and photo_130 serve only as
            // fallbacks and are not kept in the map.
            photos.put(photoSrc, photo_604);
            photos.put(photoWidth, width);
            photos.put(photoHeight, height);
            photos.put(photoAccessKey, access_key);

            photos.put(ivWidth, "0");
            photos.put(ivHeight, "0");
            photos.put(groupIdSource, groupIdSourceVal);

        } catch (JSONException e) {
            // All puts come after all reads, so on failure the returned map holds no keys. The
            // single photo object is logged as context.
            ErrorLogger.logError(ErrorLogger.tagDaa, e.toString(), photo.toString());
        }
        return photos;
    }

    /**
     * Flattens one video object into a map of strings. id and owner_id are required; unlike
     * parsePhoto, owner_id keeps its minus sign. Optional fields default to "", except can_edit
     * and can_add, which default to "0", and width and height, which default to "250" when missing
     * or "0". A failed read yields an empty map.
     */
    private static HashMap parseVideo(JSONObject video, String groupIdSourceVal) {
        HashMap videos = new HashMap();

        String id;
        String owner_id;
        String title;
        String description;
        String duration;
        String photo_130;
        String photo_320;
        String date;
        String adding_date;
        String views;
        String comments;
        String player;
        String platform;
        String can_edit;
        String can_add;
        String access_key;
        String processing;
        String live;
        String upcoming;
        String width;
        String height;
        String first_frame_320;
        String first_frame_160;
        String first_frame_130;
        String first_frame_800;

        try {
            id = video.getString("id");
            owner_id = video.getString("owner_id");

            if (video.has("title")) {
                title = video.getString("title");
            } else {
                title = "";
            }
            if (video.has("description")) {
                description = video.getString("description");
            } else {
                description = "";
            }
            if (video.has("duration")) {
                duration = video.getString("duration");
            } else {
                duration = "";
            }
            if (video.has("photo_130")) {
                photo_130 = video.getString("photo_130");
            } else {
                photo_130 = "";
            }
            // photo_320 falls back to photo_130, and it is the only preview image stored, under
            // videoPhotoSrc.
            if (video.has("photo_320")) {
                photo_320 = video.getString("photo_320");
            } else {
                photo_320 = photo_130;
            }
            if (video.has("date")) {
                date = video.getString("date");
            } else {
                date = "";
            }
            if (video.has("adding_date")) {
                adding_date = video.getString("adding_date");
            } else {
                adding_date = "";
            }
            if (video.has("views")) {
                views = video.getString("views");
            } else {
                views = "";
            }
            if (video.has("comments")) {
                comments = video.getString("comments");
            } else {
                comments = "";
            }
            if (video.has("player")) {
                player = video.getString("player");
            } else {
                player = "";
            }
            if (video.has("platform")) {
                platform = video.getString("platform");
            } else {
                platform = "";
            }
            if (video.has("can_edit")) {
                can_edit = video.getString("can_edit");
            } else {
                can_edit = "0";
            }
            if (video.has("can_add")) {
                can_add = video.getString("can_add");
            } else {
                can_add = "0";
            }
            if (video.has("access_key")) {
                access_key = video.getString("access_key");
            } else {
                access_key = "";
            }
            if (video.has("processing")) {
                processing = video.getString("processing");
            } else {
                processing = "";
            }
            if (video.has("live")) {
                live = video.getString("live");
            } else {
                live = "";
            }
            if (video.has("upcoming")) {
                upcoming = video.getString("upcoming");
            } else {
                upcoming = "";
            }
            // Same zero guard as in parsePhoto: a video reported as 0 by 0 is stored as 250 by
            // 250.
            if (video.has("width") && !video.getString("width").equals("0")) {
                width = video.getString("width");
            } else {
                width = "250";
            }
            if (video.has("height") && !video.getString("height").equals("0")) {
                height = video.getString("height");
            } else {
                height = "250";
            }
            // The four first-frame URLs are read independently, with no fallback between them, so
            // any of them may be "" while others are set.
            if (video.has("first_frame_320")) {
                first_frame_320 = video.getString("first_frame_320");
            } else {
                first_frame_320 = "";
            }
            if (video.has("first_frame_160")) {
                first_frame_160 = video.getString("first_frame_160");
            } else {
                first_frame_160 = "";
            }
            if (video.has("first_frame_130")) {
                first_frame_130 = video.getString("first_frame_130");
            } else {
                first_frame_130 = "";
            }
            if (video.has("first_frame_800")) {
                first_frame_800 = video.getString("first_frame_800");
            } else {
                first_frame_800 = "";
            }

            // Puts start only after every read has succeeded, so an exception above leaves videos
            // empty.
            videos.put(videoId, id);
            videos.put(videoOwnerId, owner_id);
            videos.put(videoTitle, title);
            videos.put(videoDescription, description);
            videos.put(videoDuration, duration);
            videos.put(videoPhotoSrc, photo_320);
            videos.put(videoDate, date);
            videos.put(videoAddingDate, adding_date);
            videos.put(videoViews, views);
            videos.put(videoComments, comments);
            videos.put(videoPlayer, player);
            videos.put(videoPlatform, platform);
            videos.put(videoCanEdit, can_edit);
            videos.put(videoCanAdd, can_add);
            videos.put(videoAccessKey, access_key);
            videos.put(videoProcessing, processing);
            videos.put(videoLive, live);
            videos.put(videoUpcoming, upcoming);
            videos.put(videoWidth, width);
            videos.put(videoHeight, height);
            videos.put(videoFirstFrame320, first_frame_320);
            videos.put(videoFirstFrame160, first_frame_160);
            videos.put(videoFirstFrame130, first_frame_130);
            videos.put(videoFirstFrame800, first_frame_800);

            videos.put(ivWidth, "0");
            videos.put(ivHeight, "0");
            videos.put(groupIdSource, groupIdSourceVal);

        } catch (JSONException e) {
            // Only the single video object is logged, not the surrounding attachment array.
            ErrorLogger.logError(ErrorLogger.tagDaa, e.toString(), video.toString());
        }
        return videos;
    }

    /**
     * Flattens one audio object into a map of strings. id and owner_id are required.
     * content_restricted defaults to "0" and every other optional field to "". Unlike photo and
     * video maps, this map gets no ivWidth or ivHeight keys.
     */
    private static HashMap parseAudio(JSONObject audio, String groupIdSourceVal) {
        HashMap audios = new HashMap();

        String id;
        String owner_id;
        String artist;
        String title;
        String duration;
        String url;
        String lyrics_id;
        String album_id;
        String genre_id;
        String date;

        String no_search;
        String content_restricted;

        try {
            id = audio.getString("id");
            owner_id = audio.getString("owner_id");

            if (audio.has("artist")) {
                artist = audio.getString("artist");
            } else {
                artist = "";
            }
            if (audio.has("title")) {
                title = audio.getString("title");
            } else {
                title = "";
            }
            if (audio.has("duration")) {
                duration = audio.getString("duration");
            } else {
                duration = "";
            }
            if (audio.has("url")) {
                url = audio.getString("url");
            } else {
                url = "";
            }
            if (audio.has("lyrics_id")) {
                lyrics_id = audio.getString("lyrics_id");
            } else {
                lyrics_id = "";
            }
            if (audio.has("album_id")) {
                album_id = audio.getString("album_id");
            } else {
                album_id = "";
            }
            if (audio.has("genre_id")) {
                genre_id = audio.getString("genre_id");
            } else {
                genre_id = "";
            }
            if (audio.has("date")) {
                date = audio.getString("date");
            } else {
                date = "";
            }
            if (audio.has("no_search")) {
                no_search = audio.getString("no_search");
            } else {
                no_search = "";
            }
            // Defaults to "0" rather than "", so audioContentRestricted holds a number-like string
            // even when the field is absent.
            if (audio.has("content_restricted")) {
                content_restricted = audio.getString("content_restricted");
            } else {
                content_restricted = "0";
            }

            audios.put(audioId, id);
            audios.put(audioOwnerId, owner_id);
            audios.put(audioArtist, artist);
            audios.put(audioTitle, title);
            audios.put(audioDuration, duration);
            audios.put(audioUrl, url);
            audios.put(audioLyricId, lyrics_id);
            audios.put(audioAlbumId, album_id);
            audios.put(audioGenreId, genre_id);
            audios.put(audioDate, date);
            audios.put(audioNoSearch, no_search);
            audios.put(audioContentRestricted, content_restricted);

            // Every audio map gets groupIdSource, even when parseAttachments passes its own value
            // unchanged for all attachments.
            audios.put(groupIdSource, groupIdSourceVal);


        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagDaa, e.toString(), audio.toString());
        }
        return audios;
    }

    /**
     * Flattens one document object, including optional previews: a list of sized preview images, a
     * graffiti map and an audio message map. id and owner_id are required. A failed read anywhere,
     * including inside preview, yields an empty docs map.
     */
    private static HashMap parseDoc(JSONObject doc, String groupIdSourceVal) {
        HashMap docs = new HashMap();

        String id;
        String owner_id;
        String title;
        String size;
        String ext;
        String url;
        String date;
        String type;

        ArrayList src_list;
        HashMap preview_gr;
        HashMap preview_aumsg;

        String access_key;

        try {
            id = doc.getString("id");
            owner_id = doc.getString("owner_id");

            if (doc.has("title")) {
                title = doc.getString("title");
            } else {
                title = "";
            }
            if (doc.has("size")) {
                size = doc.getString("size");
            } else {
                // The lists read the size as a number of bytes.
                size = "0";
            }
            if (doc.has("ext")) {
                ext = doc.getString("ext");
            } else {
                ext = "";
            }
            if (doc.has("url")) {
                url = doc.getString("url");
            } else {
                url = "";
            }
            if (doc.has("date")) {
                date = doc.getString("date");
            } else {
                date = "";
            }
            if (doc.has("type")) {
                type = doc.getString("type");
            } else {
                type = "";
            }
            // The three preview containers are created before preview is checked. A document
            // without previews therefore still gets an empty list and two empty maps under its
            // preview keys, so readers never get null for them.
            src_list = new ArrayList();
            preview_gr = new HashMap();
            preview_aumsg = new HashMap();
            if (doc.has("preview")) {
                JSONObject preview_json = doc.getJSONObject("preview");
                if (preview_json.has("photo")) {
                    // Requires preview.photo to contain a sizes array; if sizes is missing, the
                    // exception discards the whole document.
                    JSONArray photo_array = preview_json.getJSONObject("photo").getJSONArray("sizes");

                    for (int i = 0; i < photo_array.length(); i++) {
                        JSONObject pre = photo_array.getJSONObject(i);
                        HashMap photo_str = new HashMap();

                        // src and type are copied only when present, while width and height always
                        // get a value. For example, a size entry with width 0 and height 90 gives
                        // width "120" and height "90".
                        if (pre.has("src")) {
                            photo_str.put(docPreviewPhotoSrc, pre.getString("src"));
                        }
                        if (pre.has("width") && !pre.getString("width").equals("0")) {
                            photo_str.put(docPreviewPhotoWidth, pre.getString("width"));
                        } else {
                            photo_str.put(docPreviewPhotoWidth, "120");
                        }
                        if (pre.has("height") && !pre.getString("height").equals("0")) {
                            photo_str.put(docPreviewPhotoHeight, pre.getString("height"));
                        } else {
                            photo_str.put(docPreviewPhotoHeight, "120");
                        }
                        if (pre.has("type")) {
                            photo_str.put(docPreviewPhotoType, pre.getString("type"));
                        }
                        // Entries keep the order of the array, so index i of the list matches
                        // index i of sizes.
                        src_list.add(photo_str);
                    }
                }
                // Graffiti uses the same 120 default as preview photos for a missing or zero width
                // or height, but src is copied only when present.
                if (preview_json.has("graffiti")) {
                    JSONObject graffiti = preview_json.getJSONObject("graffiti");
                    if (graffiti.has("src")) {
                        preview_gr.put(docPreviewGraffitiSrc, graffiti.getString("src"));
                    }
                    if (graffiti.has("width") && !graffiti.getString("width").equals("0")) {
                        preview_gr.put(docPreviewGraffitiWidth, graffiti.getString("width"));
                    } else {
                        preview_gr.put(docPreviewGraffitiWidth, "120");
                    }
                    if (graffiti.has("height") && !graffiti.getString("height").equals("0")) {
                        preview_gr.put(docPreviewGraffitiHeight, graffiti.getString("height"));
                    } else {
                        preview_gr.put(docPreviewGraffitiHeight, "120");
                    }
                }
                // Audio message keys are set only when present and have no defaults, so readers
                // must expect missing keys. link_ogg is stored under docPreviewAudioMsgLinkOrg.
                if (preview_json.has("audio_msg")) {
                    JSONObject audio_msg = preview_json.getJSONObject("audio_msg");
                    if (audio_msg.has("duration")) {
                        preview_aumsg.put(docPreviewAudioMsgDuration, audio_msg.getString("duration"));
                    }
                    if (audio_msg.has("link_ogg")) {
                        preview_aumsg.put(docPreviewAudioMsgLinkOrg, audio_msg.getString("link_ogg"));
                    }
                    if (audio_msg.has("link_mp3")) {
                        preview_aumsg.put(docPreviewAudioMsgLinkMp3, audio_msg.getString("link_mp3"));
                    }
                }
            }
            if (doc.has("access_key")) {
                access_key = doc.getString("access_key");
            } else {
                access_key = "";
            }
            docs.put(docId, id);
            docs.put(docOwnerId, owner_id);
            docs.put(docTitle, title);
            docs.put(docSize, size);
            docs.put(docExt, ext);
            docs.put(docUrl, url);
            docs.put(docDate, date);
            docs.put(docType, type);
            // docPreviewPhoto holds an ArrayList of maps, and the graffiti and audio message keys
            // hold HashMaps, unlike the string values stored under the other keys.
            docs.put(docPreviewPhoto, src_list);
            docs.put(docPreviewGraffiti, preview_gr);
            docs.put(docPreviewAudioMsg, preview_aumsg);
            docs.put(docAccessKey, access_key);
            docs.put(groupIdSource, groupIdSourceVal);


        } catch (JSONException e) {
            // Logged with the single document object as context; the empty docs map is still
            // returned and added to the doc list.
            ErrorLogger.logError(ErrorLogger.tagDaa, e.toString(), doc.toString());
        }
        return docs;
    }

    /**
     * Flattens one link object into a map of strings. url is required, and if it is absent an
     * empty map is returned. is_external defaults to "0" and the other text fields default to "".
     */
    private static HashMap parseLink(JSONObject link, String groupIdSourceVal) {
        HashMap links = new HashMap();

        String url;
        String title;
        String caption;
        String description;
        String is_external;
        String preview_page;
        String preview_url;

        try {
            url = link.getString("url");
            if (link.has("title")) {
                title = link.getString("title");
            } else {
                title = "";
            }
            if (link.has("caption")) {
                caption = link.getString("caption");
            } else {
                caption = "";
            }
            if (link.has("description")) {
                description = link.getString("description");
            } else {
                description = "";
            }
            link.has("photo");
            if (link.has("is_external")) {
                is_external = link.getString("is_external");
            } else {
                is_external = "0";
            }
            link.has("product");
            link.has("button");
            // preview_page and preview_url are read independently; either may be "" while the
            // other is set.
            if (link.has("preview_page")) {
                preview_page = link.getString("preview_page");
            } else {
                preview_page = "";
            }
            if (link.has("preview_url")) {
                preview_url = link.getString("preview_url");
            } else {
                preview_url = "";
            }

            links.put(linkUrl, url);
            links.put(linkTitle, title);
            links.put(linkCaption, caption);
            links.put(linkDescription, description);
            links.put(linkPhoto, "");
            links.put(linkIsExternal, is_external);
            links.put(linkProduct, "");
            links.put(linkButton, "");
            links.put(linkPreviewPage, preview_page);
            links.put(linkPreviewUrl, preview_url);

            // Links carry groupIdSource like every other attachment map, but no ivWidth or
            // ivHeight keys.
            links.put(groupIdSource, groupIdSourceVal);

        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagDaa, e.toString(), link.toString());
        }
        return links;
    }

    /**
     * Flattens one poll and turns its answers array into a list of answer maps. id and owner_id
     * are required on the poll, and id is required on every answer, so one answer without an id
     * makes the whole poll map empty. anonymous defaults to "0" and other optional fields default
     * to "".
     */
    private static HashMap parsePoll(JSONObject poll, String groupIdSourceVal) {
        HashMap polls = new HashMap();

        String id;
        String owner_id;
        String created;
        ArrayList answers;
        HashMap answer;
        String question;
        String votes;
        String answer_id;
        String anonymous;

        try {
            id = poll.getString("id");
            owner_id = poll.getString("owner_id");

            if (poll.has("created")) {
                created = poll.getString("created");
            } else {
                created = "";
            }

            // Created before answers is checked, so a poll without answers still stores an empty
            // list rather than nothing.
            answers = new ArrayList();

            if (poll.has("answers")) {
                JSONArray answers_from_resp = poll.getJSONArray("answers");

                for (int i = 0; i < answers_from_resp.length(); i++) {
                    String rate;
                    String text;
                    String votes_;
                    JSONObject answ = answers_from_resp.getJSONObject(i);
                    String id_ = answ.getString("id");
                    if (answ.has("text")) {
                        text = answ.getString("text");
                    } else {
                        text = "";
                    }
                    if (answ.has("votes")) {
                        votes_ = answ.getString("votes");
                    } else {
                        votes_ = "";
                    }
                    if (answ.has("rate")) {
                        rate = answ.getString("rate");
                    } else {
                        rate = "";
                    }

                    // Each answer gets a new map, so list entries share no state even though the
                    // variable is declared once outside the loop.
                    answer = new HashMap();
                    answer.put(answersId, id_);
                    answer.put(answersText, text);
                    answer.put(answersVotes, votes_);
                    answer.put(answersRate, rate);
                    answers.add(answer);

                }
            }
            if (poll.has("question")) {
                question = poll.getString("question");
            } else {
                question = "";
            }

            if (poll.has("votes")) {
                votes = poll.getString("votes");
            } else {
                votes = "";
            }

            // Stays "" when the poll has no answer_id.
            if (poll.has("answer_id")) {
                answer_id = poll.getString("answer_id");
            } else {
                answer_id = "";
            }

            if (poll.has("anonymous")) {
                anonymous = poll.getString("anonymous");
            } else {
                anonymous = "0";
            }

            polls.put(pollId, id);
            polls.put(ownerId, owner_id);
            // Qualified with the class name because the locals created, answers, question, votes
            // and anonymous shadow the static key fields. Without the qualifier, put(created,
            // created) would use the creation time itself as the key.
            polls.put(AttachmentParser.created, created);
            polls.put(AttachmentParser.answers, answers);
            polls.put(AttachmentParser.question, question);
            polls.put(AttachmentParser.votes, votes);
            polls.put(answerId, answer_id);
            polls.put(AttachmentParser.anonymous, anonymous);
            // Every parsed poll is marked "0" here.
            polls.put(pollIsCreateNew, "0");

            polls.put(groupIdSource, groupIdSourceVal);


        } catch (JSONException e) {
            // Logged with the single poll object; the returned polls map is empty in that case.
            ErrorLogger.logError(ErrorLogger.tagDaa, e.toString(), poll.toString());
        }
        return polls;
    }
}
