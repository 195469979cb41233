/*
 * Posts Android notifications about downloads: one per item for success or failure, a single
 * shared notice when the quota is exceeded, and a group summary that gathers failures under the
 * top-most folder of the download. notifyDownloadEvent maps a command number to a message and
 * calls showDownloadNotification, which builds the notification in the shared static builder;
 * command 4 goes straight to showGroupSummary instead. Every path that posts first creates the
 * "downloaded" channel and gets the system NotificationManager through a static cache that is
 * filled on first use. Failures and the summary share one group key, so the system can bundle them
 * on Android M and later.
 */
package com.novell.filr.android.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.novell.filr.android.FilrMainActivity;
import com.novell.filr.android.R;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;

public class NotificationHelper {

    /**
     * Filled on first use by getNotificationManager from whichever Context arrives first, then
     * reused by every later call.
     */
    public static NotificationManager notificationManager;
    /**
     * Shared by all calls; showDownloadNotification replaces it with a new builder each time, so
     * settings from an earlier call never carry over.
     */
    private static Notification.Builder  notificationBuilder;



    @SuppressLint("NewApi")
    public static Notification.Builder applyErrorGroup( Context context, Notification.Builder builder ) {

        String GROUP_KEY = "error group";

        // Below M the builder comes back unchanged, so failures there are not grouped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setGroup( GROUP_KEY );
        }
        return builder;
    }

    public static String showDownloadNotification(Context context, FilrItem item, String message, int isSuccess) {

        NotificationHelper.createNotificationChannel4( context );

        // Clicking on a notification opens the My Files tab
        Intent toTabIntent = new Intent(context, FilrMainActivity.class);
        // Puts the key of the My Files tab under SELECT_TAB, so the activity that opens can choose
        // that tab.
        toTabIntent.putExtra("SELECT_TAB", FileSection.getKeyName(FileSection.MY_FILES));

        // With no item, the intent carries only the tab choice.
        if (item != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("FOLDER_ITEM", item);
            toTabIntent.putExtra( NotificationKeys.BUNDLE_KEY, bundle);
        } 

        // The request code follows the item's name, so each item's notification keeps its own
        // PendingIntent and opens with that item's bundle.
        int requestCode = (item != null) ? item.getName().hashCode() : 0;
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
        // intent's newest extras instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, toTabIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Must equal the channel ID created in createNotificationChannel4; on O and later the
        // notification is posted to this channel.
        String CHANNEL_ID = "downloaded";

        // On failure the group summary is posted before the item's own notification, so the failed
        // item joins a group that already has its summary.
        if (isSuccess == 3) {
            NotificationHelper.showGroupSummary( context, item, 3 );
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder  = new Notification.Builder(context, CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(context);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setColor(context.getResources().getColor(R.color.notification_circle));
            notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.filr_notification_white);
        }

        notificationBuilder.setContentTitle(context.getText(R.string.notification_title));
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentIntent( pendingIntent );
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Matches the low importance of the channel, for devices below O, which have no channels.
        notificationBuilder.setPriority( Notification.PRIORITY_LOW );

        // Success
        if (isSuccess == 1) {
            Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_downloaded );
            notificationBuilder.setLargeIcon( bitmap );
        }

        // Download is interrupted, quota exceeded
        if (isSuccess == 2) {
            notificationBuilder.setStyle(new Notification.BigTextStyle().bigText( message ));
            Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_download_warn );
            notificationBuilder.setLargeIcon( bitmap );
        }

        // Failed
        if (isSuccess == 3) {
            notificationBuilder = NotificationHelper.applyErrorGroup( context, notificationBuilder );
        }



        // All quota warnings share one fixed ID, so a newer one replaces the last. Other outcomes
        // use the hash of the item's name, the same value as the request code, so a second notice
        // for the same name replaces the first; item must not be null on that path.
        if (isSuccess == 2){
            getNotificationManager( context ).notify( 4326, notificationBuilder.build() );
        }else {
            getNotificationManager( context ).notify( item.getName().hashCode(), notificationBuilder.build() );
        }

        // Returns the message it was given, unchanged.
        return message;

    }

    public static void createNotificationChannel4(Context context){

        String CHANNEL_ID = "downloaded";

        // The user-visible name of the channel.
        CharSequence name = "File downloaded";

        // Channels exist only from O onward, so below O this method does nothing. Calling it
        // before each notification is harmless, since creating a channel again with an existing ID
        // keeps it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            getNotificationManager( context ).createNotificationChannel(mChannel);
        }
    }

    public static void notifyDownloadEvent(Context context, FilrItem item, int command ) {

        // Maps a download command to the matching notification.
        String message;

        // Commands 1 to 3 pass through as codes 1 to 3 of showDownloadNotification; commands 1 and
        // 3 put the item's name in the message, so item must not be null for them.
        switch (command) {

            case 1:
                message = context.getString(R.string.downloaded_file, item.getName());
                NotificationHelper.showDownloadNotification( context, item, message, 1);
                break;

            case 2:
                message =  context.getString(R.string.download_quota_exceeded);
                NotificationHelper.showDownloadNotification( context, item, message, 2);
                break;

            case 3:
                message =  context.getString(R.string.file_not_downloaded, item.getName());
                NotificationHelper.showDownloadNotification( context,item, message,3);
                break;



            // Command 4 posts only the folder summary, with no notification for a single item.
            case 4:
                NotificationHelper.showGroupSummary( context, item, 4 );
                break;

            // Any other command only logs and shows no notification.
            default:
                Log.e("Channel not created", "onHandleIntent(): unknown command (" + command + ")");
        }

    }




    @SuppressLint("NewApi")
    public static Notification.Builder createNotificationBuilder( Context context){
        Notification.Builder builder;
        String CHANNEL_ID = null;

        NotificationHelper.createNotificationChannel4( context );

        // The channel ID is passed only from O onward, where the Builder constructor takes one;
        // older devices use the plain constructor, and the color is not set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = "downloaded";
            builder = new Notification.Builder(context, CHANNEL_ID);
            builder.setColor(context.getApplicationContext().getResources().getColor(R.color.notification_circle));
        } else {
            builder = new Notification.Builder(context);
        }

        return builder;
    }

    public static void showGroupSummary(Context context, FilrItem item, int isSuccess) {

        // Walk up to the top-most item of the download
        while (FilrDatabaseHelper.isParentDownload( context, item )) {
            item = FilrDatabaseHelper.getParentEntry( context, item );
        }

        // Summaries are built only from M onward, the same level from which applyErrorGroup sets
        // the group; a null item after the walk also skips the summary.
        if (item != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Notification.Builder builder = NotificationHelper.createNotificationBuilder( context );

            builder.setContentTitle( context.getString( R.string.notification_title ) )
            .setContentText(context.getString( R.string.file_download_failed ))
                    .setSmallIcon(R.drawable.filr_notification_white)
                    .setStyle(new Notification.InboxStyle()
                            .setSummaryText(context.getString( R.string.folder_not_downloaded, item.getName() )));


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setColor(context.getResources().getColor(R.color.notification_circle));
        builder.setSmallIcon(R.drawable.filr_notification_white);
           } else {
               builder.setSmallIcon(R.drawable.filr_notification_white);
           }

            builder = NotificationHelper.applyErrorGroup( context, builder );

            // Marks this as the summary of the error group, which lets the system fold the failed
            // items beneath it.
            builder.setGroupSummary( true );

            Notification notification = builder.build();

            // A fixed ID keeps only one summary on screen, and each later call replaces it.
            getNotificationManager( context ).notify(7741, notification);
        }
    }

    private static NotificationManager getNotificationManager( Context context )
    {
	   	// Once the field is set, the Context passed to later calls is not used.
	   	if(notificationManager ==null)
	   	{
	   		notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
	   	}
	   	
	   	return notificationManager;
    }
    
}
