/*
 * Stand-in for the ad network's banner (its SDK is not served, and ads are not rebuilt here): a
 * plain strip that says it is an ad.
 */
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBanner extends TextView {

    public static final String TEXT = "Реклама";

    public AdBanner(Context context) {
        super(context);
        setText(TEXT);
        setGravity(Gravity.CENTER);
        setTextColor(Color.rgb(0x33, 0x33, 0x33));
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x8A));
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }
}
