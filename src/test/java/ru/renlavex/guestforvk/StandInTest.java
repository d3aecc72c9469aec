package ru.renlavex.guestforvk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import billing.BillingStandIn;
import ru.renlavex.guestforvk.preferences.SearchNearHeap;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import standin.Screen;
import standin.StandIns;
import standin.VkLoginPage;

/** Starts the stand-in servers and leaves no static state behind for the next test. */
@Config(qualifiers = "ru")
public abstract class StandInTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    /** VK SDK, app and stand-in statics outlive a test; the next test's app starts from scratch. */
    @After
    public void resetStatics() throws Exception {
        setStatic(VKSdk.class, "sCurrentAppId", 0);
        setStatic(VKSdk.class, "vkSdk", null);
        setStatic(VKSdk.class, "requestedPermissions", null);
        setStatic(VKAccessToken.class, "sCurrentToken", null);
        setStatic(SearchNearHeap.class, "instance", null);
        BaseActivity.client = null;
        MainActivity.isInstagramSearch = false;
        BillingStandIn.answerPaid = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A VK session of the stand-in's user, as the SDK keeps it after a login. */
    protected static void loginAs(int userId) throws Exception {
        setStatic(VKAccessToken.class, "sCurrentToken", null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", "access_token=" + VkLoginPage.tokenOf(userId)
                        + "&user_id=" + userId + "&created=" + System.currentTimeMillis() + "&expires_in=0&https_required=1")
                .commit();
    }

    /** MainActivity, started with extras (or none) by a VK user who logged in before. */
    protected static MainActivity startMainAs(int userId, Intent extras) throws Exception {
        loginAs(userId);
        return Robolectric.buildActivity(MainActivity.class, extras).setup().get();
    }

    /** Picks a menu item and waits for the fragment it shows. */
    protected static <T extends Fragment> T open(MainActivity main, int menuItem, Class<T> type) {
        select(main, menuItem);
        waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** Picks an item of the activity's toolbar menu. */
    protected static void select(AppCompatActivity activity, int menuItem) {
        waitFor(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(menuItem) != null);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItem, 0));
    }

    /** The texts of every row the list's adapter holds, one string a row. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                // A reused row shows its texts at once, a new one may type them out.
                View row = list.getAdapter().getView(i, null, list);
                rows.add(String.join(" | ", texts(list.getAdapter().getView(i, row, list))));
            }
        }
        return rows;
    }

    /** The intent a click on the row at position sends. */
    protected static Intent click(Activity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** "N лет" for a birth date of the stand-in's data, as of today. */
    protected static String age(String birthDate) {
        return Period.between(LocalDate.parse(birthDate, DateTimeFormatter.ofPattern("dd.MM.yyyy")), LocalDate.now()).getYears() + " лет";
    }

    /** "6 Декабря, 08:33" for a unix time, in this machine's zone. */
    protected static String journalDate(long unixTime) {
        ZonedDateTime time = Instant.ofEpochSecond(unixTime).atZone(ZoneId.systemDefault());
        String[] months = {"Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа", "Сентября",
                "Октября", "Ноября", "Декабря"};
        return time.getDayOfMonth() + " " + months[time.getMonthValue() - 1] + String.format(", %02d:%02d", time.getHour(), time.getMinute());
    }

    protected static void waitFor(BooleanSupplier condition) {
        Screen.waitFor(condition, 20);
    }

    protected static List<String> texts(View root) {
        return Screen.texts(root);
    }
}
