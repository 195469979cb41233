/*
 * Runs a periodic sync on the IntentService worker thread and keeps per-item download rows
 * consistent with the server. onHandleIntent decides from the stored account sync time, the
 * configured interval and the force_sync extra whether to run. When it runs, it requests each
 * collection and the server device list from FilrRestService, prunes recents and, unless the Wi-Fi
 * restriction applies, reconciles download rows against server metadata and restarts the first
 * failed folder download. The public static helpers move a file's download row and its chain of
 * parent folder rows through PROGRESS, DOWNLOADED and FAILURE, and the per-file methods here call
 * them before and after each download. broadcastManager must be set by onHandleIntent before any
 * progress broadcast is sent.
 */
package com.novell.filr.android.service;

import static com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.qualify;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.novell.filr.android.FeatureSupport;
import com.novell.filr.android.R;
import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.DownloadUtils;
import com.novell.filr.android.util.NotificationHelper;
import com.novell.filr.android.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Background service which handles the sync of collections, recents lists and downloaded files.
 * It broadcasts SYNC_STARTED when it starts, SYNC_FINISHED on completion and
 * SYNC_DOWNLOAD_PROGRESS to track the downloading progress of the sync.
 */
public class SyncService extends IntentService {
    private static FileManager fileManager;
    /**
     * Shared by every instance and filled lazily by getNotificationManager, so the first Context
     * passed in supplies the system service.
     */
    private static NotificationManager notificationManager;
    /**
     * Assigned at the start of each onHandleIntent run; broadcastDownloadProgress dereferences it,
     * so it must not be called before that assignment.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Rebuilt on every sync run so that the channel-aware constructor is used on Android O and
     * later.
     */
    private Notification.Builder notificationBuilder;

    /**
     * IntentService subclasses are instantiated by the system through a no-argument constructor;
     * the string names the worker thread.
     */
    public SyncService() {
        super("FilrSyncService");
    }

    public SyncService(String name) {
        super(name);
    }

    /**
     * refresh server device list
     */
    private void refreshServerDevices()
    {
        // The request is sent only when the server feature is reported as supported; otherwise the
        // device list is left as it is.
        if(FeatureSupport.isSupported(FeatureSupport.ServerDeviceList)){
            Intent restIntent = new Intent(this, FilrRestService.class);
            restIntent.putExtra("command", 35);
            startService(restIntent);
        }
    }

    /**
     * Save the current time as last sync on the account table.
     */
    private void saveSyncTime(final long currentTime) {
        ContentValues values = new ContentValues();
        // Stored as a double; getLastSyncTime reads it with getDouble and casts back to long,
        // which is exact for millisecond times below 2^53.
        values.put("sync_time", (double) currentTime);

        // Only the row of the account id held in preferences is updated; if no row matches,
        // nothing is written and getLastSyncTime keeps returning 0.
        getContentResolver().update(FilrDatabaseProvider.ACCOUNT_URI, values,
                BaseColumns._ID + " = ?", new String[] { String.valueOf(FilrPreferences.getAccountId(this)) });
    }

    /**
     * get all the downloaded folders
     */
    public static void collectDownloadedFolders(Context context) {
        FilrItem folder;
        List<FilrItem> folderDownloadList = new ArrayList<>();
        // Selects top-level download rows (parent_download = 0) whose state is DOWNLOADED.
        Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
                qualify("parent_download") + " = 0 AND ( download_state ="
                        + FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED.ordinal()
                        + ")", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                folder = new FilrItem(cursor);
                folderDownloadList.add(folder);
            }
            Log.e("download", "syncFolders: ");
            cursor.close();
        }
    }

    /**
     * Will check to see if parent download should now be complete. Marks the parent chain as
     * downloaded once no file in the parent folder is left to download.
     */
    public static void updateParentDownloadState(Context context, FilrItem file){
        // The file's entry id is used to find its folder row, which is the starting point of the
        // parent chain.
        FilrItem folder = FilrDatabaseHelper.findFolderByEntryId(context, file.getEntryId());
        // iterate over the parents to check if they are now completed.
        if(FilrDatabaseHelper.isParentDownload(context, folder)){
            FilrItem parent = FilrDatabaseHelper.getParentEntry(context, folder);
            long folderRowId = FilrDatabaseHelper.findFolderRowIdByVibeId(context, parent.getEntryId());
            Iterator<FilrItem> iter = FilrDatabaseHelper.getFolderChildren(context, folderRowId).iterator();
            boolean complete = true;
            // Only non-folder children count, so subfolders never block completion; the scan stops
            // at the first file still pending. Example: with three files of which two are
            // downloaded, complete stays false and no state is written.
            while(iter.hasNext()){
                FilrItem next = iter.next();
                if(!next.isFolder() && !FilrDatabaseHelper.isDownloaded(context, next)){
                    complete = false;
                    break;
                }
            }
            if(complete){
                boolean isParent = FilrDatabaseHelper.isParentDownload(context, parent);
                // Walks up the chain, saving each ancestor that is itself a parent download as
                // DOWNLOADED with flag 1.
                while(isParent == true){
                    FilrDatabaseHelper.saveFolderDownloadState(context,
                            parent,
                            FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED,
                            isParent ? 1 : 0);
                    parent = FilrDatabaseHelper.getParentEntry(context, parent);
                    isParent = FilrDatabaseHelper.isParentDownload(context, parent);

                }
                // The loop exits only when isParent is false, so this branch always runs and saves
                // the topmost ancestor as DOWNLOADED with flag 0.
                if(!isParent){
                    FilrDatabaseHelper.saveFolderDownloadState(context,
                            parent,
                            FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED,
                            isParent ? 1 : 0);
                }
            }
        }
    }

    /**
     * Refresh the file data on the database if it is available for download.
     */
    public static void refreshFileByVibeId(Context context, String vibeFileId) {
        // Only the first matching row is used.
        Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.FILE_URI,
                null,
                 "vibe_file_id = " + vibeFileId,
                null, null);

        if (cursor != null && cursor.moveToFirst()) {
            FilrItem file = new FilrItem(cursor);
            // The database row is deleted before the downloaded copy is removed, so a failure to
            // open the FileManager leaves the copy on disk while its row is already gone.
            if(!file.isFolder()) {
                FilrDatabaseHelper.deleteFile(context, file);
                try {
                    FileManager.getInstance(context).removeFromDownloads(file, null);
                } catch (IOException e) {
                    Log.e("SyncService", "Failed to open file manager.", e);
                }
            }
            // Folders are handled only through the database; no FileManager call is made for them.
            if (file.isFolder()) {
                FilrDatabaseHelper.deleteFolder(context, file);
            }
        }
    }

    /**
     * @param type request the given collection type
     */
    private void requestCollection(FileSection type) {
        // Each call starts a separate request to FilrRestService; startService returns at once, so
        // the collection arrives asynchronously.
        Intent restIntent = new Intent(this, FilrRestService.class);
        restIntent.putExtra("command", 17);
        restIntent.putExtra("collection_type", type);
        startService(restIntent);
    }

    /**
     * Broadcast the progress of the file downloads.
     * @param file The file being synced
     * @param bytesDownloaded Number of bytes written to disk or -1 to signal failure
     * @param status Status of the download
     * @param responseCode HTTP response code from the download attempt.
     */
    private void broadcastDownloadProgress(final FilrItem file, final long bytesDownloaded,
                                           final int status, final int responseCode)
    {
        // Receivers read the item, the bytes written, the status and the response code; the
        // callers here send status 1 while downloading, status 2 with -1 bytes on failure, and
        // always 0 as the response code.
        Intent intent = new Intent("com.novell.filr.android.service.SYNC_DOWNLOAD_PROGRESS");
        intent.putExtra("filr_item", file);
        intent.putExtra("bytes_written", bytesDownloaded);
        intent.putExtra("status", status);
        intent.putExtra("response_code", responseCode);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reconcile downloaded file from the sync service so that it gets synced again.
     * @param serverCopy - Current file on the server
     * @param cachedCopy - Last known meta data of the file
     */
    private void reconcileDownloadedFile(FilrItem serverCopy, FilrItem cachedCopy)
    {
        // A missing server or cached copy leaves the download row untouched.
        if(serverCopy == null || cachedCopy == null) return;

        FileManager fileManager;
        try
        {
            // Without a FileManager, no change can be applied to the cache, so the method returns
            // before reading the download row.
            fileManager = FileManager.getInstance(this);
        }
        catch(IOException e)
        {
            Log.e("SyncService", "Failed to open file manager.", e);
            return;
        }

        // Only the first download row for the entry id is examined.
        Cursor cursor = getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
                qualify("entry_id") + " = ?", new String[] { String.valueOf(serverCopy.getEntryId()) }, null);

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                // Rows of any type other than DOWNLOAD are treated as cache entries that can be
                // discarded.
                final boolean permanentDownload = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
                        == DownloadsColumns.DownloadType.DOWNLOAD.ordinal();
                final long downloadRowId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                final int downloadedVersion = cursor.getInt(cursor.getColumnIndexOrThrow(
                        "downloaded_version"));
                final long modifiedTime = (long) cursor.getDouble(cursor.getColumnIndexOrThrow(
                        "modified_time"));
                final String file = cursor.getString(cursor.getColumnIndexOrThrow(
                        "fs_path"));
                // A changed permanent download is fetched again; a changed cache entry is removed
                // from disk and its row deleted, and it is not fetched here.
                if(hasChanged(serverCopy, downloadedVersion, modifiedTime))
                {
                    if(permanentDownload)
                    {
                        Log.d("SyncService", "Syncing changes for downloaded file "+serverCopy.getName());
                        syncFileDownload(serverCopy, permanentDownload);
                    }
                    else
                    {
                        // nuke it
                        Log.d("SyncService", "removing file from cache because it has changed on server "+serverCopy.getName());
                        fileManager.removeFromCache(serverCopy);
                        FilrDatabaseHelper.deleteDownload(this, downloadRowId);
                    }
                }
                else if(permanentDownload && (file == null
                        || (file != null && !new File(file).exists())))
                {
                    Log.d("SyncService", "Downloaded file is missing from disk, redownloading "+serverCopy.getName());
                    // a download without a stored path or with a missing file is fetched again
                    syncFileDownload(serverCopy, permanentDownload);
                }

                // fetch the remote entry again for a permanent download
                if (permanentDownload)
                    new RemoteFileFetcher(getApplicationContext()).fetchRemote(serverCopy.getEntryId(), serverCopy.getEntryUrl(), null);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    }

    /**
     * Downloads the given file again and broadcasts the download progress.
     * @param file - File to sync.
     */
    private void syncFileDownload(final FilrItem file, final boolean permanentDownload)
    {
        try
        {
            // For a file inside a folder download, the folder and its ancestors are marked
            // PROGRESS before the transfer starts.
            boolean parentDownload = FilrDatabaseHelper.isParentDownload(getApplicationContext(),file);
            if(parentDownload){
                startDownloadChain(getApplicationContext(), file);
            }
            // The download runs synchronously on this worker thread; the listener never reports
            // cancellation and forwards each progress value as a status-1 broadcast.
            final File downloaded = FileDownloadService.downloadFile(this, file, permanentDownload,
                    new FileManager.ProgressListener()
                    {
                        @Override
                        public boolean isCancelled()
                        {
                            return false;
                        }

                        @Override
                        public void onProgress(long downloaded)
                        {
                            broadcastDownloadProgress(file, downloaded, 1, 0);
                        }
                    });
            // The download row records the returned local file, and only then is the parent chain
            // checked for completion.
            FilrDatabaseHelper.markDownloaded(this, file, downloaded);
            parentDownload = FilrDatabaseHelper.isParentDownload(getApplicationContext(),file);
            if(parentDownload){
                updateParentDownloadState(getApplicationContext(),file);
            }
        }
        catch (Exception e)
        {
            Log.e("SyncService", "Failed to sync file, download failed "+file.getName(), e);
            broadcastDownloadProgress(file, -1, 2, 0);
        }
    }

    /**
     * Check to see if the filr item has changed from the file we pulled from cache
     */
    private static boolean hasChanged(FilrItem file, int versionDownloaded, long modifiedTime)
    {
        // A stored version of 0 or more is compared by version; -1 falls back to modification
        // time. Example: downloaded version 3 and server version 4 means changed; with -1, a
        // server time of 1000 against a stored 900 means changed. Equal values count as unchanged.
        if(versionDownloaded > -1)
            return file.getVersion() > versionDownloaded;
        return file.getLastModified().getTime() > modifiedTime;
    }

    private long getLastSyncTime()
    {
        Cursor cursor = getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI,
                new String[] { "sync_time" },
                BaseColumns._ID + " = ?", new String[] { String.valueOf(
                        FilrPreferences.getAccountId(this))}, null);
        // Stays 0 when the query fails or the account row is missing, which makes the next sync
        // due at once.
        long syncTime = 0;
        if(cursor != null)
        {
            if(cursor.moveToFirst())
                syncTime = (long)cursor.getDouble(cursor.getColumnIndexOrThrow(
                        "sync_time"));
            cursor.close();
        }
        return syncTime;
    }

    /**
     * Marks the folder of the item and its parent chain as download in progress.
     */
    public static void startDownloadChain(final Context context, FilrItem entry){
        // The entry's folder row is saved as a DOWNLOAD in PROGRESS with flag 1, and then its
        // ancestors are walked.
        FilrItem entity = FilrDatabaseHelper.findFolderByEntryId(context, entry.getEntryId());
        FilrDatabaseHelper.saveDownload(context, entity, null, new Date(), DownloadsColumns.DownloadType.DOWNLOAD,
                DownloadsColumns.DownloadState.PROGRESS, 1);
        boolean isParent = FilrDatabaseHelper.isParentDownload(context, entity);
        if(isParent){
            FilrItem parent = FilrDatabaseHelper.getParentEntry(context, entity);
            isParent = FilrDatabaseHelper.isParentDownload(context, parent);
            // iterate over the parents to update children to be downloaded.
            while(isParent == true){
                FilrDatabaseHelper.saveFolderDownloadState(context,
                        parent,
                        DownloadsColumns.DownloadState.PROGRESS,
                        isParent ? 1 : 0);
                parent = FilrDatabaseHelper.getParentEntry(context, parent);
                isParent = FilrDatabaseHelper.isParentDownload(context, parent);

                // also mark the root item of the chain
                if(!isParent){
                    FilrDatabaseHelper.saveFolderDownloadState(context,
                            parent,
                            DownloadsColumns.DownloadState.PROGRESS,
                            isParent ? 1 : 0);
                }
            }
            // After the loop isParent is false; when the loop never ran, this is the only write
            // for the direct parent, otherwise it repeats the state already written for the
            // topmost ancestor.
            if(!isParent){
                FilrDatabaseHelper.saveFolderDownloadState(context,
                        parent,
                        DownloadsColumns.DownloadState.PROGRESS,
                        0);
            }

        }

    }

    /**
     * Used by SyncDownloadTask; unlike syncFileDownload it sends no progress broadcasts and
     * records FAILURE in the database on error.
     */
    private static void downloadFile(Context context, FilrItem entry, final boolean downloadFullFile){
        try
        {
            boolean parentDownload = FilrDatabaseHelper.isParentDownload(context, entry);
            if(parentDownload){
                startDownloadChain(context, entry);
            }
            final File downloaded = FileDownloadService.downloadFile(context, entry, downloadFullFile,
                    new FileManager.ProgressListener()
                    {
                        @Override
                        public boolean isCancelled()
                        {
                            return false;
                        }

                        @Override
                        public void onProgress(long downloaded)
                        {
                        }
                    });

            // The download row records the returned local file before the parent chain is checked
            // for completion.
            FilrDatabaseHelper.markDownloaded(context, entry, downloaded);
            parentDownload = FilrDatabaseHelper.isParentDownload(context, entry);
            if(parentDownload){
                updateParentDownloadState(context, entry);
            }
        }
        catch (Exception e)
        {
            Log.e("SyncService", "Failed to sync file, download failed "+entry.getName(), e);
            // The file's row becomes FAILURE with flag -1.
            FilrDatabaseHelper.saveDownload(context, entry, null, new Date(), DownloadsColumns.DownloadType.DOWNLOAD,
                    DownloadsColumns.DownloadState.FAILURE, -1);
            if(FilrDatabaseHelper.isParentDownload(context, entry)){
                FilrItem parent = FilrDatabaseHelper.getParentEntry(context, entry);
                // Starts as true, so the direct parent is always marked FAILURE once before the
                // chain test; each further ancestor is marked until a non-parent-download entry is
                // reached, and that entry is marked as well.
                boolean isParent = true;
                // mark the parent chain as failed
                while(isParent){
                    FilrDatabaseHelper.saveFolderDownloadState(context, parent,
                            DownloadsColumns.DownloadState.FAILURE, -1);
                    parent = FilrDatabaseHelper.getParentEntry(context, parent);
                    isParent = FilrDatabaseHelper.isParentDownload(context, parent);
                    if(!isParent){
                        FilrDatabaseHelper.saveFolderDownloadState(context, parent,
                                DownloadsColumns.DownloadState.FAILURE, -1);
                    }
                }
            }
        }
    }

    private void syncCollections()
    {
        // Collections are requested only when a site config is loaded, but the path caches are
        // cleared in either case.
        if(FilrAppState.getInstance().getConfig() != null) {
            requestCollection(FileSection.SHARED_WITH_ME);
            requestCollection(FileSection.MY_FILES);
            requestCollection(FileSection.SHARED_BY_ME);
            requestCollection(FileSection.NET_FOLDERS);
            requestCollection(FileSection.PUBLIC);
        }

        // Runs right after the requests are started, not after their results arrive, because
        // startService does not wait.
        PathUtils.clearAllCaches();
    }

    public static void createNotificationChannel3(Context context) {
        // onHandleIntent builds its notification on the same "sync" channel id, so this must run
        // first on Android O and later; creating a channel again with the same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("sync", context.getString(R.string.sync_notification), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            NotificationManager notificationManager = SyncService.getNotificationManager(context);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Called to update the state of a file on the database based on how it's state
     * on the server. If the file is a downloaded file then we will queue update its
     * cached version if it has been changed.
     */
    public static void syncFileState(Context context, FilrItem file)
    {
        // Any pending parent-download row for the item is settled before the item's own row is
        // saved.
        markFileDownloaded(context, file);
        if(file.isFolder()) {
            FilrDatabaseHelper.updateFolderSyncTime(context, file);
            FilrDatabaseHelper.saveFolder(context, file);
        }
        else
        {
            // After the file row is saved, any download row for the same entry id, of any type, is
            // checked for staleness.
            FilrDatabaseHelper.saveFile(context,file,null,null);
            // check if we need to refresh the downloaded file
            Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
                    qualify("entry_id") + " = ?", new String[] { String.valueOf(file.getEntryId()) }, null);

            if(cursor != null && cursor.moveToFirst())
            {
                // we have a downloaded version, make sure it's current !
                final int downloadedVersion = cursor.getInt(cursor.getColumnIndexOrThrow(
                        "downloaded_version"));
                final long modifiedTime = (long) cursor.getDouble(cursor.getColumnIndexOrThrow(
                        "modified_time"));
                // A stale downloaded copy is queued for a background full-file download.
                if(hasChanged(file, downloadedVersion, modifiedTime))
                    SyncService.enqueueDownloadTask(context, file);
            }
            if(cursor != null)
                cursor.close();
        }
    }

    public static NotificationManager getNotificationManager(Context context) {
        // Not refreshed once set; every later caller gets the manager from the first Context
        // passed in.
        if (notificationManager == null) {
            notificationManager = (NotificationManager)
                    context.getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private void syncDownloads2(){
        Cursor cursor;
        final Map<String, FilrItem> downloadedFiles = new HashMap<>();
        // Selects top-level download rows plus child rows of folder downloads that are neither
        // DOWNLOADED nor FAILURE.
        cursor = getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
                qualify("parent_download") + " = 0 OR ( " +
                        qualify("parent_download") + " = 1 AND download_state <> "
                        + FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED.ordinal()
                        + " AND download_state <> "
                        + FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE.ordinal()+ " ) ",
                null, null);

        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                FilrItem entry = new FilrItem(cursor);
                // Keyed by vibe_file_id, so when two rows share an id only the last one read is
                // kept.
                downloadedFiles.put(cursor.getString(cursor.getColumnIndex(
                        "vibe_file_id")), entry);
            }
            cursor.close();
        }

        if(downloadedFiles.isEmpty() == false) {
            try
            {
                // One server request covers every id; each returned item is reconciled and removed
                // from the map, so only ids the server did not return remain. Example: with a, b
                // and c stored and a and c returned, b's local file and row are deleted.
                List<FilrItem> files = FilrRestService.fetchByIds(downloadedFiles.keySet());
                for(FilrItem item : files)
                {
                    // If the server returns an id not in the map, remove yields null and
                    // reconcileDownloadedFile returns without changes.
                    reconcileDownloadedFile(item, downloadedFiles.remove(item.getVibeFileId()));
                }

                // handle the files we didn't find on the server, nuke from db and cache
                for(FilrItem file : downloadedFiles.values())
                {
                    Log.d("SyncService", "Removing file as it no longer exists on server "+file.getName());
                    Cursor results = getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
                            qualify("entry_id") + " = ?", new String[]{
                                    String.valueOf(file.getEntryId())}, null);
                    if (results != null) {
                        if (results.moveToFirst()) {
                            final long rowId = results.getLong(results.getColumnIndexOrThrow(BaseColumns._ID));
                            final String path = results.getString(results.getColumnIndexOrThrow("fs_path"));
                            // A row without a path only has its database entry removed; a failed
                            // file delete is logged and the row is deleted anyway.
                            if (path != null) {
                                File filePath = new File(path);
                                if (filePath.delete()) {
                                    // we're done
                                } else {
                                    Log.e("SyncService", "Unable to remove file.");
                                }
                            }
                            FilrDatabaseHelper.deleteDownload(this, rowId);
                        }
                        results.close();
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("SyncService", "syncDownloads(): failed to get meta info for files", e);
            }
        }

    }


    /**
     * Runs the static downloadFile with downloadFullFile set to true off the calling thread and
     * keeps the given Context until it finishes.
     */
    private static class SyncDownloadTask extends AsyncTask<Long, Long, Long> {
        FilrItem entry;
        Context context;
        public SyncDownloadTask(Context context, FilrItem entry){
            this.entry = entry;
            this.context = context;
        }
        @Override
        protected Long doInBackground(Long... bytes) {
            downloadFile(context, this.entry,true);
            return null;
        }
    }

    /**
     * Downloads the given file in the background.
     */
    public static void enqueueDownloadTask(Context context, FilrItem fileEntry){

        SyncDownloadTask task2 = new SyncDownloadTask(context, fileEntry);
        // AsyncTask.execute runs tasks one at a time on a shared background thread, so queued
        // downloads do not overlap.
        task2.execute(new Long[0]);
    }

    /**
     * Synchronize recents list again any changes to files through the Filr API.
     * Removes all files from the database that are no longer available.
     */
    private void syncRecents()
    {
        Cursor cursor;
        // load up the IDs of the recent files in the database
        final Map<String, Long> recents = new HashMap<>();
        // Maps each recent's vibe_file_id to its row id; duplicate ids keep only the last row id.
        cursor = getContentResolver().query(FilrDatabaseProvider.RECENT_FILES_URI, null, null, null, null);
        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                recents.put(
                        cursor.getString(cursor.getColumnIndexOrThrow(
                                "vibe_file_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
            }
            if(!recents.isEmpty()) {
                // pull remote file entry data
                try
                {
                    // Any id the server returns is dropped from the map; the rows left are treated
                    // as deleted on the server.
                    List<FilrItem> entries = FilrRestService.fetchByIds(recents.keySet());
                    // process server response
                    for(FilrItem entry: entries) {
                        recents.remove(entry.getVibeFileId());
                    }
                    // handle unaccounted entries which have been deleted
                    for(Long rowId : recents.values())
                    {
                        Log.d("SyncService", "removing recent id = "+rowId);
                        // Rows are read from RECENT_FILES_URI but deleted through RECENT_URI with
                        // the row id appended.
                        Uri uri = ContentUris.withAppendedId(FilrDatabaseProvider.RECENT_URI, rowId);
                        assert uri != null;
                        getContentResolver().delete(uri, null, null);
                    }
                }
                catch (Exception e)
                {
                    Log.e("SyncService", "Error syncing recents", e);
                }
            }
            cursor.close();
        }

    }


    public static void markFileDownloaded(final Context context, FilrItem file) {
        // Only files inside a folder download are handled; a pending download row for the entry id
        // is looked up.
        if(FilrDatabaseHelper.isParentDownload(context,file)) {
            int isParent = FilrDatabaseHelper.isParentDownload(context,file)?1:0;
            Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
                    qualify("entry_id") + " = ? AND download_state <> "
                            + FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED.ordinal(),
                    new String[] { String.valueOf(file.getEntryId()) }, null);

            if (cursor != null && cursor.moveToFirst()) {
                FilrItem filrItem = new FilrItem(cursor);
                // The column is read by position, index 1 when the row is itself a parent download
                // and 0 otherwise; the row is saved as DOWNLOADED with flag 0 only when that
                // column holds 0.
                boolean parentDownload = (cursor.getInt(FilrDatabaseHelper.isParentDownload(context, filrItem)?1:0)==0);

                if (parentDownload) {
                    FilrDatabaseHelper.saveDownload(context, filrItem, null, new Date(), DownloadsColumns.DownloadType.DOWNLOAD,
                            DownloadsColumns.DownloadState.DOWNLOADED, 0);

                }
            }
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * After a file is downloaded its immediate parent is checked; if the parent is downloaded,
     * the file's folder download state is marked as downloaded.
     */
    public static void markParentsDownloaded(Context context, FilrItem file){
        // Starts from the file's direct parent; the loop condition stops on an entry id of -100.
        FilrItem parent = FilrDatabaseHelper.getParentEntry(context, file);
        Long parentId = parent.getEntryId();

        boolean parentDownloaded = true;

        while (parentId != -100){
            parentDownloaded = FilrDatabaseHelper.isFolderDownloaded(context, parent);
            // When the parent is downloaded, the given item itself is saved as DOWNLOADED with
            // flag 1 and the parent pointer moves up one level; both branches end in break, so the
            // body runs at most once.
            if(parentDownloaded == true) {
                FilrDatabaseHelper.saveFolderDownloadState(context, file,
                        FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED,
                        1);
                parent = FilrDatabaseHelper.getParentEntry(context, parent);
                parentDownloaded = FilrDatabaseHelper.isFolderDownloaded(context, parent);
                parentId = parent.getEntryId();
            }
            else{
                break;
            }
            break;
        }
    }

    public static void toggleFileDownload(Context context, FilrItem file) {
        if(file.isFolder()){
            boolean parentDownload = FilrDatabaseHelper.isParentDownload(context, file);
            // need to check here first if there are any files to be downloaded form it
            long folderRowId = FilrDatabaseHelper.findFolderRowIdByVibeId(context, file.getEntryId());
            int size = FilrDatabaseHelper.getFolderChildren(context, folderRowId).size();
            // A folder with no children is marked DOWNLOADED with flag 1 at once, since nothing
            // needs to be fetched.
            if(size == 0){
                FilrDatabaseHelper.saveFolderDownloadState(context, file,
                        FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED,
                        1);
            }
            else{
                markParentsDownloaded(context, file);
                parentDownload = FilrDatabaseHelper.isParentDownload(context, file);
                FilrDatabaseHelper.updateFolderSyncTime(context, file);
                FilrDatabaseHelper.saveFolder(context, file);
                // The folder's flag follows whether it belongs to a parent download at this point.
                FilrDatabaseHelper.saveFolderDownloadState(context, file,
                        FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED,
                        parentDownload ? 1 : 0);
            }
        }else{
            FilrDatabaseHelper.saveFile(context,file,null,null);

            // When DownloadUtils.tooManyFiles is set, the file is recorded as FAILURE and a
            // download event with code 3 is raised instead of queuing a download.
            if(DownloadUtils.tooManyFiles){
                FilrDatabaseHelper.saveDownload(context, file, null, new Date(), DownloadsColumns.DownloadType.DOWNLOAD,
                        DownloadsColumns.DownloadState.FAILURE, 1);
                FilrDatabaseHelper.saveFile(context,file,null,null);
                NotificationHelper.notifyDownloadEvent(context, file, 3);
                return;
            }

            // The row is set to PROGRESS with flag 1; the download itself is queued below only
            // when the file is in a parent download.
            FilrDatabaseHelper.saveDownload(context, file, null, new Date(), DownloadsColumns.DownloadType.DOWNLOAD,
                    DownloadsColumns.DownloadState.PROGRESS, 1);

            boolean isParent = FilrDatabaseHelper.isParentDownload(context,file);
            if(isParent){
                FilrItem entity = FilrDatabaseHelper.findFolderByEntryId(context, file.getEntryId());
                isParent = FilrDatabaseHelper.isParentDownload(context, entity);
                // iterate over the parents to update children to be downloaded.
                while(isParent == true){
                    // The pointer moves up before each write, so the starting folder is not
                    // written here. Example: folder F and its parent P are parent downloads under
                    // root R; P and then R get PROGRESS with -1, and R is rewritten below with 0.
                    entity = FilrDatabaseHelper.getParentEntry(context, entity);
                    FilrDatabaseHelper.saveFolderDownloadState(context,
                            entity,
                            DownloadsColumns.DownloadState.PROGRESS,
                            -1);
                    isParent = FilrDatabaseHelper.isParentDownload(context, entity);
                }
                // mark the root item of the chain
                if(!isParent){
                    FilrDatabaseHelper.saveFolderDownloadState(context,
                            entity,
                            DownloadsColumns.DownloadState.PROGRESS,
                            0);
                }
                enqueueDownloadTask(context, file);

            }
        }
    }

    /** Restarts the first failed folder download.
     */
    public void retryFailedDownloads(final Context context){
        Cursor cursor;
        // Selects failed top-level folder rows; only the first is restarted and the rest are only
        // logged.
        cursor = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null,
                "parent_download = 0 AND ( download_state ="
                        + FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE.ordinal()
                        + ")", null, null);

        if(cursor != null)
        {
            if(cursor.moveToFirst()){
                FilrItem entry = new FilrItem(cursor);
                DownloadUtils.startDownloadService(context, entry);

            }
            while(cursor.moveToNext())
            {
                Log.e("download error", "syncFolders: ");
            }
            cursor.close();
        }

    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        SiteInfo config = FilrAppState.getInstance().getConfig();
        // Without a site config the run does nothing at all, including the start and finish
        // broadcasts.
        if(config == null)
            return;

        final long LastSync = getLastSyncTime();
        // The interval is configured in minutes; 15 gives 900000 ms, so a sync stored at t is due
        // again from t + 900000.
        final long interval = config.getSyncInterval() * 60 * 1000L;
        final long currentTime = new Date().getTime();
        final boolean shouldSync = currentTime >= (LastSync + interval);

        // A forced sync ignores both the interval and the Wi-Fi restriction.
        boolean forceSync = intent.getBooleanExtra("force_sync", false);

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Broadcast to UI if available that sync started
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

boolean onlyWifi = false;


        if(forceSync|| shouldSync) {
            if(!forceSync) {
                // Downloads are skipped when the preference asks for Wi-Fi only and
                // NetworkMonitor's isConnected returns false; the job service is started only for
                // non-forced runs.
                onlyWifi = FilrPreferences.isSyncOnlyOnWifi(this) && !NetworkMonitor.getInstance(this).isConnected();
                // run the jobScheduler service to check the state
                Intent jobService = new Intent(this, FilrSyncJobService.class);
                startService(jobService);
            }
            else{
                onlyWifi= false;
            }
            broadcastManager.sendBroadcast(new Intent("com.novell.filr.android.service.SYNC_STARTED"));

            // The channel must exist before a builder bound to "sync" is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel3(getApplicationContext());
                notificationBuilder = new Notification.Builder(getApplicationContext(), "sync");
            } else {
                notificationBuilder = new Notification.Builder(getApplicationContext());
            }

            final Intent emptyIntent = new Intent();
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, emptyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Setting title
            notificationBuilder.setContentTitle(getResources().getString(R.string.sync_in_progress));
            //Icon
            notificationBuilder.setSmallIcon(R.drawable.sync_notify_animation);
            notificationBuilder.setOngoing(true);

            notificationBuilder.setContentIntent(pendingIntent);

            notificationBuilder.setTicker(getResources().getString(R.string.sync_in_progress));

            //building the notification.
            notificationBuilder.build();

            // Collections, recents and the device list are synced even when the download work is
            // skipped.
            syncCollections();
            syncRecents();
            refreshServerDevices();
            // The ongoing notification with id 0 is shown only for the download work and is
            // cancelled once it ends.
            if(!onlyWifi) {
                notificationManager.notify(0, notificationBuilder.build());

                syncDownloads2();
                retryFailedDownloads(this.getApplicationContext());
                collectDownloadedFolders(this.getApplicationContext());

                notificationManager.cancel(0);
            }
            // The time taken before the sync started is stored even when downloads were skipped,
            // so the next interval counts from the start of this run.
            saveSyncTime(currentTime);

            broadcastManager.sendBroadcast(new Intent("com.novell.filr.android.service.SYNC_FINISHED"));
        }
    }
}
