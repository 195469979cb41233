/*
 * Drives offline downloads of files and whole folders, and the local database state that records
 * them. A download begins when this Service receives an item or through startDownload.
 * downloadItem downloads a file directly; for a folder it fetches the listing and hands it to
 * downloadFolder, which recurses into subfolders, registers a FolderTracker per folder and starts
 * DownloadIntentService for the files. Completion and failure climb the folder tree through
 * markFolderDownloaded and markFolderFailed, which update the trackers and the saved folder
 * states. All of this shares static state (currentRowId, currentItem, folderTrackers,
 * pendingFolderCount), which each call overwrites.
 */
package com.novell.filr.android.util;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.novell.filr.android.FeatureSupport;
import com.novell.filr.android.R;
import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.TaskCallback;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadState;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.DownloadIntentService;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.service.SyncIntentService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadUtils extends Service {

	/**
	 * Row id of the folder copy that downloadFolder is processing; removeSharedFolderEntries reads
	 * it to move children under that row, so it must be set first.
	 */
	static long currentRowId;

	/**
	 * Counts the finished children of one folder being downloaded; totalCount is the number of
	 * direct children. Two trackers are equal when their items are equal, which lets a remove
	 * followed by an add keep one tracker per folder.
	 */
	public static class FolderTracker {

		int totalCount;
		int completedCount;
		FilrItem item;
		boolean failed;
		public FolderTracker(FilrItem item, int totalCount, int completedCount,
				boolean failed) {
			super();
			this.item = item;
			this.totalCount = totalCount;
			this.completedCount = completedCount;
			this.failed=failed;
		}

		public void incrementCompleted(){
			completedCount++;
		}
		
		public void markFailed(){
			failed=true;
		}
		
		public boolean isFailed(){
			return failed;
		}
		
		/**
		 * Example: 3 children with 3 completed gives true; once failed is set the result stays
		 * false whatever the counts.
		 */
		public boolean isComplete(){
			if(!failed && (completedCount >= totalCount)){
				return true;
			}else{
				return false;
			}
		}

		@Override
		public boolean equals(Object obj) {
			FolderTracker f = (FolderTracker) obj;
			if(item.equals(f.item)){
				return true;
			}
			return false;
		}
		
	}

	/**
	 * One dialog is shared by all callers; startDownload's timer sets it back to null, so the next
	 * show builds a new one for the current activity.
	 */
	public static ProgressDialog progressDialog;

	
	/**
	 * Trackers for every folder download under way, searched by item equality.
	 */
	public static List<FolderTracker> folderTrackers = new ArrayList<FolderTracker>();
	
	/**
	 * Returns -1 when no tracker matches the folder; callers that index the list with the result
	 * need a tracker to exist.
	 */
	public static int indexOfTracker(FilrItem folder){
		int i = -1;
		for (FolderTracker tracker : folderTrackers) {
			if (tracker.item.equals(folder)) {
				return folderTrackers.indexOf(tracker);
			}
		}
		return i;
	}

	/**
	 * Runs a download or a download removal off the main thread while the shared progress dialog
	 * shows: removeMode true calls downloadItem, false calls clearDownload.
	 */
	private static class FolderDownloadTask extends AsyncTask<Integer, Integer, Integer> {
		FragmentActivity activity;
		FilrItem item;
		boolean removeMode;

		public FolderDownloadTask(FragmentActivity activity, FilrItem item, boolean removeMode) {
			this.activity = activity;
			this.item = item;
			this.removeMode = removeMode;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Handler objects, such as those created by markFolderDownloaded and markFolderFailed,
			// need a Looper on the thread that creates them.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			if (removeMode) {
				downloadItem(activity, item);
			} else {
				clearDownload(activity, item);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Passes false, so the dialog reads "removing download".
			showProgressDialog(activity, false);
			super.onPreExecute();
		}
	}

	/**
	 * Clear the downloaded flag for this entry. Also, clear the downloaded flag
	 * for all children of this entry if this entry is a folder.
	 */
	public static void clearDownload(FragmentActivity activity, FilrItem item) {
		try {
			FileManager fMngr = FileManager.getInstance(activity);
			// A folder's own state is reset first, then each child found under its local row is
			// cleared recursively, so nested folders are walked to the bottom; files go through
			// FileManager.
			if (item.isFolder()) {
				FilrDatabaseHelper.saveFolderDownloadState(activity, item,
						FilrDatabaseHelper.DownloadsColumns.DownloadState.NOT_DOWNLOADED, 0);
				List<FilrItem> folderContent = FilrDatabaseHelper.getFolderChildren(activity,
						FilrDatabaseHelper.findFolderRowIdByVibeId(activity, item.getEntryId()));
				for (FilrItem child : folderContent) {
					clearDownload(activity, child);
				}
			} else {
				fMngr.removeFromDownloads(item, null);
			}
		} catch (IOException e) {
			// Each level of the recursion catches its own IOException, so a failure on one child
			// does not stop its siblings.
			e.printStackTrace();
		}
	}

	/**
	 * After the server's library changes for the folder arrive, the result bundle is passed to
	 * SyncIntentService. Errors are ignored.
	 */
	public static void syncLibraryChanges(final FragmentActivity activity, final FilrItem sharedByOthersItem) {

		FilrRestService.getLibraryChanges(activity, sharedByOthersItem, new ResultCallback<Bundle>() {
			@Override
			public void onError(int message, Throwable t) {

			}

			@Override
			public void onSuccess(final Bundle bundle) {

				Log.d("getlibrarychanges", "onSuccess: ");
				// The bundle from getLibraryChanges is passed unchanged as extras to
				// SyncIntentService.
				Intent intent = new Intent(activity, SyncIntentService.class);
						intent.putExtras(bundle);
				activity.startService(intent);
			}
		});

	}


	/**
	 * removeMode true starts a download through this service; false runs FolderDownloadTask, which
	 * then clears the item's download.
	 */
	public static void startDownload(final FragmentActivity activity, FilrItem item, boolean removeMode) {

		if (removeMode) {
			Intent intent = new Intent(activity, DownloadUtils.class);
			intent.putExtra("item", item);
			activity.startService(intent);

			showProgressDialog(activity, removeMode);
			// The dialog closes after 3000 ms whatever the service's progress; errors from a
			// window that has gone away are swallowed, and the field is always set to null.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if ((progressDialog != null)
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (final IllegalArgumentException e) {
						// ignored
					} catch (final Exception e) {
						// ignored
					} finally {
						progressDialog = null;
					}
				}
			}, 3000);

		} else {
			new FolderDownloadTask(activity, item, removeMode).execute();
		}

	}


	public static void showProgressDialog(FragmentActivity activity,
			boolean download) {
		String progressMessage;
		// The dialog is created once for the life of the static field and then reused; its message
		// is reset on every call.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(true);
		}

		if (download) {
			progressMessage = activity.getResources().getString(R.string.starting_download);
		} else {
			progressMessage = activity.getResources().getString(R.string.removing_download);
		}
		progressDialog.setMessage(progressMessage);
		// Showing the dialog for a finishing activity, or with a stale window token, would throw,
		// so both cases are skipped.
		if (!progressDialog.isShowing() && !activity.isFinishing()) {
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				// ignored
			} catch (IllegalStateException ise) {
				// ignored
			}

		}
	}

	public static void removeSharedFolderEntries(FilrItem currentItem, Context mContext) {

		List<Long> parentFolders = new ArrayList<>();

		// Each local folder row with this server id is a copy of the folder under some parent; the
		// parent row ids are gathered and the cursor is closed before any row changes.
		Cursor cursor = mContext.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null, "vibe_id = " + currentItem.getEntryId(), null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				parentFolders.add(cursor.getLong(cursor.getColumnIndexOrThrow("parent_folder_id")));
			}
		}
		if (cursor != null)
			cursor.close();

		if (parentFolders.size() == 1) {
		}

		for (long rowId : parentFolders) {

			FilrItem parent = FilrDatabaseHelper.findFileById(mContext, rowId);

			// Only a copy whose parent carries the "shared by me" section label is merged into the
			// current row.
			if (parent.getName().equals(FileSection.getLabel(FileSection.SHARED_BY_ME, mContext))) {

				//get my shared row id
				long myRowID = findDownloadRowId(mContext, currentItem.getEntryId(), parent);

				List<FilrItem> mySharedFolderContent = FilrDatabaseHelper.getFolderChildren(mContext, myRowID);

				//move the children to the current folder row
				for (FilrItem child : mySharedFolderContent) {

					// Children move to currentRowId, the row that downloadFolder found, before the
					// now empty copy is deleted.
					child.setParentFolderId(currentRowId);
					FilrDatabaseHelper.saveFile(mContext, child, null, null);
					FilrDatabaseHelper.saveFolder(mContext, currentItem);
				}
				//delete my shared row here
				Uri existingUri = ContentUris.withAppendedId(FilrDatabaseProvider.FOLDER_URI, myRowID);
				mContext.getContentResolver().delete(existingUri, null, null);
			}
		}
	}


	//finds the row id of the folder entry that lies under the given parent
	public static long findDownloadRowId(Context mContext, long vibeID, FilrItem currentItem) {
		// -1 means no folder row with that server id sits under the given parent's row.
		long id = -1;
		Cursor cursor = mContext.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null, "vibe_id = " + vibeID + " AND " + "parent_folder_id" + " = " + currentItem.getRowId(), null, null);
		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}
		if (cursor != null)
			cursor.close();
		return id;
	}

	//marks all entries whose download_state is 2 as failed
	public static void markStalledDownloadsFailed(Context context) {
		ContentValues values = new ContentValues();
		// Each matching row in the downloads table, and then in the folders table, is updated one
		// id at a time, with each update loop synchronized on that table's URI.
		values.put("download_state", Integer.valueOf(DownloadState.FAILURE.ordinal()));
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null, "download_state = 2", null, null);
		if (cursor != null && cursor.getColumnCount() > 0) {
			synchronized (FilrDatabaseProvider.DOWNLOAD_URI) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					context.getContentResolver().update(FilrDatabaseProvider.DOWNLOAD_URI, values, "_id = " + id, null);
				}
			}
			cursor.close();
		}
		Cursor folderCursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null, "download_state = 2", null, null);
		if (folderCursor != null && folderCursor.getColumnCount() > 0) {
			synchronized (FilrDatabaseProvider.FOLDER_URI) {
				while (folderCursor.moveToNext()) {
					long id = folderCursor.getLong(folderCursor.getColumnIndex("_id"));
					context.getContentResolver().update(FilrDatabaseProvider.FOLDER_URI, values, "_id = " + id, null);
				}
			}
		}
	}

	//resets every folder entry to the not downloaded state
	public static void resetFolderDownloadStates(Context context) {
		// Each folder row not already in NOT_DOWNLOADED is rebuilt as a FilrItem and saved as
		// NOT_DOWNLOADED with parent flag 0.
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
				"download_state <> " + DownloadState.NOT_DOWNLOADED.ordinal(), null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FilrDatabaseHelper.saveFolderDownloadState(context, new FilrItem(cursor),
						DownloadState.NOT_DOWNLOADED, 0);
			}
		}
		cursor.close();
	}


	//this function checks for the number of files/folder based on the row id
	public static synchronized boolean isFolderTooLarge(Context context,long folderRowId) {

		int totalFolderSize = 0;
		int totalFilesSize = 0;

		// Reads the folder row's "files_count" and "folders_count"; a missing row or column leaves
		// that count at 0.
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,"_id = ?" ,new String[]{String.valueOf(folderRowId)},null);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				int filesCountColumnIndex = cursor.getColumnIndex("files_count");
				if (filesCountColumnIndex > -1)
					totalFilesSize = cursor.getInt(filesCountColumnIndex);
				int folderCountColumnIndex = cursor.getColumnIndex("folders_count");
				if (folderCountColumnIndex > -1)
					totalFolderSize = cursor.getInt(folderCountColumnIndex);
			}
			cursor.close();
		}

		// The limit applies to each count on its own, not to their sum: 40,000 files plus 40,000
		// folders still pass.
		return totalFilesSize > 50000 || totalFolderSize > 50000;
	}


	// Checks whether the item still needs to be downloaded
	public static boolean shouldDownload(Context context, FileManager fMngr,
			FilrItem item) {
		boolean shouldDownload = false;
		// getAllowScreenCapture gates all downloading: when it is false the result is always
		// false.
		boolean downloadObject = FilrAppState.getInstance().getConfig().getAllowScreenCapture();
		if (downloadObject == true) {
			// True when the folder is already among the downloaded folders, which blocks a second
			// folder download.
			boolean isSharedByMe = item.isFolder()
					&& FilrDatabaseHelper.getDownloadedFolders(context)
					.contains(item);
			if (item.isFolder()) {
				if (FeatureSupport.isSupported(FeatureSupport.DownloadFolders) && !isSharedByMe) {
					shouldDownload = true;
				}
			} else {
				// A file inside a folder download is left to that download; otherwise it is
				// downloaded when it is only a cache copy or has no download yet.
				if (!FilrDatabaseHelper.isParentDownload(context, item)) {
					DownloadsColumns.DownloadState downloadState = FilrDatabaseHelper
							.getDownloadState(context, item);
					boolean isCacheFile = FilrDatabaseHelper.isCacheFile(context, item);
					if (isCacheFile || downloadState == DownloadState.NOT_DOWNLOADED) {
						shouldDownload = true;
					}
				}
			}
		}
		return shouldDownload;
	}

	public static boolean isDownloadBlocked(Context context, FileManager fMngr,
											FilrItem item) {
		boolean downloadBlocked = true;
		// Not blocked while the state is NOT_DOWNLOADED or PROGRESS. For any other state the inner
		// NOT_DOWNLOADED test repeats the same lookup, so unblocking then rests on a non-folder
		// cache copy that is outside a parent download.
		if (FilrDatabaseHelper.getDownloadState(context, item) != DownloadState.NOT_DOWNLOADED
				&& FilrDatabaseHelper.getDownloadState(context, item) != DownloadState.PROGRESS) {
			if (!FilrDatabaseHelper.isParentDownload(context, item)
					&& !item.isFolder()) {
				DownloadsColumns.DownloadState downloadState = FilrDatabaseHelper
						.getDownloadState(context, item);
				if (FilrDatabaseHelper.isCacheFile(context, item)
						|| downloadState == DownloadState.NOT_DOWNLOADED) {
					downloadBlocked = false;
				}
			}
		} else {
			downloadBlocked = false;
		}
		return downloadBlocked;
	}

	/**
	 * Whether the server lets this item be downloaded at all: the site must allow downloads, and
	 * a folder also needs the folder download feature.
	 */
	public static boolean canDownload(Context context, FilrItem item) {
		// A missing site config counts as no permission.
		SiteInfo config = FilrAppState.getInstance().getConfig();
		if (config == null || !config.getAllowScreenCapture()) {
			return false;
		}
		return !item.isFolder() || FeatureSupport.isSupported(FeatureSupport.DownloadFolders);
	}

	/**
	 * Whether the item is stored locally: a folder row with the folder's server id, or a file row
	 * with the file's entry id.
	 */
	public static boolean isCached(Context context, FilrItem item) {
		if (item.isFolder()) {
			return FilrDatabaseHelper.findFolderRowIdByVibeId(context, item.getEntryId()) > -1;
		}
		return !FilrDatabaseHelper.getFilesForEntry(context, item.getEntryId()).isEmpty();
	}

	/**
	 * Deletes every downloaded file with its download row and resets the folder download states.
	 * The file cache is left alone.
	 */
	public static void deleteDownloadedFiles(Context context) {
		try {
			FileManager.getInstance(context).deleteAllDownloads();
		} catch (IOException e) {
			Log.e("DownloadUtils", "Failed to delete the downloads.", e);
		}
		resetFolderDownloadStates(context);
	}

	public static boolean hasSpaceForDownload(Context context, FilrItem item) {
		boolean hasSpace = true;
		// The preference value is scaled by 1024*1024. Example: a setting of 100 gives
		// 104,857,600; with 100,000,000 already downloaded, a 4,857,600-byte file reaches the
		// limit exactly and is refused, because the test uses >=.
		long maxDownloadSize = (FilrPreferences
				.getMaxDownloadSize(context)) * 1024 * 1024;
		long totalDownloadSize = FilrDatabaseHelper.getDownloadsSize(context);
		long fileSize = item.getSize();
		if (totalDownloadSize + fileSize >= maxDownloadSize) {
			NotificationHelper.notifyDownloadEvent(context, item, 2);
			hasSpace = false;
		}
		return hasSpace;
	}

	public static void downloadFolder(Context context, FilrItem item, boolean isParentDownload,int count) {

		// Finds this folder's row under its parent and stores it in currentRowId before calling
		// removeSharedFolderEntries, which reads that field.
		FilrItem parent = FilrDatabaseHelper.getParentEntry(context, item);
		currentRowId = findDownloadRowId(context, item.getEntryId(), parent);
		removeSharedFolderEntries(item, context);

			List<FilrItem> downloads = FilrDatabaseHelper.getFolderChildren(context, currentRowId);


		//Increase the count by the number of children in this folder
		count += downloads.size();
		Log.i("TAG", "downloadFolder: " + count);


		// index counts down from the number of direct children; the file that brings it to 0
		// starts DownloadIntentService.
		int index = downloads.size();

		// Replacing any older tracker for the same folder restarts its count at 0 of the child
		// total.
		FolderTracker tracker = new FolderTracker(item, index, 0, false);
		folderTrackers.remove(tracker);
		folderTrackers.add(tracker);
		
		// An oversized folder fails at once and an empty one completes at once; in either case no
		// child is visited.
		if(isFolderTooLarge(context, currentRowId)){
			markFolderFailed(context, item, isParentDownload?1:0);
		}else if(downloads.size() ==0){
			markFolderDownloaded(context, item, isParentDownload?1:0);
		}else{
			FilrDatabaseHelper.saveFolderDownloadState(context, item, DownloadState.PROGRESS, isParentDownload?1:0);
			// One-element arrays let the callbacks below change these values; b records that the
			// last pending subfolder listing has already started the service.
			final Boolean[] b = {false};
			for (FilrItem child : downloads) {
				Log.d("foldertracker", "item:"+child.getName());
				if (child.isFolder()) {
					Log.d("foldertracker", "folder found:"+child.getName());
					// Counts subfolder listings still in flight; each result recurses with count
					// carried forward, and when the counter returns to 0 the service is started
					// for currentItem.
					pendingFolderCount[0]++;
					final int finalCount = count;
					FilrRestService.getFolderContents(context, child, 0,
							new TaskCallback(null) {

								@Override
								public void onResult(Object result) {
									Bundle bundle = (Bundle) result;
									Log.d("foldertracker", "folder parsed :"+pendingFolderCount);
									downloadFolder(context, child, true, finalCount);
									pendingFolderCount[0]--;
									if(pendingFolderCount[0] == 0){
									    b[0] = true;
										Log.i("foldertracker", "onSuccess: ");
										DownloadIntentService.enabled = false;
										Intent intent = new Intent(context, DownloadIntentService.class);
										intent.putExtra("ITEM",currentItem);
										context.startService(intent);
									}
								}

							 	@Override
								public void onError(int errorCode, Throwable t) {
								 	// A failed listing fails this folder, climbs its parents, and
								 	// still releases its slot in the counter.
								 	markFolderFailed(context, item, isParentDownload?1:0);
								 	pendingFolderCount[0]--;
							    }
							});

				} else {

					//Count should not exceed 100
					if (count <= 100) {
						// The service starts only when no subfolder listing is pending and none
						// has already started it. Example: three files with count 0 give count 3
						// and index 3, and the third file brings index to 0.
						if (pendingFolderCount[0] == 0 && !b[0]) {
							if (--index == 0) {
								currentItem = item;
								DownloadIntentService.enabled = true;
								Intent intent = new Intent(context, DownloadIntentService.class);
								intent.putExtra("ITEM",currentItem);
								context.startService(intent);
							}
						}
					}else {
						// More than 100 files in total fails the folder only at the top level;
						// nested calls pass isParentDownload true and skip this.
						if (isParentDownload == false) {
							tooManyFiles = true;
							Toast.makeText(context,R.string.Folder_contains_too_many_files,Toast.LENGTH_SHORT).show();
							markFolderFailed(context,currentItem,0);
						}
					}
				}
			}
		}
	}

	/**
	 * Set once a top-level folder is refused for holding too many files.
	 */
	public static boolean tooManyFiles = false;
	/**
	 * Shared across all folder downloads, as are the fields after it.
	 */
	static final int pendingFolderCount[] = { 0 };
	static boolean downloadActive = false;
	/**
	 * The item last passed to DownloadIntentService as "ITEM"; downloadItem and downloadFolder
	 * overwrite it.
	 */
	static FilrItem currentItem = null;
	static int downloadCount = 0;

	public static void startDownloadService(Context context, FilrItem item){
		Intent intent = new Intent(context, DownloadUtils.class);
		intent.putExtra("item", item);
		context.startService(intent);
	}

	/**
	 * Entry point for one item. A folder is marked PROGRESS, then its listing is fetched and
	 * passed to downloadFolder as a top-level download. A file downloads only when the size limit
	 * allows; otherwise a FAILURE download row is saved.
	 */
	public static void downloadItem(Context context, FilrItem item) {
		
		Log.d("foldertracker", "folder found:"+item.getName());
		downloadActive = false;
		currentItem=item;
		try {
			FileManager fMngr = FileManager.getInstance(context);


			if (item.isFolder()) {

				FilrDatabaseHelper.saveFolderDownloadState(context, item,
						DownloadState.PROGRESS, 0);
				FilrRestService.getFolderContents(context, item, 0,
						new TaskCallback(null) {

							@Override
							public void onError(int errorCode, Throwable t) {
								markFolderFailed(context, item, 0);

							}

							@Override
							public void onResult(Object result) {
								Bundle bundle = (Bundle) result;
								downloadFolder(context, item, false, 0);
							}
						});
			} else {
				if (hasSpaceForDownload(context, item)) {
					downloadFile(context, item, fMngr, 0);
				} else {
					FilrDatabaseHelper.saveDownload(context, item, null,
							new Date(),
							DownloadsColumns.DownloadType.DOWNLOAD,
							DownloadsColumns.DownloadState.FAILURE, 0);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void downloadFile(final Context context, final FilrItem item,
			FileManager fMngr, final int parent) {
		// parent 1 marks a file fetched as part of a folder download; the value is passed to
		// downloadFile2 and also decides which callback branches run below.
		fMngr.downloadFile2(item, new ResultCallback<File>() {

			@Override
			public void onError(int message, Throwable t) {

				long downloadRowId = FilrDatabaseHelper.findDownloadRowId(
						context, item.getEntryId());
				// Errors count only for folder-part files that already have a download row: the
				// parent's tracker is failed and the failure climbs the tree.
				if (downloadRowId > -1 && parent == 1) {
					NotificationHelper.notifyDownloadEvent(context, item, 3);
					FilrItem p = FilrDatabaseHelper.getParentEntry(context, item);
					int index = indexOfTracker(p);
					folderTrackers.get(index).markFailed();
					boolean isParentDownload = false;
					if(FilrDatabaseHelper.isParentDownload(context, p)){
						isParentDownload=true;
					}
					markFolderFailed(context, p, isParentDownload ? 1 : 0);
				}
			}

			@Override
			public void onSuccess(File file) {
				Log.d("DOWNLOADUTILS", "DOWNLOADED FILE : "+item);
				// A folder-part file advances its parent's completion, while a single file gets a
				// notification.
				if (parent == 1) {
					FilrItem p = FilrDatabaseHelper.getParentEntry(context,
							item);
					boolean isParentDownload = false;
					if (FilrDatabaseHelper.isParentDownload(context, p)) {
						isParentDownload = true;
					}
					
					markFolderDownloaded(context, p, isParentDownload ? 1 : 0);
				} else {
					NotificationHelper.notifyDownloadEvent(context, item, 1);
				}
			}
		},
				parent);
	}



	/**
	 * The work is posted to a Handler on the calling thread's Looper, so it runs after the current
	 * message; it expects a tracker to exist for the folder.
	 */
	public static void markFolderDownloaded(final Context context,final FilrItem folder,final int parent) {
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				FilrItem f = folder;
				int p = parent;
				if(f == null){
					return;
				}
				int index = indexOfTracker(folder);
				FolderTracker folderTracker = folderTrackers.get(index);
				
				// A failed tracker only counts the child and never saves DOWNLOADED.
				if(folderTracker.isFailed()){
					folderTrackers.get(index).incrementCompleted();
				} else{
					
					// Each pass counts one finished child. A folder that becomes complete is saved
					// as DOWNLOADED and, when p is nonzero, the loop moves up and counts it as a
					// finished child of its parent. Example: a top-level folder with 2 children
					// completes on the second call and notifies.
					while(index !=-1){
						
						folderTrackers.get(index).incrementCompleted();
						if(folderTrackers.get(index).isComplete()){
							FilrDatabaseHelper.saveFolderDownloadState(
									context, f, DownloadState.DOWNLOADED, p);
							
							Log.d("FolderDownloadProgress", "Folder "+f.getName()+ " Downloaded !");
							
							// p of 0 marks the top of the download, which gets the notification
							// and ends the climb.
							if(p == 0){
								NotificationHelper.notifyDownloadEvent(context,f,1);
								break;
							}
							f = FilrDatabaseHelper.getParentEntry(context,f);
							boolean isParentDownload = false;
							if(FilrDatabaseHelper.isParentDownload(context, f)){
								isParentDownload = true;
							}
							p = isParentDownload?1:0;
							index = indexOfTracker(f);
							
						}else{
							break;
						}
					}
				}
			}
		};

		Handler h = new Handler();
		h.post(r);
		
	}

	/**
	 * Fails the folder, and while the parent flag stays nonzero also each ancestor that has a
	 * tracker, saving FAILURE for each; this work is also posted to a Handler.
	 */
	public static void markFolderFailed(final Context context, final FilrItem folder, final int parent) {
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				FilrItem f = folder;
				int p = parent;
				int index = indexOfTracker(f);
				while(index !=-1){
						folderTrackers.get(index).markFailed();
						Log.d("FolderDownloadProgress", "Folder "+f.getName()+ " Failed !");
						FilrDatabaseHelper.saveFolderDownloadState(context, f,
								DownloadState.FAILURE, p); 

					  if(p != 0){
						  f = FilrDatabaseHelper.getParentEntry(context,f);
						  index = indexOfTracker(f);
						  boolean isParentDownload = false;
						  if(FilrDatabaseHelper.isParentDownload(context, f)){
								isParentDownload = true;
						  }
						  p = isParentDownload?1:0;
					}else{
						break;
					}
				}
			}
		};

		Handler h = new Handler();
		h.post(r);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Items arrive under the "item" extra from startDownload and startDownloadService.
		FilrItem item = intent.getParcelableExtra("item");
		
		downloadItem(getApplicationContext(), item);
		
		// START_NOT_STICKY: if the process is killed, the service is not restarted with this
		// intent.
		return START_NOT_STICKY;
	}
}
