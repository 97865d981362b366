package com.fenvibex.play;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void firstStartFetchesRoomsConnectsAndAsksToRegister() {
		app.start();
		assertTrue(app.current() instanceof MainViewActivity);
		app.waitForText("Please register to play", 15);
	}
}
