package com.novell.filr.android.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.novell.filr.android.R;
import com.novell.filr.android.SessionState;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FilrUtils;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST service
 */
public class FilrRestService extends Service implements NetworkMonitor.Listener {
	private static String userAgent;

	private static android.support.v4.content.l broadcastManager;

    private static int offlineFailureCount;

	/**
	 * Core and maximum size are both 3, so at most three intents run at once and the rest wait in
	 * an unbounded queue in submission order. The 60-second keep-alive does not apply to core
	 * threads unless core timeout is enabled.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * A null intent is dropped without queuing anything.
	 */
	private void executeIntentAsync(final Intent intent) {
		if ( intent != null ) {
			Runnable task = new Runnable() {
				@Override public void run() {
					handleIntent( intent );
				}
			};
			executor.execute(task);
		}
	}

	/**
	 * Folders are synced before files, and net folders skip the files page. The share maps are
	 * filled during those fetches, so the badge broadcast, principal refresh, change notifications
	 * and avatar refresh all have to come after them.
	 */
	private void syncRootItems( Intent intent, Bundle results, FilrItem rootFolder )
	{
		HashMap<Long, String> incomingShares = new HashMap<Long, String>();
		HashMap<Long, String> outgoingShares = new HashMap<Long, String>();

		SiteInfo siteInfo = SessionState.getInstance().getConfig();

		FileSection collectionType = (FileSection) intent.getSerializableExtra("collection_type");
		// 10 = folders, 11 = files
		fetchRootItemsPage( intent, results, rootFolder, collectionType, incomingShares, outgoingShares, 10 );
		if (collectionType != FileSection.NET_FOLDERS) {
			fetchRootItemsPage( intent, results, rootFolder, collectionType, incomingShares, outgoingShares, 11 );
		}

		boolean showBadge = intent.getBooleanExtra("show_badge", true);
		if (collectionType == FileSection.SHARED_WITH_ME && showBadge) { // Refresh displayed share count
			broadcastManager.a(new Intent("com.novell.filr.android.UPDATED_SHARE_COUNT"));
		}

		// Update share information for all users and groups associated with shared-entries.
		refreshBatched( incomingShares.keySet(), siteInfo.getLinks().getUserUrl() );
		refreshBatched( outgoingShares.keySet(), siteInfo.getLinks().getShareRecipientUrl() );

		if (collectionType == FileSection.SHARED_WITH_ME) {
			getContentResolver().notifyChange(FilrDatabaseProvider.SHARES_URI, null);
			getContentResolver().notifyChange(FilrDatabaseProvider.SHARED_ITEMS_URI, null);
		}

		// Notify parts of the UI that there may be new data available.
        getContentResolver().notifyChange(FilrDatabaseProvider.FOLDERS_URI, null);
        getContentResolver().notifyChange(FilrDatabaseProvider.FILES_URI, null);
		getContentResolver().notifyChange(FilrDatabaseProvider.ENTRIES_URI, null);

		refreshContacts( siteInfo, incomingShares.keySet() );
	}

	/**
	 * Failures never leave this method. A 304 counts as nothing new and records nothing. Any other
	 * failure is stored under "exception", and a later page's failure replaces an earlier one.
	 * "total_count" adds up across pages: 4 folders and then 7 files leave 11.
	 */
	private void fetchRootItemsPage(
		Intent intent,
		Bundle results,
		FilrItem rootFolder,
		FileSection collectionType,
		HashMap<Long, String> incomingShares,
		HashMap<Long, String> outgoingShares,
		int itemType )
	{
        try {
        	SiteInfo siteInfo = SessionState.getInstance().getConfig();
            ArrayList<FilrItem> entries = fetchFolderPage( siteInfo, rootFolder, 0, itemType );
            if ( entries != null ) {
            	int newShares = (itemType == 11)
            			? FilrDatabaseHelper.syncFileEntries(this, entries, rootFolder, 0)
            			: FilrDatabaseHelper.syncFolderEntries(this, entries, rootFolder, 0);

	            // Only the share sections collect share URLs. The last argument tells
	            // syncSharesForEntries that the entries are outgoing shares.
	            if (collectionType == FileSection.SHARED_BY_ME
						|| collectionType == FileSection.SHARED_WITH_ME
						|| collectionType == FileSection.PUBLIC) {
					// Remember share URLs associated with these entries for additional processing later.
					FilrDatabaseHelper.syncSharesForEntries( this, entries, incomingShares, outgoingShares, (collectionType == FileSection.SHARED_BY_ME) );
	            }

	            boolean showBadge = intent.getBooleanExtra("show_badge", true);
	            if (collectionType == FileSection.SHARED_WITH_ME && showBadge) {
					// Add new shares to current new share count.
					FilrDatabaseHelper.setNewSharesCount( this, FilrDatabaseHelper.getNewSharesCount(this) + newShares );
	            }

	            // Return new entries.
				results.putInt("total_count", results.getInt("total_count", 0) + entries.size());
            }
        } catch (ServiceException2 e) {
        	if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED ) {
                final String msg = "doGetRootItems(): getting " + ((itemType == 10) ? "folders" : "files") + ", HTTP 304 (Nothing new)";
                Log.d("FilrRestService", msg);
        	} else {
	            final String msg = "doGetRootItems(): getting" + ((itemType == 10) ? "folders" : "files") + " , exception caught";
	            Log.e("FilrRestService", msg, e);
	            results.putSerializable("exception", e);
        	}
        } catch ( Exception e) {
            final String msg = "doGetRootItems(): getting" + ((itemType == 10) ? "folders" : "files") + ", exception caught";
            Log.e("FilrRestService", msg, e);
            results.putSerializable("exception", e);
        }
	}

	/**
	 * Result code 1 means success and 2 means failure. "response_code" is set only when the
	 * failure is a ServiceException2 carrying an HTTP status.
	 */
	private void sendServerReleaseInfo(ResultReceiver receiver) {
		Bundle data = new Bundle();
		try {
			refreshUser();
			receiver.send( 1, data );
		} catch (Exception e) {
            Log.e("FilrRestService", "failed to get server release info", e);
            if ( e instanceof ServiceException2 ) {
                data.putInt("response_code", ((ServiceException2) e).getStatusCode());
            }
            data.putSerializable( "exception", e );
			receiver.send(2, data);
		}
	}

	/**
	 * The receiver's result depends only on childCount. It stays -1 until the server reports
	 * "total", so code 1 can still arrive with an "exception" if the database sync fails after
	 * "total" was read.
	 */
	private void getChildItems( ResultReceiver receiver, Intent intent ) {

        Bundle data = new Bundle();

        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        FilrItem parentFolder = intent.getParcelableExtra("parent_folder");
        int childCount = -1;
        // 2 = changes call failed, 0 = too many children
        int changesCallStatus = 2;
        ArrayList<FilrItem> children = new ArrayList<FilrItem>();
        HashMap<String, String> actions = null;
        try {
        	String shareUrl = siteInfo.getShareUrl();
        	Map<String, String> headers = new HashMap<String, String>();

        	String changeUri = parentFolder.getChangeUrl();
        	int start = intent.getIntExtra("first", 0);

			if ( TextUtils.isEmpty( changeUri ) ) {
				changesCallStatus = 2;
				throw new IllegalArgumentException("Href is emtpy");
			} else {
				// With start 0 the query becomes "?parent_binder_paths=true&first=0&count=500",
				// and appendSinceParam then gets the whole string.
				changeUri = appendSinceParam(parentFolder, changeUri + "?parent_binder_paths=true&first=" + start + "&count=" + 500);
				if ( siteInfo.getFileUrl() != null ) {
					headers.put( "OAuthorization", siteInfo.getFileUrl() );
				}
				JSONObject obj = callRest(siteInfo.getHomeUrl(), changeUri, shareUrl, null, headers);
				childCount = obj.optInt("total", -1);
				if (childCount == -1) {
					changesCallStatus = 2;
				}
				//check server's max list size
				if(childCount > 50000){
					// Status 0 marks a listing larger than 50000 entries.
					changesCallStatus = 0;
				}
	            JSONArray entries = obj.optJSONArray("items");
	            if ( entries != null ) {
	                addEntriesFromJson( children, entries );
	            }
	            actions = parseActionMap( entries );
	        }

        	if ( children != null) {
        		FilrDatabaseHelper.syncFolderTree(this, children, parentFolder, start);
        	}
        } catch (ServiceException2 e) {
        	if ( e.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED ) {
                String msg = "doGetChildItems(): HTTP 304 (Nothing new)";
                Log.d("FilrRestService", msg);
        	} else {
	            String msg = "doGetChildItems(): exception caught";
	            Log.e("FilrRestService", msg, e);
	            data.putSerializable( "exception", e );
        	}
        } catch ( Exception e) {
            String msg = "doGetChildItems(): exception caught";
            Log.e("FilrRestService", msg, e);
            data.putSerializable( "exception", e );
        }

        // A 304 from callRest leaves childCount at -1. That arrives as code 2 with status 2 and no
        // "exception".
        if (childCount < 0) {
            data.putInt( "changes_call_status", changesCallStatus );
            receiver.send( 2, data );
        } else {
			data.putParcelableArrayList( "items", children );
			data.putSerializable( "action", actions );
			receiver.send( 1, data );
        }

	}

	/**
	 * When there is no config, the receiver is never called.
	 */
	private void getWhatsNew(ResultReceiver receiver, Intent intent, FileSection collectionType) {
    	SiteInfo siteInfo = SessionState.getInstance().getConfig();
		if ( siteInfo != null ) {
	    	Bundle data = new Bundle();
	    	int firstItemIndex = intent.getIntExtra("start_index", 0);
	        try {
				FilrItem rootFolder = getRootFolder(siteInfo, collectionType);
				if ( rootFolder == null ) {
					receiver.send(2, data);
				} else {
					String href;
					// Both URLs ask for the same page size. Only later pages add "&first=", so
					// page one relies on the server's default start.
					if ( firstItemIndex == 0) {
						href = rootFolder.getRecentActivityUrl() + "?text_descriptions=true&parent_binder_paths=true&count=" + getResources().getInteger(R.integer.whatnew_initial_item_count);
					}
					else {
						href = rootFolder.getRecentActivityUrl() + "?text_descriptions=true&parent_binder_paths=true&count=" + getResources().getInteger(R.integer.whatnew_initial_item_count) + "&first=" + firstItemIndex;
					}
					JSONObject obj = callRest(siteInfo.getHomeUrl(), href, siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);

					// getInt throws when "total" is absent, which sends code 2 through the catch.
					// A missing "items" array is tolerated by storeEntries.
					int totalCount = obj.getInt("total");
					JSONArray entries = obj.optJSONArray("items");
					storeEntries(entries, collectionType);
					data.putInt("total_count", totalCount);

					// add user info to bundle for caching
                    data.putParcelable("user", siteInfo);

					receiver.send(1, data);
				}
			}
		    catch (Exception e) {
		        data.putSerializable("exception", e);
				receiver.send(2, data);
		        Log.e("FilrRestService", "exception during Get WhatsNew Filtered", e);
			}
		}
	}


	/**
	 * A missing parent throws before any work or callback. A parent with no children URL is handed
	 * to getChildItemsFallback, which replaces this path entirely.
	 */
	private void getChildItemsAndNotify( ResultReceiver receiver, Intent intent, boolean forceUpdate, FileSection collectionType ) {
        FilrItem parentFolder = intent.getParcelableExtra("parent_folder");
        if (parentFolder == null) {
            throw new IllegalStateException("Must pass a parent folder");
        }

        if (TextUtils.isEmpty(parentFolder.getChildrenUrl())) {
            getChildItemsFallback(receiver, intent);
            return;
        }

        Bundle data = new Bundle();
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        int start = intent.getIntExtra("first", 0);
        int childCount = 0;
        Exception thrown = null;
        try {
        	ArrayList<FilrItem> children = fetchChildren(siteInfo, parentFolder, start);
            int newShares = 0;
            if ( children != null ) {
            	newShares = FilrDatabaseHelper.syncFileEntries(this, children, parentFolder, start);
            	childCount = children.size();
            }

            // Share bookkeeping, badge updates and principal refreshes run only on a forced
            // update. A plain page load just syncs the file rows.
            if (forceUpdate) {
				HashMap<Long,String> incomingShares = new HashMap<Long,String>();
				HashMap<Long, String> outgoingShares = new HashMap<Long, String>();

            	if ( collectionType == FileSection.SHARED_BY_ME
            			|| collectionType == FileSection.SHARED_WITH_ME
            			|| collectionType == FileSection.PUBLIC ) {
					// Remember share URLs associated with these entries for additional processing later.
					FilrDatabaseHelper.syncSharesForEntries(this, children, incomingShares, outgoingShares, (collectionType == FileSection.SHARED_BY_ME));
            	}

            	boolean showBadge = intent.getBooleanExtra("show_badge", true);
            	if (collectionType == FileSection.SHARED_WITH_ME && showBadge) {
            		// Add new shares to current new share count.
            		FilrDatabaseHelper.setNewSharesCount( this, newShares + FilrDatabaseHelper.getNewSharesCount(this) );
            		broadcastManager.a(new Intent("com.novell.filr.android.UPDATED_SHARE_COUNT"));
            	}

            	// Update all user/group information for shared content.
            	if (!TextUtils.isEmpty(siteInfo.getLinks().getPrincipalsUrl())) {
            		HashMap<Long, String> shares = new HashMap<Long, String>();
            		shares.putAll(incomingShares);
            		shares.putAll(outgoingShares);
            		refreshBatched(shares.keySet(), siteInfo.getLinks().getPrincipalsUrl());
            	} else {
            		refreshBatched(incomingShares.keySet(), siteInfo.getLinks().getUserUrl());
            		refreshBatched(outgoingShares.keySet(), siteInfo.getLinks().getShareRecipientUrl());
            	}

            	if (collectionType == FileSection.SHARED_WITH_ME) {
            		getContentResolver().notifyChange(FilrDatabaseProvider.SHARES_URI, null);
					getContentResolver().notifyChange(FilrDatabaseProvider.SHARED_ITEMS_URI, null);
            	}

            	// Make sure all identities associated with shares are up to date.
            	refreshContacts( siteInfo, incomingShares.keySet() );
            }
        } catch (ServiceException2 e) {
        	if ( e.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED ) {
                String msg = "doGetChildItems(): HTTP 304 (Nothing new)";
                Log.d("FilrRestService", msg);
        	} else {
	            String msg = "doGetChildItems(): exception caught";
	            Log.e("FilrRestService", msg, e);
	            data.putSerializable( "exception", e );
                thrown = e;
        	}
        } catch ( Exception e) {
            String msg = "doGetChildItems(): exception caught";
            Log.e("FilrRestService", msg, e);
            data.putSerializable( "exception", e );
            thrown = e;
        }


        // Trigger immediate UI update
        getContentResolver().notifyChange(FilrDatabaseProvider.FOLDERS_URI, null);
		getContentResolver().notifyChange(FilrDatabaseProvider.FILES_URI, null);
		getContentResolver().notifyChange(FilrDatabaseProvider.ENTRIES_URI, null);

        if ( receiver != null ) {
	        // Code 2 is sent only when a real failure happened and no children were counted. A 304
	        // leaves thrown null and reports code 1 with total_count 0.
	        if ( childCount <= 0 && thrown != null ) {
	            receiver.send( 2, data );
	        } else {
	            data.putInt( "total_count", childCount );
	            receiver.send( 1, data );
	        }
        }

    }

    private void refreshFromItems( SiteInfo siteInfo, ArrayList<Comment> comments ) {
		Set<Long> ids = new HashSet<Long>();
		for (Comment c : comments) {
    		if (!ids.contains(c.getPrincipalId())) {
    			ids.add(c.getPrincipalId());
    		}
    	}
		refreshBatched(ids, siteInfo.getLinks().getUserUrl());
		refreshContacts( siteInfo, ids );
	}

	/**
	 * Each returned item becomes a Contact and is appended in server order.
	 */
	private static void fetchItemsInto( SiteInfo siteInfo, List<Contact> contacts, String uri ) throws ServiceException2, IOException, JSONException {
		JSONObject rec = callRest(siteInfo.getHomeUrl(), uri, siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
        JSONArray results = rec.optJSONArray("items");
		for (int i = 0; i < results.length(); i++) {
        	JSONObject result = results.getJSONObject(i);
        	Contact contact = new Contact(result);
        	contacts.add(contact);
        }
	}

	private void refreshContacts( SiteInfo siteInfo, Set<Long> ids ) {
		for (Long id : ids) {
			updateAvatar( siteInfo, id );
		}
	}

	/**
	 * Timestamps are stored as doubles of epoch milliseconds. Zero means never fetched and sends
	 * no header. Any read or format error is swallowed, so the request just goes out
	 * unconditional.
	 */
	private void addModifiedSinceHeader( FilrItem item, int itemTypeFileOrFolder, Map<String, String> headers ) {
		String columnName = itemTypeFileOrFolder == 11 ? "files_url_lm" : "folders_url_lm";
		Cursor c = getContentResolver().query(FilrDatabaseProvider.FOLDERS_URI, new String[] { columnName }, "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) }, null);
		if ( c != null ) {
			if ( c.moveToFirst() ) {
				try {
					Double mostRecentUpdate = c.getDouble(0);
					if ( mostRecentUpdate > 0 ) {
						long ts = mostRecentUpdate.longValue();
						String httpDate = DateHelper.formatHttpDate(new Date(ts));
						headers.put("If-Modified-Since", httpDate);
					}
				} catch ( Exception e ) {
				}
			}
			c.close();
		}
	}

	/**
	 * Only values actually present are written. A bad Last-Modified date drops the timestamp but
	 * still stores the count, and "total" absent (-1) leaves the count column untouched.
	 */
	private void storeModifiedSince( FilrItem item, int itemTypeFileOrFolder, JSONObject results ) {
		ContentValues values = new ContentValues();
		String lastModifiedHeader = results.optString("last_modified_header");
		if ( !TextUtils.isEmpty(lastModifiedHeader) ) {
			String columnName = itemTypeFileOrFolder == 11 ? "files_url_lm" : "folders_url_lm";
			try {
				Date d = DateHelper.parseHttpDate(lastModifiedHeader);
				values.put(columnName, Double.valueOf(d.getTime()));
			} catch ( ParseException e ) {
			}
		}

		int count = results.optInt("total", -1);
		if ( count > -1 ) {
			String columnName = itemTypeFileOrFolder == 11 ? "files_count" : "folders_count";
			values.put(columnName, count);
		}

		// Skips the update entirely when neither value was available.
		if ( values.size() > 0 ) {
			getContentResolver().update(FilrDatabaseProvider.FOLDERS_URI, values, "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) } );
		}
	}

	/**
	 * Sends the earlier of the two stored timestamps, so the combined request cannot skip changes
	 * either listing missed. Files at 1000 and folders at 2000 give a header for 1000. If either
	 * is 0, no header is sent.
	 */
	private void addCombinedModifiedHeader( FilrItem item, Map<String, String> headers ) {
		Cursor c = getContentResolver().query(FilrDatabaseProvider.FOLDERS_URI, new String[] { "files_url_lm", "folders_url_lm" }, "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) }, null);
		if ( c != null ) {
			if ( c.moveToFirst() ) {
				try {
					Double lastFilesUpdate = c.getDouble(c.getColumnIndex("files_url_lm"));
					Double lastFoldersUpdate = c.getDouble(c.getColumnIndex("folders_url_lm"));
					Double mostRecentUpdate = (lastFilesUpdate < lastFoldersUpdate) ? lastFilesUpdate : lastFoldersUpdate;
					if ( mostRecentUpdate > 0 ) {
						long ts = mostRecentUpdate.longValue();
						String httpDate = DateHelper.formatHttpDate(new Date(ts));
						headers.put("If-Modified-Since", httpDate);
					}
				} catch ( Exception e ) {
				}
			}
			c.close();
		}
	}

	/**
	 * Writes the same timestamp and total into both the file and folder columns, so the combined
	 * listing and the per-type lookups agree afterwards.
	 */
	private void storeListingMetadata( FilrItem item, JSONObject results ) {
		ContentValues values = new ContentValues();
		String lastModifiedHeader = results.optString("last_modified_header");
		if ( !TextUtils.isEmpty(lastModifiedHeader) ) {
			try {
				Double d = (double) DateHelper.parseHttpDate(lastModifiedHeader).getTime();
				values.put("files_url_lm", d);
				values.put("folders_url_lm", d);
			} catch ( ParseException e ) {
			}
		}

		int count = results.optInt("total", -1);
		if ( count > -1 ) {
			values.put("files_count", count);
			values.put("folders_count", count);
		}

		if ( values.size() > 0 ) {
			getContentResolver().update(FilrDatabaseProvider.FOLDERS_URI, values, "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) } );
		}
	}

	/**
	 * A share with no URL exists only locally and is deleted without a network call. A server
	 * share is first saved as SAVING, so a failed DELETE leaves the row in that state. A 404
	 * counts as already deleted; any other error propagates before the row is removed.
	 */
	private void saveItem( Share share ) throws ServiceException2, IOException, JSONException {
		SiteInfo siteInfo = SessionState.getInstance().getConfig();
		if ( siteInfo == null ) {
			// User must be logged in to delete a share.
			throw new ServiceException2( HttpURLConnection.HTTP_UNAUTHORIZED );
		}

        if ( TextUtils.isEmpty(share.getUrl()) ) {
        	// Not on the server yet - just remove it from the local database
        	FilrDatabaseHelper.deleteShare( this, share );
        } else {
        	// Delete the existing share.
			share.setModifiedState(SyncState.SAVING);
			FilrDatabaseHelper.saveShare(this, share);

			try {
				sendDelete(siteInfo.getHomeUrl(), share.getUrl(), siteInfo.getShareUrl(), siteInfo.getFileUrl());
			} catch (ServiceException2 e ) {
				if ( e.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND ) {
					throw e;
				}
			}

        	// Now just remove the database entry.
            FilrDatabaseHelper.deleteShare( this, share );
        }
	}

	private static void notifyOffline( Exception e ) {
		notifyOfflineStatus( e, false );
	}

	/**
	 * The counter rises on every call. Without showToast, the broadcast starts only from the third
	 * failure. isActive must be read before setActive(false), or the toast flag would never be
	 * set.
	 */
	private static void notifyOfflineStatus( Exception e, boolean showToast ) {
		offlineFailureCount++;
		if ( showToast || offlineFailureCount > 2 ) {
			Intent i = new Intent("com.novell.filr.android.STATUS_OFFLINE");
			if ( SessionState.getInstance().isActive() ) {
				// Only show toast if session went from healthy to offline.
			    i.putExtra("ShowToast", true);
			}
			if (e != null ) {
			    i.putExtra("Exception", e);
			}
			SessionState.getInstance().setActive(false);
            broadcastManager.a(i);
		}
	}

	private static void notifyCertException( Throwable e ) {
		Intent i = new Intent("com.novell.filr.android.CERT_EXCEPTION");
		if ( e != null ) {
			i.putExtra("exception", e);
		}
		broadcastManager.a(i);
	}

	/**
	 * An empty list returns before the config check, so it succeeds even when logged out. Two
	 * shares produce the body "notify=true&id=A&id=B".
	 */
	private void notifyShares( List<Share> shares ) throws ServiceException2, IOException, JSONException {
		if ( shares.size() == 0 ) {
			// Nothing to notify
			return;
		}

		SiteInfo siteInfo = SessionState.getInstance().getConfig();
		if ( siteInfo == null ) {
			throw new ServiceException2( HttpURLConnection.HTTP_UNAUTHORIZED );
		}

		StringBuilder params = new StringBuilder("notify=true");
		for ( Share share : shares ) {
			params.append("&id=");
			params.append(share.getFilrId());
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put( "OAuthorization", siteInfo.getFileUrl() );
		executeRequest( siteInfo.getHomeUrl(), "POST", "/shares", siteInfo.getShareUrl(), params.toString(), "application/x-www-form-urlencoded", headers );
	}

	/**
	 * A null or empty array adds nothing.
	 */
	private static void addEntriesFromJson( List<FilrItem> list, JSONArray array ) throws JSONException {
    	if ( array != null && array.length() != 0 ) {
            int count = array.length();
            for (int i = 0; i < count; i++) {
            	JSONObject result = array.getJSONObject(i);
            	FilrItem entry = new FilrItem(result);
            	list.add(entry);
            }
    	}
	}

	/**
	 * Ids whose contact was synced within the hour are skipped. Once the pending URL reaches 2000
	 * characters it is sent before the next id is added, so one request can exceed 2000 by a
	 * single id. With base "/u" and ids 5 and 7 the request is "/u?id=5&id=7".
	 */
	private void refreshBatched( Set<Long> ids, String base ) {
		if ( !ids.isEmpty() ) {
			StringBuilder idList = new StringBuilder();
			boolean firstSeen = false;
			SiteInfo siteInfo = SessionState.getInstance().getConfig();
			for (long id : ids) {
				if ( needsContactUpdate(id) ) {
					// Keep each request URL reasonably short.
					if ( idList.length() >= 2000 ) {
						updateContacts(siteInfo, idList.toString() );
						idList.delete(0, idList.length());
						firstSeen = false;
					}
					if ( firstSeen ) {
						idList.append("&");
					} else {
						idList.append(base);
						idList.append("?");
					}
					idList.append("id=");
					idList.append(id);
					firstSeen = true;
				}
			}
			if ( firstSeen ) {
				updateContacts(siteInfo, idList.toString() );
				idList.delete(0, idList.length());
			}
		}
	}

	/**
	 * Null or empty values skip the built-in headers. The extra headers are applied last, so one
	 * with the same name replaces Authorization, User-Agent or Accept.
	 */
	protected static void setRequestHeaders( HttpsURLConnection urlConnection, String accessToken, String accept, Map<String, String> headers ) {
		if ( !TextUtils.isEmpty( accessToken ) ) {
			urlConnection.setRequestProperty("Authorization", accessToken);
		}
		if ( !TextUtils.isEmpty( userAgent ) ) {
			urlConnection.setRequestProperty("User-Agent", userAgent);
		}
		if ( !TextUtils.isEmpty( accept ) ) {
			urlConnection.setRequestProperty("Accept", accept);
		}

		if (headers != null) {
			Iterator<String> keys = headers.keySet().iterator();
			while(keys.hasNext()) {
				String key = keys.next();
				String value = headers.get(key);
				urlConnection.setRequestProperty(key, value);
			}
		}
	}

    /**
     * Each comment's sort key is its parent's key plus its own zero-padded three-digit index. The
     * third reply to the first top-level comment gets "000002". Sorting the keys as strings gives
     * depth-first order only while no level has more than 1000 entries. A failure inside a reply
     * subtree is logged and the remaining siblings are still parsed.
     */
    private void parseCommentTree( JSONArray tree, long folderId, int level, ArrayList<Comment> comments, String topParent) throws JSONException {
    	for (int i = 0; i < tree.length(); i++) {
    		JSONObject child = tree.getJSONObject(i).getJSONObject("item");
    		Comment comment = new Comment(folderId, level, child, topParent + String.format("%03d", i));
    		comment.setSelected(hasContact(comment.getPrincipalId()));
    		comments.add(comment);
    		try {
    			if ( tree.getJSONObject(i).has("children") )
    			{
    				JSONArray descend = tree.getJSONObject(i).getJSONArray("children");
    				if ( descend != null )
    				{
    					String myPath = topParent + String.format("%03d", i);
    					parseCommentTree(descend, folderId, level+1, comments , myPath);
    				}
    			}
    		}
    		catch ( Exception e )
    		{
    			Log.e("FilrRestService", "exception during Comments tree processing", e);
    		}
    	}
    }

    /**
     * The section label is resolved once and stamped on every stored item.
     */
    private void storeEntries( JSONArray array, FileSection collectionType ) throws JSONException {
    	String shareType = FileSection.getLabel( collectionType, this );
    	if ( array != null && array.length() != 0 ) {
            int count = array.length();
            for (int i = 0; i < count; i++) {
            	JSONObject result = array.getJSONObject(i);
            	FilrItem item = new FilrItem(shareType, result);
            	FilrDatabaseHelper.saveWhatsNew(this, item);
            }
    	}
    }

	/**
	 * A contact needs a refresh when it is missing from the database, when last_sync is absent or
	 * unreadable (read as 0), or when it is at least an hour old (3600000 ms).
	 */
	private boolean needsContactUpdate( long contactId ) {
		long lastSync;
		boolean needsUpdate = false;
		Uri contactUri = Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, String.valueOf(contactId));
		if ( contactUri != null ) {
			Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
			if ( cursor != null && cursor.moveToFirst() ) {
				try {
					lastSync = (long) cursor.getDouble(cursor.getColumnIndexOrThrow("last_sync"));
				} catch ( Exception e ) {
					Log.d("FilrRestService",  "last sync not set", e);
					lastSync = 0;
				}

				Log.d("FilrRestService", "last sync for " + contactId + " is " + lastSync);

				if ( lastSync + 3600000L <= System.currentTimeMillis() ) {
					// Last sync was more than an hour ago, so the contact needs to be updated.
					Log.d("FilrRestService", "contact " + contactId + " needs update");
					needsUpdate = true;
				}
			} else {
				Log.d("FilrRestService", "contact not in database " + contactId + ", so needs update");
				needsUpdate = true;
			}

			if ( cursor != null ) {
				cursor.close();
			}
		} else {
			throw new IllegalStateException("Could not form content uri.");
		}

		return needsUpdate;
	}

	/**
	 * Returns true when the server reports no MD5, since there is nothing to compare. On a
	 * mismatch, the metadata is fetched once and compared again. The do/while(false) lets break
	 * skip the rest.
	 */
	static protected boolean isFileCurrent(Context context, File file, FilrItem fileItem) {
		boolean retVal = true;

		String md5Local = FilrUtils.computeMd5(file);
		String md5Server = fileItem.getMd5();

		do {
			if (! TextUtils.isEmpty( md5Server) && ! md5Server.equals( md5Local ) ) {
				// We really need to fetch updated metadata for this file.
				FilrItem updatedFileItem;
				try {
					updatedFileItem = synchronizeFileMetadata(context, fileItem);
                    FilrDatabaseHelper.saveFileById(context, updatedFileItem);
					if ( updatedFileItem == null ) {
						// No such file, so the local copy cannot be verified.
						retVal = false;
						break;
					}
				} catch (ServiceException2 e) {
					// Something went wrong while communicating with server, so the local copy cannot be verified.
					retVal = false;
					break;
				}
				md5Server = updatedFileItem.getMd5();
				if (! TextUtils.isEmpty( md5Server) && ! md5Server.equals( md5Local ) ) {
					// We cannot definitively verify the local copy is current.
					retVal = false;
				}
			}
		} while (false);

		return retVal;
	}

}
