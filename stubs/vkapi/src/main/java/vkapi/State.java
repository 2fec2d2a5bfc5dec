// Stand-in for VK's API server (api.vk.com, oauth.vk.com), used only for runs and tests of the app.
// In-memory state, seeded from seed.json, and the rendering of state into VK-shaped JSON objects.
package vkapi;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class State {
    static final String BASE = "https://api.vk.com";
    static final Pattern REF = Pattern.compile("(photo|video|audio|doc|poll|wall)(-?\\d+)_(\\d+)(?:_[0-9a-zA-Z]+)?");
    static final int[] PHOTO_SIZES = {75, 130, 604, 807, 1280, 2560};

    long me;
    final Map<Long, JSONObject> users = new LinkedHashMap<>();
    final Map<Long, JSONObject> groups = new LinkedHashMap<>();
    final List<Long> friends = new ArrayList<>();
    /** group id -> (user id -> admin level: 1 moderator, 2 editor, 3 administrator). */
    final Map<Long, Map<Long, Integer>> admins = new HashMap<>();
    final Map<Long, Set<Long>> members = new HashMap<>();
    final Map<Long, List<Long>> requests = new HashMap<>();
    final List<JSONObject> posts = new ArrayList<>(), comments = new ArrayList<>(), photos = new ArrayList<>(),
            photoAlbums = new ArrayList<>(), videos = new ArrayList<>(), videoAlbums = new ArrayList<>(),
            audios = new ArrayList<>(), docs = new ArrayList<>(), messages = new ArrayList<>(), chats = new ArrayList<>();
    final Map<Long, JSONObject> polls = new LinkedHashMap<>();
    /** "type:owner:item" -> users who liked it, in order. */
    final Map<String, Set<Long>> likes = new HashMap<>();
    /** "owner_post" -> users who reposted it. */
    final Map<String, Set<Long>> reposters = new HashMap<>();
    final List<String> faves = new ArrayList<>();
    /** Issued access tokens -> user id. Only these are valid. */
    final Map<String, Long> tokens = new ConcurrentHashMap<>();
    final Map<String, JSONObject> uploadServers = new ConcurrentHashMap<>();
    final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();
    /** Uploaded file bytes, by blob name; served at /upl/<name>. */
    final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private final Map<String, Long> seq = new HashMap<>();

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static State load() throws Exception {
        String text;
        try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json missing from the jar");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        State s = new State();
        s.seed(new JSONObject(text));
        return s;
    }

    private void seed(JSONObject j) {
        me = j.getLong("me");
        // Communities' own access tokens: a call with one acts as the community (a negative id).
        JSONObject ct = j.optJSONObject("community_tokens");
        if (ct != null) for (String token : ct.keySet()) tokens.put(token, -ct.getLong(token));
        for (JSONObject u : list(j, "users")) users.put(u.getLong("id"), u);
        for (Object f : j.getJSONArray("friends")) friends.add(((Number) f).longValue());
        for (JSONObject g : list(j, "groups")) {
            long id = g.getLong("id");
            groups.put(id, g);
            Map<Long, Integer> a = new HashMap<>();
            JSONObject aj = g.optJSONObject("admins");
            if (aj != null) for (String k : aj.keySet()) a.put(Long.parseLong(k), level(aj.getString(k)));
            admins.put(id, a);
            Set<Long> m = new LinkedHashSet<>();
            for (Object o : g.optJSONArray("members", new JSONArray())) m.add(((Number) o).longValue());
            m.addAll(a.keySet());
            members.put(id, m);
            List<Long> r = new ArrayList<>();
            for (Object o : g.optJSONArray("requests", new JSONArray())) r.add(((Number) o).longValue());
            requests.put(id, r);
            g.remove("admins");
            g.remove("members");
            g.remove("requests");
        }
        posts.addAll(list(j, "posts"));
        for (JSONObject p : posts) {
            p.put("post_type", p.optString("post_type", "post"));
            JSONArray likers = p.optJSONArray("likers");
            Set<Long> ls = likeSet("post", p.getLong("owner_id"), p.getLong("id"));
            if (likers != null) for (Object o : likers) ls.add(((Number) o).longValue());
            p.remove("likers");
        }
        comments.addAll(list(j, "comments"));
        photoAlbums.addAll(list(j, "photo_albums"));
        photos.addAll(list(j, "photos"));
        videoAlbums.addAll(list(j, "video_albums"));
        videos.addAll(list(j, "videos"));
        audios.addAll(list(j, "audios"));
        docs.addAll(list(j, "docs"));
        for (JSONObject p : list(j, "polls")) polls.put(p.getLong("id"), p);
        messages.addAll(list(j, "messages"));
        chats.addAll(list(j, "chats"));
        for (Object f : j.getJSONArray("faves")) faves.add((String) f);
    }

    static int level(String role) {
        return switch (role) {
            case "admin", "administrator" -> 3;
            case "editor" -> 2;
            case "moderator" -> 1;
            default -> 0;
        };
    }

    /** Reads a seed list; "ago": seconds before now and "in": seconds after now become "date". */
    private static List<JSONObject> list(JSONObject j, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = j.optJSONArray(key);
        if (a == null) return out;
        long now = now();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.has("ago")) o.put("date", now - o.getLong("ago"));
            if (o.has("in")) o.put("date", now + o.getLong("in"));
            o.remove("ago");
            o.remove("in");
            out.add(o);
        }
        return out;
    }

    /** Next id for a kind ("photo", "post-170001" ...), above every id of that kind already in state. */
    synchronized long nextId(String kind, Collection<JSONObject> existing, Long owner) {
        Long cur = seq.get(kind);
        if (cur == null) {
            long max = 0;
            for (JSONObject o : existing) if (owner == null || o.getLong("owner_id") == owner) max = Math.max(max, o.getLong("id"));
            cur = max;
        }
        seq.put(kind, cur + 1);
        return cur + 1;
    }

    Set<Long> likeSet(String type, long owner, long item) {
        return likes.computeIfAbsent(type + ":" + owner + ":" + item, k -> new LinkedHashSet<>());
    }

    Set<Long> repostSet(long owner, long post) {
        return reposters.computeIfAbsent(owner + "_" + post, k -> new LinkedHashSet<>());
    }

    int adminLevel(long groupId, long user) {
        Map<Long, Integer> a = admins.get(groupId);
        return a == null ? 0 : a.getOrDefault(user, 0);
    }

    /** Can the user manage the wall of owner (own wall, or editor+ of the group)? */
    boolean canManage(long owner, long user) {
        return owner == user || (owner < 0 && adminLevel(-owner, user) >= 2);
    }

    boolean ownerExists(long owner) {
        return owner > 0 ? users.containsKey(owner) : groups.containsKey(-owner);
    }

    JSONObject findPost(long owner, long id) {
        for (JSONObject p : posts) if (p.getLong("owner_id") == owner && p.getLong("id") == id) return p;
        return null;
    }

    static JSONObject find(Collection<JSONObject> list, long owner, long id) {
        for (JSONObject o : list) if (o.getLong("id") == id && o.getLong("owner_id") == owner) return o;
        return null;
    }

    /** Postponed posts whose time has come are published, as VK does. */
    void publishDue() {
        long now = now();
        for (JSONObject p : posts) if (p.getString("post_type").equals("postpone") && p.getLong("date") <= now) p.put("post_type", "post");
    }

    // ---------------------------------------------------------------- rendering

    static String img(String key, int w, int h) {
        return BASE + "/img/" + key + "_" + w + "x" + h + ".png";
    }

    static Set<String> fieldSet(String fields) {
        Set<String> s = new LinkedHashSet<>();
        if (fields != null) for (String f : fields.split(",")) if (!f.isBlank()) s.add(f.trim());
        return s;
    }

    JSONObject user(long id, Set<String> fields) {
        JSONObject u = users.get(id);
        if (u == null) return null;
        JSONObject o = new JSONObject().put("id", id).put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"));
        if (u.has("deactivated")) o.put("deactivated", u.getString("deactivated"));
        for (String f : fields) {
            switch (f) {
                case "photo_50" -> o.put(f, img("u" + id, 50, 50));
                case "photo_100" -> o.put(f, img("u" + id, 100, 100));
                case "photo_200", "photo_200_orig", "photo_max" -> o.put(f, img("u" + id, 200, 200));
                case "photo_400_orig", "photo_max_orig" -> o.put(f, img("u" + id, 400, 400));
                case "online" -> o.put(f, u.optInt("online", 0));
                case "sex" -> o.put(f, u.optInt("sex", 0));
                case "screen_name", "domain" -> o.put(f, u.optString("screen_name", "id" + id));
                case "status" -> o.put(f, u.optString("status", ""));
                case "bdate" -> { if (u.has("bdate")) o.put(f, u.getString("bdate")); }
                case "city" -> { if (u.has("city")) o.put(f, new JSONObject().put("id", 1).put("title", u.getString("city"))); }
                case "has_photo" -> o.put(f, 1);
                case "is_friend" -> o.put(f, friends.contains(id) ? 1 : 0);
                case "can_write_private_message" -> o.put(f, 1);
                case "photo_id" -> o.put(f, id + "_1");
                default -> { }
            }
        }
        return o;
    }

    JSONObject group(long id, Set<String> fields, long viewer) {
        JSONObject g = groups.get(id);
        if (g == null) return null;
        JSONObject o = new JSONObject().put("id", id).put("name", g.getString("name"))
                .put("screen_name", g.optString("screen_name", "club" + id)).put("is_closed", g.optInt("is_closed", 0))
                .put("type", g.optString("type", "group"));
        if (g.has("deactivated")) o.put("deactivated", g.getString("deactivated"));
        int level = adminLevel(id, viewer);
        o.put("is_admin", level > 0 ? 1 : 0);
        if (level > 0) o.put("admin_level", level);
        o.put("is_member", members.getOrDefault(id, Set.of()).contains(viewer) ? 1 : 0);
        o.put("photo_50", img("g" + id, 50, 50)).put("photo_100", img("g" + id, 100, 100)).put("photo_200", img("g" + id, 200, 200));
        for (String f : fields) {
            switch (f) {
                case "members_count" -> o.put(f, g.optLong("members_count", 0));
                case "activity", "status", "description", "site" -> o.put(f, g.optString(f, ""));
                case "verified" -> o.put(f, g.optInt("verified", 0));
                case "can_post" -> o.put(f, level > 0 || g.optInt("is_closed", 0) == 0 ? 1 : 0);
                case "can_see_all_posts", "can_upload_doc", "can_message" -> o.put(f, 1);
                case "cover" -> o.put(f, new JSONObject().put("enabled", 0));
                case "counters" -> o.put(f, new JSONObject().put("photos", count(photos, -id)).put("albums", count(photoAlbums, -id))
                        .put("videos", count(videos, -id)).put("docs", count(docs, -id)).put("topics", 0));
                default -> { } // ban_info and anything else: never present
            }
        }
        return o;
    }

    static int count(Collection<JSONObject> list, long owner) {
        int n = 0;
        for (JSONObject o : list) if (o.getLong("owner_id") == owner) n++;
        return n;
    }

    JSONObject photo(JSONObject p) {
        long owner = p.getLong("owner_id"), id = p.getLong("id");
        int w = p.optInt("width", 0), h = p.optInt("height", 0);
        JSONObject o = new JSONObject().put("id", id).put("album_id", p.getLong("album_id")).put("owner_id", owner);
        if (owner < 0) o.put("user_id", 100);
        String blob = p.optString("blob", null);
        int max = Math.max(Math.max(w, h), 1);
        for (int size : PHOTO_SIZES) {
            if (size > 604 && size > max) continue;
            double k = Math.min(1.0, size / (double) max);
            int sw = Math.max(1, (int) Math.round((w == 0 ? size : w) * k)), sh = Math.max(1, (int) Math.round((h == 0 ? size : h) * k));
            o.put("photo_" + size, blob != null ? BASE + "/upl/" + blob : img("p" + owner + "_" + id, sw, sh));
        }
        o.put("width", w).put("height", h).put("text", p.optString("text", "")).put("date", p.getLong("date"));
        return o;
    }

    JSONObject video(JSONObject v) {
        long owner = v.getLong("owner_id"), id = v.getLong("id");
        String key = "v" + owner + "_" + id;
        return new JSONObject().put("id", id).put("owner_id", owner).put("title", v.getString("title"))
                .put("description", v.optString("description", "")).put("duration", v.optInt("duration", 0))
                .put("photo_130", img(key, 130, 98)).put("photo_320", img(key, 320, 240)).put("photo_800", img(key, 800, 450))
                .put("first_frame_320", img(key + "f", 320, 240)).put("first_frame_130", img(key + "f", 130, 98))
                .put("date", v.getLong("date")).put("adding_date", v.getLong("date")).put("views", v.optLong("views", 0))
                .put("comments", v.optInt("comments", 0)).put("can_add", 1).put("width", 1280).put("height", 720)
                .put("player", BASE + "/video_ext.php?oid=" + owner + "&id=" + id + "&hash=" + Integer.toHexString(key.hashCode()));
    }

    JSONObject audio(JSONObject a) {
        return new JSONObject().put("id", a.getLong("id")).put("owner_id", a.getLong("owner_id")).put("artist", a.getString("artist"))
                .put("title", a.getString("title")).put("duration", a.optInt("duration", 0)).put("date", a.optLong("date", now()));
    }

    static int docType(String ext) {
        return switch (ext.toLowerCase()) {
            case "txt", "pdf", "doc", "docx", "odt", "rtf", "log" -> 1;
            case "zip", "rar", "7z", "gz" -> 2;
            case "gif" -> 3;
            case "jpg", "jpeg", "png", "bmp", "webp" -> 4;
            case "mp3", "ogg", "wav" -> 5;
            case "mp4", "avi", "mkv" -> 6;
            case "epub", "fb2" -> 7;
            default -> 8;
        };
    }

    JSONObject doc(JSONObject d) {
        long owner = d.getLong("owner_id"), id = d.getLong("id");
        String ext = d.optString("ext", "txt");
        int type = docType(ext);
        JSONObject o = new JSONObject().put("id", id).put("owner_id", owner).put("title", d.getString("title"))
                .put("size", d.optLong("size", 0)).put("ext", ext).put("url", BASE + "/doc/" + owner + "_" + id)
                .put("date", d.getLong("date")).put("type", type);
        if (type == 3 || type == 4) {
            String key = "d" + owner + "_" + id;
            JSONArray sizes = new JSONArray();
            int[][] dims = {{100, 75, 's'}, {130, 98, 'm'}, {604, 453, 'x'}};
            for (int[] s : dims) {
                String src = d.has("blob") && type == 4 ? BASE + "/upl/" + d.getString("blob") : img(key, s[0], s[1]);
                sizes.put(new JSONObject().put("src", src).put("width", s[0]).put("height", s[1]).put("type", String.valueOf((char) s[2])));
            }
            JSONObject preview = new JSONObject().put("photo", new JSONObject().put("sizes", sizes));
            if (type == 3) preview.put("video", new JSONObject().put("src", o.getString("url")).put("width", 320).put("height", 240).put("file_size", d.optLong("size", 0)));
            o.put("preview", preview);
        }
        return o;
    }

    JSONObject poll(JSONObject p, long viewer) {
        JSONObject votes = p.optJSONObject("voters");
        if (votes == null) p.put("voters", votes = new JSONObject());
        JSONArray answers = new JSONArray();
        long total = 0;
        JSONArray src = p.getJSONArray("answers");
        long[] counts = new long[src.length()];
        for (int i = 0; i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            counts[i] = a.optLong("votes", 0);
            for (String u : votes.keySet()) if (votes.getLong(u) == a.getLong("id")) counts[i]++;
            total += counts[i];
        }
        for (int i = 0; i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            double rate = total == 0 ? 0 : Math.round(counts[i] * 10000.0 / total) / 100.0;
            answers.put(new JSONObject().put("id", a.getLong("id")).put("text", a.getString("text")).put("votes", counts[i]).put("rate", rate));
        }
        return new JSONObject().put("id", p.getLong("id")).put("owner_id", p.getLong("owner_id")).put("created", p.getLong("date"))
                .put("question", p.getString("question")).put("votes", total)
                .put("answer_id", votes.optLong(Long.toString(viewer), 0)).put("anonymous", p.optInt("anonymous", 0) != 0)
                .put("answers", answers);
    }

    /** One stored attachment (a "photo-1_2" reference or an inline link object) as VK shows it; null if gone. */
    JSONObject attachment(Object a, long viewer) {
        if (a instanceof JSONObject jo) return jo;
        Matcher m = REF.matcher((String) a);
        if (!m.matches()) return null;
        String type = m.group(1);
        long owner = Long.parseLong(m.group(2)), id = Long.parseLong(m.group(3));
        JSONObject body = switch (type) {
            case "photo" -> { JSONObject x = find(photos, owner, id); yield x == null ? null : photo(x); }
            case "video" -> { JSONObject x = find(videos, owner, id); yield x == null ? null : video(x); }
            case "audio" -> { JSONObject x = find(audios, owner, id); yield x == null ? null : audio(x); }
            case "doc" -> { JSONObject x = find(docs, owner, id); yield x == null ? null : doc(x); }
            case "wall" -> { JSONObject x = findPost(owner, id); yield x == null ? null : post(x, viewer, true); }
            default -> { JSONObject x = polls.get(id); yield x == null ? null : poll(x, viewer); }
        };
        return body == null ? null : new JSONObject().put("type", type).put(type, body);
    }

    JSONArray attachments(JSONArray stored, long viewer) {
        JSONArray out = new JSONArray();
        if (stored != null) for (Object a : stored) {
            JSONObject r = attachment(a, viewer);
            if (r != null) out.put(r);
        }
        return out;
    }

    int commentCount(long owner, long post) {
        int n = 0;
        for (JSONObject c : comments) if (c.getLong("owner_id") == owner && c.getLong("post_id") == post) n++;
        return n;
    }

    JSONObject post(JSONObject p, long viewer, boolean inner) {
        long owner = p.getLong("owner_id"), id = p.getLong("id");
        String type = p.getString("post_type");
        JSONObject o = new JSONObject().put("id", id).put("owner_id", owner).put("from_id", p.getLong("from_id"))
                .put("date", p.getLong("date")).put("post_type", type).put("text", p.optString("text", ""));
        if (p.has("signer_id")) o.put("signer_id", p.getLong("signer_id"));
        JSONArray att = attachments(p.optJSONArray("attachments"), viewer);
        if (att.length() > 0) o.put("attachments", att);
        o.put("post_source", new JSONObject().put("type", "vk"));
        if (inner) return o;
        if (p.optInt("is_pinned", 0) == 1) o.put("is_pinned", 1);
        o.put("marked_as_ads", 0);
        if (canManage(owner, viewer)) o.put("can_edit", 1).put("can_delete", 1).put("can_pin", owner < 0 ? 1 : 0);
        if (p.optInt("friends_only", 0) == 1) o.put("friends_only", 1);
        o.put("comments", new JSONObject().put("count", commentCount(owner, id)).put("can_post", p.optInt("close_comments", 0) == 1 ? 0 : 1)
                .put("groups_can_post", true));
        Set<Long> ls = likeSet("post", owner, id);
        o.put("likes", new JSONObject().put("count", ls.size()).put("user_likes", ls.contains(viewer) ? 1 : 0)
                .put("can_like", ls.contains(viewer) ? 0 : 1).put("can_publish", 1));
        Set<Long> rs = repostSet(owner, id);
        o.put("reposts", new JSONObject().put("count", p.optInt("reposts", 0) + rs.size()).put("user_reposted", rs.contains(viewer) ? 1 : 0));
        if (type.equals("post")) o.put("views", new JSONObject().put("count", p.optLong("views", 0)));
        if (p.has("copy_of")) {
            String[] c = p.getString("copy_of").split("_");
            JSONObject orig = findPost(Long.parseLong(c[0]), Long.parseLong(c[1]));
            JSONArray ch = new JSONArray();
            if (orig != null) ch.put(post(orig, viewer, true));
            o.put("copy_history", ch);
        }
        return o;
    }

    static final Set<String> AUTHOR_FIELDS = Set.of("sex", "screen_name", "photo_50", "photo_100", "online");

    /** Adds "profiles" and "groups" for every user or group id in the rendered items (owner_id, from_id, signer_id, copies). */
    void addAuthors(JSONObject answer, JSONArray items, long viewer) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object it : items) collectAuthors((JSONObject) it, ids);
        JSONArray profiles = new JSONArray(), grs = new JSONArray();
        for (long id : ids) {
            JSONObject r = id > 0 ? user(id, AUTHOR_FIELDS) : group(-id, Set.of(), viewer);
            if (r != null) (id > 0 ? profiles : grs).put(r);
        }
        answer.put("profiles", profiles).put("groups", grs);
    }

    private static void collectAuthors(JSONObject o, Set<Long> ids) {
        for (String k : new String[]{"owner_id", "from_id", "signer_id", "user_id"}) if (o.has(k) && o.get(k) instanceof Number) {
            long v = o.getLong(k);
            if (v != 0 && !(k.equals("user_id") && v == 100)) ids.add(v);
        }
        JSONArray ch = o.optJSONArray("copy_history");
        if (ch != null) for (Object c : ch) collectAuthors((JSONObject) c, ids);
    }
}
