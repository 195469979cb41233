/*
 * Checks the camera upload from the home menu, end to end. grantCamera sets the application's
 * permissions, and uploadMenu picks the camera item. takePhoto then writes the fixed bytes into
 * the file the activity named and answers the capture intent, and the UploadTestBase helpers wait
 * until the server holds the file. The order matters: the activity has a camera file name only
 * after the menu item is chosen with the permissions held, so takePhoto must follow that tap (in
 * the permission test, it must follow the granted result). Each test then checks the server
 * listing, the uploaded bytes and whether the local photo is still there.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Take a photo and upload it; the camera permission and the delete-original option. */
public class CameraUploadJobTest extends UploadTestBase {
	/**
	 * Known content for the photo; the tests compare the server's copy with it byte for byte.
	 */
	private static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };

	/**
	 * The camera and storage permissions, as a device below Android 13 grants them (the storage
	 * group grants read with write; from 13 on, apps of target 33+ can hold neither).
	 */
	private static void grantCamera() {
		// Grants through the shadow application, so later permission checks pass; it sends no
		// result to an activity that has already asked, which is why the permission test calls
		// onRequestPermissionsResult itself.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** The camera app takes the photo into the file that the app named, and returns. */
	private File takePhoto(Activity home) throws Exception {
		// The activity must have named the file first; while the name is null, as it is before the
		// permissions are granted, the File constructor throws.
		File photo = new File(((BaseFilrActivity) home).getCameraFilename());
		Files.write(photo.toPath(), PHOTO);
		// The result carries no data intent, so the app has to find the photo at the path it
		// named; that is why the bytes are written before answering.
		answer(home, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
		return photo;
	}

	@Test
	public void aPhotoTakenFromTheHomeMenuIsUploaded() throws Exception {
		grantCamera();
		Activity home = home();
		uploadMenu(home, R.string.upload_camera_picture);
		File photo = takePhoto(home);
		waitForScreen(photo.getName());
		upload();
		// The upload runs in the background, so the listing is polled for up to 10000 ms before
		// the name and the exact bytes are checked.
		assertTrue(until(() -> files(-100).size() == 1, 10000));
		assertEquals(Arrays.asList(photo.getName()), files(-100));
		assertArrayEquals(PHOTO, content(-100, photo.getName()));
		assertTrue(until(() -> notifications().contains(home.getString(R.string.notification_upload_finished, photo.getName())), 5000));
		// Without the delete option, the original stays on the device after the upload.
		assertTrue(photo.exists());
	}

	@Test
	public void theCameraWaitsForItsPermissions() throws Exception {
		Activity home = home();
		uploadMenu(home, R.string.upload_camera_picture);
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		// The test reuses this request code below, so that each reply reaches the same pending
		// request.
		assertEquals(100, asked.requestCode);
		assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
		// No file name is chosen while the permission request is pending.
		assertNull(((BaseFilrActivity) home).getCameraFilename());

		// Denying both results must show the permission error toast and still leave no camera file
		// name.
		int[] denied = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
		assertEquals(home.getString(R.string.camera_permission_error), ShadowToast.getTextOfLatestToast());
		assertNull(((BaseFilrActivity) home).getCameraFilename());

		// Granted in the shadow first, so that permission checks made while handling the granted
		// result also pass.
		grantCamera();
		int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		// Lets the camera launch that follows the grant run before the photo is taken.
		driver.settle();
		File photo = takePhoto(home);
		waitForScreen(photo.getName());
		upload();
		assertTrue(until(() -> files(-100).size() == 1, 10000));
	}

	@Test
	public void theDeleteOptionRemovesTheOriginalAfterUpload() throws Exception {
		grantCamera();
		Activity home = home();
		// Turns on the delete-photos option inside the camera settings, then backs out twice to
		// reach home before the menu is used.
		openSettings();
		clickSetting(R.string.pref_camera);
		clickSetting(R.string.pref_delete_photos);
		back();
		back();
		uploadMenu(home, R.string.upload_camera_picture);
		File photo = takePhoto(home);
		upload();
		assertTrue(until(() -> files(-100).size() == 1, 10000));
		assertArrayEquals(PHOTO, content(-100, photo.getName()));
		// Deletion comes after the upload, so the file's absence is polled for rather than checked
		// once.
		assertTrue(until(() -> !photo.exists(), 5000));
	}
}
