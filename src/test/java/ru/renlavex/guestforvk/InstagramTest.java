/*
 * Tests Instagram login and the Instagram guests screen through the login dialog that
 * InstaGuestsFragment shows. Each test opens the fragment from MainActivity's menu, fills in the
 * latest AlertDialog with logIn, and polls the list or the latest toast with waitFor. The
 * logged-in client is held in the static BaseActivity.client, and AppPreferences keeps the login
 * and password for the next start.
 */
package ru.renlavex.guestforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStandIn;

import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.fragment.InstaGuestsFragment;

/** Instagram login and Instagram guests, against the Instagram stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstagramTest extends StandInTest {

    /**
     * Collects every EditText under view depth-first, in child order, so the form's fields come
     * out in layout order.
     */
    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Fills in the login form that is showing, and confirms it. */
    private static void logIn(String login, String password) {
        Dialog form = ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        editTexts(form.getWindow().getDecorView(), fields);
        // The first field found is taken to be the login and the second the password.
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        // button1 is the dialog's positive button; draining the looper lets the work its click
        // posts run.
        form.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Instagram guests, logs in as Анна and waits for her feed's three commentators. */
    private static ListView guestsOfAnna(InstaGuestsFragment guests) {
        logIn("anna.smirnova", "anna-pass");
        ListView list = guests.getView().findViewById(R.id.usersLV);
        // Three rows is the full list, so waiting for that count waits for the load to finish.
        waitFor(() -> rows(list).size() == 3);
        return list;
    }

    @Test
    public void theGuestsScreenAsksForTheLoginAndListsTheFeedsCommentators() throws Exception {
        MainActivity main = startMainAs(1, null);
        InstaGuestsFragment guests = open(main, R.id.menu_insta_guests, InstaGuestsFragment.class);
        ListView list = guestsOfAnna(guests);
        // The free version hides who they are.
        assertEquals(Arrays.asList("Гость | " + journalDate(1764900000).split(",")[0],
                "Гость | " + journalDate(1764950000).split(",")[0],
                "Гость | " + journalDate(1765000000).split(",")[0]), rows(list));
        // A login through the form is stored. The row at headers + 1 is the second commentator,
        // and it opens that profile even though the free row hides the name.
        assertEquals("anna.smirnova", AppPreferences.getLoginInsta(main));
        assertEquals("https://instagram.com/vera.orlova", click(main, list, list.getHeaderViewsCount() + 1).getDataString());
    }

    @Test
    public void aPaidUserSeesTheCommentatorsAndAnUnknownLoginEndsTheProgress() throws Exception {
        // Set before MainActivity starts, because the rows below expect the paid form: name, date
        // and username.
        BillingStandIn.answerPaid = true;
        MainActivity main = startMainAs(1, null);
        InstaGuestsFragment guests = open(main, R.id.menu_insta_guests, InstaGuestsFragment.class);
        assertEquals(Arrays.asList("Борис Ковалёв | " + journalDate(1764900000).split(",")[0] + " | boris_k",
                "Вера Орлова | " + journalDate(1764950000).split(",")[0] + " | vera.orlova",
                "Борис Ковалёв | " + journalDate(1765000000).split(",")[0] + " | boris_k"), rows(guestsOfAnna(guests)));

        // The stored login no longer names an account.
        AppPreferences.setLoginAndPasswordInsta(main, "renamed.account", "anna-pass");
        // updateInstaGuest reloads with the stored login; once the error toast appears, the
        // progress overlay must be gone.
        guests.updateInstaGuest();
        waitFor(() -> main.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(guests.getView().findViewById(R.id.progressBarRL).isShown());
    }

    @Test
    public void aWrongPasswordSaysTheLoginFailed() throws Exception {
        MainActivity main = startMainAs(1, null);
        InstaGuestsFragment guests = open(main, R.id.menu_insta_guests, InstaGuestsFragment.class);
        logIn("anna.smirnova", "wrong");

        String failed = main.getString(R.string.insta_login_fail);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // A failed login leaves no client, and the progress overlay stays up, unlike with the
        // unknown login above.
        assertNull(BaseActivity.client);
        assertTrue(guests.getView().findViewById(R.id.progressBarRL).isShown());
    }

    @Test
    public void theStoredLoginLogsInAgainAtTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty password is stored and read back as "", and a second call overwrites the first
        // pair.
        AppPreferences.setLoginAndPasswordInsta(context, "boris_k", "");
        assertEquals("boris_k", AppPreferences.getLoginInsta(context));
        assertEquals("", AppPreferences.getPasswordInsta(context));
        AppPreferences.setLoginAndPasswordInsta(context, "boris_k", "boris-pass");
        assertEquals("boris-pass", AppPreferences.getPasswordInsta(context));

        startMainAs(1, null);
        // At the next start the app logs in again from the stored pair; the wait ends once
        // BaseActivity.client is set, and its profile must name the stored account.
        waitFor(() -> BaseActivity.client != null);
        assertEquals("boris_k", BaseActivity.client.getSelfProfile().getUsername());
    }
}
