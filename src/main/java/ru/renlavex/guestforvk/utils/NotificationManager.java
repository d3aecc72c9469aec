/*
 * Plays the device's default notification sound; sendParseNotif hands its Context to playSound.
 */
package ru.renlavex.guestforvk.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import ru.renlavex.guestforvk.view.activity.MainActivity;

public class NotificationManager {

	public static void sendParseNotif(Context context, String nameCommunity) {
		android.app.NotificationManager nMgr = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

		playSound(context);
	}

	public static void playSound(Context context) {
		try {
			// Any failure to look up or play the ringtone, including a null Ringtone, is caught
			// and only printed, so callers never see an exception.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
