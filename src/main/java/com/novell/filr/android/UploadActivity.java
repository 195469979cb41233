package com.novell.filr.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FileUploadService;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.FilrUploadService;
import com.novell.filr.android.service.NetworkMonitor;
import com.novell.filr.android.service.ServiceException2;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.util.FileIconHelper;
import com.novell.filr.android.util.FilrUtils;
import com.novell.filr.android.util.NotificationKeys;
import com.novell.filr.android.util.PathUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

public class UploadActivity extends BaseFilrActivity
implements DialogResultListener, FragmentProvider {
	private boolean resuming = false;

	// the default selection for this view is "My Files"
	private FileSection currentCollection = FileSection.MY_FILES;

	private FilrItem selectedFolder;      // the destination folder
	private FilrItem selectedFile;        // the file we are uploading to

	private TextView filenameLabel;
	private EditText filenameField;       // the name to give the file on Filr
	private EditText locationField;       // the destination folder

	private Button uploadButton;

	private ProgressBar progressBar;

	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver progressReceiver;

	private String currentFilename;
	private InputStream uploadStream;
	private boolean uploadInProgress;

	private long currentProgress;
	private long totalSize;
	private int fileIndex = -1;
    private int deleteChoice = -1;  // This holds the user choice on whether to delete the image that is 
									// shared through "Share" in Gallery
	private boolean deleteConfirmed = false;  // This flag indicates that the user has selected the checkbox
									// that displays a message asking whether he want to show for next upload
	private boolean showingDeleteDialog = false;	
	private NumberedProgressDialog uploadProgressDialog;

	private RetainedFragment callbackHandler;
	private boolean cameraUpload = false;
	
	private Uri streamUri = null;
	private ClipData combinedClipData = null;
	/**
	 * Format two lines of text for the progress dialog's message.
	 *
	 * @param filename the filename
	 * @param bytes long size
	 *
	 * @return the formatted message
	 */
	private CharSequence buildSizeMessage(
			final String filename,
			final long bytes
			) {
		// Format the progress message to show the filename and size
		final String sizeMessage = String.format("%s%n%s: %s", filename, getString(R.string.file_property_size), FilrUtils.formatFileSize(
				UploadActivity.this, bytes));
		return sizeMessage;
	}

	/**
	 * Get the file system path for a Uri, or null if it cannot be found.
	 *
	 * @param context The context
	 * @param uri The Uri to query.
	 */
	public static String getFilePath(final Context context, final Uri uri) {
		String selection = null;
		String[] selectionArgs = null;
		String filePath = null;

		// Uri is different in versions after KITKAT (Android 4.4), we need to
		// deal with different Uris.
		// DocumentProvider
		if (uri == null) {
			filePath =  null;
		}
		else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(context, uri)) {
			if (isExternalStorageDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0])) {
					filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			}
			else if (isDownloadsDocument(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				// The document id is returned if the lookup fails
				filePath = id;
				try {
					final Uri contentUri =
							ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
									Long.valueOf(id).longValue());
					filePath =  queryDataColumn(context, contentUri, selection, selectionArgs);
				} catch (Exception e) {

				}
			}
			else if (isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];

				Uri myContentUri = null;
				if ("image".equals(type)) {
					myContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(type)) {
					myContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type)) {
					myContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} 

				selection = "_id=?";
				selectionArgs = new String[] {
						split[1]
				};

				filePath = myContentUri != null ? queryDataColumn(context, myContentUri, selection, selectionArgs) : null;
			}

		} // MediaStore (and general)
		else if ("content".equalsIgnoreCase(uri.getScheme())) {
			filePath =  queryDataColumn(context, uri, selection, selectionArgs);
		} // File
		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			filePath =  uri.getPath();
		}

		return filePath;
	}

	/**
	 * Get the value of the data column for this Uri. This is useful for
	 * MediaStore Uris, and other file-based ContentProviders.
	 *
	 * @param context The context.
	 * @param uri The Uri to query.
	 * @param selection (Optional) Filter used in the query.
	 * @param selectionArgs (Optional) Selection arguments used in the query.
	 * @return The value of the _data column, which is typically a file path.
	 */
	public static String queryDataColumn(final Context context, final Uri uri, final String selection,
			final String[] selectionArgs) {
		String filePath = null;

		Cursor cursor = null;
		final String column = MediaStore.MediaColumns.DATA;
		final String[] projection = {
				column
		};

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);
				filePath = cursor.getString(column_index);
			}
		}
		catch (final IllegalArgumentException e) {
			Log.e("UploadActivity", "Got illegal argument exception " + uri.toString() + " -- uripath " + uri.getPath());
		}
		catch (final SecurityException e) {
			Log.e("UploadActivity", "Failed to get the file path information" + uri.toString() + " -- uripath " + uri.getPath());
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return filePath;
	}

	/*
	 * Given a URI return a user appropriate name for the file.
	 *
	 * Content URIs use the display name column (or the title column).
	 * File URIs and URIs without a scheme use the last segment of the URI path.
	 * If no extension is found, one is guessed from the mime type.
	 */
	private String getDisplayName(final Uri uri, final String mimeType) {
		String name = "myfile";
		final MimeTypeMap singleton = MimeTypeMap.getSingleton();
		final String scheme = uri != null ? uri.getScheme() : null;

		if ((scheme != null) && scheme.equals("content")) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					final int displayIndex = cursor.getColumnIndex("_display_name");
					if (displayIndex >= 0) {
						name = cursor.getString(displayIndex);
						Log.d("UploadActivity", "displayName is " + name);
					} else {
						final int titleIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
						if (titleIndex > 0) {
							name = cursor.getString(titleIndex);
							Log.d("UploadActivity", "title is " + name);
						}
					}
				}
			} catch (final RuntimeException re) {
				// cover all runtime exceptions here and log it
				Log.e("UploadActivity", "failed to query content uri", re);
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// used for file:// and URIs without a scheme
		else if ((uri != null) && (scheme == null || scheme.equals("file"))) {
			name = uri.getLastPathSegment();
		}

		// if we don't have a file extension, try to guess it by looking up the mimeType
		if (!FileIconHelper.hasFileExtension(name)) {
			String extension = singleton.getExtensionFromMimeType(mimeType);
			if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(mimeType)) {
				if (mimeType.equalsIgnoreCase("image/*")) {
					extension = "jpg";
				}
				else if (mimeType.equalsIgnoreCase("text/*")) {
					extension = "txt";
				}
			}

			if (!TextUtils.isEmpty(extension)) {
				name = name + "." + extension;
			}
		}

		return name;
	}

	private void setDialogWidth(final int widthDP) {
		// By default show upload activity as a dialog, not a full window.
		final int widthPx = (int) (widthDP * getResources().getDisplayMetrics().density);
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		final int width = screenWidth >= widthPx ? widthPx : screenWidth;

		getWindow().getAttributes().width = width;
	}

	private void handleUploadStatus(final int statusCode, final int responseCode, final Throwable failureCause, final Intent dataIntent, final String filename) {
		switch(statusCode) {
		case 2: {
			// Large sizes are shown in kilobytes so they fit in an int
			final int progressDivisor = totalSize > Integer.MAX_VALUE ? 1024
					: 1;

			// Prepare the progress dialog.
			final String displayName = filename;
			final CharSequence progressMessage = buildSizeMessage(displayName, totalSize);
			uploadProgressDialog.setMessage(progressMessage);

			if (!uploadProgressDialog.isShowing()) {
				uploadProgressDialog.show();
			}
			uploadProgressDialog.setMax((int) (totalSize / progressDivisor));
			uploadProgressDialog.setProgress((int) (currentProgress / progressDivisor));
			break;
		}
		case 0: {
			uploadProgressDialog.setProgress(uploadProgressDialog.getMax());

			uploadProgressDialog.dismiss();

			final Toast toast = Toast.makeText(
					this,
					this.getString(R.string.upload_complete, currentFilename),
					Toast.LENGTH_SHORT);
			toast.show();

			final Intent resultIntent = dataIntent;
			setResult(RESULT_OK, resultIntent);

			if(isImageUpload()) {
				if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					if(PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
					}
				}
				if(deleteChoice == -1) {
					showDeleteDialog();
				}
				else {
					if(deleteChoice == 1) {
						deleteOriginalImage();
						uploadNextItem();
					}
					else if(deleteChoice == 0){
						uploadNextItem();
					}
				}
			}
			else {
				final ClipData clipData = getIntent().getClipData();
				if (clipData != null) {
					if (dataIntent != null) {
						final Uri uri = (Uri) clipData.getItemAt(clipData.getItemCount() - 1).getUri();
						final String nametoCheck = getDisplayName(uri, dataIntent.getType());

						if (nametoCheck.equals(filename)) {
							finish();
						}
					}
					else {
						finish();
					}
				}
				else {
					finish();
				}
			}

			uploadInProgress = false;
			break;
		}
		
		case 4: {
			uploadProgressDialog.setProgress(uploadProgressDialog.getMax());

			uploadProgressDialog.dismiss();

			final Toast toast = Toast.makeText(
					this,
					this.getString(R.string.upload_complete_with_conflict, currentFilename),
					Toast.LENGTH_LONG);
			toast.show();

			final Intent resultIntent = dataIntent;
			setResult(RESULT_OK, resultIntent);

			if(isImageUpload()) {
				if(deleteChoice == -1) {
					showDeleteDialog();
				}
				else {
					if(deleteChoice == 1) {
						deleteOriginalImage();
						uploadNextItem();
					}
					else if(deleteChoice == 0){
						uploadNextItem();
					}
				}
			}
			else {
				final ClipData clipData = getIntent().getClipData();
				if (clipData != null) {
					if (dataIntent != null) {
						final Uri uri = (Uri) clipData.getItemAt(clipData.getItemCount() - 1).getUri();
						final String nametoCheck = getDisplayName(uri, dataIntent.getType());

						if (nametoCheck.equals(filename)) {
							finish();
						}
					}
					else {
						finish();
					}
				}
				else {
					finish();
				}
			}
			// If upload was successful, set the flag to false
			uploadInProgress = false;
			break;
		}

		case 1: {
			uploadProgressDialog.setProgress(0);
			uploadProgressDialog.dismiss();

			if(uploadInProgress) {
				showUploadError(responseCode, failureCause);
			}
			Log.e("UploadActivity", "error uploading file");
			// If there is an error, the upload is no longer in progress
			uploadInProgress = false;
			break;
		}

		case 3: {
			uploadProgressDialog.setProgress(0);
			uploadProgressDialog.dismiss();
			Log.d("UploadActivity", "upload canceled");
			
			// If upload was cancelled, set the flag to false
			uploadInProgress = false;
			finish();
			break;
		}

		default:
			Log.e("UploadActivity", "unknown status in download broadcast receiver");
			throw new IllegalStateException("Unknown status code " + statusCode);
		}
	}

	private void showUploadError(final int responseCode, final Throwable failureCause) {
		boolean retry = false;
		final String filename = currentFilename;
		String message = null;

		switch (responseCode) {
		case HttpURLConnection.HTTP_NOT_FOUND:
			message = getString(R.string.file_not_found);
			break;
		case HttpURLConnection.HTTP_FORBIDDEN: {
			if (failureCause != null && failureCause instanceof ServiceException2) {
				final ServiceException2 err = (ServiceException2) failureCause;
				if (err.getErrorCode() == ServiceException2.ErrorCode.USER_QUOTA_EXCEEDED) {
					message = getString(R.string.quota_exceeded);
				} else if (err.getErrorCode() == ServiceException2.ErrorCode.FILE_SIZE_LIMIT_EXCEEDED) {
					message = getString(R.string.file_size_limit_exceeded);
				}
			}
			if (message == null) {
				if (this.selectedFile == null) {
					// Not having rights to upload to the current folder
					message = getString(R.string.failed_to_upload_insufficient_rights);
				}
				else {
					message = getString(R.string.insufficient_rights);
				}
			}
			break;
		}
		case HttpURLConnection.HTTP_CONFLICT:
			message = getString(R.string.failed_to_upload_duplicate);
			break;
		default:
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				if (failureCause != null && failureCause instanceof ServiceException2) {
					final ServiceException2 err = (ServiceException2) failureCause;
					if (err.getErrorCode() == ServiceException2.ErrorCode.FILE_AV_POLICY_VIOLATION || err.getErrorCode() == ServiceException2.ErrorCode.FILE_AV_OTHER) {
						//show anti-virus policy error msg
						message = getString(R.string.anti_virus_policy_error, filename);
					} else if (err.getErrorCode() == ServiceException2.ErrorCode.FILE_AV_VIRUS) {
						//show virus error msg
						message = getString(R.string.anti_virus_virus_error, filename);
					} else if (err.getErrorCode() == ServiceException2.ErrorCode.FILE_TYPE_RESTRICTED) {
						//fail to upload file type is restricted
						message = getString(R.string.failed_to_upload_type_restricted, filename);
					} else {
						message = getString(R.string.failed_to_upload_with_code, filename, Integer.valueOf(responseCode));
						retry = true;
					}
				} else {
					message = getString(R.string.failed_to_upload_with_code, filename, Integer.valueOf(responseCode));
					retry = true;
				}
			} else if (!NetworkMonitor.getInstance(this).isOnline()) {
				message = getString(R.string.error_no_connection);
				retry = true;
			} else {
				message = getString(R.string.failed_to_upload, filename);
				retry = true;
			}
			break;
		}

		// Choose whether the dialog offers a retry or just dismisses
		final AlertDialogFragment alertDialog = retry
				? AlertDialogFragment.newInstance(-1, 12, -1, R.string.upload_failed_title, message,
						R.string.try_again, R.string.cancel)
				: AlertDialogFragment.newInstance(-1, 11, -1, R.string.upload_failed_title, message,
						R.string.ok, -1);

		alertDialog.show(this.getSupportFragmentManager(), "alertDialog");
	}

	/**
	 * Get the incoming filename, looking in the incoming Intent in all known places.
	 *
	 * @param intent The incoming intent.
	 */
	private void setFilenameFromIntent(final Intent intent) {
		String filename = null;
		final FilrItem filrItem = intent.getParcelableExtra("filr_item");
		if(filrItem == null) {
			filename = getIntentFileName(intent);
			if(cameraUpload) {
				filename = fixCameraFileName(filename);
			}
		}
		else {
			filename = filrItem.getName();
		}

		filenameField.setText(filename);
		filenameField.clearFocus();
	}

	public static void showBrowseDialog(final SherlockFragmentActivity activity, final FilrItem item) {
		final FilePickerDialog f = FilePickerDialog.newInstance(
				activity,
				16,
				item,
				R.string.choose_location,
				R.string.select,
				true,
				false);

		f.show(activity.getSupportFragmentManager(), "browseDialogTag");
	}

	private void uploadSelectedItem(final FilrItem filrItem, final Intent intent) {
		// The target file is known.
		selectedFile = filrItem;

		final Uri streamUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (streamUri == null) {
			final Toast toast = Toast.makeText(this, getString(R.string.upload_failed_no_stream), Toast.LENGTH_SHORT);
			toast.show();
			finish();
			return;
		}
		uploadStream = openUriStream(streamUri);

		// The local filename is the same as the one on Filr.
		currentFilename = filrItem.getName();
		filenameField.setText(currentFilename);

		startUpload();
	}

	private static final String pathText = "path_text";

	private void savePathPreference(final String path) {
		final SharedPreferences pathPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = pathPreferences.edit();

		editor.putString(pathText, path);
		editor.commit();
	}

	/**
	 * Open the shared data stream for a send action.
	 *
	 * The incoming action may be ACTION_SEND (single file) or ACTION_SEND_MULTIPLE (list of files).
	 *
	 * @param action The incoming action, if any.
	 * @param intent The incoming intent.
	 */
	private void loadSharedStream(final String action, final Intent intent) {
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			// This handles incoming single and multiple files (as Intent.getStream() or ClipData).
			uploadStream = openIntentStream(intent);
		}
	}

	public static boolean isExternalStorageDocument(final Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * Get a filename for the shared content of the incoming intent.
	 * Streams use their display name; shared text gets a name made from its
	 * title, subject or first words, or "myfile.txt".
	 */
	private String getIntentFileName(final Intent intent) {
		String name = "";
		final String type = intent.getType();
		final ClipData clipData = intent.getClipData();
		if ((clipData != null) && !cameraUpload) {
			/*
			 * This is a list of files to upload; use the first one.
			 */
			Uri uri = null;
			if (clipData.getItemCount() > 0) {
				uri = clipData.getItemAt(0).getUri();
			}
			if(uri != null) {
				name = getDisplayName(uri, type);
			}
			else if ((type != null) && type.startsWith("text/")) {
				// Not a URI, but a block of text. We do have the type.
				// There is no filename, so we must make one up from the EXTRA_TITLE
				// attribute, or the EXTRA_SUBJECT, or pick something.
				String title = intent.getStringExtra(Intent.EXTRA_TITLE);
				if (TextUtils.isEmpty(title)) {
					// Maybe it was the subject line?!
					title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				}
				// We don't have a very good title name to use.
				// Use the first five words of the text block we do have.
				if (TextUtils.isEmpty(title)) {
					title = "";
					String text = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (text != null) {
						final String[] titleWords = text.split(" ", 6);
						for (final String word : titleWords) {
							if ((title.length() + word.length() + 1) < 16) {
								title = title + word + " ";
							}
							else if (title.length() == 0) {
								title = word.substring(0, 15);
								break;
							}
						}
						title = title.trim();
					}
				}

				// Now we have a possible title. Make up a filename for
				// the text/plain data we're about to upload.
				if (TextUtils.isEmpty(title)) {
					title = "myfile";
				}
				name = title + ".txt";
			}
		}
		else {

			Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null) {
				// Fall back to the intent data
				uri = intent.getData();
			}

			if(uri != null) {
				name = getDisplayName(uri, type);
			}
			else if ((type != null) && type.startsWith("text/")) {
				// Not a URI, but a block of text. We do have the type.
				// There is no filename, so we must make one up from the EXTRA_TITLE
				// attribute, or the EXTRA_SUBJECT, or pick something.
				String title = intent.getStringExtra(Intent.EXTRA_TITLE);
				if (TextUtils.isEmpty(title)) {
					// Maybe it was the subject line?!
					title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				}
				// We don't have a very good title name to use.
				// Use the first five words of the text block we do have.
				if (TextUtils.isEmpty(title)) {
					title = "";
					String text = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (text != null) {
						final String[] titleWords = text.split(" ", 6);
						for (final String word : titleWords) {
							if ((title.length() + word.length() + 1) < 16) {
								title = title + word + " ";
							}
							else if (title.length() == 0) {
								title = word.substring(0, 15);
								break;
							}
						}
						title = title.trim();
					}
				}

				// Now we have a possible title. Make up a filename for
				// the text/plain data we're about to upload.
				if (TextUtils.isEmpty(title)) {
					title = "myfile";
				}
				name = title + ".txt";
			}
		}
		// '/' is not accepted in the name, so replace it with '_'
		name = name.replace('/', '_');
		// ':' is not accepted in the name, so replace it with '_'
		name = name.replace(':', '_');
		return name;
	}

	private void setFileIndex(final int mFileIndex) {
		fileIndex = mFileIndex;
	}

	public static boolean isDownloadsDocument(final Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	private InputStream openIntentStream(final Intent intent) {
		InputStream is = null;

		final String type = intent.getType();
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) {
			final ClipData clipData = intent.getClipData();
			if (clipData == null) {
				uri = intent.getData();
			}
			else if (clipData.getItemCount() > 0) {
				uri = clipData.getItemAt(0).getUri();
			}
		}

		if (uri != null) {
			is = openUriStream(uri);
			// Keep the stream uri for copying it to the cache
			streamUri = uri;
		}
		else if ((type != null) && type.startsWith("text/")) {
			// We may be handling the stream as text. We do have the content here.
			final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (text != null) {
				byte[] textBytes;

				textBytes = text.getBytes(Charset.defaultCharset());
				final ByteArrayInputStream bais = new ByteArrayInputStream(textBytes);
				is = bais;
			}
		}

		return is;
	}

	/**
	 * Remove the "._ac" suffix from shared camera file names.
	 * @param filename the file name we are uploading
	 */
	private String fixCameraFileName(String filename) {
		if (filename.endsWith(".jpg._ac")) {
			filename = filename.replace(".jpg._ac", ".jpg");
		}
		return filename;
	}

	/**
	 * Show the upload error dialog for a status code.
	 *
	 * @param statusCode HTTP response code
	 */
	private void handleStatusCode(final int statusCode) {
		showUploadError(statusCode, null);
	}

	public static boolean isMediaDocument(final Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	private InputStream openUriStream(final Uri uri) {
		InputStream is = null;

		final String scheme = uri.getScheme();
		if (scheme != null) {
			if (scheme.equals("content")) {
				try {
					is = getContentResolver().openInputStream(uri);
				} catch (final FileNotFoundException e) {
					Log.e("UploadActivity", "unable to get input stream", e);
				}
				catch (final RuntimeException re) {
					Log.e("UploadActivity", "error query content uri", re);
				}
			}
			else if (scheme.equals("file")) {
				try {
					is = new FileInputStream(uri.getPath());
				} catch (final FileNotFoundException e) {
					Log.e("UploadActivity", "unable to get input stream", e);
				}
			}
		}

		return is;
	}

	private void centerDialogWindow() {
		getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getWindow().setGravity(Gravity.CENTER);
	}


	/**
	 * Pick the upload target folder if none is selected yet, then continue
	 * a running upload or prepare a new one, and show the target location.
	 */
	private void refreshUploadTarget() {
		final SiteInfo config = FilrAppState.getInstance().getConfig();

		if (config == null) {
			// There is no server configuration, so there is nothing to upload to.
			finish();
		}
		else {
			// Default to the My Files root, or the Net Folders root when My Files is not available.
			if (selectedFolder == null) {
				if (!TextUtils.isEmpty(config.getMyFilesUrl())) {
					currentCollection = FileSection.MY_FILES;
					selectedFolder = config.getMyFilesEntry();
					if (selectedFolder == null) {
						selectedFolder = FilrDatabaseHelper.findEntryByVibeId(this, -100L);
					}
				}
				else {
					currentCollection = FileSection.NET_FOLDERS;
					selectedFolder = config.getNetFoldersEntry();
					if (selectedFolder == null) {
						selectedFolder = FilrDatabaseHelper.findEntryByVibeId(this, -103L);
					}
				}
				// On the first sign-in nothing has stored the root yet: fetch it, then go on.
				if (selectedFolder == null) {
					FilrRestService.getCollection(this, currentCollection, new TaskCallback<Bundle>(getFragment()) {
						@Override
						public void onResult(final Bundle result) {
							final FilrItem root = result.getParcelable("parent_folder");
							if (selectedFolder == null && root != null) {
								selectedFolder = root;
								refreshUploadTarget();
							}
						}

						@Override
						public void onError(final int errorId, final Throwable throwable) {
							new PrepareUploadTask().execute(new UploadItem[0]);
						}
					});
					return;
				}
			}

			// If an upload is already in progress, let it finish, and
			// then start the next one.
			if (uploadInProgress) {
				// This attaches to the upload that is still running in the service.
				currentProgress = FileUploadService.getBytesWritten();
				handleUploadStatus(
						2, FileUploadService.getLastResponseCode(), null, null, currentFilename);

				final int status = FileUploadService.getStatus();
				final Throwable failure = FileUploadService.getLastError();
				final Intent intent = getIntent();
				handleUploadStatus(status, FileUploadService.getLastResponseCode(), failure, intent, currentFilename);
				uploadNextItem();
			} else {
				final Intent intent = getIntent();

				// The caller may have specified the target folder.
				final FilrItem filrFolder = intent.getParcelableExtra("filr_folder_item");
				if (filrFolder != null) {
					selectedFolder = filrFolder;
				}
				final FilrItem filrItem = intent.getParcelableExtra("filr_item");
				if(filrItem != null) {
					// The caller has specified the target file, so upload to it right away.
					uploadSelectedItem(filrItem, intent);
					// The upload has been started above; nothing more to do here.
					return;
				}

				// Get the incoming stream in an async task; see onPostExecute.
				new PrepareUploadTask().execute(new UploadItem[0]);
			}

			// Show the target location using the folder, file or collection

			if (this.selectedFolder != null) {
				if (PathUtils.hasNoParent(selectedFolder)) {
					final String rootFolderPathTitle = PathUtils.buildRootFolderPath(this, currentCollection);
					locationField.setText(rootFolderPathTitle);
				} else {
					locationField.setText(PathUtils.getEntryPath(this, this.selectedFolder) + this.selectedFolder.getName());
				}
			} else if (selectedFile != null) {
				//We have selected only file and not folder
				locationField.setText(PathUtils.getEntryPath(this, this.selectedFile));
				locationField.setText(getSavedPath());
			}
		}
	}
	
	/**
	 * Get the saved path preference, or the current location text if no path is saved.
	 *
	 * @return String the saved path if there is one,
	 * or the current displayed path.
	 */
	private String getSavedPath() {
		final SharedPreferences pathPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		final String presetPath = locationField.getText().toString();

		if (pathPreferences.contains(pathText)) {
			return pathPreferences.getString(pathText, presetPath);
		} else {
			return presetPath;
		}
	}

	/**
	 * Based on the current item count, start upload for the next item.
	 */
	private void uploadNextItem() {
		final ClipData clipData = getIntent().getClipData();
		if (clipData == null || clipData.getItemCount() == 1) {
			finish();
		}
	
		if (clipData != null) {
			try {
				final int itemCount = getFileIndex();
				if (itemCount >= clipData.getItemCount()) {
					Log.d("UploadActivity", "ItemCount is now " + itemCount + "- total " + clipData.getItemCount());
					finish();
				} else {

					final FileManager fm = FileManager.getInstance(getApplicationContext());
					final ClipData.Item item = clipData.getItemAt(itemCount);
					// Start the next item.
					setFileIndex(itemCount + 1);
					uploadStream = openUriStream(item.getUri());

					final String type = getIntent().getType();
					final String displayName = getDisplayName(item.getUri(), type);
					totalSize = uploadStream.available();
					currentFilename = displayName;

					handleUploadStatus(2, 0, null, null, displayName);

					fm.uploadStream(uploadStream, currentCollection, getSelectedFolder(), selectedFile, displayName, null);

					// Set flag to true that an upload is in progress
					uploadInProgress = true;
				}
			} catch (final IOException e) {
				Log.e("UploadActivity", "error uploading file", e);
			}
		}
	}

	/**
	 * Copy the incoming streams to the cache and start the upload service
	 * if the network is available; otherwise show an error.
	 */
	private void startUpload() {
		if (!NetworkMonitor.getInstance(this).isOnline()) {
			handleStatusCode(0);
		}
		else {
			copyToCacheAndUpload();
		}
	}

	private void copyToCacheAndUpload() {
		final File cacheDir = new File(getCacheDir(), getSelectedFolder().getRowId() + getSelectedFolder().getName());
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}

		// Copies the ClipData streams if present, otherwise the single stream of the intent.
		final UploadItem item = new UploadItem(getIntent().getClipData(), cacheDir);
		new CopyToCacheTask().execute(item);
	}

	private FilrItem getSelectedFolder() {
		return selectedFolder;
	}

	/**
	 * Get the file in the cache directory for a name, keeping it a direct child of that directory.
	 */
	private static File getCacheFile(final File cacheDir, final String name) {
		return new File(cacheDir, name.replace('/', '_'));
	}

	private int getFileIndex() {
		return fileIndex;
	}

	private void showUploadNotification() {
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder notification = new Notification.Builder(this);
		final Intent restartMainActivityIntent = new Intent(this, FilrMainActivity.class);
		// Adding extras to identify the tab to be highlighted
		FileSection currentTab = currentCollection;

		restartMainActivityIntent
		.putExtra(
				"SELECT_TAB",
				FileSection.getKeyName(currentTab));
		// Pass the folder to move to.
		if (selectedFolder != null) {
			final Bundle notificationBundle = new Bundle();
			notificationBundle.putParcelable("FOLDER_ITEM",
					selectedFolder);
			restartMainActivityIntent.putExtra(
					NotificationKeys.BUNDLE_KEY, notificationBundle);
		}
		final PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0, restartMainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setContentTitle(getText(R.string.notification_title)).setContentText(getText(R.string.notification_message)).setContentIntent(pendingIntent).setProgress(0, 0, true);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification.setSmallIcon(R.drawable.filr_notification_white);
			final int color = getResources().getColor(R.color.notification_circle);
			notification.setColor(color);
		} else {
			notification.setSmallIcon(R.drawable.filr_notification);
		}

		notificationManager.notify(100, notification.build());
	}

	/**
	 * Starts the upload by passing the stream to the file manager.
	 */
	private void uploadSelectedFile() {
		try {
			final FilrItem dest = getSelectedFolder();
			if (dest == null && selectedFile == null) {
				Log.e("UploadActivity", "Selected folder and file" +
						" is null and can not upload file");
				Toast.makeText(this, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
			}
			else {
				final FileManager fm = FileManager.getInstance(getApplicationContext());

				currentProgress = 0;

				final ClipData clipData = getIntent().getClipData();
				if ((clipData == null) || (clipData.getItemCount() <= 0)) {
					totalSize = uploadStream.available();
					handleUploadStatus(2, 0, null, null, currentFilename);
					fm.uploadStream(uploadStream, currentCollection, dest, selectedFile, filenameField.getText().toString(), null);
					uploadInProgress = true;
				}
				else {
					final ClipData.Item item = clipData.getItemAt(0);
					uploadStream = openUriStream(item.getUri());

					final String type = getIntent().getType();
					final String displayName = getDisplayName(item.getUri(), type);
					totalSize = uploadStream.available();
					handleUploadStatus(2, 0, null, null, displayName);
					currentFilename = displayName;
					fm.uploadStream(uploadStream, currentCollection, dest, selectedFile, filenameField.getText().toString(), null);
					//Start the process of uploading multiple files
					// in clipdata thru file index next
					setFileIndex(1);
					uploadInProgress = true;
				}

			}
		} catch (final IOException e) {
			Log.e("UploadActivity", "error uploading file", e);
		}
	}

	/**
	 * Returns true if deleting after upload is enabled and the uploaded file is an image.
	 * @return True if the uploaded file is an image that may be deleted
	 */
	private boolean isImageUpload() {
		Uri uri = null;
		final Intent intent = getIntent();

		String mimeType = null;

		// If the Delete preference is set.
		if(FilrPreferences.isDeletePhotosAfterUpload(this)) {
			final ClipData clipData = getIntent().getClipData();
			if (clipData != null) {
				if (intent != null) {
					uri = (Uri) clipData.getItemAt(getFileIndex()-1).getUri();
				}
			}
			else {
				uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				// Fall back to the intent data
				if (uri == null) {
					uri = getIntent().getData();
				}
			}

			final String filePatharr = getFilePath(getApplicationContext(), uri);

			if(filePatharr != null) {
				Log.d("UploadActivity", "File path for checking the camera field -- " + filePatharr);
				final String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(filePatharr);
				if(fileExtensionFromUrl != null) {
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
				}
				Log.d("UploadActivity", "Found the path with the file used for deleting :" + filePatharr + " -- mimeType " + mimeType);

				if((mimeType != null) && (mimeType.contains("image/"))) {
					return true;
				}
			}
			else {                      
				Log.d("UploadActivity", "Filepath is null, hence couldn't get the mime type");
			}
		}

		return false;
	}

	/**
	 * Deletes the uploaded original image and asks the media scanner to rescan it.
	 */
	private void deleteOriginalImage() {
		Uri uri = null;
		final Intent intent = getIntent();
		String mimeType = null;

		final ClipData clipData = getIntent().getClipData();
		if (clipData != null) {
			if (intent != null) {
				uri = (Uri) clipData.getItemAt(getFileIndex()-1).getUri();
			}
		}
		else {
			uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			// Fall back to the intent data
			if (uri == null) {
				uri = getIntent().getData();
			}
		}

		final String filePath = getFilePath(getApplicationContext(), uri);

		final String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if(fileExtensionFromUrl != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
		}

		Log.d("UploadActivity", "Found the path with the file used for deleting :" + filePath + " -- mimeType " + mimeType);
		if((mimeType != null) && (mimeType.contains("image/"))) {

			final File file = new File (filePath);

			try {
				boolean deleted = false;

				if(file.exists()) {
					Log.d("UploadActivity", "File for path exists !!!" + file.getPath());
				}
				else {
					Log.e("UploadActivity", "File for path doesn't exist !! " + file.getPath());
				}
				if(file.exists() && file.canWrite()) {
					deleted = file.delete();
					Log.d("UploadActivity", "File delete is attempted !!");
					getApplicationContext().sendBroadcast(
							new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",Uri.fromFile(file)));
				}
				else {
					Log.e("UploadActivity", "File delete is not attempted " + filePath);
				}

				if (deleted) {
					Log.d("UploadActivity", "File is deleted " + filePath);
				} else {
					Log.e("UploadActivity", "File delete failed !! " + filePath);
				}
			} catch ( final SecurityException e ) {
				Log.e("UploadActivity", "Failed to delete the file " + e.toString());
			}

		}
	}

	/**
	 * Method for showing the dialog asking whether he should delete or not.
	 *
	 */
	private void showDeleteDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = getLayoutInflater();
		final View dialogContentView = inflater.inflate(R.layout.image_dialog, null);
		final ImageView previewImage = (ImageView) dialogContentView.findViewById(R.id.deleteDialogImageViewId);
		final CheckBox checkBoxDoNotDelete = (CheckBox) dialogContentView.findViewById(R.id.deletePhotoCheckboxId);
		checkBoxDoNotDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if(isChecked) {
					deleteConfirmed = true;
				}
			}
		});

		builder.setView(dialogContentView);

		Uri uri = null;
		final Intent intent = getIntent();
		final ClipData clipData = getIntent().getClipData();
		if (clipData != null) {
			if (intent != null) {
				uri = (Uri) clipData.getItemAt(getFileIndex()-1).getUri();
			}
		}
		else {
			uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			// Fall back to the intent data
			if (uri == null) {
				uri = getIntent().getData();
			}
		}

		final String filePath = getFilePath(getApplicationContext(), uri);

		final File file = new File (filePath);
		if(file.exists()) {
			previewImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
		}

		builder.setTitle(getText(R.string.allow_file_deletion_title));
		builder.setPositiveButton(getText(R.string.allow), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Log.e("UploadActivity", "Clicked on Delete button ");
				deleteOriginalImage();
				uploadNextItem();
				if(deleteConfirmed) {
					deleteChoice = 1;
				}
				showingDeleteDialog = false;
			}
		});
		builder.setNegativeButton(getText(R.string.do_not_allow), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Log.e("UploadActivity", "Clicked on don't delete button ");
				uploadNextItem();
				if(deleteConfirmed) {
					deleteChoice = 0;
				}
				showingDeleteDialog = false;
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
		// Use a smaller text size for the dialog buttons
		alert.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				final Button buttonPos = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				buttonPos.setTextSize(12.0f);

				final Button buttonNeg = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				buttonNeg.setTextSize(12.0f);

			}
		});
		showingDeleteDialog = true;
		
	}

	private void showInvalidFilenameDialog() {
		final AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
				-1,
				13,
				-1,
				R.string.upload_failed_title, getString(R.string.invalid_filename), R.string.ok,
				-1);

		alertDialog.show(this.getSupportFragmentManager(), "alertDialog");
	}

	@Override
	public RetainedFragment getFragment() {
		final FragmentManager fm = getSupportFragmentManager();
		if (callbackHandler == null) {
			callbackHandler = (RetainedFragment) fm.findFragmentByTag("UploadActivityCallbackHandlerFragment");
			if (callbackHandler == null) {
				callbackHandler = new RetainedFragment();
				fm.beginTransaction().add(callbackHandler, "UploadActivityCallbackHandlerFragment").commit();
			}
		}
		return callbackHandler;
	}

	/**
	 * Forwards an item selection to the browse dialog, if it is shown.
	 */
	public void selectItem(final int position, final FilrItem filrFile, final FileSection jumpCollection) {
		final FilePickerDialog browse = (FilePickerDialog) getSupportFragmentManager().findFragmentByTag("browseDialogTag");
		if (browse != null) {
			browse.selectItem(position, filrFile, jumpCollection);
		}
	}

	@Override
	public void onDialogPositive(final SherlockDialogFragment dialog, final int id) {
		switch (id) {
			case 8: {
				final InputDialogFragment dlg = (InputDialogFragment) dialog;
				FilrRestService.createFolder(this, dlg.getFileItem(), dlg.getInputText(), new FilrMainActivity.NewFolderCallback(getFragment()));
				break;
			}
			case 10:
				uploadSelectedFile();

				break;
			case 11: {
				final ClipData clipData = getIntent().getClipData();
				if (clipData == null || clipData.getItemCount() == 1) {
					finish();
				}

				if (clipData != null) {
					try {
						final int itemCount = getFileIndex();
						if (itemCount >= clipData.getItemCount()) {
							Log.d("UploadActivity", "ItemCount is now [%d]" + itemCount + "- total " + clipData.getItemCount());
							finish();
						} else {

							final FileManager fm = FileManager.getInstance(getApplicationContext());
							final ClipData.Item item = clipData.getItemAt(itemCount);
							// Start the next item.
							setFileIndex(itemCount + 1);
							uploadStream = openUriStream(item.getUri());

							final String type = getIntent().getType();
							final String displayName = getDisplayName(item.getUri(), type);
							totalSize = uploadStream.available();
							currentFilename = displayName;

							handleUploadStatus(2, 0, null, null, displayName);

							fm.uploadStream(uploadStream, currentCollection, getSelectedFolder(), selectedFile, displayName, null);

							// Set flag to true that an upload is in progress
							uploadInProgress = true;
						}
					} catch (final IOException e) {
						Log.e("UploadActivity", "error uploading file", e);
					}
				}
				break;
			}
			case 12: {
				// Retry the upload
				uploadStream = openIntentStream(getIntent());
				startUpload();

				break;
			}
			case 16: {
				Log.d("UploadActivity", "Choose a folder or file:");
				final FilePickerDialog f = (FilePickerDialog) dialog;

				selectedFolder = f.getCurrentFolder();
				if (!f.getCurrentSelection().isFolder()) {
					selectedFile = f.getCurrentSelection();
				}
				currentCollection = f.getCurrentSource();

				f.dismiss();

				// Some roots of the folder collections do NOT have a parent; so set path root path values for this case.

				if(PathUtils.hasNoParent(this.selectedFolder)) {
					final String rootFolderPathTitle = PathUtils.buildRootFolderPath(this, currentCollection);
					locationField.setText(rootFolderPathTitle);
				} else {
					locationField.setText(PathUtils.getEntryPath(this, this.selectedFolder) + this.selectedFolder.getName());
				}

				if (this.selectedFile != null) {
					filenameField.setText(selectedFile.getName());
				}

                break;
			}
			case 23: {
				Log.e("UploadActivity", "Clicked on Delete button ");
				dialog.dismiss();
				deleteOriginalImage();
				uploadNextItem();
				break;
			}
			default:
				break;
		}
	}
	
	public void launchCameraUpload() {
		uploadButton.setEnabled(false);
		setFilenameFromIntent(getIntent());
	}

	@Override
    public void onDialogNegative(final SherlockDialogFragment dialog, final int id) {
    	switch (id) {
    	case 10:
    		// Forget the picked filename so we will post to a new filename.
    		// Leave the newly picked target location alone.
    		selectedFile = null;
    		break;
    	// Upload cancelled after an upload error: finish unless more files remain
    	case 12: {
    		final ClipData clipData = getIntent().getClipData();
			if (clipData != null && clipData.getItemCount() != 1) {
				break;
			}
			finish();
			break;
    	}
		case 23: {
			Log.e("UploadActivity", "Clicked on don't delete button ");
			dialog.dismiss();
			uploadNextItem();
			break;
		}
    	default:
    		break;
    	}
    }
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case 2:
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resuming  = true;
		
		// set the dialog frame for the UI
    	final DialogFrameLayout frame = new DialogFrameLayout(this, null, 600, 600);
    	final LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.upload_activity_dialog, null);

        assert dialogView != null;
        FrameLayout dialogContentView = (FrameLayout) frame.findViewById ( R.id.dialogContentView );
        dialogContentView.addView(dialogView);
		setContentView(frame);

		// Set the title and hide the save button for the dialog.
		final TextView dialogTitle = (TextView) findViewById ( R.id.dialogTitle );
		dialogTitle.setText(R.string.upload);
		final View saveButton = frame.findViewById ( R.id.dialogSaveButton );
		saveButton.setVisibility(View.GONE);
		uploadButton = (Button) findViewById(R.id.positiveButton);
		uploadButton.setText(R.string.upload);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			private boolean validateFilename() {
				boolean filenameOK = true;
				final String filenameInDialog = filenameField.getText().toString();
				if(filenameInDialog.contains("/")) {
					showInvalidFilenameDialog();
					filenameOK = false;
				}
				return filenameOK;
			}			
			@Override
			public void onClick(final View v) {
				if(validateFilename()) {		
					currentFilename = filenameField.getText().toString();
					if(currentFilename != null) {
						startUpload();
					}
				}
			}
		});

		final Button cancelButton = (Button) findViewById(R.id.negativeButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		final Button browseButton = (Button) findViewById(R.id.browseButton);
		browseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showBrowseDialog((SherlockFragmentActivity) UploadActivity.this, null);
			}
		});

		final TextWatcher nameWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
			@Override
			public void afterTextChanged(final Editable s) {
			}
		};
	
		filenameField = (EditText) findViewById(R.id.filenameText);
		filenameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(final View v, final boolean hasFocus) {
	        	if (hasFocus) {
	        		// Select the name without its extension
	        		int selEndIndex = FileIconHelper.indexOfExtension(((EditText)v).getText().toString());
	        		((EditText) v).setSelection(0, selEndIndex);
	        	}
	        }
	    });
		filenameLabel = (TextView) findViewById(R.id.upload_filenamelabel);

		filenameField.addTextChangedListener(nameWatcher);
		locationField = (EditText) findViewById(R.id.locationText);
		locationField.addTextChangedListener(nameWatcher);

		localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		uploadProgressDialog = new NumberedProgressDialog(this);

		launchCameraUpload();

		if (savedInstanceState != null) {
			uploadInProgress = savedInstanceState.getBoolean("upload_in_progress");
			currentProgress = savedInstanceState.getLong("current_progress");
			fileIndex = savedInstanceState.getInt("filelist_item_index");
			totalSize = savedInstanceState.getLong("total_size");
			currentFilename = savedInstanceState.getString("current_filename");
			selectedFile = savedInstanceState.getParcelable("selected_file_item");
			selectedFolder = savedInstanceState.getParcelable("selected_folder_item");
			locationField.setText(savedInstanceState.getString("path_text"));
			filenameField.setText(savedInstanceState.getString("filename"));
			currentCollection = FileSection.fromOrdinal(savedInstanceState.getInt("Current_Collection"));
			showingDeleteDialog = savedInstanceState.getBoolean("showing_delete_up");
		}		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if(PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
			}
		}
		findViewById(R.id.uploadView).setVisibility(View.VISIBLE);
		uploadButton.setText(R.string.upload);
		setDialogWidth(600);
		
		centerDialogWindow();

		if(showingDeleteDialog) {
			showDeleteDialog();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		setIntent(intent);
        launchCameraUpload();
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(progressReceiver != null) {
			localBroadcastManager.unregisterReceiver(progressReceiver);
		}
		if (uploadProgressDialog != null) {
			uploadProgressDialog.dismiss();
		}
		savePathPreference(locationField.getText().toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// If we're uploading multiple files, don't allow the user to change the filename.
		final ClipData clipData = getIntent().getClipData();
		if (clipData != null && clipData.getItemCount() > 1) {
			filenameField.setVisibility(View.GONE);
			filenameLabel.setVisibility(View.GONE);
		}
		if(FilrAppState.getInstance().isConfigured()) {
			refreshUploadTarget();
		}
		else {
			// On Android 6.0 and later, show the passcode lock first if it is enabled.
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if(FilrPreferences.hasPasscode(this)) {
					FilrUtils.startPasscodeUnlock(this);
				}
			}				
			// The user is not logged in, so sign in first.
			startActivityForResult(new Intent(this, FilrLoginActivity.class), 0);
		}

		final IntentFilter uploadProgressFilter = new IntentFilter();
		uploadProgressFilter.addAction("com.novell.filr.android.UPLOAD_PROGRESS");

		resuming = false;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("upload_in_progress", uploadInProgress);

		// Save the current upload progress.
		outState.putLong("current_progress", this.currentProgress);
		outState.putLong("total_size", this.totalSize);
		outState.putString("current_filename", this.currentFilename);

		// Save the selected target file and folder.
		outState.putParcelable("selected_file_item", this.selectedFile);
		outState.putParcelable("selected_folder_item", this.selectedFolder);

		outState.putInt("Current_Collection", this.currentCollection.ordinal());
		outState.putInt("filelist_item_index", this.fileIndex);

		final Editable pathField = locationField.getText();
		if(pathField != null) {
			outState.putString("path_text", pathField.toString());
		}

		final Editable filenameEditField = filenameField.getText();
		if(filenameEditField != null) {
			outState.putString("filename", filenameEditField.toString());
		}
		
		outState.putBoolean("showing_delete_up", showingDeleteDialog);
	}

	/**
	 * Used to hold info about an incoming upload.
	 */
	private class UploadItem {
		ClipData clipData;
		File cacheDir;

		UploadItem(final ClipData clipData, final File cacheDir) {
			this.clipData = clipData;
			this.cacheDir = cacheDir;
		}
	}

	/**
	 * Asynchronous task to run from onResume() when preparing the incoming stream for upload.
	 */
	private class PrepareUploadTask extends AsyncTask<UploadItem, Long, Long> {
		private Intent intent;
		private String action;
		private String mimeType;
		Button negativeButton;
		Button browseButton;

		public PrepareUploadTask() {
			progressBar = (ProgressBar) UploadActivity.this.findViewById(R.id.uploadActivityProgressBar);
			negativeButton = (Button) UploadActivity.this.findViewById(R.id.negativeButton);
			browseButton = (Button) UploadActivity.this.findViewById(R.id.browseButton);
		}

		protected Long prepareIncomingStream(final UploadItem... items) {
			loadSharedStream(action, intent);
			return null;
		}

		protected void onPreparationFinished(final Long result) {
			if (uploadStream == null) {
				Log.e("UploadActivity", "No stream available to upload");
				Toast.makeText(getApplicationContext(), getString(R.string.upload_failed_no_stream), Toast.LENGTH_SHORT).show();
				finish();
			}

			if (!isFinishing()) {
				progressBar.setVisibility (View.GONE);
				negativeButton.setEnabled (true);
				uploadButton.setEnabled (true);
				browseButton.setEnabled (true);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Long doInBackground(final UploadItem... args) {
			return prepareIncomingStream(args);
		}

		@Override
		protected void onCancelled() {
			finish();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Long result) {
			onPreparationFinished(result);
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility (View.VISIBLE);
			uploadButton.setEnabled (false);
			negativeButton.setEnabled (false);
			browseButton.setEnabled (false);

			// Get the intent and examine it for the incoming stream(s).
			intent = getIntent();
			action = intent.getAction();
			mimeType = intent.getType();
			Log.d("UploadActivity", "action is " + action);
			Log.d("UploadActivity", "type is " + mimeType);

			if (selectedFolder == null) {
				// There is no target folder, so the upload cannot continue.
				Log.e("UploadActivity", "No folder selected?!");
				if (!isFinishing()) {
					Toast.makeText(getApplicationContext(), getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
				}
				finish();

			}
			else {
				cameraUpload = intent.getBooleanExtra("camera_upload_operation", false);
				if (cameraUpload) {
					setFilenameFromIntent(intent);
				}
			}
		}
	}

	/**
	 * Copy the incoming shared stream(s) to cache files and start the upload service.
	 */
	private class CopyToCacheTask extends AsyncTask<UploadItem, Long, Long> {
		ClipData clipData = getIntent().getClipData();
		ClipData originalClipData = null;
		Uri originalStreamUri = null;

		protected Long copyFilesToCache(final UploadItem... args) {
			final UploadItem item = args[0];
			InputStream inStream;
			originalClipData = item.clipData;
			originalStreamUri = streamUri;

			final File cacheDir = item.cacheDir;


			if ((getIntent().getClipData() != null) && !cameraUpload && (filenameField != null)) {
				for (int index = 0; index < getIntent().getClipData().getItemCount(); index++) {
					final ClipData.Item clipItem = item.clipData.getItemAt(index);
					final Uri uri = clipItem.getUri();
					final String type = getIntent().getType();
					final String displayName = getDisplayName(uri, type);

					if (uri != null) {
						inStream = openUriStream(uri);
					}
					else {
						inStream = openIntentStream(getIntent());
					}
					FileOutputStream fileOutputStream = null;

					File file = getCacheFile(cacheDir, displayName);
					// check if there is just one file and there is a change in the filename from the default and entered one.
					// Use the entered filename for the file
					if(item.clipData.getItemCount() == 1) {
						if(!displayName.equals(filenameField.getText().toString())) {
							file = getCacheFile(cacheDir, filenameField.getText().toString());
						}
					}

					try {
						fileOutputStream = new FileOutputStream(file);
					} catch (final FileNotFoundException e1) {
						e1.printStackTrace();
					}

					try {
						FileManager.copyStream(inStream, new BufferedOutputStream(fileOutputStream), new FileManager.ProgressListener() {
							@Override
							public boolean isCancelled() {
								return false;
							}

							@Override
							public void onProgress(final long count) {
								final Long[] values = new Long[1];
								values[0] = count;
								publishProgress(values);
							}
						});
					} catch (final IOException e) {
						e.printStackTrace();
					}

					final ClipData.Item newItem = new ClipData.Item(Uri.fromFile(file));

					if(combinedClipData == null) {
						combinedClipData = new ClipData(item.clipData.getDescription(), newItem);
					}
					else {
						combinedClipData.addItem(newItem);
					}

					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (inStream != null) {
							inStream.close();
						}
					}
					catch (final IOException e) {
						e.printStackTrace();
					}
				}
				clipData = combinedClipData;
			}
			else {

				inStream = null;
				final Intent intent = getIntent();

				final String incomingType = getIntent().getType();
				final String displayName = getDisplayName(streamUri, incomingType);
				File file = getCacheFile(cacheDir, displayName);
				if(cameraUpload) {
					fixCameraFileName(displayName);
				}

				FileOutputStream fileOutputStream = null;

				try {
					fileOutputStream = new FileOutputStream(file);
				} catch (final FileNotFoundException e1) {
					e1.printStackTrace();
				}

				if (streamUri != null) {
					inStream = openUriStream(streamUri);
				}
				else {
					inStream = openIntentStream(intent);
				}

				try {
					FileManager.copyStream(inStream, new BufferedOutputStream(fileOutputStream), null);
				} catch (final IOException e) {
					e.printStackTrace();
				}
				streamUri = Uri.fromFile(file);

				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (inStream != null) {
						inStream.close();
					}
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void startUploadService(final Long result) {
			super.onPostExecute(result);

			// Every part of the stream is now in the cache directory; pass it to the upload service.
			final Intent uploadIntent = new Intent(UploadActivity.this, FilrUploadService.class);
			uploadIntent.putExtra("filr_item", selectedFile);
			uploadIntent.putExtra("filr_folder_item", selectedFolder);
			uploadIntent.putExtra("stream_type", uploadIntent.getType());
			uploadIntent.putExtra("Current_Collection", currentCollection);
			// Include the clipdata information
			uploadIntent.putExtra("original_clipdata", originalClipData);
			uploadIntent.putExtra("original_stream_uri", originalStreamUri);
			if (clipData != null) {
				uploadIntent.putExtra("clip_data", clipData);
			}
			uploadIntent.putExtra("stream_uri", streamUri);
			uploadIntent.putExtra(Intent.EXTRA_TEXT, uploadIntent.getStringExtra(Intent.EXTRA_TEXT));
			uploadIntent.putExtra("filename", filenameField.getText().toString());
			uploadIntent.putExtra("camera_upload_operation", cameraUpload);
			final boolean uploadOnEdit = (selectedFile != null);
			uploadIntent.putExtra("UploadOnEditFromExternalApp", uploadOnEdit);

			startService(uploadIntent);
			finish();
		}

		protected void reportProgress(final Long... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected Long doInBackground(final UploadItem... args) {
			return copyFilesToCache(args);
		}

		@Override
		protected void onPostExecute(final Long result) {
			startUploadService(result);
		}

		@Override
		protected void onPreExecute() {
			final Button negativeButton = (Button) findViewById(R.id.negativeButton);
			progressBar = (ProgressBar) findViewById(R.id.uploadActivityProgressBar);
			final Button browseButton = (Button) findViewById(R.id.browseButton);

			progressBar.setVisibility(View.VISIBLE);
			uploadButton.setEnabled (false);
			negativeButton.setEnabled (false);
			browseButton.setEnabled (false);

			showUploadNotification();

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(final Long... progress) {
			reportProgress(progress);
		}

	}

}
