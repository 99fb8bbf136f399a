/*
 * Tests the main screen's command buttons against an AlarmPanel double bound to the stored panel
 * number. Each test taps a button and reads back the SMS the panel got, replies or stays silent
 * according to the panel's answer mode, then checks background drawables, enabled state and the
 * session log. Delays and timeouts are driven by advancing the main looper's clock.
 * launchArmedAway, drawn and wait are static so that the image, last-state and settings tests
 * reuse them.
 */
package com.welroBex.MTeye.alarmView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarmpanel.AlarmPanel;

import android.app.Notification;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

	/**
	 * Its last seven digits are 1234567, which is what lets the number 0501234567 in
	 * onlyPanelSmsWhileLoggedInAndWaitingAreTaken pass as the panel.
	 */
	static final String PANEL = "+972501234567";

	AlarmViewActivity main;
	AlarmPanel panel;

	@Before
	public void setUp() throws Exception {
		// The number is stored after launch so the screen is already up, and the panel is built
		// from the running activity.
		main = StartupTest.launchAccepted().get();
		AlarmViewApplication.newPhoneNumberForDevice(PANEL);
		panel = new AlarmPanel(main, PANEL);
	}

	/** Launches to the main screen with the panel's number set, and arms away through the panel. */
	static ActivityController<AlarmViewActivity> launchArmedAway() throws Exception {
		ActivityController<AlarmViewActivity> main = StartupTest.launchAccepted();
		AlarmViewApplication.newPhoneNumberForDevice(PANEL);
		// No answer mode is set here, so the reply that handleSms brings back is what leaves
		// callers with the armed-away state and a log of "System armed away".
		main.get().findViewById(R.id.commandArmAway).performClick();
		new AlarmPanel(main.get(), PANEL).handleSms();
		return main;
	}

	static int drawn(View view) {
		// States are compared by the resource id each background drawable was inflated from, not
		// by pixels.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	static void wait(int millis) {
		// Runs every task due within the given span on the main looper, so 20 s or 60 s timeouts
		// fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	String tap(int id) throws Exception {
		main.findViewById(id).performClick();
		// Returns the command text the panel received, or null when the click sent nothing.
		return panel.handleSms();
	}

	@Test
	public void armAndDisarmReplyHighlightsTheirButton() throws Exception {
		// Columns: button id, command string, drawable while the command waits, drawable after the
		// success reply.
		int[][] jobs = {
				{ R.id.commandArmAway, R.string.command_ArmAway, R.drawable.arm_away_white_pressed, R.drawable.arm_away_red },
				{ R.id.commandArmHome, R.string.command_ArmHome, R.drawable.arm_home_white_pressed, R.drawable.arm_home_red },
				{ R.id.commandArmPart, R.string.command_ArmPart, R.drawable.arm_part_white_pressed, R.drawable.arm_part_red },
				{ R.id.commandDisarm, R.string.command_DisArm, R.drawable.disarm_white_pressed, R.drawable.disarm_green } };
		for (int[] job : jobs) {
			View button = main.findViewById(job[0]);
			// SILENT keeps the command pending, which is why the sync button animates and the
			// pressed button stays disabled.
			panel.setAnswer(AlarmPanel.Answer.SILENT);
			assertEquals(main.getString(job[1]), tap(job[0]));
			assertTrue(main.findViewById(R.id.commandSync).getBackground() instanceof AnimationDrawable);
			assertEquals(job[2], drawn(button));
			assertFalse(button.isEnabled());

			panel.setAnswer(AlarmPanel.Answer.REPLY);
			// The reply key is derived from the command's resource name: for example,
			// command_ArmAway loses its "command_" prefix and becomes "response_ArmAway_success".
			String reply = panel.text("response_"
					+ main.getResources().getResourceEntryName(job[1]).substring("command_".length()) + "_success");
			panel.sendSms(reply);
			assertEquals(job[3], drawn(button));
			assertEquals(R.drawable.sync_white_1, drawn(main.findViewById(R.id.commandSync)));
			assertTrue(button.isEnabled());
			// Only the reply text that ended the wait is checked, as the last line of the log.
			assertTrue(AlarmViewApplication._instance.getSessionLog().endsWith(reply + "\n"));
		}
		// The first notification posted in this test is the one from the SMS replies.
		Notification notification = shadowOf(AlarmViewApplication._instance.getNotificationManager())
				.getAllNotifications().get(0);
		assertEquals(AlarmViewApplication.SMS_NOTIFICATION, notification.tickerText);
		// tapping the notification opens the main screen
		assertTrue(StartupTest.open(shadowOf(notification.contentIntent).getSavedIntent()).get()
				instanceof AlarmViewActivity);
	}

	@Test
	public void failuresTurnFaultsRed() throws Exception {
		View faults = main.findViewById(R.id.indicator_buttonFaults);
		// A refused command brings the faults indicator up red and puts the arm-home button back
		// to white and enabled.
		panel.setAnswer(AlarmPanel.Answer.REFUSE);
		tap(R.id.commandArmHome);
		assertEquals(R.drawable.faults_red, drawn(faults));
		assertEquals(R.drawable.arm_home_white, drawn(main.findViewById(R.id.commandArmHome)));
		assertTrue(main.findViewById(R.id.commandArmHome).isEnabled());
		for (String failure : new String[] { "response_Operation_failure", "response_Action_notAllowed" }) {
			// The 20 s wait lets the faults indicator go back to plain before the next failure is
			// tried.
			wait(20000);
			assertEquals(R.drawable.faults, drawn(faults));
			panel.setAnswer(AlarmPanel.Answer.SILENT);
			tap(R.id.commandArmPart);
			panel.sendSms(panel.text(failure));
			assertEquals(R.drawable.faults_red, drawn(faults));
			// After a failure reply the device is no longer busy, so the next loop round can send
			// again.
			assertFalse(AlarmViewApplication._instance.getDevice().getIsSystemBusy());
		}
	}

	@Test
	public void sendFailureTurnsFaultsRed() throws Exception {
		// The send itself reports a radio-off error, so the fault shows without any reply from the
		// panel.
		panel.setSendResult(SmsManager.RESULT_ERROR_RADIO_OFF);
		tap(R.id.commandDisarm);
		assertEquals(R.drawable.faults_red, drawn(main.findViewById(R.id.indicator_buttonFaults)));
	}

	@Test
	public void redundantAndConcurrentCommandsAreNotSent() throws Exception {
		tap(R.id.commandArmAway);
		// The panel already armed away on the first tap, so the same command again sends nothing.
		assertNull(tap(R.id.commandArmAway));
		panel.setAnswer(AlarmPanel.Answer.SILENT);
		tap(R.id.commandSync);
		// the buttons are disabled while a command waits; the model rejects a command all the same
		AlarmViewApplication._instance.getDevice().sendCommand(R.string.command_DisArm, main);
		assertNull(panel.handleSms());
		// The pending sync is left untouched by the rejected command.
		assertEquals(R.string.command_Sync, AlarmViewApplication._instance.getDevice().getCommandInTransit());
	}

	@Test
	public void syncSetsModeAndPgmSwitch() throws Exception {
		tap(R.id.commandArmHome);
		tap(R.id.controlButtonPGM);
		// the PGM command waits out its 10 s, then the state timer its 20 s
		wait(30000);
		// Both timers have run out, so the arm-home button has fallen back to white.
		assertEquals(R.drawable.arm_home_white, drawn(main.findViewById(R.id.commandArmHome)));
		// The STATUS reply restores both the armed-home mode and the PGM switch from what the
		// panel reports.
		assertEquals("STATUS", tap(R.id.commandSync));
		assertEquals(R.drawable.arm_home_red, drawn(main.findViewById(R.id.commandArmHome)));
		assertEquals(R.drawable.switch_on_green, drawn(main.findViewById(R.id.controlButtonPGM)));
	}

	@Test
	public void bellCancelShowsRedBellForFiveSeconds() throws Exception {
		View bell = main.findViewById(R.id.controlButtonBellCancel);
		panel.setAnswer(AlarmPanel.Answer.SILENT);
		assertEquals("BELL CANCEL", tap(R.id.controlButtonBellCancel));
		assertEquals(R.drawable.bell_white_pressed, drawn(bell));
		panel.sendSms(panel.text("response_BellCancel_success"));
		assertEquals(R.drawable.bell_red, drawn(bell));
		// The 4900 ms and then 100 ms steps bracket the 5000 ms mark, so an early or late reset of
		// the bell would fail.
		wait(4900);
		assertEquals(R.drawable.bell_red, drawn(bell));
		wait(100);
		assertEquals(R.drawable.bell_white, drawn(bell));
	}

	@Test
	public void pgmSwitchSendsOpenAndCloseAndTimesOutAfterTenSeconds() throws Exception {
		View pgm = main.findViewById(R.id.controlButtonPGM);
		assertEquals("PGM OPEN", tap(R.id.controlButtonPGM));
		assertEquals(R.drawable.switch_on_green, drawn(pgm));
		// After the 10 s wait the switch takes a new command, and this time it sends the close.
		wait(10000);
		panel.setAnswer(AlarmPanel.Answer.SILENT);
		assertEquals("PGM CLOSE", tap(R.id.controlButtonPGM));
		assertEquals(R.drawable.switch_off_green, drawn(pgm));
		// 9900 ms plus 100 ms pins the PGM timeout at exactly 10 s: disabled just before, red and
		// enabled at the mark.
		wait(9900);
		assertFalse(pgm.isEnabled());
		wait(100);
		assertEquals(R.drawable.switch_off_red, drawn(pgm));
		assertTrue(pgm.isEnabled());
	}

	@Test
	public void commandTimesOutAfterSixtySeconds() throws Exception {
		panel.setAnswer(AlarmPanel.Answer.SILENT);
		tap(R.id.commandArmAway);
		// The wait is split as 59900 + 100 ms, so the buttons must unlock exactly at 60 s.
		wait(59900);
		assertFalse(main.findViewById(R.id.commandDisarm).isEnabled());
		wait(100);
		assertTrue(main.findViewById(R.id.commandDisarm).isEnabled());
		assertEquals(R.drawable.sync_white_1, drawn(main.findViewById(R.id.commandSync)));
		assertEquals(R.drawable.arm_away_white, drawn(main.findViewById(R.id.commandArmAway)));
	}

	@Test
	public void indicatorsShowGreenForTwentySecondsAfterAReply() throws Exception {
		View battery = main.findViewById(R.id.indicator_backupBattery);
		View status = main.findViewById(R.id.indicator_buttonSystemStatus);
		assertEquals(R.drawable.battery, drawn(battery));
		tap(R.id.commandDisarm);
		// The reply turns the indicators green at once, under the default answer mode.
		assertEquals(R.drawable.battery_green, drawn(battery));
		assertEquals(R.drawable.system_status_green, drawn(status));
		// Here 19900 + 100 ms marks the 20 s after which indicators and the disarm button drop
		// back to plain.
		wait(19900);
		assertEquals(R.drawable.battery_green, drawn(battery));
		wait(100);
		assertEquals(R.drawable.battery, drawn(battery));
		assertEquals(R.drawable.system_status, drawn(status));
		assertEquals(R.drawable.disarm_white, drawn(main.findViewById(R.id.commandDisarm)));
	}

	@Test
	public void alarmMessageWhileCommandWaitsIsLogged() throws Exception {
		panel.setAnswer(AlarmPanel.Answer.SILENT);
		tap(R.id.controlButtonBellCancel);
		// longer than one SMS, so it comes in parts
		String alarm = panel.text("alarm_message_from") + " zone 3: front door, hallway motion detector, garage door, back window";
		panel.sendSms(alarm);
		// The log holds the whole alarm text as one line, so the parts are joined, and the alarm
		// is logged even while the bell-cancel command still waits.
		assertEquals(alarm + "\n", AlarmViewApplication._instance.getSessionLog());
	}

	@Test
	public void onlyPanelSmsWhileLoggedInAndWaitingAreTaken() throws Exception {
		String success = panel.text("response_ArmAway_success");
		panel.setAnswer(AlarmPanel.Answer.SILENT);
		// no command waits
		panel.sendSms(success);
		assertEquals(R.drawable.arm_away_white, drawn(main.findViewById(R.id.commandArmAway)));
		tap(R.id.commandArmAway);
		new AlarmPanel(main, "+972509999999").sendSms(success);
		AlarmViewApplication.setIsUserLoggedIn(false);
		panel.sendSms(success);
		// An empty log shows that none of the three messages was taken: the one with no command
		// waiting, the one from another number, and the one sent while logged out.
		assertEquals("", AlarmViewApplication._instance.getSessionLog());
		AlarmViewApplication.setIsUserLoggedIn(true);
		// the last 7 digits of a long number are compared
		new AlarmPanel(main, "0501234567").sendSms(success);
		// The arm-away command is still waiting, so this reply from the matching number completes
		// it.
		assertEquals(R.drawable.arm_away_red, drawn(main.findViewById(R.id.commandArmAway)));
	}

	@Test
	public void shortNumbersAreComparedWhole() throws Exception {
		AlarmViewApplication.newPhoneNumberForDevice("1234");
		panel = new AlarmPanel(main, "1234");
		panel.setAnswer(AlarmPanel.Answer.SILENT);
		tap(R.id.commandArmAway);
		// Both numbers end in 1234, but a four-digit stored number must match in full, so the
		// device stays busy.
		new AlarmPanel(main, "01234").sendSms(panel.text("response_ArmAway_success"));
		new AlarmPanel(main, "+972501234").sendSms(panel.text("response_ArmAway_success"));
		assertTrue(AlarmViewApplication._instance.getDevice().getIsSystemBusy());
		panel.sendSms(panel.text("response_ArmAway_success"));
		assertEquals(R.drawable.arm_away_red, drawn(main.findViewById(R.id.commandArmAway)));
	}
}
