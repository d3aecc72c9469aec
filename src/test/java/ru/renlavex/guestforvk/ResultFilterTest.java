/*
 * Tests the face search result's filter in three ways. One drives the whole path from
 * ResultFindFaceActivity's filter item through SettingsNearActivity and back. One applies
 * SearchNearHeap's rules to hand-built user maps, and one drags the age RangeSeekBar. The settings
 * are kept in FilterPreferences, so what one step stores is what the next reads, and
 * searchNearHeapRules restores each setting before the next check. vkResults skips the photo
 * screens by setting the static fields that SelectFaceActivity would leave.
 */
package ru.renlavex.guestforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.Switch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.renlavex.guestforvk.preferences.FilterPreferences;
import ru.renlavex.guestforvk.preferences.SearchNearHeap;
import ru.renlavex.guestforvk.utils.RangeSeekBar;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.ResultFindFaceActivity;
import ru.renlavex.guestforvk.view.activity.SelectFaceActivity;
import ru.renlavex.guestforvk.view.activity.SettingsNearActivity;

/** The face search result's filter: SettingsNearActivity, SearchNearHeap's rules, RangeSeekBar. */
@RunWith(RobolectricTestRunner.class)
public class ResultFilterTest extends StandInTest {

    /** VK results as SelectFaceActivity leaves them: Борис, Игорь, Вера and Дарья. */
    private static ResultFindFaceActivity vkResults() throws Exception {
        loginAs(1);
        // The result screen lists these ids and shows this face, so both fields must be set before
        // buildActivity; no intent is needed.
        SelectFaceActivity.uIds = new String[] {"2", "9", "3", "5"};
        ResultFindFaceActivity.selectedFace = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        ResultFindFaceActivity result = Robolectric.buildActivity(ResultFindFaceActivity.class).setup().get();
        waitFor(() -> rows(result.findViewById(R.id.usersLV)).size() == 4);
        return result;
    }

    private static SettingsNearActivity openSettings(ResultFindFaceActivity result) {
        select(result, R.id.filter);
        Intent settings = shadowOf(result).getNextStartedActivity();
        assertEquals(SettingsNearActivity.class.getName(), settings.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsNearActivity.class, settings).setup().get();
    }

    /** Switches men off in the filter of vkResults(), and returns the list left: Вера and Дарья. */
    private static ListView withoutMen(ResultFindFaceActivity result) {
        SettingsNearActivity settings = openSettings(result);
        ((Switch) settings.findViewById(R.id.maleSW)).setChecked(false);
        // done stores the filter and closes the settings. The list is read right after it with no
        // wait, so it must already be filtered.
        select(settings, R.id.done);
        assertTrue(settings.isFinishing());

        ListView users = result.findViewById(R.id.usersLV);
        assertEquals(Arrays.asList("Вера Орлова | Казань", "Дарья Белова | " + age("30.06.2001")), rows(users));
        return users;
    }

    @Test
    public void theFilterKeepsOnlyWhatTheSettingsAllowAndRowsOpenTheUsersShown() throws Exception {
        ResultFindFaceActivity result = vkResults();
        // Position 0 is the face header, so position 1 is the first row left, id 3.
        assertEquals("https://vk.com/id3", click(result, withoutMen(result), 1).getDataString());

        SettingsNearActivity settings = openSettings(result);
        // Reopened, the settings show what was stored: men off, women still on, and the minimum
        // age at its default of 16.
        assertFalse(((Switch) settings.findViewById(R.id.maleSW)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.femaleSW)).isChecked());
        assertEquals("16", ((TextView) settings.findViewById(R.id.minAgeValue)).getText().toString());
    }

    @Test
    public void aClosedInstagramResultLeavesTheFilterToTheVkResult() throws Exception {
        // An Instagram result is built and destroyed in full first. The VK result after it must
        // still filter, and position 2 there is id 5.
        MainActivity.isInstagramSearch = true;
        SelectFaceActivity.uIdsInsta = new JSONArray("[{\"pk\":\"5002\",\"username\":\"boris_k\",\"profile_pic_url\":null}]");
        ResultFindFaceActivity.selectedFace = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Robolectric.buildActivity(ResultFindFaceActivity.class).setup().pause().stop().destroy();
        MainActivity.isInstagramSearch = false;

        ResultFindFaceActivity result = vkResults();
        assertEquals("https://vk.com/id5", click(result, withoutMen(result), 2).getDataString());
    }

    private static Map<String, Object> user(int id, String name, Integer sex, String bdate, Integer relation, Integer canWrite) {
        // Null values model a user who lacks that field.
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("first_name", name);
        user.put("last_name", "Тестов");
        user.put("sex", sex);
        user.put("bdate", bdate);
        user.put("relation", relation);
        user.put("can_write_private_message", canWrite);
        return user;
    }

    /** The birth date of someone who turns years old today. */
    private static String bornYearsAgo(int years) {
        // Today's date moved back by years, so the user turns exactly that age today, the edge
        // case for both age bounds.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        return new SimpleDateFormat("dd.MM.yyyy").format(date.getTime());
    }

    private static List<Object> filtered(List<Map<String, Object>> users) {
        List<Object> ids = new ArrayList<>();
        // The listener collects ids in the order the heap passes them. ids is returned right after
        // applyFilterUsers, so the listener must run within that call.
        SearchNearHeap heap = new SearchNearHeap(RuntimeEnvironment.getApplication(), found -> {
            for (Map<String, Object> user : found) {
                ids.add(user.get("id"));
            }
        });
        heap.setSourceUserList(users);
        heap.applyFilterUsers();
        return ids;
    }

    @Test
    public void searchNearHeapRules() {
        Context context = RuntimeEnvironment.getApplication();
        List<Map<String, Object>> users = Arrays.asList(
                user(1, "Аня", 1, bornYearsAgo(20), 1, 1),
                user(2, "Петя", 2, bornYearsAgo(30), 4, 1),
                user(3, "Коля", 2, bornYearsAgo(31), 0, 0),
                user(4, "Оля", 1, "21.11", 7, 1),
                user(5, "Нина", null, null, null, null));
        // With the default settings nothing is dropped, not even users with missing fields.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), filtered(users));

        FilterPreferences.setName(context, "пЕтЯ т");
        // Mixed case still matches. Every user shares the last name, so the first word alone
        // leaves user 2.
        assertEquals(Arrays.asList(2), filtered(users));
        FilterPreferences.setName(context, "");

        FilterPreferences.setSexType(context, FilterPreferences.SEX_MAN);
        // Men only keeps users 2 and 3 (sex 2) and user 5, whose sex is null.
        assertEquals(Arrays.asList(2, 3, 5), filtered(users));
        FilterPreferences.setSexType(context, FilterPreferences.SEX_ALL);

        // Both bounds are kept; a date without a year has no age and stays.
        FilterPreferences.setAgeFrom(context, 20);
        FilterPreferences.setAgeTo(context, 30);
        // For 20..30, user 1 (exactly 20) and user 2 (exactly 30) stay and user 3 (31) drops;
        // raising the lower bound to 21 drops user 1 as well.
        assertEquals(Arrays.asList(1, 2, 4, 5), filtered(users));
        FilterPreferences.setAgeFrom(context, 21);
        assertEquals(Arrays.asList(2, 4, 5), filtered(users));
        FilterPreferences.setAgeFrom(context, FilterPreferences.AGE_MIN);
        FilterPreferences.setAgeTo(context, FilterPreferences.AGE_MAX);

        FilterPreferences.setBusy(context, false);
        // With busy off, users 2 (relation 4) and 4 (relation 7) drop, while 1 (relation 1), 3
        // (relation 0) and 5 (null) stay.
        assertEquals(Arrays.asList(1, 3, 5), filtered(users));
        FilterPreferences.setBusy(context, true);

        FilterPreferences.setClosedLs(context, false);
        // With closed messages off, only user 3 (can_write_private_message 0) drops; user 5's null
        // stays.
        assertEquals(Arrays.asList(1, 2, 4, 5), filtered(users));
    }

    private static void drag(RangeSeekBar<?> bar, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void theAgeThumbsStayInTheirBoundsAndNeverPassEachOther() throws Exception {
        SettingsNearActivity settings = openSettings(vkResults());
        // The looper is drained before getWidth is read.
        shadowOf(Looper.getMainLooper()).idle();
        RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) ((ViewGroup) settings.findViewById(R.id.seekBarInLL)).getChildAt(0);
        TextView min = settings.findViewById(R.id.minAgeValue);
        TextView max = settings.findViewById(R.id.maxAgeValue);
        // The thumbs are taken to sit 12 px in from each end when at the extremes; the bar runs
        // from age 16 to 60.
        float start = 12;
        float end = bar.getWidth() - 12;

        drag(bar, end, (start + end) / 2);
        // The middle of 16..60 is (16 + 60) / 2 = 38.
        assertEquals(Integer.valueOf(38), bar.getSelectedMaxValue());
        assertEquals("38", max.getText().toString());

        drag(bar, start, end + 100);
        // The min thumb, dragged past the right end, stops at the max thumb's 38 and does not pass
        // it.
        assertEquals(Integer.valueOf(38), bar.getSelectedMinValue());
        assertEquals("38", min.getText().toString());

        // Both thumbs now sit at the middle. A touch 30 px to its left takes the min thumb and one
        // just to its right takes the max, and each is clamped at its end of the range.
        drag(bar, (start + end) / 2 - 30, -100);
        assertEquals(Integer.valueOf(16), bar.getSelectedMinValue());
        assertEquals("16", min.getText().toString());
        drag(bar, (start + end) / 2 + 1, end + 100);
        assertEquals(Integer.valueOf(60), bar.getSelectedMaxValue());
        assertEquals("60", max.getText().toString());

        select(settings, R.id.done);
        // done saves the final range of 16..60 to FilterPreferences.
        assertEquals(Integer.valueOf(16), FilterPreferences.getAgeFrom(settings));
        assertEquals(Integer.valueOf(60), FilterPreferences.getAgeTo(settings));
    }
}
