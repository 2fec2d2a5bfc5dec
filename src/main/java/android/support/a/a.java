package android.support.a;

import com.vk.vkgrabber.AppClass;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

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

    /** The MD5 of the text in hex, as the ad network names a test device. */
    public static String c(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
