package com.novell.filr.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.Contact;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.ShareSettings;
import com.novell.filr.android.service.ServiceException2;
import com.novell.filr.android.service.SyncState;
import com.novell.filr.android.util.FilrUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity base for viewing and editing the shares of one item. Subclasses supply setBusy, and the
 * fragment fields stay null until launchCameraUpload runs.
 */
abstract public class DeviceCapabilities extends BaseFilrActivity
		implements DialogResultListener, ItemActionListener {
	
	protected FilrItem currentItem;
	protected boolean propertiesVisible;
	protected boolean reportViewVisible = false;
	
	protected ShareListFragment listFragment;
	protected ShareHeaderFragment headerFragment;
	protected SharePropertiesFragment propertiesFragment;
	protected ShareReportFragment reportFragment;
	
	/**
	 * Static, so it is shared by every instance of this class and its subclasses, not kept per
	 * activity.
	 */
	private static boolean resumed = false;
	
	/**
	 * Upload unchanged shares to the server.
	 * @param shares
	 */
	private void uploadShares(ArrayList<Share> shares) {
		FilrRestService.notifyShares(this, shares);
	}
	
	/**
	 * Saves changed shares and removes deleted shares on the server. Unchanged shares are uploaded
	 * when the notification setting is "All".
	 * @param shares
	 * @param item
	 */
	private void processShareChanges(List<Share> shares, final FilrItem item) {
		// Unchanged shares are only collected here; they are sent to the server only when the
		// notification setting is "All".
		final ArrayList<Share> unchangedShares = new ArrayList<Share>();
		
		for (Share existingShare : shares) {			
			//Save ADDED, MODIFIED, or ERROR shares
			if (existingShare.getModifiedState() == SyncState.ADDED || existingShare.getModifiedState() == SyncState.MODIFIED
					|| existingShare.getModifiedState() == SyncState.ERROR) {
				// ERROR shares are saved again, so a failed save is retried each time changes are
				// processed.
				saveShare(item, existingShare);
			}			
			//Delete DELETED or DELETED ERROR shares
			if (existingShare.getModifiedState() == SyncState.DELETED || existingShare.getModifiedState() == SyncState.ERROR_DELETED) {
				// ERROR_DELETED shares go through removal again, so a failed removal is retried.
				removeShare(item, existingShare);
			}
			//Collect unchanged shares
			if (existingShare.getModifiedState() == SyncState.UNCHANGED) {
				unchangedShares.add(existingShare);
			}
		}
		if (isShowAllShares()) {
			uploadShares(unchangedShares);
		}
	}
	
	/**
	 * Determine if the user wants this type of share to get a notification.
	 * @param filter
	 * @param share
	 * @return
	 */
	private boolean matchesFilter(int filter, Share share) {
		// Every branch below overwrites this initial value.
		boolean result = true;
		
		ShareListFragment.NotifySetting setting = ShareListFragment.NotifySetting.fromIndex(filter);
		switch (setting) {
		case All:
		case NewAndModified:
			result = true;
			break;
		// Only a share without a server id, one that has not reached the server yet, counts as
		// new.
		case OnlyNew:
			if (TextUtils.isEmpty(share.getUrl())) {
				result = true;
			} else {
				result = false;
			}
			break;
		// Any other setting sends no notification.
		default:
			result = false;
			break;
		}
		
		return result;
		
	}

	/**
	 * True only for setting index 1. The share argument does not affect the result.
	 */
	private boolean isOnlyNewFilter(int filter, Share share) {
		boolean result = false;
		if (filter == 1) {
			result = true;
		}
		return result;
	}


	/**
	 * Count the number of shares with an error associated with an item.
	 * @param activity
	 * @param item
	 * @return
	 */
	private static int countErrorShares(FragmentActivity activity, FilrItem item) {
		int count = 0;
		Uri shareUri = FilrDatabaseProvider.SHARE_WITH_CONTACT_URI;
		// Counts rows in either error state. The bound values are enum ordinals, so rows match
		// only if modified_state stores SyncState ordinals.
		String selection = "entry_id = ? AND (modified_state = ? OR modified_state = ?)";
		long entryId = item.getEntryId();
		Cursor c = activity.getContentResolver().query(shareUri, null, selection, 
				new String[] {String.valueOf(entryId), String.valueOf(SyncState.ERROR.ordinal()), String.valueOf(SyncState.ERROR_DELETED.ordinal())}, "share_date DESC");
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		
		return count;
	}

	/**
	 * Returns "" when the user or group has no contact row, or for a recipient type not listed
	 * below.
	 */
	private static String getShareDisplayName(Context context, Share share) {
		String name = "";
		
		switch (share.getRecipientType()) {
			case User:
			case Group:
			{
				// Retrieve the name of the user or group for display
				Uri contactUri = FilrDatabaseProvider.CONTACTS_URI;
				Cursor c = context.getContentResolver().query(contactUri, new String[] {"display_name"}, "contact_id = ?", new String[] {String.valueOf(share.getShareWithId())}, null);
				
				if (c != null && c.moveToFirst()) {
					name = c.getString(0);
				}
				if (c != null) {
					c.close();
				}
			} break;
			case ExternalUser: {
				name = share.getSharedWithEmail();
			} break;
			case Public: {
				name = context.getString(R.string.public_users);
			} break;
			// This is the last case, so it needs no break.
			case PublicLink: {
				name = context.getString(R.string.filr_link);
			}
			
		}
		
		return name;
	}
	
	/**
	 * Resets shares in an error state, then either displays the dialog to save pending shares or
	 * finishes the activity.
	 */
	private static void removeCurrentItem(FragmentActivity activity) {
		((DeviceCapabilities)activity).confirmRemoveItem();
	}
	
	/**
	 * After a share request completes, closes the activity when no shares are pending, or resets
	 * the modified state when all pending shares have failed.
	 * @param activity
	 * @param item
	 */
	private static void finishWhenNoShares(final FragmentActivity activity, final FilrItem item) {
		
		// With a null item nothing is scheduled, and the activity stays open.
		if (item != null) {
		
			int pendingCount = FilrDatabaseHelper.countPendingShares(activity, item);
			int errorCount = countErrorShares(activity, item);
			
			// If some shares are still pending and not all have failed, requests are still
			// running, and a later callback decides.
			if (pendingCount == 0) {
				// Wait a half second, then close the activity unless it is finishing.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						 // Don't manipulate fragments if the activity is finishing or it finished
						if (activity != null && !activity.isFinishing()) {
							removeCurrentItem(activity);	
						}
					}
				}, 500);
			// All pending shares have failed
			} else if (pendingCount == errorCount) {
				// Wait a half second, then reset the modified states unless the activity is finishing.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						 // Don't manipulate fragments if the activity is finishing or it finished
						if (activity != null && !activity.isFinishing()) {
							FilrDatabaseHelper.resetShareModifiedState(activity, item);
						}
					}
				}, 500);
			}
		}
	}
	
	public static boolean isShareScreenResumed() {
		return resumed;
	}
	
	private void setCurrentItem(FilrItem item) {
		currentItem = item;
		listFragment.setShareEntry(currentItem);
		headerFragment.setItem(currentItem);
		propertiesFragment.setItem(currentItem);
	}
	
	private void loadItemFromIntent() {
		FilrItem itemToLoad;
		Intent intent = getIntent();
		if (intent != null) {
			itemToLoad = intent.getParcelableExtra("item");
			currentItem = itemToLoad;
			if (itemToLoad != null) {
				// Only the list fragment is null-checked; the header and properties fragments
				// below must already exist.
				if (listFragment != null) {
					listFragment.setShareEntry(itemToLoad);
				}
			}
			headerFragment.setItem(itemToLoad);
			propertiesFragment.setItem(itemToLoad);
		}
		// currentItem may come from the saved instance state when the intent has no item, so this
		// check covers both sources.
		if (currentItem != null) {
			if (currentItem.getAccess() == null) {
				// The callback passes the item back through setCurrentItem once its access object
				// arrives.
				FilrRestService.requestAccess(this, currentItem, new AccessObjectCallback(currentItem, getFragment()));
			}
		} else {
			// No item was passed to the activity.
			finish();
		}
	}
	
	
	/**
	 * Check whether the notification setting is "All".
	 * @return
	 */
	private boolean isShowAllShares() {
		// Get notification settings
		int notifyShareSetting = FilrPreferences.getNotifyShareSetting(this);

		return ShareListFragment.NotifySetting.fromIndex(notifyShareSetting) == ShareListFragment.NotifySetting.All;

	}
	

	// The share hasn't been saved yet, pop up a dialog asking what to do.
	private void showUnsavedDialog() {
		FragmentManager fm = getSupportFragmentManager();
		AlertDialogFragment dlg = (AlertDialogFragment) fm.findFragmentByTag("alertDlgFragmentTag");
        // Does nothing if the dialog is already showing, so repeated calls never stack dialogs. A
        // dialog that is being removed does not count.
        if (dlg == null || dlg.isRemoving()) {   
    		
            AlertDialogFragment.newInstance(-1, "", 0,
    					-1, R.string.share, getString(R.string.unsaved_shares), R.string.save,
    					R.string.discard)
    					.show(fm, "alertDlgFragmentTag");
        }
	}
	
	@Override
	public synchronized RetainedFragment getFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// The handler fragment is found by tag, so callbacks attach to the same fragment when the
		// activity is recreated.
		RetainedFragment f = (RetainedFragment) fm.findFragmentByTag("FilrShareFragmentCallbackHandlerFragment");
		if (f == null) {
			f = new RetainedFragment();
			fm.beginTransaction()
			.add(f, "FilrShareFragmentCallbackHandlerFragment")
			.commit();
		}
		
		return f;
	}
	
	
	
	/**
	 * Creates a new share of the item with the given contact and shows its properties.
	 * @param item
	 * @param contact
	 */
	public Share createShare(FilrItem item, Contact contact) {
		//Save the contact to the database
		FilrDatabaseHelper.saveContact(this, contact);
		//Then create a share
		Share share = new Share(contact, listFragment.getSelectedShare(), item.getEntryId(), getApplicationContext());
		
		// Save the share to the database
		FilrDatabaseHelper.saveShare(this, share);
		listFragment.addShare(share);
		

		//  Show the share properties screen for the new share.
		propertiesFragment.updateShare(share, true);

		refreshShareList();
		
		return share;
	}
	
	
	/**
	 * Perform styling for the action mode.
	 * @param iconId
	 * @param titleId
	 */
	protected void styleActionModeClose(int iconId, int titleId) {
        // Style the done to be more friendly
        Resources res = Resources.getSystem();
        assert(res != null);
        // Get the "action_mode_close_button" resource id.
        int id = res.getIdentifier("action_mode_close_button", "id", "android");
        View rlView =  findViewById(id);
        // It is R.id.abs__action_mode_close_button in the support lib
        if (rlView == null) {
                id = R.id.abs__action_mode_close_button;
                rlView = (View) findViewById(id);
        }
        
        
        // Modify the system's standard done button so that it's more useful.
        if (rlView != null) {
                // Assumes the ImageView at child 0 and the TextView at child 1; both are changed
                // only when there are at least two children.
                LinearLayout ll = (LinearLayout) rlView;
                if (ll.getChildCount() > 1 && ll.getChildAt(1) != null) {
                        // An iconId or titleId of -1 leaves that part unchanged.
                        if (iconId != -1) {
                                ImageView iv = (ImageView) ll.getChildAt(0);
                                if (iv != null) {
                                        iv.setImageResource(iconId);
                                }
                        }
                        TextView tv = (TextView)ll.getChildAt(1);
                        if (tv != null) {
                                tv.setTextColor(Color.WHITE);
                                if (titleId != -1) {
                                        tv.setText(getString(titleId));
                                }
                        }
                }
        }
	}

	
	
	public void onActionModeStarted(ActionMode arg0) {
		
	}
	
	
	@Override
	public void onDialogPositive(SherlockDialogFragment fragment, int requestCode) {
		switch (requestCode) {
		// Request code 0 is the unsaved-shares decision: save all pending changes.
		case 0:
			processShareChanges(listFragment.getAllShares(), currentItem);	
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDialogNegative(SherlockDialogFragment fragment, int requestCode) {
		switch (requestCode) {
		case 0:
			// Discard all pending share changes of the item, then close without saving.
			deleteItem(currentItem);	
			finish();
			break;
		default:
			break;
		}
	}

	
	public boolean isEditing() {
		return false;
	}

	abstract void setBusy(boolean status);
	
	public void onShareSelected(Share share) {
		showShareProperties(share);
	}
	
	
	public void saveShare(FilrItem item, Share share) {
		//Save the changed share to the server
		Bundle extras = new Bundle();
		extras.putParcelable("item", item);
		extras.putParcelable("share", share);
		
		ShareSaveCallback callback = new ShareSaveCallback(getFragment());
		callback.setExtras(extras);
		FilrRestService.saveShareWithEmailNotify(this, item, share, 
				matchesFilter(FilrPreferences.getNotifyShareSetting(this), share), 
				isOnlyNewFilter(FilrPreferences.getEmailNotifyShareSetting(this), share), callback);		
	}
	
	public void removeShare(FilrItem item, Share share) {
		Bundle extras = new Bundle();
		extras.putParcelable("item", item);
		extras.putParcelable("share", share);
		ShareRemoveCallback callback = new ShareRemoveCallback(getFragment());
		callback.setExtras(extras);
	
		FilrRestService.deleteShare(this, share, callback);
	}
	
	public void showShareProperties(Share share) {
		propertiesFragment.updateShare(share, true);
	}
	
	public void onRefresh() {
	}
	

	/**
	 * Called when share properties indicate share item was removed.
	 * @param item
	 */
	@Override
	public void onItemRemoved(Share item) {
		markShareDeleted(item);
		refreshShareList();
	}
	
	/**
	 * Called when the share properties indicate a removed item was restored.
	 * @param item
	 */
	@Override
	public void onItemOpened(Share item) {
		revertDeletedShare(item);
		refreshShareList();
	}

	/**
	 * Called when the share properties indicate an item was saved.
	 * @param share
	 */
	@Override
	public void onItemShared(Share share) {
		refreshShareList();
	}
	
	/**
	 * Reverts a share from a deleted state to an unchanged state, if needed.
	 * @param share
	 */
	public void revertDeletedShare(Share share) {
		// DELETED and ERROR_DELETED are reverted; other states are left as they are.
		if (share.getModifiedState() == SyncState.DELETED || share.getModifiedState() == SyncState.ERROR_DELETED) {
			//Revert a deleted share to unchanged state in database
			share.setModifiedState(SyncState.UNCHANGED);
			FilrDatabaseHelper.saveShare(this, share);
		}
		//If in properties then refresh that screen
		if (share.equals(propertiesFragment.getCurrentShare())) {
			propertiesFragment.updateShare(share, false);
		}
	}
	
	/**
	 * Removes a newly added share, or marks an existing share as deleted.
	 * @param share
	 */
	public void markShareDeleted(Share share) {
		// An ADDED share has no server copy, so it is dropped locally instead of being marked for
		// removal.
		if (share.getModifiedState() == SyncState.ADDED) {
			//Remove a share from the view
			listFragment.removeShare(share);
			//Delete share in database and clear share properties if that share was showing
			int result = FilrDatabaseHelper.deleteShare(this, share);
			// The open properties view is cleared only when the database delete did not return -1.
			if (result != -1) {
				if (share.equals(propertiesFragment.getCurrentShare())) {
					propertiesFragment.updateShare(null, false);
				}
			}
		} else {
			//Mark a share deleted in database
			share.setModifiedState(SyncState.DELETED);
			FilrDatabaseHelper.saveShare(this, share);
			//Refresh properties if that share was displaying
			if (share.equals(propertiesFragment.getCurrentShare())) {
				propertiesFragment.updateShare(share, false);
			}
		}
	}
	
	public void showShares(List<Share> shares) {
		if (shares.size() == 1) {
			showShareProperties(shares.get(0));
		} else if (shares.size() > 1) {
			propertiesFragment.setShareList(shares);
		} else if (shares.size() == 0) {
			// An empty list clears the properties view.
			showShareProperties((Share) null);
		}

	}
	/**
	 * Returns whether there are pending shares in the database
	 */
	protected boolean hasShares(FilrItem item) {
		int pendingCount = FilrDatabaseHelper.countPendingShares(this, item);
		return pendingCount > 0;
	}
	
	void refreshShareList() {
		// Busy reflects whether the current entry still has pending shares in the database.
		setBusy(hasShares(listFragment.getShareEntry()));
	}
	
	protected void saveCurrentShares() {
		processShareChanges(listFragment.getAllShares(), currentItem);
	}
	
	
	public void confirmRemoveItem() {
		// First reset any shares in an error state.
		FilrDatabaseHelper.resetShareModifiedState(this, currentItem);
		
		int pendingCount = FilrDatabaseHelper.countPendingShares(this, currentItem);
		if (pendingCount > 0) {
			showUnsavedDialog();
		} else {
			finish();
		}
	}
	
	
	public void deleteItem(FilrItem item) {
		// Discard the pending share changes of the item: the server's shares replace its local rows
		FilrRestService.refreshShares(this, item, true, null);	
	}
		
	// Stores the access object of the item once it has been fetched.
	private static class AccessObjectCallback extends TaskCallback<ShareSettings> {
		private FilrItem item;
		
		public AccessObjectCallback(FilrItem item, RetainedFragment f) {
			super(f);
			this.item = item;
		}
		
		@Override
		public void onError(int statusCode, Throwable error) {
			Log.e("ShareAbsActivity", "Failed to get access object (" + statusCode + ").", error);
		}
	
		@Override
		public void onResult(ShareSettings share) {
			SherlockFragmentActivity act = getHost().getSherlockActivity();
			// The result is dropped if the activity that made the request is gone, finishing, or
			// of another type.
			if (act != null && !act.isFinishing() && act instanceof DeviceCapabilities) {
				item.setAccess(share);
				((DeviceCapabilities) act).setCurrentItem(item);
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Keys must match those written in onSaveInstanceState. A missing boolean key reads as
			// false.
			currentItem = savedInstanceState.getParcelable("current_item"); //Same tag as in onSaveInstanceState
			propertiesVisible = savedInstanceState.getBoolean("sharePropertiesVisible");
			reportViewVisible = savedInstanceState.getBoolean("shareReportViewVisible");
		}
	}
	
	public void launchCameraUpload() {
		FragmentManager fm = getSupportFragmentManager();
		// Assigns the fragment fields that setCurrentItem, loadItemFromIntent and the share
		// methods use without null checks, apart from listFragment in loadItemFromIntent.
		listFragment = (ShareListFragment) fm.findFragmentById(R.id.share_listFragment);
		headerFragment = (ShareHeaderFragment) fm.findFragmentById(R.id.share_headerFragment);
		propertiesFragment = (SharePropertiesFragment) fm.findFragmentById(R.id.share_propertiesFragment);
		propertiesFragment.setListener(this);
		reportFragment = (ShareReportFragment) fm.findFragmentById(R.id.ShareAccessViewFragment);

		FragmentTransaction ft = fm.beginTransaction();
		// The report view starts hidden.
		ft.hide(reportFragment);
		ft.commit();		
	}

	
	@Override
	protected void onResume() {
	    super.onResume();
		// Without a configured session the item is not loaded, and the login screen is shown
		// instead.
		if (!FilrAppState.getInstance().isConfigured()) {
			FilrUtils.startLoginActivity(this);
	    } else {
			loadItemFromIntent();
	    }
		// Set even when the login screen was started instead.
		resumed = true;
	}
	

    @Override
    protected void onPause() {
    	super.onPause();
    	resumed = false;
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putParcelable("current_item", currentItem);
		FragmentManager fm = getSupportFragmentManager();
		// The fragment is looked up again here, not read from the field, so the key is written
		// only when the fragment exists.
		SharePropertiesFragment propertiesFragment = (SharePropertiesFragment) fm.findFragmentById(R.id.share_propertiesFragment);
		if (propertiesFragment != null) {
			outState.putBoolean("sharePropertiesVisible", propertiesFragment.isVisible());
		}
		// If launchCameraUpload has not run, this key is not written, and restoring it gives
		// false.
		if (reportFragment != null) {
			outState.putBoolean("shareReportViewVisible", reportFragment.isVisible());
		}
	}
	
	private static class ShareSaveCallback extends TaskCallback<Share> {
		public ShareSaveCallback(RetainedFragment f) {
			super(f);
		}
		
		@Override
		public void onResult(Share result) {
			Bundle extras = getExtras();
			FilrItem item = extras.getParcelable("item");
			
			finishWhenNoShares(getHost().getActivity(), item);
			
		}
	
		@Override
		public void onError(int statusCode, Throwable error) {
			Bundle extras = getExtras();
			Share savedItem = extras.getParcelable("share");
			if (savedItem != null) {
				Resources resources = getHost().getResources();
				String name = getShareDisplayName(getHost().getActivity(), savedItem);
				String error2 = "";
				String errorMessage = "";
				if (error != null && error instanceof ServiceException2) {
					ServiceException2 exception = (ServiceException2) error;
					if (exception.getErrorCode() == ServiceException2.ErrorCode.BAD_INPUT) {
						errorMessage = exception.getErrorMessage();
						// The expiration-specific message is used only when the server reports bad
						// input and the share's expiration date is already in the past.
						if (savedItem.getExpirationDate().before(new Date(System.currentTimeMillis()))) {
							error2 = resources.getString(R.string.failed_to_save_share_invalid_expiration, name);
						}
					} else if (exception.getErrorCode() == ServiceException2.ErrorCode.INVALID_EMAIL_ADDRESS) {
						errorMessage = exception.getErrorMessage();
						error2 = resources.getString(R.string.failed_to_save_share_invalid_email, name);
					} else if (statusCode == -403) {
						//No rights error
						errorMessage = exception.getErrorMessage();
					}
					Log.e("ShareAbsActivity", "Error saving share. Api error: " + exception.getErrorCode().toString() + ", Message: " + errorMessage);
				}
				
				// Falls back to the generic failure text when no specific cause was matched.
				if (TextUtils.isEmpty(error2)) {
					error2 = resources.getString(R.string.failed_to_save_share, name);
				}
				Toast.makeText(getHost().getActivity(), error2, Toast.LENGTH_LONG).show();
			}
			
		}
	}

	public static class ShareRemoveCallback extends TaskCallback<Void> {

		public ShareRemoveCallback(RetainedFragment f) {
			super(f);
		}

		@Override
		public void onResult(Void result) {
			Bundle extras = getExtras();
			FilrItem item = extras.getParcelable("item");
			
			finishWhenNoShares(getHost().getActivity(), item);
				
		}

		@Override
		public void onError(int statusCode, Throwable error) {
			Bundle extras = getExtras();
			FilrItem item = extras.getParcelable("item");
			// Runs even on failure, so that when every pending share has failed their modified
			// states get reset.
			finishWhenNoShares(getHost().getActivity(), item);
			
			Share removedItem = extras.getParcelable("share");
			
			if (removedItem != null) {
				Resources resources = getHost().getResources();
				String name = getShareDisplayName(getHost().getActivity(), removedItem);
				String error2 = resources.getString(R.string.failed_to_remove_share, name);
				Toast.makeText(getHost().getActivity(), error2, Toast.LENGTH_SHORT).show();
			}
	
		}

	}

}
