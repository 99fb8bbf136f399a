/*
 * Holds the launch helpers that the other test classes share, plus the tests of the first start.
 * launch runs StartupActivity, which must finish at once, and opens whatever screen it started, as
 * the system would. launchAccepted adds a tap on the licence dialog's positive button when it
 * shows. Tests check the licence dialog on first start, accepting and refusing it, and the login
 * screen when a password is enabled.
 */
package com.welroBex.MTeye.alarmView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/** Starts the app as the launcher does and opens the screen that StartupActivity starts. */
	static ActivityController<? extends Activity> launch() {
		Activity startup = Robolectric.setupActivity(StartupActivity.class);
		// StartupActivity only picks the next screen, so it must already be finishing.
		assertTrue(startup.isFinishing());
		return open(shadowOf(startup).getNextStartedActivity());
	}

	/** Opens the screen that an intent of the app names, as the system would. */
	static ActivityController<? extends Activity> open(Intent intent) {
		try {
			// The started intent is passed on, so any extras reach the opened screen; setup runs
			// it through to resumed.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			// Becomes an AssertionError so that callers need no checked exception.
			throw new AssertionError(e);
		}
	}

	/** Launches to the main screen and accepts the licence agreement. */
	@SuppressWarnings("unchecked")
	static ActivityController<AlarmViewActivity> launchAccepted() {
		ActivityController<? extends Activity> main = launch();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog shows once acceptance is stored, so a second call within one test still works.
		if (eula != null && eula.isShowing()) {
			click(eula, DialogInterface.BUTTON_POSITIVE);
		}
		// The cast holds only while the password is off, because launch otherwise opens the login
		// screen.
		return (ActivityController<AlarmViewActivity>) main;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the click posted, such as the dialog's dismissal, before the caller
		// checks.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartShowsMainScreenUnderLicenceDialog() {
		Activity main = launch().get();
		assertTrue(main instanceof AlarmViewActivity);
		// With no panel number stored, the command buttons start disabled, but settings stays
		// reachable.
		assertFalse(main.findViewById(R.id.commandArmAway).isEnabled());
		assertFalse(main.findViewById(R.id.commandSync).isEnabled());
		assertFalse(main.findViewById(R.id.controlButtonPGM).isEnabled());
		assertTrue(main.findViewById(R.id.controlButtonSettings).isEnabled());
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		assertEquals(main.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
		// The message comes from the EULA asset, so this checks that it was read.
		assertTrue(shadowOf(eula).getMessage().toString().contains("AlarmView"));
		assertFalse(shadowOf(eula).isCancelable());
		// With the password off, the user counts as logged in at once.
		assertTrue(AlarmViewApplication.getIsUserLoggedIn());
	}

	@Test
	public void acceptingKeepsMainScreenAndNextStartShowsNoDialog() {
		Activity main = launchAccepted().get();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(main.isFinishing());
		ShadowAlertDialog.reset();
		launch();
		// The stored acceptance keeps the next launch from building any dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refusingFinishes() {
		Activity main = launch().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Refusing finishes the main screen and stores nothing, so the next launch shows the
		// dialog again.
		assertTrue(main.isFinishing());
		ShadowAlertDialog.reset();
		launch();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void passwordEnabledStartOpensLogin() {
		AlarmViewApplication.enablePassword(true);
		Activity login = launch().get();
		assertTrue(login instanceof LoginActivity);
		// With a password enabled, nobody is logged in until the login screen accepts one.
		assertFalse(AlarmViewApplication.getIsUserLoggedIn());
	}
}
