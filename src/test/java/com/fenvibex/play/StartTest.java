package com.fenvibex.play;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final AppDriver app = new AppDriver();

	@After
	public void close() {
		app.close();
	}

	@Test
	public void firstStartFetchesRoomsConnectsAndAsksToRegister() {
		app.start();
		assertTrue(app.current() instanceof MainViewActivity);
		app.waitForText("Please register to play", 15);
		System.out.println(app.screen());
	}
}
