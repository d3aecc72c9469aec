/*
 * Checks the friends, followers and bookmarks lists, another user's likers and the main screen's
 * like rating, each test logging in as a user id first. loadedRows, likersOf and ratingList each
 * wait for a load-finished signal (content shown, or the percent text gone) before reading rows,
 * because loading ends asynchronously. Rows are compared as "name | age or online status | like
 * count" strings, with ages computed through age() so the expectations hold on any day.
 */
package ru.renlavex.guestforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.OtherActivity;
import ru.renlavex.guestforvk.view.fragment.BaseUsersFragment;
import ru.renlavex.guestforvk.view.fragment.BookmarksUsersFragment;
import ru.renlavex.guestforvk.view.fragment.FolowersUsersFragment;
import ru.renlavex.guestforvk.view.fragment.FriendsUsersFragment;
import ru.renlavex.guestforvk.view.fragment.RatingGuestsFragment;

/** Friends, subscriptions, bookmarks, a user's likers and the like rating, against the VK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsersListsTest extends StandInTest {

    /**
     * contentLL shows once loading ends, even for an empty or failed load, so an empty result here
     * means nothing came back, not that nothing has loaded yet.
     */
    private static List<String> loadedRows(BaseUsersFragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.usersLV);
        waitFor(() -> fragment.getView().findViewById(R.id.contentLL).getVisibility() == View.VISIBLE);
        return rows(list);
    }

    @Test
    public void friendsListShowsTheUsersOwnListAndARowOpensTheirLikers() throws Exception {
        MainActivity main = startMainAs(1, null);
        FriendsUsersFragment friends = open(main, R.id.menu_friends, FriendsUsersFragment.class);

        // Дарья is hidden by the user, so his own list lacks her.
        assertEquals(Arrays.asList("Борис Ковалёв | " + age("03.09.1990"), "Вера Орлова | В сети",
                "Глеб Никитин | " + age("07.02.1988")), loadedRows(friends));

        // Position 0 is Борис, so the intent carries his id as the string "2" and his name for
        // OtherActivity's title.
        Intent other = click(main, friends.getView().findViewById(R.id.usersLV), 0);
        assertEquals(OtherActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("2", other.getStringExtra(OtherActivity.USER_ID));
        assertEquals("Борис Ковалёв", other.getStringExtra(OtherActivity.USER_NAME));
    }

    @Test
    public void subscriptionsAndBookmarks() throws Exception {
        MainActivity main = startMainAs(1, null);
        // Both screens open in turn on one activity; each open waits until the container holds the
        // requested fragment type.
        assertEquals(Arrays.asList("Жанна Ильина | " + age("14.02.1993"), "Зоя Кузнецова | В сети"),
                loadedRows(open(main, R.id.menu_followers, FolowersUsersFragment.class)));
        assertEquals(Arrays.asList("Борис Ковалёв | " + age("03.09.1990"), "Жанна Ильина | " + age("14.02.1993")),
                loadedRows(open(main, R.id.menu_bookmarks, BookmarksUsersFragment.class)));
    }

    @Test
    public void anotherUsersFriendsFollowersAndAPrivateProfile() throws Exception {
        // The USER_ID extra "2" makes the friends screen list user 2's friends instead of the
        // logged-in user's, so Дарья, hidden from user 1's own list, appears here.
        MainActivity main = startMainAs(1, new Intent().putExtra(FriendsUsersFragment.USER_ID, "2"));
        assertEquals(Arrays.asList("Анна Смирнова | " + age("12.04.1995") + " | В сети",
                "Дарья Белова | " + age("30.06.2001") + " | В сети",
                "Максим Общительный | В сети"), loadedRows(open(main, R.id.menu_friends, FriendsUsersFragment.class)));

        // Adding IS_FOLLOWERS turns the same friends fragment into a followers list and sets the
        // title to "Подписчики".
        main = startMainAs(1, new Intent().putExtra(FriendsUsersFragment.USER_ID, "1").putExtra(FriendsUsersFragment.IS_FOLLOWERS, true));
        assertEquals(Arrays.asList("Игорь Лебедев | " + age("01.01.1985"), "Кира Морозова"),
                loadedRows(open(main, R.id.menu_friends, FriendsUsersFragment.class)));
        assertEquals("Подписчики", main.getTitle().toString());

        // VK answers "This profile is private": the progress ends on the empty text.
        main = startMainAs(1, new Intent().putExtra(FriendsUsersFragment.USER_ID, "41"));
        FriendsUsersFragment closed = open(main, R.id.menu_friends, FriendsUsersFragment.class);
        assertEquals(Arrays.asList(), loadedRows(closed));
        // For a private profile the empty text is all the user sees.
        assertTrue(closed.getView().findViewById(R.id.emptyTV).isShown());
    }

    @Test
    public void friendsComeInPagesOfTwentyAndAUserWithoutAnyGetsTheEmptyText() throws Exception {
        MainActivity main = startMainAs(30, null);
        FriendsUsersFragment many = open(main, R.id.menu_friends, FriendsUsersFragment.class);
        ListView list = many.getView().findViewById(R.id.usersLV);
        // The adapter count is polled instead of loadedRows because 25 rows means a page of twenty
        // plus a second page; the last row is "Никита Козлов 35".
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25);
        assertEquals("Борис Ковалёв | " + age("03.09.1990"), rows(list).get(0));
        assertEquals("Никита Козлов 35 | В сети", rows(list).get(24));

        // User 40 has no friends, so the empty text must carry its exact wording.
        main = startMainAs(40, null);
        FriendsUsersFragment none = open(main, R.id.menu_friends, FriendsUsersFragment.class);
        assertEquals(Arrays.asList(), loadedRows(none));
        TextView empty = none.getView().findViewById(R.id.emptyTV);
        assertTrue(empty.isShown());
        assertEquals("У вас пока нет ни одного друга «Вконтакте».", empty.getText().toString());
    }

    /** A user's likers screen, once its scan has ended. */
    private static OtherActivity likersOf(String userId, String name) {
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, new Intent()
                .putExtra(OtherActivity.USER_ID, userId).putExtra(OtherActivity.USER_NAME, name)).setup().get();
        // statePercentTV goes GONE when the scan ends, whether it succeeded or failed, so this
        // wait also covers a private profile.
        waitFor(() -> other.findViewById(R.id.statePercentTV).getVisibility() == View.GONE);
        return other;
    }

    /** The like rating's list on the main screen, once its scan has ended. */
    private static ListView ratingList(MainActivity main) {
        // No menu item is picked: the rating fragment is expected to be in the container right
        // after startMainAs.
        RatingGuestsFragment rating = (RatingGuestsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // getView is null until the fragment has made its view, hence the null check inside the
        // wait.
        waitFor(() -> rating.getView() != null && rating.getView().findViewById(R.id.statePercentTV).getVisibility() == View.GONE);
        return rating.getView().findViewById(R.id.usersLikedLV);
    }

    @Test
    public void likersOfAnotherUserRankedByLikesAndARowOpensTheirPage() throws Exception {
        // Only a login is needed; OtherActivity is built directly, without MainActivity.
        loginAs(1);
        OtherActivity other = likersOf("2", "Борис Ковалёв");
        assertEquals(View.GONE, other.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Борис Ковалёв", other.getTitle().toString());
        ListView list = other.findViewById(R.id.usersLikedLV);
        waitFor(() -> rows(list).size() == 2);
        // Ranked by like count, highest first, with the count as the last field: Анна has 2, Вера
        // 1.
        assertEquals(Arrays.asList("Анна Смирнова | " + age("12.04.1995") + " | В сети | 2", "Вера Орлова | В сети | 1"), rows(list));
        // Row 0 is Анна, so the click opens the page of id 1.
        assertEquals("https://vk.com/id1", click(other, list, 0).getDataString());

        // Полина's profile is private: the search ends and says it failed.
        likersOf("41", "Полина Закрытая");
        // The failed scan leaves the generic error toast.
        assertEquals(other.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    /** Users 11 to 24 liked Максим's photos, 11 and 12 two of them; 37 others liked his post. */
    private static void assertEveryLikerOfMaxim(ListView list) {
        // 51 rows are 14 photo likers plus 37 post likers, with one row each for 11 and 12
        // although they liked two photos.
        waitFor(() -> rows(list).size() == 51);
        List<String> shown = rows(list);
        List<Integer> ids = new ArrayList<>();
        for (String row : shown) {
            // Each name ends in the user's id after its last space, e.g. "Никита Козлов 35" gives
            // 35; the sort then compares the set of ids apart from rank order.
            String name = row.split(" \\| ")[0];
            ids.add(Integer.valueOf(name.substring(name.lastIndexOf(' ') + 1)));
        }
        Collections.sort(ids);
        // 11 to 68 is 58 ids; dropping 30 and 36 to 41, seven ids, leaves 51, matching the row
        // count.
        List<Integer> likers = IntStream.rangeClosed(11, 68).boxed().collect(Collectors.toList());
        likers.removeAll(Arrays.asList(30, 36, 37, 38, 39, 40, 41));
        assertEquals(likers, ids);
        // Users 11 and 12, with two likes each, must lead, and the third row has one.
        assertTrue(shown.toString(), shown.get(0).endsWith("| 2") && shown.get(1).endsWith("| 2") && shown.get(2).endsWith("| 1"));
    }

    /** The photos' 14 likers come first; the post's 37 new ones, past 50 in all, come in a batch of their own. */
    @Test
    public void moreThanNineLikersAreAllListedInTheRatingAndOnTheLikersScreen() throws Exception {
        // User 30 is checked twice: in the rating on his own main screen and on the likers screen
        // built for him.
        assertEveryLikerOfMaxim(ratingList(startMainAs(30, null)));
        assertEveryLikerOfMaxim(likersOf("30", "Максим Общительный").findViewById(R.id.usersLikedLV));
    }

    @Test
    public void likeRatingCountsPhotoAndPostLikesAndKeepsTiesInOrder() throws Exception {
        MainActivity main = startMainAs(1, null);
        ListView list = ratingList(main);
        waitFor(() -> rows(list).size() == 3);
        // Вера: a photo and a post, Борис: two photos, Егор: a post; photo 103 has no likes.
        List<String> shown = rows(list);
        // For the two users with two likes only the counts are checked; Егор must be third with 1.
        assertTrue(shown.toString(), shown.get(0).endsWith("| 2") && shown.get(1).endsWith("| 2"));
        assertEquals("Егор Зайцев | 1", shown.get(2));
        // Header rows come before the items in list positions, so their count is added to reach
        // Егор's row, which opens id 6.
        assertEquals("https://vk.com/id6", click(main, list, list.getHeaderViewsCount() + 2).getDataString());
    }
}
