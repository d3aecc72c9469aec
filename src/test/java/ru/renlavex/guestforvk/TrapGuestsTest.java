/*
 * Drives the trap-guests screen and nearby app features under Robolectric, most tests starting
 * MainActivity as a given VK user through startMainAs and, where needed, setting
 * BillingStandIn.answerPaid first so the purchase query answers paid. Loading ends asynchronously,
 * so screen state is read only after waitFor polls a visibility or row condition. The base class's
 * @After resets the statics, answerPaid included, so each test starts unpaid. Other tests work
 * directly on AppPreferences keys in the default SharedPreferences, on dialogs through
 * ShadowAlertDialog, and on the push sound through ShadowMediaPlayer.
 */
package ru.renlavex.guestforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import billing.BillingStandIn;
import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.utils.CheckToGooglePlay;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.view.activity.HelpTrapActivity;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.fragment.TrapGuestsFragment;

/** Trap guests, registration, the paid version, ads, the rate-us dialog and the push sound. */
@RunWith(RobolectricTestRunner.class)
public class TrapGuestsTest extends StandInTest {

    /**
     * The panel the screen shows to a free user and to a paid user with no visits; tests wait on
     * its isShown instead of a fixed delay.
     */
    private static View setUpPanel(TrapGuestsFragment trap) {
        return trap.getView().findViewById(R.id.addTrapLL);
    }

    /**
     * The visitors list; rows() turns each entry into a "name | time | status" string.
     */
    private static ListView guests(TrapGuestsFragment trap) {
        return trap.getView().findViewById(R.id.usersLV);
    }

    @Test
    public void freeUserGetsTheSetUpPanelWhoseButtonShowsTheTrapLink() throws Exception {
        // User 1 is free here because answerPaid was reset to false after the previous test.
        MainActivity main = startMainAs(1, null);
        TrapGuestsFragment trap = open(main, R.id.menu_trap, TrapGuestsFragment.class);
        // isShown is true only once the panel and every ancestor are visible and attached, so this
        // wait also covers the fragment's layout being in place.
        waitFor(() -> setUpPanel(trap).isShown());
        assertFalse(trap.getView().findViewById(R.id.trapLL).isShown());
        assertFalse(trap.getView().findViewById(R.id.progressBarRL).isShown());

        // The button only starts HelpTrapActivity; building that activity from the captured intent
        // is what fills in the link, which ends in the user id 1.
        trap.getView().findViewById(R.id.addTrapBTN).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpTrapActivity.class.getName(), help.getComponent().getClassName());
        HelpTrapActivity helpTrap = Robolectric.buildActivity(HelpTrapActivity.class, help).setup().get();
        assertEquals("https://guests.renlavex.ru/trap/1", ((TextView) helpTrap.findViewById(R.id.trapLinkTV)).getText().toString());
    }

    @Test
    public void paidUserSeesTheVisitsNewestFirstRepeatsKeptAndNoAd() throws Exception {
        // Set before the activity starts, so any billing query made during setup already gets the
        // paid answer.
        BillingStandIn.answerPaid = true;
        MainActivity main = startMainAs(1, null);
        TrapGuestsFragment trap = open(main, R.id.menu_trap, TrapGuestsFragment.class);
        // Three rows alone is not enough, because a new row may still be typing out its texts; the
        // wait also needs the last row's status.
        waitFor(() -> rows(guests(trap)).size() == 3 && rows(guests(trap)).get(2).contains("online"));
        // Times descend from 1765010000 to 1765000000, so the newest visit is on top, and Вера's
        // two visits stay as two rows instead of merging.
        assertEquals(Arrays.asList("Вера Орлова | " + journalDate(1765010000) + " | online",
                "Борис Ковалёв | " + journalDate(1765003600) + " | offline",
                "Вера Орлова | " + journalDate(1765000000) + " | online"), rows(guests(trap)));
        // The paid list has no header rows, which the test name ties to no ad; position 1 is
        // therefore Борис's row, opening the page of id 2.
        assertEquals(0, guests(trap).getHeaderViewsCount());
        assertEquals("https://vk.com/id2", click(main, guests(trap), 1).getDataString());
    }

    @Test
    public void paidUserWithoutVisitsGetsTheSetUpPanelAndARefusedRequestSaysSo() throws Exception {
        BillingStandIn.answerPaid = true;
        // User 4 is paid but has no visits, so the set-up panel shows once the progress overlay
        // hides.
        MainActivity main = startMainAs(4, null);
        TrapGuestsFragment trap = open(main, R.id.menu_trap, TrapGuestsFragment.class);
        View progress = trap.getView().findViewById(R.id.progressBarRL);
        waitFor(() -> setUpPanel(trap).isShown() && !progress.isShown());

        // The guests server no longer takes the stored token.
        AppPreferences.setVkToken(main, "revoked-token");
        // The reload now sends the refused token; the fragment must show the generic toast and
        // still hide the progress overlay instead of leaving it spinning.
        trap.updateListPaid();
        waitFor(() -> "Что-то пошло не так".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShown());
    }

    @Test
    public void aVisitThroughTheTrapLinkShowsOnceTheUserIsRegistered() throws Exception {
        // A visit to user 5's trap link, made as Борис before user 5 starts the app; the 200 shows
        // the server took it.
        HttpURLConnection visit = (HttpURLConnection) new URL("https://guests.renlavex.ru/trap/5?access_token=boris-token").openConnection();
        assertEquals(200, visit.getResponseCode());
        BillingStandIn.answerPaid = true;
        List<String> events = new ArrayList<>();
        // A local receiver records the registration broadcast, so the test can wait for
        // registration to finish instead of sleeping.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, new IntentFilter(TrapGuestsFragment.REGISTER_IN_BACKLESS_EVENT));

        MainActivity main = startMainAs(5, null);
        TrapGuestsFragment trap = open(main, R.id.menu_trap, TrapGuestsFragment.class);
        // The order the test expects: the event first, then the registered flag in AppPreferences,
        // then the earlier visit as the single row.
        waitFor(() -> !events.isEmpty());
        assertTrue(AppPreferences.isBackLessRegUser(main));
        waitFor(() -> rows(guests(trap)).size() == 1 && rows(guests(trap)).get(0).startsWith("Борис Ковалёв"));
    }

    @Test
    public void buyingAsksTheBillingStandInAndTellsTheTrapScreen() throws Exception {
        MainActivity main = startMainAs(1, null);
        TrapGuestsFragment trap = open(main, R.id.menu_trap, TrapGuestsFragment.class);
        waitFor(() -> setUpPanel(trap).isShown());

        // With answerPaid still false, the dialog's positive button (button1) starts the purchase
        // and idle() runs the posted result; the app must stay unpaid, toast not_paid and keep the
        // panel.
        select(main, R.id.menu_full_version);
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.isPaidVersion(main));
        assertEquals(main.getString(R.string.not_paid), ShadowToast.getTextOfLatestToast());
        assertTrue(setUpPanel(trap).isShown());

        // The second attempt gets a paid answer, flips the preference and makes the already open
        // trap fragment load user 1's three visits without reopening it.
        BillingStandIn.answerPaid = true;
        select(main, R.id.menu_full_version);
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.isPaidVersion(main));
        waitFor(() -> rows(guests(trap)).size() == 3);
    }

    @Test
    public void anAdShowsAtMostOnceIn35SecondsAndNeverInThePaidVersion() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The first call answers true and, as the next line shows, records the time, so an
        // immediate second call answers false.
        assertTrue(AppPreferences.isShowAd(context));
        assertFalse(AppPreferences.isShowAd(context));
        // Backdating LAST_SHOW_AD brackets the 35-second window: 34 000 ms ago is still inside, 36
        // 000 ms ago is past it.
        preferences.edit().putLong("LAST_SHOW_AD", System.currentTimeMillis() - 34_000).commit();
        assertFalse(AppPreferences.isShowAd(context));
        preferences.edit().putLong("LAST_SHOW_AD", System.currentTimeMillis() - 36_000).commit();
        assertTrue(AppPreferences.isShowAd(context));

        // The paid version outranks the window: even with a 36-second-old stamp the answer is
        // false.
        AppPreferences.setPaidVersion(context, true);
        preferences.edit().putLong("LAST_SHOW_AD", System.currentTimeMillis() - 36_000).commit();
        assertFalse(AppPreferences.isShowAd(context));
    }

    @Test
    public void rateUsComesADayAfterTheFirstStartAndNeverAgain() throws Exception {
        MainActivity main = startMainAs(1, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Writing yesterday into save_date makes a day seem to have passed; constructing
        // CheckToGooglePlay runs the check and shows the dialog titled support1.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("save_date", DateHandler.getYesterdayDate()).commit();
        new CheckToGooglePlay(main);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.support1), shadowOf(rate).getTitle().toString());
        // Agreeing opens the app's Play Store page and toasts support4.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=ru.renlavex.guestforvk",
                shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(main.getString(R.string.support4), ShadowToast.getTextOfLatestToast());

        // reset() forgets the earlier dialog, so the null check below can only see a new one.
        ShadowAlertDialog.reset();
        // Even seven more counted events don't bring the dialog back once it was answered.
        for (int i = 0; i < 7; i++) {
            AppPreferences.addEventCount(main);
        }
        new CheckToGooglePlay(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateUsComesPastTheFifthScreenOpenedFromTheMenu() throws Exception {
        MainActivity main = startMainAs(40, null);
        // Five menu opens pass without a dialog; the sixth, friends, is the one that brings it.
        for (int i = 0; i < 5; i++) {
            select(main, R.id.menu_bookmarks);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        select(main, R.id.menu_friends);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rate);
        // Declining with the negative button toasts support6.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.support6), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPushNotificationPlaysTheDefaultSound() throws Exception {
        MainActivity main = startMainAs(1, null);
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source gets a 500 ms duration and no preparation delay, so a player can
        // prepare and play; the create listener collects each player the app makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A ringtone stays silent while its stream is muted.
        ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // A GCM receive broadcast aimed at the app's package and category, so the app's push
        // receiver handles the message "Новый гость".
        main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("ru.renlavex.guestforvk").setPackage("ru.renlavex.guestforvk").putExtra("message", "Новый гость"));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one player, and it is playing: the default sound played once.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }
}
