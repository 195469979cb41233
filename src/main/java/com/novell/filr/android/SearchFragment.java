/*
 * Runs the global search screen with two list views: a search list and a folder-browsing results
 * list. Only one is visible at a time, and activeViewIndex tracks which. Long-pressing a row
 * builds a context menu. Its entries either send a file to another app or show the item's details
 * in a popup or a separate activity. A file with no local copy is downloaded first, and local
 * broadcasts drive a progress dialog until the file is ready to open. Selection, download and
 * details state go into the instance bundle and come back after recreation.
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.FilrUtils;

import java.io.File;
import java.io.IOException;

public class SearchFragment extends SherlockFragment implements FileListCallbacks {
	/**
	 * Visible when activeViewIndex is 0; its resultsList is registered for context menus in
	 * onCreateView.
	 */
	private FilrSearchView searchView;
	/**
	 * Visible when activeViewIndex is 1; onEntryAction opens folders in it, and handleBack checks
	 * its navigation stack.
	 */
	private FilrSearchResultsView searchResultsView;
	private FileDetailsPopup itemPopup;
	/**
	 * Either 0 or 1, and set only by setActiveView. It is not saved in the bundle, so a recreated
	 * fragment starts at 0 because onViewCreated calls onListClosed.
	 */
	private int activeViewIndex;
	/**
	 * Item highlighted in both views while its tablet details popup is open; null means nothing is
	 * highlighted.
	 */
	private FilrItem currentItem = null;
	/**
	 * Adapter position of that item, -1 until one is chosen; onResume scrolls back to it.
	 */
	private int currentItemPosition = -1;

	private ProgressDialog progressDialog;
	private BroadcastReceiver downloadReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean downloadInProgress;
	/**
	 * Last byte count from a status-2 broadcast; startDownload uses it as the initial bar value of
	 * a new dialog.
	 */
	private long downloadProgress;
	/**
	 * Remembered by onCreateContextMenu so onContextItemSelected can look up the pressed row in
	 * the same adapter.
	 */
	private ListView listView; // for context menu
	/**
	 * Set while a details popup is open and cleared when it is dismissed; if it is non-null after
	 * a restore, onResume reopens the popup.
	 */
	private FilrItem detailsItem = null;
	// userScratchLocation
	private File scratchFile;

	/**
	 * If a local copy exists it goes straight to the chooser; otherwise it is downloaded and the
	 * receiver opens it on completion. Nothing happens when isSecurityOff is true, the same
	 * condition that hides the send menu entry.
	 */
	private void sendItem(FilrItem i) throws IOException {
		FilrAppState.getInstance().getConfig();
		if (!FilrAppState.getInstance().isSecurityOff()) {
			File file = FileManager.getInstance(getActivity().getApplicationContext()).getFile2(i, false);
			if (file != null) {
				openFileExternally(i, file);
			} else {
				// need to download first
				startDownload(i);
			}
		}
	}

	/**
	 * Each call builds a new dialog and a new receiver, then registers the receiver. The receiver
	 * unregisters itself on any final status (0, 1 or 3), so it handles a single download.
	 */
	private void startDownload(FilrItem filrItem) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				// user has canceled download, send the cancel download to
				// background thread.
				Intent intent = new Intent("com.novell.filr.android.CANCEL_DOWNLOAD");
				// The service is asked to cancel only through this broadcast; the dialog closes
				// for good once the status-3 broadcast reaches the receiver.
				localBroadcastManager.sendBroadcast(intent);
			}
		});

		progressDialog.setProgress((int) this.downloadProgress);
		progressDialog.setMessage(filrItem.getName());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		// The back key cannot dismiss the dialog, so the Cancel button or a final status are the
		// only ways it closes.
		progressDialog.setCancelable(false);
		progressDialog.setTitle(getString(R.string.download_file));

		downloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals("com.novell.filr.android.DOWNLOAD_PROGRESS")) {
					int scale = 1;

					// Size and the file to open come from the item in the broadcast, not from the
					// startDownload argument.
					FilrItem filrItem = (FilrItem) intent.getParcelableExtra("filr_item");
					int status = intent.getIntExtra("status", -1);
					long bytesRead = intent.getLongExtra("bytes_read", 0);

					switch (status) {
						case 2:
							// download in progress
							downloadInProgress = true;
							downloadProgress = bytesRead;
							// The progress widget only takes int values, so
							// scale down very large files (over 2 gigabytes).
							if (filrItem.getSize() > Integer.MAX_VALUE) {
								scale = 1024;
							}
							// Example: a 3,000,000,000-byte file exceeds 2,147,483,647, so scale
							// is 1024. Max becomes 2,929,687, and 1,500,000,000 bytes read shows
							// as 1,464,843. Smaller files keep scale 1 and exact byte counts.
							progressDialog.setMax((int) (filrItem.getSize() / scale));
							progressDialog.setProgress((int) (bytesRead / scale));
							progressDialog.show();
							break;
						case 0:
							// download complete
							File downloadedFile = (File) intent.getSerializableExtra("file");
							progressDialog.setProgress(progressDialog.getMax()); // ensure
																					// bar
																					// is
																					// full
							progressDialog.dismiss();
							downloadInProgress = false;

							// done with receiver, unregister it.
							localBroadcastManager.unregisterReceiver(downloadReceiver);
							// The receiver is already unregistered at this point, so no later
							// broadcast touches the dismissed dialog.
							openFileExternally(filrItem, downloadedFile);
							break;
						case 1:
							// download failed
							Log.e("SearchFragment", "error downloading file");
							progressDialog.setProgress(0); // reset progress
																// bar
							progressDialog.dismiss();
							downloadInProgress = false;

							// done with receiver, unregister it.
							localBroadcastManager.unregisterReceiver(downloadReceiver);
							showDownloadFailed();
							break;
						case 3:
							// download canceled
							progressDialog.setProgress(0); // reset progress
																// bar
							progressDialog.dismiss();
							downloadInProgress = false;

							// done with receiver, unregister it.
							localBroadcastManager.unregisterReceiver(downloadReceiver);
							break;
						default:
							Log.e("SearchFragment", "unknown status in download broadcast receiver");
							// An unrecognised status is raised as an exception instead of being
							// ignored.
							throw new IllegalStateException("Unknown status code " + status);
					}
				} else if (intent.getAction().equals("com.novell.filr.android.service.SYNC_FINISHED")) {
				}
			}
		};

		// Show the progress dialog
		progressDialog.show();

		// Listen for download progress of the selected item
		IntentFilter downloadFilter = new IntentFilter("com.novell.filr.android.DOWNLOAD_PROGRESS");
		downloadFilter.addAction("com.novell.filr.android.service.SYNC_FINISHED");
		// Registered only after the dialog is shown; until the first status-2 broadcast, the bar
		// shows the downloadProgress value.
		localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
	}

	/**
	 * Closes the search UI through FilrMainActivity; handleBack also calls this when the search
	 * view is the active one.
	 */
	@Override
	public void onRefresh() {
		// hide the soft keyboard before closing the search
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}

		FilrMainActivity.toggleSearch(getActivity(), false);
	}

	@Override
	public void onEntrySelected(FileSection fileSection, FilrItem filrItem) {
	}

	@Override
	public void onEntryAction(FilrItem filrItem) {
		// The results view is made visible before openFolder, so the folder listing appears in the
		// view the user sees.
		setActiveView(1);
		searchResultsView.openFolder(filrItem);
	}

	@Override
	public void onListClosed() {
		setActiveView(0);
	}

	/**
	 * Values other than 0 and 1 are ignored and leave both visibilities and activeViewIndex
	 * unchanged.
	 */
	public void setActiveView(int i) {
		if (i == 0) {
			searchView.setVisibility(View.VISIBLE);
			searchResultsView.setVisibility(View.INVISIBLE);
			activeViewIndex = 0;
		} else if (i == 1) {
			searchView.setVisibility(View.INVISIBLE);
			searchResultsView.setVisibility(View.VISIBLE);
			activeViewIndex = 1;
		}
	}

	/**
	 * Decides by actual visibility rather than activeViewIndex, and returns null when neither view
	 * is VISIBLE.
	 */
	public FilrListView getActiveView() {
		if (searchView.getVisibility() == View.VISIBLE) {
			return searchView;
		} else if (searchResultsView.getVisibility() == View.VISIBLE) {
			return searchResultsView;
		} else {
			return null;
		}
	}

	public FilrSearchView getSearchView() {
		return searchView;
	}

	public void clearSearch() {
		searchView.clearSearch();
	}

	public void stopSearch() {
		searchView.stopSearch();
	}

	/**
	 * Called when the online state changes: both search views update their offline indicator,
	 * as FileListFragment.clearBuckets does for the bucket lists.
	 */
	public void refreshSearch() {
		searchView.updateOfflineState();
		searchResultsView.updateOfflineState();
	}

	/**
	 * Returns false only when the results view is active and its navigation stack is empty, so the
	 * caller takes its default back action. Otherwise it closes search (index 0) or refreshes the
	 * results view (index 1).
	 */
	public boolean handleBack() {
		boolean handled = true; // we handled the event
		if (activeViewIndex == 0) {
			onRefresh();
		} else if (activeViewIndex == 1) {
			boolean back = searchResultsView.isNavStackEmpty();
			if (back) {
				handled = false; // jump back to main activity
			} else {
				searchResultsView.refresh();
			}
		}
		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("search_view", searchView.getSavedState());
		outState.putBundle("search_results", searchResultsView.getSavedState());
		outState.putBoolean("download_in_progress", downloadInProgress);
		outState.putLong("current_progress", downloadProgress);
		outState.putParcelable("show_details", detailsItem);
		outState.putInt("current_item_position", currentItemPosition);
		outState.putParcelable("current_item", currentItem);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView and onViewCreated, so both views already exist when their saved
		// bundles are applied.
		if (savedInstanceState != null) {
			searchView.restoreState(savedInstanceState.getBundle("search_view"));
			searchResultsView.restoreState(savedInstanceState.getBundle("search_results"));
			downloadInProgress = savedInstanceState.getBoolean("download_in_progress");
			detailsItem = savedInstanceState.getParcelable("show_details");
			currentItemPosition = savedInstanceState.getInt("current_item_position");
			currentItem = savedInstanceState.getParcelable("current_item");
		}
	}

	public void updateResultItem(int resultPosition, FilrItem updatedItem, FileSection fileSection) {
		// Updates are applied only while the results view is visible; while the search view shows,
		// they are dropped.
		if (getActiveView() instanceof FilrSearchResultsView) {
			searchResultsView.onListingResult(resultPosition, updatedItem);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Null when this fragment has not built a ListView context menu, so the selection is left
		// to the base class.
		if (listView == null) {
			return super.onContextItemSelected(item);
		}

		int position = info.position;
		// The position comes from the menu info and indexes the adapter of the list that opened
		// the menu.
		FilrItem i = (FilrItem) listView.getAdapter().getItem(position);
		switch (item.getItemId()) {
			case 0:
				// send to...
				try {
					sendItem(i);
				} catch (IOException e) {
					Toast.makeText(getActivity(), "Error sending file.", Toast.LENGTH_SHORT).show();
					Log.e("SearchFragment", "Exception while sending file.", e);
				}
				break;
			case 1:
				// show properties
				showItemOptions(position, i);
				break;
			default:
				Log.e("SearchFragment", "onContextItemSelected: unknown item id");
		}
		// The base class is called even after handling, so its result is what is returned.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		FilrAppState.getInstance().getConfig();

		// Menus are built only for ListViews, which are the two inner lists registered in
		// onCreateView.
		if (v instanceof ListView == false) {
			return;
		}

		listView = (ListView) v;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		FilrItem item = (FilrItem) listView.getAdapter().getItem(position);

		switch (item.getType()) {
			case 0:
				// file
				menu.setHeaderTitle(item.getName());
				if (!FilrAppState.getInstance().isSecurityOff()) {
					// Ids 0 (send) and 1 (details) must match the switch in onContextItemSelected.
					menu.add(Menu.NONE, 0 /* id: send to */, Menu.NONE /* order */, R.string.menu_send_to);
				}
				menu.add(Menu.NONE, 1 /* id: details */, Menu.NONE /* order */, R.string.menu_details);
				break;

			case 1:
				// folder
				menu.setHeaderTitle(item.getName());
				menu.add(Menu.NONE, 1 /* id: details */, Menu.NONE /* order */, R.string.menu_details);
				break;

			// Type 2 items get neither a header nor any entries.
			case 2:
				break;

			default:
				Log.e("SearchFragment", "onContextItemSelected: unknown item type");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.search_fragment, null);

		// The main view for filr search
		searchView = (FilrSearchView) view.findViewById(R.id.fileSearchView);
		// Both views get this fragment as their callbacks, so their folder and close events come
		// back through onEntryAction and onListClosed.
		searchView.setUp(getSherlockActivity(), FileSection.GLOBAL_SEARCH, this);

		// The search results view for navigation
		searchResultsView = (FilrSearchResultsView) view.findViewById(R.id.fileSearchResultsView);
		searchResultsView.setUp(getSherlockActivity(), FileSection.GLOBAL_SEARCH, this);

		// The inner list widgets are registered rather than the wrapper views, so
		// onCreateContextMenu receives a ListView.
		registerForContextMenu(searchView.resultsList);
		registerForContextMenu(searchResultsView.listView.getRefreshableView());

		// receiver for download task progress
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		return view;
	}

	/**
	 * Copies the file to a scratch location and offers it with ACTION_SEND through a chooser under
	 * request code 100. If no app can handle it, the scratch copy is deleted at once. A null copy
	 * is logged as a lack of external storage, and any exception is logged and not rethrown.
	 */
	protected void openFileExternally(FilrItem filrItem, File file) {
		try {
			scratchFile = FileManager.getInstance(getActivity()).copyToScratch(filrItem, file);
			if (scratchFile != null) {
				Uri data = Uri.fromFile(scratchFile);
				// The MIME type is derived from the item name, not from the file contents.
				String mimeType = FilrUtils.getMimeType(filrItem.getName());
				Bundle extras = new Bundle();
				extras.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(scratchFile)); // telling the
																						// target
																						// service
																						// which file
																						// to
																						// send.
				Intent intent = FilrUtils.createChooserIntent(getActivity(), data, mimeType, Intent.ACTION_SEND, extras);
				if (intent != null) {
					startActivityForResult(intent, 100);
				} else {
					// no intent available
					Toast.makeText(getActivity(), getString(R.string.no_application_available), Toast.LENGTH_SHORT).show();
					if (scratchFile.delete() == true) {
						// successfully deleted scratch file;
					} else {
						Log.e("SearchFragment", "Failed to delete scratch file.");
					}
				}
			} else {
				Log.e("SearchFragment", "Failed to send file. No external storage.");
			}
		} catch (Exception e) {
			Log.e("SearchFragment", "Failed to send file", e);
		}
	}

	protected void showDownloadFailed() {
		Toast.makeText(getActivity(), R.string.failed_to_download_no_code, Toast.LENGTH_SHORT).show();
	}

	protected void setCurrentItem(FilrItem item) {
		currentItem = item;
		// Clearing refreshes both views so the hidden one keeps no stale highlight. Selecting
		// marks both views but redraws only the visible one.
		if (item == null) {
			// deselect
			searchView.setCurrentItem(item);
			searchView.notifyDataChanged();
			searchResultsView.setCurrentItem(item);
			searchResultsView.notifyDataChanged();
		} else {
			searchView.setCurrentItem(item);
			searchResultsView.setCurrentItem(item);
			if(activeViewIndex == 0){
				searchView.notifyDataChanged();
			} else if (activeViewIndex == 1){
				searchResultsView.notifyDataChanged();
			}
		}
	}

	protected void showItemOptions(final int position, final FilrItem item) {
		// is this a tablet?
		if (FilrMainActivity.isTablet(getActivity())) {
			// Captured so the dismiss listener can restore whatever was highlighted before the
			// popup opened, which may be nothing.
			final FilrItem previousItem = currentItem;  // may be null
			final FilrListView thisFilrListView = getActiveView();

			setCurrentItem(item);
			currentItemPosition = position;
			// Recorded so onSaveInstanceState saves an open popup and onResume can reopen it.
			detailsItem = item;

			itemPopup = new FileDetailsPopup(getActivity(), item, thisFilrListView);
			itemPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					detailsItem = null;
					setCurrentItem(previousItem);
				}
			});

			int firstVisibleItemPosition = thisFilrListView.getFirstVisiblePosition();
			// The popup is placed by the row's index among the visible rows; for example, position
			// 12 with first visible 8 gives offset 4.
			int offset = position - firstVisibleItemPosition;
			itemPopup.show(offset);
		} else {
			// On phones the details open in a separate activity, and no selection or details state
			// is recorded.
			Intent i = new Intent(getActivity(), FileDetailsActivity.class);
			i.putExtra("item", item);
			getActivity().startActivity(i);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		FilrListView view = getActiveView();
		view.setSelection(currentItemPosition);

		// A non-null detailsItem means a popup was open when state was saved; it is reopened on
		// this thread's Handler 500 ms later.
		if (detailsItem != null && getActiveView() != null) {
			// show details click on the list item
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showItemOptions(currentItemPosition, detailsItem);
				}
			}, 500);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every new view starts with the search view visible at index 0, before onActivityCreated
		// applies any saved state.
		onListClosed();
	}

}
