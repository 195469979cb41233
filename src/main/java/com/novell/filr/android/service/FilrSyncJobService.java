/*
 * Schedules a background job that retries failed folder downloads and checks downloaded items for
 * server-side changes. onStartCommand builds the JobInfo and schedules it, with the network
 * requirement taken from the Wi-Fi-only preference. When the scheduler runs the job, onStartJob
 * posts syncRunnable to the handler; the runnable reads every folder row, acts on each by its
 * download state, and ends with jobFinished. Library changes fetched for an item are passed to
 * SyncIntentService. onStopJob and onDestroy remove a queued run from the handler.
 */
package com.novell.filr.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.novell.filr.android.ItemActionMenu;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.DownloadUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class FilrSyncJobService extends JobService {

	ArrayList<FilrItem> pendingItems = new ArrayList<FilrItem>();
	/**
	 * Rebuilt from the folder table on each run of syncRunnable.
	 */
	ArrayList<FilrItem> items = new ArrayList<FilrItem>();
	FilrItem currentItem;
	/**
	 * Bound to the looper of the thread that constructs the service, so syncRunnable runs on that
	 * thread rather than on a separate worker.
	 */
	final Handler handler = new Handler();
	private Context context;
	private JobParameters jobParameters;
	/**
	 * Static, so the last JobInfo built by any instance is shared, and each buildJobInfo call
	 * replaces it.
	 */
	static JobInfo jobInfo;
	static JobInfo.Builder jobInfoBuilder;
	public void buildJobInfo() {
		// Either branch builds the same job: id 29 bound to this service, needing an unmetered
		// network when sync is Wi-Fi only and any network otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			jobInfoBuilder = new JobInfo.Builder(29, new ComponentName(getApplicationContext(), FilrSyncJobService.class));
			if (FilrPreferences.isSyncOnlyOnWifi( this)){
				jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
			}
			else{
				jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
			}
			jobInfo  = jobInfoBuilder.build();
		}else{
			jobInfoBuilder =  new JobInfo.Builder(29, new ComponentName(getApplicationContext(), FilrSyncJobService.class));
			if (FilrPreferences.isSyncOnlyOnWifi( this)){
				jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
			}
			else{
				jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
			}
			jobInfo =jobInfoBuilder.build();
		}

	}

	@TargetApi(23)
	public void scheduleJob(Context context){
		// Rebuilt before each schedule so a changed Wi-Fi-only preference takes effect; scheduling
		// with the same id replaces an earlier pending job.
		buildJobInfo();
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(jobScheduler!=null) {
			jobScheduler.schedule(jobInfo);
		}
	}

	@Override
	public void onDestroy() {
		// Only cancels a queued syncRunnable; onStopJob does not use the null parameters.
		onStopJob(null);
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		buildJobInfo();
		this.context = getBaseContext();
		scheduleJob(context) ;
		Log.d("FilrSyncJobService", "onStartCommand: before sticky");
		// START_STICKY asks the system to restart this service if it is killed.
		return START_STICKY;
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		Log.d("FilrSyncJobService", "onStartJob: Sync service started");
		// The scheduler starts the job without onStartCommand, so the context is set here too.
		this.context = getBaseContext();
		jobParameters = params;
		handler.post(syncRunnable);
		// The sync runs on the handler's thread. Returning true marks the job as still in progress
		// until the run calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// A run already in progress is not interrupted; returning true asks the scheduler to retry
		// the job.
		handler.removeCallbacks(syncRunnable);
		return true;
	}

	final Runnable syncRunnable = new Runnable(){
		@Override
		public void run() {
			if( context != null ) {
				Cursor c = context.getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, null, null, null, null);

				// Each run reads the folder rows afresh, so entries from earlier runs are dropped.
				items.clear();
				if( c != null ) {
					if( c.moveToFirst() ) {
						do {
							FilrItem item = new FilrItem(c);
							items.add(item);
						}while(c.moveToNext());
					}
					c.close();
				}
				for(FilrItem element: items){
					FilrDatabaseHelper.DownloadsColumns.DownloadState state = FilrDatabaseHelper.getDownloadState(context, element);
					// Entries with id -100 skip the failure retry but still reach the downloaded
					// check below.
					if(element.getEntryId() != -100){
						if(state == FilrDatabaseHelper.DownloadsColumns.DownloadState.FAILURE && DownloadUtils.isCached(context, element)){
							// Only a failed, cached folder with at most 100 files is downloaded
							// again; one counting 150 stays failed.
							if( ItemActionMenu.countFiles(context, element, 0) <= 100 ) {
								boolean validDownloadParent = FilrDatabaseHelper.isParentDownload(context, element);
								DownloadUtils.downloadFolder(context, element, validDownloadParent, 0);
							}
						}
					}
					if(state == FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED){
						boolean validDownloadParent = FilrDatabaseHelper.isParentDownload(context, element);
						// For a downloaded item that is not under a download-marked parent, the
						// server's library changes are fetched. On success, the result is handed
						// to SyncIntentService, and errors are ignored.
						if( ! validDownloadParent && element != null ) {
							FilrRestService.getLibraryChanges(context, element, new ResultCallback<Bundle>() {
								@Override
								public void onError(int status, Throwable result) {

								}

								@Override
								public void onSuccess(Bundle result) {

									Log.d("getlibrarychanges", "onSuccess: ");
									// Check for changes from the server
									Intent intent = new Intent(context, SyncIntentService.class);
									intent.putExtras(result);
									context.startService(intent);
								}
							});
						}
					}
				}
			}
			// Reached even when context is null; false tells the scheduler not to reschedule, so a
			// later run needs a new schedule call.
			jobFinished(jobParameters, false);
		}
	};
}
