/*
 * The start command (see the README). Runs the app under Robolectric, its host here, against the
 * stand-in servers: MainActivity starts from the launcher intent, VK's login page is played for
 * the VK user -DvkUser (1 by default), and once the first screen has filled, its texts are printed
 * and a picture of it is written to target/start.png.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        VkLoginPage.play(main, Integer.getInteger("vkUser", 1));

        // The like rating is done when its percent line goes away.
        Screen.waitFor(() -> main.findViewById(R.id.statePercentTV) != null
                && main.findViewById(R.id.statePercentTV).getVisibility() == View.GONE, 60);
        // Then a moment for the avatars.
        long picturesDue = System.currentTimeMillis() + 1500;
        Screen.waitFor(() -> System.currentTimeMillis() > picturesDue, 10);
        View window = main.getWindow().getDecorView();
        System.out.println("Screen: " + String.join(" | ", Screen.texts(window)));
        File png = new File("target/start.png");
        Screen.savePng(window, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
