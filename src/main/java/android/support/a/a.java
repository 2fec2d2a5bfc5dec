package android.support.a;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.vk.vkgrabber.AppClass;
import com.vk.vkgrabber.WallPostParser;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * App helpers that the shrinker gathered under this name. The field holds the application, set by
 * the main screen.
 */
public final class a {
    public static AppClass a;

    /** A post's unix time as the cards show it: "сегодня, 9:05", "вчера, 9:05", "05 марта, 9:05". */
    public static String a(long unixTime) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(unixTime * 1000);
        Calendar now = Calendar.getInstance();
        String time = date.get(Calendar.HOUR_OF_DAY) + ":" + new SimpleDateFormat("mm").format(date.getTime());
        String day;
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        if (sameDay(date, now)) {
            day = "сегодня";
        } else if (sameDay(date, yesterday)) {
            day = "вчера";
        } else if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            day = new SimpleDateFormat("dd MMMM").format(date.getTime());
        } else {
            day = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.getTime());
        }
        return day + ", " + time;
    }

    private static boolean sameDay(Calendar one, Calendar other) {
        return one.get(Calendar.YEAR) == other.get(Calendar.YEAR) && one.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /** The package of a share target: "ok" for Одноклассники, "inst" for Instagram; any other value gives this app's own. */
    public static String a(String target) {
        switch (target) {
            case "ok":
                return "ru.ok.android";
            case "inst":
                return "com.instagram.android";
            default:
                return a.getPackageName();
        }
    }

    /** The activity of a share target's app that takes a shared picture, as its package manager lists it. */
    public static String b(String target) {
        List<ResolveInfo> activities = a.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(a(target)), 0);
        return activities.isEmpty() ? "" : activities.get(0).activityInfo.name;
    }

    /**
     * The next page of a feed: the posts of each group's wall page that the feed does not show yet,
     * newest first. postsById keeps each group's wall offset for its next page; postIds keeps the
     * owner_post ids already shown, so a post that moved down a wall comes only once.
     */
    public static ArrayList a(HashMap postIds, HashMap postsById, HashMap posts) {
        ArrayList page = new ArrayList();
        for (Object group : posts.keySet()) {
            ArrayList groupPosts = (ArrayList) posts.get(group);
            Integer offset = (Integer) postsById.get(group);
            postsById.put(group, (offset == null ? 0 : offset) + groupPosts.size());
            for (Object item : groupPosts) {
                HashMap post = (HashMap) item;
                String id = post.get(WallPostParser.ownerId) + "_" + post.get(WallPostParser.postId);
                if (!postIds.containsKey(id)) {
                    postIds.put(id, post.get(WallPostParser.date));
                    page.add(post);
                }
            }
        }
        Collections.sort(page, new Comparator() {
            @Override
            public int compare(Object one, Object other) {
                long oneDate = Long.parseLong((String) ((HashMap) one).get(WallPostParser.date));
                long otherDate = Long.parseLong((String) ((HashMap) other).get(WallPostParser.date));
                return oneDate > otherDate ? -1 : (oneDate == otherDate ? 0 : 1);
            }
        });
        return page;
    }

    /** The posts of the last maxDays + 1 days ranked by comments, most first (the feed filter). */
    public static ArrayList a(ArrayList posts, int maxDays) {
        return a(posts, maxDays, WallPostParser.comments, WallPostParser.commentsCount);
    }

    /**
     * Ranks posts by one counter, as the feed filter by likes does: posts older than maxDays + 1
     * days are dropped, the rest taken most first (at most 500), then pinned posts and reposts are
     * left out. counter is the post's map of that counter and count its number in it.
     */
    public static ArrayList a(ArrayList posts, int maxDays, String counter, String count) {
        ArrayList ranked = new ArrayList();
        long dateLastPost = Calendar.getInstance().getTimeInMillis() / 1000L - (maxDays + 1) * 24 * 3600;
        for (int i = 0; i < posts.size(); i++) {
            if (Long.parseLong((String) ((HashMap) posts.get(i)).get(WallPostParser.date)) < dateLastPost) {
                posts.remove(i);
                i--;
            }
        }
        while (posts.size() > 0) {
            int index = 0;
            int most = 0;
            for (int i = 0; i < posts.size(); i++) {
                HashMap post = (HashMap) posts.get(i);
                int num = 0;
                if (post.containsKey(counter) && ((HashMap) post.get(counter)).containsKey(count)) {
                    num = Integer.parseInt((String) ((HashMap) post.get(counter)).get(count));
                }
                if (num > most) {
                    most = num;
                    index = i;
                }
            }
            ranked.add(posts.get(index));
            posts.remove(index);
            if (ranked.size() == 500) break;
        }
        for (int i = 0; i < ranked.size(); i++) {
            HashMap post = (HashMap) ranked.get(i);
            if (post.get(WallPostParser.isPinned).equals("1") || post.get(WallPostParser.copyHistory).equals("1")) {
                ranked.remove(i);
                i--;
            }
        }
        return ranked;
    }

    /** The MD5 of the text in hex, as the ad network names a test device. */
    public static String c(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** The store's public key from its base64 text; a text that is no RSA key throws IllegalArgumentException. */
    public static java.security.PublicKey d(String encodedPublicKey) {
        try {
            byte[] decodedKey = android.util.Base64.decode(encodedPublicKey, android.util.Base64.DEFAULT);
            return java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** True only when the base64 signature is the store's SHA1withRSA signature of the purchase data. */
    public static boolean a(java.security.PublicKey publicKey, String signedData, String signature) {
        try {
            byte[] signatureBytes = android.util.Base64.decode(signature, android.util.Base64.DEFAULT);
            java.security.Signature verifier = java.security.Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes());
            return verifier.verify(signatureBytes);
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the device looks rooted: a test-keys build or an su binary in one of the usual places. */
    public static boolean a() {
        String tags = android.os.Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            if (new java.io.File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The feeds' posts that an auto-postponing task has not taken yet, oldest first and newest last.
     * taken maps each feed id to the last post id taken from it (0 at the start) and each taken
     * post's id to its owner id; posts maps a feed id to that feed's wall posts.
     */
    public static ArrayList a(HashMap taken, HashMap posts) {
        ArrayList fresh = new ArrayList();
        for (Object feed : posts.keySet()) {
            Object lastId = taken.get(feed);
            for (Object item : (ArrayList) posts.get(feed)) {
                HashMap post = (HashMap) item;
                String postId = (String) post.get(WallPostParser.postId);
                Object takenOwner = taken.get(postId);
                if (takenOwner != null && takenOwner.toString().equals(post.get(WallPostParser.ownerId))) {
                    continue;
                }
                if (lastId instanceof Integer && Integer.parseInt(postId) <= (Integer) lastId) {
                    continue;
                }
                fresh.add(post);
            }
        }
        Collections.sort(fresh, new Comparator() {
            @Override
            public int compare(Object one, Object other) {
                long oneDate = Long.parseLong((String) ((HashMap) one).get(WallPostParser.date));
                long otherDate = Long.parseLong((String) ((HashMap) other).get(WallPostParser.date));
                return oneDate < otherDate ? -1 : (oneDate == otherDate ? 0 : 1);
            }
        });
        return fresh;
    }
}
