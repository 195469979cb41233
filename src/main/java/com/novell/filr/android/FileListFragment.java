/*
 * Hosts six file-list panes, one per file section, in a single layout and switches among them with
 * action bar tabs: showBucketForTab matches the tab tags set in onActivityCreated, makes one pane
 * visible and stores it as currentView for later calls. Opening an item either sends a local copy
 * at once or shows a progress dialog whose local broadcast receiver follows the download and sends
 * the file when it finishes. Sending copies the file to scratch storage, shares it through a
 * FileProvider URI and deletes the copy five minutes after the receiving activity returns. The
 * lifecycle callbacks carry tab, pane, download and details-popup state across pauses and
 * recreation, and onCreateView must run first because it builds the panes and the badge view that
 * the other callbacks use.
 */
package com.novell.filr.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FileDownloadService;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.util.FilrUtils;
import com.novell.filr.android.util.NotificationKeys;

import java.io.File;
import java.io.IOException;

public class FileListFragment extends SherlockFragment implements TabListener {
	private FilrBucketView myFilesView;
	private FilrBucketView sharedWithMeView;
	private FilrBucketView netFoldersView;
	private FilrBucketView downloadsView;
	private FilrBucketView sharedByMeView;
	private FilrBucketView publicView;
	/**
	 * Points at whichever pane showBucketForTab made visible. It stays null until a tab is shown
	 * and again after an unrecognised tag, so callers test it before use.
	 */
	private FilrBucketView currentView;
	private FilrItem currentItem = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Restored from saved state and checked in onResume to decide whether to reopen the progress
	 * dialog or retry a pending send.
	 */
	private boolean downloadInProgress;
	private long downloadBytesRead;
	/**
	 * Custom view of the shared-with-me tab, which shows the new-shares count; created in
	 * onCreateView, so updateShareBadge must not run earlier.
	 */
	private ShareTabView tabBadge;
	private BroadcastReceiver progressReceiver;
	private ProgressDialog progressDialog;
	/**
	 * Set true in onCreateView and at the start of onResume, so tabs added or selected by code do
	 * not run the tab listeners; onResume clears it once its own selection is done.
	 */
	private boolean ignoreTabEvents;
	/**
	 * The last copy made by sendFile, kept in saved state so onActivityResult can still schedule
	 * its deletion after recreation.
	 */
	private File scratchFile;
	/**
	 * pendingSendFlag and pendingItem record what openOrDownload was asked to send while a
	 * download runs; the receiver sends the finished file with this flag.
	 */
	private boolean pendingSendFlag;
	private FilrItem pendingItem;
	/**
	 * List position of the item whose details were last shown; -1 until an item is chosen, and
	 * reapplied to the current list in onResume.
	 */
	private int currentItemPosition = -1;
	/**
	 * Non-null while a details popup is open. It survives into saved state so onResume can reopen
	 * the popup.
	 */
	private FilrItem showDetailsItem = null;
	/**
	 * Folder passed in a notification bundle; when set, onResume selects it in the current pane
	 * instead of choosing the default tab.
	 */
	private FilrItem folderItem = null;
	private FileDetailsPopup itemPopup;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Deletes a scratch copy after a delay on the thread that creates it. Being a static class, it
	 * holds no reference to the fragment while the delay runs.
	 */
	private static class ScratchFileDeleter extends Handler {
		private File scratchFile;

		protected ScratchFileDeleter(File scratchFile) {
			this.scratchFile = scratchFile;
		}

		protected void scheduleDelete() {
			// 300000 ms is five minutes, which gives the app that received the shared URI time to
			// read the copy.
			int delayInMilliseconds = 300000;

			postDelayed(new Runnable() {

				@Override
				public void run() {
					// File.delete returns false instead of throwing, so a failed delete is only
					// logged.
					if(!scratchFile.delete()) {
						Log.w("FileListFragment", "Failed to delete scratch file.");
					}
				}
			}, delayInMilliseconds);
		}
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// 100 is the request code sendFile passes to startActivityForResult, so this branch runs
		// once the send target or chooser returns, whatever the result code.
		case 100:
			if (scratchFile != null) {
				new ScratchFileDeleter(scratchFile).scheduleDelete();
			}
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Depends on tabBadge, which onCreateView has already created.
		updateShareBadge();
		setHasOptionsMenu(true);

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.addTab(createIconTab(actionBar, R.drawable.ic_myfiles_small, getResources().getString(R.string.my_files), "MY_FILES"));
		actionBar.addTab(createCustomTab(actionBar, tabBadge, "SHARED_FILES"));
		actionBar.addTab(createIconTab(actionBar, R.drawable.ic_sharedbyme_small, getResources().getString(R.string.shared_by_me), "SHARED_BY_ME"));
		actionBar.addTab(createIconTab(actionBar, R.drawable.ic_netfolder_small, getResources().getString(R.string.net_folders), "NET_FOLDERS"));
		// The public tab exists only when an account name is known and the downloads tab only when
		// the site config allows screen capture, so the tab count varies from four to six.
		if (FilrAppState.getInstance().hasAccountName()) {
			actionBar.addTab(createIconTab(actionBar, R.drawable.ic_public_small, getResources().getString(R.string.public_files), "PUBLIC"));
		}

		final SiteInfo config = FilrAppState.getInstance().getConfig();
		if (config != null && config.getAllowScreenCapture()) {
			actionBar.addTab(createIconTab(actionBar, R.drawable.downloads_tab, getResources().getString(R.string.downloads), "DOWNLOADS"));
		}

		// See if we're coming back from a saved state.  If so apply it now.
		if (savedInstanceState != null) {
			int tabIndex = savedInstanceState.getInt("tab_index");
			// A saved index can exceed the current tab count when one of the optional tabs is now
			// absent. For example, index 5 with only four tabs falls back to tab 0, and with no
			// tabs nothing is selected.
			int tabCount = actionBar.getNavigationItemCount();
			if (tabIndex < tabCount) {
				actionBar.selectTab(actionBar.getTabAt(tabIndex));
			}
			else {
				if (tabCount != 0) {
					actionBar.selectTab(actionBar.getTabAt(0));
				}
			}

			// These keys must match the ones written in onSaveInstanceState; each pane restores
			// its own bundle.
			myFilesView.restoreState(savedInstanceState.getBundle("my_files_state"));
			sharedWithMeView.restoreState(savedInstanceState.getBundle("shared_with_me_state"));
			netFoldersView.restoreState(savedInstanceState.getBundle("net_folders_state"));
			downloadsView.restoreState(savedInstanceState.getBundle("downloads_state"));
			sharedByMeView.restoreState(savedInstanceState.getBundle("shared_by_me_state"));
			publicView.restoreState(savedInstanceState.getBundle("public_state"));
			downloadInProgress = savedInstanceState.getBoolean("download_in_progress");
			showDetailsItem = savedInstanceState.getParcelable("show_details");
			currentItemPosition = savedInstanceState.getInt("current_item_position");
			scratchFile = (File)savedInstanceState.get("scratch_file");
			currentItem = savedInstanceState.getParcelable("current_item");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Blocks the tab listeners until onResume finishes, because onActivityCreated adds and
		// selects tabs before the panes should react.
		ignoreTabEvents = true;
		View view = inflater.inflate(R.layout.file_list_fragment, null);

		myFilesView = (FilrBucketView) view.findViewById(R.id.myFiles);
		// Each pane is bound to this fragment and to one section; getBucketView maps sections back
		// to these same six fields.
		myFilesView.setUp(this, FileSection.MY_FILES);

		sharedWithMeView = (FilrBucketView) view.findViewById(R.id.sharedFiles);
		sharedWithMeView.setUp(this, FileSection.SHARED_WITH_ME);

		netFoldersView = (FilrBucketView) view.findViewById(R.id.netFolders);
		netFoldersView.setUp(this, FileSection.NET_FOLDERS);

		downloadsView = (FilrBucketView) view.findViewById(R.id.downloads);
		downloadsView.setUp(this, FileSection.DOWNLOADS);

		sharedByMeView = (FilrBucketView) view.findViewById(R.id.sharedByMe);
		sharedByMeView.setUp(this, FileSection.SHARED_BY_ME);

		publicView = (FilrBucketView) view.findViewById(R.id.publicFiles);
		publicView.setUp(this, FileSection.PUBLIC);

		// Local broadcasts carry download progress to showDownloadDialog's receiver and the cancel
		// request back to the download service.
		broadcastManager = LocalBroadcastManager.getInstance(this.getActivity());
		tabBadge = new ShareTabView(getActivity());

		myFilesView.reloadList();
		sharedByMeView.reloadList();
		sharedWithMeView.reloadList();
		netFoldersView.reloadList();
		publicView.reloadList();
		downloadsView.reloadList();

		return view;
	}

	@Override
	public void onResume() {
		// Selecting a tab named by the intent below must not also run onTabSelected, which would
		// turn off search and clear the badge a second time.
		ignoreTabEvents = true;
		super.onResume();

		long entityId = -1;
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			// SELECT_TAB holds a tab tag such as "PUBLIC". The matching tab is selected and its
			// pane is shown directly, because the listeners are being ignored.
			String selectedTab = intent.getStringExtra("SELECT_TAB");
			if (selectedTab != null) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				for (int i = 0; i < actionBar.getTabCount(); ++i) {
					Tab tab = actionBar.getTabAt(i);
					if (tab.getTag().equals(selectedTab)) {
						actionBar.selectTab(tab);
						showBucketForTab(tab);
					}
				}
			}
			entityId = intent.getLongExtra("RECENTS_ID", -1);
			Bundle bundle = intent.getBundleExtra(NotificationKeys.BUNDLE_KEY);
			if (bundle != null) {
				folderItem = bundle.getParcelable("FOLDER_ITEM");
			}
			// Replacing the intent with an empty one stops the same extras from being applied
			// again on the next resume.
			getActivity().setIntent(new Intent());
		}

		ignoreTabEvents = false;
		// A positive RECENTS_ID selects that entity in the current pane and leaves search mode;
		// the default -1 skips this step.
		if (entityId > 0 && currentView != null) {
			clearSharedWithMeBadge();
			currentView.selectItemById(entityId);
			currentView.setSearchMode(false);
		}
		if (folderItem != null && currentView != null) {
			currentView.selectItem(folderItem);
			currentView.setSearchMode(false);
		} else
			selectDefaultTab();

		// A restored flag can outlive the service, for example after the process was recreated.
		// Clearing it, when this fragment holds no item waiting for it, keeps the dialog from
		// being reopened for a download that is gone.
		if (downloadInProgress == true
				&& !FileDownloadService.isDownloadInProgress()
				&& pendingItem == null) {
			// the download service is no longer running
			downloadInProgress = false;
		}
		
		// At this point the flag is true only when the service is still running or a send is still
		// waiting.
		if (downloadInProgress) {
			if (FileDownloadService.isDownloadInProgress()) {
				// the download is still running, so show the progress dialog again
				downloadBytesRead = FileDownloadService.getBytesRead();
				FilrItem item = FileDownloadService.getCurrentItem();
				this.showDownloadDialog(item);
			} else if (pendingItem != null) {
				// The download is over but the item was never sent. Calling openOrDownload again
				// sends the local file if one now exists, or shows the dialog for a new download.
				downloadInProgress = false;
				try {
					openOrDownload(pendingItem, pendingSendFlag);
				} catch (IOException e) {
					Toast.makeText(getActivity(), R.string.failed_to_send_file, Toast.LENGTH_SHORT).show();
					Log.e("FileListFragment", "Exception caught while trying to send file", e);
				}
			}
		}
		
		// Scrolls the visible list back to the last item whose details were shown.
		getCurrentListView().setSelection(currentItemPosition);
		
		if (showDetailsItem != null) {
			// The popup is reopened after 500 ms, and only if the activity is still live, because
			// the list must be laid out before the popup can anchor to a row.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null && !getActivity().isFinishing()) {
						// fromResume true means a phone does not start the details activity again;
						// it only clears showDetailsItem.
						showItemMenu(currentItemPosition, showDetailsItem, true);
					}
				}
			}, 500);
		}

		myFilesView.refreshList();
		sharedByMeView.refreshList();
		sharedWithMeView.refreshList();
		netFoldersView.refreshList();
		publicView.refreshList();
		downloadsView.refreshList();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The receiver and dialog belong to this visible instance. onResume builds new ones
		// through showDownloadDialog if the download is still running.
		if (progressReceiver != null) {
			broadcastManager.unregisterReceiver(progressReceiver);
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if(itemPopup != null) {
			// Destroy the popup before the fragment goes away.
			itemPopup.setOnDismissListener(null);
			itemPopup.dismiss();
			itemPopup = null;
		}

		// Each pane gets the same call on pause, as with the refreshList calls in onResume.
		myFilesView.scrollList();
		sharedByMeView.scrollList();
		sharedWithMeView.scrollList();
		netFoldersView.scrollList();
		publicView.scrollList();
		downloadsView.scrollList();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);

		// The index is taken from the action bar, so restoring it depends on the same optional
		// tabs being present; onActivityCreated falls back to tab 0 otherwise.
		b.putInt("tab_index",
				getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex());
		b.putBundle("my_files_state", myFilesView.getSavedState());
		b.putBundle("shared_with_me_state", sharedWithMeView.getSavedState());
		b.putBundle("net_folders_state", netFoldersView.getSavedState());
		b.putBundle("downloads_state", downloadsView.getSavedState());
		b.putBundle("shared_by_me_state", sharedByMeView.getSavedState());
		b.putBundle("public_state", publicView.getSavedState());
		b.putBoolean("download_in_progress", downloadInProgress);
		b.putLong("current_progress", downloadBytesRead);
		b.putParcelable("show_details", showDetailsItem);
		b.putInt("current_item_position", currentItemPosition);
		b.putSerializable("scratch_file", scratchFile);
		b.putParcelable("current_item", currentItem);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		// User hit the current tab again so switch on search mode.
		if (!ignoreTabEvents) {
			showBucketForTab(tab);
			if (currentView != null) {
				clearSharedWithMeBadge();
				currentView.setSearchMode(true);
			}
		}
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// User hit a new tab so turn off any search text and switch to new tab content.
		if (!ignoreTabEvents) {
			showBucketForTab(tab);
			if (currentView != null) {
				// Also closes the activity-level search so the new pane does not inherit a search
				// from the old one.
				FilrMainActivity.toggleSearch(getActivity(), false);
				clearSharedWithMeBadge();
				currentView.setSearchMode(false);
			}
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Shows the selected tab's pane. When no tab is selected yet, selecting tab 0 triggers
	 * onTabSelected, which does the same work as long as tab events are not being ignored.
	 */
	public void selectDefaultTab() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		Tab newTab = actionBar.getSelectedTab();

		if(newTab == null) {
			// No tab is selected yet, so select the first one.
			actionBar.selectTab(actionBar.getTabAt(0));
		}
		else {
			showBucketForTab(newTab);
			if (currentView != null) {
				clearSharedWithMeBadge();
				currentView.setSearchMode(false);
			}
		}
	}

	/**
	 * The tag set here is the key that showBucketForTab and the SELECT_TAB intent extra compare
	 * against; the tab shows only its icon.
	 */
	private ActionBar.Tab createIconTab(ActionBar ab, int icon, String description, String tag) {
		Tab tab = ab.newTab();
		tab.setTag(tag);
		tab.setIcon(icon);
		tab.setTabListener(this);
		return tab;
	}

	/**
	 * Used for the shared-with-me tab, whose custom view is the badge so the new-shares count can
	 * show on the tab.
	 */
	private ActionBar.Tab createCustomTab(ActionBar ab, View view, String tag) {
		Tab tab = ab.newTab();
		tab.setTag(tag);
		tab.setCustomView(view);
		tab.setTabListener(this);
		return tab;
	}

	/**
	 * Exactly one pane is VISIBLE for a known tag and the rest are INVISIBLE, so every pane keeps
	 * its layout and list state while hidden. An unknown tag hides all panes and leaves
	 * currentView null.
	 */
	private void showBucketForTab(Tab tab) {
		if(tab.getTag().equals("MY_FILES")) {
			Log.d("FileListFragment", "MY Files tab selected.");

			myFilesView.setVisibility(View.VISIBLE);
			sharedWithMeView.setVisibility(View.INVISIBLE);
			netFoldersView.setVisibility(View.INVISIBLE);
			downloadsView.setVisibility(View.INVISIBLE);
			sharedByMeView.setVisibility(View.INVISIBLE);
			publicView.setVisibility(View.INVISIBLE);

			currentView = myFilesView;
		}
		else if (tab.getTag().equals("SHARED_FILES")) {
			Log.d("FileListFragment", "SHARED_FILES_TAB selected.");

			myFilesView.setVisibility(View.INVISIBLE);
			sharedWithMeView.setVisibility(View.VISIBLE);
			netFoldersView.setVisibility(View.INVISIBLE);
			downloadsView.setVisibility(View.INVISIBLE);
			sharedByMeView.setVisibility(View.INVISIBLE);
			publicView.setVisibility(View.INVISIBLE);

			currentView = sharedWithMeView;
		}
		else if (tab.getTag().equals("NET_FOLDERS")) {
			Log.d("FileListFragment", "NET_FOLDERS_TAB selected.");

			myFilesView.setVisibility(View.INVISIBLE);
			sharedWithMeView.setVisibility(View.INVISIBLE);
			netFoldersView.setVisibility(View.VISIBLE);
			downloadsView.setVisibility(View.INVISIBLE);
			sharedByMeView.setVisibility(View.INVISIBLE);
			publicView.setVisibility(View.INVISIBLE);

			currentView = netFoldersView;
		}
		else if (tab.getTag().equals("DOWNLOADS")) {
			Log.d("FileListFragment", "Downloads tab selected.");

			myFilesView.setVisibility(View.INVISIBLE);
			sharedWithMeView.setVisibility(View.INVISIBLE);
			netFoldersView.setVisibility(View.INVISIBLE);
			downloadsView.setVisibility(View.VISIBLE);
			sharedByMeView.setVisibility(View.INVISIBLE);
			publicView.setVisibility(View.INVISIBLE);

			currentView = downloadsView;
		}

		else if (tab.getTag().equals("SHARED_BY_ME")) {
			Log.d("FileListFragment", "Shared By Me tab selected.");

			myFilesView.setVisibility(View.INVISIBLE);
			sharedWithMeView.setVisibility(View.INVISIBLE);
			netFoldersView.setVisibility(View.INVISIBLE);
			downloadsView.setVisibility(View.INVISIBLE);
			sharedByMeView.setVisibility(View.VISIBLE);
			publicView.setVisibility(View.INVISIBLE);

			currentView = sharedByMeView;
		}
		else if (tab.getTag().equals("PUBLIC")) {
			Log.d("FileListFragment", "Public tab selected.");

			myFilesView.setVisibility(View.INVISIBLE);
			sharedWithMeView.setVisibility(View.INVISIBLE);
			netFoldersView.setVisibility(View.INVISIBLE);
			downloadsView.setVisibility(View.INVISIBLE);
			sharedByMeView.setVisibility(View.INVISIBLE);
			publicView.setVisibility(View.VISIBLE);

			currentView = publicView;
		}
		else {
			Log.d("FileListFragment", "No tab selected.");

			myFilesView.setVisibility(View.INVISIBLE);
			sharedWithMeView.setVisibility(View.INVISIBLE);
			netFoldersView.setVisibility(View.INVISIBLE);
			downloadsView.setVisibility(View.INVISIBLE);
			sharedByMeView.setVisibility(View.INVISIBLE);
			publicView.setVisibility(View.INVISIBLE);

			currentView = null;
		}
	}

	/**
	 * Creates a new dialog and receiver each time, replacing the previous fields. The dialog is
	 * shown at once, and status 2 resets its maximum and progress once the size is known.
	 */
	private void showDownloadDialog(FilrItem item) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, 
				getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cancel button only broadcasts a request. The dialog closes when the
						// service answers with status 3.
						Intent intent = new Intent("com.novell.filr.android.CANCEL_DOWNLOAD");
						broadcastManager.sendBroadcast(intent);
					}
				});
		progressDialog.setProgress((int)downloadBytesRead);
		progressDialog.setMessage(item.getName());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(getString(R.string.download_file));
		
		progressReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					if (intent.getAction().equals("com.novell.filr.android.DOWNLOAD_PROGRESS")) {
						FilrItem item = (FilrItem)intent.getParcelableExtra("filr_item");
						int state = intent.getIntExtra("status", -1);
						long bytes = intent.getLongExtra("bytes_read", 0);
						
						// Status codes from the download service: 2 started, 3 cancelled, 0
						// finished, 1 failed. Each final status unregisters the receiver, so one
						// receiver serves one download.
						switch (state) {
						case 2: // download started
							downloadInProgress = true;
							downloadBytesRead = bytes;
							// Sizes above Integer.MAX_VALUE are scaled to KiB so they fit in an
							// int. For example, a 3,000,000,000-byte file gives a maximum of
							// 2,929,687, and 1,024,000 bytes read gives a progress of 1000.
							int divisor = item.getSize() > Integer.MAX_VALUE ? 1024 : 1;
							progressDialog.setMax((int)(item.getSize() / divisor));
							progressDialog.setProgress((int)(bytes / divisor));
							progressDialog.show();
							break;
						case 3: // download cancelled
							progressDialog.setProgress(0);
							progressDialog.dismiss();
							downloadInProgress = false;
							broadcastManager.unregisterReceiver(progressReceiver);
							break;
						case 0: // download finished, send the file
							File localFile = (File)intent.getSerializableExtra("file");
							progressDialog.setProgress(progressDialog.getMax());
							progressDialog.dismiss();
							downloadInProgress = false;
							broadcastManager.unregisterReceiver(progressReceiver);
							// The file is sent with the flag that openOrDownload stored when the
							// download was requested.
							sendFile(item, localFile, pendingSendFlag);
							break;
						case 1: // download failed
							Log.e("FileListFragment", "error downloading file");
							progressDialog.setProgress(0);
							progressDialog.dismiss();
							downloadInProgress = false;
							broadcastManager.unregisterReceiver(progressReceiver);
							showDownloadFailedToast();
							break;
						default:
							Log.e("FileListFragment", "unknown status in download broadcast receiver");
							
							// Thrown only to reach the catch below, which logs it so an unexpected
							// status does not escape onReceive.
							throw new IllegalStateException("Unknown status code " + state);
						}
					} else if (intent.getAction().equals("com.novell.filr.android.service.SYNC_FINISHED")) {
					}
				} catch (IllegalStateException e) {
					Log.e("FileListFragment", "Broadcast receive(): dropping IllegalStateException");
				}
			}			
		};

		progressDialog.show();

		IntentFilter filter = new IntentFilter("com.novell.filr.android.DOWNLOAD_PROGRESS");
		filter.addAction("com.novell.filr.android.service.SYNC_FINISHED");
		broadcastManager.registerReceiver(progressReceiver, filter);
	}
	
	/**
	 * Returns null for any section that has no pane, and updateBucket relies on that to ignore
	 * such sections.
	 */
	public FilrBucketView getBucketView(FileSection bucketType) {
		FilrBucketView retval;
		
		switch(bucketType) {
		case MY_FILES:
			retval = myFilesView;
			break;
		case SHARED_WITH_ME:
			retval = sharedWithMeView;
			break;
		case NET_FOLDERS:
			retval = netFoldersView;
			break;
		case DOWNLOADS:
			retval = downloadsView;
			break;
		case SHARED_BY_ME:
			retval = sharedByMeView;
			break;
		case PUBLIC:
			retval = publicView;
			break;
		default:
			retval = null;
		}
		
		return retval;
	}

	public void dismissItemPopup() {
		if (itemPopup != null) {
			itemPopup.dismiss();
		}
	}

	protected void showItemMenu(int position, FilrItem item) {
		showItemMenu(position, item, false);
	}

	/**
	 * Shows the details of an item picked outside the list, such as from its action menu.
	 */
	public void showItemDetails(int position, FilrItem item) {
		showItemMenu(position, item);
	}
	
	/**
	 * On a tablet the details appear in a popup over the current list, and dismissing it restores
	 * the item that was current before. On a phone a separate details activity is started.
	 */
	protected void showItemMenu(int position, FilrItem item, boolean fromResume) {
		if (FilrMainActivity.isTablet(getActivity())) {
			final FilrListView listView = getCurrentListView();
			final FilrItem previousItem = getCurrentItem();
			// Runs before the popup exists, so the new item reaches every pane; later changes also
			// reach the popup through updateCurrentItem.
			updateCurrentItem(item);
			currentItemPosition = position;
			showDetailsItem = item;

			itemPopup = new FileDetailsPopup(getActivity(), item, listView);
			itemPopup.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					showDetailsItem = null;
					itemPopup = null;
					updateCurrentItem(previousItem);
				}
			});

			final int firstVisiblePosition = listView.getFirstVisiblePosition();
			// The popup expects a child index within the visible rows. For example, position 12
			// with first visible position 10 anchors it to the third visible row, index 2.
			itemPopup.show(position - firstVisiblePosition);
		}
		else {
			if (!fromResume) {
				Intent intent = new Intent(this.getActivity(), FileDetailsActivity.class);
				intent.putExtra("item", item);

				this.getActivity().startActivity(intent);
			}
			else {
				showDetailsItem = null;
			}
		}
	}

	/**
	 * Every pane receives the item, not only the visible one, so switching tabs keeps the marked
	 * item consistent.
	 */
	protected void updateCurrentItem(FilrItem item) {
		currentItem = item;
		myFilesView.setCurrentItem(item);
		sharedWithMeView.setCurrentItem(item);
		netFoldersView.setCurrentItem(item);
		downloadsView.setCurrentItem(item);
		sharedByMeView.setCurrentItem(item);
		publicView.setCurrentItem(item);
		
		if (itemPopup != null) {
			itemPopup.setFile(item);
		}		
	}

	/**
	 * Copies the file to scratch storage and offers the copy, not the original, as a FileProvider
	 * URI: sendImmediately targets com.novell.iprint.android, otherwise a chooser is given it. Any
	 * exception is only logged.
	 */
	public void sendFile(FilrItem item, File file, boolean sendImmediately) {
		try {
			Intent intent = new Intent();

			// The copy, not the original, is what gets shared, and a null result means there was
			// no scratch location.
			scratchFile = FileManager.getInstance(this.getActivity()).copyToScratch(item, file);

			Uri externalUri = FileProvider.getUriForFile(this.getActivity(), "com.novell.filr.android.fileprovider", scratchFile);

			if (scratchFile != null) {
				Uri.fromFile(scratchFile);
				
				String mimeType = FilrUtils.getMimeType(item.getName());
				
				if (sendImmediately) {
					intent.setAction(Intent.ACTION_SEND);
					intent.setPackage("com.novell.iprint.android");
					intent.setType(FilrUtils.getMimeType(item.getName()));
					intent.putExtra(Intent.EXTRA_STREAM, externalUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					Bundle extras = new Bundle();
					extras.putParcelable(Intent.EXTRA_STREAM, externalUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent = FilrUtils.createChooserIntent(getActivity(), null, mimeType, Intent.ACTION_SEND, extras);
				}

				if (intent != null) {
					// Request code 100 brings control back to onActivityResult, which schedules
					// deletion of this copy.
					startActivityForResult(intent, 100);
				} else {
					Toast.makeText(this.getActivity(), getString(R.string.no_application_available), Toast.LENGTH_SHORT).show();
					// No app can take the file, so the copy is deleted at once instead of waiting
					// for onActivityResult.
					if (scratchFile.delete() == false) {
						Log.e("FileListFragment", "Failed to delete scratch file.");
					}
				}
			} else {
				Log.e("FileListFragment", "Failed to send file. No external storage.");
			}
		} catch (Exception e) {
			Log.e("FileListFragment", "Failed to send file", e);
		}
	}

	/**
	 * Does nothing while security is off. getFile2 returns the local copy or null; with null, the
	 * item and flag are stored and the dialog's receiver sends the file when the download
	 * finishes.
	 */
	protected void openOrDownload(FilrItem item, boolean sendToIPrint) throws IOException {
		SiteInfo config = FilrAppState.getInstance().getConfig();

		if (FilrAppState.getInstance().isSecurityOff() == false) {
			File file = FileManager.getInstance(this.getActivity().getApplicationContext()).getFile2(item, false);
			if (file != null) {
				sendFile(item, file, sendToIPrint);
			}
			else {
				pendingSendFlag = sendToIPrint;
				pendingItem = item;
				showDownloadDialog(item);
			}
		}
	}

	/**
	 * Forwards an updated item to the pane for the given section and ignores sections without a
	 * pane.
	 */
	public void updateBucket(Integer entityId, FilrItem item, FileSection bucket) {
		FilrBucketView bucketView = getBucketView(bucket);
		if (bucketView != null) {
			bucketView.updateItem(entityId, item);
		}
	}

	protected void showDownloadFailedToast() {
		Toast.makeText(this.getActivity(), R.string.failed_to_download_no_code, Toast.LENGTH_SHORT).show();
	}

	public void removeItem(FilrItem item) {
		// Acts only on the visible pane; the other panes are not updated.
		currentView.updateItemState(item);
	}

	public FilrListView getCurrentListView() {
		return (currentView != null) ? currentView.getVisibleView() : null;
	}

	public FilrItem getCurrentItem() {
		return currentItem;
	}

	public boolean isCurrentViewEmpty() {
		// Returns the current pane's handleBack result.
		return currentView.handleBack();
	}

	/**
	 * Resets all six panes, including hidden ones.
	 */
	public void clearBuckets() {
		myFilesView.resetViews();
		sharedWithMeView.resetViews();
		netFoldersView.resetViews();
		downloadsView.resetViews();
		sharedByMeView.resetViews();
		publicView.resetViews();
	}

	public void updateShareBadge() {
		// The count comes from the database, so the badge matches what clearSharedWithMeBadge last
		// stored.
		int shareCount = FilrDatabaseHelper.getNewSharesCount(getActivity());
		Log.d("FileListFragment", "Share Count is: " + shareCount);
		tabBadge.setBadge(shareCount);
	}

	public void clearSharedWithMeBadge() {
		// The count is cleared only while the shared-with-me pane is showing. The database is
		// written only when the count is above zero, so a zero count causes no write.
		if (currentView.getBucketType() == FileSection.SHARED_WITH_ME) {
			if (FilrDatabaseHelper.getNewSharesCount(getActivity()) > 0) {
				FilrDatabaseHelper.setNewSharesCount(getActivity(), 0);
				tabBadge.setBadge(0);
			}
		}
	}
}
