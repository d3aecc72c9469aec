/*
 * Checks a first start from the launcher intent: the VK login leads to the main screen with the
 * guest rating in front.
 */
package ru.renlavex.guestforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.fragment.RatingGuestsFragment;
import standin.VkLoginPage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

    @Test
    public void launcherLogsInToVkAndShowsTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent the launcher would send, resolved from the manifest's launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        VkLoginPage.play(main, 1);

        // Logging in as user 1 stores that user's VK id and token. The rating fragment reaches the
        // container later, hence the wait.
        assertEquals("1", AppPreferences.getVkId(main));
        assertEquals("anna-token", AppPreferences.getVkToken(main));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RatingGuestsFragment);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's title and menu confirm that the rating screen is the one in front.
        assertEquals(main.getString(R.string.menu_rating), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_friends));
    }
}
