/*
 * Keeps downloaded files in a size-bounded, least-recently-used disk cache under the app's files
 * directory, recording each file as a CACHE-type row in the downloads table. The in-memory
 * cacheSize is rebuilt from those rows at construction, after stale rows and unrecorded files are
 * removed, then raised by putFile and lowered by trimming and removal. When it exceeds maxSize, a
 * background trim deletes the rows and files with the oldest timestamps; getFileIfFresh refreshes
 * a row's timestamp on each hit. putFile, getFileIfFresh, removeFile2 and the trim task all hold
 * the instance's monitor, so they never interleave.
 */
package com.novell.filr.android.service;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadType;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.FilrUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The class evicts the least recently used files from the cache. This cache
 * will do no checks to determine if the file already exists. If it is
 * downloaded, it is put in the cache and will overwrite existing any similarly
 * named existing file.
 * 
 */
public class FileCache {

	private static FileCache instance;
	File cacheDir;
	/**
	 * Limit in bytes, derived from the preference in megabytes.
	 */
	long maxSize;
	/**
	 * Sum of the sizes of cached files in bytes, held only in memory.
	 */
	long cacheSize;
	private Context context;
	/**
	 * With zero core threads, a maximum of one and an unbounded queue, trims run one at a time on
	 * a single worker that exits after 60 idle seconds.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 60L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private final Runnable trimTask = new Runnable() {
		public void run() {
			synchronized (FileCache.this) {
				trimToSize2();
			}
		}
	};

	private FileCache(Context context) throws IOException {
		this.context = context;
		// Casting to long before multiplying avoids int overflow: a 2048 MB preference gives
		// 2,147,483,648 bytes, one past the int range.
		maxSize = (long) FilrPreferences.getMaxCacheSize(context) * 1024 * 1024;
		File cache = context.getFilesDir();
		if (cache != null) {
			cacheDir = new File(cache.getAbsolutePath() + "/cache/files");
			// An existing directory is reused; IOException is thrown only if it is absent and
			// cannot be created.
			if (!cacheDir.exists() && !cacheDir.mkdirs()) {
				throw new IOException("Unable to create cache directory.");
			}
		} else {
			throw new IOException("Unable to open cache directory.");
		}
		loadExistingEntries();
	}

	public synchronized static FileCache getInstance(Context application)
			throws IOException {
		if (instance == null) {
			instance = new FileCache(application);
		}
		return instance;
	}

	/**
	 * Two passes: rows with an empty path or a missing file are deleted and the rest add their
	 * stored size; then each file in the cache directory with no CACHE row of the same absolute
	 * path is deleted. Both passes are skipped if the first query returns null.
	 */
	private void loadExistingEntries() {
		cacheSize = 0;
		// Drop cache entries whose files no longer exist.
		Cursor cursor = context.getContentResolver().query(
				FilrDatabaseProvider.DOWNLOAD_URI,
				null,
				FilrDatabaseHelper.DownloadsColumns
						.qualify("type") + " = ?",
				new String[] { String.valueOf(DownloadType.CACHE.ordinal()) },
				null);
		
		if (null != cursor) {
			while (cursor.moveToNext()) {
				File file = null;
				String filePath = cursor.getString(cursor.getColumnIndex("fs_path"));
				if (!TextUtils.isEmpty(filePath)) {
					file = new File(filePath);
				}
				if (file == null || !file.exists()) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					FilrDatabaseHelper.deleteDownload(context, id);
				} else {
					long size = cursor.getLong(cursor.getColumnIndex("size"));
					cacheSize += size;
				}
			}
			cursor.close();
			Log.d("FileCacheV2", "Cache initialized. Current size is " + cacheSize);
			// Scan cache directory for any files that don't have a corresponding cache entry in the database
			File[] listFiles = cacheDir.listFiles();
			if (listFiles != null) {
				for (File file : listFiles) {
					Cursor fileCheck = context.getContentResolver().query(
							FilrDatabaseProvider.DOWNLOAD_URI,
							null,
							FilrDatabaseHelper.DownloadsColumns
									.qualify("fs_path")
									+ " = ? AND "+
							FilrDatabaseHelper.DownloadsColumns
									.qualify("type")
									+ " = "+DownloadType.CACHE.ordinal(),
							new String[] { file.getAbsolutePath() },
							null);
					if (null == fileCheck || !fileCheck.moveToFirst()) {
						// Delete the file, since it does not have a database entry.
						file.delete();
						Log.d("FileCacheV2", "Deleting file because it has no cache entry in database " + file.getAbsolutePath());
					}
					if (fileCheck != null) { 
						fileCheck.close();
					}
				}
			}
		}
    }

	/**
	 * Removes the oldest cache entries as needed to bring the cache size
	 * down to {@link #maxSize}.
	 */
	private void trimToSize2() {
		// Oldest timestamp first, so files least recently written or touched are evicted first.
		Cursor cursor = context.getContentResolver().query(
				FilrDatabaseProvider.DOWNLOAD_URI,
				null,
				FilrDatabaseHelper.DownloadsColumns
						.qualify("type") + " = "
						+ DownloadType.CACHE.ordinal(),
				null,
				FilrDatabaseHelper.DownloadsColumns
						.qualify("timestamp") + " ASC");
		if (null != cursor) {
			// Example: with maxSize 100 MB and cacheSize 130 MB, removing rows of 20 MB and 15 MB
			// leaves 95 MB and the loop stops.
			while (cursor.moveToNext() && cacheSize > maxSize) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				long size = cursor.getLong(cursor.getColumnIndex("size"));
				String filePath = cursor.getString(cursor.getColumnIndex("fs_path"));
				Log.d("FileCacheV2", "Deleting file from cache "+filePath);
				File file = null;
				if (!TextUtils.isEmpty(filePath)) {
					file = new File(filePath);
				}
				if (file != null && file.exists()) {
					if (!file.delete()) {
						Log.w("FileCacheV2", "trimToSize(): failed to delete the file");
					}
				} else {
					Log.w("FileCacheV2", "trimToSize(): file doesn't exist");
				}
				// The row is deleted and its size subtracted even when the file was missing or not
				// deleted, so each pass of the loop lowers cacheSize.
				FilrDatabaseHelper.deleteDownload(context, id);
				cacheSize -= size;
			}
			cursor.close();
		}
	}

	/**
	 * Writes the stream into the cache and returns the cached file, or null
	 * if copying did not complete.
	 */
	public synchronized File putFile(FilrItem item, InputStream in, FileManager.ProgressListener listener)
			throws IOException {

		// Rejected before any bytes are written, since a file larger than the whole cache could
		// never fit.
		if (item.getSize() > maxSize) {
			Log.w("FileCacheV2",
					"File is too big for cache");
			throw new FileStorageException("File, " + item.getName() + ", is too big to put in cache");
		}

		if (FilrUtils.notEnoughSpace(item.getSize(), false)) {
			throw new ServerIOException("Not enough space", false);
		}

		String key = item.getVibeId();
		// Named by the item's vibe id, so downloading the same item again overwrites the old file.
		File entry = new File(cacheDir + "/" + key);
		try {
			if (!FileManager.copyStream(in, new BufferedOutputStream(new FileOutputStream(entry)),
					listener)) {
				entry.delete();
				return null;
			}
		} catch (IOException e) {
			if (entry.exists()) {
				entry.delete();
			}
			throw e;
		}
		// A copy that fails the check against the item is deleted and reported as
		// ServiceIOException.
		if (!FilrRestService.isFileCurrent(context, entry, item)) {
			entry.delete();
			throw new ServiceIOException();
		}

		// Adds the length actually written rather than the item's reported size.
		cacheSize += entry.length();
		if (cacheSize > maxSize) {
			// The trim needs this monitor, so it runs only after the row below is saved, and that
			// row's new date puts it last in eviction order.
			executor.execute(trimTask);
		}
		FilrDatabaseHelper.saveDownload(context,
				item,
				entry, new Date(),
				FilrDatabaseHelper.DownloadsColumns.DownloadType.CACHE, null,
				-1);
		return entry;
	}

	public File getFile(FilrItem item, Date modifiedDate) {
		return getFileIfFresh(item, modifiedDate, true);
	}

	/**
	 * Only the first matching row is examined. A row without a file is deleted and null returned.
	 * A file is stale when the item's version exceeds downloaded_version, or, with no version
	 * stored, when the stored modified_time is earlier than modifiedDate; stale entries are
	 * deleted and null returned. Example: downloaded_version 3 with item version 4 is stale.
	 */
	public synchronized File getFileIfFresh(FilrItem item, Date modifiedDate, boolean touch) {
		File file = null;
		Cursor cursor = context.getContentResolver()
				.query(FilrDatabaseProvider.DOWNLOAD_URI,
						null,
						FilrDatabaseHelper.DownloadsColumns
								.qualify("entry_id")
								+ " = " + item.getEntryId() + " AND " +
								FilrDatabaseHelper.DownloadsColumns
										.qualify("type")
								+ " = " + DownloadType.CACHE.ordinal(), null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				String filePath = cursor.getString(cursor
						.getColumnIndex("fs_path"));
				File entry = null;
				if (!TextUtils.isEmpty(filePath)) {
					entry = new File(filePath);
				}
				long id = cursor.getLong(cursor
						.getColumnIndex("_id"));
				if (entry != null && entry.exists()) {
					boolean bIsOld = false;
					int downloadedVersion = -1;
					try {
						downloadedVersion = cursor
								.getInt(cursor
										.getColumnIndex("downloaded_version"));
					} catch (Exception e) {
						Log.w("FileCacheV2",
								"downloaded_version is not set for file in cache");
					}
					if (downloadedVersion > -1) {
						bIsOld = item.getVersion() > downloadedVersion;
					} else {
						if ((long) cursor
								.getDouble(cursor
										.getColumnIndex("modified_time")) < modifiedDate
								.getTime()) {
							bIsOld = true;
						}
					}
					if (bIsOld) {
						Log.d("FileCacheV2", "File is in cache, but too old. Deleting...");
						// This item was in the cache, but it's too old.
						// Delete entry & file and return null.
						FilrDatabaseHelper.deleteDownload(context, id);
						if (null == entry || !entry.delete()) {
							Log.e("FileCacheV2",
									"removeFile(): failed to delete file, "
											+ entry.getAbsolutePath());
						}
						entry = null;
						file = null;
					} else {
						Log.d("FileCacheV2", "File is in cache, returning.");
						// This file is in the cache. Touch cache entry to
						// update time stamp.
						if (touch) {
							FilrDatabaseHelper.touchDownloadTimestamp(context,
									id);
						}
						file = entry;
					}
				} else {
					Log.w("FileCacheV2",
							"No file for cache entry, deleting entry.");
					// There is no file associated with this entry. Delete the
					// cache entry.
					FilrDatabaseHelper.deleteDownload(context, id);
				}
			}
			cursor.close();
		}
		return file;
	}

	public void clear() throws IOException {
		FilrDatabaseHelper.deleteCachedDownloads(context);
		FileManager.deleteRecursive(cacheDir, true);
		cacheSize = 0;
	}

	public void setMaxSize(int maxMegs) {
		// Same megabyte-to-byte conversion as the constructor.
		maxSize = (long) maxMegs * 1024 * 1024;
		if (cacheSize > maxMegs) {
			executor.execute(trimTask);
		}
	}

	/**
	 * Subtracts the item's reported size; when removeEntry is false the row stays pointing at a
	 * missing file, which the next lookup or the constructor's scan deletes.
	 */
	public synchronized void removeFile2(FilrItem item, boolean removeEntry) {

		Cursor cursor = context.getContentResolver()
				.query(FilrDatabaseProvider.DOWNLOAD_URI,
						null,
						FilrDatabaseHelper.DownloadsColumns
								.qualify("entry_id")
								+ " = " + item.getEntryId() + " AND " +
								FilrDatabaseHelper.DownloadsColumns
										.qualify("type")
								+ " = " + DownloadType.CACHE.ordinal(), null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				String filePath = cursor.getString(cursor
						.getColumnIndex("fs_path"));
				File entry = null;
				if (!TextUtils.isEmpty(filePath)) {
					entry = new File(filePath);
				}
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				if (entry != null && entry.exists()) {
					if (!entry.delete()) {
						Log.w("FileCacheV2",
								"removeFile(): failed to delete file from disk.");
					}
				} else {
					Log.w("FileCacheV2",
							"removeFile(): No file found for cache entry.");
				}
				cacheSize -= item.getSize();
				if (removeEntry) {
					FilrDatabaseHelper.deleteDownload(context, id);
				}
			}
			cursor.close();
		}
	}

	public long getSize() {
		return cacheSize;
	}
}
