/*
 * Registers the device with Google Cloud Messaging and returns its registration id. The Context
 * from the constructor lives in a static field read by GCMRegister and checkPlayServices. The
 * GoogleCloudMessaging instance is created on first use and kept in a static field.
 */
package ru.renlavex.guestforvk.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public final class GCMHelper {
	static Context context;
	
	public GCMHelper(Context context) {
		GCMHelper.context = context;
	}

	/**
	 * Регистрация пользователя для получения GCM ключа
	 * @param senderId
	 * @return registration id
	 * @throws Exception
	 */
	public String GCMRegister(String senderId) throws Exception {
		if (!checkPlayServices()) {
			throw new Exception("Google Play Services not supported. Please install and configure Google Play Store.");
		}
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(context);
		}
		// register is a blocking network call, so this method must not run on the main thread.
		String regId = gcm.register(senderId);
		return regId;
	}

	static GoogleCloudMessaging gcm;
	private static boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}
}
