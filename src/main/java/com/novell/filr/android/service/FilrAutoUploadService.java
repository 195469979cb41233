/*
 * Watches the MediaStore image and video tables through a content-triggered job and hands new
 * camera files to FilrUploadService. onStartJob turns the triggered item URIs into file paths
 * under the DCIM folder and posts scanRunnable, which reschedules the job, finishes the current
 * run, then either starts the upload or saves the paths as pending uploads. The job is first
 * scheduled from onStartCommand; each run schedules the next, and cancelScheduledJob ends the
 * cycle through the same job id 24.
 */
package com.novell.filr.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.db.FilrDatabaseHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@TargetApi(24)
public class FilrAutoUploadService extends JobService {

	/**
	 * Shared job description, rebuilt on each scheduleJob call.
	 */
	static JobInfo.Builder jobInfoBuilder;
	static JobInfo jobInfo;
	final String tag = "FilrAutoUploadService";
	
	/**
	 * State of the current run, set in onStartJob and read by scanRunnable.
	 */
	JobParameters jobParameters;
	List<String> pendingFiles;
	boolean fullScan;
	
	final Handler handler = new Handler();
	private Context context;
	final Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
			// A content-triggered job fires only once, so the next run is scheduled before this
			// one is finished; passing false to jobFinished asks for no retry.
			scheduleJob(FilrAutoUploadService.this);
			jobFinished(jobParameters, false);
			boolean uploadOnMobile = true;
			context = getApplicationContext();
			//if mobile upload is disabled and the network is not on wi-fi then don't upload.
			if(context != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// With wifi_upload on and no Wi-Fi connection, nothing is sent and the paths are
				// saved as pending below.
				if (prefs.getBoolean("wifi_upload", false) && !networkInfo.isConnected()) {
					uploadOnMobile = false;
				}
			}
			
			//There may be pending files in SharedPreferences that haven't been uploaded.
			if (FilrAppState.getInstance() != null && FilrAppState.getInstance().isConfigured() && 
					FilrAppState.getInstance().isActive() && uploadOnMobile) { //If there is a session begin uploading the pending items.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// -1 means no auto-upload folder is chosen; the folder must also be present in the
				// local database before uploading.
				long myFolderID = prefs.getLong("AutoUploadDirectory", -1);
				FilrItem destinationFolder = myFolderID != -1? FilrDatabaseHelper.findEntryByVibeId(getApplicationContext(), myFolderID): null;
				if (myFolderID != -1 && destinationFolder != null) {
					if (pendingFiles.size() > 0) {
						ClipData.Item clipItem = new ClipData.Item(Uri.parse("file://" + new File(pendingFiles.get(0)).toString()));
						ClipData clipData_al = new ClipData("AutoUpload", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, clipItem);
						for (int i=1;i<pendingFiles.size();i++) {
							clipData_al.addItem(new ClipData.Item(Uri.parse("file://" + new File(pendingFiles.get(i)).toString())));
						}
						
						Log.d(tag,"Files Ready for Automatic Upload:"+pendingFiles.size());
						Intent uploadIntent = new Intent(getApplicationContext(), FilrUploadService.class);
						uploadIntent.putExtra("AutoUpload",true);
						if(clipData_al != null) { 
							if(clipData_al.getItemCount() > 1){
								uploadIntent.putExtra("clip_data", clipData_al);
							}
						}
						uploadIntent.putExtra("Files", (Serializable)pendingFiles);
						// From Android O on, a service started from the background must be started
						// with startForegroundService.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(uploadIntent);
						} else {
							context.startService(uploadIntent);
						}
					}
				} else { //Upload not possible yet because either the folder isn't set yet or it isn't known locally yet.
					// Earlier pending paths are merged into this run's list before the whole list
					// is saved again and an error notification is shown.
					Set<String> filesToBeUploaded = prefs.getStringSet("AutoUploadPendingFiles", null);
					if (filesToBeUploaded != null) pendingFiles.addAll(filesToBeUploaded);
					FilrUploadService.savePendingAutoUploads(getApplicationContext(), pendingFiles);
					FilrUploadService.showErrorNotification(getApplicationContext());
				}
			} else {
				// When uploads are not possible now (no configured, active session, or Wi-Fi
				// required but absent), the paths are kept as pending without a notification.
				if (context!=null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					Set<String> filesToBeUploaded = prefs.getStringSet("AutoUploadPendingFiles", null);
					if (filesToBeUploaded != null) pendingFiles.addAll(filesToBeUploaded);
					FilrUploadService.savePendingAutoUploads(context, pendingFiles);
				}
			}
		}
	};
	
	private void buildJobInfo(){
		// Job id 24 is the same id cancelScheduledJob cancels. The job fires on changes under the
		// image or video tables, no sooner than 5 seconds after scheduling, once changes pause for
		// 8 seconds or at most 10 seconds after the first change.
		jobInfoBuilder = new JobInfo.Builder(24, new ComponentName(getApplicationContext(), FilrAutoUploadService.class));
		jobInfoBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
		jobInfoBuilder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
		jobInfoBuilder.setMinimumLatency(5000);
		jobInfoBuilder.setTriggerContentMaxDelay(10000); //after 10 seconds.
		jobInfoBuilder.setTriggerContentUpdateDelay(8000); //when there's been no media activity for 8 seconds.
		jobInfo = jobInfoBuilder.build();
	}
	
	public static void cancelScheduledJob(Context context){
		JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.cancel(24);
	}

	@SuppressLint("WrongConstant")
	public void scheduleJob(Context context){
		buildJobInfo();
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) {
			jobScheduler.schedule(jobInfo);
		}
	}
	
	@Override
	public void onDestroy(){
		// Removing the posted runnable keeps a run from executing after the service is gone.
		onStopJob(null);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Starting this as a plain service only schedules the job; START_STICKY asks the system to
		// recreate the service if it is killed.
		buildJobInfo();
		context = getBaseContext();
		scheduleJob(context);
		return START_STICKY;
	}
	
	//Media locations monitored on the file system.
	
	final static Uri mediaUri = Uri.parse("content://media/");
	final static List<String> mediaPathSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
	final static String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
	/**
	 * Only files whose path starts with the public DCIM directory are queued.
	 */
	final static String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
		
	@Override
	public boolean onStartJob(JobParameters params) {
		
		this.pendingFiles = new ArrayList<String>();
		
		this.jobParameters = params;
		// Without triggered authorities the list stays empty and the runnable still runs with it.
		if (params.getTriggeredContentAuthorities() != null) {
			this.fullScan = false;
			//This cursor is used to get paths for all the images that were created on the file system.
			if (null != params.getTriggeredContentUris()) {
				//The following code parses the uris received and filters for media item uris
				Cursor cursor = null;
				ArrayList<String> ids = new ArrayList<String>();
				for (Uri uri : params.getTriggeredContentUris()) {
					List<String> path = uri.getPathSegments();
					if (path == null || path.size() != mediaPathSegments.size() + 1) {
						// This notification does not point to a single media item.
						fullScan = true;
					} else {
						//it assumes the id is always the last path component.
						ids.add(path.get(path.size() - 1));
					}
				}
				if (ids.size() > 0) {
					// Builds a filter such as _id='12' OR _id='15', applied to both the image and
					// video tables, whose rows are read together through a MergeCursor.
					StringBuilder filterBuilder = new StringBuilder();
					for (int i = 0; i < ids.size(); i++) {
						if (filterBuilder.length() > 0) filterBuilder.append(" OR ");
						filterBuilder.append(MediaStore.Images.ImageColumns._ID);
						filterBuilder.append("=");
						filterBuilder.append("\'");
						filterBuilder.append(ids.get(i));
						filterBuilder.append("\'");
					}
					try {
						Cursor[] cursors = new Cursor[2];
						cursors[0] = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, filterBuilder.toString(), null,null);
						cursors[1] = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, filterBuilder.toString(), null,null);
						cursor = new MergeCursor(cursors);
						boolean areFiles =false;
						while (cursor.moveToNext()) {
							String path = cursor.getString(1);
							if (path.startsWith(dcimPath)) {
								if (!areFiles) areFiles = true; 
								this.pendingFiles.add(path);
								Log.d("PIC:", path);
							}
						}
					} catch (SecurityException e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) cursor.close();
					}
				}
			} else {
				fullScan = true;
			}
		} 
		
		// The runnable runs on the main thread after this method returns; returning true keeps the
		// job open until the runnable calls jobFinished.
		handler.post(scanRunnable);
		
		return true; //The job is finished later by the posted runnable.
	}
	
	@Override 
	public boolean onStopJob(JobParameters p1) { 
		// Returning false asks the scheduler not to retry the interrupted run.
		handler.removeCallbacks(scanRunnable); 
		return false;  
	} 
	
}
