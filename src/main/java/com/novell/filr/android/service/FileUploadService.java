/*
 * Uploads a local file to the server's REST API over HTTPS on the IntentService worker thread and
 * reports the outcome through a ResultReceiver and local broadcasts. Callers use start(), which
 * resets static status, checks that the destination folder exists in the local database, and
 * queues an intent carrying the file, the items and the receiver. onHandleIntent chooses between a
 * new file, an overwrite, or a renamed copy when the server holds a newer version, then doUpload
 * streams the bytes and parses the JSON reply. Result codes 2 (progress), 3 (cancelled), 0 (done),
 * 4 (done under a new name) and 1 (failed) return to the receiver built in start(), which updates
 * the static fields read by the getters and rebroadcasts each event.
 */
package com.novell.filr.android.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.novell.filr.android.FeatureSupport;
import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.FilrUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadService extends IntentService
{

	/**
	 * Process-wide upload state shared by every instance, written by start() and its receiver; one
	 * set of values describes whichever upload reported last.
	 */
	private static boolean uploading;
	private static long bytesWritten;
	private static int lastResponseCode;
	private static Throwable lastError;
	/**
	 * Assigned in onHandleIntent before any upload runs; broadcastAuthFailed relies on it being
	 * set by then.
	 */
	private static LocalBroadcastManager localBroadcastManager; 

	/** Last result code reported by the upload receiver. */
	private static int status;
	
	/**
	 * Set by the cancel broadcast receiver and reset to false by doUpload's progress listener, so
	 * each cancel request is reported once.
	 */
	private boolean cancelRequested = false;
	
	/**
	 * Recreated on each onHandleIntent call; onDestroy unregisters only the instance this field
	 * holds last.
	 */
	private BroadcastReceiver receiver;
	
	public static int getStatus(){
		return status;
	}

	public FileUploadService(){
		super("FileUploadService");
	}
	
	public FileUploadService(String name){
		super(name);
	}
	

	
	/**
	 * Builds a copy name from the source file, the user name and count, searches the parent folder
	 * for one item with that name, and recurses with count+1 while a match exists, so the first
	 * free name for count 0, 1, 2 and so on is returned. A failed search is only logged, and the
	 * name is then judged by whatever items page holds.
	 */
	private String resolveFileName(SiteInfo config, File srcFile, FilrItem parentItem, int count){
		String suggestedName = FilrUtils.buildConflictingCopyName(srcFile, FilrPreferences.getUsername(this), count);
		Log.d("FileUploadService", "New file Name: " + suggestedName);
		SearchResults page;
		page = FilrRestService.createSearch(config, null, parentItem, suggestedName, 1, false);
		try {
			FilrRestService.runSearch(config, page);
		} catch (Exception e) {
			Log.e("FileUploadService", "Search failed", e);
		}
		List<FilrItem> items = page.getItems();
		if (items.size() > 0){
			Log.d("FileUploadService","Search found files." + items.toString() );
			suggestedName = resolveFileName(config, srcFile, parentItem, count+1);
		}
		return suggestedName;
	}
	
	/**
	 * POSTs the file to baseUrl + "/rest" + apiPath with the Authorization header, the optional
	 * OAuthorization header and the content type, and returns the parsed reply, or null when the
	 * reply is not JSON. A non-200 status ends in ServiceException2 carrying the code and any
	 * parsed body; I/O failures propagate as IOException to onHandleIntent.
	 */
	private JSONObject doUpload(String baseUrl, String apiPath, File file, String contentType, String authorization, String oauthorization, final ResultReceiver receiver) throws ServiceException2, IOException{
		URL url = new URL(baseUrl + "/rest" + apiPath);
		HttpsURLConnection connection = null;
		BufferedReader in = null;
		JSONObject rval = null;
		
		// A fixed 12 bytes are counted in Content-Length before the per-chunk overhead below is
		// added.
		long additionalLength  = 12;
		long fileLength        = file.length();
		
		connection = (HttpsURLConnection) url.openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Authorization", authorization);
		if (oauthorization !=null){
			connection.setRequestProperty("OAuthorization", oauthorization);
		}
		connection.setRequestProperty("User-Agent", FilrRestService.getUserAgent(this));
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", contentType);
		
		// On SDK above 21, 8 bytes are counted per full 8192-byte chunk plus the hex digit count
		// of the leftover size. For 20000 bytes: 12 + 2*8 = 28, the leftover 3616 is "e20", adding
		// 3, so Content-Length becomes 20031.
		if( Build.VERSION.SDK_INT > 21) {
			additionalLength = additionalLength + ( (fileLength/8192) * 8);

			//For the last chunk only the amount where the fileLength is not a multiple of 8192
			//needs to be allocated.
			Log.d("FileUploadService","(1) Additional length is " + additionalLength + "file length is " + fileLength);

			if( (fileLength % 8192) != 0) {
				additionalLength = additionalLength + Integer.toHexString((int)(fileLength%8192)).length();
				Log.d("FileUploadService","Additional length is " + additionalLength);
			}	
			
		} else {
			//For the last chunk only the amount where the fileLength is not a multiple of the
			//chunk size needs to be allocated.
			additionalLength = additionalLength +  ( (fileLength/8184) * 8) + ( ((fileLength/8184) / 3) * 6);
			Log.d("FileUploadService","(2) Additional length is " + additionalLength + "file length is " + fileLength);
			
			// For 20000 bytes: 2 full chunks give 12 + 16 = 28, and 20000 % 8184 is 3632, so 3
			// ("e30") more are added. Below 8184 bytes numOfChunks is 0 and only 12 is added.
			long numOfChunks = (fileLength/8184) + ((fileLength/8184) / 3);
			// The numOfChunks value is only compared against 0 here, so the leftover digits are
			// added only once at least one full 8184-byte chunk exists.
			if( numOfChunks !=0 && ((fileLength % 8184) != 0) ) {
				additionalLength = additionalLength + Integer.toHexString((int)(fileLength%8184)).length();
				Log.d("FileUploadService","Additional length is " + additionalLength);
			}

		}
		// The header gets the file size plus the overhead, while the progress bundle below still
		// reports the raw file size as total_size.
		fileLength = fileLength + additionalLength;
		Log.d("FileUploadService","Total length in content_length = " + fileLength);
		connection.setRequestProperty("Content-Length", Long.toString(fileLength));
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Chunked streaming lets the body be written in 8192-byte chunks without buffering the
		// whole file in memory.
		connection.setChunkedStreamingMode(8192);
	
		
		// Use a TLSv1.2 socket factory backed by the platform's default trust managers.
		try {
			// This replaces the static default factory of HttpsURLConnection for the whole
			// process; a failure is only logged and the upload continues with the factory already
			// in place.
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(context.getSocketFactory()));
		} catch (Exception e) {
			Log.e("FileUploadService", "Failed to set the ssl socket factory");
		}
		
		// One bundle is reused for every progress and cancel message, so total_size stays fixed
		// and bytes_written holds the latest count.
		final Bundle extras = new Bundle();
		extras.putLong("total_size", file.length());
		
		// Opening the output stream starts the request, so headers and streaming mode have to be
		// set before this line.
		OutputStream out = connection.getOutputStream();
		FileInputStream fin = new FileInputStream(file);
		try {
			// The listener forwards progress to the receiver as code 2; when a cancel was
			// requested it sends code 3, clears the flag and returns true to copyStream.
			FileManager.copyStream(fin, new DataOutputStream(out), new FileManager.ProgressListener(){

				@Override
				public void onProgress(long progress) {
					extras.putLong("bytes_written", progress );
					receiver.send(2, extras);
				}

				@Override
				public boolean isCancelled() {
					boolean rval = cancelRequested;
					if (rval){
						receiver.send(3, extras);
						cancelRequested = false;
					}
					return rval;
				}});
			// For a non-200 status the body is read from the error stream, otherwise from the
			// input stream.
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK){
				in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8")); 
			} else {
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			}
			// All lines of the body are kept, and they are parsed only when Content-Type is
			// application/json, with or without parameters. Otherwise rval stays null.
			StringBuilder body = new StringBuilder();
			String next;
			while ((next = in.readLine()) != null)
				body.append(next).append('\n');
			String line = body.toString();
			String responseType = connection.getHeaderField("Content-Type");
			if (responseType != null && responseType.startsWith("application/json")){
				try {
					rval = new JSONObject(line);
				} catch (JSONException e1) {
					Log.e("FileUploadService", "Failed to parse a JSON response.");
				}
			}
			Log.d("FileUploadService", line);
			int code = connection.getResponseCode();
			if( code != HttpsURLConnection.HTTP_OK ) {
				
				Log.e("FileUploadService", "File upload returned an error (" + code + ")");
				// A 420 reply carries a new OAuthorization header value, which is stored as the
				// config's file URL; onHandleIntent sends that same value as the OAuthorization
				// header of later uploads.
				if (code == 420){
					String fileUrl = connection.getHeaderField("OAuthorization");
					FilrAppState.getInstance().getConfig().setFileUrl(fileUrl);
					
				} else if (code == 401){
					// A 401 also notifies listeners through the AUTH_FAILED local broadcast before
					// the exception is thrown.
					broadcastAuthFailed();
				} 
				// Each non-200 code, 420 and 401 included, ends here, so onHandleIntent reports
				// failure code 1 with this status.
				throw new ServiceException2(code, rval);
			}
		} finally {
			// Streams close and the connection drops on both success and failure; in is null when
			// the response code was never reached.
			fin.close();
			out.close();
			if (in != null)in.close();
			connection.disconnect();
			connection = null;
		}
		return rval;
	}

	
	
	/**
	 * Needs a thread with a Looper, because the ResultReceiver's Handler binds to the calling
	 * thread and its result callbacks run there. The service starts only when itemToUpload is
	 * found locally by its entry id; otherwise a status 1 broadcast with zero sizes is sent at
	 * once and no service runs.
	 */
	protected static void start(final Context context, final FilrItem itemToUpload, final FilrItem itemToUpdate, 
			final File file,
			final boolean isNew,
			final ResultCallback<FilrItem> callback){
		Log.d("FileUploadService", "starting upload service");
		
		uploading = true;
		lastResponseCode = 0;
		lastError = null;
		status = 2;
		final Context appContext = context.getApplicationContext();
		assert(appContext != null);
		if( itemToUpload != null && FilrDatabaseHelper.findEntryByVibeId(appContext, itemToUpload.getEntryId()) != null ) {
			Intent serviceIntent = new Intent(appContext, FileUploadService.class);
			serviceIntent.putExtra("filr_item", itemToUpdate);
			serviceIntent.putExtra("folder_item", itemToUpload);
			serviceIntent.putExtra("create", isNew);
			serviceIntent.putExtra("file", file);
			ResultReceiver fileUploadResultReceiver = new ResultReceiver(new Handler()){
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// Only bundles from doUpload (codes 2 and 3) hold total_size; the bundles
					// built in onHandleIntent for codes 0, 4 and 1 lack it, so totalSize is 0 for
					// those.
					long totalSize = resultData.getLong("total_size");
					status = resultCode;
					switch (resultCode){
					case 2: {
						// The latest byte count is kept so the success broadcast can repeat it.
						bytesWritten = resultData.getLong("bytes_written");
						broadcastProgress(appContext, bytesWritten, totalSize, resultCode, 0, itemToUpdate, file, null);
						break;
					}
							
					case 0: {
						FilrItem item = resultData.getParcelable("filr_item");
						if (callback != null)callback.onSuccess(item);
						// The success broadcast carries the folder passed as itemToUpload, while
						// progress, failure and cancel broadcasts carry itemToUpdate.
						broadcastProgress(appContext, bytesWritten, totalSize, resultCode, 0, itemToUpload, file, null);
						uploading = false;
						break;
					}
					
					case 4: {
						//A newer version exists on the server, so the file was uploaded under a new name.
						FilrItem item = resultData.getParcelable("filr_item");
						if (callback != null)callback.onSuccess(item);
						// A renamed upload is broadcast with the byte count equal to totalSize and
						// carries the newly created item.
						broadcastProgress(appContext, totalSize, totalSize, resultCode, 0, item, file, null);
						uploading = false;
						break;
					}
							
					case 1: {
						// response_code is 0 when the failure was not a ServiceException2; the 404
						// early exit in onHandleIntent sends no exception, so t is null there.
						int responseCode = resultData.getInt("response_code");
						Throwable t = (Throwable)resultData.getSerializable("exception");
						Log.e("FileUploadService","Failed to upload", t);
						if (callback != null)callback.onError(responseCode, t);
						broadcastProgress(appContext, 0, totalSize, resultCode, responseCode, itemToUpdate, file, t);
						lastResponseCode = responseCode;
						lastError = t;
						uploading = false;
						break;
					}
					
					case 3: {
						broadcastProgress(appContext, 0, totalSize, resultCode, 0, itemToUpdate, file, null);
						uploading = false;
						break;
					}
					
					default: {
						Log.e("FileUploadService","Received unknown result: " + resultCode);
					
					}
					
					}
					
				}
				
			};
			serviceIntent.putExtra("receiver", fileUploadResultReceiver);
			appContext.startService(serviceIntent);
		} else {
			Log.e("FileUploadService","Failed to upload");
			broadcastProgress(appContext, 0, 0, 1, 0, itemToUpload, file, null);
			uploading = false;
		}
	}

	/**
	 * Packs one upload event into a local UPLOAD_PROGRESS intent; status uses the same codes as
	 * the result receiver.
	 */
	private static void broadcastProgress(Context context, long bytes, long total, int status, int responseCode, FilrItem filrItem, File file, Throwable throwable){
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent("com.novell.filr.android.UPLOAD_PROGRESS");
		intent.putExtra("filr_item", filrItem);
		intent.putExtra("bytes_written", bytes);
		intent.putExtra("total_size", total);
		intent.putExtra("status", status);
		intent.putExtra("file", file);
		intent.putExtra("response_code", responseCode);
		intent.putExtra("exception", throwable);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Uses the static manager set in onHandleIntent, so it only works after a service instance has
	 * handled an intent.
	 */
	private static void broadcastAuthFailed() {
		Intent intent = new Intent("com.novell.filr.android.AUTH_FAILED");
		localBroadcastManager.sendBroadcast(intent);
	}



	/**
	 * The static getters expose what the result receiver last recorded, for callers that poll
	 * instead of listening for broadcasts.
	 */
	public static long getBytesWritten() {
		return bytesWritten;
	}

	public static int getLastResponseCode() {
		return lastResponseCode;
	}
	
	public static Throwable getLastError(){
		return lastError;
	}
	
	@Override
	public void onDestroy(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The receiver only flips cancelRequested, which doUpload's listener checks during the
		// copy.
		receiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if ((intent.getAction() != null) && (intent.getAction().equals("com.novell.filr.android.CANCEL_UPLOAD"))) {
					cancelRequested = true;
				}
			}
		};
		SiteInfo config = FilrAppState.getInstance().getConfig();
		// With no site config the intent is dropped and nothing is sent to the receiver.
		if (config != null) {
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.novell.filr.android.CANCEL_UPLOAD");
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter );
			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			
			// These extras mirror those set in start(): result receiver, item being updated,
			// destination folder, file and create flag.
			ResultReceiver receiver = intent.getParcelableExtra("receiver");
			FilrItem filrItem = intent.getParcelableExtra("filr_item");
			FilrItem folderItem = intent.getParcelableExtra("folder_item");
			File file = (File) intent.getSerializableExtra("file");
			boolean isNew = intent.getBooleanExtra("create", false);
	
			// A missing file throws out of onHandleIntent before any result is sent.
			if (file == null) throw new IllegalArgumentException("Missing file");
			boolean conflict = false;
			// For an update, the server copy's metadata is fetched first when file sync is
			// supported: a newer server version marks a conflict, otherwise the fresh metadata is
			// saved and used.
			if (!isNew ) { //Maybe this is a new version upload.
				if (FeatureSupport.isSupported(FeatureSupport.SyncFile)) {
					FilrItem update = null;
					try {
						update = FilrRestService.synchronizeFileMetadata(this, filrItem);
					} catch (ServiceException2 e1) {
						// A 404 means the item no longer exists on the server, so the upload
						// becomes a new file in folderItem; with no usable folder (null, or entry
						// id -102 or -101) it fails with 404 instead.
						if (e1.getStatusCode() == HttpsURLConnection.HTTP_NOT_FOUND){
							isNew = true; //The upload is actually an upload to a new file.							
							if (folderItem == null ||  folderItem.getEntryId() == -102L || folderItem.getEntryId() == -101L){ //we can't determine whether this a new upload or a new version.
								Bundle resultData = new Bundle();
								resultData.putInt("response_code", HttpsURLConnection.HTTP_NOT_FOUND);
								if (receiver != null) receiver.send(1, resultData);
								return;
							}
						}
					}
					// update stays null after any other sync error, and the upload then proceeds
					// as an overwrite of filrItem.
					if (update != null){
						// Example: local version 3 against server version 5 is a conflict, so the
						// file goes up under a free copy name instead of overwriting.
						if (filrItem.getVersion() < update.getVersion()){
							conflict = true;
						} else {
							FilrDatabaseHelper.saveFileById(this, update);
							filrItem = update;
						}
					}
				}
			}
			
			
			
			
			
			String path;
			try {
				// The MD5 of the local file is sent with each of the three URL forms: a new file
				// by name in the folder, a conflict copy under a resolved name, or a forced
				// overwrite of the item's content.
				String md5 = FilrUtils.computeMd5(file);
				if (isNew){
							if (folderItem == null) throw new IllegalStateException("Missing folder to upload to.");
							path = folderItem.getFilesUrl() + "?file_name=" + Uri.encode(file.getName()) + "&md5=" + md5;
				} else if (conflict) {
					if (folderItem == null) throw new IllegalStateException("Missing folder to upload to.");
					String newFileName = resolveFileName(config, file, folderItem, 0);
					path = folderItem.getFilesUrl() + "?file_name=" + Uri.encode(newFileName) + "&md5=" + md5;
				} else {
					if (filrItem == null) throw new IllegalStateException("Missing file item.");
					path = filrItem.getContentUrl() + "?force_overwrite=true" + "&md5=" + md5;
				}
				// The Authorization header comes from the config's share URL and the
				// OAuthorization header from its file URL, which a 420 reply can replace.
				JSONObject updatedMetadata = doUpload(config.getHomeUrl(),
						path,
						file, 
						FilrUtils.getMimeType(file.getName()), 
						config.getShareUrl(), 
						config.getFileUrl(), 
						receiver);
				// The reply becomes the new item and is saved by id before any result is sent.
				FilrItem item = new FilrItem(updatedMetadata);
				FilrDatabaseHelper.saveFileById(this, item);
					
				Bundle resultData = new Bundle();
				resultData.putParcelable("filr_item", item);
				if (conflict) {
					// A conflict copy is also saved as a file entry and, when the original is
					// among the downloads, queued for download; a download error is only logged
					// and does not fail the upload.
					FilrDatabaseHelper.saveFile(this, item, null, null);
					if (FilrDatabaseHelper.findDownloadRowId(this, filrItem.getEntryId())>0){
						try {
							FileManager.getInstance(this).downloadFile2(item, null, FilrDatabaseHelper.isParentDownload(this, filrItem)?1:0);
						} catch (Exception e){
							Log.e("FileUploadService", "Error adding file to downloads: " + item.getName());
						}
					}
					if (receiver != null) receiver.send(4, resultData);
					
					
				} else {
					if (receiver != null) receiver.send(0, resultData);
				}
			} catch (Exception e) {
				Bundle resultData = new Bundle();
				resultData.putSerializable("exception", e);
				if (e instanceof ServiceException2)resultData.putInt("response_code", ((ServiceException2)e).getStatusCode());
				if (receiver != null) receiver.send(1, resultData);
			}
		}
	}
	
}
