// Stand-in for VK's API server (api.vk.com, oauth.vk.com), used only for runs and tests of the app.
// The API methods the app calls, each computed from State and the request's parameters.
package vkapi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Methods {
    interface Handler {
        Object call(Call c) throws ApiError;
    }

    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static ApiError bad(String what) {
        return new ApiError(100, "One of the parameters specified was missing or invalid: " + what);
    }

    static ApiError denied(String what) {
        return new ApiError(15, "Access denied: " + what);
    }

    /** One call's parameters and the signed-in user its token belongs to. */
    static final class Call {
        final Map<String, String> p;
        final long uid;

        Call(Map<String, String> p, long uid) {
            this.p = p;
            this.uid = uid;
        }

        boolean has(String k) {
            String v = p.get(k);
            return v != null && !v.isEmpty();
        }

        String s(String k, String def) {
            return has(k) ? p.get(k) : def;
        }

        String req(String k) throws ApiError {
            if (!has(k)) throw bad(k + " is missing");
            return p.get(k);
        }

        long l(String k, long def) throws ApiError {
            if (!has(k)) return def;
            try {
                return Long.parseLong(p.get(k).trim());
            } catch (NumberFormatException e) {
                throw bad(k + " not integer");
            }
        }

        long lreq(String k) throws ApiError {
            req(k);
            return l(k, 0);
        }

        int count(int def, int max) throws ApiError {
            return (int) Math.max(0, Math.min(max, l("count", def)));
        }

        int offset() throws ApiError {
            return (int) Math.max(0, l("offset", 0));
        }

        boolean flag(String k) {
            String v = p.get(k);
            return "1".equals(v) || "true".equals(v);
        }

        Set<String> fields() {
            return State.fieldSet(p.get("fields"));
        }
    }

    final State s;
    final Map<String, Handler> handlers = new LinkedHashMap<>();
    final Vkscript script;
    private final SecureRandom random = new SecureRandom();

    Methods(State s) {
        this.s = s;
        register();
        script = new Vkscript(this);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A whole API answer, as the front door sends it: {"response":...} or {"error":...}. */
    JSONObject dispatch(String method, Map<String, String> params) {
        synchronized (s) {
            try {
                if (!method.equals("execute") && !handlers.containsKey(method)) throw new ApiError(3, "Unknown method passed");
                String token = params.get("access_token");
                Long uid = token == null ? null : s.tokens.get(token);
                if (uid == null) throw new ApiError(5, "User authorization failed: invalid access_token (4).");
                Call c = new Call(params, uid);
                if (method.equals("execute")) return script.run(c);
                Object r = inner(method, params, uid);
                return new JSONObject().put("response", r == null ? JSONObject.NULL : r);
            } catch (ApiError e) {
                return error(e, method, params);
            }
        }
    }

    /** Runs one method for a user; also what API.x.y(...) calls inside execute. */
    Object inner(String method, Map<String, String> params, long uid) throws ApiError {
        Handler h = handlers.get(method);
        if (h == null) throw new ApiError(3, "Unknown method passed");
        s.publishDue();
        try {
            return h.call(new Call(params, uid));
        } catch (JSONException | IllegalArgumentException e) {
            throw bad(e.getMessage());
        }
    }

    static JSONObject error(ApiError e, String method, Map<String, String> params) {
        JSONArray rp = new JSONArray();
        rp.put(new JSONObject().put("key", "oauth").put("value", "1"));
        rp.put(new JSONObject().put("key", "method").put("value", method));
        for (Map.Entry<String, String> en : params.entrySet()) {
            if (!en.getKey().equals("access_token")) rp.put(new JSONObject().put("key", en.getKey()).put("value", en.getValue()));
        }
        return new JSONObject().put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()).put("request_params", rp));
    }

    private void h(String name, Handler h) {
        handlers.put(name, h);
    }

    // ------------------------------------------------------------------ helpers

    static <T> List<T> page(List<T> all, int offset, int count) {
        if (offset >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + count)));
    }

    static JSONObject listAnswer(int total, JSONArray items) {
        return new JSONObject().put("count", total).put("items", items);
    }

    JSONObject group(long id) throws ApiError {
        JSONObject g = s.groups.get(id);
        if (g == null) throw bad("group_id is undefined");
        return g;
    }

    void checkOwner(long owner) throws ApiError {
        if (!s.ownerExists(owner)) throw bad("owner_id is incorrect");
    }

    /** Closed or deleted communities show their content to members only. */
    void checkVisible(long owner, long uid) throws ApiError {
        checkOwner(owner);
        if (owner > 0) return;
        JSONObject g = s.groups.get(-owner);
        if (g.has("deactivated")) throw denied("group is blocked");
        if (g.optInt("is_closed", 0) != 0 && !s.members.get(-owner).contains(uid)) throw denied("this wall available only for community members");
    }

    JSONObject post(long owner, long id) throws ApiError {
        JSONObject p = s.findPost(owner, id);
        if (p == null) throw bad("post_id is invalid");
        return p;
    }

    /** Checks an attachments parameter ("photo-1_2,poll5_6,https://...") and turns it into stored form. */
    JSONArray parseAttachments(String value, long uid) throws ApiError {
        JSONArray out = new JSONArray();
        if (value == null) return out;
        for (String a : value.split(",")) {
            a = a.trim();
            if (a.isEmpty()) continue;
            if (a.startsWith("http://") || a.startsWith("https://")) {
                String host = a.replaceFirst("^https?://", "").replaceFirst("/.*$", "");
                out.put(new JSONObject().put("type", "link").put("link", new JSONObject().put("url", a).put("title", host)
                        .put("caption", host).put("description", "").put("is_external", 1)));
            } else if (s.attachment(a, uid) != null) {
                out.put(a);
            } else {
                throw bad("attachments: " + a + " is invalid");
            }
        }
        return out;
    }

    JSONArray renderPosts(List<JSONObject> posts, long uid) {
        JSONArray items = new JSONArray();
        for (JSONObject p : posts) items.put(s.post(p, uid, false));
        return items;
    }

    JSONObject postsAnswer(int total, List<JSONObject> posts, Call c) {
        JSONArray items = renderPosts(posts, c.uid);
        JSONObject r = listAnswer(total, items);
        if (c.flag("extended")) s.addAuthors(r, items, c.uid);
        return r;
    }

    static final Comparator<JSONObject> NEWEST = Comparator.comparingLong((JSONObject o) -> o.getLong("date"))
            .thenComparingLong(o -> o.getLong("id")).reversed();

    JSONObject upload(Call c, String kind) throws ApiError {
        String key = kind.equals("doc") ? c.req("file") : c.req("photo");
        JSONObject u = s.uploads.get(key);
        if (u == null || !u.getString("kind").equals(kind) || u.optBoolean("used")) throw bad(kind.equals("doc") ? "file is invalid" : "photos_list is invalid");
        if (!kind.equals("doc") && (!c.s("server", "").equals(String.valueOf(u.getLong("server"))) || !c.s("hash", "").equals(u.getString("hash")))) {
            throw new ApiError(121, "Invalid hash");
        }
        if (u.getLong("user_id") != c.uid) throw bad("upload belongs to another user");
        u.put("used", true);
        return u;
    }

    JSONObject savePhoto(JSONObject u, long owner, long album, String caption) {
        int w = 0, h = 0;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(s.blobs.get(u.getString("blob"))));
            if (img != null) {
                w = img.getWidth();
                h = img.getHeight();
            }
        } catch (Exception ignored) {
            // not an image the JDK reads: sizes stay 0, as VK leaves them for odd files
        }
        JSONObject p = new JSONObject().put("owner_id", owner).put("id", s.nextId("photo", s.photos, null)).put("album_id", album)
                .put("width", w).put("height", h).put("text", caption).put("date", State.now()).put("blob", u.getString("blob"));
        s.photos.add(p);
        return p;
    }

    JSONObject uploadServer(Call c, String kind, long groupId) {
        String key = randomHex(8);
        s.uploadServers.put(key, new JSONObject().put("kind", kind).put("group_id", groupId).put("user_id", c.uid));
        return new JSONObject().put("upload_url", State.BASE + "/upload/" + (kind.equals("doc") ? "doc" : "photo") + "/" + key);
    }

    /** Called by the front door for a multipart POST to an upload_url. */
    JSONObject receiveUpload(String serverKey, String fileName, byte[] bytes) {
        synchronized (s) {
            JSONObject server = s.uploadServers.get(serverKey);
            if (server == null) return new JSONObject().put("error", "upload server unknown");
            if (bytes == null || bytes.length == 0) return new JSONObject().put("error", "no file");
            String token = randomHex(12);
            s.blobs.put(token, bytes);
            long serverNo = 600000 + Math.abs(serverKey.hashCode() % 100000);
            String hash = randomHex(16);
            String kind = server.getString("kind");
            s.uploads.put(token, new JSONObject(server.toString()).put("blob", token).put("server", serverNo).put("hash", hash)
                    .put("file_name", fileName == null ? "file" : fileName).put("size", bytes.length));
            if (kind.equals("doc")) return new JSONObject().put("file", token);
            return new JSONObject().put("server", serverNo).put("photo", token).put("hash", hash);
        }
    }

    long[] parseOwnerItem(String ref, String prefix) throws ApiError {
        Matcher m = Pattern.compile(prefix + "(-?\\d+)_(\\d+)").matcher(ref.trim());
        if (!m.matches()) throw bad(ref + " is invalid");
        return new long[]{Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
    }

    long peerOf(JSONObject m) {
        return m.getLong("peer_id");
    }

    JSONObject message(JSONObject m, long uid) {
        long peer = m.getLong("peer_id"), from = m.getLong("from_id");
        JSONObject o = new JSONObject().put("id", m.getLong("id")).put("date", m.getLong("date")).put("out", from == uid ? 1 : 0)
                .put("user_id", peer > 2000000000L || peer < 0 ? from : peer).put("from_id", from)
                .put("read_state", m.optInt("read_state", 1)).put("body", m.optString("text", "")).put("title", " ... ");
        if (peer > 2000000000L) {
            long chatId = peer - 2000000000L;
            for (JSONObject ch : s.chats) if (ch.getLong("id") == chatId) {
                o.put("chat_id", chatId).put("title", ch.getString("title")).put("users_count", ch.getJSONArray("users").length())
                        .put("admin_id", ch.getJSONArray("users").getLong(0));
            }
        }
        JSONArray att = s.attachments(m.optJSONArray("attachments"), uid);
        if (att.length() > 0) o.put("attachments", att);
        return o;
    }

    Set<Long> likeTarget(Call c) throws ApiError {
        String type = c.req("type");
        long owner = c.l("owner_id", c.uid), item = c.lreq("item_id");
        boolean exists = switch (type) {
            case "post" -> s.findPost(owner, item) != null;
            case "photo" -> State.find(s.photos, owner, item) != null;
            case "video" -> State.find(s.videos, owner, item) != null;
            case "comment" -> State.find(s.comments, owner, item) != null;
            default -> throw bad("type is invalid");
        };
        if (!exists) throw bad("object not found");
        return s.likeSet(type, owner, item);
    }

    static int stat(long group, LocalDate day, String what, int base) {
        int h = Math.abs((int) (group * 31 + day.toEpochDay() * 17 + what.hashCode()));
        return Math.max(0, base / 2 + h % Math.max(1, base));
    }

    // ------------------------------------------------------------------ methods

    private void register() {
        // ---------------------------------------------------------------- wall
        h("wall.get", c -> {
            long owner = c.l("owner_id", c.uid);
            checkVisible(owner, c.uid);
            String filter = c.s("filter", "all");
            boolean manage = s.canManage(owner, c.uid);
            if (filter.equals("postponed") && !manage) throw denied("postponed posts are visible to community editors only");
            Predicate<JSONObject> keep = switch (filter) {
                case "postponed" -> p -> p.getString("post_type").equals("postpone");
                case "suggests" -> p -> p.getString("post_type").equals("suggest") && (manage || p.getLong("from_id") == c.uid);
                case "owner" -> p -> p.getString("post_type").equals("post") && p.getLong("from_id") == owner;
                case "others" -> p -> p.getString("post_type").equals("post") && p.getLong("from_id") != owner;
                case "all" -> p -> p.getString("post_type").equals("post");
                default -> throw bad("filter is invalid");
            };
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : s.posts) if (p.getLong("owner_id") == owner && keep.test(p)) list.add(p);
            if (filter.equals("postponed")) {
                list.sort(Comparator.comparingLong(p -> p.getLong("date")));
            } else {
                list.sort(NEWEST);
                list.sort(Comparator.comparingInt(p -> -p.optInt("is_pinned", 0)));
            }
            return postsAnswer(list.size(), page(list, c.offset(), c.count(20, 100)), c);
        });
        h("wall.getById", c -> {
            List<JSONObject> list = new ArrayList<>();
            for (String ref : c.req("posts").split(",")) {
                if (ref.isBlank()) continue;
                long[] oi = parseOwnerItem(ref, "(?:wall)?");
                JSONObject p = s.findPost(oi[0], oi[1]);
                if (p != null && (p.getString("post_type").equals("post") || s.canManage(oi[0], c.uid) || p.getLong("from_id") == c.uid)) list.add(p);
            }
            if (!c.flag("extended")) return renderPosts(list, c.uid);
            JSONObject r = postsAnswer(list.size(), list, c);
            r.remove("count");
            return r;
        });
        h("wall.post", c -> {
            long owner = c.l("owner_id", c.uid);
            checkOwner(owner);
            long now = State.now();
            long publish = c.l("publish_date", 0);
            boolean manage = s.canManage(owner, c.uid);
            if (c.has("post_id")) {
                JSONObject p = post(owner, c.lreq("post_id"));
                if (!manage) throw denied("no access to publish this post");
                if (p.getString("post_type").equals("post")) throw bad("post is already published");
                if (c.has("message")) p.put("text", c.p.get("message"));
                if (c.has("attachments")) p.put("attachments", parseAttachments(c.p.get("attachments"), c.uid));
                if (p.getString("post_type").equals("suggest")) {
                    if (c.flag("signed")) p.put("signer_id", p.getLong("from_id"));
                    p.put("from_id", owner);
                }
                p.put("post_type", publish > now ? "postpone" : "post").put("date", publish > now ? publish : now);
                return new JSONObject().put("post_id", p.getLong("id"));
            }
            String text = c.s("message", "");
            JSONArray att = parseAttachments(c.p.get("attachments"), c.uid);
            if (text.isBlank() && att.length() == 0) throw bad("message is empty or invalid");
            if (owner != c.uid && owner > 0) throw denied("you can post only to your own wall here");
            if (owner < 0) checkVisible(owner, c.uid);
            JSONObject g = owner < 0 ? s.groups.get(-owner) : null;
            if (g != null && !manage && g.optString("type").equals("event")) throw denied("posting is closed");
            String type = (owner < 0 && !manage) ? "suggest" : (publish > now ? "postpone" : "post");
            long from = owner < 0 && manage && (c.flag("from_group") || g.optString("type").equals("page")) ? owner : c.uid;
            JSONObject p = new JSONObject().put("owner_id", owner).put("id", s.nextId("post" + owner, s.posts, owner))
                    .put("from_id", from).put("date", type.equals("postpone") ? publish : now).put("post_type", type)
                    .put("text", text).put("attachments", att).put("views", 0);
            if (from == owner && owner < 0 && c.flag("signed")) p.put("signer_id", c.uid);
            if (c.flag("close_comments")) p.put("close_comments", 1);
            s.posts.add(p);
            return new JSONObject().put("post_id", p.getLong("id"));
        });
        h("wall.delete", c -> {
            long owner = c.l("owner_id", c.uid);
            JSONObject p = post(owner, c.lreq("post_id"));
            if (!s.canManage(owner, c.uid) && p.getLong("from_id") != c.uid) throw denied("you can't delete this post");
            s.posts.remove(p);
            s.comments.removeIf(k -> k.getLong("owner_id") == owner && k.getLong("post_id") == p.getLong("id"));
            return 1;
        });
        // wall.pin / wall.unpin: a wall has one pinned post; pinning another unpins it.
        h("wall.pin", c -> {
            long owner = c.l("owner_id", c.uid);
            JSONObject p = post(owner, c.lreq("post_id"));
            if (!s.canManage(owner, c.uid) || !p.getString("post_type").equals("post")) throw denied("you can't pin this post");
            for (JSONObject q : s.posts) if (q.getLong("owner_id") == owner) q.remove("is_pinned");
            p.put("is_pinned", 1);
            return 1;
        });
        h("wall.unpin", c -> {
            long owner = c.l("owner_id", c.uid);
            JSONObject p = post(owner, c.lreq("post_id"));
            if (!s.canManage(owner, c.uid)) throw denied("you can't unpin this post");
            p.remove("is_pinned");
            return 1;
        });
        h("wall.repost", c -> {
            long[] oi = parseOwnerItem(c.req("object"), "wall");
            JSONObject orig = post(oi[0], oi[1]);
            if (!orig.getString("post_type").equals("post")) throw bad("object is invalid");
            checkVisible(oi[0], c.uid);
            long target = c.has("group_id") ? -c.l("group_id", 0) : c.uid;
            if (target < 0) {
                group(-target);
                if (!s.canManage(target, c.uid)) throw denied("you are not an editor of this community");
            }
            JSONObject p = new JSONObject().put("owner_id", target).put("id", s.nextId("post" + target, s.posts, target))
                    .put("from_id", target).put("date", State.now()).put("post_type", "post").put("text", c.s("message", ""))
                    .put("attachments", new JSONArray()).put("views", 0).put("copy_of", oi[0] + "_" + oi[1]);
            s.posts.add(p);
            s.repostSet(oi[0], oi[1]).add(c.uid);
            Set<Long> likes = s.likeSet("post", oi[0], oi[1]);
            if (target == c.uid) likes.add(c.uid);
            return new JSONObject().put("success", 1).put("post_id", p.getLong("id"))
                    .put("reposts_count", orig.optInt("reposts", 0) + s.repostSet(oi[0], oi[1]).size()).put("likes_count", likes.size());
        });
        h("wall.getComments", c -> {
            long owner = c.l("owner_id", c.uid);
            checkVisible(owner, c.uid);
            JSONObject p = post(owner, c.lreq("post_id"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject k : s.comments) if (k.getLong("owner_id") == owner && k.getLong("post_id") == p.getLong("id")) list.add(k);
            list.sort(Comparator.comparingLong((JSONObject k) -> k.getLong("date")).thenComparingLong(k -> k.getLong("id")));
            if (c.s("sort", "asc").equals("desc")) java.util.Collections.reverse(list);
            JSONArray items = new JSONArray();
            for (JSONObject k : page(list, c.offset(), c.count(10, 100))) {
                JSONObject o = new JSONObject().put("id", k.getLong("id")).put("from_id", k.getLong("from_id")).put("post_id", k.getLong("post_id"))
                        .put("owner_id", owner).put("parents_stack", new JSONArray()).put("date", k.getLong("date")).put("text", k.optString("text", ""));
                Set<Long> ls = s.likeSet("comment", owner, k.getLong("id"));
                o.put("likes", new JSONObject().put("count", ls.size()).put("user_likes", ls.contains(c.uid) ? 1 : 0).put("can_like", 1));
                JSONArray att = s.attachments(k.optJSONArray("attachments"), c.uid);
                if (att.length() > 0) o.put("attachments", att);
                items.put(o);
            }
            JSONObject r = listAnswer(list.size(), items).put("current_level_count", list.size())
                    .put("can_post", p.optInt("close_comments", 0) == 1 ? 0 : 1).put("groups_can_post", true);
            if (c.flag("extended")) s.addAuthors(r, items, c.uid);
            return r;
        });
        h("wall.createComment", c -> {
            long owner = c.l("owner_id", c.uid);
            checkVisible(owner, c.uid);
            JSONObject p = post(owner, c.lreq("post_id"));
            if (p.optInt("close_comments", 0) == 1) throw denied("comments are closed");
            String text = c.s("message", "");
            JSONArray att = parseAttachments(c.p.get("attachments"), c.uid);
            if (text.isBlank() && att.length() == 0) throw bad("message is empty or invalid");
            long fromGroup = c.l("from_group", 0);
            long from = fromGroup > 0 && s.adminLevel(fromGroup, c.uid) >= 2 ? -fromGroup : c.uid;
            JSONObject k = new JSONObject().put("owner_id", owner).put("post_id", p.getLong("id")).put("id", s.nextId("comment", s.comments, null))
                    .put("from_id", from).put("date", State.now()).put("text", text).put("attachments", att);
            s.comments.add(k);
            return new JSONObject().put("comment_id", k.getLong("id")).put("parents_stack", new JSONArray());
        });
        h("wall.deleteComment", c -> {
            long owner = c.l("owner_id", c.uid);
            JSONObject k = State.find(s.comments, owner, c.lreq("comment_id"));
            if (k == null) throw bad("comment_id is invalid");
            if (!s.canManage(owner, c.uid) && !(owner < 0 && s.adminLevel(-owner, c.uid) >= 1) && k.getLong("from_id") != c.uid) {
                throw denied("you can't delete this comment");
            }
            s.comments.remove(k);
            return 1;
        });

        // ---------------------------------------------------------------- groups
        h("groups.get", c -> {
            long user = c.l("user_id", c.uid);
            if (!s.users.containsKey(user)) throw new ApiError(113, "Invalid user id");
            Set<String> filters = State.fieldSet(c.s("filter", ""));
            List<Long> ids = new ArrayList<>();
            for (long gid : s.groups.keySet()) {
                if (!s.members.get(gid).contains(user)) continue;
                int level = s.adminLevel(gid, user);
                String type = s.groups.get(gid).optString("type", "group");
                boolean ok = filters.isEmpty();
                for (String f : filters) {
                    ok |= switch (f) {
                        case "admin" -> level >= 3;
                        case "editor" -> level >= 2;
                        case "moderator" -> level >= 1;
                        case "groups" -> type.equals("group");
                        case "publics" -> type.equals("page");
                        case "events" -> type.equals("event");
                        default -> throw bad("filter is invalid");
                    };
                }
                if (ok) ids.add(gid);
            }
            JSONArray items = new JSONArray();
            for (long gid : page(ids, c.offset(), c.count(1000, 1000))) items.put(c.flag("extended") ? s.group(gid, c.fields(), c.uid) : gid);
            return listAnswer(ids.size(), items);
        });
        h("groups.getById", c -> {
            String list = c.has("group_ids") ? c.p.get("group_ids") : c.req("group_id");
            JSONArray out = new JSONArray();
            for (String ref : list.split(",")) {
                ref = ref.trim();
                if (ref.isEmpty()) continue;
                Long found = null;
                String num = ref.replaceFirst("^(club|public|event|-)(?=\\d+$)", "");
                if (num.matches("\\d+")) {
                    if (s.groups.containsKey(Long.parseLong(num))) found = Long.parseLong(num);
                } else {
                    for (JSONObject g : s.groups.values()) if (g.optString("screen_name").equals(ref)) found = g.getLong("id");
                }
                if (found == null) throw bad("group_ids is undefined");
                out.put(s.group(found, c.fields(), c.uid));
            }
            if (out.length() == 0) throw bad("group_ids is undefined");
            return out;
        });
        h("groups.search", c -> {
            String q = c.req("q").toLowerCase(Locale.ROOT);
            String type = c.s("type", "");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject g : s.groups.values()) {
                if (g.has("deactivated") || !g.getString("name").toLowerCase(Locale.ROOT).contains(q)) continue;
                if (!type.isEmpty() && !g.optString("type", "group").equals(type)) continue;
                list.add(g);
            }
            list.sort(Comparator.comparingLong((JSONObject g) -> g.optLong("members_count", 0)).reversed());
            JSONArray items = new JSONArray();
            for (JSONObject g : page(list, c.offset(), c.count(20, 1000))) items.put(s.group(g.getLong("id"), c.fields(), c.uid));
            return listAnswer(list.size(), items);
        });
        h("groups.getRequests", c -> {
            long gid = c.lreq("group_id");
            group(gid);
            if (s.adminLevel(gid, c.uid) < 1) throw denied("you are not a manager of this community");
            List<Long> req = s.requests.get(gid);
            JSONArray items = new JSONArray();
            for (long u : page(req, c.offset(), c.count(20, 200))) items.put(c.has("fields") ? s.user(u, c.fields()) : u);
            return listAnswer(req.size(), items);
        });
        h("groups.approveRequest", c -> {
            long gid = c.lreq("group_id"), user = c.lreq("user_id");
            JSONObject g = group(gid);
            if (s.adminLevel(gid, c.uid) < 1) throw denied("you are not a manager of this community");
            if (!s.requests.get(gid).remove(user)) throw bad("user_id has no request to this community");
            if (s.members.get(gid).add(user)) g.put("members_count", g.optLong("members_count", 0) + 1);
            return 1;
        });
        h("groups.isMember", c -> {
            long gid = c.lreq("group_id");
            group(gid);
            long user = c.l("user_id", c.uid);
            return s.members.get(gid).contains(user) ? 1 : 0;
        });

        // ---------------------------------------------------------------- users, friends, status
        h("users.get", c -> {
            String list = c.has("user_ids") ? c.p.get("user_ids") : c.s("user_id", String.valueOf(c.uid));
            JSONArray out = new JSONArray();
            for (String ref : list.split(",")) {
                ref = ref.trim();
                Long found = null;
                String num = ref.replaceFirst("^id(?=\\d+$)", "");
                if (num.matches("\\d+")) {
                    if (s.users.containsKey(Long.parseLong(num))) found = Long.parseLong(num);
                } else {
                    for (JSONObject u : s.users.values()) if (u.optString("screen_name").equals(ref)) found = u.getLong("id");
                }
                if (found != null) out.put(s.user(found, c.fields()));
            }
            if (out.length() == 0) throw new ApiError(113, "Invalid user id");
            return out;
        });
        h("friends.get", c -> {
            long user = c.l("user_id", c.uid);
            if (!s.users.containsKey(user)) throw new ApiError(113, "Invalid user id");
            List<Long> ids = new ArrayList<>();
            if (user == s.me) ids.addAll(s.friends);
            else if (s.friends.contains(user)) ids.add(s.me);
            if (c.s("order", "").equals("name")) {
                ids.sort(Comparator.comparing(id -> s.users.get(id).getString("first_name")));
            }
            JSONArray items = new JSONArray();
            for (long id : page(ids, c.offset(), c.count(5000, 5000))) items.put(c.has("fields") ? s.user(id, c.fields()) : id);
            return listAnswer(ids.size(), items);
        });
        h("status.get", c -> {
            if (c.has("group_id")) return new JSONObject().put("text", group(c.l("group_id", 0)).optString("status", ""));
            JSONObject u = s.users.get(c.l("user_id", c.uid));
            if (u == null) throw new ApiError(113, "Invalid user id");
            return new JSONObject().put("text", u.optString("status", ""));
        });

        // ---------------------------------------------------------------- messages
        h("messages.getDialogs", c -> {
            Map<Long, JSONObject> last = new LinkedHashMap<>();
            Map<Long, Integer> unread = new HashMap<>();
            List<JSONObject> all = new ArrayList<>(s.messages);
            all.sort(NEWEST);
            for (JSONObject m : all) {
                long peer = peerOf(m);
                last.putIfAbsent(peer, m);
                if (m.getLong("from_id") != c.uid && m.optInt("read_state", 1) == 0) unread.merge(peer, 1, Integer::sum);
            }
            List<Long> peers = new ArrayList<>(last.keySet());
            if (c.flag("unread")) peers.removeIf(p -> !unread.containsKey(p));
            JSONArray items = new JSONArray();
            for (long peer : page(peers, c.offset(), c.count(20, 200))) {
                JSONObject it = new JSONObject().put("message", message(last.get(peer), c.uid)).put("in_read", 0).put("out_read", 0);
                if (unread.containsKey(peer)) it.put("unread", unread.get(peer));
                items.put(it);
            }
            return listAnswer(peers.size(), items).put("unread_dialogs", unread.size());
        });
        h("messages.send", c -> {
            long peer;
            if (c.has("peer_id")) peer = c.l("peer_id", 0);
            else if (c.has("chat_id")) peer = 2000000000L + c.l("chat_id", 0);
            else peer = c.lreq("user_id");
            boolean known = peer > 2000000000L ? s.chats.stream().anyMatch(ch -> ch.getLong("id") == peer - 2000000000L)
                    : s.ownerExists(peer);
            if (!known) throw bad("peer_id is invalid");
            String text = c.s("message", "");
            JSONArray att = new JSONArray();
            for (String a : c.s("attachment", "").split(",")) {
                a = a.trim();
                if (a.isEmpty()) continue;
                if (s.attachment(a, c.uid) == null) throw bad("attachment " + a + " is invalid");
                att.put(a);
            }
            if (text.isBlank() && att.length() == 0) throw bad("message is empty");
            // Sent with a community's token, the message lands in the user's dialog with that community.
            JSONObject m = new JSONObject().put("id", s.nextId("message", s.messages, null)).put("peer_id", c.uid < 0 ? c.uid : peer).put("from_id", c.uid)
                    .put("date", State.now()).put("text", text).put("read_state", 0).put("attachments", att);
            s.messages.add(m);
            return m.getLong("id");
        });
        h("messages.getHistory", c -> {
            long peer = c.has("peer_id") ? c.l("peer_id", 0) : c.lreq("user_id");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject m : s.messages) if (peerOf(m) == peer) list.add(m);
            list.sort(NEWEST);
            if (c.flag("rev")) java.util.Collections.reverse(list);
            JSONArray items = new JSONArray();
            for (JSONObject m : page(list, c.offset(), c.count(20, 200))) items.put(message(m, c.uid));
            return listAnswer(list.size(), items);
        });

        // ---------------------------------------------------------------- photos
        h("photos.get", c -> {
            long owner = c.l("owner_id", c.uid);
            checkVisible(owner, c.uid);
            String a = c.req("album_id");
            long album = switch (a) {
                case "profile" -> -6;
                case "wall" -> -7;
                case "saved" -> -15;
                default -> c.l("album_id", 0);
            };
            if (album > 0 && State.find(s.photoAlbums, owner, album) == null) throw new ApiError(200, "Access denied: album is unavailable");
            List<JSONObject> list = new ArrayList<>();
            Set<String> only = State.fieldSet(c.p.get("photo_ids"));
            for (JSONObject p : s.photos) {
                if (p.getLong("owner_id") != owner || p.getLong("album_id") != album) continue;
                if (!only.isEmpty() && !only.contains(String.valueOf(p.getLong("id")))) continue;
                list.add(p);
            }
            list.sort(Comparator.comparingLong((JSONObject p) -> p.getLong("date")).thenComparingLong(p -> p.getLong("id")));
            if (c.flag("rev")) java.util.Collections.reverse(list);
            JSONArray items = new JSONArray();
            for (JSONObject p : page(list, c.offset(), c.count(50, 1000))) items.put(s.photo(p));
            return listAnswer(list.size(), items);
        });
        h("photos.getAlbums", c -> {
            long owner = c.l("owner_id", c.uid);
            checkVisible(owner, c.uid);
            List<JSONObject> albums = new ArrayList<>();
            if (c.flag("need_system")) {
                if (owner > 0) {
                    albums.add(new JSONObject().put("id", -6).put("title", "Фотографии с моей страницы"));
                    albums.add(new JSONObject().put("id", -7).put("title", "Фотографии на моей стене"));
                    albums.add(new JSONObject().put("id", -15).put("title", "Сохранённые фотографии"));
                } else {
                    albums.add(new JSONObject().put("id", -7).put("title", "Фотографии со стены сообщества"));
                }
            }
            for (JSONObject al : s.photoAlbums) if (al.getLong("owner_id") == owner) albums.add(al);
            Set<String> only = State.fieldSet(c.p.get("album_ids"));
            JSONArray items = new JSONArray();
            List<JSONObject> shown = new ArrayList<>();
            for (JSONObject al : albums) if (only.isEmpty() || only.contains(String.valueOf(al.getLong("id")))) shown.add(al);
            for (JSONObject al : page(shown, c.offset(), c.count(1000, 1000))) {
                long id = al.getLong("id");
                List<JSONObject> ph = new ArrayList<>();
                for (JSONObject p : s.photos) if (p.getLong("owner_id") == owner && p.getLong("album_id") == id) ph.add(p);
                ph.sort(NEWEST);
                JSONObject o = new JSONObject().put("id", id).put("owner_id", owner).put("title", al.getString("title"))
                        .put("description", al.optString("description", "")).put("created", al.optLong("date", State.now()))
                        .put("updated", ph.isEmpty() ? al.optLong("date", State.now()) : ph.get(0).getLong("date"))
                        .put("size", ph.size()).put("thumb_id", ph.isEmpty() ? 0 : ph.get(0).getLong("id"));
                if (c.flag("need_covers")) {
                    o.put("thumb_src", ph.isEmpty() ? State.img("a" + owner + "_" + id, 130, 98) : s.photo(ph.get(0)).getString("photo_130"));
                }
                items.put(o);
            }
            return listAnswer(shown.size(), items);
        });
        h("photos.getWallUploadServer", c -> {
            long gid = c.l("group_id", 0);
            if (gid != 0) {
                group(gid);
                checkVisible(-gid, c.uid);
            }
            return uploadServer(c, "wall", gid).put("album_id", -7).put("user_id", c.uid);
        });
        h("photos.getMessagesUploadServer", c -> uploadServer(c, "messages", 0).put("album_id", -3).put("user_id", c.uid).put("group_id", 0));
        h("photos.saveWallPhoto", c -> {
            long gid = c.l("group_id", 0);
            JSONObject u = upload(c, "wall");
            if (u.getLong("group_id") != gid) throw bad("group_id does not match the upload server");
            return new JSONArray().put(s.photo(savePhoto(u, gid != 0 ? -gid : c.uid, -7, c.s("caption", ""))));
        });
        h("photos.saveMessagesPhoto", c -> {
            JSONObject u = upload(c, "messages");
            return new JSONArray().put(s.photo(savePhoto(u, c.uid, -3, "")));
        });

        // ---------------------------------------------------------------- video
        h("video.get", c -> {
            long owner = c.l("owner_id", c.uid);
            checkVisible(owner, c.uid);
            long album = c.l("album_id", 0);
            if (album > 0 && State.find(s.videoAlbums, owner, album) == null) throw new ApiError(204, "Access denied: album is unavailable");
            Set<String> only = State.fieldSet(c.p.get("videos"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject v : s.videos) {
                if (!only.isEmpty()) {
                    if (only.contains(v.getLong("owner_id") + "_" + v.getLong("id"))) list.add(v);
                    continue;
                }
                if (v.getLong("owner_id") != owner) continue;
                if (album > 0 && !v.optJSONArray("album_ids", new JSONArray()).toList().contains((int) album)) continue;
                list.add(v);
            }
            list.sort(NEWEST);
            JSONArray items = new JSONArray();
            for (JSONObject v : page(list, c.offset(), c.count(100, 200))) items.put(s.video(v));
            JSONObject r = listAnswer(list.size(), items);
            if (c.flag("extended")) s.addAuthors(r, items, c.uid);
            return r;
        });
        h("video.search", c -> {
            String q = c.req("q").toLowerCase(Locale.ROOT);
            Set<String> filters = State.fieldSet(c.p.get("filters"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject v : s.videos) {
                String hay = (v.getString("title") + " " + v.optString("description", "")).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
                int d = v.optInt("duration", 0);
                if (filters.contains("short") && d >= 600 || filters.contains("long") && d < 600) continue;
                if (v.getLong("owner_id") < 0 && s.groups.get(-v.getLong("owner_id")).optInt("is_closed", 0) != 0) continue;
                list.add(v);
            }
            String sort = c.s("sort", "2");
            if (sort.equals("0")) list.sort(NEWEST);
            else if (sort.equals("1")) list.sort(Comparator.comparingInt((JSONObject v) -> v.optInt("duration", 0)).reversed());
            else list.sort(Comparator.comparingLong((JSONObject v) -> v.optLong("views", 0)).reversed());
            JSONArray items = new JSONArray();
            for (JSONObject v : page(list, c.offset(), c.count(20, 200))) items.put(s.video(v));
            return listAnswer(list.size(), items);
        });
        h("video.getAlbumById", c -> {
            long owner = c.l("owner_id", c.uid), album = c.lreq("album_id");
            checkVisible(owner, c.uid);
            JSONObject al = State.find(s.videoAlbums, owner, album);
            if (al == null) throw bad("album_id is invalid");
            int n = 0;
            for (JSONObject v : s.videos) if (v.getLong("owner_id") == owner && v.optJSONArray("album_ids", new JSONArray()).toList().contains((int) album)) n++;
            JSONObject o = new JSONObject().put("id", album).put("owner_id", owner).put("title", al.getString("title")).put("count", n)
                    .put("updated_time", al.optLong("date", State.now()));
            if (n > 0) o.put("photo_160", State.img("va" + owner + "_" + album, 160, 90)).put("photo_320", State.img("va" + owner + "_" + album, 320, 180));
            return o;
        });

        // ---------------------------------------------------------------- docs
        h("docs.get", c -> {
            long owner = c.l("owner_id", c.uid);
            checkVisible(owner, c.uid);
            long type = c.l("type", 0);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject d : s.docs) {
                if (d.getLong("owner_id") == owner && (type == 0 || State.docType(d.optString("ext", "")) == type)) list.add(d);
            }
            list.sort(NEWEST);
            JSONArray items = new JSONArray();
            for (JSONObject d : page(list, c.offset(), c.count(2000, 2000))) items.put(s.doc(d));
            return listAnswer(list.size(), items);
        });
        h("docs.search", c -> {
            String q = c.req("q").toLowerCase(Locale.ROOT);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject d : s.docs) {
                boolean own = d.getLong("owner_id") == c.uid;
                if (own && !c.flag("search_own")) continue;
                if (d.getString("title").toLowerCase(Locale.ROOT).contains(q)) list.add(d);
            }
            list.sort(NEWEST);
            JSONArray items = new JSONArray();
            for (JSONObject d : page(list, c.offset(), c.count(20, 1000))) items.put(s.doc(d));
            return listAnswer(list.size(), items);
        });
        Handler docServer = c -> {
            long gid = c.l("group_id", 0);
            if (gid != 0) group(gid);
            return uploadServer(c, "doc", gid);
        };
        h("docs.getUploadServer", docServer);
        h("docs.getWallUploadServer", docServer);
        h("docs.save", c -> {
            JSONObject u = upload(c, "doc");
            String name = u.getString("file_name").replaceAll("^.*[/\\\\]", "");
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            long gid = u.getLong("group_id");
            long owner = gid != 0 ? -gid : c.uid;
            JSONObject d = new JSONObject().put("owner_id", owner).put("id", s.nextId("doc", s.docs, null))
                    .put("title", c.s("title", name)).put("ext", ext).put("size", u.getLong("size")).put("date", State.now())
                    .put("blob", u.getString("blob"));
            s.docs.add(d);
            return new JSONArray().put(s.doc(d));
        });

        // ---------------------------------------------------------------- polls
        h("polls.create", c -> {
            String question = c.req("question");
            long owner = c.l("owner_id", c.uid);
            // VK makes polls for the current user or a community the user edits; any other user id means the current user.
            if (owner > 0) owner = c.uid;
            else if (!s.canManage(owner, c.uid)) throw denied("you are not an editor of this community");
            JSONArray answers;
            try {
                answers = new JSONArray(c.req("add_answers"));
            } catch (JSONException e) {
                throw bad("add_answers is invalid");
            }
            if (answers.length() == 0 || answers.length() > 10) throw bad("add_answers is invalid");
            long id = s.nextId("poll", s.polls.values(), null);
            JSONArray stored = new JSONArray();
            for (int i = 0; i < answers.length(); i++) {
                String t = String.valueOf(answers.get(i));
                if (t.isBlank()) throw bad("add_answers is invalid");
                stored.put(new JSONObject().put("id", id * 100 + i + 1).put("text", t).put("votes", 0));
            }
            JSONObject p = new JSONObject().put("owner_id", owner).put("id", id).put("question", question)
                    .put("anonymous", c.flag("is_anonymous") ? 1 : 0).put("date", State.now()).put("answers", stored).put("voters", new JSONObject());
            s.polls.put(id, p);
            return s.poll(p, c.uid);
        });
        h("polls.addVote", c -> {
            JSONObject p = s.polls.get(c.lreq("poll_id"));
            if (p == null || (c.has("owner_id") && p.getLong("owner_id") != c.l("owner_id", 0))) throw bad("poll_id is invalid");
            long answer = c.has("answer_ids") ? Long.parseLong(c.p.get("answer_ids").split(",")[0].trim()) : c.lreq("answer_id");
            boolean valid = false;
            for (Object a : p.getJSONArray("answers")) valid |= ((JSONObject) a).getLong("id") == answer;
            if (!valid) throw bad("answer_id is invalid");
            JSONObject voters = p.getJSONObject("voters");
            if (voters.has(Long.toString(c.uid))) return 0;
            voters.put(Long.toString(c.uid), answer);
            return 1;
        });
        h("polls.getById", c -> {
            JSONObject p = s.polls.get(c.lreq("poll_id"));
            if (p == null || (c.has("owner_id") && p.getLong("owner_id") != c.l("owner_id", 0))) throw bad("poll_id is invalid");
            return s.poll(p, c.uid);
        });

        // ---------------------------------------------------------------- likes
        h("likes.add", c -> {
            Set<Long> set = likeTarget(c);
            set.add(c.uid);
            return new JSONObject().put("likes", set.size());
        });
        h("likes.delete", c -> {
            Set<Long> set = likeTarget(c);
            set.remove(c.uid);
            return new JSONObject().put("likes", set.size());
        });
        h("likes.getList", c -> {
            Set<Long> likers = likeTarget(c);
            List<Long> ids = new ArrayList<>(c.s("filter", "likes").equals("copies")
                    ? s.repostSet(c.l("owner_id", c.uid), c.lreq("item_id")) : likers);
            java.util.Collections.reverse(ids);
            if (c.flag("friends_only")) ids.removeIf(id -> !s.friends.contains(id));
            boolean ext = c.flag("extended");
            JSONArray items = new JSONArray();
            for (long id : page(ids, c.offset(), c.count(100, ext ? 100 : 1000))) {
                if (!ext) items.put(id);
                else if (id > 0 && s.users.containsKey(id)) items.put(s.user(id, c.fields()).put("type", "profile"));
                else if (id < 0 && s.groups.containsKey(-id)) items.put(s.group(-id, Set.of(), c.uid).put("type", "page"));
            }
            return listAnswer(ids.size(), items);
        });

        // ---------------------------------------------------------------- stats, search, faves
        h("stats.get", c -> {
            long gid = c.lreq("group_id");
            JSONObject g = group(gid);
            if (s.adminLevel(gid, c.uid) < 1) throw denied("statistics are available to community managers only");
            LocalDate from, to;
            try {
                from = LocalDate.parse(c.req("date_from"));
                to = LocalDate.parse(c.req("date_to"));
            } catch (DateTimeParseException e) {
                throw bad("date_from or date_to is invalid");
            }
            if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 365) throw bad("date range is invalid");
            JSONObject base = g.optJSONObject("stats", new JSONObject());
            JSONArray out = new JSONArray();
            String[][] ages = {{"12-18"}, {"18-21"}, {"21-24"}, {"24-27"}, {"27-30"}, {"30-35"}, {"35-45"}, {"45-100"}};
            for (LocalDate d = to; !d.isBefore(from); d = d.minusDays(1)) {
                JSONObject day = new JSONObject().put("day", d.toString());
                for (String k : new String[]{"views", "visitors", "reach", "reach_subscribers", "subscribed", "unsubscribed"}) {
                    day.put(k, stat(gid, d, k, base.optInt(k, 10)));
                }
                day.put("reachSubscribers", day.getInt("reach_subscribers"));
                int visitors = day.getInt("visitors");
                int f = visitors * 55 / 100;
                day.put("sex", new JSONArray().put(new JSONObject().put("value", "f").put("visitors", f))
                        .put(new JSONObject().put("value", "m").put("visitors", visitors - f)));
                JSONArray age = new JSONArray(), sexAge = new JSONArray();
                for (String[] a : ages) {
                    int n = stat(gid, d, a[0], Math.max(1, visitors / ages.length));
                    age.put(new JSONObject().put("value", a[0]).put("visitors", n));
                    sexAge.put(new JSONObject().put("value", "f;" + a[0]).put("visitors", n / 2));
                    sexAge.put(new JSONObject().put("value", "m;" + a[0]).put("visitors", n - n / 2));
                }
                day.put("age", age).put("sex_age", sexAge);
                day.put("cities", new JSONArray().put(new JSONObject().put("name", "Москва").put("value", 1).put("visitors", visitors / 3))
                        .put(new JSONObject().put("name", "Санкт-Петербург").put("value", 2).put("visitors", visitors / 5)));
                day.put("countries", new JSONArray().put(new JSONObject().put("name", "Россия").put("code", "RU").put("value", 1)
                        .put("visitors", visitors * 9 / 10)));
                out.put(day);
            }
            return out;
        });
        h("newsfeed.search", c -> {
            String q = c.s("q", "").toLowerCase(Locale.ROOT).trim();
            List<JSONObject> list = new ArrayList<>();
            if (!q.isEmpty()) for (JSONObject p : s.posts) {
                if (!p.getString("post_type").equals("post")) continue;
                long owner = p.getLong("owner_id");
                if (owner < 0) {
                    JSONObject g = s.groups.get(-owner);
                    if (g.has("deactivated") || g.optInt("is_closed", 0) != 0) continue;
                }
                if (c.has("start_time") && p.getLong("date") < c.l("start_time", 0)) continue;
                if (c.has("end_time") && p.getLong("date") > c.l("end_time", 0)) continue;
                if (p.optString("text", "").toLowerCase(Locale.ROOT).contains(q)) list.add(p);
            }
            list.sort(NEWEST);
            int offset = c.has("start_from") ? (int) c.l("start_from", 0) : c.offset();
            int count = c.count(30, 200);
            JSONObject r = postsAnswer(list.size(), page(list, offset, count), c);
            r.put("total_count", list.size());
            if (offset + count < list.size()) r.put("next_from", String.valueOf(offset + count));
            return r;
        });
        h("fave.getPosts", c -> {
            List<JSONObject> list = new ArrayList<>();
            for (String f : s.faves) {
                String[] oi = f.split("_");
                JSONObject p = s.findPost(Long.parseLong(oi[0]), Long.parseLong(oi[1]));
                if (p != null) list.add(p);
            }
            return postsAnswer(list.size(), page(list, c.offset(), c.count(50, 100)), c);
        });
    }

    /** Methods the API object in execute offers, by section. */
    Map<String, List<String>> sections() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String m : handlers.keySet()) out.computeIfAbsent(m.substring(0, m.indexOf('.')), k -> new ArrayList<>()).add(m.substring(m.indexOf('.') + 1));
        return out;
    }
}
