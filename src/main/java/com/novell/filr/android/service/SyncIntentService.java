/*
 * Applies a batch of server-side changes to locally cached items. Each intent carries an "items"
 * list and an "action" map keyed by item id, and folders are handled before files. Cached items
 * are dispatched to SyncService according to their action, while uncached ones are recorded as
 * failed downloads, and a file also triggers a download of its parent folder. IntentService runs
 * onHandleIntent on a worker thread, one intent at a time.
 */
package com.novell.filr.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.novell.filr.android.R;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.util.DownloadUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SyncIntentService extends IntentService {
	private int retryCount = 0;

	public static volatile boolean running = false;

	public SyncIntentService() {
		super("SyncIntentService");
	}

	@Override
	public void onDestroy() {
		stopSelf();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			Bundle extras = intent.getExtras();
			// Both extras must be present, since they are cast and used without checks.
			ArrayList<FilrItem> modifiedItems = (ArrayList<FilrItem>) extras.get("items");
			HashMap<String, String> action = (HashMap<String, String>) extras.get("action");
			// Two passes keep each group in its received order: [fileA, folderB, fileC] becomes
			// [folderB, fileA, fileC].
			ArrayList<FilrItem> orderedList = new ArrayList<FilrItem>();

			// folders first, then files
			for(FilrItem item: modifiedItems){
				if(item.isFolder()){
					orderedList.add(item);
				}
			}
			for(FilrItem item: modifiedItems){
				if(! item.isFolder()){
					orderedList.add(item);
				}
			}

			for( FilrItem item : orderedList ) {
				if(DownloadUtils.isCached(getApplicationContext(),item)){
					boolean forceDownload = FilrDatabaseHelper.isParentDownload(getApplicationContext(), item);
					// Files are looked up in the action map by their file id, folders by their
					// entry id as a string.
					String id;
					if(! item.isFolder()){
						id= item.getVibeFileId();
					}else {
						id= String.valueOf(item.getEntryId());
						FilrItem parentFolder = FilrDatabaseHelper.findEntryByVibeId(getApplicationContext(),item.getEntryId());
						// Climbs parents while each one is download-marked and stops at the first
						// that is not, so forceDownload is false once the loop ends.
						while(forceDownload == true){
							parentFolder = FilrDatabaseHelper.getParentEntry(getApplicationContext(), parentFolder);
							boolean f = FilrDatabaseHelper.isParentDownload(getApplicationContext(), parentFolder);
							if(f == true){forceDownload = true;}
							else{forceDownload = false;}
						}
						// With DownloadUtils.tooManyFiles set, the folder is saved as FAILURE with
						// 0, a toast is shown and its action is skipped.
						if(forceDownload == false && DownloadUtils.tooManyFiles){
							FilrDatabaseHelper.saveFolderDownloadState(getApplicationContext(),
									item,
									FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE,
									forceDownload ? 1 : 0);
							Toast.makeText(getApplicationContext(), R.string.Folder_contains_too_many_files, Toast.LENGTH_SHORT).show();
							continue;
						}
					}
					String resultId = action.get(id);
					// Items with no action entry, or with an action string not matched below, are
					// left unchanged.
					if(resultId != null) {
						if (resultId.equals("modify") || (resultId.equals("add"))) {
							Log.i("syncadd", "onHandleIntent:"+item.getName());
							SyncService.toggleFileDownload(getApplicationContext(), item);
						} else if (resultId.equals("modified")) {
							SyncService.syncFileState(getApplicationContext(), item);
						} else if (resultId.equals("delete")) {
							// Delete refreshes by id, which for a folder is its entry id.
							SyncService.refreshFileByVibeId(getApplicationContext(), id);
						}
					}
				} else {
					// Some files/directories are not cached. Need to download while syncing
					if( item.isFolder() ) {
						// An uncached folder is only marked failed, with -1, and is not downloaded
						// here.
						FilrDatabaseHelper.saveFolderDownloadState(getApplicationContext(), item, FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE,-1);
					} else {
						Date date = new Date();
						FilrDatabaseHelper.saveDownload(getApplicationContext(),
								item,
								null,
								date,
								FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD,
								FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE,
								1);
						// After the failed file record is saved, its parent folder is downloaded,
						// with forceDownload taken from isParentDownload on that parent.
						FilrItem parentFolder = FilrDatabaseHelper.getParentEntry(getApplicationContext(), item);
						boolean forceDownload = FilrDatabaseHelper.isParentDownload(getApplicationContext(), parentFolder);
						DownloadUtils.downloadFolder(getApplicationContext(), parentFolder, forceDownload, 0);
					}
				}
			}

		}
	}
}
