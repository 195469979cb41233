/*
 * Queues camera photos for automatic upload and starts FilrUploadService when conditions allow. On
 * a camera broadcast, and only below Android N, onReceive looks up the new file's path through the
 * broadcast's content URI. It merges that path with paths saved in the default shared preferences
 * under "AutoUploadPendingFiles", then checks the Wi-Fi-only setting, the app's configured and
 * active state and the stored upload folder. If a check fails, the merged list goes to
 * FilrUploadService.savePendingAutoUploads for a later attempt. Otherwise the upload service is
 * started with the list and the saved set is cleared.
 */
package com.novell.filr.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrUploadService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CameraEventReceiver extends BroadcastReceiver {

    final String TAG="CameraEventReceiver";
    SharedPreferences preferences;
    Intent uploadIntent;
    /**
     * Snapshot of the preference set read in onReceive; it is null when nothing has been saved.
     */
    Set<String> savedPendingFiles;
    /**
     * Paths to upload on this receive: every saved pending path, followed by the new camera file.
     */
    List<String> pendingFiles;


    /**
     * Does nothing unless the "auto_upload_switch" preference is true; its default of false keeps
     * auto upload off until the user sets it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Got the event from the camera");
        preferences= PreferenceManager.getDefaultSharedPreferences(context);
        boolean switchValue = preferences.getBoolean("auto_upload_switch", false);
        if (switchValue == false) {
            //Auto upload is OFF ... so just return
        } else {
            // On Android N and later the whole branch is skipped, so the event is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Log.d(TAG,"Checking for the event data for retrieving the URI");
                pendingFiles = new ArrayList<String>();
                ContentResolver cr = context.getContentResolver();
                Uri uri = intent.getData();
                // The broadcast's data URI names the new media row; the first row's MediaStore
                // DATA column gives the file's path on disk.
                Cursor cursor = cr.query(uri,
                        null, null, null, null);
                cursor.moveToFirst();
                String filePath = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA));
                cursor.close();

                // Saved paths come first, so the new file is the last entry; for saved {a, b} and
                // new c the list holds three paths.
                savedPendingFiles = preferences.getStringSet("AutoUploadPendingFiles", null);
                if (savedPendingFiles != null) {
                    //restore the files still waiting for upload
                    pendingFiles.addAll(savedPendingFiles);
                }
                pendingFiles.add(filePath);

                boolean onWifi = preferences.getBoolean("wifi_upload", false);
                ConnectivityManager connMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Proceeds when Wi-Fi-only is off, or when it is on and the Wi-Fi network reports
                // connected; otherwise the list is saved in the else branch below.
                if ((onWifi && networkInfo.isConnected()) || !onWifi) {
                    // Uploading needs a configured, active app state; without one the files are
                    // kept for later and no service starts.
                    if (FilrAppState.getInstance() == null || !FilrAppState.getInstance().isConfigured() || !FilrAppState.getInstance().isActive()) {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                            FilrUploadService.savePendingAutoUploads(context, pendingFiles);
                        }
                        return;
                    }
                    // -1 is the default when no upload folder has been chosen; a stored id must
                    // also match an entry in the local database.
                    long autoUploadFileId = PreferenceManager.getDefaultSharedPreferences(context).getLong("AutoUploadDirectory", -1);
                    FilrItem folder = null;
                    if (autoUploadFileId != -1)
                        folder = FilrDatabaseHelper.findEntryByVibeId(context, autoUploadFileId);

                    // With no usable target folder the files are kept and the user gets an error
                    // notification.
                    if (autoUploadFileId == -1 || folder == null) {
                        FilrUploadService.savePendingAutoUploads(context, pendingFiles);
                        FilrUploadService.showErrorNotification(context);
                        return;
                    }

                    uploadIntent = new Intent(context, FilrUploadService.class);
                    uploadIntent.putExtra("AutoUpload", true);
                    uploadIntent.putExtra("Files", (Serializable) pendingFiles);
                    if (pendingFiles.size() > 1) {
                        File f = new File(pendingFiles.get(0));
                        ClipData.Item item = new ClipData.Item(Uri.parse("file://" + f.toString()));
                        ClipData data = new ClipData("AutoUpload", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},item);
                        for (int i = 1; i < pendingFiles.size(); i++) {
                            f = new File(pendingFiles.get(i));
                            item = new ClipData.Item(Uri.parse("file://" + f.toString()));
                            data.addItem(item);
                        }
                        uploadIntent.putExtra("clip_data", data);
                    }
                    context.startService(uploadIntent);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Removing the saved set after starting the service means
                    // ConnectionChangeReceiver, which reads the same key, finds nothing to send
                    // again.
                    editor.putStringSet("AutoUploadPendingFiles", null);
                    editor.apply();
                } else {
                    // Wi-Fi-only is set but Wi-Fi is not connected, so the list is kept and a
                    // later connectivity change can send it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        FilrUploadService.savePendingAutoUploads(context, pendingFiles);
                    }
                }
            }
        }
    }

}
