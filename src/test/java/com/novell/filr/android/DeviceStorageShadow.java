/*
 * A Robolectric shadow of Environment; it takes effect only in tests whose configuration names it.
 * getDataDirectory returns the application's own data directory, so free-space checks read a
 * folder that exists on the host. getExternalStorageState always reports mounted.
 */
package com.novell.filr.android;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Test helper: the storage of a device. Its external storage is mounted, and its data partition
 * is the folder that holds the app's data (Robolectric names /data, which the host lacks, so
 * its free space reads 0).
 */
@Implements(Environment.class)
public class DeviceStorageShadow extends ShadowEnvironment {
	@Implementation
	protected static File getDataDirectory() {
		return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
	}

	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
