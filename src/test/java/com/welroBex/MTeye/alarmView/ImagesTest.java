/*
 * Tests the camera button's selection dialog and the handling of incoming MMS. selectCamera opens
 * the dialog, picks a camera, checks the toast and the dismissal, then returns the command the
 * panel received. Command timeouts are checked by advancing the looper with CommandsTest.wait. MMS
 * from the panel raise a notification and an "Incoming MMS" dialog, and only one such dialog shows
 * at a time.
 */
package com.welroBex.MTeye.alarmView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarmpanel.AlarmPanel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	AlarmViewActivity main;
	AlarmPanel panel;

	@Before
	public void setUp() throws Exception {
		main = StartupTest.launchAccepted().get();
		AlarmViewApplication.newPhoneNumberForDevice(CommandsTest.PANEL);
		panel = new AlarmPanel(main, CommandsTest.PANEL);
		// SILENT is the default here, so a camera command stays pending until its timeout.
		panel.setAnswer(AlarmPanel.Answer.SILENT);
		// Clears the licence dialog from launchAccepted, so that getLatestAlertDialog sees only
		// dialogs of this test.
		ShadowAlertDialog.reset();
	}

	String selectCamera(int camera, String name) throws Exception {
		main.findViewById(R.id.controlButtonImages).performClick();
		Dialog select = ShadowDialog.getLatestDialog();
		assertTrue(select.isShowing());
		assertEquals("Select Camera:", shadowOf(select).getTitle());
		select.findViewById(camera).performClick();
		assertEquals(name, ShadowToast.getTextOfLatestToast());
		assertFalse(select.isShowing());
		return panel.handleSms();
	}

	@Test
	public void cameraCommandsWaitTheirTimeouts() throws Exception {
		View images = main.findViewById(R.id.controlButtonImages);
		// All cameras sends IMAGES with a 20 s timeout; a single camera, as in IMAGE 3 below,
		// waits 60 s.
		assertEquals("IMAGES", selectCamera(R.id.allCameras, "All Cameras"));
		assertEquals(R.drawable.camera_white_pressed, CommandsTest.drawn(images));
		CommandsTest.wait(19900);
		assertFalse(images.isEnabled());
		CommandsTest.wait(100);
		assertEquals(R.drawable.camera_white, CommandsTest.drawn(images));
		assertTrue(images.isEnabled());

		assertEquals("IMAGE 3", selectCamera(R.id.camera3, "Camera 3"));
		CommandsTest.wait(59900);
		assertFalse(images.isEnabled());
		CommandsTest.wait(100);
		assertEquals(R.drawable.camera_white, CommandsTest.drawn(images));
		assertTrue(images.isEnabled());
	}

	@Test
	public void panelMmsShowsNotificationAndDialog() throws Exception {
		// With REPLY, the panel's answer to IMAGE 1 is itself enough to post the MMS notification
		// and show the dialog.
		panel.setAnswer(AlarmPanel.Answer.REPLY);
		selectCamera(R.id.camera1, "Camera 1");
		assertEquals(AlarmViewApplication.MMS_NOTIFICATION, shadowOf(AlarmViewApplication._instance
				.getNotificationManager()).getAllNotifications().get(0).tickerText);
		AlertDialog incoming = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Incoming MMS", shadowOf(incoming).getTitle().toString());
		panel.sendMms();
		// A further MMS while the dialog shows opens no second dialog.
		assertEquals(incoming, ShadowAlertDialog.getLatestAlertDialog());
		StartupTest.click(incoming, DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the messaging app through ACTION_MAIN with the MMS/SMS type.
		Intent messaging = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, messaging.getAction());
		assertEquals("vnd.android-dir/mms-sms", messaging.getType());

		panel.sendMms();
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(incoming, next);
		// After the positive button, the negative button and back below, each way of closing lets
		// the next MMS open a fresh dialog.
		StartupTest.click(next, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(next.isShowing());
		panel.sendMms();
		AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(next, third);
		// Back dismisses it as well
		third.onBackPressed();
		assertFalse(third.isShowing());
		panel.sendMms();
		assertNotSame(third, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void otherMmsDoNothing() throws Exception {
		new AlarmPanel(main, "+972509999999").sendMms();
		AlarmViewApplication.setIsUserLoggedIn(false);
		panel.sendMms();
		// Null only holds because setUp reset the dialog record: neither the foreign number nor
		// the logged-out state produced a dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(AlarmViewApplication._instance.getNotificationManager()).getAllNotifications().isEmpty());
	}
}
