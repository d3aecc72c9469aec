/*
 * Shows a one-time dialog inviting the user to open the app's Google Play page. The constructor
 * first stores the current time under "save_date" in the default SharedPreferences if nothing is
 * stored yet. It then asks DateHandler how many whole days have passed and shows the dialog once
 * that count is above zero. Showing the dialog replaces the stored time with "1", which every
 * later check treats as already shown.
 */
package ru.renlavex.guestforvk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import ru.renlavex.guestforvk.R;

public class CheckToGooglePlay {

	private Activity act;
	SharedPreferences sPref;
	private final String SAVED_DATE = "save_date";

	// Конструктор
	public CheckToGooglePlay(Activity activity) {
		super();
		this.act = activity;

		// Must run before checkLast3Day, so that loadDate returns a parseable timestamp rather
		// than the empty default.
		saveDateOnce();

		checkLast3Day();
	}

	private void checkLast3Day() {

		String action = "checkLast3Day";

		if (!loadDate().equals("1")) {
			int amountDays = DateHandler.getAmountDate(loadDate());
			Log.d("myLogs", action + " amountDays = " + amountDays); 
			// getAmountDate truncates to whole days, so 23 hours after the first save it gives 0
			// and the dialog waits.
			if (amountDays > 0) 
				showDialog();
		}
	}

	public void showDialog() {

		if (!loadDate().equals("1")) {

			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(act.getString(R.string.support1));
			builder.setMessage(act.getString(R.string.support2));

			builder.setCancelable(true);

			builder.setPositiveButton(act.getString(R.string.support3),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Открываем страницу приложения в Google Play
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=ru.renlavex.guestforvk"));
							act.startActivity(intent);
							Toast.makeText(act,
									act.getString(R.string.support4),
									Toast.LENGTH_LONG).show();

							dialog.dismiss();
						}

					});
			builder.setNegativeButton(act.getString(R.string.support5),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Toast.makeText(act,
									act.getString(R.string.support6),
									Toast.LENGTH_LONG).show();
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();

			alert.show();

			// Отмечаем, что диалог уже показан
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
			// The marker is written as soon as the dialog appears, whichever button is pressed and
			// even if the dialog is cancelled.
			editor.putString(SAVED_DATE, "1");
			editor.commit();

		}
	}

	private void saveDateOnce() {

		if (loadDate().isEmpty()) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
			editor.putString(SAVED_DATE, DateHandler.getDate());
			editor.commit();
		}
	}

	private String loadDate() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(act);
		// An empty string means no date has been saved yet.
		String date = pref.getString(SAVED_DATE, "");
		return date;
	}

}
