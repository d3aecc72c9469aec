/*
 * Persists the user-search filter (name text, sex, age range, busy and closed-messages flags) in
 * the default SharedPreferences, and SearchNearHeap.setFilters reads all of them each time it
 * filters. Setters use apply(), which updates the in-memory values at once and writes to disk in
 * the background, so a following getter already returns the new value.
 */
package ru.renlavex.guestforvk.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FilterPreferences {

    private final static String NAME = "NAME";
    private final static String SEX_TYPE = "SEX_TYPE";
    private final static String AGE_FROM = "AGE_FROM";
    private final static String AGE_TO = "AGE_TO";
    private final static String BUSY = "BUSY";
    private final static String CLOSED_LS = "CLOSED_LS";

    /**
     * Defaults used when no age bound is stored: an unset filter covers ages 16 to 60 inclusive.
     */
    public final static Integer AGE_MIN = 16;
    public final static Integer AGE_MAX = 60;
    /**
     * Codes compared against a user's "sex" field in SearchNearHeap; SEX_ALL (0) turns the sex
     * check off.
     */
    public final static Integer SEX_ALL = 0;
    public final static Integer SEX_MAN = 2;
    public final static Integer SEX_GIRL = 1;

    /**
     * An empty name, the default, means no name filter is applied.
     */
    public static String getName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(NAME, "");
    }

    public static void setName(Context context, String name) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(NAME, name);
        editor.apply();
    }

    public static Integer getSexType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SEX_TYPE, SEX_ALL);
    }

    public static void setSexType(Context context, Integer sexType) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(SEX_TYPE, sexType);
        editor.apply();
    }

    public static Integer getAgeFrom(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(AGE_FROM, AGE_MIN);
    }

    /**
     * Nothing here keeps ageFrom at or below ageTo; with from 30 and to 20 every user with a full
     * birth date fails the age check.
     */
    public static void setAgeFrom(Context context, Integer ageFrom) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(AGE_FROM, ageFrom);
        editor.apply();
    }

    public static Integer getAgeTo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(AGE_TO, AGE_MAX);
    }

    public static void setAgeTo(Context context, Integer ageTo) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(AGE_TO, ageTo);
        editor.apply();
    }

    /**
     * Defaults to true, which keeps users of every relation status; false makes SearchNearHeap
     * drop relation codes 2, 3, 4 and 7.
     */
    public static Boolean getBusy(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(BUSY, true);
    }

    public static void setBusy(Context context, Boolean busy) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(BUSY, busy);
        editor.apply();
    }

    /**
     * Defaults to true, which keeps everyone; false drops users whose can_write_private_message is
     * 0.
     */
    public static Boolean getClosedLs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CLOSED_LS, true);
    }

    public static void setClosedLs(Context context, Boolean closedLs) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(CLOSED_LS, closedLs);
        editor.apply();
    }
}
