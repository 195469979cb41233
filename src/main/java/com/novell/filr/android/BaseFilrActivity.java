/*
 * Base activity that Filr screens extend: it holds the current folder item and the pending camera
 * file name, and routes activity and permission results into camera upload, the upload screen, a
 * full sync or a return home. Between onResume and onPause it listens for local status broadcasts
 * and applies the screen-capture policy to the window. The camera file name is written to the
 * saved-instance bundle and read back in onCreate, so a pending capture survives the activity
 * being recreated while the camera app is in front. Subclasses share one retained fragment per
 * class through getFragment.
 */
package com.novell.filr.android;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.util.FilrUtils;

import java.io.File;
import java.util.List;

public abstract class BaseFilrActivity extends SherlockFragmentActivity {
	protected FilrItem folderItem;
	protected RetainedFragment callbackFragment;
	private StatusReceiver statusReceiver;
	private String cameraFilename = null;
	
	/**
	 * Sends the captured file to UploadActivity as an ACTION_SEND stream, as if another app had
	 * shared it. If no camera file name was recorded, nothing is launched and the user only sees
	 * an error toast.
	 */
	private void launchCameraUpload() {
		Intent intent = new Intent(BaseFilrActivity.this, UploadActivity.class);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra("filr_folder_item", getFolderItem());
		intent.putExtra("camera_upload_operation", true);
		String filename = getCameraFilename();
		if (filename == null) {
			Toast.makeText(BaseFilrActivity.this,
						   getResources().getString(R.string.camera_upload_error),
						   Toast.LENGTH_SHORT).show();
		}
		else {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
			intent.setType("*/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	private void unregisterStatusReceiver() {
    	if (statusReceiver != null) {
    		LocalBroadcastManager.getInstance(getApplicationContext())
    		  .unregisterReceiver(statusReceiver);
    		statusReceiver = null;
    	}
    }
	
	/**
	 * Returns the cached field first, then a fragment already attached under this class's tag,
	 * which is how one survives recreation. It creates and commits a new one only when neither
	 * exists. The lookup order keeps each activity class from collecting duplicate fragments.
	 */
	public synchronized RetainedFragment getFragment() {
	    FragmentManager fm = getSupportFragmentManager();

	    // Check to see if we have retained the worker fragment.
	    if (callbackFragment == null) {
	      callbackFragment = (RetainedFragment)fm.findFragmentByTag(getCallbackTag());

	      if (callbackFragment == null) {
	        // If not retained (or first time running), we need to create it.
	    	callbackFragment = new RetainedFragment();
	    	fm.beginTransaction().add(callbackFragment, getCallbackTag()).commit();
	      }
	    }

	    return callbackFragment;
	}
	
	public void setFolderItem(FilrItem folderItem) {
		this.folderItem = folderItem;
	}
	
	/**
	 * No-op hook: subclasses that need the received share list override it.
	 */
	public void onItemsReceived(List<Share> items) {
		/* To be overridden in any activities where this is needed. */
	}
	
	public void setCameraFilename(String filename) {
		cameraFilename = filename;
	}

	public String getCameraFilename() {
		return cameraFilename;
	}
	
	/**
	 * Protected so a subclass can add actions. Every action listed here reaches the same
	 * StatusReceiver.
	 */
	protected IntentFilter createStatusFilter() {
		IntentFilter statusFilter = new IntentFilter("com.novell.filr.android.STATUS_OFFLINE");
	    statusFilter.addAction("com.novell.filr.android.STATUS_ONLINE");
	    statusFilter.addAction("com.novell.filr.android.AUTH_FAILED");
	    statusFilter.addAction("com.novell.filr.android.CERT_EXCEPTION");
	    statusFilter.addAction("com.novell.filr.android.UPDATED_SHARE_COUNT");
	    statusFilter.addAction("com.novell.filr.android.NEW_CONFIG_APPLIED");
	    statusFilter.addAction("com.novell.filr.android.DEVICE_WIPED");				

	    return statusFilter;
	}
	
	/**
	 * Any existing receiver is removed first, so calling this twice never leaves two receivers
	 * registered for the same broadcasts.
	 */
	protected void registerStatusReceiver() {
		IntentFilter filter = createStatusFilter();
		
		if (statusReceiver != null)
			unregisterStatusReceiver();
		
		statusReceiver = new StatusReceiver(this);
		
		LocalBroadcastManager.getInstance(getApplicationContext())
		  .registerReceiver(statusReceiver, filter);
	}
	
	/**
	 * The class name is part of the tag, so two subclasses never find each other's fragment.
	 */
	public String getCallbackTag() {
		return getClass().getName() + "CallbackHandlerTag";
	}
	
	public FilrItem getFolderItem() {
		return folderItem;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 10 with RESULT_OK starts the camera upload; any other result returns at once.
		// Request 0 with result code 2 goes home and closes this screen; any other result asks for
		// a full sync. Requests 1 and 2 send the returned intent on to UploadActivity under
		// request 4, with the folder item added when one is set. All other codes go to the
		// superclass.
		switch (requestCode) {
			case 10:
				if (resultCode == RESULT_OK)
					launchCameraUpload();
				else
					return;
				break;
			case 0:
				if (resultCode == 2) {
					FilrUtils.startHomeActivity(this);
					finish();
				} else {
					FilrRestService.requestFullSync(BaseFilrActivity.this);
				}
				break;
			case 1:
			case 2:
				// A cancelled pick can arrive with null data; in that case no upload screen opens.
				if (data != null) {
			    	if (getFolderItem() != null)
			    		data.putExtra("filr_folder_item", getFolderItem());
			    	data.setComponent(new ComponentName(this, UploadActivity.class));
		            data.setAction(Intent.ACTION_SEND);
		            data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(data, 4);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the name written by onSaveInstanceState.
		if (savedInstanceState != null) {
			cameraFilename = savedInstanceState.getString("camera_filename");
		}
	}
	
	@Override
	protected void onPause() {
		unregisterStatusReceiver();

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// For request 100, both permissions are checked again instead of reading grantResults.
		// Capture starts only when storage read and camera are both granted.
		switch(requestCode) {
			case 100: {
				if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
					(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
					FilrMainActivity.captureImage(this, getFolderItem());
				} else {
					Toast.makeText(BaseFilrActivity.this,
								   R.string.camera_permission_error,
								   Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		registerStatusReceiver();
		
		// Runs on every resume, so a policy change takes effect the next time the screen comes
		// back. FLAG_SECURE is set when capture is not allowed and cleared when it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	Window window = getWindow();
	    	
	    	if (!FilrAppState.getInstance().isScreenCaptureAllowed()) {
	    		if (window != null)
	    			window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	    	} else {
	    		if (window != null)
	    			window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	    	}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("camera_filename", cameraFilename);
	}
}
