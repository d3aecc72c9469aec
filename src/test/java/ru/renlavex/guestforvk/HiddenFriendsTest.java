package ru.renlavex.guestforvk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.renlavex.guestforvk.view.activity.HideFriendsActivity;
import ru.renlavex.guestforvk.view.activity.MainActivity;

/**
 * Hidden friends from MainActivity's menu. In the stand-in's data Анна hides Дарья from her list,
 * and her friend Глеб hides Анна from his.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenFriendsTest extends StandInTest {

    /** Runs the search the menu item starts; the list of what it found, once it is done. */
    private static ListView search(MainActivity main, int menuItem) {
        select(main, menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HideFriendsActivity.class.getName(), intent.getComponent().getClassName());
        HideFriendsActivity hidden = Robolectric.buildActivity(HideFriendsActivity.class, intent).setup().get();
        waitFor(() -> hidden.findViewById(R.id.statePercentTV).getVisibility() == View.GONE);
        assertEquals(View.GONE, hidden.findViewById(R.id.progressBar).getVisibility());
        ListView list = hidden.findViewById(R.id.usersLikedLV);
        // The profiles of the last ones found may still be on their way.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        return list;
    }

    @Test
    public void friendsTheUserHidesAreFoundThroughTheMutualFriendsOfTheOthers() throws Exception {
        MainActivity main = startMainAs(1, null);
        ListView found = search(main, R.id.menu_hide_friends);
        assertEquals(Arrays.asList("Дарья Белова | " + age("30.06.2001") + " | В сети"), rows(found));
        assertEquals("https://vk.com/id5", click((Activity) found.getContext(), found, 0).getDataString());
    }

    @Test
    public void friendsWhoHideTheUserAreThoseWhoseListsLackHer() throws Exception {
        MainActivity main = startMainAs(1, null);
        assertEquals(Arrays.asList("Глеб Никитин | " + age("07.02.1988")), rows(search(main, R.id.menu_hide_his_friends)));
    }

    @Test
    public void aFriendsPrivateListIsPassedOverAndAPrivateUsersOwnListSaysTheSearchFailed() throws Exception {
        // Глеб's friend Полина keeps her profile, friends too, private.
        assertEquals(Arrays.asList(), rows(search(startMainAs(4, null), R.id.menu_hide_his_friends)));

        MainActivity main = startMainAs(41, null);
        search(main, R.id.menu_hide_his_friends);
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
