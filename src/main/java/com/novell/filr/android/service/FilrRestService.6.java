package com.novell.filr.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import com.novell.filr.android.SessionState;
import com.novell.filr.android.TaskCallback;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.Downloads.DownloadState;
import com.novell.filr.android.db.FilrDatabaseHelper.Downloads.DownloadType;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.AesUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that runs numbered commands sent by intent. The static helpers attach a
 * ResultReceiver under "receiver" and a command number under "command". Handlers reply with 1 on
 * success, or 2 with an "exception" entry and sometimes a "response_code" or reason in the bundle.
 */
public class FilrRestService extends Service implements NetworkMonitor.Listener {

    public static final String FILR_ITEM_KEY = "filr_item";

    public static final String FILR_FOLDER_KEY = "filr_folder";

    public static final String FILR_REASON_KEY = "reason";

    public static final String FILR_REASON_LOOL_DISABLED = "lool_disabled";

    public static final String FILR_LOOL_LINK = "loollink";

    public static final String FILTER_KEY = "filter";

    protected static final String TAG = "FilrRestService";

    private static final String COMMAND_KEY = "command";

    private static String receiverExtraKey = "receiver";

    private static String cachedValue = null;

    /**
     * Synchronized so two callers on this service cannot fetch and save the same contact's avatar
     * at once. A fetch happens only when the contact row exists and its stored blob is null.
     * Returns false only when the fetch throws; any other failure is logged and still returns
     * true.
     */
    private synchronized boolean updateAvatar(SiteInfo config, long contactId) {
        Cursor cursor = null;
        Uri uri = null;
        try {
            // ensure this contact has an avatar in the cache
            uri = Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, String.valueOf(contactId));
            if (uri == null) {
                throw new IllegalStateException("Could not form content uri."); //$NON-NLS-1$
            }

            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    byte[] avatar = cursor.getBlob(cursor.getColumnIndex("avatar"));
                    if (avatar == null) {
                        Log.d(TAG, "current blob is null, updating avatar for " + contactId); //$NON-NLS-1$
                        String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
                        byte[] avatarBytes = null;
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            Log.d(TAG, "we have an avatar url, fetching avatar for " + contactId); //$NON-NLS-1$
                            try {
                                // On a failed fetch nothing is saved, so the blob stays null and a
                                // later call tries again.
                                avatarBytes = fetchAvatar(config.getHomeUrl(), avatarUrl, config.getShareUrl(), config.getFileUrl());
                            } catch (Exception ex) {
                                Log.e(TAG, "exception during avatar fetch", ex); //$NON-NLS-1$
                                return false;
                            }
                        }

                        // persist the avatar even if it is null
                        FilrDatabaseHelper.saveContactAvatar(this, String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"))), avatarBytes);

                        // make sure the cache has the avatar as well.
                        AvatarCache.getInstance(this).loadAvatar(contactId);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception during avatar update", ex); //$NON-NLS-1$
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return true;
    }

    /**
     * Always returns true. Contacts saved before a failing item stay saved. A response without an
     * items array ends in the catch below with nothing saved.
     */
    private boolean updateContacts(SiteInfo config, String url) {

        try {
            JSONObject root = callWithToken(config.getHomeUrl(), url, config.getShareUrl(), config.getFileUrl(), null);
            JSONArray items = root.optJSONArray("items"); //$NON-NLS-1$
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Contact contact = new Contact(item);
                Log.d(TAG, "insert or update " + contact.getDisplayName());
                FilrDatabaseHelper.saveContact(this, contact);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception during contact update", ex);
        }

        return true;
    }

    /**
     * Logs in without the server. The cached account row for this user and host must exist, and
     * the salted hash of the entered password must equal the stored one. On a match, the session
     * config is rebuilt from the cached root, self and release JSON. Returns false on no row, a
     * hash mismatch, or cached JSON that fails to parse.
     */
    private boolean offlineLogin(String host, String userName, String password) {
        Cursor cursor = getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, null,
                "username = ? AND url = ?",
                new String[] { userName, host }, null);

        String rootJsonStr = null;
        String selfJsonStr = null;
        String releaseJsonStr = null;
        String persistedEncryptedPassword = null;
        String encryptedPassword = "";
        boolean offlineLoginSuccess = false;
        if (cursor != null && cursor.moveToFirst()) {
            rootJsonStr = cursor.getString(cursor.getColumnIndex("root_json"));
            selfJsonStr = cursor.getString(cursor.getColumnIndex("self_json"));
            releaseJsonStr = cursor.getString(cursor.getColumnIndex("release_json"));
            persistedEncryptedPassword = cursor.getString(cursor.getColumnIndex("password"));
            // Closed and nulled here so the close at the end of the method does not run on it a
            // second time.
            cursor.close();
            cursor = null;

            try {
                encryptedPassword = AesUtil.hashWithSalt(password, FilrPreferences.getEncryptionKey(FilrRestService.this));
            } catch (Exception e) {
                Log.e(TAG, "doOfflineLogin(): failed to encode password.", e);
            }
            if (encryptedPassword.equals(persistedEncryptedPassword)) {
                try {
                    String credential = userName + ":" + password;
                    // The header is "Basic " plus Base64 of "user:password" in UTF-8. NO_WRAP
                    // keeps line breaks out of the header value. For example, user "a" with
                    // password "b" gives "a:b", so the header is "Basic YTpi".
                    String authorization = "Basic " + Base64.encodeToString(credential.getBytes("UTF-8"), Base64.NO_WRAP);

                    JSONObject loginChallengeJson = new JSONObject(rootJsonStr);
                    LoginChallenge loginChallenge = new LoginChallenge(loginChallengeJson);

                    JSONObject siteInfoJson = new JSONObject(selfJsonStr);
                    SiteInfo siteInfo = new SiteInfo(siteInfoJson);
                    // This value is read back through getShareUrl and passed as the authorization
                    // string on later requests.
                    siteInfo.setShareUrl(authorization);
                    siteInfo.setAppConfig(loginChallenge);
                    siteInfo.setHomeUrl(host);

                    // The cached release JSON is optional; branding is set only when it was
                    // stored.
                    if (releaseJsonStr != null) {
                        JSONObject releaseJson = new JSONObject(releaseJsonStr);
                        ReleaseInfo release = new ReleaseInfo(releaseJson);
                        siteInfo.setBranding(release);
                    }

                    // The signed-out flag is cleared before the config is published. The session
                    // is left inactive because this login never reached the server.
                    FilrPreferences.setSignedOut(FilrRestService.this, false);
                    SessionState.getInstance().setConfig(FilrRestService.this, siteInfo);
                    SessionState.getInstance().setActive(false);

                    offlineLoginSuccess = true;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return offlineLoginSuccess;
    }

    /**
     * Walks the ancestry from top to bottom. Until one ancestor matches a cached folder under this
     * collection's root, nothing is saved. After the match, each later ancestor is saved as a
     * child of the one before. Returns the row id of the deepest saved or matched ancestor.
     * Returns -1 when the collection has no root row or no ancestor matches.
     */
    private long findRootFolderId(JSONArray ancestry, FileSection collectionType) {

        long parentFolderId = -1;
        long rootFolderId = FilrDatabaseHelper.findCollectionRowId(FilrRestService.this, collectionType);
        if (rootFolderId == -1) {
            Log.e(TAG, "Root folder not found for collection type " + collectionType.toString());
            return -1;
        }

        for (int i = 0; i < ancestry.length(); i++) {

            FilrItem ancestor = null;
            // An ancestor that fails to parse is skipped, so the next one is attached to the last
            // folder that was saved.
            try {
                ancestor = new FilrItem(ancestry.getJSONObject(i));
            } catch (JSONException e) {
                continue;
            }

            if (parentFolderId != -1) {
                // the parent at the next loop is also a child, keep adding to
                // the cache

                ancestor.setParentFolderId(parentFolderId);
                parentFolderId = FilrDatabaseHelper.saveFolder(FilrRestService.this, ancestor);

            } else {
                // look for the rootFolderId while traversing the ancestry from
                // top to bottom
                parentFolderId = findFolderIdInCache(ancestor, rootFolderId);

                if (parentFolderId != -1) {
                    Log.d(TAG, "We found a root folder match in the ancestry, adding all subsequent folders to table");
                }
            }

        }

        return parentFolderId;
    }

    /**
     * Registers this device id with the server, using the user agent as its description. Throws
     * ServiceException2(401) when there is no session config.
     */
    private UserDetails registerMobileDevice(String deviceId) throws ServiceException2, IOException, JSONException {
        UserDetails userDetails = null;

        SiteInfo config = SessionState.getInstance().getConfig();
        if (config == null) {
            throw new ServiceException2(401);
        } else if (TextUtils.isEmpty(config.getMobileDevicesUrl())) {
            throw new IllegalStateException("Missing mobile_devices URL."); //$NON-NLS-1$
        }

        JSONObject postData = new JSONObject();
        postData.put("id", deviceId); //$NON-NLS-1$

        // describe the device with the user agent
        postData.put("description", createUserAgent(this)); //$NON-NLS-1$

        // make call
        JSONObject root = callWithToken(config.getHomeUrl(), config.getMobileDevicesUrl(), config.getShareUrl(), config.getFileUrl(), postData);
        Log.d(TAG, root.toString(2));

        // parse the response
        userDetails = new UserDetails(root);

        return userDetails;
    }

    /**
     * Asks the server to refresh the file's metadata with a form-encoded POST of
     * "synchronize=true". Returns null when there is no config, no metadata URL, or an IO or parse
     * failure. ServiceException2 propagates to the caller.
     */
    public static FilrItem synchronizeFileMetadata(Context context, FilrItem file) throws ServiceException2 {
        SiteInfo config = SessionState.getInstance().getConfig();

        FilrItem newVersion = null;
        if (config != null && !TextUtils.isEmpty(file.getMetadataUrl())) {
            try {
                Map<String, String> addHeaders = new HashMap<String, String>();
                addHeaders.put("OAuthorization", config.getFileUrl());

                JSONObject file_json = executeRequest(config.getHomeUrl(), "POST",file.getMetadataUrl(), config.getShareUrl(), "synchronize=true", "application/x-www-form-urlencoded", addHeaders);
                newVersion = new FilrItem(file_json);
            } catch (IOException ex) {
                Log.e(TAG, "Failed to get new metadata for file", ex);
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse response", ex);
            }
        }

        return newVersion;
    }

    /**
     * Throws ServiceException2(401) without a session config, and IllegalStateException when the
     * item has no name URL.
     */
    private FilrItem copyItem(FilrItem item, FilrItem dest) throws ServiceException2, IOException, JSONException {
        SiteInfo config = SessionState.getInstance().getConfig();
        if (config == null) {
            throw new ServiceException2(401);
        } else if (TextUtils.isEmpty(item.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty."); //$NON-NLS-1$
        }

        FilrItem new_item = null;
        JSONObject file_json = null;
        // Read before the request: the local row for the item is deleted below, so checking
        // afterwards could not see that it was downloaded.
        boolean offline = FilrDatabaseHelper.isFolderDownloaded(this.getApplication(), item);

        // build form data
        String formString = "binder_id=" + URLEncoder.encode("" + dest.getEntryId(), "UTF-8");

        Map<String, String> addHeaders = new HashMap<String, String>();
        addHeaders.put("OAuthorization", config.getFileUrl());

        file_json = executeRequest(config.getHomeUrl(), "POST",item.getParentFolderUrl(), config.getShareUrl(), formString, "application/x-www-form-urlencoded", addHeaders);

        Log.d(TAG, file_json.toString(2));

        if (file_json != null) {
            // The old local row is replaced by the server's returned item, which is filed under
            // dest's row.
            FilrDatabaseHelper.deleteFile(this, item);

            new_item = new FilrItem(file_json);

            new_item.setParentFolderId(dest.getRowId());
            // A downloaded source stays downloaded under its new parent. The offline-all flag is 1
            // when that parent is itself a download.
            if (offline) {
                boolean offlineAll = FilrDatabaseHelper.isParentDownload(this.getApplication(), new_item);
                FilrDatabaseHelper.saveDownload(this.getApplication(), new_item, null, new Date(), DownloadType.DOWNLOAD, DownloadState.DOWNLOADED, offlineAll ? 1 : 0);
                FilrDatabaseHelper.saveFolder(this.getApplication(), new_item);
            }
            FilrDatabaseHelper.updateFolderParent(this, new_item);
            FilrDatabaseHelper.saveFolder(this, new_item);
        }

        return new_item;
    }

    /**
     * Saves the item under each collection whose root appears in its ancestry and returns one
     * (collection, row id) pair per match. Any exception, including a missing session config or
     * ancestry URL, is logged. Pairs collected before the exception are still returned.
     */
    private List<Pair<FileSection, Long>> getFolderIdsForItem(FilrItem item) {
        List<Pair<FileSection, Long>> folders = new ArrayList<Pair<FileSection, Long>>();

        try {
            String url = item.getAncestryUrl();
            if (TextUtils.isEmpty(url)) {
                throw new IllegalStateException("Item is missing ancestry URL."); //$NON-NLS-1$
            }

            SiteInfo config = SessionState.getInstance().getConfig();
            JSONObject ancestry = callWithToken(config.getHomeUrl(), url, config.getShareUrl(), config.getFileUrl(), null);
            if (ancestry != null) {
                JSONArray ancestry_arr = ancestry.getJSONArray("items");

                // This order sets the order of the returned pairs.
                FileSection[] collectionTypes = { FileSection.MY_FILES, FileSection.NET_FOLDERS, FileSection.SHARED_WITH_ME, FileSection.SHARED_BY_ME, FileSection.PUBLIC };

                for (FileSection collectionType : collectionTypes) {
                    long rootFolderId = findRootFolderId(ancestry_arr, collectionType);

                    if (rootFolderId != -1) {
                        item.setParentFolderId(rootFolderId);
                        Long folderId = FilrDatabaseHelper.saveFile(this, item, null, null);
                        folders.add(new Pair<FileSection, Long>(collectionType, folderId));
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getFolderIdForItem(): exception returned from rest request", e);
        }

        return folders;

    }

    /**
     * Command 34 runs fetchZoneConfig, and its result is ignored. new Handler() needs a Looper on
     * the calling thread, so call this from such a thread, for example the main thread.
     */
    public static void requestFullSync(final Context context) {
        Intent msgIntent = new Intent(context, FilrRestService.class);
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
            }

        };
        msgIntent.putExtra(receiverExtraKey, receiver);
        msgIntent.putExtra(COMMAND_KEY, 34);
        context.startService(msgIntent);
    }

    /**
     * Command 24. On code 1 the callback gets onResult(null). On code 2 it gets the response code,
     * which is 0 when the bundle carries none. Callbacks run on the calling thread's Looper, and a
     * null callback is allowed.
     */
    public static void renameItem(final Context context, final FilrItem item, final TaskCallback<Void> callback) {
        Intent msgIntent = new Intent(context, FilrRestService.class);

        // create a receiver to process results
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    // get the result
                    Log.d(TAG, "renameFile finished"); //$NON-NLS-1$

                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else if (resultCode == 2) {
                    Log.d(TAG, "renameFile returned an error"); //$NON-NLS-1$

                    Exception ex = (Exception) resultData.getSerializable("exception");

                    if (callback != null) {
                        int httpResponseCode = resultData.getInt("response_code");
                        callback.onError(httpResponseCode, ex);
                    }
                }
            }
        };

        // prepare the request
        msgIntent.putExtra(receiverExtraKey, receiver);
        msgIntent.putExtra(COMMAND_KEY, 24);
        msgIntent.putExtra(FILR_ITEM_KEY, item);
        context.startService(msgIntent);
    }

    /**
     * Command 36. The callback must not be null. An error maps to -2 when the server reason is
     * lool_disabled, otherwise to -1. Error replies from fetchLoolLink always carry a reason
     * string, possibly empty.
     */
    public static void requestLoolLink(final Context context, FilrItem item, final ResultCallback<String> callback) {
        Intent msgIntent = new Intent(context, FilrRestService.class);
        msgIntent.putExtra(FILR_ITEM_KEY, item);
        msgIntent.putExtra(COMMAND_KEY, 36);

        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                if (resultCode == 1) {
                    // get the result
                    String loolLink = resultData.getString(FILR_LOOL_LINK);
                    callback.onSuccess(loolLink);
                } else if (resultCode == 2) {

                    String reason = resultData.getString(FILR_REASON_KEY);
                    Exception ex = (Exception) resultData.getSerializable("exception");
                    if (reason.equalsIgnoreCase(FILR_REASON_LOOL_DISABLED)) {
                        callback.onError(-2, ex);
                    } else {
                        callback.onError(-1, ex);
                    }
                }
            }
        };

        msgIntent.putExtra(receiverExtraKey, receiver);

        context.startService(msgIntent);

    }

    /**
     * A move into the item's current parent is refused at once with 409. That callback runs
     * synchronously on the caller, and the callback must not be null for it. Any other move is
     * sent as command 28 with the item and destination.
     */
    public static void moveItem2(final Context context, FilrItem item, final FilrItem dest, final TaskCallback<Bundle> callback) {

        // check to ensure that it is a new folder
        if (item.getParentFolderId() == dest.getRowId()) {

            callback.onError(HttpURLConnection.HTTP_CONFLICT, new Exception("Folder already exists"));
        } else {
            Intent msgIntent = new Intent(context, FilrRestService.class);

            // create a receiver to process results
            ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        // get the result
                        Log.d(TAG, "move finished"); //$NON-NLS-1$

                        if (callback != null) {
                            callback.onResult(resultData);
                        }
                    } else if (resultCode == 2) {
                        Log.d(TAG, "move returned an error"); //$NON-NLS-1$

                        Exception ex = (Exception) resultData.getSerializable("exception");

                        if (callback != null) {
                            int httpResponseCode = resultData.getInt("response_code");
                            callback.onError(httpResponseCode, ex);
                        }
                    }

                }
            };

            // prepare the request
            msgIntent.putExtra(receiverExtraKey, receiver);
            msgIntent.putExtra(COMMAND_KEY, 28);
            msgIntent.putExtra(FILR_ITEM_KEY, item);
            msgIntent.putExtra(FILR_FOLDER_KEY, dest);
            context.startService(msgIntent);
        }

    }

    /**
     * The numbers here must match the ones the static helpers put under "command": 24 for rename,
     * 28 for move, 34 for zone config, and 36 for the lool link. An intent without a command reads
     * -1 and is only logged.
     */
    private void onHandleIntent(Intent intent) {

        ResultReceiver receiver = intent.getParcelableExtra(receiverExtraKey);
        int cmd = intent.getIntExtra(COMMAND_KEY, -1);
        switch (cmd) {
        case 0:
            login2(receiver, intent);
            break;
        case 1:
            search(receiver, intent);
            break;
        case 34:
            fetchZoneConfig(receiver);
            break;
        case 5:
            getItemByUri(receiver, intent);
            break;
        case 9:
            getCollection(receiver, intent);
            break;
        case 8:
            getChildItems(receiver, intent);
            break;
        case 6:
            getComments(receiver, intent);
            break;
        case 7:
            getContact(receiver, intent);
            break;
        case 12:
            getParents(receiver, intent);
            break;
        case 17:
            getParentFolder(receiver, intent);
            break;
        case 14:
            getRootItems(receiver, intent);
            break;
        case 22:
            deleteFile(receiver, intent);
            break;
        case 24:
            doRenameItem(receiver, intent);
            break;
        case 23:
            createFolder(receiver, intent);
            break;
        case 28:
            moveItem(receiver, intent);
            break;
        case 36:
            fetchLoolLink(receiver, intent);
            break;
        case 29:
            copyFile(receiver, intent);
            break;
        case 30:
            copyFolder(receiver, intent);
            break;
        case 16:
            addToRecent(receiver, intent);
            break;
        case 32:
            cacheItem(receiver, intent);
            break;
        case 37:
            getWhatsNew(receiver, intent);
            break;
        case 13:
            // An absent filter reads as ordinal -1.
            FileSection section = FileSection.fromOrdinal(intent.getIntExtra(FilrRestService.FILTER_KEY, -1));
            getWhatsNewInSection(receiver, intent, section);
            break;
        case 33:
            saveShare(receiver, intent);
            break;
        case 20:
            updateShare(receiver, intent);
            break;
        case 27:
            deleteShare(receiver, intent);
            break;
        case 21:
            notifyShares(receiver, intent);
            break;
        case 26:
            shareWithEmails(receiver, intent);
            break;
        case 18:
            sendAccess(receiver, intent);
            break;
        case 19:
            refreshShareActivityLink(receiver, intent);
            break;
        case 31:
            createShortcut(receiver, intent);
            break;
        case 25:
            sendServerReleaseInfo(receiver);
            break;
        case 35:
            checkDeviceWiped();
            break;
        default:
            Log.e(TAG, "onHandleIntent(): unknown command (" + cmd + ")");
            break;
        }
    }

    /**
     * Stores the zone config JSON for this site and host, then replies with allow_commenting.
     * getBoolean throws when that key is missing, so the reply is code 2 even though the config
     * was already saved.
     */
    private void fetchZoneConfig(ResultReceiver receiver) {
        Bundle bundle = new Bundle();

        try {
            SiteInfo config = SessionState.getInstance().getConfig();
            if (config == null) {
                throw new ServiceException2(401);
            }

            String siteName = config.getSiteName();
            String hostUrl = config.getHomeUrl();

            LoginChallenge challenge = config.getAppConfig();
            if (challenge == null || TextUtils.isEmpty(challenge.getZoneConfigUrl())) {
                throw new IllegalStateException("Missing zone_config URL."); //$NON-NLS-1$
            }

            // Throws ServiceException2(401) when there is no session config.
            JSONObject json = callWithToken(config.getHomeUrl(), challenge.getZoneConfigUrl(), config.getShareUrl(), config.getFileUrl(), null);
            FilrDatabaseHelper.updateZoneConfig(this, siteName, hostUrl, json.toString());

            bundle.putSerializable("allow_commenting", json.getBoolean("allow_commenting"));
            receiver.send(1, bundle);
        } catch (Exception ex) {
            bundle.putSerializable("exception", ex);
            receiver.send(2, bundle);
        }
    }

    private void fetchLoolLink(ResultReceiver receiver, Intent intent) {
        Bundle bundle = new Bundle();

        SiteInfo config = SessionState.getInstance().getConfig();
        FilrItem file = (FilrItem) intent.getParcelableExtra(FILR_ITEM_KEY);

        String loolLink = null;
        JSONObject response = null;
        try {

            String auth = config.getShareUrl();
            Map<String, String> addHeaders = new HashMap<String, String>();

            String path = "/files/" + file.getVibeFileId() + "/loollink";

            // The extra header is sent only when both the share and file URLs are set.
            if (config.getShareUrl() != null && config.getFileUrl() != null) {
                addHeaders.put("OAuthorization", config.getFileUrl());
            }

            try {
                response = callRest(config.getHomeUrl(), path, auth, null, addHeaders);
            } catch (ServiceException2 e) {
                e.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Service and parse failures above are swallowed, leaving the response null. The error
            // reply then carries an empty reason, which requestLoolLink maps to -1.
            if (response == null) {
                bundle.putString(FILR_REASON_KEY, "");
                receiver.send(2, bundle);
                return;
            }

            try {
                loolLink = response.getString(FILR_LOOL_LINK);
            } catch (JSONException e) {
                // optString gives an empty string when the server sent no reason.
                String reason = response.optString(FILR_REASON_KEY);
                bundle.putString(FILR_REASON_KEY, reason);
                receiver.send(2, bundle);
                e.printStackTrace();
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        bundle.putString(FILR_LOOL_LINK, loolLink);

        bundle.putString(FILR_LOOL_LINK, loolLink);
        receiver.send(1, bundle);

    }

    /**
     * True only when a contact row exists for this id; any exception yields false.
     */
    private boolean hasContact(long contactId) {

        Cursor c = null;
        boolean hasContact = false;
        try {
            Uri uri = Uri.withAppendedPath(FilrDatabaseProvider.CONTACTS_URI, String.valueOf(contactId));
            if (uri == null) {
                throw new IllegalStateException("Could not form content uri."); //$NON-NLS-1$
            }

            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                hasContact = (c != null && c.moveToFirst());
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception during contact update", ex); //$NON-NLS-1$
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return hasContact;
    }

    private static byte[] fetchAvatar(String host, String path, String authorizationString, String newAuthString) throws ServiceException2, IOException {
        byte[] blob = null;

        // get an http connection
        HttpsURLConnection connection = (HttpsURLConnection) new URL(new StringBuilder().append(host).append("/rest").append(path).toString()).openConnection(); //$NON-NLS-1$
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setAllowUserInteraction(false);
        connection.setInstanceFollowRedirects(true);

        // use TLSv1.2 for the default SSL socket factory
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            sslContext.init(null, null, null);

            // This sets the process-wide default for HttpsURLConnection instances created from now
            // on. A failure is only logged, and the request goes ahead.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(sslContext.getSocketFactory()));
        } catch (Exception e) {
            Log.e(TAG, "Failed to set the ssl socket factory");
        }

        // set the authorization header
        Map<String, String> addHeaders = new HashMap<String, String>();
        addHeaders.put("OAuthorization", newAuthString);
        setRequestHeaders(connection, authorizationString, "", addHeaders);

        connection.setRequestMethod("GET"); //$NON-NLS-1$

        connection.connect();
        int httpResponseCode = connection.getResponseCode();
        // Any status other than 200 releases the connection and throws ServiceException2 with that
        // status.
        if (httpResponseCode != HttpsURLConnection.HTTP_OK) {
            Log.e(TAG, "Http request ( " + path + " ) returned an error (" + httpResponseCode + ")");
            connection.disconnect();
            connection = null;

            // throw a ServiceException
            throw new ServiceException2(httpResponseCode);
        } else {

            // A body that does not decode as an image returns null rather than an error. A decoded
            // image is re-encoded as PNG, which is lossless, so the quality value 100 has no
            // effect.
            Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                blob = stream.toByteArray();
            }
        }

        connection.disconnect();
        connection = null;

        return blob;

    }

}
