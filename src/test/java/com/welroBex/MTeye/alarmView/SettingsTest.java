/*
 * Tests the login screen, the settings screen and the change-password screen by typing into
 * fields, tapping buttons and opening the started screens. login runs the whole start path, so its
 * result depends on whether the password option is on. A password of 0000 logs in until it is
 * changed, and with the password off, launch goes straight to the main screen. The panel number
 * and the password option are read back after a restart and at the next launch.
 */
package com.welroBex.MTeye.alarmView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarmpanel.AlarmPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * setText runs the field's text watchers, which is what makes the enabled and visible checks
	 * below react.
	 */
	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Taps a button of a screen and opens the screen that it starts. */
	static Activity tapOpen(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return StartupTest.open(shadowOf(screen).getNextStartedActivity()).get();
	}

	/** Enters a password on the login screen; returns the screen that it opens, or null. */
	static Activity login(String password) {
		Activity login = StartupTest.launch().get();
		type(login, R.id.loginPassword, password);
		login.findViewById(R.id.loginButton).performClick();
		// A rejected password leaves the login screen open, and that is what the null result
		// means.
		if (!login.isFinishing()) {
			return null;
		}
		return StartupTest.open(shadowOf(login).getNextStartedActivity()).get();
	}

	@Test
	public void storedPasswordLogsIn() {
		AlarmViewApplication.enablePassword(true);
		assertFalse(AlarmViewApplication.getIsUserLoggedIn());
		assertTrue(login("0000") instanceof AlarmViewActivity);
		assertTrue(AlarmViewApplication.getIsUserLoggedIn());
	}

	@Test
	public void wrongOrEmptyPasswordShowsAlertAndStays() {
		AlarmViewApplication.enablePassword(true);
		// "0000 " fails because of its trailing space, so the input is compared untrimmed; an
		// empty entry fails as well.
		for (String wrong : new String[] { "1234", "", "0000 " }) {
			// The reset in each round makes getLatestAlertDialog return this round's alert.
			ShadowAlertDialog.reset();
			assertNull(login(wrong));
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alert.isShowing());
			assertEquals("Incorrect password", ((TextView) shadowOf(alert).getView()).getText().toString());
			StartupTest.click(alert, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(alert.isShowing());
			assertFalse(AlarmViewApplication.getIsUserLoggedIn());
		}
	}

	@Test
	public void newPanelNumberIsStoredAndEnablesCommands() throws Exception {
		ActivityController<AlarmViewActivity> main = StartupTest.launchAccepted();
		Activity settings = tapOpen(main.get(), R.id.controlButtonSettings);
		View set = settings.findViewById(R.id.setPhoneButton);
		assertEquals("", ((TextView) settings.findViewById(R.id.devicePhoneEditText)).getText().toString());
		// Set stays disabled while the number field is empty.
		assertFalse(set.isEnabled());
		type(settings, R.id.devicePhoneEditText, CommandsTest.PANEL);
		assertTrue(set.isEnabled());
		set.performClick();
		assertTrue(settings.isFinishing());
		assertEquals(CommandsTest.PANEL, AlarmViewApplication._instance.getDevicePhoneNumber());
		assertTrue(main.get().findViewById(R.id.commandArmAway).isEnabled());
		main.get().findViewById(R.id.commandSync).performClick();
		assertEquals("STATUS", new AlarmPanel(main.get(), CommandsTest.PANEL).handleSms());

		// after a restart of the app the number is still there, and unchanged it can't be set
		AlarmViewApplication._instance.onCreate();
		settings = tapOpen(StartupTest.launch().get(), R.id.controlButtonSettings);
		assertEquals(CommandsTest.PANEL, ((TextView) settings.findViewById(R.id.devicePhoneEditText)).getText().toString());
		// A number equal to the stored one can't be set again, and neither can an empty one.
		assertFalse(settings.findViewById(R.id.setPhoneButton).isEnabled());
		type(settings, R.id.devicePhoneEditText, "");
		assertFalse(settings.findViewById(R.id.setPhoneButton).isEnabled());
	}

	@Test
	public void passwordOptionTakesEffectAtOnce() {
		Activity settings = tapOpen(StartupTest.launchAccepted().get(), R.id.controlButtonSettings);
		View change = settings.findViewById(R.id.changePassButton);
		assertFalse(change.isEnabled());
		settings.findViewById(R.id.enablePassword).performClick();
		assertTrue(change.isEnabled());
		// Ticking the option changes the next launch at once: it now opens the login screen.
		assertTrue(StartupTest.launch().get() instanceof LoginActivity);
		settings.findViewById(R.id.enablePassword).performClick();
		assertFalse(change.isEnabled());
		assertTrue(StartupTest.launch().get() instanceof AlarmViewActivity);
	}

	@Test
	public void changedPasswordIsNeededAtNextLogin() {
		Activity settings = tapOpen(StartupTest.launchAccepted().get(), R.id.controlButtonSettings);
		settings.findViewById(R.id.enablePassword).performClick();
		Activity change = tapOpen(settings, R.id.changePassButton);
		View incorrect = change.findViewById(R.id.incorrectPasswordAlert);
		View mismatch = change.findViewById(R.id.passwordsNotMatchAlert);
		View set = change.findViewById(R.id.setPassButton);

		type(change, R.id.currentPassword, "1234");
		assertEquals(View.VISIBLE, incorrect.getVisibility());
		// A wrong current password keeps both new-password fields locked.
		assertFalse(change.findViewById(R.id.newPassword).isEnabled());
		assertFalse(change.findViewById(R.id.confirmPassword).isEnabled());
		type(change, R.id.currentPassword, "0000");
		assertEquals(View.INVISIBLE, incorrect.getVisibility());
		assertTrue(change.findViewById(R.id.newPassword).isEnabled());
		// The confirm field unlocks only after a new password is typed.
		assertFalse(change.findViewById(R.id.confirmPassword).isEnabled());
		type(change, R.id.newPassword, "4321");
		assertTrue(change.findViewById(R.id.confirmPassword).isEnabled());
		type(change, R.id.confirmPassword, "4322");
		assertEquals(View.VISIBLE, mismatch.getVisibility());
		assertFalse(set.isEnabled());
		type(change, R.id.confirmPassword, "4321");
		assertEquals(View.INVISIBLE, mismatch.getVisibility());
		assertTrue(set.isEnabled());
		// editing the new or the current password again locks the set button until both agree
		type(change, R.id.newPassword, "4329");
		assertFalse(set.isEnabled());
		type(change, R.id.newPassword, "4321");
		assertTrue(set.isEnabled());
		type(change, R.id.currentPassword, "000");
		assertFalse(set.isEnabled());
		type(change, R.id.currentPassword, "0000");
		assertTrue(set.isEnabled());
		set.performClick();
		assertTrue(change.isFinishing());

		// The old password is rejected after the change.
		assertNull(login("0000"));
		assertTrue(login("4321") instanceof AlarmViewActivity);
	}

	@Test
	public void cancelKeepsOldPassword() {
		// change holds the settings screen first, then the change-password screen opened from it.
		Activity change = tapOpen(StartupTest.launchAccepted().get(), R.id.controlButtonSettings);
		change.findViewById(R.id.enablePassword).performClick();
		change = tapOpen(change, R.id.changePassButton);
		type(change, R.id.currentPassword, "0000");
		type(change, R.id.newPassword, "4321");
		type(change, R.id.confirmPassword, "4321");
		change.findViewById(R.id.cancelSetPassButton).performClick();
		assertTrue(change.isFinishing());
		assertTrue(login("0000") instanceof AlarmViewActivity);
	}

	@Test
	public void settingsShowSessionLogAndVersion() throws Exception {
		AlarmViewActivity main = CommandsTest.launchArmedAway().get();
		Activity settings = tapOpen(main, R.id.controlButtonSettings);
		assertEquals("System armed away\n", ((TextView) settings.findViewById(R.id.logTextView)).getText().toString());
		// The version line is read from the settings screen itself.
		assertEquals("AlarmView Version: 1.0", ((TextView) settings.findViewById(R.id.appVersion)).getText().toString());
	}

	@Test
	public void returningFromSettingsKeepsLastStateUnconsumed() throws Exception {
		ActivityController<AlarmViewActivity> main = CommandsTest.launchArmedAway();
		// The 20 s wait lets the arm-away button drop back to white before settings open.
		CommandsTest.wait(20000);
		Activity settings = tapOpen(main.get(), R.id.controlButtonSettings);
		main.pause().stop();
		ArrayList<View> cancel = new ArrayList<View>();
		// Cancel is found by its text, and the first match is tapped.
		settings.getWindow().getDecorView().findViewsWithText(cancel, "Cancel", View.FIND_VIEWS_WITH_TEXT);
		cancel.get(0).performClick();
		assertTrue(settings.isFinishing());
		main.restart().start().resume();
		// In LastStateTest the same restart shows red; coming back from settings leaves the button
		// white, so the kept state is not shown again here.
		assertEquals(R.drawable.arm_away_white, CommandsTest.drawn(main.get().findViewById(R.id.commandArmAway)));
	}
}
