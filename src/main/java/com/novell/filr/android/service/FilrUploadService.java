/*
 * Runs file uploads as a started foreground service. Each start intent is queued on a thread pool
 * whose task reads the request's extras, picks a destination folder, skips files whose names
 * already exist there, and posts the actual upload call to the main looper. Progress comes back as
 * local UPLOAD_PROGRESS broadcasts to a receiver, which updates the shared notification under id
 * 100. That receiver also counts finished files against a running total, deletes source files when
 * the preference asks for it, and records failed automatic uploads in shared preferences. Pool
 * threads and the main-thread receiver share the instance counters, folder item and path list
 * without locking. onCreate must run first, because it sets the static API-level flags that the
 * notification builder helpers read.
 */
package com.novell.filr.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.novell.filr.android.FilrMainActivity;
import com.novell.filr.android.R;
import com.novell.filr.android.UploadActivity;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.FileIconHelper;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Service which handles file uploads to the Filr server.
 */
public class FilrUploadService extends Service {
    private final String logTag = "FilrUploadService";

    /**
     * Five core threads. Because the executor's queue is an unbounded LinkedBlockingQueue, the
     * pool never creates threads beyond this core size, so a sixth concurrent request waits in the
     * queue instead of moving toward maxPoolSize.
     */
    private final int corePoolSize = 5;
    private final int maxPoolSize = 100;
    private final int notificationIdPending = 101;
    /**
     * Static so the static showErrorNotification can reach it. That method posts under this value
     * plus one, which is 103 and differs from the progress id 100.
     */
    private static final int notificationIdError = 102;
    private final int notificationIdDone = 102;
    private final int singleUploadLimit = 1;

    /**
     * One manager shared by the static helpers and the receiver. onCreate,
     * showConflictNotification and showProgressNotification assign it, and showFailureNotification
     * and showGroupSummary read it, so those two depend on onCreate having run.
     */
    private static NotificationManager notificationManager;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver progressReceiver;
    /**
     * Section the notification tap should open. Requests from other apps replace it with their
     * Current_Collection extra, while automatic uploads leave it as it is.
     */
    private FileSection currentCollection = FileSection.MY_FILES;
    /**
     * Set in onCreate. Until then it is false, and createNotificationBuilder uses the constructor
     * without a channel.
     */
    private static boolean isOreo;

    /* Executor service is used to run uploads in its own thread */
    private final ExecutorService uploadExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * The existing remote item to upload over, taken from the filr_item extra. Only the
     * external-app path assigns it, so automatic uploads pass whatever an earlier request left
     * here.
     */
    private FilrItem fileItem;
    /**
     * Destination folder. It comes from the AutoUploadDirectory preference and is replaced by the
     * intent's folder for external requests. getErrorMessage and the notification intents read it
     * later, possibly after another request has changed it.
     */
    private FilrItem folderItem;
    private InputStream inputStream;
    private String streamType;
    /**
     * Clip data being worked on. Automatic uploads replace it with copyClipDataToCache's
     * cache-file version before uploadClipData reads it.
     */
    private ClipData currentClipData;
    private boolean autoUploadMode = false;
    /**
     * True on API 24 and above, set in onCreate. It gates notification grouping in setErrorGroup
     * and showGroupSummary.
     */
    private static boolean useNotificationGroups;
    private File firstFile;
    private ClipData originalClipData = null;

    private ClipData intentClipData;

    /**
     * Fetched anew on every handleUpload call. It stays at its previous value if
     * FileManager.getInstance throws.
     */
    FileManager uploadManager = null;
    /**
     * Name of the file the receiver last saw. A broadcast carrying a different name counts as the
     * next file.
     */
    private String currentFileName = "";
    /**
     * Files counted so far across overlapping requests. It is compared with totalCount to decide
     * when the service stops.
     */
    private int completedCount = 0;
    private int totalCount = 0;
    /**
     * Conflicting files skipped by the current request. handleUpload resets it to zero on entry
     * and folds it into completedCount.
     */
    private int skippedCount = 0;
    /**
     * Local paths of the current request's files. It sizes totalCount and is searched for the file
     * to delete after a successful upload. Null means a single stream with no known local path.
     */
    List<String> filePaths = new ArrayList<String>();
    /**
     * Shared builder behind notification id 100. Several methods replace it, so the receiver
     * always updates whichever builder was created most recently.
     */
    private static Notification.Builder notificationBuilder = null;
    /**
     * Name of the last file the success branch reported. It is used to repost a final "finished"
     * message once every file is counted.
     */
    private static String lastCompletedFileName = "";
    /**
     * When true, an existing file with the same name does not cause a skip.
     */
    boolean uploadOnEdit = false;
    /**
     * Written by getErrorMessage while it maps a failure. The receiver's failure case reads it
     * right afterwards to decide whether a failed automatic upload goes back into the pending set.
     */
    public static boolean retryOnFailure = true;

    @SuppressLint("NewApi")
    public static Notification.Builder setErrorGroup(Notification.Builder builder) {
        if (useNotificationGroups) {
            builder.setGroup("ErrorGroup");
        }
        return builder;
    }

    /**
     * Opens content URIs through the ContentResolver and file URIs as plain files. A null or any
     * other scheme, or a failed open, returns null after logging. The caller owns the stream and
     * must close it.
     */
    private InputStream openStream(Uri sharedItem) {
        InputStream inputStream = null;
        String protocol = sharedItem.getScheme();
        if (protocol != null) {
            if (protocol.equals("content")) {
                /*
                 * The content provider URI needs to be resolved using the
                 * ContentResolver
                 */
                try {
                    ContentResolver cr = getContentResolver();
                    inputStream = cr.openInputStream(sharedItem);
                } catch (FileNotFoundException e) {
                    Log.e(logTag, "unable to get input stream", e);
                } catch (RuntimeException re) {
                    Log.e(logTag, "error query content uri", re);
                }
            } else if (protocol.equals("file")) {
                try {
                    inputStream = new FileInputStream(sharedItem.getPath());
                } catch (FileNotFoundException e) {
                    Log.e(logTag, "unable to get input stream", e);
                }
            }
        }
        return inputStream;
    }

    private InputStream openStreamFromIntent(Uri streamUri, String type, Intent intent) {
        InputStream inputStream = null;
        if (streamUri != null) {
            inputStream = openStream(streamUri);
        } else if ((type != null) && type.startsWith("text/")) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                inputStream = new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()));
            }
        }
        return inputStream;
    }

    /**
     * Turns the last HTTP status and its root cause into a user-facing message. As a side effect
     * it sets retryOnFailure. For example, a 500 whose cause is not a ServiceException2 yields
     * failed_to_upload_with_code with the file name and 500, and clears retryOnFailure.
     */
    private String getErrorMessage(int responseCode, Throwable rootException, String filename) {

        String message = null;

        switch (responseCode) {
        case HttpURLConnection.HTTP_FORBIDDEN:
            // A 403 caused by the quota or size limit gets its own message and leaves
            // retryOnFailure at whatever it was before. Any other 403 becomes insufficient rights
            // and is marked retryable.
            if (rootException != null && (rootException instanceof ServiceException2)) {
                ServiceException2 se2 = (ServiceException2) rootException;
                if (se2.getErrorCode() == ServiceException2.ErrorCode.USER_QUOTA_EXCEEDED) {
                    message = getString(R.string.quota_exceeded);
                } else if (se2.getErrorCode() == ServiceException2.ErrorCode.FILE_SIZE_LIMIT_EXCEEDED) {
                    message = getString(R.string.file_size_limit_exceeded);
                }
            }
            if (message == null) {
                message = getString(R.string.insufficient_rights);
                retryOnFailure = true;
            }
            break;
        case HttpURLConnection.HTTP_NOT_FOUND:
            /*
             * The destination folder may no longer be known locally
             */
            if (FilrDatabaseHelper.findEntryByVibeId(getApplicationContext(), folderItem.getEntryId()) == null) {
                if (autoUploadMode) {
                    message = getString(R.string.auto_upload_folder_error);
                } else {
                    message = getString(R.string.failed_to_upload_folder_unavailable, filename);
                }
            } else {
                message = getString(R.string.file_not_found);
            }
            retryOnFailure = false;
            break;
        case HttpURLConnection.HTTP_CONFLICT:
            message = getString(R.string.notification_upload_failed_conflict, filename);
            retryOnFailure = false;
            break;
        default:
            // Generic errors
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                retryOnFailure = false;
                if (rootException != null && (rootException instanceof ServiceException2)) {
                    ServiceException2 se2 = (ServiceException2) rootException;
                    if (se2.getErrorCode() == ServiceException2.ErrorCode.FILE_AV_POLICY_VIOLATION || se2.getErrorCode() == ServiceException2.ErrorCode.FILE_AV_OTHER) {
                        message = getString(R.string.anti_virus_policy_error, filename);
                    } else if (se2.getErrorCode() == ServiceException2.ErrorCode.FILE_AV_VIRUS) {
                        message = getString(R.string.anti_virus_virus_error, filename);
                    }
                    else if (se2.getErrorCode() == ServiceException2.ErrorCode.FILE_TYPE_RESTRICTED) {
                        message = getString(R.string.failed_to_upload_type_restricted, filename);
                    } else {
                        message = getString(R.string.failed_to_upload_with_code, filename, responseCode);
                    }
                } else {
                    message = getString(R.string.failed_to_upload_with_code, filename, responseCode);
                }
            } else if (NetworkMonitor.getInstance(this).isConnected() == false) {
                retryOnFailure = true;
                message = getString(R.string.error_no_connection);
            } else {
                // Online, with no HTTP error: this branch only picks the message and leaves
                // retryOnFailure unchanged.
                if (FilrDatabaseHelper.findEntryByVibeId(getApplicationContext(), folderItem.getEntryId()) == null) {
                    message = getString(R.string.failed_to_upload_folder_unavailable, filename);
                }
                else {
                    message = getString(R.string.failed_to_upload, filename);
                }
            }
            break;
        }

        return message;
    }

    /**
     * Builds the upload file name. A null URI gives null. Content URIs use the provider's
     * DISPLAY_NAME or, failing that, a title column, while file URIs and URIs without a scheme use
     * the last path segment. Any other scheme keeps the name "myfile".
     */
    private String getDisplayName(Uri uri, String type) {

        if (uri == null) {
            return null;
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        String displayName = "myfile";

        Cursor cursor = null;
        String protocol = uri.getScheme();
        if (protocol != null && protocol.equals("content")) {
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    // The result of moveToFirst is not checked. On an empty cursor getString
                    // throws, the catch below logs it, and the default name stays.
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index < 0) {
                        int titleIndex = cursor.getColumnIndex("title");

                        if (titleIndex > 0) {
                            displayName = cursor.getString(titleIndex);
                            Log.d(logTag, "title is " + displayName);
                        }
                    } else {
                        displayName = cursor.getString(index);
                        Log.d(logTag, "displayName is " + displayName);
                    }
                }
            } catch (RuntimeException se) {
                Log.e(logTag, "failed to query content uri", se);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (protocol == null || protocol.equals("file")) {
            displayName = uri.getLastPathSegment();
        }

        /* Ensure filename has extension */
        if (FileIconHelper.hasFileExtension(displayName) == false) {
            String extension = mimeTypeMap.getExtensionFromMimeType(type);
            if (TextUtils.isEmpty(extension) && (TextUtils.isEmpty(type) == false)) {
                if (type.equalsIgnoreCase("image/*")) {
                    extension = "jpg";
                } else if (type.equalsIgnoreCase("text/*")) {
                    extension = "txt";
                }
            }
            if (TextUtils.isEmpty(extension) == false) {
                displayName += ("." + extension);
            }
        }

        return displayName;
    }

    /**
     * Static, so code outside the service can report an automatic-upload folder error. Tapping it
     * opens the preferences screen. Any exception while building or posting it is printed and
     * swallowed.
     */
    public static void showErrorNotification(Context context) {
        try {
        /* Display a notification */
        NotificationManager notMan = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = createNotificationBuilder(context);
        Intent notificationIntent = new Intent(context, FilrPreferences.class);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentTitle(context.getText(R.string.notification_title)).setContentIntent(notificationPendingIntent)
        .setContentText(context.getString(R.string.auto_upload_folder_error));
        Notification.Builder builder2 =setErrorGroup(builder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder2.setSmallIcon(R.drawable.filr_notification_white);
            builder2.setColor(context.getResources().getColor(R.color.notification_circle));
        } else {
            builder2.setSmallIcon(R.drawable.filr_notification);
        }
        Notification notification = builder2.build();

            /*
             * Use a different id here to avoid conflicts with the upload
             * progress notification
             */
        notMan.notify(notificationIdError + 1, notification);
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * Save pending auto upload files.
     */
    public static void savePendingAutoUploads(Context context, List<String> files) {
        if ((files == null) || (files.size() <= 0)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> filesToSave = new HashSet<String>(files);
        editor.putStringSet("AutoUploadPendingFiles", filesToSave);
        editor.apply();
    }

    /**
     * A null intent is ignored. That covers a START_STICKY restart, where the system may call
     * onStartCommand with a null intent.
     */
    private void queueUpload(final Intent intent) {
        if (intent != null) {
            Runnable uploadRunnable = new Runnable() {
                public void run() {
                    handleUpload(intent);
                }
            };
            Log.d(logTag, "Got the upload request, uploading ..");
            // Each request runs handleUpload on a pool thread, so up to five requests can write
            // the shared instance fields at the same time.
            uploadExecutor.execute(uploadRunnable);
        }
    }

    @SuppressLint("NewApi")
    private void showFailureNotification(String filename, String statusMessage) {
        NotificationManager notMan = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = createNotificationBuilder(getApplicationContext());
        Intent notificationIntent = new Intent(this, FilrMainActivity.class);
        notificationIntent.putExtra("SELECT_TAB", FileSection.getKeyName(currentCollection));
        /*
         * Put entries for the currently visible folder so that the notification
         * tapping behaviour keeps the user current folder id
         */
        if (folderItem != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("FOLDER_ITEM", folderItem);
            notificationIntent.putExtra(NotificationKeys.BUNDLE_KEY, bundle);
        }
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentTitle(getApplicationContext().getText(R.string.notification_title))
        .setContentIntent(notificationPendingIntent).setContentText(statusMessage)
        .setStyle(new Notification.BigTextStyle().bigText(statusMessage));
        Notification.Builder builder2=setErrorGroup(builder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder2.setSmallIcon(R.drawable.filr_notification_white);
            builder2.setColor(getApplicationContext().getResources().getColor(R.color.notification_circle));
        } else {
            builder2.setSmallIcon(R.drawable.filr_notification);
        }
        /* Cancel the progress notification */
        notificationManager.cancel(100);
        Notification notification = builder2.build();
        /*
         * Use a different id here so to avoid conflicts with the upload
         * progress notification
         */
        notMan.notify(filename.hashCode(), notification);
    }

    @SuppressLint("NewApi")
    public static Notification.Builder createNotificationBuilder(Context context) {
        if (isOreo) {
            return new Notification.Builder(context, "UploadNotificationChannel");
        } else {
            return new Notification.Builder(context);
        }
    }

    /**
     * This method does the actual file upload. It is run in its own thread.
     * 
     * @param intent
     *            The intent containing the upload information
     */
    private void handleUpload(Intent intent) {
        /*
         * Make sure this thread has a Looper
         */
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        intentClipData=(ClipData) intent.getParcelableExtra("clip_data");
        currentClipData=intentClipData;
        skippedCount=0;
        // Counters reset only when the previous batch is fully counted. Otherwise the new request
        // adds to the running total: with 3 of 5 done, a request for 2 more files makes the total
        // 7.
        if (completedCount == totalCount) {
            completedCount = 0;
            totalCount = 0;
        }
        try {
            uploadManager = FileManager.getInstance(getApplicationContext());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A value of -1 means no automatic-upload folder is configured, and folderItem then keeps
        // its previous value.
        long cameraUploadFolderId = prefs.getLong("AutoUploadDirectory", -1);
        if (cameraUploadFolderId != -1) {
            folderItem = FilrDatabaseHelper.findEntryByVibeId(getApplicationContext(), cameraUploadFolderId);
        }

        autoUploadMode = intent.getBooleanExtra("AutoUpload", false);
        if (autoUploadMode) {
            retryOnFailure = true;
            filePaths = (List<String>) intent.getSerializableExtra("Files");
            // Without paths or a resolvable destination folder there is nothing to do. The service
            // stops only if no earlier upload is still being counted.
            if ((filePaths == null) || (filePaths.size() == 0) || (folderItem == null)) {
                Log.e(logTag, " No file/folder for upload, ignoring.");
                if (totalCount == completedCount) {
                    unregisterProgressReceiver();
                    stopSelf();
                }
                return;
            }
            // Clip items are copied into the cache first, and then the copies are uploaded. Any
            // exception in either step is swallowed.
            if (currentClipData != null) {
                try {
                    copyClipDataToCache();
                    uploadClipData();
                } catch (Exception e) {
                }

            }
            else {
            // Only the first entry of filePaths is opened here.
            final Uri uri = Uri.parse("file://" + new File(filePaths.get(0)).toString());
            inputStream = openStream(uri);
            firstFile = new File(filePaths.get(0));
            final Handler handler = new Handler(Looper.getMainLooper());
            final String fileName = new File("" + uri).getName();
            // Automatic uploads skip name conflicts regardless of uploadOnEdit.
            if (FilrDatabaseHelper.hasFileNamed(getApplicationContext(), folderItem, fileName)) {
                skippedCount++;
                showConflictNotification(fileName);
            } else {
                // Copies the shared fields into finals, so the posted upload uses this request's
                // values even if another request overwrites the fields first.
                final FileManager manager = uploadManager;
                final InputStream uploadInput = inputStream;
                final FilrItem uploadFolder = folderItem;
                final FilrItem uploadItem = fileItem;
                // The thread only posts work to the main looper. Both setupProgressReceiver and
                // uploadStream run there, and the receiver is registered before the upload starts
                // so broadcasts sent during the upload reach it.
                Thread uploadFileThread = new Thread() {
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                setupProgressReceiver();
                                try {
                                    // Automatic uploads always pass FileSection.All rather than
                                    // currentCollection.
                                    manager.uploadStream(uploadInput, FileSection.All, uploadFolder, uploadItem, fileName, uri);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
                uploadFileThread.start();
            }

            }

        } else {
            /*
             * Upload from external application. Either ClipData is provided or
             * a single stream. Use local storage paths or shared URIs of the
             * items, depending on what is provided in intent.
             */
            fileItem = (FilrItem) intent.getParcelableExtra("filr_item");
            // External requests name their own folder, replacing the one read from the preference
            // above.
            folderItem = (FilrItem) intent.getParcelableExtra("filr_folder_item");
            final String fileName = intent.getStringExtra("filename");
            String type = intent.getStringExtra("stream_type");
            uploadOnEdit = intent.getBooleanExtra("UploadOnEditFromExternalApp", false);
            // A camera upload ignores any clip data and takes the single-stream path below.
            boolean cameraUpload = intent.getBooleanExtra("camera_upload_operation", false);
            currentCollection = (FileSection) intent.getSerializableExtra("Current_Collection");
            /* See if we got any paths from clip_data */
            final ClipData currentClipData = (ClipData) intent.getParcelableExtra("clip_data");
            if ((currentClipData != null) && (cameraUpload == false)) {
                /*
                 * Collect the local paths of the original items
                 */
                originalClipData = (ClipData) intent.getParcelableExtra("original_clipdata");
                if (originalClipData != null) {
                    filePaths = new ArrayList<String>();
                    for (int j = 0; j < originalClipData.getItemCount(); j++) {
                        try {
                            filePaths.add(UploadActivity.getFilePath(getApplicationContext(), originalClipData
                                    .getItemAt(j).getUri()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                uploadClipData();
            } else {
                final Uri uri = (Uri) intent.getParcelableExtra("stream_uri");
                inputStream = openStreamFromIntent(uri, type, intent);
                Uri originalUri = (Uri) intent.getParcelableExtra("original_stream_uri");
                /*
                 * Keep the local path of the original item, if one was given
                 */
                filePaths = null;
                if (originalUri != null) {
                    filePaths = new ArrayList<String>();
                    filePaths.add(UploadActivity.getFilePath(getApplicationContext(), originalUri));
                }

                final Handler handler = new Handler(Looper.getMainLooper());

                // Unlike automatic mode, an edit upload from another app may overwrite an existing
                // file with the same name.
                if (FilrDatabaseHelper.hasFileNamed(getApplicationContext(), folderItem, fileName) && !uploadOnEdit) {
                    skippedCount++;
                    showConflictNotification(fileName);
                } else {
                    final FileManager manager = uploadManager;
                    final InputStream uploadInput = inputStream;
                    final FilrItem uploadFolder = folderItem;
                    final FilrItem uploadItem = fileItem;
                    final FileSection uploadCollection = currentCollection;
                    Thread uploadThread = new Thread(new Runnable() {
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    setupProgressReceiver();
                                    try {
                                        manager.uploadStream(uploadInput, uploadCollection, uploadFolder, uploadItem,
                                                fileName, uri);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    uploadThread.start();

                }
            }
        }

        // A null path list sets the total to 1 rather than adding to it. A list adds its size to
        // any total still running from earlier requests.
        if (filePaths == null) {
            totalCount = 1;
        } else {
            totalCount += filePaths.size();
        }
        // Skipped files count as done at once. For example, a single stream that conflicts gives
        // total 1 and completed 1, so the service stops without uploading.
        completedCount += skippedCount;
        if (totalCount == completedCount) {
            unregisterProgressReceiver();
            stopSelf();
        }
    }

    /**
     * Replaces the shared progress builder with a no-progress conflict message. It cancels id 100
     * and posts under the file name's hashCode, the same id scheme as showFailureNotification, so
     * a conflict and a failure for the same name replace each other.
     */
    private void showConflictNotification(String fileName) {
        showGroupSummary();

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(100);
        notificationBuilder = createNotificationBuilder(getApplicationContext());
        Intent notificationIntent = new Intent(this, FilrMainActivity.class);
        notificationIntent.putExtra("SELECT_TAB", FileSection.getKeyName(currentCollection));
        /*
         * Put entries for the currently visible folder so that the notification
         * tapping behaviour keeps the user in the folder of interest
         */
        if (folderItem != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("FOLDER_ITEM", folderItem);
            notificationIntent.putExtra(NotificationKeys.BUNDLE_KEY, bundle);
        }
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        /*
         * Restart the notification with no progress bar, but with the matching
         * message
         */
        notificationBuilder.setContentTitle(getApplicationContext().getText(R.string.notification_title))
        .setContentIntent(notificationPendingIntent)
        .setContentText(getApplicationContext().getString(R.string.notification_upload_failed_conflict, fileName));
        notificationBuilder = setErrorGroup(notificationBuilder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
            notificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.notification_circle));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.filr_notification);
        }
        notificationManager.notify(fileName.hashCode(), notificationBuilder.build());
    }

    /**
     * Only the path is inspected. The extension maps to a MIME type, and image/ or video/ types
     * count as media: /sdcard/DCIM/photo.jpg maps to image/jpeg and returns true. A null path or
     * unknown extension returns false.
     */
    private boolean isMediaFile(Uri uriImage, String path) {
        String mimeType = null;
        boolean fileType = false;
        if (path != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            Log.d(logTag, "For path: " + path + " mimeType: " + mimeType);

            if (mimeType != null) {
                if (mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
                    fileType = true;
                }
            }
        } else {
            Log.d(logTag, "Filepath is null, hence couldn't get the mime type");
        }
        return fileType;
    }

    @TargetApi(26)
    private void createNotificationChannel2() {
        if (isOreo) {
            CharSequence channelName = getString(R.string.file_upload_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("UploadNotificationChannel",
                    channelName, importance);
            channel.setShowBadge(true);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Recreates the shared builder as an indeterminate progress bar. It posts under id 100, the
     * same id as the foreground notification from onCreate, so it replaces that notification in
     * place.
     */
    private void showProgressNotification() {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationBuilder = createNotificationBuilder(getApplicationContext());

        Intent notificationIntent = new Intent(this, FilrMainActivity.class);

        notificationIntent.putExtra("SELECT_TAB", FileSection.getKeyName(currentCollection));
        if (folderItem != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("FOLDER_ITEM", folderItem);
            notificationIntent.putExtra(NotificationKeys.BUNDLE_KEY, bundle);
        }

        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentTitle(getText(R.string.notification_title))
        .setContentText(getText(R.string.notification_message)).setContentIntent(notificationPendingIntent)
        .setProgress(0, 0, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
            notificationBuilder.setColor(getResources().getColor(R.color.notification_circle));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.filr_notification);
        }
        notificationManager.notify(100, notificationBuilder.build());
    }

    /**
     * Runs on the main thread just before each upload call. It builds a fresh receiver into the
     * progressReceiver field and then registers it.
     */
    private void setupProgressReceiver() {
        showProgressNotification();

        // This receiver listens for events posted from other threads to update
        // progress
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.novell.filr.android.UPLOAD_PROGRESS")) {

                        Intent notificationIntent = new Intent(getApplicationContext(), FilrMainActivity.class);
                        notificationIntent.putExtra("SELECT_TAB",
                                FileSection.getKeyName(currentCollection));

                        if (folderItem != null)  // Add extra, so we can show
                            // the same folder
                        {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("FOLDER_ITEM", folderItem);
                            notificationIntent.putExtra(NotificationKeys.BUNDLE_KEY, bundle);
                        }

                        final PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                                getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        // Statuses handled below: 0 finished, 1 failed, 2 progress, 4 conflict.
                        // Any other value, including the -1 default for a missing extra, logs and
                        // throws.
                        int status = intent.getIntExtra("status", -1);
                        int bytesWritten = (int) intent.getLongExtra("bytes_written", 0);
                        int totalBytes = (int) intent.getLongExtra("total_size", 0);

                        String filename = null;
                        // The file name comes from the File extra, which also serves for deletion
                        // and for the pending-retry path.
                        File file = (File) intent.getSerializableExtra("file");
                        if (file != null) {
                            filename = file.getName();
                        }

                        // Every new name counts as one more file, on whatever status first arrives
                        // for it. For example, with three files, the first broadcast for b.jpg
                        // after a.jpg moves the count from 1 to 2 and shows (2/3).
                        if (!filename.equals(currentFileName)) {

                            // A finished batch restarts the count from the current filePaths size,
                            // or from 1 for a single stream.
                            if (completedCount == totalCount) {
                                completedCount = 0;
                                if (filePaths == null) {
                                    totalCount = 1;
                                } else {
                                    totalCount = filePaths.size();
                                }
                            }

                            // Skipped files are folded in when counting restarts from zero. With
                            // total 3 and one skip, the first new file shows (2/3).
                            if (completedCount == 0) {
                                completedCount += skippedCount;
                            }

                            completedCount++;
                            currentFileName = filename;
                        }

                        // The count is shown only while it stays within the total. From API 24 it
                        // goes in the subtext, and on older versions it is appended to the title.
                        if (completedCount <= totalCount) {
                            String countStr = "(" + completedCount + "/" + String.valueOf(totalCount) + ")";

                            boolean subTextSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? true : false;

                            if (subTextSupported) {
                                notificationBuilder.setSubText(countStr);
                            } else {
                                notificationBuilder.setContentTitle(context.getText(R.string.notification_title) + " " + countStr);
                            }

                            // Indicates success or failure
                            switch (status) {
                            case 0:
                                // Cancel existing status notification
                                notificationManager.cancel(100);

                                notificationBuilder.setProgress(totalBytes, bytesWritten, false);
                                notificationBuilder.setContentText(getApplicationContext().getString(
                                        R.string.notification_upload_finished, filename));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
                                    notificationBuilder.setColor(getApplicationContext().getResources().getColor(
                                            R.color.notification_circle));
                                } else {
                                    notificationBuilder.setSmallIcon(R.drawable.filr_notification);
                                }
                                // Remembered so the final notification can name the last file that
                                // succeeded.
                                lastCompletedFileName = filename;
                                notificationBuilder.setContentIntent(notificationPendingIntent);
                                notificationManager.notify(100, notificationBuilder.build());

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                boolean deleteOption = prefs.getBoolean("delete_photos_after_upload", false);

                                /*
                                 * Delete photos after upload in case the
                                 * preference has been set
                                 */
                                if (deleteOption) {
                                    try {
                                        if (filePaths != null) {
                                            for (String filePath : filePaths) {
                                                File deleteFile = new File(filePath);
                                                if (deleteFile.getName().equals(file.getName())) {
                                                    if (!autoUploadMode && isMediaFile(Uri.fromFile(deleteFile), deleteFile.getPath())) {
                                                        PathUtils.deleteMediaFile(getApplicationContext(), Uri.fromFile(deleteFile));
                                                    } else {
                                                        PathUtils.deleteFile(getApplicationContext(), Uri.fromFile(deleteFile));
                                                        deleteFile.delete();
                                                        deleteFile.getAbsoluteFile().delete();
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                break;

                            case 1:
                                showGroupSummary();
                                // getErrorMessage must run before the retry check below, because
                                // it sets retryOnFailure for this failure.
                                String message = getErrorMessage(FileUploadService.getLastResponseCode(), FileUploadService.getLastError(), filename);

                                showFailureNotification(filename, message);
                                notificationManager.cancel(100);
                                boolean autoUploadAttempt = intent.getBooleanExtra("AutoUpload", false);
                                if (autoUploadAttempt && retryOnFailure) {
                                    List<String> pendingList = new ArrayList<String>();
                                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor edit = sharedPrefs.edit();
                                    // The stored set is copied into a new list rather than
                                    // modified. savePendingAutoUploads then writes the merged list
                                    // back as a set, so retrying the same path twice keeps one
                                    // entry.
                                    Set<String> pendings = sharedPrefs.getStringSet("AutoUploadPendingFiles", null);
                                    if (pendings != null) {
                                        pendingList.addAll(pendings);
                                    }
                                    pendingList.add(file.getPath());
                                    savePendingAutoUploads(context, pendingList);
                                }
                                break;

                            case 2:
                                /* Update the progress bar */
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
                                    notificationBuilder.setColor(getApplicationContext().getResources().getColor(
                                            R.color.notification_circle));
                                } else {
                                    notificationBuilder.setSmallIcon(R.drawable.filr_notification);
                                }
                                notificationBuilder.setProgress(0, 0, true);
                                notificationBuilder.setContentText(getApplicationContext().getString(
                                        R.string.notification_ticker_text, filename));

                                notificationBuilder.setProgress(totalBytes, bytesWritten, false);
                                notificationBuilder.setContentIntent(notificationPendingIntent);
                                /*
                                 * Use the same id so the progress notification
                                 * morphs
                                 */
                                notificationManager.notify(100, notificationBuilder.build());

                                break;
                            case 4:
                                showGroupSummary();
                                notificationBuilder.setProgress(0, 0, true);
                                notificationBuilder.setProgress(totalBytes, bytesWritten, false);
                                // This also puts the shared builder into the error group, and the
                                // group setting carries over to later updates built from it until
                                // the builder is recreated.
                                notificationBuilder = setErrorGroup(notificationBuilder);
                                notificationBuilder.setContentText(getApplicationContext().getString(
                                        R.string.notification_upload_failed_conflict, filename));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
                                    notificationBuilder.setColor(getApplicationContext().getResources().getColor(
                                            R.color.notification_circle));
                                } else {
                                    notificationBuilder.setSmallIcon(R.drawable.filr_notification);
                                }
                                notificationManager.cancel(100);
                                Random random = new Random();
                                int min = 1000;
                                int max = 9999;

                                // nextInt(8999) plus 1000 gives an id from 1000 to 9998. Each
                                // conflict gets its own entry instead of replacing the progress or
                                // failure notifications.
                                int randomNotificationId = random.nextInt(max - min) + min;
                                notificationManager.cancel(100);

                                notificationBuilder.setContentIntent(notificationPendingIntent);
                                notificationManager.notify(randomNotificationId,
                                        notificationBuilder.build());
                                break;
                            default:
                                Log.e(logTag, "unknown status in download broadcast receiver");
                                throw new IllegalStateException("Unknown status code " + status);
                            }
                            // Once every file is counted and the broadcast is not a mid-transfer
                            // update, the receiver unregisters and the service stops. The last
                            // successful file is then reposted as a finished message under id 100.
                            if (completedCount == totalCount) {
                                if (status != 2) {
                                    unregisterProgressReceiver();
                                    stopSelf();
                                    // lastCompletedFileName starts as the empty literal and only
                                    // the success case assigns it.
                                    if (lastCompletedFileName != "") {
                                        notificationBuilder.setProgress(0, 0, false);
                                        notificationBuilder.setContentText(getApplicationContext().getString(
                                                R.string.notification_upload_finished, lastCompletedFileName));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
                                            notificationBuilder.setColor(getApplicationContext().getResources().getColor(
                                                    R.color.notification_circle));
                                        } else {
                                            notificationBuilder.setSmallIcon(R.drawable.filr_notification);
                                        }
                                        notificationBuilder.setContentIntent(notificationPendingIntent);
                                        notificationManager.notify(100, notificationBuilder.build());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext().getApplicationContext());
        registerProgressReceiver();
    }

    /**
     * Listens only for the UPLOAD_PROGRESS action, delivered within this process through
     * LocalBroadcastManager.
     */
    private void registerProgressReceiver() {
        unregisterProgressReceiver();
        // Register the broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.novell.filr.android.UPLOAD_PROGRESS");
        localBroadcastManager.registerReceiver(progressReceiver, intentFilter);
    }

    // Copy all data of this clipdata so that we can upload data later
    private void copyClipDataToCache() {
        // Copies every clip item into a cache folder for the destination, builds new clip data of
        // file URIs that point at the copies, and replaces currentClipData with it. Items rejected
        // by the folder check are left out.
        ClipData clipDataCopy = null;
        for (int i = 0; i < currentClipData.getItemCount(); i++) {
            ClipData.Item item = currentClipData.getItemAt(i);
            Uri uri = item.getUri();
            String fileName = getDisplayName(uri, "image/*");
            InputStream in = openStream(uri);
            ClipData.Item newItem;

            // The folder name is the folder's row id followed directly by its name, for example 7
            // and Camera give 7Camera. Only one directory level is created, under the app cache
            // directory.
            File imgFolder = new File(getCacheDir(), String.valueOf(folderItem.getRowId() + folderItem.getName()));
            if (!imgFolder.exists())
                imgFolder.mkdir();
            // getName strips directory parts from the display name, so ../x.jpg becomes x.jpg. A
            // bare .. survives getName, but its canonical path resolves to the cache directory
            // itself, so isInsideFolder rejects it and the item is skipped.
            File outFileName = new File(imgFolder, new File(fileName).getName());
            if (!isInsideFolder(imgFolder, outFileName)) {
                Log.e(logTag, "invalid display name for cache copy: " + fileName);
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(outFileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                FileManager.copyStream(in, new BufferedOutputStream(out), new FileManager.ProgressListener() {
                    @Override
                    public void onProgress(long bytesRead) {
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The new item points at the cached copy, not at the sharing app's URI.
            newItem = new ClipData.Item(Uri.fromFile(outFileName));

            // The first kept item creates the clip data with the original description, and later
            // items are appended.
            if (clipDataCopy == null) {
                clipDataCopy = new ClipData(currentClipData.getDescription(), newItem);
            } else {
                clipDataCopy.addItem(newItem);
            }
            try {
                out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        currentClipData = clipDataCopy;
    }

    /**
     * The separator is appended before the prefix test so a sibling folder such as 7Camera2 does
     * not pass as inside 7Camera. A canonicalisation failure counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // Add this clipdata for processing upload
    private void uploadClipData() {
        // Drops items whose names already exist in the destination, unless this is an edit upload,
        // and counts each drop as skipped. The remaining items go out in a single uploadFiles
        // call.
        ClipData conflictFreeClipData = null;
        String lastFileName = null;
        for (int i = 0; i < currentClipData.getItemCount(); i++) {
            Uri originalUri = currentClipData.getItemAt(i).getUri();
            lastFileName = getDisplayName(originalUri, streamType);

            if (FilrDatabaseHelper.hasFileNamed(getApplicationContext(), folderItem, lastFileName) && !uploadOnEdit) {
                skippedCount++;
                showConflictNotification(lastFileName);
            } else {
                if (conflictFreeClipData == null) {
                    conflictFreeClipData = new ClipData(currentClipData.getDescription(), currentClipData.getItemAt(i));
                } else {
                    conflictFreeClipData.addItem(currentClipData.getItemAt(i));
                }
            }
        }
        if ((conflictFreeClipData != null) && (conflictFreeClipData.getItemCount() != 0)) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final FileManager manager = uploadManager;
            final ClipData uploadClip = conflictFreeClipData;
            // lastFileName holds the display name of the clip's final item, even when that item
            // was skipped as a conflict.
            final String uploadName = lastFileName;
            final FilrItem uploadFolder = folderItem;
            final FilrItem uploadItem = fileItem;
            final FileSection uploadCollection = currentCollection;
            Thread uploadFileThread = new Thread() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            setupProgressReceiver();
                            try {
                                manager.uploadFiles(uploadCollection, uploadFolder, uploadItem, uploadClip, uploadName,
                                    streamType, false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            uploadFileThread.start();

        }
    }

    /**
     * Uses the LocalBroadcastManager assigned in onCreate, so it depends on the service having
     * been created.
     */
    public void unregisterProgressReceiver() {
        localBroadcastManager.unregisterReceiver(progressReceiver);
    }

    @TargetApi(26)
    public void showGroupSummary() {
        if (useNotificationGroups) {
            Notification.Builder summaryNotificationBuilder = createNotificationBuilder(getApplicationContext());
			// build summary info into InboxStyle template
            summaryNotificationBuilder.setContentTitle(getString(R.string.notification_title))
                    .setContentText(getString(R.string.upload_failure_group_summary))
                    .setSmallIcon(R.drawable.filr_notification_white)
                    .setStyle(new Notification.InboxStyle()
                            .setSummaryText(getString(R.string.file_upload_failed)));

            summaryNotificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
            summaryNotificationBuilder.setColor(getApplicationContext().getResources().getColor(
                    R.color.notification_circle));

            summaryNotificationBuilder = setErrorGroup(summaryNotificationBuilder);

            summaryNotificationBuilder.setGroupSummary(true);
            // build the notification object
            Notification summaryNotification = summaryNotificationBuilder.build();
            notificationManager.notify(4563, summaryNotification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isOreo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? true : false;
        useNotificationGroups = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? true : false;

        FilrUploadService.this.createNotificationChannel2();
        notificationBuilder = createNotificationBuilder(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext().getApplicationContext());

        notificationBuilder = createNotificationBuilder(getApplicationContext())
                .setContentTitle(getText(R.string.notification_title)).setProgress(0, 0, true)
                .setContentText(getText(R.string.notification_message));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
            notificationBuilder.setColor(getResources().getColor(R.color.notification_circle));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.filr_notification);
        }

        startForeground(100, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        Log.e(logTag, "Calling onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        queueUpload(intent);

        return START_STICKY;
    }
}
