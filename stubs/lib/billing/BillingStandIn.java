/*
 * Stand-in for the store's billing service, which is not rebuilt here: nothing can be bought, so
 * every answer is "not paid". Only test code may switch answerPaid on.
 */
package billing;

import android.app.Activity;
import android.content.Context;

public class BillingStandIn {

    public static boolean answerPaid = false;

    /** Whether the product was bought earlier. */
    public static boolean isPurchased(Context context, String sku) {
        return answerPaid;
    }

    /** Buys the product; the answer says whether it is paid now. */
    public static boolean purchase(Activity activity, String sku) {
        return answerPaid;
    }
}
