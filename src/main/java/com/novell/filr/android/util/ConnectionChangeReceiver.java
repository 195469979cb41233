package com.novell.filr.android.util;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.novell.filr.android.service.FilrUploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    private ArrayList<String> filePaths;
    private Set<String> pendingFiles;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean switchValue = sp.getBoolean("auto_upload_switch", false);
        if (switchValue == false) {
            //Auto upload is OFF ... just return
        } else {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo can return null when no network is up, so that case stops here.
            if (networkInfo != null && networkInfo.isConnected()) {
                NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean onWifi = sp.getBoolean("wifi_upload", false);
                // Same rule as the camera receiver: with Wi-Fi-only set, Wi-Fi must be connected;
                // otherwise any connected network will do.
                if ((onWifi && mWifi.isConnected()) || !onWifi) {
                    filePaths = new ArrayList<String>();
                    pendingFiles = sp.getStringSet("AutoUploadPendingFiles", null);
                    if (pendingFiles != null && !pendingFiles.isEmpty()) {
                        // The paths are copied into a list because a set has no index; their order
                        // follows the set's iteration order.
                        filePaths.addAll(pendingFiles);
                        File f = new File(filePaths.get(0));
                        ClipData.Item item = new ClipData.Item(Uri.parse("file://" + f.toString()));
                        ClipData data = new ClipData("AutoUpload", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                        for (int i = 1; i < filePaths.size(); i++) {
                            f = new File(filePaths.get(i));
                            item = new ClipData.Item(Uri.parse("file://" + f.toString()));
                            data.addItem(item);
                        }

                        Intent uploadIntent = new Intent(context, FilrUploadService.class);
                        uploadIntent.putExtra("AutoUpload", true);
                        // A single pending file sends only the "Files" extra, which matches the
                        // camera receiver's single-file case.
                        if (data.getItemCount() > 1)
                            uploadIntent.putExtra("clip_data", data);
                        uploadIntent.putExtra("Files", filePaths);
                        context.startService(uploadIntent);
                    }
                }
            }
        }
    }
}
