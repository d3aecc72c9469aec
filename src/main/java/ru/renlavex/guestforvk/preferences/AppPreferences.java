/*
 * Static accessors over the default SharedPreferences for app-wide state: the Insta login pair, VK
 * id and token, paid and launch flags, guest-visit counters, ad timing, a post id and an event
 * counter. Every writer uses commit(), which writes synchronously, so a read right after a write
 * sees the new value; addEventCount depends on that. A few methods combine keys or reach outside
 * the store: isShowAd reads the paid flag and rewrites the ad timestamp, setPaidVersion consults
 * MainActivity.IS_RUSSIA, and addEventCount can open a CheckToGooglePlay dialog.
 */
package ru.renlavex.guestforvk.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.renlavex.guestforvk.utils.CheckToGooglePlay;
import ru.renlavex.guestforvk.view.activity.MainActivity;

public class AppPreferences {

    private final static String EVENT_COUNT = "EVENT_COUNT";
    private final static String LOGIN_AND_PASSWORD_INSTA = "LOGIN_AND_PASSWORD";
    private final static String SCOPE_PHOTO = "SCOPE_PHOTO";
    private final static String IS_LAUNCH = "IS_LAUNCH";
    private final static String VK_TOKEN = "VK_TOKEN";
    public final static String LAUNCH_FIND_FACE = "LAUNCH_FIND_FACE";
    public final static String VK_USER_ID = "VK_USER_ID";
    public final static String LAUNCH_SUBSCRIBE_GROUP = "LAUNCH_SUBSCRIBE_GROUP";
    private final static String VISIT_TODAY_GUEST_COUNT = "VISIT_TODAY_GUEST_COUNT";
    private final static String VISIT_GUEST_LAST_TIME = "VISIT_GUEST_LAST_TIME";
    private static final String LAST_SHOW_AD = "LAST_SHOW_AD";
    public final static  String ENABLE_PAID_VERSION = "ENABLE_PAID_VERSION";
    private final static String POST_ID = "POST_ID";
    private final static String BACKLESS_REG_USER = "BACKLESS_REG_USER";
    /**
     * Separates login and password inside one stored string; it is public and not final, so
     * reassigning it changes how values already stored are split.
     */
    public static String delimeter = "ejfnDJe6893iDHDei2j";

    /**
     * An empty stored value is returned as is; otherwise the text before the first delimiter match
     * is returned, and any exception gives "".
     */
    public static String getLoginInsta(Context context) {
        try {
            String loginAndPassword = PreferenceManager.getDefaultSharedPreferences(context).getString(LOGIN_AND_PASSWORD_INSTA, "");
            if (loginAndPassword.isEmpty()) return loginAndPassword;
            return loginAndPassword.split(delimeter)[0];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * String.split drops trailing empty parts, so a pair saved with an empty password, e.g. "bob"
     * followed only by the delimiter, splits to ["bob"]; index 1 then throws and the catch returns
     * "".
     */
    public static String getPasswordInsta(Context context) {
        try {
            String loginAndPassword = PreferenceManager.getDefaultSharedPreferences(context).getString(LOGIN_AND_PASSWORD_INSTA, "");
            if (loginAndPassword.isEmpty()) return loginAndPassword;
            return loginAndPassword.split(delimeter)[1];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The two getters recover login and password from this joined value only while neither part
     * contains the delimiter.
     */
    public static void setLoginAndPasswordInsta(Context context, String login, String password) {
        String valuePut = login + delimeter + password;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(LOGIN_AND_PASSWORD_INSTA, valuePut);
        editor.commit();
    }

    /**
     * The string "-1" stands for no id stored, both when the key is absent and when reading fails.
     */
    public static String getVkId(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(VK_USER_ID, "-1");
        } catch (Exception e) {
            return "-1";
        }
    }

    public static void setVkId(Context context, String id) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(VK_USER_ID, id);
        editor.commit();
    }

    public static boolean isPaidVersion(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLE_PAID_VERSION, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setPaidVersion(Context context, boolean isPaidVersion) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // While MainActivity.IS_RUSSIA is true the flag is saved as true whatever isPaidVersion
        // says.
        if (MainActivity.IS_RUSSIA) {
            editor.putBoolean(ENABLE_PAID_VERSION, true);
        } else {
            editor.putBoolean(ENABLE_PAID_VERSION, isPaidVersion);
        }
        editor.commit();
    }

    /**
     * Together with setLaunch this is a one-way flag: false until setLaunch runs, and nothing here
     * resets it.
     */
    public static boolean isLaunch(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_LAUNCH, false);
    }

    public static void setLaunch(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(IS_LAUNCH, true);
        editor.commit();
    }

    /**
     * Same one-way pattern as isLaunch: only setScopePhoto sets it, and only to true.
     */
    public static boolean isScopePhoto(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SCOPE_PHOTO, false);
    }

    public static void setScopePhoto(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(SCOPE_PHOTO, true);
        editor.commit();
    }

    public static boolean getIsLaunchSubscribeGroup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LAUNCH_SUBSCRIBE_GROUP, false);
    }

    public static void setIsLaunchSubscribeGroup(Context context, Boolean isGroupSubscribe) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(LAUNCH_SUBSCRIBE_GROUP, isGroupSubscribe);
        editor.commit();
    }

    public static boolean getIsLaunchFindFace(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LAUNCH_FIND_FACE, false);
    }

    public static void setIsLaunchFindFace(Context context, Boolean isLaunchFindFace) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(LAUNCH_FIND_FACE, isLaunchFindFace);
        editor.commit();
    }

    public static void setVkToken(final Context context, String token) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(VK_TOKEN, token);
        editor.commit();
    }

    /**
     * Returns "-1" when no token has been saved, matching the sentinel used by getVkId.
     */
    public static String getVkToken(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(VK_TOKEN, "-1");
    }

    public static void setVisitTodayGuestCount(Context context, Integer count) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(VISIT_TODAY_GUEST_COUNT, count);
        editor.commit();
    }

    public static Integer getVisitTodayGuestCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(VISIT_TODAY_GUEST_COUNT, 0);
    }

    public static void setVisitGuestLastTime(Context context, Long time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(VISIT_GUEST_LAST_TIME, time);
        editor.commit();
    }

    /**
     * A time that was never saved reads as 0.
     */
    public static Long getVisitGuestLastTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(VISIT_GUEST_LAST_TIME, 0);
    }

    /**
     * The default of -1 makes the first isShowAd check pass, since any current time exceeds -1 +
     * 35000.
     */
    private static Long getLastShowAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_SHOW_AD, -1);
    }

    public static void setLastShowAd(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(LAST_SHOW_AD, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * True at most once per 35 seconds and never in the paid version; a true result also stamps
     * the current time, so each call that returns true restarts the interval. Example: last stamp
     * 100000 ms, a call at 130000 fails (130000 < 135001), a call at 136000 returns true and
     * stores 136000.
     */
    public static boolean isShowAd(Context context) {
        if (System.currentTimeMillis() > getLastShowAd(context) + 35 * 1000 && !isPaidVersion(context)) {
            setLastShowAd(context);
            return true;
        } else {
            return false;
        }
    }

    /**
     * -1 means no post id has been saved.
     */
    public static Integer getPostId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(POST_ID, -1);
    }

    public static void setPostId(Context context, Integer postId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(POST_ID, postId);
        editor.commit();
    }

    public static Integer getEventCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(EVENT_COUNT, 0);
    }

    /**
     * Read-then-write increment with no locking; commit() makes the re-read at the check see the
     * new count.
     */
    public static void addEventCount(Activity activity) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt(EVENT_COUNT, getEventCount(activity) + 1);
        editor.commit();

        // The counter is never reset here, so from the sixth call onward every call builds a
        // CheckToGooglePlay for this activity and shows its dialog.
        if (getEventCount(activity) > 5) {
            CheckToGooglePlay checkToGooglePlay = new CheckToGooglePlay(activity);
            checkToGooglePlay.showDialog();
        }
    }

    /**
     * False until setBackLessRegUser runs; no method here clears it.
     */
    public static Boolean isBackLessRegUser(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(BACKLESS_REG_USER, false);
    }

    public static void setBackLessRegUser(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(BACKLESS_REG_USER, true);
        editor.commit();
    }
}
