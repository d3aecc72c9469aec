/*
 * Drives face search from MainActivity's menu: a photo is picked, a face is tapped on
 * SelectFaceActivity, and the matches are listed on ResultFindFaceActivity. Each test starts
 * MainActivity as its own VK user id. pickPhoto answers the system picker with a generated PNG and
 * builds SelectFaceActivity from the intent MainActivity started. tap drains the main looper after
 * each touch, and nextScreen polls for the result screen's intent. The VK ids found are left in
 * the static SelectFaceActivity.uIds, which the test reads directly.
 */
package ru.renlavex.guestforvk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.instagram4j.instagram4j.IGClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.ResultFindFaceActivity;
import ru.renlavex.guestforvk.view.activity.SelectFaceActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;

/**
 * Face search from MainActivity's menu, in VK and in Instagram mode, against the stand-ins. Each
 * test searches as another VK user, as the guests server counts every user's searches a day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceSearchTest extends StandInTest {

    /**
     * A 799x400 photo on blue: a face in Борис's colour at 100..299 x 100..299 and one in Глеб's
     * colour at the bottom right corner. The screen shows it at 0.4, 320x160.
     */
    private static File photo(Activity activity) throws Exception {
        // The odd width of 799 leaves the second box flush with the right edge, which
        // aFaceAtThePhotosEdgeIsCutUpToTheEdge relies on; on screen 799 * 0.4 is 319.6.
        Bitmap bitmap = Bitmap.createBitmap(799, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 60, 200));
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#C68642"));
        // drawRect's right and bottom are exclusive, so this box covers 100..299 both ways and the
        // second covers 600..798 by 250..399.
        canvas.drawRect(100, 100, 300, 300, paint);
        paint.setColor(Color.parseColor("#8D5524"));
        canvas.drawRect(600, 250, 799, 400, paint);
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks the menu's face search, then the photo in the system's picker. */
    private static SelectFaceActivity pickPhoto(MainActivity main, int menuItem) throws Exception {
        select(main, menuItem);
        // The menu item must start the picker for a result; receiveResult then hands back the
        // photo's file Uri as if the user had chosen it, and MainActivity answers by starting
        // SelectFaceActivity.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(main))));
        Intent select = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectFaceActivity.class.getName(), select.getComponent().getClassName());
        // setup runs create through resume and makes the activity visible, so the photo is laid
        // out before any tap.
        return Robolectric.buildActivity(SelectFaceActivity.class, select).setup().get();
    }

    /** A tap on the shown photo at x, y (screen pixels). */
    private static void tap(SelectFaceActivity activity, float x, float y) {
        // The photo view is taken to be the first child of selectPhotoRL, and x and y are relative
        // to it.
        View photoView = ((ViewGroup) activity.findViewById(R.id.selectPhotoRL)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The face cut out for the search, as the loading screen shows it. */
    private static Bitmap face(SelectFaceActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.faceLoadingIV)).getDrawable()).getBitmap();
    }

    /** Waits for from to start an activity of type, and starts it. */
    private static <T extends Activity> T nextScreen(Activity from, Class<T> type) {
        // A one-slot array lets the lambda pass the matching intent out; each poll takes the next
        // started intent off the queue, so an intent for any other activity is consumed and
        // dropped.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null && type.getName().equals(next[0].getComponent().getClassName()));
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    @Test
    public void vkSearchFindsThePeopleWithTheTappedFace() throws Exception {
        MainActivity main = startMainAs(1, null);
        SelectFaceActivity select = pickPhoto(main, R.id.menu_find_face_vk);

        // Between the boxes nothing happens.
        tap(select, 160, 60);
        // 160, 60 on screen is 400, 150 in the photo (divide by 0.4): right of the first box and
        // above the second, so the photo must still be showing.
        assertTrue(select.findViewById(R.id.selectPhotoRL).isShown());

        // 80, 80 on screen is 200, 200 in the photo, inside the first box.
        tap(select, 80, 80);
        assertTrue(select.findViewById(R.id.faceLoadingLL).isShown());
        TextView hint = select.findViewById(R.id.hintTV);
        waitFor(() -> hint.getText().toString().startsWith(select.getString(R.string.wait)));
        // The face is cut from the full-size photo: 200 px, not the 80 shown.
        assertTrue(face(select).getWidth() > 190 && face(select).getWidth() <= 205);

        // Starting the result screen must also finish SelectFaceActivity, and the ids it leaves
        // must be in the same order as the rows.
        ResultFindFaceActivity result = nextScreen(select, ResultFindFaceActivity.class);
        assertTrue(select.isFinishing());
        assertArrayEquals(new String[] {"2", "9"}, SelectFaceActivity.uIds);
        ListView users = result.findViewById(R.id.usersLV);
        waitFor(() -> rows(users).size() == 2);
        assertEquals(Arrays.asList("Борис Ковалёв | Санкт-Петербург, " + age("03.09.1990"), "Игорь Лебедев | " + age("01.01.1985")), rows(users));
        // The one header sits at position 0, so the first match, id 2, is position 1; clearing the
        // started activities first means click reports only what its own tap started.
        assertEquals(1, users.getHeaderViewsCount());
        shadowOf(result).clearNextStartedActivities();
        assertNull("the face opens nothing", click(result, users, 0));
        assertEquals("https://vk.com/id2", click(result, users, 1).getDataString());
        assertNotNull(((Toolbar) result.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filter));
    }

    @Test
    public void aFaceAtThePhotosEdgeIsCutUpToTheEdge() throws Exception {
        MainActivity main = startMainAs(2, null);
        SelectFaceActivity select = pickPhoto(main, R.id.menu_find_face_vk);
        // 300, 150 on screen is 750, 375 in the photo, inside the second box, whose right and
        // bottom edges are the photo's own.
        tap(select, 300, 150);
        assertTrue(select.findViewById(R.id.faceLoadingLL).isShown());
        // Shown at 0.4, the face's box ends on the screen at 320, which is 800 in a 799 px photo.
        assertTrue(face(select).getWidth() > 190 && face(select).getWidth() <= 199);
        // The photo bounds the cut at 799 - 600 = 199 wide and 400 - 250 = 150 high; the lower
        // bounds leave some slack.
        assertTrue(face(select).getHeight() > 140 && face(select).getHeight() <= 150);
    }

    @Test
    public void pastTheDailyLimitTheSearchSaysSoAndStays() throws Exception {
        MainActivity main = startMainAs(3, null);
        File image = photo(main);
        int[] answered = {0};
        // Three searches sent straight through RestService.findFace use up this user's day.
        // failure() counts nothing, so the wait below ends only once all three have succeeded.
        for (int i = 0; i < 3; i++) {
            RestService.findFace(new RestService.OnServerListener2() {
                @Override
                public void success(String text) {
                    answered[0]++;
                }

                @Override
                public void failure() {
                }
            }, image);
        }
        waitFor(() -> answered[0] == 3);

        SelectFaceActivity select = pickPhoto(main, R.id.menu_find_face_vk);
        tap(select, 80, 80);
        TextView failed = select.findViewById(R.id.hint2TV);
        // The limit message appears on hint2TV, and hintTV is hidden.
        waitFor(() -> failed.getText().toString().startsWith(select.getString(R.string.fail_limit)));
        assertTrue(failed.isShown());
        assertFalse(select.findViewById(R.id.hintTV).isShown());
        // Drains every started intent: anything other than the picker, such as the result screen,
        // fails the test.
        for (Intent started; (started = shadowOf(select).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        }
        assertFalse(select.isFinishing());
    }

    @Test
    public void instagramSearchListsTheAccountsWithThatFace() throws Exception {
        MainActivity main = startMainAs(30, null);
        // Instagram mode needs BaseActivity.client, so it is logged in here directly with
        // instagram4j's builder instead of through the login form.
        BaseActivity.client = IGClient.builder().username("anna.smirnova").password("anna-pass").login();
        SelectFaceActivity select = pickPhoto(main, R.id.menu_find_face_insta);
        tap(select, 80, 80);

        ResultFindFaceActivity result = nextScreen(select, ResultFindFaceActivity.class);
        ListView users = result.findViewById(R.id.usersLV);
        // The rows are read without a wait; an Instagram row shows the username and then the
        // account's pk.
        assertEquals(Arrays.asList("boris_k | 5002"), rows(users));
        assertNull("the face opens nothing", click(result, users, 0));
        assertEquals("https://www.instagram.com/boris_k", click(result, users, 1).getDataString());
        // Instagram accounts carry nothing to filter by.
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is drained first so that any pending menu update has run before the filter
        // item's absence is checked.
        assertNull(((Toolbar) result.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filter));
    }
}
