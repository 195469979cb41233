package com.novell.filr.android;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: each test is a fresh install in a fresh process. Robolectric makes a new
 * application and data folder for each test but keeps the app's classes, so the singletons that
 * a process would lose are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final String[] SINGLETONS = {
			"com.novell.filr.android.FilrAppState", "com.novell.filr.android.IconCache",
			"com.novell.filr.android.service.AvatarCache", "com.novell.filr.android.service.NetworkMonitor",
			"com.novell.filr.android.service.FileManager", "com.novell.filr.android.service.FileCache",
			"com.novell.filr.android.service.BitmapCache" };

	@After
	public void endProcess() throws Exception {
		for (String name : SINGLETONS) {
			set(Class.forName(name), null, "instance", null);
		}
		Class<?> passcode = Class.forName("com.novell.filr.android.passcode.PasscodeManager");
		set(passcode, passcode.getMethod("getInstance").invoke(null), "lock", null);
		Class<?> rest = Class.forName("com.novell.filr.android.service.FilrRestService");
		set(rest, null, "deviceWiped", false);
		set(rest, null, "cachedValue", null);
	}

	private static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		if (Modifier.isFinal(field.getModifiers())) {
			throw new IllegalStateException(name + " is final");
		}
		field.set(target, value);
	}
}
