package ru.renlavex.guestforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.fragment.RatingGuestsFragment;
import standin.VkLoginPage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class MainActivityTest extends StandInTest {

    @Test
    public void launcherLogsInToVkAndShowsTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        VkLoginPage.play(main, 1);

        assertEquals("1", AppPreferences.getVkId(main));
        assertEquals("anna-token", AppPreferences.getVkToken(main));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RatingGuestsFragment);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.menu_rating), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_friends));
        ListView liked = main.findViewById(R.id.usersLikedLV);
        waitFor(() -> texts(liked).contains("Борис Ковалёв"));
        System.out.println(texts(main.getWindow().getDecorView()));
        assertTrue(texts(liked).contains("Вера Орлова"));
    }
}
