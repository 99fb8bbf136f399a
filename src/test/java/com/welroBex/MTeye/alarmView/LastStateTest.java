/*
 * Checks that the last panel state survives leaving and recreating the main screen. setUp arms
 * away and lets the buttons fall back to white, and each test then shows that returning brings
 * back the red, armed-away state.
 */
package com.welroBex.MTeye.alarmView;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LastStateTest {

	ActivityController<AlarmViewActivity> main;

	/** The panel arms away, then the state timer ends after its 20 s. */
	@Before
	public void setUp() throws Exception {
		main = CommandsTest.launchArmedAway();
		CommandsTest.wait(20000);
		assertEquals(R.drawable.arm_away_white, CommandsTest.drawn(main.get().findViewById(R.id.commandArmAway)));
	}

	@Test
	public void comingBackToTheAppShowsKeptState() {
		// A full leave-and-return cycle without recreating the activity shows the kept state
		// again, including the green battery.
		main.pause().stop().restart().start().resume();
		assertEquals(R.drawable.arm_away_red, CommandsTest.drawn(main.get().findViewById(R.id.commandArmAway)));
		assertEquals(R.drawable.battery_green, CommandsTest.drawn(main.get().findViewById(R.id.indicator_backupBattery)));
	}

	@Test
	public void recreatedScreenRestoresLogAndLastState() {
		// The session log comes back with the recreated screen, along with the last state.
		main.recreate();
		assertEquals("System armed away\n", AlarmViewApplication._instance.getSessionLog());
		assertEquals(R.drawable.arm_away_red, CommandsTest.drawn(main.get().findViewById(R.id.commandArmAway)));
	}
}
