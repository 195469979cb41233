/*
 * Runs the main file-browsing screen, which hosts the file list, search, file view and comments
 * fragments, and also serves as a file picker when started with ACTION_PICK or ACTION_GET_CONTENT.
 * Static helpers open share screens, confirmation dialogs and folder choosers, and each dialog's
 * request code brings the user's answer back to onDialogPositive or onDialogNegative. In picker
 * mode the chosen items are fetched through FileManager, one download at a time, driven by local
 * DOWNLOAD_PROGRESS broadcasts. The finished files are then copied and returned to the caller as
 * FileProvider URIs. The broadcast manager, receiver, picker dialog and FileManager are static
 * fields: onResume must set localBroadcastManager before any receiver registration, and onPause
 * unregisters the receiver. Nested callbacks turn REST outcomes into alerts or toasts and, for
 * move and copy, update the local database.
 */
package com.novell.filr.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadState;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadType;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FilrAutoUploadService;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.NetworkMonitor;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.FilrUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FilrMainActivity extends BaseFilrActivity implements DialogResultListener, FragmentProvider {

	/**
	 * Records whether search or the file list was showing when unregisterStatusReceiver collapsed
	 * both panes, so the same one is shown again when they are expanded. It is saved and restored
	 * with the instance state.
	 */
	private boolean globalSearchOn = false;
	/**
	 * True when the width in dp is at least 600. onCreate sets it and picks the layout from the
	 * same test.
	 */
	public boolean multiPane;
	/**
	 * onResume sets this to true only when an ACTION_PICK or ACTION_GET_CONTENT intent arrives
	 * while the picker preference is already on, and clears it for any other action.
	 */
	private boolean pickerMode = false;
	/**
	 * Holds the picker dialog for request 1012, which chooseDestination creates. It is static so
	 * that the download receiver and onSaveInstanceState can reach it.
	 */
	private static FilePickerDialog browseDialog;
	/**
	 * Holds the most recent picker dialog shown, for either request 1012 or request 25.
	 */
	private static FilePickerDialog lastBrowseDialog;
	/**
	 * Restored from "comments_showing". When it is false, onCreate hides the comments fragment.
	 */
	private boolean commentsShowing;
	/**
	 * Holds the picker dialog's saved state. onCreate reads it only when the picker preference is
	 * on.
	 */
	private Bundle filePickerState;
	/**
	 * Static, and assigned in onResume. registerDownloadReceiver and unregisterDownloadReceiver
	 * both dereference it, so neither may run before the first onResume.
	 */
	private static LocalBroadcastManager localBroadcastManager;
	/**
	 * handleBrowseSelection replaces this on every picker confirmation. registerDownloadReceiver
	 * unregisters it before registering it again, so repeated calls leave a single registration.
	 */
	private static BroadcastReceiver downloadReceiver;
	/**
	 * Shared FileManager instance. handleBrowseSelection fills it, and finishMultiDownload fills
	 * it again if it is null. finishWithFile uses it without checking for null.
	 */
	public static FileManager fileDownloader;
	/**
	 * Index in pendingDownloads of the next item to fetch, which also equals the number of pending
	 * items already fetched. Multi-select is complete once it reaches pendingDownloads.size().
	 */
	private int downloadIndex;
	/**
	 * Holds the selected items that were not in the cache when the selection was made.
	 */
	private List<FilrItem> pendingDownloads;
	/**
	 * Refers to the same list object as FilePickerDialog.selectedItems, with no copy. Clearing it,
	 * as the status-3 broadcast does, also clears the dialog's selection.
	 */
	private List<FilrItem> selectedItems;
	/**
	 * Files are added in arrival order: cached files first, then each download as it finishes. The
	 * order can therefore differ from selectedItems, and only the count is compared against it.
	 */
	private List<File> downloadedFiles;

	private Fragment findFragment(int id) {
		return getSupportFragmentManager().findFragmentById(id);
	}

	/**
	 * Converts the width from pixels to dp and truncates it. For example, 1080 px at density 3.0
	 * gives 360 dp and returns false, while 1200 px at density 2.0 gives 600 dp and returns true.
	 */
	public static boolean isTablet(Context ctx) {
		return ((int) (ctx.getResources().getDisplayMetrics().widthPixels / ctx
				.getResources().getDisplayMetrics().density)) >= 600;
	}

	/**
	 * Returns true only when the fragment exists, was inflated from the layout XML, and is
	 * currently visible.
	 */
	private static boolean isFileViewVisible(FileViewFragment fileViewFragment) {
		if (fileViewFragment != null && fileViewFragment.isInLayout()
				&& fileViewFragment.isVisible())
			return true;
		return false;
	}

	/**
	 * createTempFile adds digits between the prefix and ".jpg", so names do not collide. The path
	 * is stored on the activity for the camera result handler. The cast requires a
	 * BaseFilrActivity.
	 */
	private static File createImageFile(Context activity) throws IOException {
		// The timestamp has one-second resolution, so two captures in the same second get the same
		// prefix, and createTempFile's digits tell them apart.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "Camera_Upload" + timeStamp + "_";
		// getExternalFilesDir returns null when external storage is not available, and
		// createTempFile then falls back to the system temporary directory.
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
				);

		String currentImagePath = image.getAbsolutePath();
		((BaseFilrActivity) activity).setCameraFilename(currentImagePath);
		return image;
	}

	/**
	 * Smaller screens open the full-screen ShareActivity, and larger ones open
	 * ShareDialogActivity. The "share" extra is added only when a share is given, so the receiving
	 * screen must cope with it being absent.
	 */
	public static void shareItem(Activity activity, FilrItem item, Share share) {
		Intent intent;
		if (!FilrUtils.isScreenSizeAtLeast(activity, 600, 600)) {
			intent = new Intent(activity, ShareActivity.class);
		} else {
			intent = new Intent(activity, ShareDialogActivity.class);
		}
		intent.putExtra("item", item);
		if (share != null) {
			intent.putExtra("share", share);
		}

		// CLEAR_TOP means an existing instance of the target activity is brought forward, and the
		// activities stacked above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		activity.startActivity(intent);
	}

	public static void shareLink(FragmentActivity activity, FilrItem item) {
		Intent intent = new Intent(activity, ShareLinkActivity.class);
		intent.putExtra("item", item);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * A "yes" deletes every share stored locally for the item's entry id, making one REST call per
	 * share. Each call passes a null callback, so no success or failure is reported here. A "no"
	 * only dismisses the dialog.
	 */
	public static void showUnshareDialog(final Activity activity,
			final FilrItem item) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				activity);
		builder.setMessage(R.string.unshare_option);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<Share> shares = FilrDatabaseHelper
								.getSharesForEntry(activity, item.getEntryId());
						for (Share share : shares)
							FilrRestService.deleteShare(activity, share, null);
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * Passes request code 7 to startActivityForResult. Any exception thrown while building or
	 * starting the intent, such as ActivityNotFoundException when no app accepts it, is logged and
	 * shown as a short toast.
	 */
	public static void sendFile(Activity activity, FilrItem item, Share share) {

		try {
			activity.startActivityForResult(FilrUtils.createShareLinkIntent(
					activity, share.getDownloadLinkUrl(), item, share),
					7);
		} catch (Exception e) {
			Log.e("FilrMainActivity", "Failed to send file", e);
			Toast.makeText(activity,
					activity.getString(R.string.no_application_available),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks the server for an online-edit link. A non-null link opens SecureOnlineActivity with the
	 * "loollink" extra, and a null link shows the "disabled" dialog.
	 */
	public static void editOnline(final Context context, final FilrItem item) {

		FilrRestService.requestLoolLink(context, item, new ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				if (result != null) {
					Intent intent = new Intent(context,
							SecureOnlineActivity.class);
					intent.putExtra("loollink", result);
					context.startActivity(intent);
				} else {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
					builder.setTitle("Edit Online");
					builder.setMessage(R.string.secure_edit__disabled);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}
			}

			@Override
			public void onError(int statusCode, Throwable error) {
				// Error code -1 shows the "not supported" dialog and -2 shows the "disabled"
				// dialog. Any other code, including HTTP statuses, shows nothing to the user.
				if (statusCode == -1) {
					// error secure edit not supported
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
					builder.setTitle("Edit Online");
					builder.setMessage(R.string.secure_edit__notsupported);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
					
				} else if (statusCode == -2) {
					// error secure edit disabled
					
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
					builder.setTitle("Edit Online");
					builder.setMessage(R.string.secure_edit__disabled);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
					
				}
			}
		});
	}

	/**
	 * On phones this opens FileDetailsActivity with request code 5. On tablets the list fragment
	 * shows the item's menu at the given position, and nothing happens if that fragment is absent.
	 */
	public static void showFileDetails(FragmentActivity activity, int position,
			FilrItem item) {
		if (!isTablet(activity)) {
			Intent intent = new Intent(activity, FileDetailsActivity.class);
			intent.putExtra("item", item);
			activity.startActivityForResult(intent, 5);
		} else {
			FileListFragment fragment = (FileListFragment) activity
					.getSupportFragmentManager().findFragmentById(
							R.id.fileListFragment);
			if (fragment != null) {
				fragment.showItemMenu(position, item);
			}
		}
	}

	/**
	 * "Send To" from the item menu: the list fragment sends a local copy, or downloads the file
	 * first and sends it when the download finishes.
	 */
	public static void sendTo(Activity activity, FilrItem item) {
		sendFromList(activity, item, false);
	}

	/**
	 * "Print" from the item menu: like sendTo, but the file goes straight to iPrint.
	 */
	public static void printItem(Activity activity, FilrItem item) {
		sendFromList(activity, item, true);
	}

	/**
	 * The activity must be a FragmentActivity, because of the cast. An IOException from
	 * openOrDownload is only logged, and unlike copyItemInList no toast is shown.
	 */
	private static void sendFromList(Activity activity, FilrItem item, boolean toIPrint) {
		FileListFragment fragment = (FileListFragment) ((FragmentActivity) activity)
				.getSupportFragmentManager().findFragmentById(R.id.fileListFragment);
		if (fragment != null) {
			try {
				fragment.openOrDownload(item, toIPrint);
			} catch (IOException e) {
				Log.e("FilrMainActivity", "Failed to send file", e);
			}
		}
	}

	/**
	 * The selected row is highlighted in the sections this screen lists (its tabs and the global
	 * search); All and UNKNOWN have no list of their own.
	 */
	public static boolean isHighlightEnabled(FileSection section) {
		return section != null && section != FileSection.All && section != FileSection.UNKNOWN;
	}

	/**
	 * The dialog uses request code 4, so its confirmation reaches the delete branch of
	 * onDialogPositive. The tag lookup stops a second dialog from opening while one is showing. A
	 * dialog that is already being removed is replaced.
	 */
	public static void showDeleteDialog(FragmentActivity activity,
			FilrItem item) {
		int title = R.string.file_action_delete_title;
		String message = activity.getResources().getString(
				R.string.file_action_delete_confirm);
		if (item.isFolder()) {
			title = R.string.folder_action_delete_title;
			message = activity.getResources().getString(
					R.string.folder_action_delete_confirm);
		}

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		InputDialogFragment confirmDialog = (InputDialogFragment) fragmentManager
				.findFragmentByTag("fileDetailsDeleteDlgTag");
		// A dialog found under the tag but in the middle of removal does not count as showing, so
		// a new one is created.
		if (confirmDialog == null || confirmDialog.isRemoving()) {
			InputDialogFragment.newInstance(-1,
					4, -1, title,
					message, item, R.string.delete, R.string.cancel).show(
					fragmentManager,
					"fileDetailsDeleteDlgTag");
		}
	}

	/**
	 * Request code 5 sends the confirmation to the rename branch of onDialogPositive. Folders get
	 * their own title, and the same tag guard as the delete dialog prevents duplicates.
	 */
	public static void showRenameDialog(FragmentActivity activity,
			final FilrItem item) {
		int title = R.string.file_action_rename_title;
		if (item.isFolder()) {
			title = R.string.folder_action_rename_title;
		}

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		InputDialogFragment renameDialog = (InputDialogFragment) fragmentManager
				.findFragmentByTag("fileDetailsRenameDlgTag");
		if (renameDialog == null || renameDialog.isRemoving()) {
			InputDialogFragment.newInstance(-1,
					5, -1, title,
					item, R.string.rename, R.string.cancel).show(
					fragmentManager,
					"fileDetailsRenameDlgTag");
		}
	}

	/**
	 * Request code 8 sends the confirmation to the new-folder branch of onDialogPositive. There,
	 * the item becomes the parent and the dialog's text becomes the folder name.
	 */
	public static void showNewFolderDialog(FragmentActivity activity,
			final FilrItem item) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		InputDialogFragment newFolderDialog = (InputDialogFragment) fragmentManager
				.findFragmentByTag("fileNewFolderDlgTag");
		if (newFolderDialog == null || newFolderDialog.isRemoving()) {
			InputDialogFragment.newInstance(-1,
					8, -1,
					R.string.file_action_newFolder_title, item, R.string.ok,
					R.string.cancel).show(fragmentManager,
					"fileNewFolderDlgTag");
		}
	}

	/**
	 * Both the search and list fragments must exist in the current layout, because their hidden
	 * state is read without a null check.
	 */
	public static void toggleSearch(FragmentActivity activity, boolean show) {
		FragmentManager fm = activity.getSupportFragmentManager();
		boolean hidden = false;
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

		SearchFragment searchFragment = (SearchFragment) fm
				.findFragmentById(R.id.searchFragment);
		FileListFragment fileListFragment = (FileListFragment) fm
				.findFragmentById(R.id.fileListFragment);
		// Showing search goes on the back stack, so Back, or a later call with show false, pops
		// that entry and brings the list back. On that path the committed transaction is empty.
		if (searchFragment.isHidden() && show) {
			ft.hide(fileListFragment);
			ft.show(searchFragment);
			ft.addToBackStack(null);
			hidden = true;
		} else {
			fm.popBackStack();
		}
		ft.commit();

		// clearSearch runs after commit(). commit() only schedules the transaction, so the search
		// fragment may not be visible yet at this point.
		if (hidden) {
			searchFragment.clearSearch();
		}
	}

	/**
	 * Handles confirmation of the request-1012 picker. A cached file is returned at once, and
	 * anything else is downloaded, with each DOWNLOAD_PROGRESS broadcast moving the flow on.
	 */
	private void handleBrowseSelection(SherlockDialogFragment dialog,
			int requestCode) {

		final FilrItem item = ((FilePickerDialog) dialog).getCurrentSelection();
		FilrAppState session = FilrAppState.getInstance();
		session.getConfig();

		// These are one-element arrays so that the anonymous receiver can store a result. Captured
		// locals must be effectively final, but an array element can still be assigned.
		final File[] downloadedFile = new File[1];
		downloadedFile[0] = null;
		File[] cachedFile = new File[1];
		cachedFile[0] = null;
		// Sets the static current item, which FileViewFragment's progress display reads, before
		// any download starts.
		FileViewFragment.currentItem = item;

		long maxSize = FilrPreferences.getMaxCacheSize(FilrMainActivity.this);
		// The preference is multiplied by 1024 × 1024 = 1,048,576. A setting of 100 gives
		// 104,857,600.
		long divby = 1024 * 1024;
		final long maxCacheSize = maxSize * divby;
		final FilePickerDialog dialogF = (FilePickerDialog) dialog;
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts that arrive while the activity is finishing, or that carry no action,
				// are ignored.
				if (!isFinishing()) {
					String action = intent.getAction();
					if (action == null) {
						return;
					}
					if (action.equals("com.novell.filr.android.DOWNLOAD_PROGRESS")) {

						FilrItem downloadItem = intent
								.getParcelableExtra("filr_item");
						int status = intent.getIntExtra("status", -1);
						switch (status) {
						// Status 0 carries the fetched file in the "file" extra. In single-select
						// mode the pick ends right away. In multi-select mode the file is
						// collected and the chain moves to the next item.
						case 0:
							try {
								downloadedFile[0] = (File) intent
										.getSerializableExtra("file");
								if (!dialogF.multiSelect) {
									finishWithFile(item, downloadedFile[0]);
								} else {
									// A null file is not counted and the index does not move, so
									// finishMultiDownload asks for the same item again.
									if (downloadedFile[0] != null) {
										downloadedFiles.add(downloadedFile[0]);
										downloadIndex++;
									} else
										Toast.makeText(context, "UnKnown Error", Toast.LENGTH_SHORT).show();
									finishMultiDownload();
								}
							} catch (IOException e) {
								e.printStackTrace();
								onDialogNegative(browseDialog, requestCode);
							}
							break;
						// Status 3 resets the multi-selection. It empties the shared selection
						// list and puts the picker's title and list back into selection mode, if
						// the dialog's view still exists.
						case 3:
							selectedItems.clear();
							if ((browseDialog != null) && (browseDialog.titleView != null)){
								browseDialog.titleView.setText("Select item(s)");
								browseDialog.myFilesList.setSelectionMode(true);
							}
							break;
						default:
							break;
						}
					}

				}
			}
		};

		// If the FileManager cannot be obtained, picker mode is switched off and the pick is
		// cancelled, so the caller receives RESULT_CANCELED.
		try {
			fileDownloader = FileManager.getInstance(this);

		} catch (IOException e) {
			e.printStackTrace();
			FilrPreferences.setFilePickerEnabled(getApplicationContext(), false);
			onDialogNegative(dialog, requestCode);
			return;
		}
		if (!dialogF.multiSelect) {
			// A null result is treated as a download still in progress. Progress is shown, and the
			// receiver waits for its status broadcast.
			cachedFile[0] = fileDownloader.getFile2(item, false);

			if (cachedFile[0] == null) {
				FileViewFragment.currentItem = item;

				FileViewFragment.showDownloadProgress(FilrMainActivity.this);
				registerDownloadReceiver();

			} else {
				try {
					finishWithFile(item, cachedFile[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			selectedItems = FilePickerDialog.selectedItems;
			this.downloadedFiles = new ArrayList<File>();
			pendingDownloads = new ArrayList<FilrItem>();
			
			// An empty selection cancels the pick instead of returning an empty result.
			if (selectedItems.size() == 0){
				onDialogNegative(dialog, requestCode);
				return;
			}
			
			registerDownloadReceiver();
			// Splits the selection into files already in the cache and items that still have to be
			// downloaded. The downloads then run one at a time (finishMultiDownload), so none is
			// started here.
			for (Iterator<FilrItem> iterator = selectedItems.iterator(); iterator
					.hasNext();) {
				FilrItem filrItem = iterator.next();
				
				File file = fileDownloader.getCachedFile(filrItem, false);
				
				Log.d("docpikr","trying to find "+filrItem.getName());
				if (file != null) {
					downloadedFiles.add(file);
				} else {
					pendingDownloads.add(filrItem);
				}
			}
			// The pending items are fetched in list order, starting at index 0.
			downloadIndex = 0;

			// When every selected file was already cached, the result is built right away with no
			// download.
			if (pendingDownloads.size() == 0) {
				finishMultiDownload();
			} else {
				// Starts the first pending item. Registering the receiver again is harmless,
				// because registration always unregisters first.
				fileDownloader.getFile2(pendingDownloads.get(downloadIndex), false);
				registerDownloadReceiver();

				FileViewFragment.currentItem = pendingDownloads
						.get(downloadIndex);
				FileViewFragment.showDownloadProgress(this);
			}
		}

	}

	/**
	 * Opens a picker for request code 15 and disables the item itself as a destination. The
	 * positive branch for 15 reads the item back from the dialog's arguments under "item".
	 */
	public static void copyItem(FragmentActivity activity, FilrItem item) {
		FilePickerDialog dialog = FilePickerDialog.newInstance(activity,
				15, item,
				R.string.copy_to, R.string.file_action_copy, false, false);
		dialog.setDisabledItem(item);
		dialog.show(activity.getSupportFragmentManager(),
				"browseDialogTag");
	}

	/**
	 * Goes the same way as sendTo, calling openOrDownload with false. Here a failure shows a
	 * toast.
	 */
	public static void copyItemInList(FragmentActivity activity, FilrItem item) {
		FileListFragment fragment = (FileListFragment) activity
				.getSupportFragmentManager().findFragmentById(
						R.id.fileListFragment);
		if (fragment != null) {
			try {
				fragment.openOrDownload(item, false);
			} catch (IOException e) {
				Toast.makeText(activity, R.string.failed_to_send_file,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same as copyItem, except that request code 14 sends the confirmation to the move branch.
	 */
	public static void moveItem(FragmentActivity activity, FilrItem item) {
		FilePickerDialog dialog = FilePickerDialog.newInstance(activity,
				14, item,
				R.string.move_to, R.string.file_action_move, false, false);
		dialog.setDisabledItem(item);
		dialog.show(activity.getSupportFragmentManager(),
				"browseDialogTag");
	}

	/**
	 * Goes the same way as printItem, calling openOrDownload with true. A failure shows a toast.
	 */
	public static void moveItemInList(FragmentActivity activity, FilrItem item) {
		FileListFragment fragment = (FileListFragment) activity
				.getSupportFragmentManager().findFragmentById(
						R.id.fileListFragment);
		if (fragment != null) {
			try {
				fragment.openOrDownload(item, true);
			} catch (IOException e) {
				Toast.makeText(activity, R.string.failed_to_send_file,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Request code 101 tells the storage-only request apart from the three-permission request sent
	 * with code 1.
	 */
	private static int permissionRequestCode = 101;
	/**
	 * Returns true when storage write access is granted or the device runs below Android M.
	 * Otherwise it starts the request and returns false at once. The outcome arrives in
	 * onRequestPermissionsResult with code 101.
	 */
	public boolean checkStoragePermission() {
		boolean res = false;

		boolean isMarshmallow = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		if (isMarshmallow) {
			boolean missingStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			if ((isMarshmallow && missingStorage)) {
				requestPermissions(permissions, permissionRequestCode);
				return res;
			}
		}

		return true;

	}

	/**
	 * Each flag is true when that permission is NOT granted. If any flag is true, all three
	 * permissions are requested together with code 1, and that reply takes the non-101 branch.
	 */
	public void requestStoragePermissions() {
		boolean isMarshmallow = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		if (isMarshmallow) {

			boolean hasStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

			boolean hasCamera = checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;

			boolean hasNetwork = checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED;

			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_NETWORK_STATE };
			if ((isMarshmallow && (hasStorage || hasCamera || hasNetwork))) {
				requestPermissions(permissions, 1);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Once storage is granted, the file view's download is started again. This relies on a
		// file view fragment being present in the layout.
		if (requestCode == permissionRequestCode) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				FileViewFragment fv = (FileViewFragment) getSupportFragmentManager().findFragmentById(R.id.fileViewFragment);
				fv.onDownloadClicked();
			}
		} else {
			// A missing storage or camera permission shows a toast. If the activity was opened to
			// set up auto upload, that switch is also turned off and the screen is left.
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				Intent intent = getIntent();
				if (intent.getBooleanExtra("AutoUpload", false)) {
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editPrefs = preferences.edit();
					editPrefs.putBoolean("auto_upload_switch", false);
					editPrefs.apply();
					onBackPressed();
				}
				Toast.makeText(this, R.string.camera_permission_error, Toast.LENGTH_SHORT).show();
			}

			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Opens search when the SHOW_SEARCH extra is set, and opens the picker at the My Files root
	 * when picker mode is on. launchCameraUpload runs whether or not there is an intent.
	 */
	private void handleLaunchIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			boolean showSearch = intent.getBooleanExtra("SHOW_SEARCH",
					false);

			if (showSearch) {
				toggleSearch(FilrMainActivity.this, true);
			}
			if (FilrPreferences.isFilePickerEnabled(getApplicationContext())) {
				FilrAppState session = FilrAppState.getInstance();

				chooseDestination(this, session.getConfig().getMyFilesEntry());
			}
		}
		launchCameraUpload();
	}

	/**
	 * Fetches the pending items one at a time. For example, with three selected, one cached and
	 * two pending: index 0 gets null and waits, then a status-0 broadcast adds that file, moves to
	 * index 1 and calls back in. Index 1 waits the same way. At index 2, which equals the size of
	 * 2, the result is built.
	 */
	private void finishMultiDownload() {
		if (pendingDownloads.size() > downloadIndex) {
			
			// The static FileManager may still be null here. If it cannot be obtained, the chain
			// stops silently and the activity stays open.
			if (fileDownloader == null){
				try {
					fileDownloader = FileManager.getInstance(this);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			FilrItem item = pendingDownloads.get(downloadIndex);
			Log.d("docpikr","File Downloading :"+item.getName());
			registerDownloadReceiver();
			File downloadedFile = fileDownloader.getFile2(item, false);
			// A file that is already available is counted, and the method calls itself straight
			// away for the next index.
			if (downloadedFile != null) {
				downloadIndex++;
				downloadedFiles.add(downloadedFile);
				finishMultiDownload();
			} else {
				FileViewFragment.currentItem = item;
				FileViewFragment.showDownloadProgress(this);
			}
		} else if (downloadIndex >= pendingDownloads.size()) {

			// finish() only schedules the close, so execution continues into the result-building
			// code below even after finishWithFile.
			if (selectedItems.size() == 1) {
				try {
					finishWithFile(selectedItems.get(0), downloadedFiles.get(0));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			List<Uri> uriList = new ArrayList<Uri>();

			// The result is built only when every selected item produced a file. If the counts
			// differ, no result is set and the activity stays open.
			if (downloadedFiles.size() == selectedItems.size()) {
				for (int i = 0; i < selectedItems.size(); i++) {
					try {
						FilrItem filrItem = selectedItems.get(i);
						File file = fileDownloader.getCachedFile(
								selectedItems.get(i), true);
						// A file missing from the cache at copy time clears the collected files
						// and counters, queues every selected item again and re-enters this method.
						if (file == null) {
							FileViewFragment.currentItem = filrItem;
							downloadedFiles = new ArrayList<File>();
							pendingDownloads = new ArrayList<FilrItem>(selectedItems);
							downloadIndex = 0;
							finishMultiDownload();
							return;
						}

						File resultFile = null;
						
						if (filrItem != null && file != null) {
							Log.d("docpikr","File : "+file.getName());
							resultFile = fileDownloader.copyToScratch(filrItem, file);
						}
						Uri resulturi = null;
						if (resultFile != null) {
							// The authority must match the FileProvider declared for the app, or
							// getUriForFile throws IllegalArgumentException.
							resulturi = FileProvider.getUriForFile(
									getApplicationContext(),
									"com.novell.filr.android.fileprovider",
									resultFile);
						} else {
							// A failed copy cancels the pick, but the loop still goes on to the
							// remaining items.
							Toast.makeText(this, R.string.download_failed_title, Toast.LENGTH_SHORT).show();
							onDialogNegative(browseDialog, 1012);
						}
						if (resulturi != null) {
						    
							uriList.add(resulturi);
						}
						else
							Log.d("docpikr","resulturi null");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// If no URI was produced, the pick is cancelled instead of returning an empty
				// result.
				if (uriList.isEmpty()) {
					onDialogNegative(browseDialog, 1012);
					return;
				}

				Intent image_data = new Intent();
				image_data.setType("*/*");
				// The result set below replaces finishWithFile's, so a single selection keeps its
				// data URI here.
				if (uriList.size() == 1) {
					image_data.setDataAndType(uriList.get(0), "*/*");
				}
				// Callers that accept multiple items read them from the ClipData. The first URI
				// starts the clip, and the remaining URIs are appended in selection order.
				ClipDescription description = new ClipDescription(
						null, new String[] { "text/plain" });

				
				ClipData.Item item = new ClipData.Item(uriList.get(0));
			    ClipData clipData = new ClipData(description,item);
			    
				for (int i = 1; i < uriList.size(); i++) {
				    
					
					ClipData.Item newItem = new ClipData.Item(uriList.get(i));
					clipData.addItem(newItem);
				}
				image_data.setClipData(clipData);
				// The read grant covers the data URI and every URI in the ClipData, so the caller
				// can open the files.
				image_data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				setResult(Activity.RESULT_OK, image_data);

				// Picker mode and the multi-select state are reset before finishing, so a later
				// launch starts clean.
				FilrPreferences.setFilePickerEnabled(getApplicationContext(), false);
				downloadIndex = 0;
				downloadedFiles = new ArrayList<File>();
				selectedItems = new ArrayList<FilrItem>();
				finish();
			}

		}
	}

	/**
	 * Routes each confirmation by its request code: 1012 for the picker, 25 for the auto-upload
	 * folder, 4 for delete, 5 for rename, 8 for new folder, 14 for move and 15 for copy.
	 */
	@Override
	public void onDialogPositive(SherlockDialogFragment dialog, int requestCode) {
		if (1012 == requestCode) {
			handleBrowseSelection(dialog, requestCode);
		} else if (25 == requestCode) {
		    // Permissions are requested before the chosen folder's entry id is stored as
		    // "AutoUploadDirectory". commit() writes synchronously, so the id is saved before the
		    // screen is left.
		    requestStoragePermissions();
			FilePickerDialog filePickerDialog = (FilePickerDialog)dialog;
			FilrItem selectedItem = filePickerDialog.getCurrentSelection();
			SharedPreferences sharePrefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editPrefs = sharePrefs.edit();
			editPrefs.putLong("AutoUploadDirectory", selectedItem.getEntryId());
			editPrefs.commit();
			editPrefs.apply();
			
			onBackPressed();
		} else if (requestCode == 4) {
			FilrItem selectedItem = ((InputDialogFragment) dialog)
					.getFileItem();
			// Deletion goes ahead only when the list fragment exists. Its item popup is closed
			// first.
			FileListFragment fileListFragment = (FileListFragment) findFragment(R.id.fileListFragment);
			if (fileListFragment != null) {
				fileListFragment.dismissItemPopup();
				FilrRestService.deleteFile(this, selectedItem,
						new DeleteFileCallback(getFragment(), selectedItem));
			}
		} else if (requestCode == 5) {
			FilrItem selectedItem = ((InputDialogFragment) dialog)
					.getFileItem();
			FilrRestService.renameItem(this, selectedItem, new RenameFileCallback(
					getFragment(), selectedItem));
		} else if (requestCode == 8) {
			InputDialogFragment inputDialog = (InputDialogFragment) dialog;
			FilrItem selectedItem = inputDialog.getFileItem();
			String textInput = inputDialog.getInputText();
			FilrRestService.createFolder(this, selectedItem, textInput,
					new NewFolderCallback(getFragment()));
		} else if (14 == requestCode) {
			Log.i("FilrMainActivity", "onPositiveClick of dialog: "
					+ requestCode);
			FilePickerDialog filePickerDialog = (FilePickerDialog) dialog;
			Bundle args = filePickerDialog.getArguments();

			FilrItem originalItem = (FilrItem) args.get("item");

			// Folders and files go through different REST calls. The picker closes as soon as the
			// request is sent, before the result is known.
			if (originalItem.isFolder()) {
				FilrRestService.moveItem2(this, originalItem,
						filePickerDialog.getCurrentSelection(),
						new MoveFolderCallback(getFragment()));
			} else {
				FilrRestService.moveItem(this, originalItem,
						filePickerDialog.getCurrentSelection(),
						new MoveFileCallback(getFragment()));
			}
			filePickerDialog.dismiss();
		} else if (15 == requestCode) {
			Log.i("FilrMainActivity", "onPositiveClick of dialog: "
					+ requestCode);
			FilePickerDialog filePickerDialog = (FilePickerDialog) dialog;
			Bundle args = filePickerDialog.getArguments();
			FilrItem originalItem = (FilrItem) args.get("item");
			
			// As with move, folders and files use separate calls, and the picker closes right
			// after the request is sent.
			if (originalItem.isFolder()) {
				FilrRestService.moveItem3(this, originalItem,
						filePickerDialog.getCurrentSelection(),
						new CopyFolderCallback(getFragment()));
			}else{
				FilrRestService.copyItem(this, originalItem,
						filePickerDialog.getCurrentSelection(),
						new CopyFileCallback(getFragment()));
			}
			filePickerDialog.dismiss();
		}
	}

	/**
	 * Called from onPause. This relies on onResume having set localBroadcastManager, which always
	 * happens first in the activity lifecycle.
	 */
	private void unregisterDownloadReceiver() {
		localBroadcastManager.unregisterReceiver(downloadReceiver);
	}

	/**
	 * Used after a successful file move. It reads the folder row with the moved item's entry id
	 * and does nothing if that row is NOT_DOWNLOADED. Otherwise it saves it as DOWNLOADED, with
	 * last argument 0 when the row's own parent is not DOWNLOADED and 1 when it is.
	 */
	public void recordDownloadInDb(FragmentActivity activity, Bundle downloadData) {
		FilrItem downloadItem = downloadData.getParcelable("filr_item");

		FilrItem parent = FilrDatabaseHelper.findFolderByEntryId(activity,
				Long.valueOf(downloadItem.getEntryId()).longValue());

		DownloadState fState = FilrDatabaseHelper.getDownloadState(activity,
				parent);
		if (fState == DownloadState.NOT_DOWNLOADED) {

		} else {
			if (FilrDatabaseHelper.isParentDownload(activity, parent)) {

			} 

			DownloadState downState = FilrDatabaseHelper.getDownloadState(
					activity,
					FilrDatabaseHelper.getParentEntry(activity, parent));

			if (downState != DownloadState.DOWNLOADED) {
				downloadItem.setParentFolderId(0L);
				FilrDatabaseHelper.saveFile(activity, parent, null, null);

				FilrDatabaseHelper.saveDownload(activity, parent,
						null, new Date(), DownloadType.DOWNLOAD,
						DownloadState.DOWNLOADED, 0);
			} else if ((downState == DownloadState.DOWNLOADED)) {
				FilrDatabaseHelper.saveFile(activity, parent, null, null);
				FilrDatabaseHelper.saveDownload(activity, parent, null,
						new Date(), DownloadType.DOWNLOAD,
						DownloadState.DOWNLOADED, 1);
			}
		}

	}

	/**
	 * Used after a successful folder move, and works like recordDownloadInDb but on the moved
	 * folder itself. When its parent is NOT_DOWNLOADED, the folder is saved as DOWNLOADED with
	 * last argument 0, and otherwise with 1.
	 */
	public void recordDownload(Activity activity, Bundle downloadData) {

		FilrItem downloadItem = downloadData.getParcelable("filr_item");

		DownloadState fState = FilrDatabaseHelper.getDownloadState(activity,
				downloadItem);
		if (fState == DownloadState.NOT_DOWNLOADED) {

		} else {
			if (FilrDatabaseHelper.isParentDownload(activity, downloadItem)) {

			} 

			DownloadState downState = FilrDatabaseHelper
					.getDownloadState(activity,
							FilrDatabaseHelper.getParentEntry(activity,
									downloadItem));

			if (downState == DownloadState.NOT_DOWNLOADED) {
				FilrDatabaseHelper.saveFolder(activity, downloadItem);
				FilrDatabaseHelper
						.saveFolderDownloadState(activity, downloadItem,
								DownloadState.DOWNLOADED, 0);
			} else if ((downState != DownloadState.NOT_DOWNLOADED)) {
				FilrDatabaseHelper.saveFolder(activity, downloadItem);
				FilrDatabaseHelper
						.saveFolderDownloadState(activity, downloadItem,
								DownloadState.DOWNLOADED, 1);
			}
		}

	}

	/**
	 * Used by both copy callbacks. For a file, the lookup switches to the folder row that has the
	 * same entry id. Nothing is written unless that item's parent is DOWNLOADED.
	 */
	public void markDownloadFailed(FragmentActivity activity,
			Bundle downloadData) {

		FilrItem downloadItem = downloadData.getParcelable("filr_item");
		Long entryId = downloadItem.getEntryId();

		if (!downloadItem.isFolder()) {
			downloadItem = FilrDatabaseHelper.findFolderByEntryId(activity, entryId.longValue());
		}

		FilrItem copiedItem = FilrDatabaseHelper.getParentEntry(activity,
				downloadItem);

		DownloadState downState = FilrDatabaseHelper.getDownloadState(activity,
				copiedItem);

		if (downState == DownloadState.DOWNLOADED) {

			if (!downloadItem.isFolder()) {
				FilrDatabaseHelper.saveFile(activity, downloadItem, null, null);
			}

			FilrDatabaseHelper.saveDownload(activity, downloadItem,
					null, new Date(), DownloadType.DOWNLOAD,
					DownloadState.FAILURE, 1);

			boolean isParent = FilrDatabaseHelper.isParentDownload(activity,
					copiedItem);
			// Walks upward through the parents and marks each one FAILURE with 1 while
			// isParentDownload holds. The first parent where it fails is marked FAILURE with 0.
			// For example, with the item in A, A in B, isParentDownload(A) true and
			// isParentDownload(B) false, A is marked with 1 and B with 0.
			while (isParent == true) {
				FilrDatabaseHelper.saveFolderDownloadState(activity,
						copiedItem, DownloadState.FAILURE, 1);
				copiedItem = FilrDatabaseHelper.getParentEntry(activity,
						copiedItem);
				isParent = FilrDatabaseHelper.isParentDownload(activity,
						copiedItem);
			}

			if (isParent == false) {
				FilrDatabaseHelper.saveFolderDownloadState(activity,
						copiedItem, DownloadState.FAILURE, 0);
			}
		}
	}

	/**
	 * 1012 cancels the pick and returns RESULT_CANCELED. For 25, auto upload is switched off, and
	 * its job cancelled, when no folder is stored (-1) or the stored folder is no longer in the
	 * local database.
	 */
	@Override
	public void onDialogNegative(SherlockDialogFragment dialog, int requestCode) {
		if (1012 == requestCode) {
			FilrPreferences.setFilePickerEnabled(getApplicationContext(), false);
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}
		if (25 == requestCode) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			long directoryId = preferences.getLong("AutoUploadDirectory", -1);
			FilrItem entry = null;
			if (directoryId != -1) {
				entry = FilrDatabaseHelper.findEntryByVibeId(this,
						directoryId);
			}
			if (entry == null || directoryId == -1) {
				SharedPreferences.Editor editPrefs = preferences.edit();
				editPrefs
						.putBoolean("auto_upload_switch", false);
				editPrefs.apply();
				// The job that turning it on started is cancelled, as when it is switched off in
				// settings.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					FilrAutoUploadService.cancelScheduledJob(this);
					stopService(new Intent(this, FilrAutoUploadService.class));
				}
			}
			// This goes straight to the superclass's back handling and skips the list and search
			// checks in this class's onBackPressed.
			super.onBackPressed();
		}
	}

	/**
	 * Copies the file into scratch storage and returns it as a FileProvider URI with a read grant
	 * and RESULT_OK, then turns picker mode off and finishes. fileDownloader must already be set,
	 * and an IOException from the copy reaches the caller.
	 */
	public void finishWithFile(FilrItem originalItem, File downloadedFile)
			throws IOException {
		File file = fileDownloader.copyToScratch(originalItem, downloadedFile);

		Uri resulturi = FileProvider.getUriForFile(getApplicationContext(),
				"com.novell.filr.android.fileprovider", file);
		Intent image_data = new Intent();
		image_data.setData(resulturi);
		image_data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setResult(Activity.RESULT_OK, image_data);
		FilrPreferences.setFilePickerEnabled(getApplicationContext(), false);
		finish();
	}

	/**
	 * Static, and reads the static receiver and manager. handleBrowseSelection must have created
	 * the receiver, and onResume must have set the manager.
	 */
	private static void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.novell.filr.android.DOWNLOAD_PROGRESS");
		localBroadcastManager.unregisterReceiver(downloadReceiver);
		localBroadcastManager.registerReceiver(downloadReceiver, filter);
	}

	/**
	 * The list fragment must exist, because it is dereferenced without a check. Its buckets are
	 * cleared only while it is not hidden, and search results are refreshed whenever the search
	 * fragment exists.
	 */
	public void launchCameraUpload() {
		FragmentManager fm = getSupportFragmentManager();
		FileListFragment flf = (FileListFragment) fm
				.findFragmentById(R.id.fileListFragment);
		if (!flf.isHidden()) {
			flf.clearBuckets();
		}
		SearchFragment srf = (SearchFragment) fm
				.findFragmentById(R.id.searchFragment);
		if (srf != null) {
			srf.refreshSearch();
		}
	}

	/**
	 * Records whether the item is a folder when the callback is built, so the messages still fit
	 * after the item has changed or gone.
	 */
	public static class DeleteFileCallback extends
			TaskCallback<Long> {
		private boolean isFolder;

		public DeleteFileCallback(RetainedFragment host, FilrItem item) {
			super(host);
			this.isFolder = item.isFolder();
		}

		@Override
		public void onError(int statusCode, Throwable error) {
			Log.e("DeleteFileCallback", "Error deleting file: ", error);
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String errorMessage;
				// 401 starts a new login and shows no alert. 403 and 404 get fixed messages. Other
				// positive codes include the code in the message. Zero or negative codes report no
				// connection when offline, and otherwise show a generic message. Folders get their
				// own wording.
				switch (statusCode) {
				case 401: // unauthorized - login again
					FilrUtils.startLoginActivity(act);
					return;
				case 403: // forbidden
					errorMessage = act.getString(R.string.insufficient_rights);
					break;
				case 404: // not_found
					errorMessage = act.getString(R.string.file_not_found);
					break;
				default:
					// give more specific error if possible
					if (statusCode > 0) {
						errorMessage = act.getString(
								R.string.failed_to_delete_with_code,
								statusCode);
						if (isFolder) {
							errorMessage = act
									.getString(
											R.string.failed_to_delete_folder_with_code,
											statusCode);
						}
					} else {
						if (!NetworkMonitor.getInstance(act).isConnected()) {
							errorMessage = act
									.getString(R.string.error_no_connection);
						} else {
							errorMessage = act
									.getString(R.string.failed_to_delete_no_code);
							if (isFolder) {
								errorMessage = act
										.getString(R.string.failed_to_delete_folder_no_code);
							}
						}
					}
					break;
				}
				AlertDialogFragment alert = AlertDialogFragment.newInstance(
						-1,
						7, -1,
						R.string.delete_failed_title, errorMessage, R.string.ok,
						-1);
				// The alert is skipped while the activity is finishing. An IllegalStateException,
				// which is thrown when show() is called after the state has been saved, is
				// swallowed.
				if (!act.isFinishing()) {
					try {
						alert.show(act.getSupportFragmentManager(), "alert");
					} catch (IllegalStateException e) {

					}
				}
			}
		}

		@Override
		public void onResult(Long entryId) {
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				FileViewFragment fragment = (FileViewFragment) act
						.getSupportFragmentManager().findFragmentById(
								R.id.fileViewFragment);

				// In a layout with an inline file view, the view is closed when it shows the
				// deleted entry, or when its item no longer has a local row, which findFileRowId
				// reports as -1.
				if ((fragment != null) && fragment.isInLayout()) {
					FilrItem currentItem = fragment.getCurrentItem();	//Get the current item being viewed
					if(currentItem != null){
						if(currentItem.getEntryId() == entryId.longValue()){
							fragment.closeFile();
						}else{
							long id = FilrDatabaseHelper.findFileRowId(act, currentItem.getEntryId(), currentItem.getParentFolderId());
							if (id == -1){
								fragment.closeFile();
							}
						}
					}
				}

				String successMessage = act
						.getString(R.string.file_deletion_complete);
				if (isFolder) {
					successMessage = act
							.getString(R.string.folder_deletion_complete);
				}
				Toast.makeText(act, successMessage, Toast.LENGTH_SHORT).show();

				// When the delete started from FileDetailsActivity, that screen returns result
				// code 3 and closes.
				if (act instanceof FileDetailsActivity) {
					act.setResult(3);
					act.finish();
				}
			}
		}
	}

	/**
	 * Keeps the item so that the list row and the caller's "FILE_NAME" extra can be updated on
	 * success. The error cases match the delete callback, except that the alert is shown without a
	 * finishing check.
	 */
	public static class RenameFileCallback extends TaskCallback<Void> {
		private FilrItem item;
		private boolean isFolder;

		public RenameFileCallback(RetainedFragment host, FilrItem item) {
			super(host);
			this.item = item;
			this.isFolder = item.isFolder();
		}

		@Override
		public void onError(int statusCode, Throwable error) {
			Log.e("RenameFileCallback", "Error renaming file code: " + statusCode, error);
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String errorMessage;
				switch (statusCode) {
				case 401: // unauthorized - login again
					FilrUtils.startLoginActivity(act);
					return;
				case 403: // forbidden
					errorMessage = act.getString(R.string.insufficient_rights);
					break;
				case 404: // not_found
					errorMessage = act.getString(R.string.file_not_found);
					break;
				default:
					if (statusCode > 0) {
						errorMessage = act.getString(
								R.string.failed_to_rename_with_code, statusCode);
						if (isFolder) {
							errorMessage = act.getString(
									R.string.failed_to_rename__folder_with_code,
									statusCode);
						}
					} else {
						if (!NetworkMonitor.getInstance(act).isConnected()) {
							errorMessage = act
									.getString(R.string.error_no_connection);
						} else {
							errorMessage = act
									.getString(R.string.failed_to_rename_no_code);
							if (isFolder) {
								errorMessage = act
										.getString(R.string.failed_to_rename_folder_no_code);
							}
						}
					}
					break;
				}
				AlertDialogFragment.newInstance(
						-1,
						6, -1,
						R.string.rename_failed_title, errorMessage, R.string.ok,
						-1).show(act.getSupportFragmentManager(),
						"alert");
			}
		}

		@Override
		public void onResult(Void result) {
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String successMessage = act
						.getString(R.string.file_rename_complete);
				if (isFolder) {
					successMessage = act
							.getString(R.string.folder_rename_complete);
				}
				Toast.makeText(act, successMessage, Toast.LENGTH_SHORT).show();

				FileListFragment fileList = (FileListFragment) findFragment(
						act, R.id.fileListFragment);
				if (fileList != null) {
					fileList.updateCurrentItem(item);
				}
				// FileDetailsActivity gets result code 4 with the new name but stays open, so it
				// can go on showing the item.
				if (act instanceof FileDetailsActivity) {
					Intent data = new Intent();
					data.putExtra("FILE_NAME", item.getName());
					act.setResult(4, data);
				}
			}
		}

        /**
         * The class is static and cannot use the activity's own findFragment, so this version
         * takes the activity as a parameter.
         */
        private Fragment findFragment(FragmentActivity activity, int fragmentId) {
            return activity.getSupportFragmentManager().findFragmentById(fragmentId);
        }
	}

	public static class NewFolderCallback extends
			TaskCallback<Void> {
		public NewFolderCallback(RetainedFragment host) {
			super(host);
		}

		@Override
		public void onError(int statusCode, Throwable error) {
			Log.i("NewFolderCallback", "Error creating folder: ", error);
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String errMsg;
				// The error mapping is the same as for delete, plus 409, which is reported as an
				// existing file or folder with that name.
				switch (statusCode) {
				case 401: // We need to ask the user to log in again.
					FilrUtils.startLoginActivity(act);
					return;
				case 403:
					// The user does not have permission to create the folder.
					errMsg = act.getString(R.string.insufficient_rights);
					break;
				case 404:
					// The folder name path is not found.
					errMsg = act.getString(R.string.file_not_found);
					break;
				case 409:
					// A file or folder with the same name already exists.
					errMsg = act
							.getString(R.string.file_folder_already_exists);
					break;
				default:
					// give more specific error if possible
					if (statusCode > 0) {
						errMsg = act.getString(
								R.string.failed_to_create_with_code, statusCode);
					} else {
						if (!NetworkMonitor.getInstance(act).isConnected()) {
							errMsg = act
									.getString(R.string.error_no_connection);
						} else {
							errMsg = act
									.getString(R.string.failed_to_create_no_code);
						}
					}
					break;
				}
				AlertDialogFragment.newInstance(
						-1,
						9, -1,
						R.string.newFolder_failed_title, errMsg, R.string.ok,
						-1).show(act.getSupportFragmentManager(),
						"alert");
			}
		}

		@Override
		public void onResult(Void result) {
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String successMessage;

				successMessage = act
						.getString(R.string.file_creation_complete);

				Toast.makeText(act, successMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * An inner class, so that handleResult can call the activity's recordDownloadInDb. When the
	 * host fragment is detached, it falls back to the activity that created it. The result is cast
	 * to a Bundle.
	 */
	public class MoveFileCallback extends TaskCallback {
		public MoveFileCallback(RetainedFragment host) {
			super(host);
		}

		@Override
		public void onError(int statusCode, Throwable error) {
			String tag;
			tag = "MoveFileCallback";
			Log.i(tag, "Error moving file: ", error);
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String errorMessage;
				switch (statusCode) {
				case 401: // unauthorized - login again
					FilrUtils.startLoginActivity(act);
					return;
				case 403: // forbidden
					errorMessage = act.getString(R.string.insufficient_rights);
					break;
				case 404: // not_found
					errorMessage = act.getString(R.string.file_not_found);
					break;
				case 409:
					errorMessage = act
							.getString(R.string.file_folder_already_exists);
					break;
				default:
					// give more specific error if possible
					if (statusCode > 0) {
						errorMessage = act.getString(
								R.string.failed_to_move_with_code, statusCode);
					} else {
						if (!NetworkMonitor.getInstance(act).isConnected()) {
							errorMessage = act
									.getString(R.string.error_no_connection);
						} else {
							errorMessage = act
									.getString(R.string.failed_to_move_no_code);
						}
					}
					break;
				}
				android.support.v4.app.DialogFragment alert = AlertDialogFragment
						.newInstance(-1,
								17,
								-1, R.string.failed_move_title,
								errorMessage, R.string.ok, -1);
				alert.show(act.getSupportFragmentManager(), "alert");
			}
		}

		@Override
		public void onResult(Object result) {
			handleResult((Bundle) result);
		}

		public void handleResult(Bundle data) {
			FragmentActivity act = getHost().getActivity();

			// The database is updated even when no activity is attached. The toast is shown only
			// when the host fragment still has an activity.
			recordDownloadInDb(act != null ? act : FilrMainActivity.this, data);
			if (act != null) {

				Toast.makeText(act,
						act.getString(R.string.file_move_complete),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same as MoveFileCallback, but folder errors use folder wording and a successful result goes
	 * to recordDownload.
	 */
	public class MoveFolderCallback extends TaskCallback {
		public MoveFolderCallback(RetainedFragment host) {
			super(host);
		}

		@Override
		public void onError(int statusCode, Throwable error) {
			String tag;
			tag = "MoveFolderCallback";
			Log.d(tag, "Error moving folder: ", error);
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String errorMessage;
				switch (statusCode) {
				case 401: // unauthorized - login again
					FilrUtils.startLoginActivity(act);
					return;
				case 403: // forbidden
					errorMessage = act.getString(R.string.insufficient_rights);
					break;
				case 404: // not_found
					errorMessage = act.getString(R.string.folder_not_found);
					break;
				case 409:
					errorMessage = act
							.getString(R.string.file_folder_already_exists);
					break;
				default:
					if (statusCode > 0) {
						errorMessage = act.getString(
								R.string.failed_to_move_folder_with_code,
								statusCode);
					} else {
						if (!NetworkMonitor.getInstance(act).isConnected()) {
							errorMessage = act
									.getString(R.string.error_no_connection);
						} else {
							errorMessage = act
									.getString(R.string.failed_to_move_folder_no_code);
						}
					}
					break;
				}
				android.support.v4.app.DialogFragment alert = AlertDialogFragment
						.newInstance(-1,
								18,
								-1, R.string.failed_move_title,
								errorMessage, R.string.ok, -1);
				alert.show(act.getSupportFragmentManager(), "alert");

			}
		}

		@Override
		public void onResult(Object result) {
			handleResult((Bundle) result);
		}

		public void handleResult(Bundle data) {
			FragmentActivity act = getHost().getActivity();

			recordDownload(act != null ? act : FilrMainActivity.this, data);
			if (act != null) {

				Toast.makeText(act,
						act.getString(R.string.folder_move_complete),
						Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * Maps errors the same way as the move callbacks. A successful result is passed to
	 * markDownloadFailed before the completion toast.
	 */
	public class CopyFileCallback extends TaskCallback {
		public CopyFileCallback(RetainedFragment host) {
			super(host);
		}

		@Override
		public void onError(int statusCode, Throwable error) {
			String tag;
			tag = "CopyFileCallback";
			Log.d(tag, "Error copying file: ", error);
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String errorMessage;
				switch (statusCode) {
				case 401: // unauthorized - login again
					FilrUtils.startLoginActivity(act);
					return;
				case 403: // forbidden
					errorMessage = act.getString(R.string.insufficient_rights);
					break;
				case 404: // not_found
					errorMessage = act.getString(R.string.file_not_found);
					break;
				case 409:
					errorMessage = act.getString(R.string.file_folder_already_exists);
					break;
				default:
					if (statusCode > 0) {
						errorMessage = act.getString(
								R.string.failed_to_copy_with_code, statusCode);
					} else {
						if (!NetworkMonitor.getInstance(act).isConnected()) {
							errorMessage = act
									.getString(R.string.error_no_connection);
						} else {
							errorMessage = act
									.getString(R.string.failed_to_copy_no_code);
						}
					}
					break;
				}
				android.support.v4.app.DialogFragment alert = AlertDialogFragment
						.newInstance(-1,
								19, -1,
								R.string.failed_copy_title, errorMessage,
								R.string.ok, -1);
				alert.show(act.getSupportFragmentManager(), "alert");
			}
		}

		@Override
		public void onResult(Object result) {
			handleResult((Bundle) result);
		}

		public void handleResult(Bundle data) {
			FragmentActivity act = getHost().getActivity();

			markDownloadFailed(act != null ? act : FilrMainActivity.this, data);
			if (act != null) {
				Toast.makeText(act,
						act.getString(R.string.file_copy_complete),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The copy counterpart of MoveFolderCallback. Success goes through markDownloadFailed, the
	 * same as CopyFileCallback.
	 */
	public class CopyFolderCallback extends TaskCallback {
		public CopyFolderCallback(RetainedFragment host) {
			super(host);
		}

		@Override
		public void onError(int statusCode, Throwable error) {
			String tag;
			tag = "CopyFolderCallback";
			Log.d(tag, "Error moving file: ", error);
			FragmentActivity act = getHost().getActivity();
			if (act != null) {
				String errorMessage;
				switch (statusCode) {
				case 401: // unauthorized - login again
					FilrUtils.startLoginActivity(act);
					return;
				case 403: // forbidden
					errorMessage = act.getString(R.string.insufficient_rights);
					break;
				case 404: // not_found
					errorMessage = act.getString(R.string.file_not_found);
					break;
				case 409:
					errorMessage = act
							.getString(R.string.file_folder_already_exists);
					break;
				default:
					if (statusCode > 0) {
						errorMessage = act.getString(
								R.string.failed_to_copy_folder_with_code,
								statusCode);
					} else {
						if (!NetworkMonitor.getInstance(act).isConnected()) {
							errorMessage = act
									.getString(R.string.error_no_connection);
						} else {
							errorMessage = act
									.getString(R.string.failed_to_copy_folder_no_code);
						}
					}
					break;
				}
				android.support.v4.app.DialogFragment alert = AlertDialogFragment
						.newInstance(-1,
								20,
								-1, R.string.failed_copy_title, errorMessage,
								R.string.ok, -1);
				alert.show(act.getSupportFragmentManager(), "alert");
			}
		}

		@Override
		public void onResult(Object result) {
			handleResult((Bundle) result);
		}

		public void handleResult(Bundle data) {
			FragmentActivity act = getHost().getActivity();

			markDownloadFailed(act != null ? act : FilrMainActivity.this, data);
			if (act != null) {
				Toast.makeText(act,
						act.getString(R.string.folder_copy_complete),
						Toast.LENGTH_SHORT).show();

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs before the layout is set, so a CopyFilrLink send copies its link even if the
		// screen goes no further.
		handleSendIntent();

		// This value is the screen width in dp, not the density. For example, 720 dp selects
		// main_wide with multiPane true, and 400 dp selects main_phone.
		int dpi = (int) (getResources().getDisplayMetrics().widthPixels / getResources()
				.getDisplayMetrics().density);

		if (dpi >= 800) {
			setContentView(R.layout.main_tablet);
			multiPane = true;
		} else if (dpi >= 600) {
			setContentView(R.layout.main_wide);
			multiPane = true;
		} else {
			setContentView(R.layout.main_phone);
			multiPane = false;
		}

		ActionBar actionBar = getSupportActionBar();

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_header_solid)));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_header_solid)));
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(BrandingUtil.getMainPageLogo(this));

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Search starts out hidden, and toggleSearch relies on that to show it the first time.
		SearchFragment searchFragment = (SearchFragment) findFragment(R.id.searchFragment);
		if (searchFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.hide(searchFragment);
			transaction.commit();
		}

		if (savedInstanceState != null) {
			commentsShowing = savedInstanceState.getBoolean("comments_showing");
		}

		if (!commentsShowing) {
			CommentsViewFragment commentsFragment = (CommentsViewFragment) getSupportFragmentManager()
					.findFragmentById(R.id.commentsViewFragment);
			if (commentsFragment != null) {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.hide(commentsFragment);
				transaction.commit();
			}
		}

		// Saved picker state is kept only while picker mode is still on.
		if (savedInstanceState != null
				&& FilrPreferences.isFilePickerEnabled(getApplicationContext())) {
			filePickerState = savedInstanceState.getBundle("filepickerstate");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Resets the multi-pick state and empties the static FilePickerDialog selection, so the next
	 * picker does not start with stale choices.
	 */
	@Override
	protected void onDestroy() {
		downloadIndex = 0;
		downloadedFiles = new ArrayList<File>();
		selectedItems = new ArrayList<FilrItem>();
		FilePickerDialog.selectedItems.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			handled = true;
			toggleSearch(FilrMainActivity.this, true);
			break;
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Home opens FilrHomePagerActivity with CLEAR_TOP and finishes this screen.
		case android.R.id.home: {
			handled = true;
			Intent launchHomePageActivity = new Intent(this,
					FilrHomePagerActivity.class);
			launchHomePageActivity
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(launchHomePageActivity);
			this.finish();
		}
			break;
		case R.id.search:
			handled = true;
			toggleSearch(FilrMainActivity.this, true);
			break;
		case R.id.settings:
			handled = true;
			startActivity(new Intent(this, FilrPreferences.class));
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Hide the soft keyboard when leaving the screen
		View focus = getCurrentFocus();
		// Hides the soft keyboard when a view has focus, so it does not stay on screen after
		// leaving.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}

		// Progress broadcasts are not received while paused. onResume does not register the
		// receiver again; only the download steps do.
		unregisterDownloadReceiver();
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// FileDetails v.s. Search
		if (savedInstanceState.getBoolean("file_view_closed", false)
				&& multiPane) {
			SearchFragment searchFrag = (SearchFragment) findFragment(R.id.searchFragment);
			FileViewFragment fileFrag = (FileViewFragment) findFragment(R.id.fileViewFragment);
			FileListFragment fileList = (FileListFragment) findFragment(R.id.fileListFragment);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.show(fileFrag);
			transaction.hide(searchFrag);
			transaction.hide(fileList);
			transaction.commit();
			fileFrag.setSlideIcon(false);

			globalSearchOn = savedInstanceState.getBoolean("global_search_on");
		} else if (savedInstanceState.getBoolean("search_visible", false)) {
			toggleSearch(FilrMainActivity.this, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This is set before anything else so that receiver registration, which can start from the
		// launch handling below, finds a manager.
		localBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());

		Intent intent = getIntent();
		if (intent.getAction() != null) {
			// A pick or get-content intent turns picker mode and multi-select on. pickerMode
			// becomes true only when the picker was already on. Any other non-null action turns
			// picker mode off, and an intent with no action leaves it unchanged.
			if (intent.getAction().equals(Intent.ACTION_PICK)
					|| intent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
				if (FilrPreferences.isFilePickerEnabled(getApplicationContext())) {
					pickerMode = true;
				}
				FilrPreferences.setFilePickerEnabled(getApplicationContext(), true);
				FilrPreferences.setFilePickerMultiSelect(getApplicationContext(), true);
			} else {
				pickerMode = false;
				FilrPreferences.setFilePickerEnabled(getApplicationContext(), false);
			}
		}

		FilrAppState session = FilrAppState.getInstance();

		// An unconfigured session goes to login. Otherwise the extras decide between the
		// auto-upload chooser, the permission request, and the normal launch handling, which runs
		// again on every resume.
		if (!session.isConfigured()) {
			FilrUtils.startLoginActivity(this);
		} else {
			if(getIntent().getBooleanExtra("AutoUpload", false)){
				chooseAutoUploadFolder(this, null);
			} else if (getIntent().getBooleanExtra("getpermissions", false)){
				requestStoragePermissions();
			} else {
				handleLaunchIntent();
			}
		}

	}
    
    /**
     * Request code 25 routes the answer to the auto-upload branches of onDialogPositive and
     * onDialogNegative. The last argument disables multi-select.
     */
    public static void chooseAutoUploadFolder(FragmentActivity activity, FilrItem item) {
		FilePickerDialog dialog = FilePickerDialog.newInstance(activity,
				25, item,
				R.string.choose_file, R.string.select, true, false);
		dialog.show(activity.getSupportFragmentManager(), "browseDialogTag");
		lastBrowseDialog = dialog;
    }

	/**
	 * Request code 1012 routes the answer to handleBrowseSelection or to the cancel path.
	 * Multi-select follows the stored preference, and the screen is locked to portrait while
	 * picking.
	 */
	public static void chooseDestination(FragmentActivity activity,
			FilrItem item) {

		browseDialog = FilePickerDialog
				.newInstance(activity,
						1012, item,
						R.string.choose_file, R.string.select, true, FilrPreferences
								.isFilePickerMultiSelect(activity));

		browseDialog.show(activity.getSupportFragmentManager(),
				"browseDialogTag");
		lastBrowseDialog = browseDialog;
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Remembers the target folder on the activity for the request-2 result handler. A null folder
	 * keeps the previously stored one. The chooser allows several openable files of any type.
	 */
	public static void chooseFilesFromDevice(FragmentActivity activity, FilrItem folder) {
		
		if(activity instanceof BaseFilrActivity){
			if (folder != null){
				((BaseFilrActivity) activity).setFolderItem(folder);
			}
		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.complete_action_using)),
				2);

	}

	/**
	 * If the image file cannot be created, the camera is never launched and nothing is reported.
	 * The result arrives with request code 10.
	 */
	public static void captureImage(FragmentActivity activity, FilrItem folder) {
		
		if(activity instanceof BaseFilrActivity){
			if (folder != null){
				((BaseFilrActivity) activity).setFolderItem(folder);
			}
		}
		Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Create the File where the photo should go
		File photoFile = null;
		try {
			photoFile = createImageFile(activity);
		} catch (IOException ex) {
			// Error occurred while creating the File
		}
		// Continue only if the File was successfully created
		if (photoFile != null) {

			// Lollipop and later receive a FileProvider content URI, and older versions receive a
			// plain file URI. The write grant lets the camera app write to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				 Uri resultUri = FileProvider.getUriForFile(activity,
							"com.novell.filr.android.fileprovider",
							photoFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						resultUri);
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
			}
			intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// Launch the camera app through the intent
			activity.startActivityForResult(intent,
					10);

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SearchFragment searchFragment = (SearchFragment) findFragment(R.id.searchFragment);
		if (searchFragment != null) {
			outState.putBoolean("search_visible", searchFragment.isVisible());
		}
		
		FileListFragment fileListFragment = (FileListFragment)findFragment(R.id.fileListFragment);
		SearchFragment search = (SearchFragment) findFragment(R.id.searchFragment);

		if(fileListFragment != null && search != null){
			// "file_view_closed" is true when both the list and search are hidden, meaning the
			// file view filled the screen. onRestoreInstanceState uses it to rebuild that layout.
			outState.putBoolean("file_view_closed", (fileListFragment.isHidden() && search.isHidden()));
		}
				
		outState.putBoolean("global_search_on", globalSearchOn);
		outState.putBoolean("comments_showing", CommentsViewFragment.isCommentsVisible(this));
		
		if (browseDialog != null){
		    outState.putBundle("filepickerstate", browseDialog.saveState());
		    filePickerState = browseDialog.saveState();
		}
		
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		FileListFragment f = (FileListFragment) fm.findFragmentById(R.id.fileListFragment);
		// When the list is showing an empty view, Back does nothing at all. Otherwise a visible
		// search fragment gets to handle Back first, and the superclass handles it only if search
		// declines.
		if(f.isHidden() || !f.isCurrentViewEmpty()){
			//Handle backpress in search view
			SearchFragment s = (SearchFragment) fm.findFragmentById(R.id.searchFragment);
			if(!s.isHidden()){
				if(!s.handleBack()){
					super.onBackPressed();
				}
			}else{
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Copies EXTRA_TEXT to the clipboard only for an ACTION_SEND aimed at the CopyFilrLink
	 * component. Each step checks for null before the next one dereferences.
	 */
	private void handleSendIntent() {
		Intent intent = getIntent();
		boolean caseX = Intent.ACTION_SEND.equals(intent.getAction());
		if (caseX) {
			caseX = intent.getComponent() != null;
			if (caseX) {
				caseX = intent.getComponent().getClassName() != null;
				if (caseX) {
					caseX = intent.getComponent().getClassName()
							.equals("com.novell.filr.android.CopyFilrLink");
					if (caseX) {
						String url = intent.getStringExtra(Intent.EXTRA_TEXT);
						FilrUtils.copyToClipboard(this,
								getString(R.string.filr_link), url,
								getString(R.string.link_ready_to_paste));
					}
				}
			}
		}
	}

    protected void unregisterStatusReceiver() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SearchFragment searchFragment = (SearchFragment) findFragment(R.id.searchFragment);
        FileListFragment fileListFragment = (FileListFragment) findFragment(R.id.fileListFragment);
        FileViewFragment fileViewFragment = (FileViewFragment) findFragment(R.id.fileViewFragment);
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
        // When both the list and search are hidden, the file view fills the screen, so the pane
        // remembered in globalSearchOn comes back. Otherwise that choice is recorded and both
        // panes are hidden. All three fragments must exist in the layout.
        if (searchFragment.isHidden() && fileListFragment.isHidden()) {
            // Since both Search and FileList fragments are invisible, assume the FileView
            // fragment is what was hidden.
            if (globalSearchOn) {
                transaction.show(searchFragment);
            } else {
                transaction.show(fileListFragment);
            }
            if (isFileViewVisible(fileViewFragment)) {
                fileViewFragment.setSlideIcon(true);
            }
        } else {
            // The Search and FileList fragments are visible. If the Search fragment is visible
            // then assume this is where the user came from.
            if (searchFragment.isVisible()) {
                transaction.hide(searchFragment);
                globalSearchOn = true;
            } else {
                globalSearchOn = false;
            }
            transaction.hide(fileListFragment);
            if (isFileViewVisible(fileViewFragment)) {
                fileViewFragment.setSlideIcon(false);
            }
        }
        transaction.commit();
    }

    /**
     * Both fragments must exist. The method returns true when either one is visible.
     */
    protected boolean hasVisibleListOrSearch() {
        SearchFragment searchFragment = (SearchFragment) findFragment(R.id.searchFragment);
        FileListFragment fileListFragment = (FileListFragment) findFragment(R.id.fileListFragment);
        return searchFragment.isVisible() || fileListFragment.isVisible();
    }
}
