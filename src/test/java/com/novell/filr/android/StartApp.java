/*
 * Runs one JUnit test under Robolectric's runner that launches the app through AppDriver and
 * prints the screen dump. main runs it and turns the test result into the process's exit status.
 */
package com.novell.filr.android;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app under Robolectric as a device does and prints
 * what the screen shows. Not a test; its name keeps Surefire from running it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/** Runs this class under JUnit (Robolectric's runner) and exits, since Robolectric leaves a thread running. */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		AppDriver driver = new AppDriver();
		driver.launch();
		System.out.println(driver.screen());
	}
}
