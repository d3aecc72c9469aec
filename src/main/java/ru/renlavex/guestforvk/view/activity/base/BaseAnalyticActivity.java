package ru.renlavex.guestforvk.view.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.renlavex.guestforvk.analytic.IAnalyticManager;
import ru.renlavex.guestforvk.loging.L;

/**
 * This activity catches messages from other activities' broadcasts and, on receiving one,
 * stops its own long processing. On creation it sends the same message so that other
 * activities stop theirs.
 * A BroadcastReceiver and LocalBroadcastManager are used for this.
 *   LocalBroadcastManager - designed to send a message locally (within the application).
 *   Broadcast in this case acts as a channel for message transmission.
 *
 * Thus, you can create a channel of communication between activities.
 */

public class BaseAnalyticActivity extends BaseActivity {

    public static final String STOP_LONG_PROCESSING_EVENT = "STOP_LONG_PROCESSING_EVENT";
    public static final String STOP_LONG_PROCESSING_MESSAGE = "STOP_LONG_PROCESSING_MESSAGE";
    protected IAnalyticManager am;

    private BroadcastReceiver stopLongProcessingReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs in every registered activity when another activity is created, including ones
            // still on the back stack.
            stopLongProcessing();
            String message = intent.getStringExtra(STOP_LONG_PROCESSING_MESSAGE);
            L.d ("Got message: " + message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The broadcast goes out before this activity registers its own receiver, so only
        // activities registered earlier match it and this one does not stop itself.
        stopOtherLongProcessing();

        LocalBroadcastManager.getInstance(this).registerReceiver(stopLongProcessingReceiver,
                new IntentFilter(STOP_LONG_PROCESSING_EVENT));
    }

    /**
     * Does nothing until a subclass assigns am.
     */
    protected void stopLongProcessing(){
        if (am != null){
            am.setStop(true);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering comes first so a destroyed activity no longer reacts to messages; its own
        // processing is then stopped directly.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopLongProcessingReceiver);
        super.onDestroy();
        stopLongProcessing();
    }

    /**
     * A broadcast message is sent.
     */
    private void stopOtherLongProcessing() {
        Intent intent = new Intent(STOP_LONG_PROCESSING_EVENT);
        // You can also include some extra data.
        intent.putExtra(STOP_LONG_PROCESSING_MESSAGE, "This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
