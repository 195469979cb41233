/*
 * Shows the shares of one Filr item, read through a cursor loader from the local database, and
 * lets the user add recipients, manage shares in an action mode, pick a notification setting and
 * open the share activity report. setShareEntry stores the item and restarts the loader.
 * onCreateLoader filters by the item's entry id, newest first, and onLoadFinished swaps the cursor
 * into the adapter and selects a default share. Selection, removal and creation events go to the
 * host activity, which is cast to DeviceCapabilities or BaseFilrActivity. Values saved in
 * onSaveInstanceState are read back in onCreateView, and onResume reapplies the entry and fetches
 * the report link.
 */
package com.novell.filr.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.Contact;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.service.ReleaseInfo;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.ShareRole;
import com.novell.filr.android.service.ShareSettings;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.FilrUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareListFragment extends SherlockFragment
implements LoaderManager.LoaderCallbacks<Cursor>, DialogResultListener, ChoiceDialogFragment.ChoiceListener {

	/**
	 * Request code for the notification single-choice dialog; onItemSelected compares against it
	 * so that only that dialog's answer changes notifyText and the stored preference.
	 */
	private static final int SHARE_PROP_DIALOG_NOTIFY = 2;
	
	public enum NotifySetting {
		None,
		All,
		OnlyNew,
		NewAndModified;
		
		/**
		 * Maps a position to the constant declared at that position, e.g. 2 gives OnlyNew; any
		 * index below 0 or from 4 up throws.
		 */
		public static NotifySetting fromIndex(int i) {
			if (i < 0 || i >= NotifySetting.values().length) {
				throw new IllegalArgumentException("Invalid notify setting index");
			}
			return NotifySetting.values()[i];
		}
	}
	
	/**
	 * Which recipient kinds it accepts is set from the item's ShareSettings in setShareEntry.
	 */
	private ShareNameCompletionView recipientView;

	private ListView listView;
	private ShareListCursorAdapter adapter;
	/**
	 * Null until setShareEntry runs or saved state restores it; while null, onCreateLoader builds
	 * no loader.
	 */
	private FilrItem shareEntry;
	private TextView notifyText;
	private Button shareLinkButton;
	private ActionMode actionMode;
	/**
	 * Unlike actionMode, this flag is saved and restored, so after recreation onCursorLoaded can
	 * restart selection mode once rows exist.
	 */
	private boolean inActionMode;
	/**
	 * Null until fetched in onResume; while it stays null, each onResume requests it again.
	 */
	private String shareReportLink;
	
	
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			MenuInflater inflater = mode.getMenuInflater();
			// The dialog-hosted screen inflates its own context menu; every other host gets the
			// standard one.
			if (getActivity() instanceof ShareDialogActivity) {
				inflater.inflate(R.menu.share_dialog_context_menu, menu);
			}
			else {
				inflater.inflate(R.menu.share_context_menu, menu);
			}
			inActionMode = true;
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			List<Share> selectedItems;
			selectedItems = new ArrayList<Share>();
           
            // Checked shares are gathered before the switch because the edit branch finishes the
            // mode, and onDestroyActionMode clears every check.
            for (int i = 0; i < listView.getCount(); i++) {
            	if (listView.isItemChecked(i))
            		selectedItems.add((Share) listView.getItemAtPosition(i));
            }
			switch (item.getItemId()) {
			case R.id.select_all:
				selectAll();
				handled = true;
				break;
			case R.id.remove:
				// Each non-null checked share is passed to the host for removal; the action mode
				// stays open.
				for (Share share : selectedItems) {
					if (share != null) {
						((DeviceCapabilities) getActivity()).onItemRemoved(share);
					}
				}
				handled = true;
				break;
			case R.id.edit:
				// Finishing first clears the list's checks; the shares already collected are then
				// handed to the host for editing.
				actionMode.finish();
				((BaseFilrActivity)getActivity()).onItemsReceived(selectedItems);
				handled = true;
				break;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Unchecks every position and then clears the choice set, so no row keeps a stale
			// checked state into normal mode.
			for (int i=0; i < listView.getCount(); i++) {
				listView.setItemChecked(i, false);
			}
			listView.clearChoices();
			((DeviceCapabilities) getActivity()).onActionModeFinished(actionMode);
			actionMode = null;
			
			
			// In the dialog host, leaving selection mode re-selects the adapter's selected share,
			// or the helper's default, so its properties are shown again.
			if (ShareListFragment.this.getActivity() instanceof ShareDialogActivity) {
				Share share = FilrDatabaseHelper.findShareOrDefault(getActivity(), adapter.getSelectedEntry());
				addShare(share);
			}
			
			// Rows are redrawn 100 ms later through a Handler on the current thread, refreshing
			// the highlight backgrounds that onItemChecked set while the checks were live.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			},100);
			inActionMode = false;
		}
		
	};
	
	/**
	 * Selects the given share in the list and shows its properties
	 * @param share Share to select
	 */
	protected void addShare(Share share) {
		
		// The adapter's selection is updated before the host shows the properties; null is passed
		// through, which clears the selection.
		adapter.setSelectedEntry(share);
		((DeviceCapabilities) getActivity()).showShareProperties(share);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Moves the selection away from the specified share
	 * 
	 * @param share Share to be removed
	 */
	protected void removeShare(Share share) {
		Share newDefault = null;
		int newPosition;
		
		// When the removed share is the selected one, the selection moves to a neighbour: selected
		// at index 3 of 5 moves to 2, at index 0 moves to 1, and with a single entry newDefault
		// stays null and the selection is cleared. When it is not the selected one, the selection
		// is cleared as well.
		if (adapter.getSelectedEntry() != null && adapter.getSelectedEntry().equals(share)) {
			newPosition = adapter.findPosition(share);	
			if (adapter.getCount() > 1) {
				if (newPosition > 0) {
					newPosition--;
				}
				else {
					newPosition++;
				}
				
		
				newDefault = adapter.getEntryAt(newPosition);
			}
			addShare(newDefault);
		}
		else {
			addShare((Share) null);
		}
	}
	
	/**
	 * Reload the current shares for the entry
	 * 
	 */
	private void reloadShares() {
		// Restarting drops the previous load and calls onCreateLoader again, so the query uses the
		// current shareEntry.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	private void showAlert(String msg) {
		
		AlertDialogFragment alertDialog;
		
		SherlockFragmentActivity act = this.getSherlockActivity();
		// Looks up any alert already shown under the tag, and shows a new one only if none exists
		// or the old one is being removed, so repeated errors do not stack dialogs.
		alertDialog = (AlertDialogFragment) act.getSupportFragmentManager().findFragmentByTag("alertDlgFragmentTag");
		if (alertDialog == null || alertDialog.isRemoving()) {
			alertDialog = AlertDialogFragment.newInstance(this.getId(), this.getTag(), 0, -1, R.string.error, msg, R.string.ok, -1);
			alertDialog.show(ShareListFragment.this.getActivity().getSupportFragmentManager(), "alertDlgFragmentTag");
		}
	}
	
	
	/**
	 * Hands the currently checked shares to the host.
	 */
	private void updateSelection(List<Share> shares) {

		((DeviceCapabilities)getActivity()).showShares(shares);
	}
	
	/**
	 * Returns the share selected in the adapter
	 * @return Selected share
	 */
	public Share getSelectedShare() {
		
		return adapter.getSelectedEntry();
	}
	
	/**
	 * Returns the entry this list fragment is displaying shares for
	 * 
	 * @return entry
	 */
	public FilrItem getShareEntry() {
		return shareEntry;
	}
	
	private void setShareEnabled(boolean isEnabled) {
		// Enabled and dimmed are always set to opposite values.
		shareLinkButton.setEnabled(isEnabled);
		FilrUtils.setDimmed(shareLinkButton, !isEnabled);
	}
	
	public void setAdapterMode(boolean deleteable) {
		adapter.setHighlightSelection(deleteable);
		adapter.notifyDataSetChanged();
	}

	protected String getShareReportLink() {
		return shareReportLink;
	}
	
	private  void selectAll() {
		Share share;
		// Positions whose item is null, such as the header and footer added with null data, are
		// left unchecked.
		for (int index =0; index < listView.getCount(); index++) {
			share = (Share) listView.getItemAtPosition(index);
			if (share != null) {
				listView.setItemChecked(index, true);
			}
		}
	}
	
    
    private void startSelectionMode() {
    	
        // The title shows how many rows are already checked, e.g. one after the long-press that
        // started the mode.
        actionMode = getSherlockActivity().startActionMode(actionModeCallback);
        actionMode.setTitle(getString(R.string.num_selected_title, getCheckedCount()));
        ((DeviceCapabilities) getActivity()).onActionModeStarted(actionMode);
    }
  
    private int getCheckedCount() {
    	int count = 0;
    	// Linear scan over all list positions, header and footer included.
    	for (int index =0; index < listView.getCount(); index++) {
    		count += listView.isItemChecked(index)? 1 : 0;
    	}
    	return count;
    }
    private List<Share> getCheckedItems() {

    	List<Share> items = new ArrayList<Share>();
    	// Unlike getAllShares, null items are not filtered here; only checked positions are read.
    	for (int index =0; index < listView.getCount(); index++) {
    		if (listView.isItemChecked(index)) {
    			Share entry = (Share) listView.getItemAtPosition(index);
    			items.add(entry);
    		}
    	}
    	return items;
    }
    public List<Share> getAllShares() {

    	List<Share> items = new ArrayList<Share>();
    	for (int index =0; index < listView.getCount(); index++) {
    		
    		Share entry = (Share) listView.getItemAtPosition(index);
    		if (entry != null) {
    			items.add(entry);
    		}
    	}
    	return items;
    }
	@Override
	public void onItemSelected(int requestCode, int selItem) {
		
		// selItem indexes notify_types and is stored as that same index, which onCreateView later
		// uses to pick the text shown.
		if (SHARE_PROP_DIALOG_NOTIFY == requestCode) {
			String val;
			String[] array = getResources().getStringArray(R.array.notify_types);
			val = array[selItem];
			notifyText.setText(val);
			FilrPreferences.setNotifyShareSetting(getActivity(), selItem);
		}
	}
	
	/**
	 * Empty: required by ChoiceDialogFragment.ChoiceListener.
	 */
	@Override
	public void onItemsConfirmed(int requestCode, ArrayList<ChoiceDialogFragment.ChoiceItem> selItems) {
		
	}

	/**
	 * Empty: required by DialogResultListener.
	 */
	@Override
	public void onDateSelected(int requestCode, Date date, int hours) {
	}
	
	
	
	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		
		// When nothing is selected yet, such as on the first load, the adapter's entry at index 0
		// becomes selected; the query sorts by share_date descending.
		adapter.swapCursor(cursor);
		if (adapter.getSelectedEntry() == null) {
			addShare(adapter.getEntryAt(0));
		}
		// A mode flagged as active in restored state but not yet running is restarted here, after
		// the cursor has supplied the rows.
		if (inActionMode && actionMode == null) {
			startSelectionMode();
		}
    }


	@Override
	public void onDialogPositive(SherlockDialogFragment dialog, int code) {
	}

	@Override
	public void onDialogNegative(SherlockDialogFragment dialog, int code) {
	}
	
	public void setShareEntry(FilrItem entry) {
		
		shareEntry = entry;
		// The loader is restarted before the settings are read, so shares reload even when the
		// early return below is taken.
		reloadShares();
		
		ShareSettings shareSettings = shareEntry.getAccess();
		SiteInfo config = FilrAppState.getInstance().getConfig();
		if(config != null ) {
			ReleaseInfo serverSettings = config.getBranding();

			if (serverSettings == null || shareSettings == null) {
				// In that case the recipient view keeps whatever kinds it allowed before.
				return;  //Don't do anything if settings aren't available
			}
			
			String currentProductVersion = serverSettings.getProductVersion(); 
			
			// Sharing is blocked when the max role is NONE and differs from the current role,
			// except on version 2.0 servers
			if (!(shareSettings.getRole() == shareSettings.getMaxRole()) && shareSettings.getMaxRole() == ShareRole.NONE &&
					!(currentProductVersion.equals("2.0"))) {
				// Example: max role NONE, a current role other than NONE and version "2.5" blocks
				// both kinds; the same roles on version "2.0" take the else branch.
				recipientView.setExternalAllowed(false);
				recipientView.setInternalAllowed(false);
			}
			else {
				// Otherwise the allowed kinds are copied straight from the item's access flags.
				recipientView.setExternalAllowed(shareSettings.isExternal());
				recipientView.setInternalAllowed(shareSettings.isInternal());
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader loader = null;
		
		if (shareEntry != null) {
			// The entry id is bound as a selection argument; sorting by share_date descending puts
			// the newest share first.
			String selection = "entry_id= ?";
			String[] selectionArgs = { String.valueOf(shareEntry.getEntryId()) };
			String sortOrder = "share_date DESC";
			
			loader = new CursorLoader(getActivity(), FilrDatabaseProvider.SHARE_WITH_CONTACT_URI, 
				null, selection, selectionArgs, sortOrder);
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter lets go of the cursor the loader is resetting.
		adapter.swapCursor((Cursor) null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		onCursorLoaded(loader, data);
	}

	private boolean hasSharingLicense() {
		// The advanced-license flag from the server branding controls both the report button and
		// the report-link fetch in onResume.
		return FilrAppState.getInstance().getConfig().getBranding().isAdvancedLicense();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view;
		
		view = inflater.inflate(R.layout.share_list_fragment, null);
		TextView title = (TextView) view.findViewById(R.id.listHeaderTextView);
		title.setTextColor(BrandingUtil.getListHeaderTextColor(getActivity()));
		
		assert (view != null);
		recipientView = (ShareNameCompletionView) view.findViewById(R.id.nccView);
		recipientView.setUp(new ShareNameCompletionView.RecipientSelectListener() {
			
			private void addShareForContact(Contact contact) {
				// If the helper finds a share already present for this contact and item, an alert
				// is shown; otherwise the host creates the share.
				if (FilrDatabaseHelper.shareChangedForContact(getActivity(), contact, shareEntry)) {
	
					showAlert(getString(R.string.share_already_exists));
				}
				else {	
					((DeviceCapabilities)getActivity()).createShare(shareEntry, contact);
				}
				
			}
			@Override
			public void onUserSelected(Contact contact) {
				addShareForContact(contact);
				
			}
			
			@Override
			public void onEmailSelected(String email) {
				Contact recipient = FilrDatabaseHelper.findContactByEmail(getActivity(), email);
				// An address with no known contact becomes a new external-user Contact that
				// carries only the email.
				if (recipient == null) {
					recipient = new Contact();
					recipient.setEmail(email);
					recipient.setType(PrincipalType.ExternalUser);
				}
				addShareForContact(recipient);
			}
		});
		
		listView = (ListView) view.findViewById(R.id.sharedListView);
        listView.setEmptyView(view.findViewById(R.id.emptyView));
        
		// Created with no cursor; rows arrive when onLoadFinished swaps one in.
		adapter = new ShareListCursorAdapter(getActivity(), null, true);
		adapter.setHighlightSelection(false);
		adapter.setListView(listView);
		adapter.setOnItemCheckedListener(new ShareListCursorAdapter.OnItemCheckedListener() {

			@Override
			public void onItemChecked(View view, int position, boolean checked) {
				// Checks change the row background only while an action mode is running.
				if (actionMode != null) {
					if (checked)
						view.setBackgroundResource(R.drawable.highlight);
					else
						view.setBackgroundResource(android.R.color.transparent);

					// A mode started by startSelectionMode has no tag, which marks it as
					// manage-share mode.
					boolean manageShareMode = actionMode.getTag() == null;
					if (manageShareMode) {
						// Unchecking the last checked row ends the mode; otherwise the host gets
						// the checked shares and the count in the title is refreshed.
						if (!checked && getCheckedCount() == 0) {
							actionMode.finish();
						}
						else {
							updateSelection(getCheckedItems());
							// Rechecked because the host callback runs between the outer check and
							// this one.
							if (actionMode != null) {
								actionMode.setTitle(getString(R.string.num_selected_title, getCheckedCount()));
							}
						}
					}
				}
				
			}
			
		});
		TextView footer = new TextView(getActivity());
		//Empty footer leaves space below the last item
        int height = (int) (50 * getResources().getDisplayMetrics().density);
        footer.setHeight(height);
        
		// With null data and not selectable, the footer cannot be clicked and reads as a null item
		// in the loops above.
		listView.addFooterView(footer, null, false);
		
		View listHeader = inflater.inflate(R.layout.list_header,  null);
		TextView headerTitle = (TextView) listHeader.findViewById(R.id.headerTitle);
		headerTitle.setTextColor(BrandingUtil.getListHeaderTextColor(getActivity()));
		
		// The header takes list position 0, so list positions run one ahead of the adapter's
		// entries.
		listView.addHeaderView(listHeader, null, false);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// A long-press flips the row's check and starts selection mode if none is running.
				listView.setItemChecked(position, listView.isItemChecked(position) ? false : true);
				if (actionMode == null)
					startSelectionMode();

				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (actionMode != null) {
					// In multiple-choice mode the ListView has already flipped the row's check
					// before this listener runs; this reapplies that state.
					listView.setItemChecked(position, listView.isItemChecked(position) ? true : false);
				}				
				else {
					// Outside selection mode a tap must not leave a check, so the flip is undone
					// and the share is selected and reported to the host.
					listView.setItemChecked(position, false);
					Share entry;
					entry = (Share) parent.getItemAtPosition(position);
					
					if (entry != null) {
						addShare(entry);
						((DeviceCapabilities)getActivity()).onShareSelected(entry);
					}
				}
			}
			
		});
		
		//Setup notification option
		View notifyLayout = view.findViewById(R.id.shared_notify_layout);
		// Each item's itemId equals its index in notify_types, matching the index stored in the
		// preferences.
		final ArrayList<ChoiceDialogFragment.ChoiceItem> notifyItems = new ArrayList<ChoiceDialogFragment.ChoiceItem>();
		String[] array = getResources().getStringArray(R.array.notify_types);
		for (int i = 0; i < array.length; i++) {
			ChoiceDialogFragment.ChoiceItem notifyItem = new ChoiceDialogFragment.ChoiceItem();
			notifyItem.label = array[i];
			notifyItem.itemId = i;
			notifyItems.add(notifyItem);
		}

		
        notifyLayout.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		ChoiceDialogFragment dialog;
        		// The dialog opens with the stored setting preselected and reports back through
        		// onItemSelected with SHARE_PROP_DIALOG_NOTIFY.
        		dialog = ChoiceDialogFragment.newSingleChoiceInstance(ShareListFragment.SHARE_PROP_DIALOG_NOTIFY, 
        				getId(), getTag(), -1, R.string.share_notify, 
        				notifyItems, FilrPreferences.getNotifyShareSetting(getActivity()), false, "");
        		dialog.show(getActivity().getSupportFragmentManager(), "PROPS_DF");
        		
        	}
        });
		
		shareLinkButton = (Button) view.findViewById(R.id.shareLinkButton);
		shareLinkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				AlertDialogFragment alertDialog;
				String reportLink = getShareReportLink();
				
				// Checked in this order: a missing license shows the license alert, a non-empty
				// link opens in a viewer, and anything else shows the report-unavailable alert.
				if (!hasSharingLicense()) {
					alertDialog = AlertDialogFragment.newInstance(-1, 27, R.drawable.filr_notification, 
							R.string.share_access_report_title, 
							getString(R.string.advanced_license_required_description), R.string.ok, -1);
					alertDialog.show(getActivity().getSupportFragmentManager(), "shareDialogTag");
				}
				else if (shareReportLink != null && shareReportLink.length() > 0) {
					// Both host types open the link the same way, with an ACTION_VIEW intent.
					if (getActivity() instanceof ShareActivity){
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				    	intent.setData(Uri.parse(reportLink));
				    	startActivity(intent);
					}
					else {
						ShareDialogActivity activity = (ShareDialogActivity) getActivity();
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				    	intent.setData(Uri.parse(reportLink));
				    	startActivity(intent);
					}
				}
				else {
					alertDialog = AlertDialogFragment.newInstance(-1, 27, R.drawable.filr_notification, 
							R.string.share_access_report_title, 
							getString(R.string.share_report_unavailable_description), R.string.ok, -1);
					alertDialog.show(getActivity().getSupportFragmentManager(), "shareDialogTag");
				}
			}
		});
		
		// The button starts out enabled even without a link; the click handler deals with a link
		// that is missing.
		setShareEnabled(true);
		notifyText = (TextView) view.findViewById(R.id.notify_property);
		notifyText.setTextColor(BrandingUtil.getPropertyValueTextColor(getActivity()));
		String val;
		String[] array2 = getResources().getStringArray(R.array.notify_types);
		// The stored index is used directly as a position in the same string array as the dialog
		// items.
		val = array2[FilrPreferences.getNotifyShareSetting(getActivity())];
		notifyText.setText(val);
		
		// Keeps the soft keyboard hidden when the screen opens, even though it holds the recipient
		// text field.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if (savedInstanceState != null) {
			
			// Only the fields are restored here; onResume calls setShareEntry, which reloads the
			// shares for the restored entry.
			shareEntry = savedInstanceState.getParcelable("current_item");
			adapter.setSelectedEntry((Share) savedInstanceState.getParcelable("selected_share"));
			inActionMode = savedInstanceState.getBoolean("isInActionMode");
			shareReportLink = savedInstanceState.getString("shareReportLink");
		}
		
		return view;
	}


	@Override
	public void onResume() {

		// Reapplying the entry on every resume reloads the shares and recomputes which recipient
		// kinds are allowed.
		if (shareEntry != null) {
			setShareEntry(shareEntry);
		}
		
		// The link is fetched only while none is held and the license allows it; a saved link
		// skips the request.
		if (shareReportLink == null) {
			if (hasSharingLicense()) {
				FilrRestService.refreshShares(getActivity(), this.shareEntry, false, new ResultCallback<Bundle>() {
					
					@Override
					public void onSuccess(Bundle result) {
						// The answer is dropped if the fragment is detached or its activity is
						// finishing by the time it arrives.
						if (getActivity() != null && !getActivity().isFinishing()) {
							String reportLink = result.getString("share_activity_link");
							// Only a non-empty link is stored, so an empty answer leaves the field
							// null and the next onResume asks again.
							if (reportLink != null && reportLink.length() > 0) {
								shareReportLink = reportLink;
								setShareEnabled(true);
							}
						}
					}
					
					// Errors are ignored; the link stays null and the button falls back to the
					// report-unavailable alert.
					@Override
					public void onError(int errorCode, Throwable exception) {
					}
				});
			}
		}
		else {
			//We have a link and the share button should be enabled
			setShareEnabled(true);
		}
		
		
		
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		// These keys must match those read back in onCreateView.
		outState.putParcelable("current_item", shareEntry);
		outState.putParcelable("selected_share", getSelectedShare());
		outState.putBoolean("isInActionMode", inActionMode);
		outState.putString("shareReportLink", shareReportLink);
	}
	
}
