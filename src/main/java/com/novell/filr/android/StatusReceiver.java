/*
 * Broadcast receiver tied to one activity that reacts to app status actions. Online and offline
 * broadcasts refresh offline indicators or lists, depending on the activity's type, and may show a
 * toast. A share-count update refreshes the home screen. Authentication failure, a certificate
 * exception, a device wipe and, outside the login screen, a new config all end by starting the
 * login activity, after clearing the stored password or the config. Null or unrecognised actions
 * are ignored.
 */
package com.novell.filr.android;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.FilrUtils;

import java.lang.ref.WeakReference;

public class StatusReceiver extends BroadcastReceiver{
	
	/**
	 * A weak reference does not stop the activity from being garbage collected, so get can return
	 * null.
	 */
	private WeakReference<BaseFilrActivity> activityRef;
	
	public StatusReceiver(BaseFilrActivity activity){
		
		activityRef = new WeakReference<BaseFilrActivity> (activity);
	}
	
	private void notifyStatus(Intent intent, boolean isOnline) {
		
		BaseFilrActivity activity = activityRef.get();
		
		// UI updates are skipped when the activity is gone or finishing.
		if(activity != null && ! activity.isFinishing()){
			
			FragmentManager fManager = activity.getSupportFragmentManager();
			
			FileListFragment fileList;
			
			// Each known activity type refreshes its own views; any other type gets only the
			// optional toast.
			if(activity instanceof FilrHomePagerActivity)
			{
				((FilrHomePagerActivity)activity).updateOfflineIndicator();
			}else if(activity instanceof FilrMainActivity){
				
				fileList = (FileListFragment) fManager.findFragmentById(R.id.fileListFragment);
				if (fileList!=null){
					fileList.clearBuckets();
				}
				
				SearchFragment searchFragment = (SearchFragment) fManager.findFragmentById(R.id.searchFragment);
				if(searchFragment!= null){
					searchFragment.refreshSearch();
				}
				
			}else if(activity instanceof WhatsNewMainActivity || activity instanceof WhatsNewFileListActivity){
				
				WhatsNewFolderListFragment wfnFragment = (WhatsNewFolderListFragment) fManager.findFragmentById(R.id.whatsNewFolderListFragment);
				if(wfnFragment != null){
					
					wfnFragment.updateOfflineView();
				}
				
				WhatsNewFileListFragment fileListFragment = (WhatsNewFileListFragment) fManager.findFragmentById(R.id.whatsNewFileListFragment);
				if(fileListFragment != null){
					fileListFragment.updateOfflineView();
				}
			}

			// The toast appears only when the sender set ShowToast to true; the default is false.
			boolean showToast = intent.getBooleanExtra("ShowToast", false);
		
			if(showToast){
				
				if(isOnline){
					
					Toast.makeText(activity, activity.getResources().getString(R.string.onlineStatus), Toast.LENGTH_SHORT).show();
				}else{
					
					Toast.makeText(activity, activity.getResources().getString(R.string.offlineStatus), Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		
		String action = intent.getAction();
		
		if(action != null){
			
			if(action.equals("com.novell.filr.android.STATUS_OFFLINE")){
				
				notifyStatus(intent, false);
			}else if(action.equals("com.novell.filr.android.STATUS_ONLINE")){
		
				notifyStatus(intent, true);
				
			}else if(action.equals("com.novell.filr.android.UPDATED_SHARE_COUNT")){
				
				// Only the home pager activity reacts to a share count change.
				if(activityRef.get()!= null && activityRef.get() instanceof FilrHomePagerActivity){
					
					FilrHomePagerActivity homeActivity = (FilrHomePagerActivity) activityRef.get();
					if(homeActivity != null){
						
						homeActivity.onHomeRefreshed();
					}
				
				}
			} else if (action.equals("com.novell.filr.android.AUTH_FAILED")) {
				// We lost our credentials, sign out
				FilrPreferences.clearPassword(context);
				FilrPreferences.setSignedOut(context, true);
				// The password is also blanked in the account row selected by the stored account
				// id, not only in preferences.
				ContentValues vals = new ContentValues();
				Uri updateUri = ContentUris.withAppendedId(FilrDatabaseProvider.ACCOUNT_URI, 
						FilrPreferences.getAccountId(context));
				assert updateUri != null;
				vals.put("password", "");
				context.getContentResolver().update(updateUri, vals, null, null);
				FilrUtils.startLoginActivity(activityRef.get());
			} else if (action.equals("com.novell.filr.android.CERT_EXCEPTION")) {
				// Clear config and sign out
				FilrAppState.getInstance().setConfig(context, null);
				FilrUtils.startLoginActivity(activityRef.get());
			} else if (action.equals("com.novell.filr.android.NEW_CONFIG_APPLIED")) {
				// The login screen reloads the config in place; any other activity clears the
				// config and goes to login, and with no activity nothing happens.
				BaseFilrActivity activity = activityRef.get();
				if (activity != null) {
					if (activity instanceof FilrLoginActivity) {
						// Reload the fragment so it displays the new config
						((FilrLoginActivity)activity).reloadAppConfig();
					} else {
						// Sign out so that we use the new config
						FilrAppState.getInstance().setConfig(context, null);
						FilrUtils.startLoginActivity(activityRef.get());
					}
				}
			} else if (action.equals("com.novell.filr.android.DEVICE_WIPED")) {
				// Clear config and sign out
				FilrAppState.getInstance().setConfig(context, null);
				FilrUtils.startLoginActivity(activityRef.get());
			}
		}	
		
	}

}
