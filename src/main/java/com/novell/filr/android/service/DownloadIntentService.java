/*
 * Downloads every item under a folder in the background and tracks per-folder completion so that
 * folder states in the database roll up to their parents. onHandleIntent passes the intent's ITEM
 * to downloadFolder, which records a FolderDownloadTracker holding the child count, saves every
 * child as in progress, then fetches files one by one through FileDownloadService.downloadFile and
 * recurses into subfolders. After a file downloads, when isParentDownload holds for it,
 * markFolderDownloaded counts it on the parent and climbs up through every folder that thereby
 * completes; failures climb the same way through markFolderFailed. The static
 * activeFolderDownloads list is the state shared by all of these calls.
 */
package com.novell.filr.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.util.DownloadUtils;
import com.novell.filr.android.util.NotificationHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class provides a simple way to run processing tasks in a background
 * thread.
 */
public class DownloadIntentService extends IntentService {

	/**
	 * Static list of trackers, one per folder being downloaded, shared by every instance and
	 * searched by item equality through indexOfFolder.
	 */
	public static List<FolderDownloadTracker> activeFolderDownloads = new ArrayList<FolderDownloadTracker>();

	
	private FilrDatabaseHelper.DownloadsColumns.DownloadState downloadState = FilrDatabaseHelper.DownloadsColumns.DownloadState.NOT_DOWNLOADED;

	public static volatile boolean enabled = true;

	private FileCache itemCache;
	
	/**
	 * Counts how many children of a folder have finished against the total set when the folder was
	 * visited; the failed flag overrides the count.
	 */
	public static class FolderDownloadTracker {
		
		public FolderDownloadTracker(FilrItem item, int total, int completed, boolean failed) {
			this.item = item;
			this.totalItems = total;
			this.completedItems = completed;
			this.failed = failed;
		}
		
		public FilrItem item;
		int totalItems;
		int completedItems;
		boolean failed;
		
		public void recordCompletion() {
			this.completedItems++;
		}
		
		public void markFailed() {
			this.failed = true;
		}
		
		public boolean isFailed() {
			return failed;
		}
		
		public void clearFailed() {
			failed = false;
		}
		
		/**
		 * With total 3, completed 3 and not failed the folder is complete; completed 4 also counts
		 * because the check is >=; a failed tracker is never complete.
		 */
		public boolean isComplete() {
			return !failed && (completedItems >= totalItems);
		}
		
		/**
		 * Trackers are equal when their items are equal; because of the cast, an argument of any
		 * other type throws ClassCastException.
		 */
		public boolean equals(Object o) {
			FolderDownloadTracker anotherTracker = (FolderDownloadTracker)o;
			return this.item.equals(anotherTracker.item);
		}
		
	}
	
	/**
	 * Linear scan using FilrItem.equals that returns the position of the first match, or -1 when
	 * no tracker holds the item.
	 */
	public static int indexOfFolder(FilrItem item) {
		for(FolderDownloadTracker f : activeFolderDownloads) {
			if(f.item.equals(item)) {
				return activeFolderDownloads.indexOf(f);			
			}
		}
		return -1;
	}
	
	/**
	 * Marks the folder's tracker failed and saves FAILURE, then, while folder is 1, moves to the
	 * parent entry and repeats using the parent's own isParentDownload flag. The loop ends at a
	 * folder with flag 0 or at a parent with no tracker; a starting folder with no tracker is not
	 * saved at all.
	 */
	public static void markFolderFailed(Context context, FilrItem item, int folder) {
		int matchingFolderIndex = -1;
		if(item == null) {
			return;
		}
		
		matchingFolderIndex = indexOfFolder(item);
		
		if(matchingFolderIndex >= activeFolderDownloads.size()) {
			return;
		}
		
		while(matchingFolderIndex != -1) {
			activeFolderDownloads.get(matchingFolderIndex).markFailed();
			Log.d("FolderDownloadProgress", "Folder " + item.getName() + " Failed !");
			FilrDatabaseHelper.saveFolderDownloadState(context, item, FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE, folder);
			// Flag 0 means this folder is the top of the download, so the failure climbs no
			// further.
			if(folder == 0) {
				break;
			}
			else {
				item = FilrDatabaseHelper.getParentEntry(context, item);
				matchingFolderIndex = indexOfFolder(item);
				folder = FilrDatabaseHelper.isParentDownload(context, item) ? 1 : 0;
			}
		}		
	}
	
	/**
	 * Records one finished child for the folder. A folder without a tracker is saved as FAILURE; a
	 * folder already failed only has the child counted. Otherwise each folder reaching its total
	 * is saved DOWNLOADED and, while its flag is 1, its parent gets one completion in turn; a top
	 * folder with flag 0 raises a notification instead.
	 */
	public static void markFolderDownloaded(Context context, FilrItem item, int folder) {
		int matchingFolderIndex = -1;
		if(item == null) {
			return;
		}				
		matchingFolderIndex = indexOfFolder(item);
		
		if(matchingFolderIndex >= activeFolderDownloads.size()) {
			return;
		}
		
		if(matchingFolderIndex == -1) {
			FilrDatabaseHelper.saveFolderDownloadState(context, item, FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE, folder);
			return;
		}
		else if(activeFolderDownloads.get(matchingFolderIndex).isFailed()) {//Already marked failed by a sibling
			activeFolderDownloads.get(matchingFolderIndex).recordCompletion();
			return;
		}
		else {
			
			while(matchingFolderIndex != -1) {
				activeFolderDownloads.get(matchingFolderIndex).recordCompletion();
				// Example: a parent with 2 children whose subfolder just finished goes from 0 to 1
				// of 2, is not complete and the loop stops; when the second child finishes it
				// reaches 2 of 2 and is saved.
				if(activeFolderDownloads.get(matchingFolderIndex).isComplete()) {
					FilrDatabaseHelper.saveFolderDownloadState(context, item, FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED, folder);
					Log.d("FolderDownloadProgress", "Folder " + item.getName() + " Downloaded !");		
					if (folder == 0) {
						// Display notification
						NotificationHelper.notifyDownloadEvent(context, item, 1);
						break;
					}
					else {
						item = FilrDatabaseHelper.getParentEntry(context, item);
						matchingFolderIndex = indexOfFolder(item);
						folder = FilrDatabaseHelper.isParentDownload(context, item) ? 1 : 0;
					}
				}
				else {
					// This folder still has pending children, so its parents are not updated yet.
					break;//That's a permanent break then
				}
			}						
		}
	}

		
	

	public DownloadIntentService() {
		super("DownloadIntentService");
	}

	/**
	 * The application is known only once the service is attached. If FileCache.getInstance
	 * throws, itemCache stays null and downloadFile downloads nothing.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			itemCache = FileCache.getInstance(getApplication());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a folder's children, recursing into subfolders. Each visit starts the folder's
	 * tracker afresh with the child count, so a folder downloaded again is counted anew.
	 */
	private void downloadFolder(FilrItem filritem) {

		// The parent entry is used only to find this folder's download row.
		FilrItem parent = FilrDatabaseHelper.getParentEntry(
				getApplicationContext(), filritem);

		long downloadRowId = DownloadUtils.findDownloadRowId(
				getApplicationContext(), filritem.getEntryId(),parent);

		
		// 1 when this folder sits under another folder being downloaded, 0 when it is the top of
		// the request; completions and failures use it to decide whether to climb.
		int folder = FilrDatabaseHelper.isParentDownload(
				this.getApplication(), filritem) ? 1 : 0;
		
		List<FilrItem> itemList = FilrDatabaseHelper.getFolderChildren(
				this.getApplication(), downloadRowId);
		
		// A fresh tracker with zero completions replaces any existing one for the same folder, so
		// a folder visited again is counted anew.
		int folderIndex = indexOfFolder(filritem);
		Log.d("FilrSyncJobService","downloadFolders: " + folderIndex + filritem.getName());
		if(folderIndex == -1) {
			FolderDownloadTracker tracker = new FolderDownloadTracker(filritem, itemList.size(), 0, false);
			activeFolderDownloads.add(tracker);
		}
		
		else {
			activeFolderDownloads.set(folderIndex, new FolderDownloadTracker(filritem, itemList.size(), 0, false));
		}
		
		
		// An oversized folder is failed at once and none of its children are saved or fetched.
		if (DownloadUtils.isFolderTooLarge(this.getApplication(), downloadRowId)) {

			markFolderFailed(this.getApplication(), filritem, folder);

		}
		else {
			
		// An empty folder counts as finished right away, so its parent still gets its completion.
		if(itemList.size() == 0) {
			markFolderDownloaded(this.getApplication(), filritem, folder);
		}
		else {

		for (FilrItem item : itemList) {

			// All children are saved as PROGRESS before any is fetched, so the database shows the
			// whole folder pending from the start.
			FilrDatabaseHelper.saveDownload(this.getApplication(), item, null,
					new Date(),
					FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD,
					FilrDatabaseHelper.DownloadsColumns.DownloadState.PROGRESS,
					1);

		}

		for (FilrItem item : itemList) {

			Log.d("Intentservice", "item:" + item.getName());
			if (item != null) {
				// Once DownloadUtils.tooManyFiles is set, each remaining child is saved as FAILURE
				// without being fetched.
				if (!DownloadUtils.tooManyFiles) {

					// The space check is made against the folder being downloaded, not against
					// each child.
					if (DownloadUtils.hasSpaceForDownload(this.getApplication(),filritem)) {
						
						if (!item.isFolder()) {
							
							// Files are fetched one after another with a one-second pause between
							// them; subfolders recurse on this same worker thread.
							downloadFile(item);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} 					
						else {
							downloadFolder(item);
						}
					}

					else {
						
						// Without space, a child folder is saved as FAILURE and still visited so
						// its own children are handled the same way; a file child is only saved as
						// FAILURE. Either way the child's parent is then failed through
						// DownloadUtils.markFolderFailed with that parent's own flag.
						if (item.isFolder()) {
							FilrDatabaseHelper
									.saveDownload(
											this.getApplication(),
											item,
											null,
											new Date(),
											FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD,
											FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE,
											1);
							downloadFolder(item);
						} else {
							FilrDatabaseHelper
									.saveDownload(
											this.getApplication(),
											item,
											null,
											new Date(),
											FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD,
											FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE,
											1);
						}
						int parentFolder = FilrDatabaseHelper.isParentDownload(
								this.getApplication(), FilrDatabaseHelper.getParentEntry(
										this.getApplication(), item)) ? 1 : 0;
						DownloadUtils.markFolderFailed(this.getApplication(),
								FilrDatabaseHelper.getParentEntry(this.getApplication(), item), parentFolder);

					}

				} else {
					FilrDatabaseHelper
							.saveDownload(
									this.getApplication(),
									item,
									null,
									new Date(),
									FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD,
									FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE,
									1);

				}

			}
		}

		}
		}
		

	}

	/**
	 * Saves the file entry, skips the fetch when the cache already holds a copy for the item's
	 * modification time, and otherwise downloads into the downloads area with a listener that
	 * ignores progress and never cancels. When itemCache is null the entry is saved but nothing is
	 * fetched.
	 */
	private void downloadFile(FilrItem item) {

		if (item != null) {

			FilrDatabaseHelper.saveFile(this.getApplication(), item, null, null);

			if (itemCache != null) {
				File currentCachedFile = itemCache.getFile(item,
						item.getLastModified());
				if (currentCachedFile == null) {

					int folder = FilrDatabaseHelper.isParentDownload(
							this.getApplication(), item) ? 1 : 0;
					try {
						// Passing true makes FileDownloadService write through writeDownload; it
						// returns null when there is no session config.
						File downloadFile = FileDownloadService.downloadFile(
								DownloadIntentService.this, item, true,
								new FileManager.ProgressListener() {

									@Override
									public void onProgress(long bytesRead) {

									}

									@Override
									public boolean isCancelled() {
										return false;
									}
								});

						FilrDatabaseHelper.markDownloaded(this, item,
								downloadFile);

						if(folder == 1) {
							
							FilrItem parent = FilrDatabaseHelper.getParentEntry(this.getApplication(), item);
							int parentFolder = FilrDatabaseHelper.isParentDownload(this.getApplication(), parent) ? 1 : 0;
							markFolderDownloaded(this.getApplication(), parent, parentFolder);
							
						}

					} catch (Exception e) {
						// A failure is recorded only when the item has a download row and belongs
						// to a folder download: the item is saved as FAILURE, a notification is
						// raised and the failure climbs from the parent folder.
						long rowId = FilrDatabaseHelper.findDownloadRowId(
								this.getApplication(), item.getEntryId());

						if (rowId > -1) {
							if (folder == 1) {
								FilrDatabaseHelper
										.saveDownload(
												this.getApplication(),
												item,
												null,
												new Date(),
												FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD,
												FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE,
												1);

								NotificationHelper
										.notifyDownloadEvent(
												this.getApplication(),
												item,
												3);
								folder = FilrDatabaseHelper.isParentDownload(
										this.getApplication(),
										FilrDatabaseHelper.getParentEntry(
												this.getApplication(), item)) ? 1
										: 0;
								
								markFolderFailed(this.getApplication(), FilrDatabaseHelper.getParentEntry(
										this.getApplication(), item), folder);
								
								if(indexOfFolder(item) != -1) {
									activeFolderDownloads.get(indexOfFolder(FilrDatabaseHelper.getParentEntry(
											this.getApplication(), item))).markFailed();
								}
								
							}

						}

					}
				}

			}
		}

	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// downloadFolder calls methods on this item, so the ITEM extra must be present.
		final FilrItem filritem = intent.getParcelableExtra("ITEM");
        downloadFolder(filritem);
		

	}

}
