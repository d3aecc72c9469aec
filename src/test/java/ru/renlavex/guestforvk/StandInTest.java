package ru.renlavex.guestforvk;

import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;

import billing.BillingStandIn;
import ru.renlavex.guestforvk.preferences.SearchNearHeap;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import standin.Screen;
import standin.StandIns;
import standin.VkLoginPage;

/** Starts the stand-in servers and leaves no static state behind for the next test. */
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
        setStatic(VKUIHelper.class, "sApplicationContext", null);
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", "access_token=" + VkLoginPage.tokenOf(userId)
                        + "&user_id=" + userId + "&created=" + System.currentTimeMillis() + "&expires_in=0&https_required=1")
                .commit();
    }

    protected static void waitFor(BooleanSupplier condition) {
        Screen.waitFor(condition, 20);
    }

    protected static List<String> texts(View root) {
        return Screen.texts(root);
    }
}
