/*
 * Plays the part of VK's login page, which the VK SDK opens in VKServiceActivity and which can't be
 * reached here: the user "logs in" as a VK user of stubs/server/data.json, and the page hands the
 * user's token back to the SDK the way the real page does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.VKServiceActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class VkLoginPage {

    /** The token the stand-in's data gives a VK user. */
    public static String tokenOf(int userId) throws Exception {
        JSONArray users = new JSONObject(new String(Files.readAllBytes(new File(StandIns.DATA_FILE).toPath()),
                StandardCharsets.UTF_8)).getJSONObject("vk").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == userId) {
                return users.getJSONObject(i).getString("token");
            }
        }
        throw new IllegalArgumentException("no VK user " + userId);
    }

    /** Answers the login that activity started with VKSdk.login, as VK user userId. */
    public static void play(Activity activity, int userId) throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        if (login == null || !VKServiceActivity.class.getName().equals(login.intent.getComponent().getClassName())) {
            throw new IllegalStateException("the activity did not open VK's login");
        }
        VKServiceActivity page = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
        page.onActivityResultPublic(login.requestCode, Activity.RESULT_OK, new Intent("com.vk.auth-token")
                .putExtra("extra-token-data", "access_token=" + tokenOf(userId) + "&expires_in=0&user_id=" + userId));
        shadowOf(activity).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }
}
