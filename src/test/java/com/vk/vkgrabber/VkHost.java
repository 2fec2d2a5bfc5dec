package com.vk.vkgrabber;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.vk.api.AccountPrefs;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * The host's part for tests: signs in at the VK stand-in (stubs/vkapi) as the sign-in page
 * would, and waits for the app's background requests.
 */
final class VkHost {
    static final String REDIRECT = "https://oauth.vk.com/blank.html";

    /** Waits for the stand-in, then fetches the sign-in redirect: the URL the page would open. */
    static String signInRedirect() throws Exception {
        File ready = new File(System.getProperty("vkapi.dir"), "ready");
        for (int i = 0; i < 200 && !ready.exists(); i++) {
            Thread.sleep(100);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://oauth.vk.com/authorize?client_id=1&scope="
                + AccountPrefs.FRIENDS_SCOPE + "&redirect_uri=" + REDIRECT + "&response_type=token").openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /** Stores the account as the sign-in dialog does; returns its user id. */
    static String signIn(Context context) throws Exception {
        String fragment = signInRedirect().split("#", 2)[1];
        String token = fragment.replaceAll(".*access_token=([^&]*).*", "$1");
        String userId = fragment.replaceAll(".*user_id=([^&]*).*", "$1");
        HashSet<String> ids = new HashSet<>(AccountPrefs.getAccountIds(context));
        ids.add(userId);
        context.getSharedPreferences(AccountPrefs.PREFS_NAME, 0).edit().putString(AccountPrefs.TOKEN_KEY_PREFIX + userId, token)
                .putString(AccountPrefs.ACCOUNT_ID_KEY, userId).putStringSet(AccountPrefs.ACCOUNT_IDS_KEY, ids).commit();
        return userId;
    }

    /** Calls the VK stand-in directly, as VK's own site would show the state: for asserting what a job changed. */
    static JSONObject api(Context context, String method, String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.vk.com/method/" + method).openConnection();
        connection.setDoOutput(true);
        // A query with its own access_token (a community's) is sent with that one.
        connection.getOutputStream().write((query + "&v=5.67" + (query.contains("access_token=") ? ""
                : "&access_token=" + AccountPrefs.getCurrentAccessToken(context))).getBytes(StandardCharsets.UTF_8));
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }

    /** Settles until the condition holds: for chains of requests that one settle may not cover. */
    static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            settle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not done in time");
    }

    /** Runs the main looper until the app's AsyncTasks are done and their results delivered. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long seen = -1;
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            long done = pool.getCompletedTaskCount();
            // Done when every task handed to the pool has finished and the looper's idling
            // started no new one since the last look.
            if (pool.getTaskCount() == done && done == seen) {
                return;
            }
            seen = pool.getTaskCount() == done ? done : -1;
            Thread.sleep(20);
        }
    }
}
