/*
 * Manages local copies of server files in four places: a FileCache for short-lived copies, a
 * per-account downloads directory for files kept on the device, a scratch directory for temporary
 * copies, and a branding directory for one downloaded zip. The downloads table, queried through
 * the content resolver by entry id, records which files are in the downloads directory, so lookups
 * check it first and fall back to the cache. Transfers go to FileDownloadService and
 * FileUploadService, whose callbacks update the database and move files between downloads and
 * cache. copyStream is the shared byte pump and closes both streams it is given.
 */
package com.novell.filr.android.service;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.novell.filr.android.R;
import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadState;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadType;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.FilrUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Handles downloading files, uploading files and storing files in a cache or in the downloads directory.
 */
public class FileManager {

	private static final String TAG = "FileManager";

	/**
	 * Obtained once in the constructor; every cache operation in this class goes through it.
	 */
	private FileCache cache;
	private Context context = null;
	/**
	 * Created on the first getInstance call with that call's Context; Context arguments to later
	 * calls are ignored.
	 */
	private static FileManager instance = null;
	/** Directory where downloads are stored */
	private File downloadsDir;
	/** Directory used to store custom branding */
	private File brandingDir;

	private FileManager (Context context) throws IOException {
		this.context = context;
		// Throwing here makes getInstance throw and leaves instance null, so a later call tries
		// construction again.
		if (this.context.getFilesDir() == null) {
			throw new IOException("Unable to open cache directory.");
		}

		cache = FileCache.getInstance(context);
	}

	public static FileManager getInstance(Context context) throws IOException {
		if (instance == null) {
			instance = new FileManager(context);
		}
		return instance;
	}

	/** Get the {@link InputStream} associated with the given {@link Uri} */
	private InputStream openStream(Uri contentUri) {
		// Only content and file schemes are opened; any other scheme, a null scheme or an open
		// failure yields null, and copyStream then copies nothing and returns false.
		String scheme = contentUri.getScheme();
		InputStream stream = null;

		if (scheme != null) {
			if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
				try {
					stream = context.getContentResolver().openInputStream(contentUri);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "unable to get input stream", e);
				} catch (RuntimeException e) {
					Log.e(TAG, "error query content uri", e);
				}
			} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
				try {
					stream = new FileInputStream(contentUri.getPath());
				} catch (FileNotFoundException e) {
					Log.e(TAG, "unable to get input stream", e);
				}
			}
		}

		return stream;
	}

	/** Resolves file name from {@link Uri}. The mimetype is used to attach the file extension if necessary */
	private String resolveFileName(Uri contentUri, String mimetype) {
		// Kept only when neither the provider row nor the path gives a name.
		String displayName = "myfile";
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String scheme = contentUri.getScheme();

		if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(contentUri, null, null, null, null);
				if(cursor!=null){
					cursor.moveToFirst();
					// DISPLAY_NAME is preferred; TITLE is read only when the provider has no
					// DISPLAY_NAME column.
					int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					if (nameIndex >= 0) {
						displayName = cursor.getString(nameIndex);
						Log.d(TAG, "displayName is " + displayName);
					} else {
						int titleIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
						if (titleIndex >= 0) {
							displayName = cursor.getString(titleIndex);
							Log.d(TAG, "title is " + displayName);
						}
					}
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "failed to query content uri", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}			
		} else if (scheme == null || scheme.equals(ContentResolver.SCHEME_FILE)) {
			 // A null scheme is treated like a plain file path, so the last path segment becomes
			 // the name.
			 displayName = contentUri.getLastPathSegment();
		}

		if (!FileIconHelper.hasFileExtension(displayName)) {
			// determine the file extension from the mimetype
			String extension = mime.getExtensionFromMimeType(mimetype);
			if(TextUtils.isEmpty(extension) && !TextUtils.isEmpty(mimetype)){
				/*if we are not able to find extension from mime then we can check if the
				 * mime type is one of the generic mime types -
				 * image/*
				 * text/*
				 */
				if (mimetype.equalsIgnoreCase("image/*")){
					extension = "jpg";
				}else if (mimetype.equalsIgnoreCase("text/*")){
					extension = "txt";
				}					
			}
			if (!TextUtils.isEmpty(extension)) {
				displayName = displayName+"."+extension;
			}
		}
		return displayName;
	}

	private String sanitizeName(String name) {
		//Replace characters that are invalid in file names with _
		name= name.replace(':','_');
		name= name.replace('?','_');
		return name;
	}

	/**
	 * Deletes the children of a directory but never the directory itself. With the flag true,
	 * subdirectories are emptied before their own delete. With it false, a subdirectory is deleted
	 * directly, which File.delete does only when it is empty. The first failed delete throws and
	 * stops the walk.
	 */
	protected static void deleteRecursive(File file, boolean deleted) throws IOException {
		File[] list = file.listFiles();
		// listFiles returns null for a path that is not a directory or cannot be listed.
		if (list == null) { 
			throw new IllegalArgumentException("not a directory: " + file);
		}

		for (File toDelete : list) {
			if (deleted && toDelete.isDirectory()) {
				deleteRecursive(toDelete, deleted);
			}
			if (!toDelete.delete()) {
				throw new IOException("failed to delete file: " + toDelete);
			}
		}
	}

	/**
	 * Copies in 64 KB chunks and reports progress roughly every 128 KB, plus once at the end.
	 * Returns false when in is null, leaving out untouched and open, or when the listener cancels.
	 * Otherwise both streams are closed, even when an exception is thrown.
	 */
	public static boolean copyStream(InputStream in, OutputStream out, ProgressListener progressListener) throws IOException {
		boolean cancelled = false;

		if (in != null) {
			long bytesCopied = 0;
			long lastProgress = 0;
			long progressInterval = 1024*128;
			try {
				byte[] copyBuffer = new byte[64*1024];
				for (int bytesRead = in.read(copyBuffer); bytesRead > 0; bytesRead = in.read(copyBuffer)) {				
					out.write(copyBuffer, 0, bytesRead);

					if (progressListener != null) {
						// Cancellation is checked after the chunk is written, so a cancelled copy
						// leaves partial output that the caller must delete.
						if (progressListener.isCancelled()) {
							cancelled = true;
							break;
						}
						bytesCopied += bytesRead;
						// With full 64 KB reads, the gap first exceeds 131072 at 196608 bytes,
						// after the third chunk, so a report comes every third chunk.
						if ((bytesCopied-lastProgress) > progressInterval) {
							out.flush();	// make sure that the actual progress matches what we report
							progressListener.onProgress(bytesCopied);
							lastProgress = bytesCopied;
						}
					}
				}
				// The final report gives the exact total, which the interval check may not have
				// reported yet.
				if (progressListener != null && !cancelled) {
					progressListener.onProgress(bytesCopied);
				}
			} finally {
				in.close();
				out.flush();
				out.close();
			}	
		}

		return in != null && !cancelled;
	}

	/**
	 * Returns the file in the DownloadsDir if its in there.
	 * @param item FilrItem of the file expected
	 * @return File object if it was found in DownloadsDir else null.
	 */
	private File getDownloadFile(FilrItem item) {
		File file = null;
		// Only rows of type DOWNLOAD count. The first matching row's fs_path is returned without
		// checking that the file exists, so callers call exists() themselves.
		Cursor downloadCursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI,
				null, FilrDatabaseHelper.DownloadsColumns.qualify("entry_id") + " = " + item.getEntryId()
				+ " AND " + FilrDatabaseHelper.DownloadsColumns.qualify("type") + " = " 
				+ FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD.ordinal(), null, null);
		if (downloadCursor != null) {
			if (downloadCursor.moveToFirst()) {
				int column = downloadCursor.getColumnIndex("fs_path");
				if (column != -1) {
					String fileStr = downloadCursor.getString(column);
					if (!TextUtils.isEmpty(fileStr)) {
						file = new File(fileStr);
					}
				}
			}
			downloadCursor.close();
		}

		return file;
	}

	/**
	 * Returns the file system path on the phone where files are being downloaded to.
	 * File path is external_file_dir/account_id/downloads.
	 *  
	 * 
	 * @return File object that is the handle to the directory.
	 * @throws StorageException
	 */
	private File getDownloadsDir() throws StorageException {
		// The path is computed once and reused, so a later change of account id does not change
		// it. The mkdirs check below runs on every call, so a deleted directory is recreated.
		if (this.downloadsDir == null) {
			File filesDir = this.context.getExternalFilesDir(null);
			if (filesDir == null) {
				Log.e(TAG, "Unable to get downloads directory. External storage is not available.");
				throw new StorageException();
			}
			long accountId = FilrPreferences.getAccountId(this.context);
			this.downloadsDir = new File(filesDir.getAbsolutePath() +"/" + accountId + "/downloads");
		}
		if (!this.downloadsDir.exists() && !this.downloadsDir.mkdirs()) {
			Log.e(TAG, "Unable to to make subdirs. External storage is not writable?");
			throw new StorageException();
		}
		return this.downloadsDir;
	}

	private File getBrandingDir() throws StorageException {
		// Unlike downloads, the branding path does not depend on the account: it is always
		// filesDir/filr/branding.
		if (this.brandingDir == null) {
			File filesDir = this.context.getExternalFilesDir(null);
			if (filesDir == null) {
				Log.e(TAG, "Unable to get branding directory. External storage is not available.");
				throw new StorageException();
			}
			long accountId = FilrPreferences.getAccountId(this.context);
			this.brandingDir = new File(filesDir.getAbsolutePath() +"/" + "filr/branding");
		}
		if (!this.brandingDir.exists() && !this.brandingDir.mkdirs()) {
			Log.e(TAG, "Unable to to make subdirs. External storage is not writable?");
			throw new StorageException();
		}
		return this.brandingDir;
	}

	private File getScratchDir() throws StorageException {
		// Unlike the other directories, the scratch path is rebuilt on every call.
		File filesDir = this.context.getExternalFilesDir(null);
		if (filesDir == null) {
			Log.e(TAG, "Unable to make scratch copy. External storage not available.");
			throw new StorageException();
		}

		File scratchDir = new File(filesDir.getAbsolutePath() + "/scratch");
		// mkdirs returns false when the directory already exists, so only exists() can tell a real
		// failure.
		if (!scratchDir.mkdirs() && !scratchDir.exists()) {
			Log.e(TAG, "Unable to to make subdirs. External storage is not writable?");
			throw new StorageException();
		}

		return scratchDir;
	}

	/**
	 * Copies a local file into scratch under the item's name, overwriting any file of that name,
	 * and returns the copy.
	 */
	public File copyToScratch(FilrItem item, File file) throws IOException {
		File scratchDir = getScratchDir();

		File outFile = null;
		if (scratchDir != null) {
			outFile = new File(scratchDir + File.separator + item.getName());
			// Rejects names such as '../x', whose canonical path leaves the scratch directory,
			// before anything is opened.
			checkInsideDir(scratchDir, outFile);
			FileOutputStream fos;
			try {
				// If the raw name cannot be opened, it is retried once with ':' and '?' replaced;
				// a second failure throws FileNotFoundException.
				fos = new FileOutputStream(outFile);
			} catch (FileNotFoundException e) {
				//Let us check if the file provided by the user does not have a valid file name
				String fileName = item.getName();
				fileName = sanitizeName(fileName);
				outFile = new File(scratchDir + File.separator + fileName);
				checkInsideDir(scratchDir, outFile);
				fos = new FileOutputStream(outFile);
			}

			InputStream fin = new FileInputStream(file);

			BufferedOutputStream out = new BufferedOutputStream(fos);
			// copyStream closes fin and the buffered stream, and closing the buffered stream also
			// closes fos.
			copyStream(fin, out, null);
		}

		return outFile;
	}

	private static void checkInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling such as '/data/scratch2' from passing as inside
		// '/data/scratch'.
		if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IOException("Invalid file name: " + file.getName());
		}
	}

	protected File cacheStream(FilrItem item, InputStream stream, ProgressListener progressListener) throws IOException {
		return cache.putFile(item, stream, progressListener);
	}

	/**
	 * A downloads entry takes priority over the cache. If that entry's file has vanished the
	 * result is null and the cache is not consulted. The cache receives !skipCache as its third
	 * argument.
	 */
	public File getCachedFile(FilrItem item, boolean skipCache) {
		File file = getDownloadFile(item);
		if (file == null) {
			file = cache.getFileIfFresh(item, item.getLastModified(), !skipCache);
		} else if (!file.exists()){
			file = null;
		}
		return file;
	}

	protected File downloadBranding(InputStream stream, ProgressListener progressListener) throws IOException {
		String brandingDir = this.getBrandingDir().getAbsolutePath();
		// Every branding download overwrites the same branding.zip.
		File zipFile = new File(brandingDir + "/branding" + ".zip");

		// Write the zip file
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(zipFile));
		// copyStream returns false both on cancel and when stream is null; either way the partial
		// zip is deleted before throwing.
		if (!copyStream(stream, bos, progressListener)) {
			//looks like a cancel..
			zipFile.delete();
			throw new IOException("Failed to download, branding zip file. Connection failed.");
		}

		return zipFile;
	}

	/**
	 * Clears the cache and the scratch directory.
	 */
	public void clearCache() throws IOException {
		cache.clear();
		this.clearScratch();
	}

	public void trimCache(int mb) {
		// The megabyte figure is passed straight to the cache as its new limit.
		cache.setMaxSize(mb);
	}

	/**
	 * Upload files to a collection. Deletes the local copies of the files once they have been uploaded.
	 * @param collection The collection to upload the file to
	 * @param clipData The files to upload
	 */
	public void uploadFiles(FileSection section, final FilrItem collection, final FilrItem item, ClipData clipData,  String fileName, String mimetype, boolean isCameraClipData) throws IOException {
		// Staging directory in the app cache dir, named by row id then name; for example row 12
		// named 'Docs' gives '12Docs'. Every upload to that collection shares it, and it is
		// removed only when empty.
		File uploadDir = new File(context.getCacheDir(), String.valueOf(collection.getRowId()) + collection.getName());
		if (!uploadDir.exists()) {
			uploadDir.mkdir();
		}

		for (int i=0; i < clipData.getItemCount(); i++) {
			ClipData.Item dataItem = clipData.getItemAt(i);
			Uri uri = dataItem.getUri();
			String displayName = resolveFileName(uri, mimetype);

			InputStream inputStream = openStream(uri);
			FileOutputStream fos = null;
			File uploadFile = null;
			File scratchFile = null;
			// Camera path: the file at the Uri's path must be non-empty and its stream is copied
			// to fileName. A zero-length capture shows a toast and skips the item.
			if(isCameraClipData) {
				uploadFile =  new File(uploadDir,fileName);
				scratchFile = new File(uri.getPath());
				if((scratchFile.length()) == 0) {
					Toast.makeText(context, context.getResources().getString(R.string.camera_upload_error), Toast.LENGTH_SHORT).show();
					continue;
				}
				fos = new FileOutputStream(uploadFile);
				copyStream(inputStream, new BufferedOutputStream(fos), null);
			} else {
				// Other Uris: the staging file is named after the name resolved from the Uri and
				// mimetype.
				uploadFile =  new File(uploadDir, displayName);
			}
			final File resultFile = uploadFile;
			final File scratch = scratchFile;

			// item == null is passed as the fourth argument. The callbacks run later and are
			// responsible for deleting the staged file.
			FileUploadService.start(context, collection, item, resultFile, item == null, new ResultCallback<FilrItem>() {
				@Override
				public void onSuccess(FilrItem result) {
					try {

						// After a successful upload, if the entry has a downloads row, the staged
						// file overwrites its download path and the row is marked downloaded;
						// otherwise the uploaded content is put into the cache.
						long rowId = FilrDatabaseHelper.findDownloadRowId(context, result.getEntryId());
						if (rowId > -1) {
							String downloadPath = FilrDatabaseHelper.getDownloadPath(context, result.getEntryId());
							FileOutputStream fos = new FileOutputStream(new File(downloadPath));
							copyStream(new FileInputStream(resultFile), new BufferedOutputStream(fos), null);
							//update the database
							FilrDatabaseHelper.markDownloaded(context, result, new File(downloadPath));
						} else {
							cache.putFile(result, new FileInputStream(resultFile), null);
						}
					} catch (Exception e) {
						Log.e(TAG, "error updating/adding file after upload", e);
					} finally {
						// Cleanup runs whether or not the copy succeeded. The staging directory is
						// deleted only when no other pending upload still has a file in it.
						if (resultFile.exists()) {
							resultFile.delete();
						}
						//delete empty folder
						if (uploadDir.exists() && uploadDir.list().length == 0) {
							uploadDir.delete();
						}
						if(isCameraClipData){
							scratch.delete();
						}
					}
				}

				@Override
				public void onError(int errorCode, Throwable e) {
					Log.e(TAG, "error uploading file", e);
					resultFile.delete();
					//delete empty folder
					if (uploadDir.exists() && uploadDir.list().length == 0) {
						uploadDir.delete();
					}
				}
			});

			// copyStream has already closed this stream; a second close of a FileOutputStream has
			// no effect.
			if (fos != null) {
				fos.close();
			}
		}
	}

	public void removeFromCache(FilrItem that) {
		// The cache receives false as the second argument.
		cache.removeFile2(that, false);
	}

	/** Removes the entry from downloads directory and puts it into cache */ 
	public void removeFromDownloads(final FilrItem that, final ResultCallback<Void> userCallback) {
		// The downloaded copy is copied into the cache before it is deleted. The downloads row is
		// dropped even when no file was found. Failures are only logged, so the callback always
		// reports success.
		File file = this.getDownloadFile(that);
		if (file != null) {
			try {
				cache.putFile(that, new FileInputStream(file), null);
			} catch (IOException e) {
				Log.w(TAG, "removeFileFromDownloads(): unable to write file to cache", e);
			}
			if (file.exists() && !file.delete()) {
				Log.e(TAG, "removeFileFromDownloads(): failed to delete file from downloads!");
			}
		} else {
			Log.w(TAG, "removeFileFromDownloads(): file not in downloads directory.");
		}
		long rowid = FilrDatabaseHelper.findDownloadRowId(context, that.getEntryId());
		if (rowid > -1) {
			FilrDatabaseHelper.deleteDownload(context, rowid);
		}

		if (userCallback != null) {
			userCallback.onSuccess(null);
		}
	}

	/** Moves a cached file into the downloads directory, or starts a download if the file is not cached. */
	public void downloadFile2(final FilrItem that, final ResultCallback<File> userCallback, int threadID) {
		FilrDatabaseHelper.saveFile(this.context, that, null, null);
		// A cached copy is moved straight into downloads. Otherwise a PROGRESS row is written
		// before the network download starts, and that row is rewritten as FAILURE on error.
		File file = this.cache.getFile(that, that.getLastModified());

		if (file == null) {
			final FilrAppState sessionState = FilrAppState.getInstance();

			//first record the download as in progress
			FilrDatabaseHelper.saveDownload(this.context, that, null, new Date(), DownloadType.DOWNLOAD, DownloadState.PROGRESS,
					threadID);

			// true is passed where getFile2 passes whether the item is already downloaded;
			// onSuccess marks the row downloaded with the file the service returns.
			FileDownloadService.startDownload(context, sessionState.getConfig(), that, true, new ResultCallback<File>() {
				@Override
				public void onSuccess(File file) {
					FilrDatabaseHelper.markDownloaded(context, that, file);

					if (userCallback != null) {
						userCallback.onSuccess(file);
					}
				}

				@Override
				public void onError(int errorCode, Throwable e) {
					FilrDatabaseHelper.saveDownload(context, that, null, new Date(), DownloadType.DOWNLOAD, DownloadState.FAILURE,
							threadID);
					if (userCallback != null) {
						userCallback.onError(errorCode, e);
					}
				}
			});
		} else {
			try {
				// cacheDownloadedFile writes the downloads copy, removes the cache copy and marks
				// the row; the row is then saved again as DOWNLOADED with this threadID.
				File newFile = this.cacheDownloadedFile(that, file);
				FilrDatabaseHelper.saveDownload(this.context, that, null, new Date(), DownloadType.DOWNLOAD, DownloadState.DOWNLOADED,
						threadID);
				if (userCallback != null) {
					userCallback.onSuccess(newFile);
				}
			} catch (FileNotFoundException e1) {
				Log.e(TAG,  "downloadFile(): exception", e1);
				if (userCallback != null) {
					userCallback.onError(-1, e1);
				}
			} catch (IOException e1) {
				Log.e(TAG,  "downloadFile(): exception", e1);
				if (userCallback != null) {
					userCallback.onError(-1, e1);
				}
			}
		}
	}

	/**
	 * Unlike uploadFiles, an existing staging file of the same name is reused and inputStream is
	 * not copied. A zero-length source at uri only shows a toast, and no upload starts.
	 */
	public void uploadStream(InputStream inputStream, FileSection section, final FilrItem collection, final FilrItem item,String fileName, 
			Uri uri ) throws IOException {
		File uploadDir = new File(context.getCacheDir(), String.valueOf(collection.getRowId()) + collection.getName());
		if (!uploadDir.exists()) {
			uploadDir.mkdir();
		}

		File scratchFile = new File(uri.getPath());
		if((scratchFile.length()) == 0) {
			Toast.makeText(context, context.getResources().getString(R.string.camera_upload_error), Toast.LENGTH_SHORT).show();
		} else {

			FileOutputStream fos = null;

			File uploadFile =  new File(uploadDir,fileName);
			if (!uploadFile.exists()) {
				fos = new FileOutputStream(uploadFile);
				copyStream(inputStream, new BufferedOutputStream(fos), null);
			}

			final File resultFile = uploadFile;

			FileUploadService.start(context, collection, item, resultFile, item == null, new ResultCallback<FilrItem>() {
				@Override
				public void onSuccess(FilrItem result) {
					try {

						long rowId = FilrDatabaseHelper.findDownloadRowId(context, result.getEntryId());
						if (rowId > -1) {
							String downloadPath = FilrDatabaseHelper.getDownloadPath(context, result.getEntryId());
							FileOutputStream fos = new FileOutputStream(new File(downloadPath));
							copyStream(new FileInputStream(resultFile), new BufferedOutputStream(fos), null);
							//update the database
							FilrDatabaseHelper.markDownloaded(context, result, new File(downloadPath));
						} else {
							cache.putFile(result, new FileInputStream(resultFile), null);
						}
					} catch (Exception e) {
						Log.e(TAG, "error updating/adding file after upload", e);
					} finally {
						// The staged file is always deleted once the callback has copied or cached
						// it.
						resultFile.delete();
						//delete empty folder
						if (uploadDir.exists() && uploadDir.list().length == 0) {
							uploadDir.delete();
						}
					}
				}

				@Override
				public void onError(int errorCode, Throwable e) {
					Log.e(TAG, "error uploading file", e);
					resultFile.delete();
					//delete empty folder
					if (uploadDir.exists() && uploadDir.list().length == 0) {
						uploadDir.delete();
					}
				}
			});

			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Order matters: the downloads copy is written and verified before the cache copy is removed,
	 * so a failed write throws and leaves the cache copy in place.
	 */
	public File cacheDownloadedFile(FilrItem that, File file) throws IOException {
		File retFile = null;

		FileInputStream instream = new FileInputStream(file);
		retFile = writeDownload(that, instream, null);


		cache.removeFile2(that, false);
		FilrDatabaseHelper.markDownloaded(context, that, retFile);

		return retFile;
	}

	protected File writeDownload(FilrItem that, InputStream instream, ProgressListener progressListener) throws IOException {
		File retFile = null;
		File dir = getDownloadsDir();		

		// Space is checked against the item's declared size before any bytes are written.
		if (FilrUtils.notEnoughSpace(that.getSize(), true)) {
			Log.e(TAG, 
					"Unable to download file. Not enough space left on device.");
			throw new ServerIOException("Not enough space", true);
		}

		// The file on disk is named by getVibeId(), not by the display name.
		String path = dir.getAbsolutePath() + "/" + that.getVibeId();

		// Bytes go to a .tmp sibling that is renamed only after the copy finishes and
		// isFileCurrent accepts it, so the final path only ever holds a copy that passed both
		// checks.
		File tmpFile = new File(path + ".tmp");			
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile));

		if (!copyStream(instream, bos, progressListener)) {
			//looks like a cancel..
			tmpFile.delete();
			throw new IOException("Failed to download, " + that.getName() + ". Connection failed.");
		} else {
			// Keep the downloaded file only if it matches the file on the server
			if (!FilrRestService.isFileCurrent(context, tmpFile, that)){
				tmpFile.delete();
				throw new ServiceIOException();
			}
			
			File destFile = new File(path);
			if (tmpFile.renameTo(destFile)) {
				retFile = destFile;
			} else {
				throw new IOException("Failed to write file.");				
			}
		}	

		return retFile;
	}

	/** Gets a file from the downloads directory or cache.  If the file is not found then a download is
	 * started in the background. */
	public File getFile2(final FilrItem that, boolean skipCache) {
		// Returns a local file at once when one exists. Otherwise it returns null and starts a
		// background download whose result never reaches the caller. skipCache true always
		// triggers a download.
		File file = null;

		if (!skipCache) {
			File downloadFile = getDownloadFile(that);
			if (downloadFile == null) {
				file = cache.getFile(that, that.getLastModified());
			} else if(downloadFile.exists()){
				file = downloadFile;
			}
		}

		if (file == null) {
			Log.d(TAG, "getFile(): file not in cache. fetching from server...");
			final FilrAppState sessionState = FilrAppState.getInstance();

			// Whether the item is in downloads is passed to the service. onSuccess checks again
			// before marking the row, and errors are ignored.
			FileDownloadService.startDownload(context, sessionState.getConfig(), that, FilrDatabaseHelper.isDownloaded(context, that), new ResultCallback<File>() {
				@Override
				public void onSuccess(File file) {
					if (FilrDatabaseHelper.isDownloaded(context, that)) {
						FilrDatabaseHelper.markDownloaded(context, that, file);
					}
				}

				@Override
				public void onError(int errorCode, Throwable e) {
				}
			});
		} else {
			Log.d(TAG, "getFile(): returning file from local filesystem " + file.getAbsolutePath());			
		}
		return file;
	}

	public void clearStorage() throws IOException {
		// Clears everything under the external files dir (downloads for every account, scratch and
		// branding), then clears the cache.
		File filesDir = context.getExternalFilesDir(null);
		if (filesDir != null) {
			deleteRecursive(filesDir, true);
		}
		cache.clear();
	}

	public boolean isDownloadOutdated(FilrItem that) {
		boolean retVal = false;

		// Takes the first row for the entry, whatever its type.
		Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
				FilrDatabaseHelper.DownloadsColumns.qualify("entry_id") + " = ?", 
				new String[]{String.valueOf(that.getEntryId())}, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int downloadedVersion = -1;
				try {
					downloadedVersion = cursor.getInt(cursor.getColumnIndex("downloaded_version"));
				} catch (Exception e) {
					Log.w(TAG, "downloaded_version is not set for file in cache");
				}

				// The version comparison is used when downloaded_version can be read; for example
				// stored 3 and item version 4 is outdated. Otherwise modified_time, cast to long
				// milliseconds, is compared with the item's last-modified time.
				if (downloadedVersion > -1) {
					if (that.getVersion() > downloadedVersion) {
						retVal = true;
					}
				} else {
					double downloadedTime = cursor.getDouble(cursor.getColumnIndex("modified_time"));				
					if ((long)downloadedTime < that.getLastModified().getTime()) {
						retVal = true;
					}
				}
			} else {
				Log.e(TAG, "isDownloadOlder: download not found in table");
			}
			cursor.close();
		} else {
			Log.e(TAG, "isDownloadOlder: download not found in table");
		}
		// A missing row or a null cursor counts as not outdated.
		return retVal;
	}

	protected void clearBranding() throws IOException {
		File brandingDir = this.getBrandingDir();
		if (brandingDir != null && brandingDir.exists()) {
			deleteRecursive(brandingDir, true);
		}
	}

	/**
	 * Called by copyStream on the copying thread. isCancelled is polled once per chunk, and
	 * onProgress receives the cumulative byte count.
	 */
	public interface ProgressListener {
		void onProgress(long bytesCopied);
		boolean isCancelled();
	}

	public boolean isDownloaded(FilrItem that) {
		File file = null;
		// Unlike getDownloadFile, a row of any type counts, and the file must also exist.
		Cursor downloadCursor = context.getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI,
				null, FilrDatabaseHelper.DownloadsColumns.qualify("entry_id") + " = " + that.getEntryId(),
				null, null);
		if (downloadCursor != null) {
			if (downloadCursor.moveToFirst()) {
				int column = downloadCursor.getColumnIndex("fs_path");
				if (column != -1) {
					String fileStr = downloadCursor.getString(column);
					if (!TextUtils.isEmpty(fileStr)) {
						file = new File(fileStr);
					}
				}
			}
			downloadCursor.close();
		}
		return file != null && file.exists();
	}

	/**
	 * Removes the contents in the scratch directory.
	 * @throws StorageException
	 */
	public void clearScratch() throws StorageException {
		// Delete failures are printed and swallowed, so clearCache finishes; the scratch directory
		// itself is kept.
		File scratch = getScratchDir();
		if (scratch != null && scratch.exists()) {
			try {
				deleteRecursive(scratch, true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	

	public long getCacheSize() {
		return cache.getSize();
	}

	public void deleteAllDownloads() {
		// delete the database entries first
		FilrDatabaseHelper.deleteDownloadedEntries(context);

		// delete the files in downloads directory
		try {
			File downloadsDir = getDownloadsDir();
			if (downloadsDir != null) {
				// With false, subdirectories are not emptied first, so only files and empty
				// subdirectories can be removed without an error.
				deleteRecursive(downloadsDir, false);
			}
		} catch (IOException e) {
			Log.e (TAG, "Failed to delete all downloads.", e);
		}
	}
}
