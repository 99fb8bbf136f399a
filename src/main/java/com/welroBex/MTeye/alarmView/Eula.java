/*
 * Nothing is built once the accepted flag is set in the app's private preferences, so callers can
 * invoke show on every start. Otherwise a dialog is built that back and outside taps can't close,
 * with its message loaded whole from the EULA asset by readEula. Accept writes the flag, and
 * refuse finishes the activity that was passed in.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the licence agreement on the first start. Accepting is kept in the app's preferences, so
 * the dialog never shows again; refusing closes the activity.
 */
public class Eula {

	private static final String ASSET_EULA = "EULA";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	public static void show(final Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences(
				AlarmViewApplication.PREFS_NAME, Activity.MODE_PRIVATE);
		// A missing key counts as not accepted, so a fresh install shows the dialog.
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
		{
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title)
			.setCancelable(false)
			.setMessage(readEula(activity))
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// commit writes at once, before it returns, so the flag is already stored when
					// the next start reads it.
					preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
				}
			})
			.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
		builder.create().show();
	}

	private static String readEula(Activity activity)
	{
		try {
			InputStream stream = activity.getAssets().open(ASSET_EULA);
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// asset as one token. An empty asset makes hasNext false and gives an empty string.
			Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			return text;
		} catch (IOException e) {
			e.printStackTrace();
			// On a read failure the dialog still shows, with an empty message.
			return "";
		}
	}
}
