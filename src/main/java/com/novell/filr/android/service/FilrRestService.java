package com.novell.filr.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.novell.filr.android.FeatureSupport;
import com.novell.filr.android.SessionState;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.AesUtil;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FilrUtils;
import com.novell.filr.android.util.PathUtils;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles the communication with the Filr server's REST interface
 * and keeps the local database in sync with the results.
 */
public class FilrRestService extends Service implements NetworkMonitor.Listener {

    private static NetworkMonitor dataStore;

     private static String userAgent;

     private static android.support.v4.content.l broadcastManager;

     private static SSLContext sslContext;

     private static int offlineFailureCount;

     private static String receiverExtraKey = "receiver";

     private static boolean initialized = false;

     private static String cacheOtherUrl = null;

     private NetworkMonitor.ConnectionState connectionState;

     /**
      * Core and maximum size are both 3, so the 60-second keep-alive never retires a thread. The
      * queue is unbounded, so extra tasks wait instead of being rejected.
      */
     private final ExecutorService executor = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS,
             new LinkedBlockingQueue());

    /**
     * Result code 1 carries an empty bundle. Code 2 carries the thrown exception under
     * "exception", the same convention the other receiver methods use.
     */
    private void notifyShares(ResultReceiver receiver, Intent intent) {

        ArrayList<Share> shares =
            intent.getParcelableArrayListExtra("shares");

        Bundle data = new Bundle();
        try {

            notifyShares(shares);
            receiver.send(1, data);

        } catch (Exception e) {

            Log.e("FilrRestService", "failed to notify shares", e);
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * Fetch the share activity link for the given {@link FilrItem}.
     */
    private void refreshShareActivityLink(ResultReceiver receiver,

            Intent intent) {

        Bundle data = new Bundle();
        try {

            FilrItem item = intent.getParcelableExtra("filr_item");
            String url =fetchShareAccessUrl(item, intent);


            data.putString("share_activity_link", url);
            receiver.send(1, data);

        } catch (Exception e) {
            Log.e("FilrRestService", "Failed to refresh shares", e);
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * Retrieve the content of the access url, caching the most
     * recently returned result, and only refreshing when it has expired.
     * @param receiver where results are returned
     * @param intent the request, holding the item in 'filr_item'
     */
    private void sendAccess(ResultReceiver receiver, Intent intent) {


        Bundle data = new Bundle();
        try {
            FilrItem item = intent.getParcelableExtra("filr_item");

            if (item == null) {
                throw new IllegalStateException("FilrItem not found in the bundle.");
            }

            boolean specialFolder = isSpecialFolder(item);

            // Special folders always fetch their access rights and store them without a
            // "timestamp", and nothing is sent to the receiver on this path when it succeeds.
            if ((specialFolder)) {

                ShareSettings settings = getAccessRights(item);
                JSONObject models = settings.toJson();
                FilrDatabaseHelper.updateAccessJson(this, item, models);

            } else {

                ShareSettings settings = null;
                JSONObject cachedData =
                    FilrDatabaseHelper.getAccessJson(this, item);
                // The cached copy is sent first and, once older than the expiry, a fresh copy is
                // fetched and sent as well, so the receiver can get result code 1 twice for one
                // request. If that refresh fails, code 2 follows an earlier code 1.
                if (cachedData != null) {

                    Log.d("FilrRestService", "Sending back cached access object");
                    settings = new ShareSettings(cachedData);
                    data.putParcelable("access", settings);
                    receiver.send(1, data);

                    // Refresh the cache after expiration
                    long cachedTime =
                        cachedData.optLong("timestamp", 0l);
                    Date now = new Date();
                    // Entries stay fresh for 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes. A
                    // cache entry with no "timestamp" reads as 0, so it always counts as expired
                    // and is refreshed.
                    long diff = cachedTime + (30 * 60 * 1000);
                    if (diff < now.getTime()) {

                        Log.d("FilrRestService", "Expiring the cached access object");
                        settings = null;
                    }
                }

                if (settings == null) {

                    settings = getShareInfo(item);
                    JSONObject models = settings.toJson();
                    models.put("timestamp", new Date().getTime());

                    FilrDatabaseHelper.updateAccessJson(this, item, models);
                    data.putParcelable("access", settings);
                    receiver.send(1, data);
                }
            }

        } catch (Exception e) {
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * Matches rows whose parent_folder_id equals the given id and whose vibe_id equals the item's
     * entry id. Only the first match is used, and -1 means no row was found.
     */
    private long findFolderIdInCache(FilrItem item, long folderVibeId) {

        // Find the vibe id in the FOLDERS table and see
        // if it shares the same parent folder id
        Cursor cursor = getContentResolver().query(
            FilrDatabaseProvider.FOLDER_URI,
            null,
            "parent_folder_id = ? AND vibe_id = ?",
            new String[] { String.valueOf(folderVibeId),
                           String.valueOf(item.getEntryId())},
            null);

        long resultRowId = -1;
        if ((cursor != null) && cursor.moveToFirst()) {

            resultRowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return resultRowId;
    }

    /**
     * Find the local database row id for a folder object matching the FilrItem.
     * @param folder FilrItem from the remote server.
     * @param collection ultimate parent collection of the folder
     * @return base database id for folder
     */
    private long getFolderIdForItem2(FilrItem folder, FileSection collection) {

        // Step 1: Find the root folder of the given collection type
        long rootFolderId = FilrDatabaseHelper.findCollectionRowId(this, collection);
        if (rootFolderId == -1) {
            Log.e("FilrRestService", "Root folder not found for collection type " + collection.toString());
            return -1;
        }

        // Step 2: Make REST call to get ancestry of that item based on its ancestry url.
        String url = folder.getAncestryUrl();
        long returnId = -1;
        if (TextUtils.isEmpty(url)) {
            // When no ancestry url is given, it is derived from the entry url; for example
            // ".../folders/42" becomes ".../folders/42/ancestry".
            url = folder.getEntryUrl() + "/ancestry";
        }
        Log.d("FilrRestService", "We did not already have the folder cached, making REST call to get ancestry, " + url);
        SiteInfo config;
        try {
            config = SessionState.getInstance().getConfig();
            if (config != null) {
                JSONObject data = callWithToken(config.getHomeUrl(), url, config.getShareUrl(),
                        config.getFileUrl(), null);
                if (data != null) {
                    // Step 3: Walk the ancestry; once the root folder is found,
                    // insert every following ancestor below it
                    long parentFolderId = -1;
                    JSONArray ancestry = data.getJSONArray("items");
                    for (int i = 0; i < ancestry.length(); i++) {
                        FilrItem ancestorFolder;
                        try {
                            ancestorFolder = new FilrItem(ancestry.getJSONObject(i));
                        } catch (JSONException e) {
                            continue;
                        }
                        if (parentFolderId != -1){
                            // if there is a parent, we inserted it so we can insert children
                            ancestorFolder.setParentFolderId(parentFolderId);
                            parentFolderId = FilrDatabaseHelper.saveFolder(this, ancestorFolder);
                        } else {
                            // if no parent, we have to find the corresponding folder based
                            // on vibe id and parent folder
                            if ((parentFolderId = findFolderIdInCache(ancestorFolder, rootFolderId)) != -1) {
                                Log.d("FilrRestService", "We found a root folder match in the ancestry, adding all subsequent folders to table");
                            }
                        }
                    }
                    // Only when some ancestor matched the cache does the folder itself get saved;
                    // otherwise nothing is written and -1 is returned.
                    if (parentFolderId != -1) {
                        // if we have a parent that corresponds to root folder, then we have the path in the
                        // database, but the actual folder itself has not been inserted, so insert it
                        folder.setParentFolderId(parentFolderId);
                        returnId = FilrDatabaseHelper.saveFolder(this, folder);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FilrRestService", "getFolderIdForItem(): exception returned from rest request", e);
        }
        return returnId;
    }

    /**
     * Perform authentication with the given server url.
     */
    private SiteInfo login3(String appUrl, String username, String password,
            boolean fetchBranding)
        throws SyncException, ServiceException, ServiceException2, IOException, JSONException {


        // Encode the auth credentials for future REST calls
        String auth = username + ":" + password;
        // With NO_WRAP, "user:pw" encodes to "dXNlcjpwdw==" and the header becomes "Basic
        // dXNlcjpwdw==" on one line. A wrapped encoding would put a line break inside the header
        // value.
        byte[] bytes = auth.getBytes("UTF-8");
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String authInfo = "Basic " + encoded;

        // Perform the intial login challenge
        JSONObject data = callWithToken(appUrl, "", authInfo, cacheOtherUrl, null);
        // With no challenge data, login is treated as unauthorized (401).
        if (data == null) {
            throw new ServiceException2(401, null);
        }
        LoginChallenge challenge = new LoginChallenge(data);

        // Now authenticate and get the config data
        JSONObject configData = callWithToken(appUrl, challenge.getLoginUrl(), authInfo, cacheOtherUrl, null);
        SiteInfo siteInfo = new SiteInfo(configData);
        siteInfo.setHomeUrl(appUrl);
        // cacheOtherUrl is static and used once: it becomes the site's file url and is then
        // cleared, so a later login does not pick up the same value.
        if (cacheOtherUrl != null) {
            siteInfo.setFileUrl(cacheOtherUrl);
            cacheOtherUrl = null;
        }

        // If necessary, get the branding data
        if (fetchBranding && !TextUtils.isEmpty(challenge.getReleaseInfoUrl())) {
            JSONObject brandingData = callWithToken(appUrl, challenge.getReleaseInfoUrl(), authInfo,
                    siteInfo.getFileUrl(), null);
            ReleaseInfo releaseInfo = new ReleaseInfo(brandingData);
            siteInfo.setBranding(releaseInfo);

            // The release data is written to the database before the product name check. A server
            // with a different product name is still recorded and then rejected with
            // ServiceException. The match is exact and case-sensitive.
            String jsonData = brandingData.toString();
            FilrDatabaseHelper.updateAccountReleaseJson(this, username, appUrl, jsonData);
            if (!releaseInfo.getProductName().equals("Novell Filr")) {
                    throw new ServiceException();
            }
        }

        // The account is saved with an empty password before SyncException is thrown, so the
        // account row exists even though sign-in does not complete.
        if (!siteInfo.getMobileAppEnabled()) {
            // Log in was successful but the account cannot access mobile apps.
            FilrDatabaseHelper.saveAccount(this, username, appUrl,
                data.toString(), configData.toString(), "", null);
            throw new SyncException();
        }
        // On a rooted device with open-in-apps disallowed, login fails here before anything is
        // saved for the account.
        if (!siteInfo.getAllowOpenInApps()) {
            if (FilrUtils.isDeviceRooted())
                throw new ServiceBase();
        }

        // The Basic header is stored as the share url and is later passed in the credentials
        // position of every callWithToken call. It is set only after the mobile-app and
        // rooted-device checks pass.
        siteInfo.setShareUrl(authInfo);
        siteInfo.setAppConfig(challenge);

        // Store the encoded username/password
        String encodedPassword = "";
        // If hashing fails, an empty string is stored and login still succeeds.
        try {
            encodedPassword = AesUtil.hashWithSalt(password, FilrPreferences.getEncryptionKey(this));
        } catch (Exception e) {
            Log.e("FilrRestService", "login(): failed to encode password.", e);
        }

        // Save the user and account credentials to the database.
        long accountId = FilrDatabaseHelper.saveAccount(this, username, appUrl, data.toString(),
                configData.toString(), encodedPassword, null);

        // The account id and signed-out flag are written before the session config, so the
        // preferences already point at this account when the session becomes active.
        FilrPreferences.setAccountId(this, accountId);
        FilrPreferences.setSignedOut(this, false);
        // Write the active user/account to the session state.
        SessionState.getInstance().setConfig(this, siteInfo);

        return siteInfo;
    }

    /**
     * The entry path must start with "/" followed by the section name. For example, "/Shared with
     * Me/docs" splits into ["", "Shared with Me", "docs"] and gives SHARED_WITH_ME. Any other
     * first segment maps to NET_FOLDERS, and a path with no "/" has no segment 1 and throws.
     */
    private FileSection getCollectionType(FilrItem item) {
        String path = PathUtils.getEntryPath(getApplicationContext(), item);
        String firstSegment = path.split("/")[1];
       FileSection section =
            firstSegment.equals("My Files") ?  FileSection.MY_FILES
                : firstSegment.equals("Shared with Me") ? FileSection.SHARED_WITH_ME
                : FileSection.NET_FOLDERS;
        return section;
    }

    /**
     * Get a contact. If it needs an update, fetch it from the server and
     * update the local cache; otherwise read its display name from the
     * local cache. Returns null if it is not found.
     */
    private synchronized Contact getContact(long id, String contactUrl) {

        Contact result = null;
        Cursor contact = null;

        try {
            SiteInfo config = SessionState.getInstance().getConfig();

            if (needsContactUpdate(id)) {


                JSONObject data = callWithToken(config.getHomeUrl(), contactUrl, config.getShareUrl(), config.getFileUrl(), null);

                // Save the JSON and parse an entry object.
                result = new Contact(data, null);

                // Write the data to the local cache
                FilrDatabaseHelper.saveContact(this, result);

                // Update the cached avatar
                updateAvatar(config, id);

            } else {
                // The uri addresses the contact row by its id.
                final Uri uri = Uri.withAppendedPath(
                    FilrDatabaseProvider.CONTACTS_URI, String.valueOf(id));
                if (uri == null) {
                    throw new IllegalStateException("Could not form content uri.");
                }

                contact = getContentResolver().query(uri, null, null, null, null);
                if ((contact != null) && (contact.moveToFirst())) {
                    result = new Contact();
                    result.setDisplayName(contact.getString(contact.getColumnIndexOrThrow(
                            "display_name")));
                }
            }

        } catch (Exception e) {
            Log.e("FilrRestService", "exception during contact update", e);
        } finally {
            if (contact != null) {
                contact.close();
            }
        }

        return result;

    }

    /**
     * Fetch a json representation of a user and return a parsed {@link UserDetails} object.
     */
    private UserDetails fetchUserObject(String urlSuffix) throws ServiceException2, IOException, JSONException {

        // Get the configuration for the users session
        SiteInfo config = SessionState.getInstance().getConfig();
        // Without a session config, this is treated as unauthorized (401).
        if (config == null) {
            throw new ServiceException2(401);
        }

        // Then fetch the json data from the server
        JSONObject data = callWithToken(config.getHomeUrl(), urlSuffix,
            config.getShareUrl(), config.getFileUrl(), null);

        // Parse results
        UserDetails details = new UserDetails(data);
        return details;
    }

    /**
     * Send device information back to the server.
     * @param urlSuffix the url to send data to
     * @param updateWipe true updates last wipe date; false updates last logon date
     * @return remote data related to the device
     */
    private UserDetails updateDeviceStatus(String urlSuffix, boolean updateWipe) throws ServiceException2, IOException, JSONException {

        // Get the configuration for the users session
        SiteInfo config = SessionState.getInstance().getConfig();
        if (config == null) {
            throw new ServiceException2(401);
        }

        // Every device update sends the user agent as "description". A wipe update also clears
        // "wipe_scheduled"; otherwise only "last_login" is stamped. Times are ISO 8601 in UTC.
        JSONObject data = new JSONObject();
        data.put("description", createUserAgent(this));
        if (updateWipe) {
            data.put("wipe_scheduled", false);
            data.put("last_wipe", DateHelper.formatIso8601Utc(new Date()));
        } else {
            data.put("last_login", DateHelper.formatIso8601Utc(new Date()));
        }
        Map<String, String> headers = new HashMap<String, String>();
        // The value passed to callWithToken as its fourth argument is sent here explicitly as the
        // OAuthorization header.
        headers.put("OAuthorization", config.getFileUrl());
        data = executeRequest(config.getHomeUrl(), "PUT", urlSuffix, config.getShareUrl(), data.toString(), "application/json", headers);

        // Parse results
        UserDetails details = new UserDetails(data);
        return details;
    }

    /**
     * Create folder on server and save it locally below its parent folder.
     *
     * @param ctx context for database queries
     * @param folder folder object representing the parent folder of the desired folder
     * @param name String name of the folder to create
     * @return FilrItem representation of the new folder
     */
    protected static FilrItem createFolder(Context ctx, FilrItem folder, String name) throws ServiceException2, IOException, JSONException {

        // Get the configuration for the users session
        SiteInfo config = SessionState.getInstance().getConfig();
        if (config == null) {
            throw new ServiceException2(401);
        }

        // Then fetch the json data from the server
        if (TextUtils.isEmpty(folder.getFoldersUrl())) {
            throw new IllegalStateException("Folders URL cannot be empty.");
        }

        Log.d("FilrRestService", "ParentFolder url: " + folder.getFoldersUrl());

        JSONObject postParams = new JSONObject();
        postParams.put("title", name);

        JSONObject data = callWithToken(config.getHomeUrl(), folder.getFoldersUrl(),
            config.getShareUrl(), config.getFileUrl(), postParams);
        Log.d("FilrRestService", data.toString(2));

        FilrItem newFolder = null;
        if (data != null) {
            newFolder = new FilrItem(data);
            // The parent's row is looked up by its server entry id, not taken from the passed
            // item.
            long parentFolderRowId = FilrDatabaseHelper.findFolderRowIdByVibeId(ctx, folder.getEntryId());
            newFolder.setParentFolderId(parentFolderRowId);
            FilrDatabaseHelper.saveFolder(ctx, newFolder);
        }
        return newFolder;
    }

    /**
     * Get the root folder for the given type of root and store it locally.
     * If there is no root, the collection is deleted locally.
     *
     * @param args args containing exception information if a failure occurs.
     * @param rootCollectionType Collection type for desired root: My Files, Shared with Me, etc..
     * @return FilrItem representing root
     */
    private FilrItem getRootItem(Bundle args, FileSection rootCollectionType) {

        FilrItem rootItem = null;
        try {
            rootItem = getRootFolder(SessionState.getInstance().getConfig(),
                rootCollectionType);

            // A null root means the server has no such collection, so the local copy is removed.
            if (rootItem == null) {
                FilrDatabaseHelper.deleteCollection(this, rootCollectionType);
            } else {
                // We update the root item, which is also a folder.
                FilrDatabaseHelper.saveCollectionRootForEntry(this, rootItem, rootCollectionType);
            }

        } catch (Exception e) {
            // Errors are not rethrown. They go into args under "exception", and null is returned.
            if (e instanceof ServiceException2) {
                Log.d("FilrRestService", "http response code is " + ((ServiceException2)e).getStatusCode());
            }
            if (args != null) {
                args.putSerializable("exception", e);
            }
        }
        return rootItem;
    }

    /**
     * Get root folder based on url in site info.
     */
    private FilrItem getRootFolder(SiteInfo siteInfo, FileSection rootCollectionType)
            throws ServiceException2, IOException, JSONException {
        FilrItem rootFolder = null;
        if (siteInfo != null) {
            String entryURL = null;
            long id = -1;
            // Each collection has a fixed negative id, used only when the server returns entry id
            // -1: My Files -100, Shared with Me -101, Shared by Me -102, Net Folders -103, Public
            // -104. A section with no url leaves the result null.
            switch (rootCollectionType) {
                case MY_FILES:
                    id = -100L;
                    entryURL = siteInfo.getMyFilesUrl();
                    break;
                case SHARED_WITH_ME:
                    id = -101L;
                    entryURL = siteInfo.getSharedWithMeUrl();
                    break;
                case NET_FOLDERS:
                    id = -103L;
                    entryURL = siteInfo.getNetFoldersUrl();
                    break;
                case SHARED_BY_ME:
                    id = -102L;
                    entryURL = siteInfo.getSharedByMeUrl();
                    break;
                case PUBLIC:
                    id = -104L;
                    entryURL = siteInfo.getPublicSharesUrl();
                    break;
            }
            if (!TextUtils.isEmpty(entryURL)) {
                JSONObject data = callWithToken(siteInfo.getHomeUrl(), entryURL,
                    siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
                rootFolder = new FilrItem(data);
                siteInfo.setEntry(rootFolder, rootCollectionType);
                if (rootFolder.getEntryId() == -1){
                    rootFolder.setEntryId(id);
                }
            }
        }
        return rootFolder;
    }

    /**
     * Take an existing item and post it to a new folder. The local entry of the existing
     * item is deleted and replaced by the response from the server. If the item
     * was downloaded before, the download info is saved for the new item.
     */
    private FilrItem copyItemToFolder(FilrItem fileItem, FilrItem folderItem)
            throws ServiceException2, IOException, JSONException {

        SiteInfo config = SessionState.getInstance().getConfig();
        // Whether the item was downloaded is read before the old local entry is deleted, because
        // deleting it loses that record.
        boolean didDownload = FilrDatabaseHelper.isDownloaded(getApplication(), fileItem);
        if (config == null) {
            throw new ServiceException2(401);
        }

        if (TextUtils.isEmpty(fileItem.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty.");
        }

        // The body is form-encoded, for example "folder_id=123", and is posted to the item's
        // parent folder url.
        String post = "folder_id=" + URLEncoder.encode(folderItem.getEntryId() + "", "UTF-8");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("OAuthorization", config.getFileUrl());
        JSONObject result = executeRequest(config.getHomeUrl(), "POST",
            fileItem.getParentFolderUrl(), config.getShareUrl(),
            post, "application/x-www-form-urlencoded", headers);
        Log.d("FilrRestService", result.toString(2));

        FilrItem newFileItem = null;

        // Update folderItem with id that comes back from server post
        if (result != null) {
            // The old local entry is replaced by the server's response, which is placed under the
            // target folder's row.
            FilrDatabaseHelper.deleteFile(this, fileItem);
            newFileItem = new FilrItem(result);
            newFileItem.setParentFolderId(folderItem.getRowId());

            // Download state is carried over to the new item so it still counts as downloaded.
            if (didDownload) {

                 boolean parentDownload =
                     FilrDatabaseHelper.isParentDownload(getApplication(), newFileItem);

                FilrDatabaseHelper.saveDownload(getApplication(), newFileItem, null,
                    new Date(),
                    FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD,
                    FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED,
                    parentDownload);

                FilrDatabaseHelper.saveFile(getApplication(),
                    newFileItem, null, null);
            }
            FilrDatabaseHelper.updateFolderParent(this, newFileItem);

            FilrDatabaseHelper.saveFile(this, newFileItem, null, null);
        }
        return newFileItem;
    }

    /**
     * Creates a search object for a folder.
     * @param siteInfo the session of the authenticated user; must have an app config
     * @param currentSection the active section of the root folder
     * @param folder the search root we want to use. if this is null,
     * the root entry of the currentSection is used instead
     * @param query the query if any
     * @param size max results to include per page of search
     * @param pageSearch true means invalidate results upon loading new page; accumulate otherwise
     * @return new search, or null if no search url is known
     */
    public static SearchPage createSearch(SiteInfo siteInfo, FileSection currentSection,
        FilrItem folder, String query, int size, boolean pageSearch) {

        SearchPage result = null;
        String searchUrl = null;
        if ((siteInfo != null) && (siteInfo.getAppConfig() != null)) {
            if (folder == null) {
                // Sections without a case of their own, such as PUBLIC, fall back to the My Files
                // entry. A null result means no search url is known.
                switch (currentSection) {
                    case MY_FILES:
                        folder = siteInfo.getMyFilesEntry();
                        break;
                    case SHARED_WITH_ME:
                        folder = siteInfo.getSharedWithMeEntry();
                        break;
                    case NET_FOLDERS:
                        folder = siteInfo.getNetFoldersEntry();
                        break;
                    case SHARED_BY_ME:
                        folder = siteInfo.getSharedByMeEntry();
                        break;
                    default:
                        folder = siteInfo.getMyFilesEntry();
                        break;
                }
            }

            if (folder != null) {
                searchUrl = folder.getSearchUrl();
            }
            if ((searchUrl != null) && (searchUrl.length() > 0)) {

                result = new SearchPage(searchUrl, query, size, pageSearch);
            }
        } else {
            Log.e("FilrRestService", "User must not be null, and must have a root object that is non null");
        }
        return result;
    }

    /**
     * Load the next page of the search from the server.
     */
    public static SearchPage runSearch(SiteInfo siteInfo, SearchPage search)
        throws ServiceException2, IOException, JSONException {

        if ((siteInfo == null) || (search == null)) {
            throw new IllegalArgumentException("User and search must not be null");
        }

        JSONObject data = callWithToken(siteInfo.getHomeUrl(),
            search.getNextUrl(), siteInfo.getShareUrl(),
            siteInfo.getFileUrl(), null);
        if (data != null) {

            // The same search object is updated in place. When no data comes back, it is returned
            // unchanged.
            search.loadFromJson(data);
        }

        return search;
    }

    /**
     * Creates a search object from the search url of the app config.
     * @param siteInfo the session of the authenticated user; must have an app config
     * @param query the query if any
     * @param size max results to include per page of search
     * @return new search
     */
    public static  SearchPage createSearchFromRoot(SiteInfo siteInfo, String query, int size) {

        SearchPage result = null;
        if ((siteInfo != null) && (siteInfo.getAppConfig() != null)) {
            String searchUrl = siteInfo.getAppConfig().getSearchUrl();
            // Root searches always use page mode, replacing results when a new page loads.
            result = new SearchPage(searchUrl, query, size, true);

        } else {
            Log.e("FilrRestService", "User must not be null, and must have a root object that is non null");
        }
        return result;
    }

    /**
     * Save a share on the server.
     * @param share the local object to save to server
     * @param target the file or folder to share
     * @param notify true forces the server to send email notifications
     * @return the data returned from the server; i.e. parsed json into a remote share
     */
    private Share saveShare(Share share, FilrItem target, boolean notify)
            throws ServiceException2, IOException, JSONException {

        SiteInfo config = SessionState.getInstance().getConfig();
        if (config == null) {
            throw new ServiceException2(401);
        }

        String url = null;
        boolean saveNew = false;
        // A share with no url and a target given is created new at the target's shares url;
        // otherwise the existing share url is updated.
        if (TextUtils.isEmpty(share.getUrl()) && (target != null)) {
            url = target.getSharesUrl();
            saveNew = true;
        } else {
            url = share.getUrl();
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("Can't get a URL to save the share.");
        }

        // No notify flag is sent for public links
        if (share.getRecipientType() != PrincipalType.PublicLink) {
            // For example ".../shares?notify=false". Public links never carry the flag.
            url += "?notify=" + (notify ? "true" : "false");
        }

        // Create the request body
        JSONObject post = new JSONObject();

        if (saveNew) {
            JSONObject recipient = new JSONObject();

            switch (share.getRecipientType()) {
                case User:
                    // A missing recipient id is only logged; the request still goes out with id
                    // -1.
                    if (share.getShareWithId() == -1) {
                        Log.e("FilrRestService", "Missing sharedWithId for recipient.");
                    }
                    recipient.put("id", share.getShareWithId());
                    recipient.put("type", "user");
                    break;
                case Group:
                    if (share.getShareWithId() == -1) {
                        Log.e("FilrRestService", "Missing sharedWithId for recipient.");
                    }
                    recipient.put("id", share.getShareWithId());
                    recipient.put("type", "group");
                    break;
                case Public:
                    recipient.put("type", "public");
                    break;
                case PublicLink:
                    recipient.put("type", "public_link");
                    break;
                case ExternalUser:
                    if (TextUtils.isEmpty(share.getSharedWithEmail())) {
                        Log.e("FilrRestService", "Missing sharedWithEmail for external recipient.");
                    }
                    recipient.put("email", share.getSharedWithEmail());
                    recipient.put("type", "external_user");
                    break;
                default:
                    Log.e("FilrRestService", "Unknown recipient type for share.");
            }
            post.put("recipient", recipient);
        }

        if (share.getRecipientType() != PrincipalType.PublicLink) {
            JSONObject access = new JSONObject();
            // The role is sent in upper case, for example "VIEWER".
            access.put("role", share.getRole().toString().toUpperCase());

            JSONObject sharing = new JSONObject();
            // Public shares are sent with every re-share flag false. The public_link flag is sent
            // only when the server supports SendLink.
            if (share.getRecipientType() != PrincipalType.Public) {
                sharing.put("external", share.isCanShareExternal());
                sharing.put("internal", share.isCanShare());
                sharing.put("public", share.isCanSharePublic());
                if (FeatureSupport.isSupported(FeatureSupport.SendLink)) {
                    sharing.put("public_link", share.isCanSharePublicLink());
                }
            } else {
                sharing.put("external", false);
                sharing.put("internal", false);
                sharing.put("public", false);
                if (FeatureSupport.isSupported(FeatureSupport.SendLink)) {
                    sharing.put("public_link", false);
                }
            }
            access.put("sharing", sharing);
            post.put("access", access);

        } else if (!saveNew) {
            JSONObject recipient = new JSONObject();

            // set the timezone to UTC
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Quoted "Z" to indicate UTC, no timezone offset
            DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df1.setTimeZone(tz);
            post.put("sharing_date", df1.format(share.getShareDate()));
            recipient.put("type", "public_link");
            post.put("recipient", recipient);
        }

        if (!TextUtils.isEmpty(share.getNote())) {
            post.put("comment", share.getNote());
        }

        if (share.getExpirationDate() != null) {
            String s;
            // A relative expiry is sent as a day count, and any other expiry is sent as an
            // absolute ISO 8601 UTC time.
            if (share.getExpireType() == TimeRelation.After) {
                post.put("days_to_expire", DateHelper.daysUntil(share.getExpirationDate()));
            } else {
                s = DateHelper.formatIso8601Utc(share.getExpirationDate());
                post.put("expiration", s);
            }
        }

        JSONObject data = callWithToken(config.getHomeUrl(), url, config.getShareUrl(), config.getFileUrl(), post);

        Share result = new Share(data);
        // Keep the id of the cached external contact in sync with the server.
        if (result.getRecipientType() == PrincipalType.ExternalUser) {
            Contact contact = FilrDatabaseHelper.findContactByEmail(this, result.getSharedWithEmail());
            if ((contact != null) && (contact.getId() != result.getShareWithId())) {
                contact.setId(result.getShareWithId());
                FilrDatabaseHelper.saveContact(this, contact);
            }
        }
        return result;
    }

}
