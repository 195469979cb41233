package com.novell.filr.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import com.novell.filr.android.SessionState;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.prefs.FilrPreferences;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles service commands from intents and tracks network state. Replies use code 1 for success
 * and code 2 for failure; a failure bundle holds the exception under "exception" and, when known,
 * the HTTP status under "response_code".
 */
public class FilrRestService extends Service implements NetworkMonitor.Listener {
	private static final String LOGCAT = "FilrRestService";

	private static String userAgent;
	private static NetworkMonitor dataStore;
    private static LocalBroadcastManager broadcastManager;

    private static String cachedValue = null;
    private NetworkMonitor.CallbackHolder bindingCallback;

	/**
	 * Needs a session config, otherwise it fails with a 401. The folder returned by the server is
	 * saved locally under its Vibe id.
	 */
	private void renameFolder(FilrItem folder) throws ServiceException2, IOException, JSONException {
		User config = SessionState.getInstance().getConfig();
		if (config == null) {
			throw new ServiceException2(401);
		}

		String nameUrl = folder.getNameUrl();
		if (TextUtils.isEmpty(nameUrl)) {
			throw new IllegalStateException("Item Content URL cannot be empty.");
		}

		// The name is form-encoded so that spaces or '&' cannot split the body. For example, "a
		// b&c" is sent as "title=a+b%26c".
		String postData = "title=" + URLEncoder.encode(folder.getName(), "UTF-8");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("OAuthorization", config.getFileUrl());

		JSONObject results = executeRequest(config.getHomeUrl(), "POST", nameUrl, config.getShareUrl(), postData, "application/x-www-form-urlencoded", headers);
		Log.i(LOGCAT, results.toString(2));
		if (results != null) {
			FilrDatabaseHelper.saveFolderByVibeId(this, new FilrItem(results));
		}
	}

    private void checkDeviceWiped() {
        try {
            String url = FilrPreferences.getDeviceUrl(this);
            UserDetails response = fetchUserObject(url);
            if (response.isWipeRequested()) {
                wipeDevice();
                updateDeviceStatus(response.getUrl(), true);

                // Order matters: wipe locally, report the status using the URL from the response,
                // then drop the session config. The DEVICE_WIPED broadcast goes out last, so its
                // receivers see a cleared session.
                SessionState.getInstance().setConfig(this, null);

                Intent intent = new Intent("com.novell.filr.android.DEVICE_WIPED");
                broadcastManager.sendBroadcast(intent);
            }
        } catch(Exception e) {
            // Any failure, including an unreachable server, is logged and swallowed, so a wipe
            // check never interrupts its caller.
            Log.e(LOGCAT, "Failed to get device object.", e);
        }
    }

	private void getItemByUri(final ResultReceiver receiver, final Intent intent) {
		Bundle data = new Bundle();
		String uri = intent.getStringExtra("uri");
		try {
			data.putParcelable("filr_item", getAttachment(uri));
			receiver.send(1, data);
		} catch (Exception e) {
			data.putSerializable("exception", e);
			receiver.send(2, data);
		}
	}

	private static void broadcastAuthFailed() {
		Intent intent = new Intent("com.novell.filr.android.AUTH_FAILED");
		broadcastManager.sendBroadcast(intent);
	}

    private void login2(ResultReceiver receiver, Intent incoming) {
        Bundle data = new Bundle();

        String serverUrl = incoming.getStringExtra("address");
        String username = incoming.getStringExtra("username");
        String password = incoming.getStringExtra("password");
        boolean updateConfig = incoming.getBooleanExtra("check_server", false);
        try {
            User user = login3(serverUrl, username, password, updateConfig);
            data.putParcelable("user", user);
            receiver.send(1, data);

            // Device setup runs only after the caller has received the login result.
            setupDevice();
        }
        catch (ServiceException2 se){
            boolean error = true;
            // A 401 is always reported; other failures may fall back to an offline login
            if (se.getStatusCode() != 401 && offlineLogin(serverUrl, username, password)) {
                error = false;
            }
            if (!error) {
                // An offline login success carries no "user" extra in the bundle.
                receiver.send(1, data);
            }
            else {
                data.putInt("response_code", se.getStatusCode());
                data.putSerializable("exception", se);
                receiver.send(2, data);
            }
        }
        catch (Exception e) {
            if(e instanceof RetryAfterException){
                Log.e(LOGCAT, "Putting the response code for the exception before returning "+((RetryAfterException)e).responseCode());
                // The retry response code is passed on, so the caller can tell this failure apart
                // from the others.
                data.putInt("response_code", ((RetryAfterException)e).responseCode());
                data.putSerializable("exception", e);
                receiver.send(2, data);
            } else {

                boolean error = true;
                // Certificate chain failures, SyncException and ServiceException are never retried
                // offline. Any other exception falls back to offlineLogin.
                if(e.getCause() instanceof CertificateChainException){
                    error = true;
                } else if ((e instanceof SyncException ) || (e instanceof ServiceException) ){
                    error = true;
                } else if (offlineLogin(serverUrl, username, password)) {
                    error = false;
                }
                if (!error) {
                    receiver.send(1, data);
                }
                else {
                    Log.d(LOGCAT, "exception during login", e);
                    data.putSerializable("exception", e);
                    receiver.send(2, data);
                }
            }
        }
    }

    private static void broadcastOnline() {
        // Going online resets the count of offline failures.
        offlineFailureCount = 0;
        Intent intent = new Intent("com.novell.filr.android.STATUS_ONLINE");
        // The toast flag is set only on an inactive-to-active transition, so a repeated online
        // event does not show it again. Active is set before sending, so receivers already see the
        // new state.
        if (!SessionState.getInstance().isActive()) {
            intent.putExtra("ShowToast", true);
        }
        SessionState.getInstance().setActive(true);
        broadcastManager.sendBroadcast(intent);
    }

    private void search(final ResultReceiver receiver, final Intent intent) {
        // If there is no session, no result is sent at all. Both the search and the user are
        // required; if either is missing, code 2 is sent with an empty bundle.
        if (ensureSession()) {
            Bundle data = new Bundle();
            try {
                SearchResults searchConfig = intent.getParcelableExtra("search");
                User userConfig = intent.getParcelableExtra("user");
                if (searchConfig != null && userConfig != null) {
                    runSearch(userConfig, searchConfig);
                    // The same search object that was passed to runSearch is the one sent back.
                    data.putParcelable("search", searchConfig);
                    receiver.send(1, data);
                } else {
                    receiver.send(2, data);
                }
            } catch (Exception e) {
                data.putSerializable("exception", e);
                receiver.send(2, data);
            }
        }
    }

	private static String getDeviceModel() {
		String deviceModel = Build.MODEL;
		// The emulator reports its model as "sdk", which is replaced by a readable label.
		if (deviceModel.equals("sdk")) {
			deviceModel = "Android Emulator";
		}
		return deviceModel;
	}

    private void getRootItems(final ResultReceiver receiver, final Intent intent) {
        final ArrayList<FilrItem> results = new ArrayList<FilrItem>();

        Bundle data = new Bundle();
        try {
            User config = SessionState.getInstance().getConfig();
            String[] fileIds = intent.getStringArrayExtra("file_ids");
            if (fileIds != null && fileIds.length > 0) {
                // Ids are appended as given, with a trailing '&'. For example, ids {"7","9"} give
                // "<itemsUrl>?id=7&id=9&". With no ids, no request is made and an empty list is
                // returned as success.
                StringBuilder builder = new StringBuilder(config.getAppConfig().getItemsUrl() + "?");
                for (String id : fileIds) {
                    builder.append("id=");
                    builder.append(id);
                    builder.append("&");
                }

                String url = builder.toString();
                JSONObject json = callWithToken(config.getHomeUrl(), url, config.getShareUrl(), config.getFileUrl(), null);
                addEntriesFromJson(results, json.optJSONArray("items"));
            }

            data.putParcelableArrayList("items", results);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "doGetRootItems(): exception caught", e);
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    private void cacheItem(final ResultReceiver receiver, final Intent intent) {
        FilrItem fileItem = intent.getParcelableExtra("filr_item");
        // A missing item or collection type throws instead of replying, so the receiver gets no
        // result.
        if (fileItem == null) {
            throw new IllegalStateException("Must have an item to cache");
        }

        CollectionType collectionType = (CollectionType)intent.getSerializableExtra("collection_type");
        if (collectionType == null) {
            throw new IllegalStateException("Must have a collection type");
        }

        long folderId = -1;

        switch(collectionType) {
            case MY_FILES:
            case NET_FOLDERS:
            case SHARED_WITH_ME:
            case SHARED_BY_ME:
                folderId = getFolderIdForItem2(fileItem, collectionType);
                break;

            // For any other collection type, the four collections are searched in this order, and
            // the search stops at the first one that finds a folder (not -1).
            default:
                folderId = getFolderIdForItem2(fileItem, CollectionType.MY_FILES);

                if (folderId == -1) {
                    folderId = getFolderIdForItem2(fileItem, CollectionType.NET_FOLDERS);
                }

                if (folderId == -1) {
                    folderId = getFolderIdForItem2(fileItem, CollectionType.SHARED_WITH_ME);
                }

                if (folderId == -1) {
                    folderId = getFolderIdForItem2(fileItem, CollectionType.SHARED_BY_ME);
                }
                break;
        }

        Bundle data = new Bundle();
        data.putParcelable("filr_item", fileItem);

        // The item is sent back in both cases. Code 1 means a folder was found, code 2 means none
        // was.
        if (folderId != -1) {
            receiver.send(1, data);
        } else {
            receiver.send(2, data);
        }
    }

    /**
     * The receiver may be null here, because this method calls itself for SHARED_BY_ME items.
     * Every reply is therefore guarded.
     */
    private void addToRecent(final ResultReceiver receiver, final Intent intent) {
        Bundle data = new Bundle();

        try {
            FilrItem fileItem = intent.getParcelableExtra("filr_item");
            if (fileItem == null) {
                throw new IllegalStateException("Must have an item");
            }

            // Make sure we have an updated item to work with
            if (TextUtils.isEmpty(fileItem.getSearchUrl()) || TextUtils.isEmpty(fileItem.getAncestryUrl())) {
                fileItem = this.getAttachment(fileItem.getEntryUrl());
            }

            CollectionType collectionType = (CollectionType)intent.getSerializableExtra("collection_type");
            // The recursive call passes a null receiver, so only the outer call replies. It
            // overwrites the "collection_type" extra in the intent, but the local collectionType
            // has already been read, so this call still uses SHARED_BY_ME.
            if (collectionType == CollectionType.SHARED_BY_ME) {
                // Also save the entry under its own collection type
                intent.putExtra("collection_type", getCollectionType(fileItem));
                addToRecent(null, intent);
            }

            if (collectionType == null) {
                throw new IllegalStateException("Must have a collection type");
            }

            // These collection types match any collection
            if (collectionType == CollectionType.All || collectionType == CollectionType.DOWNLOADS || collectionType == CollectionType.GLOBAL_SEARCH) {
                collectionType = CollectionType.UNKNOWN;
            }

            // -1 means no recent entry was written. Only the first pair matching the collection
            // type is saved. With UNKNOWN, the first pair of any type is saved.
            long recentId = -1;
            List<Pair<CollectionType, Long>> itemTypes = getItemTypes(fileItem);
            for (Pair<CollectionType, Long> pair : itemTypes) {
                if (collectionType != CollectionType.UNKNOWN && pair.first != collectionType) {
                    continue;
                }
                recentId = FilrDatabaseHelper.saveRecentEntry(this, pair.second, new Date(), pair.first);
                break;
            }

            // Nothing matched by item type, so try the item's folders
            if (recentId == -1) {
                List<Pair<CollectionType, Long>> folderIds = getFolderIdsForItem(fileItem);
                for (Pair<CollectionType, Long> pair : folderIds) {
                    if (collectionType != CollectionType.UNKNOWN && pair.first != collectionType) {
                        continue;
                    }
                    recentId = FilrDatabaseHelper.saveRecentEntry(this, pair.second, new Date(), pair.first);
                    break;
                }
            }

            // The file row is saved only when a recent entry exists for it. If nothing matched,
            // the item is not stored at all.
            if (recentId != -1) {
                FilrDatabaseHelper.saveFile(this, fileItem, FilrDatabaseHelper.getFolderPath(this, fileItem), null);
                data.putLong("RECENT_ID", recentId);

                if (receiver != null) {
                    receiver.send(1, data);
                }
            } else {
                if (receiver != null) {
                    receiver.send(2, data);
                }
            }
        } catch (Exception e) {
            Log.e(LOGCAT, "failed ", e);
            data.putSerializable("exception", e);
            if (receiver != null) {
                receiver.send(2, data);
            }
        }
    }

    private void saveShare(ResultReceiver receiver, Intent intent) {
        Share inputShare = intent.getParcelableExtra("share");
        if (inputShare == null) {
            throw new IllegalStateException("Must pass a share in the intent");
        }

        Bundle data = new Bundle();
        try {
            FilrItem filrItem = intent.getParcelableExtra("filr_item");

            boolean notify = intent.getBooleanExtra("notify", false);

            // SAVING is stored before the network call, so the local row shows a pending change
            // while the request runs. On failure the input share is stored again as ERROR; on
            // success the share returned by the server is stored as SAVED.
            inputShare.setModifiedState(ModifiedState.SAVING);
            FilrDatabaseHelper.saveShare(FilrRestService.this, inputShare);

            Share newShare  = saveShare(inputShare, filrItem, notify);
            newShare.setModifiedState(ModifiedState.SAVED);
            FilrDatabaseHelper.saveShare(this, newShare);
            data.putParcelable("share", newShare);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "Failed to save share", e);
            inputShare.setModifiedState(ModifiedState.ERROR);
            FilrDatabaseHelper.saveShare(this, inputShare);
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * Unlike saveShare, this never changes the share's modified state.
     */
    private void updateShare(ResultReceiver receiver, Intent intent) {
        Share inputShare = intent.getParcelableExtra("share");
        if (inputShare == null) {
            throw new IllegalStateException("Must pass a share in the intent");
        }

        Bundle data = new Bundle();
        try {
            FilrItem filrItem = intent.getParcelableExtra("filr_item");

            boolean notify = intent.getBooleanExtra("notify", false);
            Share newShare  = saveShare(inputShare, filrItem, notify);
            FilrDatabaseHelper.saveShare(this, newShare);
            data.putParcelable("share", newShare);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "Failed to save share", e);
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    private void shareWithEmails(ResultReceiver receiver, Intent intent) {
        Share inputShare = intent.getParcelableExtra("share");
        if (inputShare == null) {
            throw new IllegalStateException("Must pass a share in the intent");
        }

        Bundle data = new Bundle();
        try {
            FilrItem filrItem = intent.getParcelableExtra("filr_item");
            String[] emails = intent.getStringArrayExtra("email_addresses");

            boolean notify = intent.getBooleanExtra("notify", false);
            Share newShare  = createShare(inputShare, filrItem, emails, notify);
            newShare.setModifiedState(ModifiedState.SAVED);
            FilrDatabaseHelper.saveShare(this, newShare);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "Failed to save share", e);
            if (e instanceof ServiceException2) {
                data.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * On failure the share is stored as ERROR_DELETED, so the local row records that its removal
     * failed.
     */
    private void deleteShare(ResultReceiver receiver, Intent intent) {
        Share share = intent.getParcelableExtra("share");
        if (share == null) {
            throw new IllegalStateException("Must pass a share in the intent");
        }

        Bundle data = new Bundle();
        try {
            saveItem(share);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "failed to delete share", e);
            share.setModifiedState(ModifiedState.ERROR_DELETED);
            FilrDatabaseHelper.saveShare(this, share);
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    private void deleteFile(ResultReceiver receiver, Intent intent) {
        FilrItem file = intent.getParcelableExtra("filr_item");
        if (file == null) {
            throw new IllegalStateException("Must pass a File in the intent");
        }

        Bundle data = new Bundle();
        try {
            deleteItem(file);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "failed to delete file", e);
            if (e instanceof ServiceException2) {
                data.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * Folders go through renameFolder, which also updates the local folder row. Other items go
     * through renameItem(FilrItem).
     */
    private void renameItem(ResultReceiver receiver, Intent intent) {
        FilrItem filrItem = intent.getParcelableExtra("filr_item");
        if (filrItem == null) {
            throw new IllegalStateException("Must pass a File in the intent");
        }

        Bundle data = new Bundle();
        try {
            if (filrItem.isFolder()) {
                renameFolder(filrItem);
            } else {
                renameItem(filrItem);
            }
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "failed to rename file", e);
            if (e instanceof ServiceException2) {
                data.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * The parent folder and a non-empty name are checked before the try block, so a missing value
     * throws instead of replying.
     */
    private void createFolder(ResultReceiver receiver, Intent intent) {
        FilrItem parentFolder = intent.getParcelableExtra("parent_folder");
        if (parentFolder == null) {
            throw new IllegalStateException("Must pass a Folder in the intent");
        }

        String newFolder = intent.getStringExtra("newFolder");
        if (TextUtils.isEmpty(newFolder)) {
            throw new IllegalStateException("Must pass a folder name in the intent");
        }

        Bundle data = new Bundle();
        try {
            createFolder(this, parentFolder, newFolder);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "failed to create file", e);
            if (e instanceof ServiceException2) {
                data.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * The item and the target folder are both required; a missing one throws before any reply. On
     * success the new item is returned under "filr_item".
     */
    private void createShortcut(ResultReceiver receiver, Intent intent) {
        FilrItem filrItem = intent.getParcelableExtra("filr_item");
        FilrItem parentFolder = intent.getParcelableExtra("filr_folder");
        if (filrItem == null) {
            throw new IllegalStateException("Must pass a file or folder in the intent");
        }

        if (parentFolder == null) {
            throw new IllegalStateException("Must pass a folder in the intent");
        }

        Bundle data = new Bundle();
        try {
            FilrItem newItem = copyItemToFolder(filrItem, parentFolder);
            data.putParcelable("filr_item", newItem);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "failed to create file", e);
            if (e instanceof ServiceException2) {
                data.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    private void moveItem(ResultReceiver receiver, Intent intent) {
        FilrItem filrItem = intent.getParcelableExtra("filr_item");
        FilrItem parentFolder = intent.getParcelableExtra("filr_folder");
        if (filrItem == null) {
            throw new IllegalStateException("Must pass a file or folder in the intent");
        }

        if (parentFolder == null) {
            throw new IllegalStateException("Must pass a folder in the intent");
        }

        Bundle data = new Bundle();
        try {
            FilrItem newItem = copyItem(filrItem, parentFolder);
            data.putParcelable("filr_item", newItem);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "failed to move folder", e);
            if (e instanceof ServiceException2) {
                data.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    private void copyFile(ResultReceiver receiver, Intent intent) {
        FilrItem filrItem = intent.getParcelableExtra("filr_item");
        FilrItem parentFolder = intent.getParcelableExtra("filr_folder");
        if (filrItem == null) {
            throw new IllegalStateException("Must pass a file or folder in the intent");
        }

        if (parentFolder == null) {
            throw new IllegalStateException("Must pass a folder in the intent");
        }

        Bundle data = new Bundle();
        try {
            FilrItem newItem = uploadFile(filrItem, parentFolder);
            data.putParcelable("filr_item", newItem);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "failed to copy file", e);
            if (e instanceof ServiceException2) {
                data.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }
    private void copyFolder(ResultReceiver receiver, Intent intent) {
        FilrItem filrItem = intent.getParcelableExtra("filr_item");
        FilrItem parentFolder = intent.getParcelableExtra("filr_folder");
        if (filrItem == null) {
            throw new IllegalStateException("Must pass a folder in the intent");
        }

        if (parentFolder == null) {
            throw new IllegalStateException("Must pass a folder in the intent");
        }

        Bundle data = new Bundle();
        try {
            FilrItem newItem = createItem(filrItem, parentFolder);
            data.putParcelable("filr_item", newItem);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "failed to copy file", e);
            if (e instanceof ServiceException2) {
                data.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

	/**
	 * Returns null, not an empty map, for a null or empty array. Each entry maps "id" to "action".
	 * A later duplicate id replaces the earlier one. An entry missing "id" or "action" is logged
	 * and left out.
	 */
	public HashMap<String, String> parseActionMap(JSONArray actions)
    {
		HashMap<String, String> actionHashMap =  new HashMap<String, String>();

		if(actions == null || actions.length ()== 0)
		{
			actionHashMap = null;
		}
		else
		{
			for(int i=0;  i < actions.length (); i++)
			{
				JSONObject actionObject = null;
				try {
					actionObject = actions.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					actionHashMap.put(actionObject.getString("id"), actionObject.getString("action"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return actionHashMap;
    }

    /**
     * Shared by all instances. It is reset in onCreate and whenever the service goes online.
     */
    private static int offlineFailureCount = 0;

    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            // Broadcasts only when a configured session actually changes state. Events that repeat
            // the current state are ignored.
            if (SessionState.getInstance().isConfigured() && !SessionState.getInstance().isActive()) {
                broadcastOnline();
            }
        } else {
            if (SessionState.getInstance().isConfigured() && SessionState.getInstance().isActive()) {
                notifyOfflineStatus((Exception)null, true);
            }
        }
    }

    /**
     * Expects a session config. The release info sets the branding in memory and is stored for the
     * account keyed by site name and home URL.
     */
    public void refreshUser() throws ServiceException2, IOException, JSONException {
        User config = SessionState.getInstance().getConfig();

        String serverAddress = config.getSiteName();
        String userName = config.getHomeUrl();

        JSONObject results = callWithToken(config.getHomeUrl(), config.getAppConfig().getReleaseInfoUrl(), config.getShareUrl(), config.getFileUrl(), null);
        if (results != null) {
            config.setBranding(new ReleaseInfo(results));
            FilrDatabaseHelper.updateAccountReleaseJson(this, serverAddress, userName, results.toString());
        }
    }

	/**
	 * Binding is not supported. Clients start the service and receive results through a
	 * ResultReceiver.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The static fields can outlive an instance in the same process, so they are reset for each
	 * new service instance.
	 */
	@Override
	public void onCreate() {
	    super.onCreate();
		bindingCallback = new NetworkMonitor.CallbackHolder(getApplicationContext(), this);
		bindingCallback.register();
        offlineFailureCount = 0;
		userAgent = buildUserAgent(this);
		initSsl();
		cachedValue = null;
	}

	@Override
	public void onDestroy() {
        // After this, the static broadcast helpers would fail on a null manager.
        broadcastManager = null;
        dataStore = null;
		bindingCallback.unregister();
		bindingCallback = null;
        super.onDestroy();

	}

	/**
	 * With START_STICKY, the system restarts the service after it is killed and may then call this
	 * method with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // The static helpers are set on every start command, so they are ready before any command
        // runs. onDestroy nulls them again.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        dataStore = NetworkMonitor.getInstance(this);

        executeIntentAsync(intent);

        return START_STICKY;
	}
}
