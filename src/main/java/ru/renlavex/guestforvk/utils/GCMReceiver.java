package ru.renlavex.guestforvk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Принимает push, который доставляют Google Play Services, и передаёт его текст в NotificationManager.
 */
public class GCMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager.sendParseNotif(context, intent.getStringExtra("message"));
	}
}
