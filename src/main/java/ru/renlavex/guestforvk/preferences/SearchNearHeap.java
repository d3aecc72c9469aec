/*
 * Holds a source list of user maps, filters it with the settings from FilterPreferences and hands
 * the result to registered listeners. One shared instance lives in a static field:
 * getInstance(context, listener) creates it on the first call and afterwards only adds the
 * listener. Callers set the raw list with setSourceUserList, then call applyFilterUsers, which
 * re-reads the preferences, rebuilds userList and notifies each listener synchronously in
 * registration order. The listener list is static, so the constructor and clearListeners replace
 * it for every holder of the instance.
 */
package ru.renlavex.guestforvk.preferences;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.TimerSearchBreaker;

public class SearchNearHeap {

    public static final int OFFSET = 100;

    /**
     * The singleton keeps the context of its first creator; later getInstance calls with another
     * context do not replace it.
     */
    private Context context;

    private static SearchNearHeap instance;
    static TimerSearchBreaker tsb;
    static Boolean isFirstLoad = true;

    private static List<OnFilterListener> onFilterListeners;
    private String name;
    private Integer sexType;
    private Integer ageFrom;
    private Integer ageTo;
    private Boolean busy;
    private Boolean closedLs;

    private Map<String, Object> nearbyPhotos = new HashMap<>();
    private List<Map<String, Object>> sourceUserList = new ArrayList<>();
    private List<Map<String, Object>> userList = new ArrayList<>();
    private List<Integer> userIds;

    public int startPosition = 0;

    // SearchNearHeap содержит в себе список нужных на показ пользователей

    public SearchNearHeap(Context context, OnFilterListener onFilterListener) {
        this.context = context;

        onFilterListeners = new ArrayList<>();

        addListener(onFilterListener);
    }

    /**
     * Drops every listener, the first one included, so applyFilterUsers notifies nobody until
     * getInstance(context, listener) adds one again.
     */
    public void clearListeners() {
        onFilterListeners = new ArrayList<>();
    }

    private void addListener(OnFilterListener onFilterListener) {
        onFilterListeners.add(onFilterListener);
    }

    /**
     * Listeners are not checked for duplicates: passing the same one twice makes it receive each
     * result twice.
     */
    public static SearchNearHeap getInstance(Context context, OnFilterListener onFilterListener) {
        if (instance == null) {
            instance = new SearchNearHeap(context, onFilterListener);
        } else {
            instance.addListener(onFilterListener);
        }

        return instance;
    }

    /**
     * Returns null until the two-argument getInstance has run once.
     */
    public static SearchNearHeap getInstance() {
        return instance;
    }

    // Сеттим исходный список пользователей

    public void setSourceUserList(List<Map<String, Object>> listServer) {
        // The list is kept by reference; nothing is filtered until applyFilterUsers runs.
        sourceUserList = listServer;
    }

    // Возвращает список отфильтрованных пользователей

    public List<Map<String, Object>> getUserList() {
        return userList;
    }

    // Вызывает перезапил списка отфильтрованных пользователей и оповещает слушателей

    public void applyFilterUsers() {
        // A fresh list per call, so a list handed out by an earlier call or by getUserList keeps
        // its old contents.
        userList = new ArrayList<>();

        // Preferences are re-read on every call, so filter changes take effect on the next apply.
        setFilters();

        for (Map<String, Object> um : sourceUserList) {
            // checkFilterUser returns true for a user to exclude.
            if (checkFilterUser(um)) continue;
            userList.add(um);
        }

        for (OnFilterListener onFilterListener : onFilterListeners) {
            onFilterListener.onFilterComplete(userList);
        }
    }

    private void setFilters() {
        name = FilterPreferences.getName(context);
        sexType = FilterPreferences.getSexType(context);
        ageFrom = FilterPreferences.getAgeFrom(context);
        ageTo = FilterPreferences.getAgeTo(context);
        busy = FilterPreferences.getBusy(context);
        closedLs = FilterPreferences.getClosedLs(context);
    }

    /**
     * Returns true at the first failed check; a field that is null in the map skips its check, so
     * the user passes it.
     */
    private boolean checkFilterUser(Map<String, Object> um) {
        if (name != null && !name.isEmpty()) {
            // Case-insensitive substring test on "first last": the filter "ann" keeps "Anna
            // Ivanova".
            String userName = um.get(Define.VkUser.first_name) + " " + um.get(Define.VkUser.last_name);
            if (!userName.toUpperCase().contains(name.toUpperCase())) {
                L.d("filtered name = " + name + " userName = " + userName);
                return true;
            }
        }

        if (sexType != null && um.get("sex") != null) {
            // The sex value is cast to Integer; with SEX_ALL every sex passes.
            if (sexType != FilterPreferences.SEX_ALL && sexType.intValue() != ((Integer) um.get("sex")).intValue()) {
                L.d("filtered sex");
                return true;
            }
        }

        // A birth date without year, e.g. "12.3", has one dot, so the age check is skipped and the
        // user is kept.
        if (ageFrom != null && ageTo != null && um.get("bdate") != null) {
            DateFormat formatter = new SimpleDateFormat(DateHandler.DATE_FORMAT_VK);
            String bdate = um.get("bdate").toString();
            // Возраст считается только при полной дате рождения (с годом)
            if(bdate.length() - bdate.replace(".", "").length() == 2) {
                Date today = new Date();
                try {
                    // Age in whole years from DateHandler.getDiffYears; a parse failure is printed
                    // and the user is kept.
                    int age = DateHandler.getDiffYears(formatter.parse(bdate), today);
                    // Both bounds are inclusive: with 16..60, ages 16 and 60 pass and 61 is
                    // dropped.
                    if (ageFrom > age || ageTo < age) {
                        L.d("filtered age");
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (busy != null && um.get("relation") != null) {
            // Only busy == false filters; relation codes 2, 3, 4 and 7 are then excluded.
            if (false == busy) {
                if (((Integer) um.get("relation")) == 2 ||
                        ((Integer) um.get("relation")) == 3 ||
                        ((Integer) um.get("relation")) == 4 ||
                        ((Integer) um.get("relation")) == 7
                        ) {
                    L.d("filtered busy");
                    return true;
                }
            }
        }

        if (closedLs != null && um.get("can_write_private_message") != null) {
            // Only closedLs == false filters, dropping users whose can_write_private_message is 0.
            if (false == closedLs) {
                if (((Integer) um.get("can_write_private_message")) == 0) {
                    L.d("filtered closedLs");
                    return true;
                }
            }
        }

        return false;
    }


    private void loadContent() {
    }

    // Интерфейс для коллбека фильтрованных данных
    public interface OnFilterListener {
        /**
         * Runs on the thread that called applyFilterUsers, and every listener gets the same list
         * instance.
         */
        void onFilterComplete(List<Map<String, Object>> userList);
    }
}
