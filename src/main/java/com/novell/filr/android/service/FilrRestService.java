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
import com.novell.filr.android.FilrAppState;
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
import android.content.OperationApplicationException;
import android.os.RemoteException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import android.os.Handler;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.apache.http.conn.ssl.SSLSocketFactory;
import com.novell.filr.android.TaskCallback;
import com.novell.filr.android.util.BrandingUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import android.content.ContentValues;
import com.novell.filr.android.R;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadState;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadType;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import android.os.IBinder;

/**
 * Service that handles the communication with the Filr server's REST interface
 * and keeps the local database in sync with the results.
 */
@SuppressWarnings("deprecation")
public class FilrRestService extends Service implements NetworkMonitor.Listener {

    /**
     * Network monitor that onStartCommand sets and onDestroy clears. ensureSession asks it whether
     * the device is connected before a search runs, so it must be set before any command reaches
     * that check.
     */
    private static NetworkMonitor dataStore;

     /**
      * User-Agent value that setRequestHeaders adds to every request. onCreate builds it, and
      * getUserAgent builds it lazily if it is still empty; until one of them runs, the header is
      * left out.
      */
     private static String userAgent;

     /**
      * Set once by setupSslContext. Once it is non-null, later calls skip installing the default
      * socket factory and hostname verifier again, so that setup runs once per process.
      */
     private static SSLContext sslContext;

     /**
      * Intent extra that holds each request's ResultReceiver; onHandleIntent reads it back under
      * the same key.
      */
     private static String receiverExtraKey = "receiver";

     private static boolean initialized = false;

     private static String cacheOtherUrl = null;

     private NetworkMonitor.ConnectionState connectionState;

    /**
     * Handles command 21. It reads the "shares" list from the intent, asks the server to notify
     * the recipients through notifyShares(List), and replies 1 with an empty bundle, or 2 with the
     * exception under "exception". A missing list fails inside the try and is reported the same
     * way.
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
            // fetchShareAccessUrl refreshes the item's shares, writes them to the local cache
            // unless "update_cache" is false, and returns the first share's notification url. That
            // url may be null, and is then sent as a null string.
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

            // Special folders are the collection roots that getRootFolder gives reserved negative
            // ids; isSpecialFolder matches exactly those five ids.
            boolean specialFolder = isSpecialFolder(item);

            // Special folders always fetch their access rights and store them without a
            // "timestamp", and the result is sent to the receiver with code 1.
            if ((specialFolder)) {

                // getAccessRights makes no request: only the My Files root (-100) is given the
                // Contributor role, and the other roots get default settings.
                ShareSettings settings = getAccessRights(item);
                JSONObject models = settings.toJson();
                FilrDatabaseHelper.saveAccessJson(this, item, models);
                data.putParcelable("access", settings);
                receiver.send(1, data);

            } else {

                ShareSettings settings = null;
                JSONObject cachedData =
                    FilrDatabaseHelper.getAccessJson(this, item);
                // A cached copy is sent at once, even when it is stale. When it has expired a
                // fresh copy is fetched and sent as well, so the receiver can get code 1 twice:
                // first the cached settings, then the refreshed ones.
                if (cachedData != null) {

                    Log.d("FilrRestService", "Sending back cached access object");
                    settings = new ShareSettings(cachedData);
                    data.putParcelable("access", settings);
                    receiver.send(1, data);

                    // Refresh the cache after expiration
                    long cachedTime =
                        cachedData.optLong("timestamp", 0l);
                    Date now = new Date();
                    // The cache lasts 30 minutes (1,800,000 ms). Example: a copy stamped at
                    // 1,000,000 ms expires once the clock passes 2,800,000 ms. A copy with no
                    // timestamp reads as 0 and is always treated as expired.
                    long diff = cachedTime + (30 * 60 * 1000);
                    if (diff < now.getTime()) {

                        Log.d("FilrRestService", "Expiring the cached access object");
                        settings = null;
                    }
                }

                // Reached with settings still null when nothing was cached or the cached copy has
                // just expired.
                if (settings == null) {

                    settings = fetchShares(item);
                    JSONObject models = settings.toJson();
                    // The fetch time is stored inside the JSON itself, so the next request can
                    // judge expiry from the cached object alone.
                    models.put("timestamp", new Date().getTime());

                    FilrDatabaseHelper.saveAccessJson(this, item, models);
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
     * Looks up the cached folder row that sits directly under the row id passed as folderVibeId
     * (matched against parent_folder_id) and whose vibe_id equals the item's entry id. It returns
     * that row's _id, or -1 when there is no cursor or no such row. The cursor is closed on both
     * paths.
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
        // -1 means the collection's root row was never cached, so no ancestor could be anchored
        // under it and nothing is saved.
        if (rootFolderId == -1) {
            Log.e("FilrRestService", "Root folder not found for collection type " + collection.toString());
            return -1;
        }

        // Step 2: Make REST call to get ancestry of that item based on its ancestry url.
        String url = folder.getAncestryUrl();
        long returnId = -1;
        // Without an ancestry url, the entry url with "/ancestry" appended is used instead, e.g.
        // "/folders/12" becomes "/folders/12/ancestry".
        if (TextUtils.isEmpty(url)) {
            url = folder.getEntryUrl() + "/ancestry";
        }
        Log.d("FilrRestService", "We did not already have the folder cached, making REST call to get ancestry, " + url);
        SiteInfo config;
        try {
            config = FilrAppState.getInstance().getConfig();
            if (config != null) {
                // No body is passed, so this is a GET. It carries the session's Basic credential
                // and OAuth token; a missing session skips the request and leaves the result at
                // -1.
                JSONObject data = callWithToken(config.getHomeUrl(), url, config.getShareUrl(),
                        config.getFileUrl(), null);
                if (data != null) {
                    // Step 3: Walk the ancestry; once the root folder is found,
                    // insert every following ancestor below it
                    long parentFolderId = -1;
                    JSONArray ancestry = data.getJSONArray("items");
                    // Example: ancestry [A, B, C], where A is cached under the root row. A is
                    // matched. B is saved with A's row as its parent, then C with B's row. The
                    // loop ends with C's row in parentFolderId, and the folder itself is saved
                    // under C below.
                    for (int i = 0; i < ancestry.length(); i++) {
                        FilrItem ancestorFolder;
                        try {
                            ancestorFolder = new FilrItem(ancestry.getJSONObject(i));
                        } catch (JSONException e) {
                            // An ancestor that fails to parse is skipped, and the chain continues
                            // from the last row that was saved or matched.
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
                    // If no ancestor matched a folder under the root, nothing was saved and -1 is
                    // returned.
                    if (parentFolderId != -1) {
                        // if we have a parent that corresponds to root folder, then we have the path in the
                        // database, but the actual folder itself has not been inserted, so insert it
                        folder.setParentFolderId(parentFolderId);
                        returnId = FilrDatabaseHelper.saveFolder(this, folder);
                    }
                }
            }
        } catch (Exception e) {
            // Network and parse failures are only logged; callers see -1, the same as a missing
            // root.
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
        // Example: "user:pw" encodes to "dXNlcjpwdw==", so the header value becomes "Basic
        // dXNlcjpwdw==". NO_WRAP keeps the value on one line, as an HTTP header requires.
        byte[] bytes = auth.getBytes("UTF-8");
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String authInfo = "Basic " + encoded;

        // Perform the intial login challenge
        JSONObject data = callWithToken(appUrl, "", authInfo, cachedValue, null);
        // A null body, for example a reply that is not JSON, is reported as a 401 rejection.
        if (data == null) {
            throw new ServiceException2(401, null);
        }
        LoginChallenge challenge = new LoginChallenge(data);

        // Now authenticate and get the config data
        JSONObject configData = callWithToken(appUrl, challenge.getLoginUrl(), authInfo, cachedValue, null);
        SiteInfo siteInfo = new SiteInfo(configData);
        siteInfo.setHomeUrl(appUrl);
        // cachedValue is static and used once: it becomes the site's file url and is then
        // cleared, so a later login does not pick up the same value.
        if (cachedValue != null) {
            siteInfo.setFileUrl(cachedValue);
            cachedValue = null;
        }

        // If necessary, get the branding data
        if (fetchBranding && !TextUtils.isEmpty(challenge.getReleaseInfoUrl())) {
            JSONObject brandingData = callWithToken(appUrl, challenge.getReleaseInfoUrl(), authInfo,
                    siteInfo.getFileUrl(), null);
            ReleaseInfo releaseInfo = new ReleaseInfo(brandingData);
            siteInfo.setBranding(releaseInfo);

            String jsonData = brandingData.toString();
            // The release JSON is stored on the account row before the product check below, so it
            // is kept even when that check ends the login.
            FilrDatabaseHelper.updateAccountReleaseJson(this, username, appUrl, jsonData);
            // A product name other than the expected fixed string ends the login with
            // ServiceException. login2 reports that error without trying an offline login.
            if (!releaseInfo.getProductName().equals("Novell Filr")) {
                    throw new ServiceException();
            }
        }

        // When mobile apps are disabled for the account, the account row is still saved, with an
        // empty stored password, before SyncException is thrown. login2 reports SyncException
        // without an offline fallback.
        if (!siteInfo.getMobileAppEnabled()) {
            // Log in was successful but the account cannot access mobile apps.
            FilrDatabaseHelper.saveAccount(this, username, appUrl,
                data.toString(), configData.toString(), "", null);
            throw new SyncException();
        }
        // When the server forbids opening files in other apps, a rooted device is refused by
        // throwing ServiceBase.
        if (!siteInfo.getAllowOpenInApps()) {
            if (FilrUtils.isDeviceRooted())
                throw new ServiceBase();
        }

        // From here on the session keeps the Basic header through setShareUrl, and later requests
        // pass getShareUrl() as their Authorization value.
        siteInfo.setShareUrl(authInfo);
        siteInfo.setAppConfig(challenge);

        // Store the encoded username/password
        String encodedPassword = "";
        try {
            // Only a salted hash of the password is stored. offlineLogin recomputes the same hash
            // from the typed password and compares the two strings. If hashing fails, an empty
            // string is stored.
            encodedPassword = AesUtil.hashWithSalt(password, FilrPreferences.getEncryptionKey(this));
        } catch (Exception e) {
            Log.e("FilrRestService", "login(): failed to encode password.", e);
        }

        // Save the user and account credentials to the database.
        long accountId = FilrDatabaseHelper.saveAccount(this, username, appUrl, data.toString(),
                configData.toString(), encodedPassword, null);

        // The row id returned by saveAccount becomes the active account, and the signed-out flag
        // is cleared.
        FilrPreferences.setAccountId(this, accountId);
        FilrPreferences.setSignedOut(this, false);
        // Write the active user/account to the session state.
        FilrAppState.getInstance().setConfig(this, siteInfo);

        return siteInfo;
    }

    /**
     * Picks the collection from the first segment of the item's entry path. Example: "/Shared with
     * Me/a/b" splits into ["", "Shared with Me", "a", "b"], so index 1 gives SHARED_WITH_ME. Any
     * first segment other than the two named ones maps to NET_FOLDERS.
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

        // The method is synchronized on the service, as updateAvatar is, so contact refreshes
        // arriving from different pool threads run one at a time.
        Contact result = null;
        Cursor contact = null;

        try {
            SiteInfo config = FilrAppState.getInstance().getConfig();

            // True when the contact has no row, or when its last sync is an hour old or more; such
            // contacts are fetched again from the server.
            if (needsContactUpdate(id)) {


                JSONObject data = callWithToken(config.getHomeUrl(), contactUrl, config.getShareUrl(), config.getFileUrl(), null);

                // Save the JSON and parse an entry object.
                result = new Contact(data, null);

                // Write the data to the local cache
                FilrDatabaseHelper.saveContact(this, result);

                // Update the cached avatar
                updateAvatar(config, id);

            } else {
                final Uri uri = Uri.withAppendedPath(
                    FilrDatabaseProvider.CONTACTS_URI, String.valueOf(id));
                if (uri == null) {
                    throw new IllegalStateException("Could not form content uri.");
                }

                contact = getContentResolver().query(uri, null, null, null, null);
                if ((contact != null) && (contact.moveToFirst())) {
                    // Only display_name is copied from the cached row; the other Contact fields
                    // keep their defaults.
                    result = new Contact();
                    result.setDisplayName(contact.getString(contact.getColumnIndexOrThrow(
                            "display_name")));
                }
            }

        } catch (Exception e) {
            // Any failure is logged and yields null, the same result as a missing contact.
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
        SiteInfo config = FilrAppState.getInstance().getConfig();
        // With no session there is no credential to send, so the call fails as 401 before any
        // request is made.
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
        SiteInfo config = FilrAppState.getInstance().getConfig();
        if (config == null) {
            throw new ServiceException2(401);
        }

        JSONObject data = new JSONObject();
        // The device is described by createUserAgent's string: model, Android release and app
        // version.
        data.put("description", createUserAgent(this));
        // A wipe report also clears wipe_scheduled, and a normal report stamps last_login. Both
        // times are ISO-8601 in UTC.
        if (updateWipe) {
            data.put("wipe_scheduled", false);
            data.put("last_wipe", DateHelper.formatIso8601Utc(new Date()));
        } else {
            data.put("last_login", DateHelper.formatIso8601Utc(new Date()));
        }
        Map<String, String> headers = new HashMap<String, String>();
        // The OAuth token goes into the header map by hand, because executeRequest takes extra
        // headers only through this map.
        headers.put("OAuthorization", config.getFileUrl());
        // PUT is named explicitly; callWithToken can only send GET or POST.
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
        SiteInfo config = FilrAppState.getInstance().getConfig();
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

        // Passing a body makes callWithToken send a POST with {"title": name}.
        JSONObject data = callWithToken(config.getHomeUrl(), folder.getFoldersUrl(),
            config.getShareUrl(), config.getFileUrl(), postParams);
        Log.d("FilrRestService", data.toString(2));

        FilrItem newFolder = null;
        if (data != null) {
            newFolder = new FilrItem(data);
            // The parent's local row is looked up by its server entry id, so the new folder row is
            // attached under that row.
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
            rootItem = getRootFolder(FilrAppState.getInstance().getConfig(),
                rootCollectionType);

            // A null root means the section has no url in this session, or there is no session;
            // the section's local copy is then removed.
            if (rootItem == null) {
                FilrDatabaseHelper.deleteCollection(this, rootCollectionType);
            } else {
                // We update the root item, which is also a folder.
                FilrDatabaseHelper.saveCollectionRootForEntry(this, rootItem, rootCollectionType);
            }

        } catch (Exception e) {
            // Only the status is logged here; the exception itself is returned to the caller in
            // args under "exception".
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
            // Each section maps to a root url from the session and a reserved negative id.
            // isSpecialFolder matches the same five ids.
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
                // setEntry stores the root on the session; createSearch later reads it back
                // through getMyFilesEntry and the other entry getters.
                siteInfo.setEntry(rootFolder, rootCollectionType);
                // A root without a server entry id (-1) takes the reserved id, so isSpecialFolder
                // and getAccessRights can still recognise it.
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

        SiteInfo config = FilrAppState.getInstance().getConfig();
        // Checked before the request, because the old local row is deleted as soon as the server
        // answers.
        boolean didDownload = FilrDatabaseHelper.isDownloaded(getApplication(), fileItem);
        if (config == null) {
            throw new ServiceException2(401);
        }

        if (TextUtils.isEmpty(fileItem.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty.");
        }

        // The form body names the destination by its server entry id, e.g. "folder_id=42".
        String post = "folder_id=" + URLEncoder.encode(folderItem.getEntryId() + "", "UTF-8");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("OAuthorization", config.getFileUrl());
        // The request goes to the item's parent-folder url, with the destination given in the
        // body.
        JSONObject result = executeRequest(config.getHomeUrl(), "POST",
            fileItem.getParentFolderUrl(), config.getShareUrl(),
            post, "application/x-www-form-urlencoded", headers);
        Log.d("FilrRestService", result.toString(2));

        FilrItem newFileItem = null;

        // Update folderItem with id that comes back from server post
        if (result != null) {
            // The old row is removed first, and the server's copy is then saved under the
            // destination's row.
            FilrDatabaseHelper.deleteFile(this, fileItem);
            newFileItem = new FilrItem(result);
            newFileItem.setParentFolderId(folderItem.getRowId());

            // A download record is recreated for the new item. Its parent-download flag comes from
            // isParentDownload, stored as 1 or 0.
            if (didDownload) {

                 boolean parentDownload =
                     FilrDatabaseHelper.isParentDownload(getApplication(), newFileItem);

                FilrDatabaseHelper.saveDownload(getApplication(), newFileItem, null,
                    new Date(),
                    FilrDatabaseHelper.DownloadsColumns.DownloadType.DOWNLOAD,
                    FilrDatabaseHelper.DownloadsColumns.DownloadState.DOWNLOADED,
                    parentDownload ? 1 : 0);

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
    public static SearchResults createSearch(SiteInfo siteInfo, FileSection currentSection,
        FilrItem folder, String query, int size, boolean pageSearch) {

        SearchResults result = null;
        String searchUrl = null;
        if ((siteInfo != null) && (siteInfo.getAppConfig() != null)) {
            if (folder == null) {
                // Roots come from the session, where getRootFolder stored them. Sections not
                // listed here, such as PUBLIC, fall back to the My Files root.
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
            // An empty or missing url gives no search, and callers get null.
            if ((searchUrl != null) && (searchUrl.length() > 0)) {

                result = new SearchResults(searchUrl, query, size, pageSearch);
            }
        } else {
            Log.e("FilrRestService", "User must not be null, and must have a root object that is non null");
        }
        return result;
    }

    /**
     * Load the next page of the search from the server.
     */
    public static SearchResults runSearch(SiteInfo siteInfo, SearchResults search)
        throws ServiceException2, IOException, JSONException {

        if ((siteInfo == null) || (search == null)) {
            throw new IllegalArgumentException("User and search must not be null");
        }

        // getNextUrl gives the next page to fetch; loadFromJson updates the same SearchResults
        // object, which is then returned.
        JSONObject data = callWithToken(siteInfo.getHomeUrl(),
            search.getNextUrl(), siteInfo.getShareUrl(),
            siteInfo.getFileUrl(), null);
        if (data != null) {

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
    public static  SearchResults createSearchFromRoot(SiteInfo siteInfo, String query, int size) {

        SearchResults result = null;
        if ((siteInfo != null) && (siteInfo.getAppConfig() != null)) {
            String searchUrl = siteInfo.getAppConfig().getSearchUrl();
            // pageSearch is true here, so each page that is loaded replaces the earlier results.
            result = new SearchResults(searchUrl, query, size, true);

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

        SiteInfo config = FilrAppState.getInstance().getConfig();
        if (config == null) {
            throw new ServiceException2(401);
        }

        String url = null;
        boolean saveNew = false;
        // A share without its own url is new and is posted to the target's shares collection; an
        // existing share is posted to its own url.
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
            // Example: notify true on a user share gives "<url>?notify=true".
            url += "?notify=" + (notify ? "true" : "false");
        }

        // Create the request body
        JSONObject post = new JSONObject();

        // Only a new share names its recipient: users and groups by id, external users by email,
        // and the public kinds by type alone.
        if (saveNew) {
            JSONObject recipient = new JSONObject();

            switch (share.getRecipientType()) {
                case User:
                    // A missing id is logged but still sent as -1.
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

        // Public-link shares carry no role and no sharing rights.
        if (share.getRecipientType() != PrincipalType.PublicLink) {
            JSONObject access = new JSONObject();
            access.put("role", share.getRole().toString().toUpperCase());

            JSONObject sharing = new JSONObject();
            // Re-sharing is always off for a Public share. The public_link flag is sent only when
            // the server supports SendLink.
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
            // TimeRelation.After sends a day count from now (DateHelper.daysUntil); any other
            // relation sends the absolute date in ISO-8601 UTC.
            if (share.getExpireType() == TimeRelation.After) {
                post.put("days_to_expire", DateHelper.daysUntil(share.getExpirationDate()));
            } else {
                s = DateHelper.formatIso8601Utc(share.getExpirationDate());
                post.put("expiration", s);
            }
        }

        // A body is always present, so both new and existing shares are sent as POST.
        JSONObject data = callWithToken(config.getHomeUrl(), url, config.getShareUrl(), config.getFileUrl(), post);

        Share result = new Share(data);
        // Keep the id of the cached external contact in sync with the server.
        if (result.getRecipientType() == PrincipalType.ExternalUser) {
            Contact contact = FilrDatabaseHelper.findContactByEmail(this, result.getSharedWithEmail());
            // The cached contact found by email takes the id the server assigned, so later lookups
            // by id find the same row.
            if ((contact != null) && (contact.getId() != result.getShareWithId())) {
                contact.setId(result.getShareWithId());
                FilrDatabaseHelper.saveContact(this, contact);
            }
        }
        return result;
    }


    /**
     * Fetches one page of the item's file or folder listing.
     * Returns null if the listing holds more than 50000 items.
     */
    private ArrayList<FilrItem> fetchFolderPage(SiteInfo config, FilrItem item, int first, int mediaType) throws ServiceException2, IOException, JSONException {
        final String sessionToken = config.getShareUrl();
        Map<String, String> headers = new HashMap<String, String>();

        JSONObject contents = null;
        ArrayList<FilrItem> items = new ArrayList<FilrItem>();

        String href;
        // 11 selects the files listing; any other value selects folders, and the callers pass 10
        // for folders.
        if (mediaType == 11) {
            href = item.getFilesUrl();
        } else {
            href = item.getFoldersUrl();
        }
        if (TextUtils.isEmpty(href)) {
            throw new IllegalArgumentException("Href is emtpy");
        }
        // Pages hold up to 500 entries. Example: first=500 asks for entries 500 to 999.
        href += "?parent_binder_paths=true&first=" + first + "&count=500";

        // Sends If-Modified-Since from the stored time for this listing. An unchanged listing
        // answers 304, which executeRequest throws as ServiceException2 before anything below
        // runs.
        addModifiedSinceHeader(item, mediaType, headers);

        if (config.getFileUrl() != null) {
            headers.put("OAuthorization", config.getFileUrl());
        }

        // sessionToken is the Basic credential; the OAuth token travels in headers.
        contents = callRest(config.getHomeUrl(), href, sessionToken, null, headers);

        // The new Last-Modified and total are saved before the size check, so even an oversized
        // listing updates the folder row.
        storeModifiedSince(item, mediaType, contents);

        // Skip listings larger than 50000 items.
        if (contents.optInt("total", -1) > 50000) {
            return null;
        }

        JSONArray jsonItems = contents.optJSONArray("items");
        if (jsonItems != null) {
            addEntriesFromJson(items, jsonItems);
        }

        return items;
    }

    /**
     * Fetches one 500-entry page of the combined children listing starting at first. It returns
     * null when there is no session, no JSON reply, or more than 50000 children.
     */
    private ArrayList<FilrItem> fetchChildren(SiteInfo siteConfig, FilrItem item, int first) throws ServiceException2, IOException, JSONException {
        final String sessionToken = siteConfig != null ? siteConfig.getShareUrl() : null;
        Map<String, String> headers = new HashMap<String, String>();

        JSONObject contents = null;
        ArrayList<FilrItem> items = new ArrayList<FilrItem>();

        String href = item.getChildrenUrl();
        if (TextUtils.isEmpty(href)) {
            throw new IllegalArgumentException("Href is emtpy");
        }
        href += "?parent_binder_paths=true&first=" + first + "&count=500";

        // Only the first page carries the stored modification header.
        if (first == 0) {
            // The stored times apply to the whole listing, so later pages always get a full
            // answer.
            addCombinedModifiedHeader(item, headers);
        }

        // Without a session no request is made, and contents stays null.
        if (siteConfig != null) {
            headers.put("OAuthorization", siteConfig.getFileUrl());
            contents = callRest(siteConfig.getHomeUrl(), href, sessionToken, null, headers);
        }

        if (contents != null) {
            // Last-Modified and total go into both the file and folder columns of the row, since
            // this listing covers both.
            storeListingMetadata(item, contents);

            if (contents.optInt("total", -1) > 50000) {
                items = null;
            } else {
                JSONArray jsonItems = contents.optJSONArray("items");
                if (jsonItems != null) {
                    addEntriesFromJson(items, jsonItems);
                }
            }
        } else {
            items = null;
        }
        return items;
    }

    /**
     * Fetches the item's shares and, when "update_cache" allows it, writes them to the local
     * cache. It returns the share_access_notification_url of the first share, or null when there
     * is none.
     */
    private String fetchShareAccessUrl(FilrItem item, Intent i) throws OperationApplicationException, RemoteException, ServiceException2, IOException, JSONException {

        // Defaults to true; refreshShares passes its syncToServer flag under this key.
        boolean updateCache = i.getBooleanExtra("update_cache", true);
        SiteInfo siteConfig = FilrAppState.getInstance().getConfig();
        if (siteConfig == null) {
            throw new ServiceException2(HttpURLConnection.HTTP_UNAUTHORIZED);
        }


        if (TextUtils.isEmpty(item.getSharesUrl())) {
            throw new IllegalArgumentException("Item must have a shares URL");
        }

        List<Share> shares = new ArrayList<Share>();

        JSONArray entries = null;
        JSONObject object = callWithToken(siteConfig.getHomeUrl(), item.getSharesUrl(), siteConfig.getShareUrl(), siteConfig.getFileUrl(), null);
        entries = object.optJSONArray("items");
        
        if (entries != null) {
            for (int index = 0; index < entries.length(); index++) {
                JSONObject shareItem = entries.getJSONObject(index);
                shares.add(new Share(shareItem));
            }
        }

        if (updateCache) {
            // Writes the fetched list into the cached shares of this item.
            FilrDatabaseHelper.syncShares(this, item, shares, null, null, true);
        }

        String notificationUrl = null;
        // An empty list, or a first share without the key, raises JSONException and leaves the
        // result null.
        try {
            JSONObject jsonShare = entries.getJSONObject(0);
            notificationUrl = jsonShare.getString("share_access_notification_url");
        } catch (JSONException e) {}

        return notificationUrl;
    } 

    /**
     * Appends the folder row's stored files_url_lm time as a since parameter, so the changes
     * listing is asked only for changes after that time. The url must already hold a query string,
     * because "&" is used.
     */
    private String appendSinceParam(FilrItem item, String url) {
        Cursor c = getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, new String[] { "files_url_lm" },
                "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) }, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                try {
                    Double lm = c.getDouble(0);
                    // 0 means no listing time was stored yet, so the url is left as it is and the
                    // full listing is requested.
                    if (lm > 0) {
                        // Append the stored time as a UTC timestamp (yyyy-MM-dd'T'HH:mm:ss'Z')
                        url += "&since=";

                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        df.setTimeZone(tz);
                        // Stored values are epoch milliseconds read as a double and truncated to
                        // long before formatting.
                        url += df.format(new Date(lm.longValue()));
                    }
                } catch (Exception e) {
                    // Leave the URL unchanged if the value can't be read.
                }
            }
            c.close();
        }        
        return url;
    }
    
    /**
     * Random UUID string; checkDeviceStatus uses it as the device id when none is stored.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Creates or updates a share and asks the server to notify the given addresses. The addresses
     * become notify_address query parameters and the share fields go into the JSON body; the
     * parsed server reply is returned.
     */
    private Share createShare(Share share, FilrItem item, String[] emails, boolean notify) throws ServiceException2, IOException, JSONException {
        SiteInfo siteConfig = FilrAppState.getInstance().getConfig();
        if (siteConfig == null) {
            throw new ServiceException2(HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        // A null address array is refused with status 415 before any request is made.
        if (emails == null) {
            throw new ServiceException2(HttpURLConnection.HTTP_UNSUPPORTED_TYPE);
        }

        boolean isPublicLink = false;
        String link;

        // With no share url and an item given, the share is new and goes to the item's shares
        // collection; only in that case is a recipient sent.
        if (TextUtils.isEmpty(share.getUrl()) && item != null) {
            isPublicLink = true;
            link = item.getSharesUrl();
        } else {
            link = share.getUrl();
        }

        if (TextUtils.isEmpty(link)) {
            throw new IllegalStateException("Can't get a URL to save the share.");
        }

        link += "?notify=" + (notify ? "true" : "false");

        JSONObject object = new JSONObject();

        if (isPublicLink) {
            JSONObject recipient = new JSONObject();
            // Any recipient type other than PublicLink is logged and leaves the recipient object
            // empty.
            switch (share.getRecipientType()) {
            case PublicLink:
                recipient.put("type", "public_link");
                break;
            default:
                Log.e("FilrRestService", "Unknown recipient type for share.");
                break;

            }

            object.put("recipient", recipient);
        }

        if (!TextUtils.isEmpty(share.getNote())) {
            object.put("comment", share.getNote());
        }

        if (share.getExpirationDate() != null) {
            if (share.getExpireType() == TimeRelation.After) {
                long days = DateHelper.daysUntil(share.getExpirationDate());
                object.put("days_to_expire", days);
            } else {
                object.put("expiration", DateHelper.formatIso8601Utc(share.getExpirationDate()));
            }
        }

        // Add each email/etc to the URL.
        StringBuilder emailBuilder = new StringBuilder();
        // Example: [" x ", " "] becomes "&notify_address=x". Blank entries are dropped and each
        // address is URL-encoded.
        for (String notifyAddress : emails) {
            // Trim surrounding whitespace
            notifyAddress = notifyAddress.trim();
            if (!TextUtils.isEmpty(notifyAddress)) {
                emailBuilder.append("&").append("notify_address=").append(URLEncoder.encode(notifyAddress, "UTF-8"));
            }
        }

        link += emailBuilder.toString();

        Log.d("FilrRestService", "Request object is " + object.toString(2));

        // The body makes this a POST to the url that carries the notify and notify_address
        // parameters.
        JSONObject shareItem = callWithToken(siteConfig.getHomeUrl(), link, siteConfig.getShareUrl(), siteConfig.getFileUrl(), object);
        
        return new Share(shareItem);
    }

    /**
     * Search for contacts matching the given query.
     */
    public static List<Contact> searchEntries(final Context context, final CharSequence query, final int count) throws ServiceException2, IOException, JSONException {
        ArrayList<Contact> items = new ArrayList<Contact>();

        SiteInfo siteConfig = FilrAppState.getInstance().getConfig();
        if (siteConfig == null) {
            throw new ServiceException2(HttpURLConnection.HTTP_UNAUTHORIZED);
        }
        String queryParam = "";
        
        // Use the single search URL when the server provides one.
        if(!TextUtils.isEmpty(siteConfig.getAppConfig().getSearchUrl())) {
            String encoded = URLEncoder.encode(query.toString(), "UTF-8");
            String baseUrl = siteConfig.getAppConfig().getSearchUrl();
            
            // Unless group search is unrestricted, "included_groups=local" limits the groups
            // returned.
            final boolean b = FilrDatabaseHelper.isGroupSearchUnrestricted(context);
            // Example: query "rep" and count 20 give "?keyword=rep*&first=0&count=20".
            queryParam = "?keyword=" + encoded + "*&first=0&count=" + count;
            if (!b) {
                queryParam += "&included_groups=local";
            }
            
            final String url = baseUrl + queryParam;
            // Results are parsed straight into Contact objects and nothing is saved locally.
            fetchItemsInto(siteConfig, items, url);
        } else {
            // Otherwise search by keyword and by name separately.
            String encoded = URLEncoder.encode(query.toString(), "UTF-8");
            String queryParamSearch = "?keyword=" + encoded + "*&first=0&count=" + count;
            String queryParamName =  "?name=" + encoded + "*&first=0&count=" + count;
            
            String baseUrlSearch = siteConfig.getAppConfig().getKeywordSearchUrl();
            String baseUrlName = siteConfig.getAppConfig().getNameSearchUrl();

            String userSearchUrl = baseUrlSearch + queryParamSearch;
            // Both result sets are appended to the same list, keyword results first and name
            // results after.
            fetchItemsInto(siteConfig, items, userSearchUrl);
            
            String groupSearchUrl = baseUrlName + queryParamName;
            fetchItemsInto(siteConfig, items, groupSearchUrl);
            
        }
        
        return items;
    }

    /**
     * Fetches items by their server ids in one request and returns them parsed, without saving
     * them locally.
     */
    public static List<FilrItem> fetchByIds(Set<String> ids) throws ServiceException2, IOException, JSONException {
        ArrayList<FilrItem> items = new ArrayList<FilrItem>();

        SiteInfo siteConfig = FilrAppState.getInstance().getConfig();
        // Build the URL with one id parameter per item.

        StringBuilder url = new StringBuilder(siteConfig.getAppConfig().getItemsUrl() + "?");
        for (String item : ids) {
            url.append("id=").append(item).append("&");
        }
        
        JSONObject response = callWithToken(siteConfig.getHomeUrl(), url.toString(), siteConfig.getShareUrl(), siteConfig.getFileUrl(), null);
        addEntriesFromJson(items, response.optJSONArray("items"));

        return items;
    }

    /**
     * Send a DELETE request to the given url with the OAuthorization header set.
     */
    private JSONObject sendDelete(final String url, final String base, String filr2, String fileUrl) throws ServiceException2, IOException, JSONException {
        Map<String, String> headers = new HashMap<String, String>();
        
        headers.put("OAuthorization", fileUrl);
        
        // The arguments follow callWithHeaders: url is the server, "DELETE" the method, base the
        // path, and filr2 the Authorization value.
        return callWithHeaders(url, "DELETE", base, filr2, null, headers);
    }

    /*
     * Service for invoking REST APIs and returning the results.
     *
     */

    private static String cachedValue = null;

    /**
     * Returns the platform's X509 trust manager for the system trust store (init with a null
     * KeyStore). The per-request manager in executeRequest asks it first, before the stored
     * certificates.
     */
    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    /**
     * Sends one request to serverUrl + "/rest" + urlPath and returns the body as JSON. An array
     * body is wrapped as {"items": [...]}, and a Last-Modified header is added under
     * "last_modified_header". The result is null for 204 or a reply that is not JSON. Any final
     * status of 300 or more throws ServiceException2, after one token refresh on 420 and after the
     * 302 handling that only the login path gets.
     */
    private static JSONObject executeRequest(String serverUrl, String method,
                                             String urlPath,
                                             String oAuthToken, String jsonArgs,
                                             String contentType,
                                             Map<String, String> extraHeaders)
            throws ServiceException2, IOException, JSONException {
        HttpsURLConnection connection = null;
        JSONObject jsonResult = null;
        try {
            URL url = new URL(serverUrl + "/rest" + urlPath);
            Log.d(TAG, "Going to send the URL as " + url.toString() + " url is " + serverUrl);
            if (extraHeaders != null)
                Log.d(TAG, " ExtraHeader " + extraHeaders.keySet().toString());


            try {
                // A new TLSv1.2 context is built for each request. It trusts what the platform
                // trusts, plus a server whose leaf certificate
                // DefaultTrustManager.isTrustedCertificate accepts.
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                final X509TrustManager platformTm = platformTrustManager();
                ctx.init(null, new TrustManager[]{new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return platformTm.getAcceptedIssuers();
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
                        platformTm.checkClientTrusted(cert, s);
                    }

                    public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                        try {
                            platformTm.checkServerTrusted(certs, authType);
                        } catch (CertificateException e) {
                            // Only the first, server, certificate is checked against the stored
                            // ones. If that check also fails, the platform's original exception is
                            // rethrown.
                            boolean accepted = false;
                            if (certs != null && certs.length > 0) {
                                try {
                                    accepted = DefaultTrustManager.isTrustedCertificate(certs[0]);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Exception while checking stored certificates", ex);
                                }
                            }
                            if (!accepted)
                                throw e;
                        }
                    }
                }
                }, null);
                // This replaces the process-wide default factory, which connections opened after
                // this point use. If building it fails, the previous default stays in place.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(ctx
                        .getSocketFactory()));
            } catch (Exception e) {
                Log.e(TAG, "Failed to set the ssl socket factory");
            }
            connection = (HttpsURLConnection) url.openConnection();
            // 15 seconds to connect and 30 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            // The Basic credential goes into Authorization, and the extra headers, such as
            // OAuthorization, are set after it.
            setRequestHeaders(connection, oAuthToken, "application/json", extraHeaders);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestMethod(method);
            // Redirects are handled by hand below, so the login challenge's 302 can be inspected.
            connection.setInstanceFollowRedirects(false);

            //Add our own host name verifier which can handle certificate chain.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String urlHostName, SSLSession session) {
                    if (!SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(urlHostName, session)) {
                        //The hostname verification failed, so the server certificate is checked against the trusted ones.
                        X509Certificate cert = null;
                        try {
                            java.security.cert.Certificate[] chain = session.getPeerCertificates();
                            InputStream in = new ByteArrayInputStream(chain[0].getEncoded()); //use the Server cert.
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            cert = (X509Certificate) cf.generateCertificate(in);
                            boolean isValid = DefaultTrustManager.isTrustedCertificate(cert);  //if we trust this cert then ignore our own Hostname verification.
                            if (isValid)
                                return true;
                        } catch (Exception e) {
                            Log.e(TAG, "Exception while trying to verify hostname", e);
                        }
                        // cert is still null here if parsing failed, and it is sent in the chain
                        // as it is.
                        X509Certificate[] certs = new X509Certificate[1];
                        certs[0] = cert;
                        throw new ServiceRuntimeException("Hostname did not match certificate", new CertificateChainException(null, certs));
                    }
                    return true;
                }
            });
            // Send the request body, if any.
            if (jsonArgs != null) {
                // The body is written as UTF-8; setDoOutput must come before getOutputStream.
                connection.setDoOutput(true);
                Log.d(TAG, jsonArgs);
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                osw.write(jsonArgs);
                osw.flush();
                osw.close();
            }
            int responseCode = connection.getResponseCode();
            // 420 asks for a token refresh. The new token comes in the OAuthorization response
            // header, is stored on the session with setFileUrl, and the request is sent once more
            // on a fresh connection. On the retry that one header replaces the caller's extra
            // headers.
            if (responseCode == 420) {
                Log.d(TAG, "Got the refresh token error from server, retrying");
                String token = connection.getHeaderField("OAuthorization");
                connection.disconnect();
                connection = (HttpsURLConnection) url.openConnection();

                FilrAppState.getInstance().getConfig().setFileUrl(token);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("OAuthorization", token);
                setRequestHeaders(connection, oAuthToken, "application/json", headers);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestMethod(method);
                connection.setInstanceFollowRedirects(false);
                if (jsonArgs != null) {
                    connection.setDoOutput(true);
                    OutputStreamWriter retryOsw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                    retryOsw.write(jsonArgs);
                    retryOsw.flush();
                    retryOsw.close();
                }
                // A second 420 is not retried; it falls through to the error handling below.
                responseCode = connection.getResponseCode();
                Log.d(TAG, "Retrying the request " + url.toString());
            }
            // A redirect is followed only for the login challenge, which is the only caller with
            // an empty path.
            if (responseCode == 302) {

                if (urlPath.equals("")) {
                    String tempRedirectUrl = connection.getHeaderField("Location");
                    Log.d(TAG, "The temporary redirection Url is : " + tempRedirectUrl);

                    // A location containing "rest?code=" is followed with the same headers but
                    // without the body. Any other location is handed back in RetryAfterException.
                    if (tempRedirectUrl.contains("rest?code=")) {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        connection = (HttpsURLConnection) new URL(tempRedirectUrl)
                                .openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                        setRequestHeaders(connection, oAuthToken, "application/json", extraHeaders);
                        connection.setRequestProperty("Content-Type", contentType);
                        connection.setRequestMethod(method);
                        responseCode = connection.getResponseCode();
                    } else {
                        throw new RetryAfterException("While returning the redirection Url"  , responseCode, tempRedirectUrl);
                    }
                } else {
                    Log.e(TAG, "Got redirection error for non login request - cmd : " + urlPath);
                    // A 302 on any other path is treated as an expired login.
                    responseCode = 401;
                }
            }
            // 204 and 304 carry no body, so reading is skipped and the result stays null.
            if (responseCode != 204 && responseCode != 304) {
                InputStream is = null;
                BufferedReader reader = null;
                try {
                    // A 401 signs the session out: the config is cleared under the app-state lock,
                    // the pending login token is dropped, and AUTH_FAILED is broadcast. The body
                    // is still read, so its JSON can go into the exception.
                    if (responseCode == 401) {
                        synchronized (FilrAppState.getInstance()) {
                            if (FilrAppState.getInstance().getConfig() != null)
                                FilrAppState.getInstance().setConfig(null, null);
                        }
                        cachedValue = null;
                        broadcastAuthFailed();
                    }
                    // Success bodies come from the input stream, error bodies from the error
                    // stream.
                    if (responseCode < 400) {
                        is = connection.getInputStream();
                    } else {
                        is = connection.getErrorStream();
                    }
                    // An OAuth token returned for the code request is kept and reported to the caller.
                    String tokenAuth = connection.getHeaderField("OAuthorization");
                    // The test is on the serverUrl argument, not the redirect location. login3
                    // later sends cachedValue as its OAuthorization header and copies it into the
                    // session.
                    if (tokenAuth != null && serverUrl.contains("code")) {
                        Log.d(TAG, "Got Token in response");
                        cachedValue = tokenAuth;
                        throw new RetryAfterException("While returning token", responseCode, serverUrl);
                    }

                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    // All lines of the body are kept for parsing.
                    StringBuilder body = new StringBuilder();
                    String next;
                    while ((next = reader.readLine()) != null)
                        body.append(next).append('\n');
                    // Every line gets a trailing newline.
                    String line = body.length() > 0 ? body.toString() : null;
                    String responseType = connection.getHeaderField("Content-Type");
                    // Only a Content-Type starting with application/json is parsed; anything else
                    // leaves the result null.
                    if (responseType != null && responseType.startsWith("application/json")) {
                        try {
                            jsonResult = new JSONObject(line);
                        } catch (JSONException e) {
                            // Try parsing it as an array
                            JSONArray array = new JSONArray(line);
                            // Example: a body of [1,2] comes back as {"items":[1,2]}, the shape
                            // that callers read with optJSONArray("items").
                            jsonResult = new JSONObject();
                            jsonResult.put("items", array);
                        }
                        // storeModifiedSince and storeListingMetadata read this key to save the
                        // listing time for the next If-Modified-Since.
                        String lastModified = connection.getHeaderField("Last-Modified");
                        if (jsonResult != null && lastModified != null)
                            jsonResult.put("last_modified_header", lastModified);
                    } else {
                        Log.d(TAG, "Response is not JSON: " + line);
                    }
                } catch (RetryAfterException e) {
                    Log.d(TAG, "FilrLoginOAuthRedirectException error from Inner condition [" + e.getMessage() + "]");
                    throw e;
                } catch (IOException e) {
                    // A read failure is logged and swallowed, leaving the result null; the status
                    // check below still runs.
                    Log.e(TAG, "Failed to read response from server.", e);
                } finally {
                    if (is != null)
                        is.close();
                    if (reader != null)
                        reader.close();
                }
            }
            // Any answer from the server, even an error status, counts as being online and resets
            // the offline count.
            broadcastOnline();
            // Example: a 304 after If-Modified-Since becomes ServiceException2(304), which the
            // listing callers log as nothing new. The parsed error body, if any, goes with the
            // exception.
            if (responseCode >= 300) {
                cachedValue = null;
                throw new ServiceException2(responseCode, jsonResult);
            }
        } catch (RetryAfterException  e) {
            Log.d(TAG,"FilrLoginOAuthRedirectException error [" + e.getMessage() + "]")  ;
            throw e;
        } catch (IOException e) {
            // Transport failures count towards the offline broadcast; a certificate problem is
            // first broadcast as CERT_EXCEPTION.
            if (e.getCause() instanceof CertificateChainException) {
                notifyCertException(e.getCause());  //Oy, our own exception inside a real IO Exception
            } else if (e.getCause()instanceof ConnectException )
            {
                Log.e(TAG, "ConnectionException error (" + e.getMessage() + ")");
            }
            else{
                Log.e(TAG, "IOException error (" + e.getMessage() + ")");
            }
            notifyOffline(e);
            throw e;
        } catch (ServiceRuntimeException e) {
            // Thrown directly by the hostname verifier; its certificate chain is broadcast before
            // the exception is rethrown.
            if (e.getCause() instanceof CertificateChainException) {
                notifyCertException(e.getCause());
            }
            throw e;
        } catch (RuntimeException e) {
            // A connection may hand on what the hostname verifier threw wrapped once more.
            if (e.getCause() instanceof ServiceRuntimeException
                    && e.getCause().getCause() instanceof CertificateChainException) {
                notifyCertException(e.getCause().getCause());
                throw (ServiceRuntimeException) e.getCause();
            }
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return jsonResult;
    }


    /**
     * GETs the path cmd when json is null, and POSTs json to it otherwise. action is sent as
     * Authorization and, when it is non-null, oAuthToken as the OAuthorization header.
     */
    private static JSONObject callWithToken(String serverUrl, String cmd, String action, String oAuthToken,
                                            JSONObject json)
            throws ServiceException2, IOException, JSONException {
        JSONObject response;
        if (oAuthToken!=null){
            Log.d(TAG, "Doing oauth token based rest calls ");
            Map<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("OAuthorization", oAuthToken);
            response = callWithDefaultMethod(serverUrl, cmd, action, json, headerMap);
        }
        else {
            Log.d(TAG, "Making the rest call without oAuthToken");
            response = callWithDefaultMethod(serverUrl, cmd, action, json, null);
        }


        return response;
    }
    /**
     * Sends json as a JSON body using cmd as the HTTP method; action is the path and oAuthToken
     * the Authorization value.
     */
    private static JSONObject callWithHeaders(String serverUrl, String cmd, String action,
                                              String oAuthToken,
                                              JSONObject json,
                                              Map<String, String> headerMap)
            throws ServiceException2, IOException, JSONException {
        return executeRequest(serverUrl,cmd,action,oAuthToken,json!=null?json.toString():null,"application/json",headerMap);
    }

    // Posts when there is a body, otherwise gets.
    private static JSONObject callWithDefaultMethod(String serverUrl, String urlPath,
                                                    String oAuthToken,
                                                    JSONObject json,
                                                    Map<String, String> headerMap)
            throws ServiceException2, IOException, JSONException {
        return callWithHeaders(serverUrl, json != null ? "POST" : "GET", urlPath, oAuthToken, json, headerMap);
    }

    // A GET that adds the OAuthorization header when a token is given, after the extra headers.
    private static JSONObject callRest(String serverUrl, String urlPath, String action,
                                       String oAuthToken, Map<String, String> headers)
            throws ServiceException2, IOException, JSONException {
        Map<String, String> headerMap = new HashMap<String, String>();
        if (headers != null) {
            headerMap.putAll(headers);
        }
        // Set after the copied headers, so a non-null token overrides any OAuthorization already
        // in the map.
        if (oAuthToken != null) {
            headerMap.put("OAuthorization", oAuthToken);
        }
        return callWithHeaders(serverUrl, "GET", urlPath, action, null, headerMap);
    }

    /**
     * Starts command 25, which refreshes the session's release information; the empty receiver
     * ignores the result.
     */
    public static void launch(Context context) {
        Intent i = new Intent(context, FilrRestService.class);
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

            }
        };
        i.putExtra(receiverExtraKey, receiver);
        i.putExtra("command", 25);
        context.startService(i);
    }



	/**
	 * login4 sets it to true right after sending a login, and the login's receiver sets it back to
	 * false when the result arrives. isDeviceWiped therefore reports true while a login is
	 * pending.
	 */
	private static boolean deviceWiped = false;
		
	/**
	 * Command numbers kept as strings; the helpers parse them with Integer.parseInt before putting
	 * them in the intent.
	 */
	public static final String CMD_LOGIN          = "0";
	public static final String CMD_SEARCH         = "1";
	public static final String CMD_RESOLVEITEM    = "5";
	public static final String CMD_GETCOMMENT	  = "8";
	public static final String CMD_LISTFOLDER     = "9";
	
	/**
	 * The two result codes sent through every ResultReceiver in this service.
	 */
	public static final int COMMAND_EVENT_SUCCESS = 1;
	public static final int COMMAND_ERROR = 2;
	
	
	
	/**
	 * Intent extra that holds the command number; it has the same value as COMMAND_KEY.
	 */
	public static final String COMMAND = "command";
	
	/**
	 * Requests the total item count for the user.
	 * 
	 * @param context The context from the activity
	 * @param startIndex The start index sent with the request
	 * @param user SiteInfo representing the user.
	 * @param callback The result callback.
	 */
	public static void getTotalCount(Context context, int startIndex, SiteInfo user, final ResultCallback<Integer> callback) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					int totalCount = resultData.getInt("total_count");
					callback.onSuccess(totalCount);
				} else if (resultCode == 2) {
					Exception error = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, error);
				}
			}
		});
		
		// Command 12 runs the unfiltered getWhatsNew, which stores the recent items locally and
		// returns only their total.
		intent.putExtra(COMMAND, 12);
		intent.putExtra("user", user);
		intent.putExtra("start_index", startIndex);
		context.startService(intent);
	}

	/**
	 * Requests the total item count for the user, filtered by a collection.
	 * 
	 * @param context The context from the activity
	 * @param startIndex The start index sent with the request
	 * @param filterCollection The collection to filter by
	 * @param user SiteInfo representing the user.
	 * @param callback The result callback.
	 */
	public static void getFilteredTotalCount(Context context, int startIndex, FileSection filterCollection, SiteInfo user, final ResultCallback<Integer> callback) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					int totalCount = resultData.getInt("total_count");
					callback.onSuccess(totalCount);
				} else if (resultCode == 2) {
					Exception error = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, error);
				}
			}
		});
		
		// Command 13 runs the filtered getWhatsNew for a single collection.
		intent.putExtra(COMMAND, 13);
		intent.putExtra("user", user);
		intent.putExtra("start_index", startIndex);
		// The collection is sent through FileSection.toOrdinal as an int, not as the enum
		// itself.
		intent.putExtra("filter", FileSection.toOrdinal(filterCollection));
		context.startService(intent);
	}
	
	/**
	 * Resolves the contact with the given id.
	 * 
	 * @param context The context from the activity
	 * @param id id of the contact
	 * @param uri String representation of the Uri sent with the request
	 * @param user SiteInfo representing the user.
	 * @param callback The result callback.
	 */
	public static void getContact(Context context, long id, String uri, SiteInfo user, final ResultCallback<String> callback) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					String name = resultData.getString("CONTACT");
					callback.onSuccess(name);
				} else if (resultCode == 2) {
					Exception error = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, error);
				}
			}
		});
		
		// Command 7 runs doGetContact. On success the result carries "CONTACT", which is missing
		// when the contact wasn't found, so the callback then gets null.
		intent.putExtra(COMMAND, 7);
		intent.putExtra("user", user);
		intent.putExtra("uri", uri);
		intent.putExtra("CONTACT_ID", id);
		context.startService(intent);
	}
	

	/**
	 * Downloads the site's branding archive and unpacks it into a tmp directory beside the
	 * downloaded file, then hands the branding directory to BrandingUtil.prepareBrandingDir. A
	 * failed download leaves the current branding in place.
	 */
	public static void downloadBrandingPack(final Context context, SiteInfo site) {
		BrandingService.startDownload(context, site, new ResultCallback<File>() {
		
			@Override
			public void onError(int responseCode, Throwable ex) {
				// cool we just won't get custom branding
			}
		
			@Override
			public void onSuccess(final File file) {
				// Unpacking runs on a separate thread, off the thread that delivered onSuccess.
				Thread thread	=	new Thread(
									new Runnable() {
										@Override
										public void run() {
											ZipInputStream		zis		=	null;
											try {
												zis = new ZipInputStream(new FileInputStream(file.getAbsolutePath()));
												ZipEntry zipEntry = null;
												while((zipEntry = zis.getNextEntry()) != null)
												{
													String parent = file.getParent();
													File tmpDir = new File(parent+"/tmp/");
													if(!tmpDir.exists()) {
														tmpDir.mkdirs();
													}
													
													String filename = parent+"/tmp/" + zipEntry.getName();
													// skip entries that would land outside the extraction directory
													if (!new File(filename).getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
														continue;
													}
													if(zipEntry.isDirectory()){
														File uncompressedDirectory = new File(filename);
														if(uncompressedDirectory.isDirectory() == false) {
															uncompressedDirectory.mkdirs();
														}
													} else {
														// An existing file with the same name is
														// overwritten, since append is false.
														FileOutputStream fos = new FileOutputStream(filename, false);
														
														try {
															byte[] buffer = new byte[1024];
															int read = 0;
															// read returns -1 at the end of the current entry,
															// which ends the copy.
															while((read = zis.read(buffer, 0, buffer.length)) >= 0){
																fos.write(buffer, 0, read);
															}
															fos.flush();
															zis.closeEntry();
														}
														finally {
															fos.close();
														}
													}
												}
											} catch (Exception ex) {
												Log.d(TAG, ex.getMessage());
											} finally {
												try {
													zis.close();
												} catch (IOException ex) {
													ex.printStackTrace();
												}
											}
											BrandingUtil.prepareBrandingDir(BrandingUtil.getBrandingDir(context));
										}
									});
				thread.start();
			}
		});
	}
		
	
	/**
	 * Run a search.
	 * 
	 * @param context Activity context
	 * @param info A SiteInfo representing the current user
	 * @param results A SearchResults object that contains the current search parameters.
	 * @param callback The result callback.
	 */
	public static void search(Context context, SiteInfo info, SearchResults results, 
			final ResultCallback<SearchResults> callback) {
		
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					SearchResults searchResults = resultData.getParcelable("search");
					callback.onSuccess(searchResults);
				} else if (resultCode == 2) {
					Exception error = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, error);
				}
			}
		});
		
		// Command 1 runs the private search, which sends no result at all when ensureSession finds
		// the device offline.
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_SEARCH)));
		intent.putExtra("search", results);
		intent.putExtra("user", info);
		context.startService(intent);
		
	}

	/**
	 * Resolves the attachment behind uri through command 5; the result is the first entry of the
	 * reply's "attachments" array.
	 */
	public static void getItemByUri(Context context, SiteInfo info, String uri, final ResultCallback<FilrItem> callback) {
		
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					FilrItem item = resultData.getParcelable("filr_item");
					callback.onSuccess(item);
				} else if (resultCode == 2) {
					int status = resultData.getInt("response_code");
					Throwable error = (Throwable) resultData.getSerializable("exception");
					callback.onError(status, error);
				}
			}
		});
		
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_RESOLVEITEM)));
		intent.putExtra("user", info);
		intent.putExtra("uri", uri);
		context.startService(intent);
		
	}

	/**
	 * Command 17 loads the root of collectionType and syncs its first page of content; the result
	 * carries the root under "parent_folder".
	 */
	public static void getCollection(Context context, FileSection collectionType,
			final TaskCallback<Bundle> callback) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == COMMAND_EVENT_SUCCESS) {
					callback.onResult(resultData);
				} else if (resultCode == COMMAND_ERROR) {
					Exception ex = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, ex);
				}
			}
		});
		
		intent.putExtra("collection_type",collectionType);
		intent.putExtra(COMMAND, 17);
		context.startService(intent);
	
	
	}


	
	/**
	 * Refreshes the item's shares and writes them to the local cache, with no callback.
	 */
	public static void refreshSharesDefault(Context context, FilrItem parentFolder) {
		refreshShares(context, parentFolder, true, null);
	}
	
	
	
	/**
	 * Command 9 loads one page of parentFolder's children, starting at first, without the share
	 * bookkeeping. The callback gets the result bundle with parentFolder added to it.
	 */
	public static void getFolderContents(Context context, final FilrItem parentFolder, int first, final TaskCallback<Bundle> callback) {
		
	
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == COMMAND_EVENT_SUCCESS) {
					resultData.putParcelable("parent_folder", parentFolder);
					callback.onResult(resultData);
				} else if (resultCode == COMMAND_ERROR) {
					Exception ex = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, ex);
				}
			}
		});
		
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_LISTFOLDER)));
		intent.putExtra("first", first);
		intent.putExtra("parent_folder", parentFolder);
		context.startService(intent);
		

	}
	
	 /**
	  * Command 22 deletes the item on the server and then its local rows; success reports the
	  * item's entry id.
	  */
	 public static void deleteFile(Context context, final FilrItem item, final TaskCallback<Long> callback) {

	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "deleteFile finished");
						if (callback != null) {
							callback.onResult(item.getEntryId());
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "deleteFile returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							int responseCode = resultData.getInt("response_code");
							if (callback != null) {
								callback.onError(responseCode, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 22);
			intent.putExtra("filr_item", item);
			context.startService(intent);
	    }
	 
	 /**
	  * Command 37 fetches the folder's changes listing since its stored time. The result holds the
	  * changed "items" and an "action" map from id to action.
	  */
	 public static void getLibraryChanges(Context context, final FilrItem parentFolder, final ResultCallback<Bundle> callback) {
		Log.d("LIBCHANGES","inside library changes");
		 Intent intent = new Intent(context, FilrRestService.class);
		 intent.putExtra("parent_folder", parentFolder);
		 intent.putExtra(COMMAND, 37);

		 intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
		 @Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == COMMAND_EVENT_SUCCESS) {
					resultData.putParcelable("parent_folder", parentFolder);
					callback.onSuccess(resultData);
				} else if (resultCode == COMMAND_ERROR) {
					Exception ex = (Exception) resultData.getSerializable("exception");
					callback.onError(-1, ex);
				}
			}
		 });
		 
		 context.startService(intent);
	 }
	 
	 
	 /**
	  * This reuses the markRecent command (16) with no callback, not the command 32 that
	  * addFolderToCacheWithCallback sends.
	  */
	 public static void addFolderToCache(Context context, final FilrItem item, FileSection collectionType) {
		 markRecent(context, item, collectionType, null);
	 }
	 
	 /**
	  * Command 32 links the folder into the local tree through its ancestry; the callback gets
	  * back the same folder object, not a refreshed one.
	  */
	 public static void addFolderToCacheWithCallback(Context context, final FilrItem folder, FileSection collectionType, final TaskCallback<FilrItem> callback) {

	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "addFolderToCache finished");
						if (callback != null) {
							callback.onResult(folder);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "addFolderToCache returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 32);
			intent.putExtra("filr_item", folder);
			intent.putExtra("collection_type", collectionType);
			context.startService(intent);
	    }
	 
	 /**
	  * Command 16 records the item as recently used in its collection; the callback gets the
	  * recent row id, or -1.
	  */
	 public static void markRecent(Context context, final FilrItem item, FileSection collectionType, final ResultCallback<Long> callback) {
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "Mark recent finished");
						if (callback != null) {
							long newId = resultData.getLong("RECENT_ID", -1);
							callback.onSuccess(newId);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "Mark recent returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 16);
			intent.putExtra("filr_item", item);
			intent.putExtra("collection_type", collectionType);
			context.startService(intent);
	    }
	 
	 /**
	  * Command 31 is handled by createShortcut. It posts the item to its parent-folder url with
	  * dest's id and replaces the local row with the server's copy.
	  */
	 public static void moveItem(Context context, final FilrItem item, 
			 FilrItem dest, final TaskCallback<Bundle> callback) {
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "move finished");
						if (callback != null) {
							callback.onResult(resultData);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "move returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
						int responseCode = resultData.getInt("response_code");
						if (callback != null) {
							callback.onError(responseCode, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 31);
			intent.putExtra("filr_item", item);
			intent.putExtra("filr_folder", dest);
			context.startService(intent);
	    }
	 
	 /**
	  * Command 33 saves the share: it is marked SAVING locally first, then SAVED or ERROR. The
	  * handler reads "notify" as the flag for the server's notify parameter.
	  */
	 public static void saveShareWithEmailNotify(Context context, final FilrItem filrItem, final Share share, boolean isExternalUserShare,
																 boolean sendEmailNotification, final TaskCallback<Share> callback) {
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "saveShare finished");
						if (callback != null) {
							Share share = (Share) resultData.get("share");
							callback.onResult(share);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "saveShare returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra("email_notify",sendEmailNotification);
			intent.putExtra("notify", isExternalUserShare);
			intent.putExtra(COMMAND, 33);
			intent.putExtra("filr_item", filrItem);
			intent.putExtra("share", share);
			context.startService(intent);
	    }
	 
	 /**
	  * Command 20 saves the share without the SAVING and SAVED marks that command 33 applies.
	  */
	 public static void saveShare(Context context, final FilrItem filrItem, final Share share, boolean isExternalUserShare, final TaskCallback<Share> callback) {
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "saveShare finished");
						if (callback != null) {
							Share share = (Share) resultData.get("share");
							callback.onResult(share);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "saveShare returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra("notify", isExternalUserShare);
			intent.putExtra(COMMAND, 20);
			intent.putExtra("filr_item", filrItem);
			intent.putExtra("share", share);
			context.startService(intent);
	    }
	 

	/**
	 * Command 26 creates the share, with each address sent as a notify_address parameter.
	 */
	public static void saveShareToEmails(Context context, final FilrItem filrItem, final Share share,String[] emails, boolean sendEmailNotification, final TaskCallback<Share> callback) {
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "saveShare finished");
						if (callback != null) {
							Share share = (Share) resultData.get("share");
							callback.onResult(share);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "saveShare returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							int responseCode = resultData.getInt("response_code");
							if (callback != null) {
								callback.onError(responseCode, ex);
						}
					}
				}
			});
			
			intent.putExtra("email_addresses", emails);
			// For command 26, "notify" carries the email-notification flag instead, so the meaning
			// of this key depends on the command.
			intent.putExtra("notify", sendEmailNotification);
			intent.putExtra(COMMAND, 26);
			intent.putExtra("filr_item", filrItem);
			intent.putExtra("share", share);
			context.startService(intent);
	    }
	 
   
	 /**
	  * Command 23 creates a folder named name under parentFolder, on the server and in the local
	  * tables.
	  */
	 public static void createFolder(Context context, FilrItem parentFolder, String name, final TaskCallback<Void> callback) {
	    	// A blank name returns quietly: neither the service nor the callback is called.
	    	if (name == null || name.trim().length() == 0) return;
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "new folder finished");
						if (callback != null) {
							callback.onResult(null);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "new folder returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							int responseCode = resultData.getInt("response_code");
							if (callback != null) {
								callback.onError(responseCode, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 23);
			intent.putExtra("parent_folder", parentFolder);
			intent.putExtra("newFolder", name);
			context.startService(intent);
	    }
	    
	    /**
	     * Command 19 fetches the item's shares. syncToServer, sent as "update_cache", decides
	     * whether they are written to the local cache. The result carries "share_activity_link".
	     */
	    public static void refreshShares(Context context, final FilrItem parentFolder, boolean syncToServer, final ResultCallback<Bundle> callback) {
	    	
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "Refresh shares finished");
						if (callback != null) {
							callback.onSuccess(resultData);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Exception ex = (Exception) resultData.getSerializable("exception");
						Log.d(TAG, "Refresh shares returned an error", ex);
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});

			intent.putExtra(COMMAND, 19);
			intent.putExtra("update_cache", syncToServer);
			intent.putExtra("filr_item", parentFolder);
			context.startService(intent);
	    }
	    
	    /**
	     * Command 27 deletes the share on the server, where a 404 counts as already gone, and then
	     * locally. On failure the local share is marked ERROR_DELETED.
	     */
	    public static void deleteShare(Context context, Share share, final TaskCallback<Void> callback) {
	    	Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == COMMAND_EVENT_SUCCESS) {
						Log.d(TAG, "deleteShare finished");
						if (callback != null) {
							callback.onResult(null);
						}
					}
					else if (resultCode == COMMAND_ERROR) {
						Log.d(TAG, "deleteShare returned an error");
						Exception ex = (Exception) resultData.getSerializable("exception");
							if (callback != null) {
								callback.onError(-1, ex);
						}
					}
				}
			});
			
			intent.putExtra(COMMAND, 27);
			intent.putExtra("share", share);
			context.startService(intent);
	    }
	    
	    /**
	     * Command 6 fetches the entry's comments and saves them locally. Success always reports 0,
	     * because the handler clears the list before replying.
	     */
	    public static void getEntryCount(Context context, String uri, long entryId, SiteInfo user, final ResultCallback<Integer> callback) {
			Intent intent = new Intent(context, FilrRestService.class);

			intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == 1) {
						callback.onSuccess(0);
					} else if (resultCode == 2) {
						Exception error = (Exception) resultData.getSerializable("exception");
						callback.onError(-1, error);
					}
				}
			});
			
			intent.putExtra(COMMAND, 6);
			intent.putExtra("uri", uri);
			intent.putExtra("user", user);
			intent.putExtra("filr_item_entryID", entryId);
			context.startService(intent);
	}
	
	/**
	 * Command 0 logs in. On success the branding is refreshed: launch runs when the session has no
	 * branding yet, and the cached branding is cleared and, when the site names an Android
	 * branding url, downloaded again.
	 */
	public static void login4(final Context context, String address, String username, String password, boolean checkServer, final TaskCallback<Void> callback) {
		
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				deviceWiped = false;
				SiteInfo user;
				if (resultCode == 1) {
					callback.onResult(null);
					// No "user" is present after an offline login, so in that case only the
					// branding cache is cleared.
					user = resultData.getParcelable("user");
					if ((user != null) && (user.getBranding() == null)) {
						FilrRestService.launch(context);
					}
					if ((user != null) && (user.getAndroidBrandingUrl() != null)) {
						FilrRestService.clearCache(context);
						FilrRestService.downloadBrandingPack(context, user);
					} else {
						FilrRestService.clearCache(context);
					}
				} else if (resultCode == 2) {
					int status = resultData.getInt("response_code");
					Throwable error = (Throwable) resultData.getSerializable("exception");
					callback.onError(status, error);
				}
			}
		});
		
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_LOGIN)));
		intent.putExtra("address", address);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.putExtra("check_server", checkServer);
		context.startService(intent);
		deviceWiped = true;
		
	}
	
	
	/**
	 * Command 8 posts a comment. isIos, sent as "uritype", makes the handler first look up the
	 * "replies" link of uri and post there.
	 */
	public static void replyToComment(Context context, String receivedUri, String replyCommentTitle, String replyCommentText, 
			boolean isIos, final ResultCallback<Long> callback) {
		
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					long id = resultData.getLong("comment_id");
					callback.onSuccess(id);
				} else if (resultCode == 2) {
					Exception ex = (Exception) resultData.getSerializable("exception");
					int responseCode = resultData.getInt("response_code");
					callback.onError(responseCode, ex);
				}
			}
		});
		
		intent.putExtra(COMMAND, (Integer.parseInt(CMD_GETCOMMENT)));
		intent.putExtra("reply_comment_title", replyCommentTitle);
		intent.putExtra("reply_comment_text", replyCommentText);
		intent.putExtra("uri", receivedUri);
		intent.putExtra("uritype", isIos);
		context.startService(intent);

	}

	/**
	 * Command 21 asks the server to notify the recipients of the given shares; the result is only
	 * logged.
	 */
	public static void notifyShares(Context context, ArrayList<Share> shares) {
		Intent intent = new Intent(context, FilrRestService.class);

		intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					Log.d(TAG, "notifyShares finished");
				} else if (resultCode == 2) {
					Exception err = (Exception) resultData.getSerializable("exception");
					Log.d(TAG, "notifyShares returned an error", err);
				}
			}
		});

		intent.putExtra(COMMAND, 21);
		intent.putParcelableArrayListExtra("shares", shares);
		context.startService(intent);

	}


    /*
     * REST service
     */

	private final ExecutorService executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Queues the intent on the three-thread pool, so up to three commands run at once and the rest
	 * wait in an unbounded queue. A null intent, which a sticky restart can deliver, is ignored.
	 */
	private void executeIntentAsync(final Intent intent) {
		if ( intent != null ) {
			Runnable task = new Runnable() {
				@Override public void run() {
					onHandleIntent( intent );
				}
			};
			executor.execute(task);
		}
	}

	/**
	 * Syncs the first page of a root that has no children url: folders (type 10) and, except for
	 * Net Folders, files (type 11). It then refreshes the principals named by share entries,
	 * notifies observers, and updates avatars. Counts and errors collect in results.
	 */
	private void syncRootItems( Intent intent, Bundle results, FilrItem rootFolder )
	{
		HashMap<Long, String> incomingShares = new HashMap<Long, String>();
		HashMap<Long, String> outgoingShares = new HashMap<Long, String>();

		SiteInfo siteInfo = FilrAppState.getInstance().getConfig();

		FileSection collectionType = (FileSection) intent.getSerializableExtra("collection_type");
		// 10 = folders, 11 = files
		fetchRootItemsPage( intent, results, rootFolder, collectionType, incomingShares, outgoingShares, 10 );
		if (collectionType != FileSection.NET_FOLDERS) {
			fetchRootItemsPage( intent, results, rootFolder, collectionType, incomingShares, outgoingShares, 11 );
		}

		boolean showBadge = intent.getBooleanExtra("show_badge", true);
		if (collectionType == FileSection.SHARED_WITH_ME && showBadge) { // Refresh displayed share count
			// Tells the UI to redraw the new-share badge after the counts were raised in
			// fetchRootItemsPage.
			broadcastManager.sendBroadcast(new Intent("com.novell.filr.android.UPDATED_SHARE_COUNT"));
		}

		// Update share information for all users and groups associated with shared-entries.
		refreshBatched( incomingShares.keySet(), siteInfo.getAppConfig().getUserUrl() );
		refreshBatched( outgoingShares.keySet(), siteInfo.getAppConfig().getShareRecipientUrl() );

		if (collectionType == FileSection.SHARED_WITH_ME) {
			getContentResolver().notifyChange(FilrDatabaseProvider.SHARE_URI, null);
			getContentResolver().notifyChange(FilrDatabaseProvider.FILE_SHARED_WITH_ME_URI, null);
		}

		// Notify parts of the UI that there may be new data available.
        getContentResolver().notifyChange(FilrDatabaseProvider.FOLDER_URI, null);
        getContentResolver().notifyChange(FilrDatabaseProvider.FILE_URI, null);
		getContentResolver().notifyChange(FilrDatabaseProvider.FILE_LISTING_URI, null);

		// Avatars are refreshed only for the principals of incoming shares.
		refreshContacts( siteInfo, incomingShares.keySet() );
	}

	/**
	 * Fetches page 0 of one listing type for the root, syncs it into the local tables and adds its
	 * size to results' "total_count". A 304 leaves results unchanged; other failures are stored
	 * under "exception".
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
        	SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
            ArrayList<FilrItem> entries = fetchFolderPage( siteInfo, rootFolder, 0, itemType );
            if ( entries != null ) {
            	// The sync returns how many new shares it found; that number feeds the badge count
            	// below.
            	int newShares = (itemType == 11)
            			? FilrDatabaseHelper.syncFileEntries(this, entries, rootFolder, 0)
            			: FilrDatabaseHelper.syncFolderEntries(this, entries, rootFolder, 0);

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
	 * Handles command 25: refreshes the session's branding from the release-info url, and on
	 * failure reports any HTTP status as "response_code".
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
	 * Handles command 37: fetches one 500-entry page of the folder's changes listing since its
	 * stored time, syncs the entries by vibe id, and replies with the entries and their
	 * id-to-action map. It replies 2 whenever the listing total is unknown, including on 304.
	 */
	private void getChildItems( ResultReceiver receiver, Intent intent ) {

        Bundle data = new Bundle();

        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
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

			// An empty change url fails before any request is made.
			if ( TextUtils.isEmpty( changeUri ) ) {
				changesCallStatus = 2;
				throw new IllegalArgumentException("Href is emtpy");
			} else {
				// Example: "/folders/7/changes" becomes
				// "/folders/7/changes?parent_binder_paths=true&first=0&count=500", with
				// "&since=..." added when a time is stored.
				changeUri = appendSinceParam(parentFolder, changeUri + "?parent_binder_paths=true&first=" + start + "&count=" + 500);
				if ( siteInfo.getFileUrl() != null ) {
					headers.put( "OAuthorization", siteInfo.getFileUrl() );
				}
				JSONObject obj = callRest(siteInfo.getHomeUrl(), changeUri, shareUrl, null, headers);
				// The total decides the reply: -1, whether missing or never reached, sends code 2
				// with "changes_call_status".
				childCount = obj.optInt("total", -1);
				if (childCount == -1) {
					changesCallStatus = 2;
				}
				//check server's max list size
				if(childCount > 50000){
					changesCallStatus = 0;
				}
	            JSONArray entries = obj.optJSONArray("items");
	            if ( entries != null ) {
	                addEntriesFromJson( children, entries );
	            }
	            // parseActionMap returns null for an empty or missing list.
	            actions = parseActionMap( entries );
	        }

        	if ( children != null) {
        		FilrDatabaseHelper.syncEntriesByVibeId(this, children, parentFolder, start);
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
	 * Handles command 13: fetches recent activity under the collection's root, stores it tagged
	 * with the collection's label and returns the server's total. With no session nothing is sent
	 * to the receiver.
	 */
	private void getWhatsNew(ResultReceiver receiver, Intent intent, FileSection collectionType) {
    	SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
		if ( siteInfo != null ) {
	    	Bundle data = new Bundle();
	    	int firstItemIndex = intent.getIntExtra("start_index", 0);
	        try {
				FilrItem rootFolder = getRootFolder(siteInfo, collectionType);
				// A null root means the collection has no url in this session; the reply then
				// carries no exception.
				if ( rootFolder == null ) {
					receiver.send(2, data);
				} else {
					String href;
					// The first page leaves out the first parameter; later pages start at
					// start_index. The page size comes from resources either way.
					if ( firstItemIndex == 0) {
						href = rootFolder.getRecentActivityUrl() + "?text_descriptions=true&parent_binder_paths=true&count=" + getResources().getInteger(R.integer.whatnew_initial_item_count);
					}
					else {
						href = rootFolder.getRecentActivityUrl() + "?text_descriptions=true&parent_binder_paths=true&count=" + getResources().getInteger(R.integer.whatnew_initial_item_count) + "&first=" + firstItemIndex;
					}
					JSONObject obj = callRest(siteInfo.getHomeUrl(), href, siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);

					int totalCount = obj.getInt("total");
					JSONArray entries = obj.optJSONArray("items");
					// Entries are stored rather than returned; only the total goes back in the
					// bundle.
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
	 * to getChildItems2, which replaces this path entirely.
	 */
	private void getChildItemsAndNotify( ResultReceiver receiver, Intent intent, boolean forceUpdate, FileSection collectionType ) {
        FilrItem parentFolder = intent.getParcelableExtra("parent_folder");
        if (parentFolder == null) {
            throw new IllegalStateException("Must pass a parent folder");
        }

        if (TextUtils.isEmpty(parentFolder.getChildrenUrl())) {
            getChildItems2(receiver, intent);
            return;
        }

        Bundle data = new Bundle();
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        int start = intent.getIntExtra("first", 0);
        int childCount = 0;
        Exception thrown = null;
        try {
        	// fetchChildren sends If-Modified-Since only for page 0. A 304 lands in the
        	// ServiceException2 catch and counts as success with a count of 0.
        	ArrayList<FilrItem> children = fetchChildren(siteInfo, parentFolder, start);
            int newShares = 0;
            if ( children != null ) {
            	// Returns the number of new shares found in this page, used for the badge.
            	newShares = FilrDatabaseHelper.syncFileAndFolderEntries(this, children, parentFolder, start);
            	childCount = children.size();
            }

            // Share bookkeeping, badge updates and principal refreshes run only on a forced
            // update. A plain page load just syncs the file and folder rows.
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
            		broadcastManager.sendBroadcast(new Intent("com.novell.filr.android.UPDATED_SHARE_COUNT"));
            	}

            	// Update all user/group information for shared content.
            	if (!TextUtils.isEmpty(siteInfo.getAppConfig().getPrincipalsUrl())) {
            		HashMap<Long, String> shares = new HashMap<Long, String>();
            		shares.putAll(incomingShares);
            		shares.putAll(outgoingShares);
            		refreshBatched(shares.keySet(), siteInfo.getAppConfig().getPrincipalsUrl());
            	} else {
            		refreshBatched(incomingShares.keySet(), siteInfo.getAppConfig().getUserUrl());
            		refreshBatched(outgoingShares.keySet(), siteInfo.getAppConfig().getShareRecipientUrl());
            	}

            	if (collectionType == FileSection.SHARED_WITH_ME) {
            		getContentResolver().notifyChange(FilrDatabaseProvider.SHARE_URI, null);
					getContentResolver().notifyChange(FilrDatabaseProvider.FILE_SHARED_WITH_ME_URI, null);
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
        getContentResolver().notifyChange(FilrDatabaseProvider.FOLDER_URI, null);
		getContentResolver().notifyChange(FilrDatabaseProvider.FILE_URI, null);
		getContentResolver().notifyChange(FilrDatabaseProvider.FILE_LISTING_URI, null);

        if ( receiver != null ) {
	        // Failure is reported only when nothing was fetched and an error other than 304
	        // occurred; otherwise code 1 carries "total_count".
	        if ( childCount <= 0 && thrown != null ) {
	            receiver.send( 2, data );
	        } else {
	            data.putInt( "total_count", childCount );
	            receiver.send( 1, data );
	        }
        }

    }

    /**
     * Refreshes the cached authors of the comments: one batched request for the stale ids, then
     * avatars for all of them.
     */
    private void refreshFromItems( SiteInfo siteInfo, ArrayList<Comment> comments ) {
		Set<Long> ids = new HashSet<Long>();
		for (Comment c : comments) {
    		if (!ids.contains(c.getPrincipalId())) {
    			ids.add(c.getPrincipalId());
    		}
    	}
		refreshBatched(ids, siteInfo.getAppConfig().getUserUrl());
		refreshContacts( siteInfo, ids );
	}

	/**
	 * GETs uri and appends one Contact to contacts for each element of the reply's "items" array.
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

	/**
	 * Fills in missing avatars for each id; updateAvatar does nothing for contacts that already
	 * have one.
	 */
	private void refreshContacts( SiteInfo siteInfo, Set<Long> ids ) {
		for (Long id : ids) {
			updateAvatar( siteInfo, id );
		}
	}

	/**
	 * Adds If-Modified-Since from the folder row's stored listing time: files_url_lm for type 11,
	 * folders_url_lm otherwise. A missing row, a zero time or a read error adds no header.
	 */
	private void addModifiedSinceHeader( FilrItem item, int itemTypeFileOrFolder, Map<String, String> headers ) {
		String columnName = itemTypeFileOrFolder == 11 ? "files_url_lm" : "folders_url_lm";
		Cursor c = getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, new String[] { columnName }, "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) }, null);
		if ( c != null ) {
			if ( c.moveToFirst() ) {
				try {
					Double mostRecentUpdate = c.getDouble(0);
					if ( mostRecentUpdate > 0 ) {
						long ts = mostRecentUpdate.longValue();
						// The stored epoch milliseconds are formatted as an HTTP date, the form
						// that If-Modified-Since requires.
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
	 * Saves the reply's Last-Modified, as epoch milliseconds, and its total into the folder row's
	 * file or folder columns, matching the row by the item's entry id. Nothing is written when
	 * neither value is present.
	 */
	private void storeModifiedSince( FilrItem item, int itemTypeFileOrFolder, JSONObject results ) {
		ContentValues values = new ContentValues();
		String lastModifiedHeader = results.optString("last_modified_header");
		if ( !TextUtils.isEmpty(lastModifiedHeader) ) {
			String columnName = itemTypeFileOrFolder == 11 ? "files_url_lm" : "folders_url_lm";
			try {
				Date d = DateHelper.parseHttpDate(lastModifiedHeader);
				// An unparsable date is skipped, and the count may still be written.
				values.put(columnName, Double.valueOf(d.getTime()));
			} catch ( ParseException e ) {
			}
		}

		int count = results.optInt("total", -1);
		if ( count > -1 ) {
			String columnName = itemTypeFileOrFolder == 11 ? "files_count" : "folders_count";
			values.put(columnName, count);
		}

		if ( values.size() > 0 ) {
			getContentResolver().update(FilrDatabaseProvider.FOLDER_URI, values, "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) } );
		}
	}

	/**
	 * Uses the older of the files and folders listing times, so the time sent is no later than
	 * either of them. Example: files 2000 and folders 1500 send 1500; if either is 0, no header is
	 * sent.
	 */
	private void addCombinedModifiedHeader( FilrItem item, Map<String, String> headers ) {
		Cursor c = getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, new String[] { "files_url_lm", "folders_url_lm" }, "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) }, null);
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
	 * The children listing covers files and folders at once, so its Last-Modified and total are
	 * written to both sets of columns.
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
			getContentResolver().update(FilrDatabaseProvider.FOLDER_URI, values, "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) } );
		}
	}

	/**
	 * Deletes the share. A share never saved on the server is only removed locally. Otherwise it
	 * is marked SAVING, deleted on the server, and then removed locally; a 404 from the server is
	 * not treated as an error.
	 */
	private void saveItem( Share share ) throws ServiceException2, IOException, JSONException {
		SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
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

	/**
	 * Records a failure without forcing the broadcast; notifyOfflineStatus decides whether it is
	 * sent.
	 */
	private static void notifyOffline( Exception e ) {
		notifyOfflineStatus( e, false );
	}

	/**
	 * Counts consecutive failures. The offline broadcast goes out when forced, or from the third
	 * failure on: failures 1 and 2 stay silent and failure 3 broadcasts. broadcastOnline resets
	 * the count.
	 */
	private static void notifyOfflineStatus( Exception e, boolean showToast ) {
		offlineFailureCount++;
		if ( showToast || offlineFailureCount > 2 ) {
			Intent i = new Intent("com.novell.filr.android.STATUS_OFFLINE");
			if ( FilrAppState.getInstance().isActive() ) {
				// Only show toast if session went from healthy to offline.
			    i.putExtra("ShowToast", true);
			}
			if (e != null ) {
			    i.putExtra("Exception", e);
			}
			// The session is marked inactive, so the next server answer broadcasts online with a
			// toast.
			FilrAppState.getInstance().setActive(false);
            broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Broadcasts CERT_EXCEPTION with the CertificateChainException, whose chain holds the server
	 * certificate that failed.
	 */
	private static void notifyCertException( Throwable e ) {
		Intent i = new Intent("com.novell.filr.android.CERT_EXCEPTION");
		if ( e != null ) {
			i.putExtra("exception", e);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Asks the server to notify the recipients of the shares in one form POST. Example: shares
	 * with ids 3 and 8 send "notify=true&id=3&id=8" to /shares.
	 */
	private void notifyShares( List<Share> shares ) throws ServiceException2, IOException, JSONException {
		if ( shares.size() == 0 ) {
			// Nothing to notify
			return;
		}

		SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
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
	 * Appends one FilrItem per array element; a null or empty array adds nothing. A malformed
	 * element throws and stops the loop.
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
	 * Refreshes the contacts among ids that need it, in GET batches of the form base?id=1&id=2.
	 * Ids synced within the last hour are skipped.
	 */
	private void refreshBatched( Set<Long> ids, String base ) {
		if ( !ids.isEmpty() ) {
			StringBuilder idList = new StringBuilder();
			boolean firstSeen = false;
			SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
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
			// firstSeen is true only while an unsent batch is pending.
			if ( firstSeen ) {
				updateContacts(siteInfo, idList.toString() );
				idList.delete(0, idList.length());
			}
		}
	}

	/**
	 * Sets Authorization, User-Agent and Accept when they are non-empty, then each extra header,
	 * so an extra header overrides any of the three.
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
     * Flattens the reply tree depth-first, each comment before its replies. Each comment gets a
     * sort key made of its parent's key plus its own three-digit index. Example: the second reply
     * to the first top-level comment gets "000" + "001" = "000001".
     */
    private void parseCommentTree( JSONArray tree, long folderId, int level, ArrayList<Comment> comments, String topParent) throws JSONException {
    	for (int i = 0; i < tree.length(); i++) {
    		JSONObject child = tree.getJSONObject(i).getJSONObject("item");
    		Comment comment = new Comment(folderId, level, child, topParent + String.format("%03d", i));
    		// Selected marks comments whose author is already a cached contact.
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
    			// A bad reply subtree is logged and skipped; its siblings are still parsed.
    			Log.e("FilrRestService", "exception during Comments tree processing", e);
    		}
    	}
    }

    /**
     * Saves each recent-activity entry tagged with the collection's display label.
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
	 * True when the contact has no row, or when its last_sync is at least an hour (3,600,000 ms)
	 * old. Example: a row synced at 0 always needs an update. An unreadable last_sync counts as 0.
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
	 * Compares the local file's MD5 with the item's. On a mismatch it asks the server to
	 * resynchronize the metadata, saves the new item and compares again. An item with no MD5
	 * counts as current; a missing or unreachable server copy does not.
	 */
	static protected boolean isFileCurrent(Context context, File file, FilrItem fileItem) {
		boolean retVal = true;

		String md5Local = FilrUtils.computeMd5(file);
		String md5Server = fileItem.getMd5();

		// The do/while(false) lets break leave the checks early.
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



    /**
     * Intent and bundle key for the item a command works on.
     */
    public static final String FILR_ITEM_KEY = "filr_item";

    /**
     * Intent key for the destination folder of copy and move commands.
     */
    public static final String FILR_FOLDER_KEY = "filr_folder";

    /**
     * Bundle key for the reason a lool link request failed.
     */
    public static final String FILR_REASON_KEY = "reason";

    /**
     * Reason value that requestLoolLink maps to error code -2.
     */
    public static final String FILR_REASON_LOOL_DISABLED = "lool_disabled";

    /**
     * Key of the link, both in the server reply and in the result bundle.
     */
    public static final String FILR_LOOL_LINK = "loollink";

    /**
     * Intent key for the collection ordinal that command 13 filters by.
     */
    public static final String FILTER_KEY = "filter";

    protected static final String TAG = "FilrRestService";

    /**
     * Same value as COMMAND; used by the later helpers and by onHandleIntent.
     */
    private static final String COMMAND_KEY = "command";

    /**
     * Fetches and stores the contact's avatar only when its cached blob is null. It returns false
     * only when the fetch throws, and true otherwise, even when nothing was done.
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
                                avatarBytes = fetchAvatar(config.getHomeUrl(), avatarUrl, config.getShareUrl(), config.getFileUrl());
                            } catch (Exception ex) {
                                Log.e(TAG, "exception during avatar fetch", ex); //$NON-NLS-1$
                                return false;
                            }
                        }

                        // persist the avatar even if it is null
                        FilrDatabaseHelper.saveContactAvatar(this, String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"))), avatarBytes);

                        // make sure the cache has the avatar as well.
                        AvatarCache.getInstance(this).loadBitmap(contactId);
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
     * GETs a batch url built by refreshBatched and saves each returned contact. Failures are
     * logged, and the method still returns true.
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
     * Signs in without the server. The typed password is checked against the salted hash saved at
     * the last online login, and the session is rebuilt from the stored challenge, config and
     * release JSON. The session is left inactive, marking it offline.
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
            cursor.close();
            cursor = null;

            try {
                encryptedPassword = AesUtil.hashWithSalt(password, FilrPreferences.getEncryptionKey(FilrRestService.this));
            } catch (Exception e) {
                Log.e(TAG, "doOfflineLogin(): failed to encode password.", e);
            }
            // Hashing the typed password the same way as login3 makes equal passwords produce
            // equal strings.
            if (encryptedPassword.equals(persistedEncryptedPassword)) {
                try {
                    String credential = userName + ":" + password;
                    String authorization = "Basic " + Base64.encodeToString(credential.getBytes("UTF-8"), Base64.NO_WRAP);

                    JSONObject loginChallengeJson = new JSONObject(rootJsonStr);
                    LoginChallenge loginChallenge = new LoginChallenge(loginChallengeJson);

                    JSONObject siteInfoJson = new JSONObject(selfJsonStr);
                    SiteInfo siteInfo = new SiteInfo(siteInfoJson);
                    siteInfo.setShareUrl(authorization);
                    siteInfo.setAppConfig(loginChallenge);
                    siteInfo.setHomeUrl(host);

                    if (releaseJsonStr != null) {
                        JSONObject releaseJson = new JSONObject(releaseJsonStr);
                        ReleaseInfo release = new ReleaseInfo(releaseJson);
                        siteInfo.setBranding(release);
                    }

                    FilrPreferences.setSignedOut(FilrRestService.this, false);
                    FilrAppState.getInstance().setConfig(FilrRestService.this, siteInfo);
                    // broadcastOnline sets the session active again after the next request the
                    // server answers.
                    FilrAppState.getInstance().setActive(false);

                    offlineLoginSuccess = true;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Closes the cursor when no account row matched.
        if (cursor != null) {
            cursor.close();
        }

        return offlineLoginSuccess;
    }

    /**
     * Walks the ancestry the same way as getFolderIdForItem2: it finds the first ancestor cached
     * directly under the collection's root, saves every later ancestor under it, and returns the
     * last row id. It returns -1 when the root or the match is missing.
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
     * POSTs the device id and description to the session's mobile-devices url and returns the
     * device record, whose url checkDeviceStatus stores.
     */
    private UserDetails registerMobileDevice(String deviceId) throws ServiceException2, IOException, JSONException {
        UserDetails userDetails = null;

        SiteInfo config = FilrAppState.getInstance().getConfig();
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
     * POSTs synchronize=true to the file's metadata url and returns the server's fresh item. It
     * returns null when there is no session, no metadata url, or the request or parse fails with
     * IOException or JSONException.
     */
    public static FilrItem synchronizeFileMetadata(Context context, FilrItem file) throws ServiceException2 {
        SiteInfo config = FilrAppState.getInstance().getConfig();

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
     * Carries out command 28: POSTs binder_id=<destination entry id> to the item's parent-folder
     * url, then replaces the local row with the server's item under dest's row. A folder that was
     * downloaded gets a download record for the new item.
     */
    private FilrItem copyItem(FilrItem item, FilrItem dest) throws ServiceException2, IOException, JSONException {
        SiteInfo config = FilrAppState.getInstance().getConfig();
        if (config == null) {
            throw new ServiceException2(401);
        } else if (TextUtils.isEmpty(item.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty."); //$NON-NLS-1$
        }

        FilrItem new_item = null;
        JSONObject file_json = null;
        // Read before the request, because the old row is deleted once the server answers.
        boolean offline = FilrDatabaseHelper.isFolderDownloaded(this.getApplication(), item);

        // build form data
        String formString = "binder_id=" + URLEncoder.encode("" + dest.getEntryId(), "UTF-8");

        Map<String, String> addHeaders = new HashMap<String, String>();
        addHeaders.put("OAuthorization", config.getFileUrl());

        file_json = executeRequest(config.getHomeUrl(), "POST",item.getParentFolderUrl(), config.getShareUrl(), formString, "application/x-www-form-urlencoded", addHeaders);

        Log.d(TAG, file_json.toString(2));

        if (file_json != null) {
            FilrDatabaseHelper.deleteFile(this, item);

            new_item = new FilrItem(file_json);

            new_item.setParentFolderId(dest.getRowId());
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
     * Fetches the item's ancestry. For each of the five collections whose cached root appears in
     * it, the item is saved under the deepest ancestor, and the method returns (collection, saved
     * row id) pairs. Errors are logged and return the pairs found so far.
     */
    private List<Pair<FileSection, Long>> getFolderIdsForItem(FilrItem item) {
        List<Pair<FileSection, Long>> folders = new ArrayList<Pair<FileSection, Long>>();

        try {
            String url = item.getAncestryUrl();
            if (TextUtils.isEmpty(url)) {
                throw new IllegalStateException("Item is missing ancestry URL."); //$NON-NLS-1$
            }

            SiteInfo config = FilrAppState.getInstance().getConfig();
            JSONObject ancestry = callWithToken(config.getHomeUrl(), url, config.getShareUrl(), config.getFileUrl(), null);
            if (ancestry != null) {
                JSONArray ancestry_arr = ancestry.getJSONArray("items");

                FileSection[] collectionTypes = { FileSection.MY_FILES, FileSection.NET_FOLDERS, FileSection.SHARED_WITH_ME, FileSection.SHARED_BY_ME, FileSection.PUBLIC };

                for (FileSection collectionType : collectionTypes) {
                    // Each call walks the whole ancestry again and saves ancestors below the root
                    // it finds.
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
     * Command 34 fetches the zone configuration and stores it for the account; the result is not
     * used.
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
     * Command 24 renames the item on the server to its current name, using the folder path or the
     * file path in the handler.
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
     * Command 36 asks for the item's lool link. The callback gets -2 when the server's reason is
     * "lool_disabled", and -1 for any other failure.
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
     * Moves the item through command 28. A destination equal to the item's current parent fails at
     * once with 409, without starting the service.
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
     * Runs on a pool thread and dispatches by command number; each handler replies through
     * receiver. Unknown numbers are only logged and get no reply.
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
            addComment(receiver, intent);
            break;
        case 6:
            getComments(receiver, intent);
            break;
        case 7:
            doGetContact(receiver, intent);
            break;
        case 12:
            // Command 12 is the unfiltered what's-new listing; command 13 below is the
            // per-collection one.
            getWhatsNew(receiver, intent);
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
            renameItem(receiver, intent);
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
            getChildItems(receiver, intent);
            break;
        case 13:
            FileSection section = FileSection.fromOrdinal(intent.getIntExtra(FilrRestService.FILTER_KEY, -1));
            getWhatsNew(receiver, intent, section);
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
     * Handles command 34: fetches the zone configuration, saves its JSON on the account matched by
     * site name and home url, and returns "allow_commenting". A missing zone url or a missing key
     * fails the request.
     */
    private void fetchZoneConfig(ResultReceiver receiver) {
        Bundle bundle = new Bundle();

        try {
            SiteInfo config = FilrAppState.getInstance().getConfig();
            if (config == null) {
                throw new ServiceException2(401);
            }

            String siteName = config.getSiteName();
            String hostUrl = config.getHomeUrl();

            LoginChallenge challenge = config.getAppConfig();
            if (challenge == null || TextUtils.isEmpty(challenge.getZoneConfigUrl())) {
                throw new IllegalStateException("Missing zone_config URL."); //$NON-NLS-1$
            }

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

        SiteInfo config = FilrAppState.getInstance().getConfig();
        FilrItem file = (FilrItem) intent.getParcelableExtra(FILR_ITEM_KEY);

        String loolLink = null;
        JSONObject response = null;
        try {

            String auth = config.getShareUrl();
            Map<String, String> addHeaders = new HashMap<String, String>();

            String path = "/files/" + file.getVibeFileId() + "/loollink";

            // The OAuth token is sent only when both credentials are present.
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

            if (response == null) {
                bundle.putString(FILR_REASON_KEY, "");
                receiver.send(2, bundle);
                return;
            }

            try {
                loolLink = response.getString(FILR_LOOL_LINK);
            } catch (JSONException e) {
                String reason = response.optString(FILR_REASON_KEY);
                bundle.putString(FILR_REASON_KEY, reason);
                receiver.send(2, bundle);
                e.printStackTrace();
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
            bundle.putString(FILR_REASON_KEY, "");
            bundle.putSerializable("exception", e);
            receiver.send(2, bundle);
            return;
        }

        // Both puts store the same link under the same key.
        bundle.putString(FILR_LOOL_LINK, loolLink);

        bundle.putString(FILR_LOOL_LINK, loolLink);
        receiver.send(1, bundle);

    }

    /**
     * True when a row exists for the contact id; errors count as false.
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

    /**
     * GETs an avatar image and returns it re-encoded as PNG bytes, or null when the body isn't a
     * decodable image. Any status other than 200 throws ServiceException2. Unlike executeRequest,
     * it follows redirects.
     */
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

            // Null key and trust managers give the platform defaults; the resulting factory
            // replaces the process-wide default.
            sslContext.init(null, null, null);

            HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(sslContext.getSocketFactory()));
        } catch (Exception e) {
            Log.e(TAG, "Failed to set the ssl socket factory");
        }

        // set the authorization header
        Map<String, String> addHeaders = new HashMap<String, String>();
        addHeaders.put("OAuthorization", newAuthString);
        // The empty Accept value is skipped by setRequestHeaders.
        setRequestHeaders(connection, authorizationString, "", addHeaders);

        connection.setRequestMethod("GET"); //$NON-NLS-1$

        connection.connect();
        int httpResponseCode = connection.getResponseCode();
        if (httpResponseCode != HttpsURLConnection.HTTP_OK) {
            Log.e(TAG, "Http request ( " + path + " ) returned an error (" + httpResponseCode + ")");
            connection.disconnect();
            connection = null;

            // throw a ServiceException
            throw new ServiceException2(httpResponseCode);
        } else {

            Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                blob = stream.toByteArray();
            }
        }

        connection.disconnect();
        connection = null;

        return blob;

    }


    /**
     * Local broadcast channel for the online, offline, certificate, auth and wipe notices.
     * onStartCommand sets it and onDestroy clears it.
     */
    private static LocalBroadcastManager broadcastManager;

    /**
     * Carries out command 29: POSTs file_name and source_id (the file's server file id) to the
     * folder's files url, and saves the returned file under the folder's row.
     */
    private FilrItem copyFile(FilrItem item, FilrItem folder) throws ServiceException2, IOException, JSONException {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        if (TextUtils.isEmpty(item.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty.");
        }
        // Example: name "a b.txt" and id 55 give "file_name=a+b.txt&source_id=55".
        final String postBody = "file_name=" + URLEncoder.encode(item.getName(), "UTF-8") + "&source_id=" + URLEncoder.encode("" + item.getVibeFileId(), "UTF-8");
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("OAuthorization", siteInfo.getFileUrl());
        JSONObject data = executeRequest(siteInfo.getHomeUrl(), "POST",
                folder.getFilesUrl(), siteInfo.getShareUrl(), postBody,
                "application/x-www-form-urlencoded", extraHeaders);
        Log.d("FilrRestService", data.toString(2));
        FilrItem newFile = null;
        if (data != null) {
            newFile = new FilrItem(data);
            newFile.setParentFolderId(folder.getRowId());
            FilrDatabaseHelper.saveFile(this, newFile, null, null);
        }
        return newFile;
    }

    /**
     * GETs uri and returns the first element of its "attachments" array; an empty array throws
     * JSONException.
     */
    private FilrItem getAttachment(String uri) throws ServiceException2, IOException, JSONException {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        if(siteInfo == null) {
            throw new ServiceException2(401);
        }
        JSONObject object = callWithToken(siteInfo.getHomeUrl(), uri,
                siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
        JSONArray links = object.getJSONArray("attachments");
        JSONObject attachment = links.getJSONObject(0);
        return new FilrItem(attachment);
    }

    /**
     * Builds the User-Agent once and reuses it; the method is synchronized, so concurrent callers
     * see a single build.
     */
    public static synchronized String getUserAgent(Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = buildUserAgent(context);
        }
        return userAgent;
    }

    /**
     * Lists (collection, row id) for each local file row of the same entry whose collection is
     * known.
     */
    private List<Pair<FileSection,Long>> getItemTypes(FilrItem file){
        List<Pair<FileSection, Long>> pairList = new ArrayList<>();
        List<FilrItem> items = FilrDatabaseHelper.getFilesForEntry(this, file.getEntryId());
        for(FilrItem item : items) {
            FileSection type = FilrDatabaseHelper.getCollectionTypeForEntry(this, item);
            if(type != FileSection.UNKNOWN ) {
                Pair<FileSection, Long> pair = new Pair<>(type, item.getRowId());
                pairList.add(pair);
            }
        }
        return pairList;
    }

    /**
     * Command 18 returns the item's share settings, from a 30-minute cache when possible. The
     * callback may be called twice when a stale cached copy is refreshed.
     */
    public static void requestAccess(Context context, final FilrItem item, final TaskCallback<ShareSettings> callback) {
        Intent intent = new Intent(context, FilrRestService.class);
        intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    ShareSettings access = resultData.getParcelable("access");
                    if (callback != null) {
                        callback.onResult(access);
                    }
                } else if (resultCode == 2) {
                    Exception exception = (Exception)resultData.getSerializable("exception");
                    int code = resultData.getInt("response_code");
                    if (callback != null) {
                        callback.onError(code, exception);
                    }
                }
            }
        });
        intent.putExtra("command", 18);
        intent.putExtra("filr_item", item);
        context.startService(intent);
    }

    /**
     * Command 29 copies the file into destinationFolder through copyFile.
     */
    public static void copyItem(Context context, final FilrItem file, final FilrItem destinationFolder, final TaskCallback<Bundle> callback) {
        Intent intent = new Intent(context, FilrRestService.class);
        intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    Log.d("FilrRestService", "copy finished");
                    if (callback != null) {
                        callback.onResult(resultData);
                    }
                } else if (resultCode == 2) {
                    Log.d("FilrRestService", "copy returned an error");
                    Exception exception = (Exception) resultData.getSerializable("exception");
                    int code = resultData.getInt("response_code");
                    if (callback != null) {
                        callback.onError(code, exception);
                    }
                }
            }
        });
        intent.putExtra("command", 29);
        intent.putExtra("filr_item", file);
        intent.putExtra("filr_folder", destinationFolder);
        context.startService(intent);
    }

    /**
     * Loads one page of a folder whose listing is split into folder and file urls, syncing each
     * part separately. It replies 1 with "total_count" when anything was fetched or neither part
     * failed, and 2 otherwise. A 304 on either part counts as no error.
     */
    private void getChildItems2(ResultReceiver receiver, Intent intent) {
        int totalCount = 0;
        Bundle b = new Bundle();
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        Exception folderError = null;
        Exception fileError = null;
        FilrItem parentFolder = intent.getParcelableExtra("parent_folder");
        final int startingIndex = intent.getIntExtra("first", 0);
        // Entry type 10 fetches the child folders, 11 the child files.
        try {
            ArrayList<FilrItem> children = fetchFolderPage(siteInfo, parentFolder,
                    startingIndex, 10);
            if (children != null) {
                FilrDatabaseHelper.syncFolderEntries(this, children, parentFolder, startingIndex);
                totalCount += children.size();
            }
        } catch (ServiceException2 e) {
            if(e.getStatusCode() == 304) {
                Log.d("FilrRestService", "doGetChildItems(): HTTP 304 (Nothing new)");
            } else {
                Log.e("FilrRestService", "doGetChildItems(): exception caught", e);
                folderError = e;
                b.putSerializable("exception", e);
            }
        } catch (Exception e) {
            Log.e("FilrRestService", "doGetChildItems(): exception caught", e);
            folderError = e;
            b.putSerializable("exception", e);
        }
        try {
            List<FilrItem> children = fetchFolderPage(siteInfo, parentFolder,
                    startingIndex, 11);
            if (children != null) {
                FilrDatabaseHelper.syncFileEntries(this, children, parentFolder, startingIndex);
                totalCount += children.size();
            }
        } catch (ServiceException2 e) {
            if(e.getStatusCode() == 304) {
                Log.d("FilrRestService", "doGetChildItems(): HTTP 304 (Nothing new)");
            } else {
                Log.e("FilrRestService", "doGetChildItems(): exception caught", e);
                fileError = e;
                b.putSerializable("exception", e);
            }
        } catch (Exception e) {
            Log.e("FilrRestService", "doGetChildItems(): exception caught", e);
            fileError = e;
        }
        getContentResolver().notifyChange(FilrDatabaseProvider.FOLDER_URI, null);
        getContentResolver().notifyChange(FilrDatabaseProvider.FILE_URI, null);
        getContentResolver().notifyChange(FilrDatabaseProvider.FILE_LISTING_URI, null);
        if(totalCount > 0 || (folderError == null && fileError == null)) {
            b.putInt("total_count", totalCount);
            receiver.send(1, b);
        } else {
            receiver.send(2, b);
        }
    }

    /**
     * Checks only the network monitor's connection state, without making a request, then
     * broadcasts online or counts an offline failure. It needs onStartCommand to have set
     * dataStore.
     */
    public static boolean ensureSession() {
        boolean online = false;
        if(dataStore.isConnected()) {
            online = true;
            broadcastOnline();
        } else {
            notifyOffline((Exception)null);
        }
        return online;
    }

    /**
     * Builds access rights locally for the reserved roots; only id -100, the My Files root in
     * getRootFolder, gets Contributor.
     */
    private ShareSettings getAccessRights(FilrItem item) {
        ShareSettings access = new ShareSettings();
        // The root of all items grants contributor rights.
        if(item.getEntryId() == -100L) {
            access.setRole(ShareRole.Contributor);
        }
        return access;
    }

    /**
     * Carries out command 30: POSTs title and source_id (the folder's entry id) to the parent's
     * folders url, and saves the returned folder under parent by row id and server binder id.
     */
    private FilrItem createItem(FilrItem newItem, FilrItem parent) throws ServiceException2,
            IOException, JSONException {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        if (TextUtils.isEmpty(newItem.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty.");
        }
        final String postBody = "title=" + URLEncoder.encode(newItem.getName(), "UTF-8") + "&source_id=" + URLEncoder.encode("" + newItem.getEntryId(), "UTF-8");
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("OAuthorization", siteInfo.getFileUrl());
        JSONObject data = executeRequest(siteInfo.getHomeUrl(), "POST",
                parent.getFoldersUrl(), siteInfo.getShareUrl(), postBody,
                "application/x-www-form-urlencoded", extraHeaders);
        Log.d("FilrRestService", data.toString(2));
        FilrItem newFile = null;
        if (data != null) {
            newFile = new FilrItem(data);
            newFile.setParentFolderId(parent.getRowId());
            newFile.setParentBinderId(parent.getEntryId());
            FilrDatabaseHelper.saveFolder(this, newFile);
        }
        return newFile;
    }

    /**
     * Installs the shared SSL defaults; a failure is rethrown unchecked, so onCreate fails with
     * it.
     */
    protected static void initSsl() {
        try {
            setupSslContext();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to initialize SSL.", e);
        }
    }

    /**
     * Command 30 copies the folder under destinationFolder through createItem.
     */
    public static void moveItem3(Context context, final FilrItem file, FilrItem destinationFolder, final TaskCallback<Bundle> callback) {
        Intent intent = new Intent(context, FilrRestService.class);
        intent.putExtra(receiverExtraKey, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 1) {
                    Log.d("FilrRestService", "copy finished");
                    if (callback != null) {
                        callback.onResult(resultData);
                    }
                } else if (resultCode == 2) {
                    Log.d("FilrRestService", "copy returned an error");
                    Exception exception = (Exception) resultData.getSerializable("exception");
                    int code = resultData.getInt("response_code");
                    if (callback != null) {
                        callback.onError(code, exception);
                    }
                }
            }
        });
        intent.putExtra("command", 30);
        intent.putExtra("filr_item", file);
        intent.putExtra("filr_folder", destinationFolder);
        context.startService(intent);
    }

    /**
     * Handles command 9 as a plain page load, with no share bookkeeping and no particular
     * collection.
     */
    private void getCollection(ResultReceiver receiver, Intent intent) {
        getChildItemsAndNotify(receiver, intent, false, FileSection.UNKNOWN);
    }

    /**
     * Runs once per process. It installs a TLS context using DefaultTrustManager as the default
     * socket factory, and a hostname verifier that also accepts hosts whose leaf certificate
     * DefaultTrustManager trusts. executeRequest later replaces the factory for each request.
     */
    protected static synchronized void setupSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        if (sslContext == null) {
            sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = {new DefaultTrustManager()};
            sslContext.init(null, trustManagers, null);

            HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(sslContext.getSocketFactory()));
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    if (!SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(s, sslSession)) {
                        X509Certificate x509Certificate = null;
                        try {
                            ByteArrayInputStream inStream = new ByteArrayInputStream(sslSession.getPeerCertificates()[0].getEncoded());
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            x509Certificate = (X509Certificate)cf.generateCertificate(inStream);
                            if (DefaultTrustManager.isTrustedCertificate(x509Certificate)) {
                                return true;
                            }
                        } catch (Exception e) {
                            Log.e("FilrRestService", "Exception while trying to verify hostname", e);
                        }
                        X509Certificate[] certificateChain = { x509Certificate };
                        throw new ServiceRuntimeException("Hostname did not match certificate", new CertificateChainException(null, certificateChain));
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Removes the downloaded branding files; failures are ignored.
     */
    private static void clearCache(Context context) {
        try {
            FileManager.getInstance(context).clearBranding();
        } catch (IOException | IllegalArgumentException e) {
            // Clearing the branding is best effort.
        }
    }

    /**
     * Handles command 17: loads the collection root and syncs its content, through
     * getChildItemsAndNotify when the root has a children url and through syncRootItems otherwise.
     */
    private void getParentFolder(ResultReceiver receiver, Intent intent) {
        Bundle b = new Bundle();
        FileSection collectionType = (FileSection)intent.getSerializableExtra("collection_type");
        FilrItem parentFolder = getRootItem(b, collectionType);
        if (parentFolder != null) {
            // getChildItemsAndNotify reads the parent from the intent, so the root is put there
            // first.
            intent.putExtra("parent_folder", parentFolder);
            b.putParcelable("parent_folder", parentFolder);
            if(!TextUtils.isEmpty(parentFolder.getChildrenUrl())) {
                getChildItemsAndNotify(receiver, intent, true, collectionType);
            } else {
                syncRootItems(intent, b, parentFolder);
            }
        }
        if(receiver != null) {
            // Success needs a root and no exception recorded by getRootItem or syncRootItems.
            if (parentFolder != null && b.getSerializable("exception") == null) {
                receiver.send(1, b);
            } else {
                receiver.send(2, b);
            }
        }
    }

    /**
     * Matches the five reserved root ids that getRootFolder assigns.
     */
    private boolean isSpecialFolder(FilrItem item) {
        // Special folders carry reserved negative entry ids.
        return item.getEntryId() == -100L || item.getEntryId() == -103L ||
                item.getEntryId() == -102L || item.getEntryId() == -101L ||
                item.getEntryId() == -104L;
    }

    /**
     * GETs the item's shares url and parses the reply as ShareSettings.
     */
    private ShareSettings fetchShares(FilrItem item) throws ServiceException2, IOException, JSONException {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        String url = item.getSharesUrl();
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Item must have a shares URL");
        }
        JSONObject object = callWithToken(siteInfo.getHomeUrl(), url,
                siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
        return new ShareSettings(object);
    }

    /**
     * Builds the device description sent to the server, in the form "<model>; Android <release>;
     * <appName> <version>". The version falls back to "0" when the package can't be found.
     */
    private static String createUserAgent(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Must pass a valid context");
        }

        String appName = "Filr Android";
        String version = "0";
        try {
            PackageManager manager = context.getPackageManager();
            if (manager != null) {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(getDeviceModel());
        builder.append("; " + "Android " + Build.VERSION.RELEASE + ";");
        builder.append(" " + appName + " " + version);
        Log.d("FilrRestService", "User agent is " + builder.toString());
        return builder.toString();
    }

    /**
     * Handles command 7. A missing contact still replies 1, just without "CONTACT".
     */
    private void doGetContact(ResultReceiver resultReceiver, Intent intent) {
        Bundle bundle = new Bundle();
        String url = intent.getStringExtra("uri");
        long entryId = intent.getLongExtra("CONTACT_ID", 0);
        try {
            Contact contact = getContact(entryId, url);
            if (contact != null) {
                bundle.putString("CONTACT", contact.getDisplayName());
            }
            resultReceiver.send(1, bundle);
        } catch (Exception e) {
            bundle.putSerializable("exception", e);
            resultReceiver.send(2, bundle);
            Log.e("FilrRestService", "exception during doGetContact", e);
        }
    }

    public static boolean isDeviceWiped() {
        return deviceWiped;
    }

    /**
     * Builds the User-Agent header in the form "<appName>/<version> (<model>; Android <release>;
     * Build <display>)".
     */
    private static String buildUserAgent(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Must pass a valid context");
        }

        String version = "0";
        String appName = "FilrAndroid";
        try {
            PackageManager manager = context.getPackageManager();
            if (manager != null) {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(appName).append("/").append(version);
        String deviceModel = getDeviceModel();
        builder.append(" (" + deviceModel);
        builder.append("; " + "Android " + Build.VERSION.RELEASE + ";");
        builder.append(" Build " + Build.DISPLAY + ")");

        Log.d("FilrRestService", "User agent is " + builder.toString());
        return builder.toString();
    }

    /**
     * Registers or checks the device after an online login, only when the server supports a device
     * list. Failures are logged, so the login still counts as successful.
     */
    private void setupDevice() {
        try {
            if (FeatureSupport.isSupported(FeatureSupport.ServerDeviceList)) {
                checkDeviceStatus();
            }
        } catch (Exception e) {
            Log.e("FilrRestService", "Failed to setup device", e);
        }
    }

    /**
     * Handles command 12: fetches the session-wide what's-new listing, stores it under
     * FileSection.All and returns the total. With no session it sends no reply.
     */
    private void getWhatsNew(ResultReceiver receiver, Intent intent) {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        if (siteInfo == null) {
            return;
        }
        Bundle b = new Bundle();
        final int startIndex = intent.getIntExtra("start_index", 0);
        try {
            String url;
            if (startIndex == 0) {
                url = (siteInfo.getAppConfig().getWhatsNewUrl() + "?text_descriptions=true&parent_binder_paths=true&count="
                        + getResources().getInteger(R.integer.whatnew_initial_item_count));
            } else {
                url = (siteInfo.getAppConfig().getWhatsNewUrl() + "?text_descriptions=true&parent_binder_paths=true&count="
                        + getResources().getInteger(R.integer.whatnew_initial_item_count)) + "&first=" + startIndex;
            }
            JSONObject whatsNewAll = callWithToken(siteInfo.getHomeUrl(), url,
                    siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
            int totalCount = whatsNewAll.getInt("total");
            JSONArray items = whatsNewAll.optJSONArray("items");
            storeEntries(items, FileSection.All);
            b.putInt("total_count", totalCount);
            b.putParcelable("user", siteInfo);
            receiver.send(1, b);
        } catch (Exception e) {
            b.putSerializable("exception", e);
            receiver.send(2, b);
            Log.e("FilrRestService", "exception during Get WhatsNew All", e);
        }
    }

    /**
     * Deletes the item on the server, folders by entry url and files by content url, and then
     * locally: first its shares, then the folder's tree or the file row and its download record.
     */
    private void deleteItem(FilrItem item) throws ServiceException2, IOException, JSONException {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        if ((TextUtils.isEmpty(item.getContentUrl()) && !item.isFolder()) || (item.isFolder() && TextUtils.isEmpty(item.getEntryUrl()))) {
            throw new IllegalStateException("Item Entry URL cannot be empty.");
        }
        if (item.isFolder()) {
            sendDelete(siteInfo.getHomeUrl(), item.getEntryUrl(), siteInfo.getShareUrl(), siteInfo.getFileUrl());
        } else if(!item.isFolder()) {
            sendDelete(siteInfo.getHomeUrl(), item.getContentUrl(), siteInfo.getShareUrl(), siteInfo.getFileUrl());
        }
        FilrDatabaseHelper.deleteSharesForEntry(this, item);
        if (item.isFolder()) {
            FilrDatabaseHelper.deleteEntryTree(this, item);
        } else {
            FilrDatabaseHelper.deleteFile(this, item);
            // findDownloadRowId gives -1 when the file was never downloaded.
            long id = FilrDatabaseHelper.findDownloadRowId(this, item.getEntryId());
            if(id > -1) {
                FilrDatabaseHelper.deleteDownload(this, id);
            }
        }
    }

    /**
     * Registers the device when the stored device url or id is missing, reusing a stored id if
     * there is one. Otherwise it reports a login and, if the server asks, wipes local data,
     * reports the wipe, signs out and broadcasts DEVICE_WIPED. A 404 re-registers under the same
     * id; other status errors are ignored.
     */
    private void checkDeviceStatus() throws ServiceException2, IOException, JSONException {
        String deviceUrl = FilrPreferences.getDeviceUrl(this);
        String deviceId = FilrPreferences.getDeviceId(this);
        if(TextUtils.isEmpty(deviceUrl) || TextUtils.isEmpty(deviceId)) {
            if(TextUtils.isEmpty(deviceId)) {
                deviceId = generateUuid();
            }
            UserDetails device = registerMobileDevice(deviceId);
            FilrPreferences.setDeviceUrl(this, device.getUrl());
            FilrPreferences.setDeviceId(this, deviceId);
            return;
        }
        UserDetails device;
        try {
            device = updateDeviceStatus(deviceUrl, false);
            if (device.isWipeRequested()) {
                // Need to wipe the device.
                wipeDevice();
                device = updateDeviceStatus(deviceUrl, true);
                FilrAppState.getInstance().setConfig(this, null);
                broadcastManager.sendBroadcast(new Intent("com.novell.filr.android.DEVICE_WIPED"));
            }
        } catch (ServiceException2 se) {
            if (se.getStatusCode() == 404) {
                device = registerMobileDevice(deviceId);
                FilrPreferences.setDeviceUrl(this, device.getUrl());
            }
        }
    }

    /**
     * Handles command 6: finds the entry's "reply_tree" link, fetches the tree and flattens it. It
     * then prunes cached comments that are gone, refreshes their authors and saves each comment.
     */
    private void getComments(ResultReceiver receiver, Intent intent) {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        if (siteInfo == null) {
            return;
        }
        Bundle b = new Bundle();

        String reply_tree = "";
        long entryId = intent.getLongExtra("filr_item_entryID", 0);
        String url = intent.getStringExtra("uri");
        try {
            JSONObject object = callWithToken(siteInfo.getHomeUrl(), url,
                    siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
            JSONArray links = object.getJSONArray("links");
            for (int index = 0; index < links.length(); ++index) {
                JSONObject link = links.getJSONObject(index);
                if (link.getString("rel").equals("reply_tree")) {
                    reply_tree = link.getString("href");
                    break;
                }
            }
            ArrayList<Comment> comments = new ArrayList<Comment>();
            JSONObject replyTreeObj = callWithToken(siteInfo.getHomeUrl(),
                    reply_tree + "?text_descriptions=true", siteInfo.getShareUrl(),
                    siteInfo.getFileUrl(), null);
            if(replyTreeObj.has("children")) {
                JSONArray children = replyTreeObj.getJSONArray("children");
                if (children.length() > 0) {
                    parseCommentTree(children, entryId, 0, comments, "");
                }
            }
            if (comments.size() > 0) {
                FilrDatabaseHelper.deleteRemovedComments(this, comments, entryId);
                refreshFromItems(siteInfo, comments);
                for (Comment comment : comments) {
                    FilrDatabaseHelper.saveComment(this, comment);
                }
            }
            // The list is cleared before replying, so "items" is always empty.
            comments.clear();
            b.putParcelableArrayList("items", comments);
            b.putParcelable("user", siteInfo);
            receiver.send(1, b);
        } catch (Exception e) {
            b.putSerializable("exception", e);
            receiver.send(2, b);
            Log.e("FilrRestService", "exception during Get Comments", e);
        }
    }

    /**
     * Renames a file: POSTs name=<new name> to its name url and writes the returned name into the
     * local rows.
     */
    private void renameItem(FilrItem item) throws ServiceException2, IOException,
            JSONException {
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        if (TextUtils.isEmpty(item.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty.");
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("name=");
        builder.append(URLEncoder.encode(item.getName(), "UTF-8"));

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("OAuthorization", siteInfo.getFileUrl());
        JSONObject data = executeRequest(siteInfo.getHomeUrl(), "POST", item.getNameUrl(),
                siteInfo.getShareUrl(), builder.toString(), "application/x-www-form-urlencoded",
                extraHeaders);
        Log.d("FilrRestService", data.toString(2));
        if (data != null) {
            item = new FilrItem(data);
            FilrDatabaseHelper.updateFileName(this, item);
        }
    }

    private void wipeDevice() {
	    /* Steps for wiping the device
         * --Clear cache
         * --Clear Database
         */
        try {
            FileManager fm = FileManager.getInstance(this);
            fm.clearStorage();
            FilrDatabaseHelper.deleteAllData(this);
            FilrPreferences.resetDeviceSettings(this);
        } catch (IOException e) {
            Log.e("FilrRestService", "Wipe failed", e);
        }
    }

    /**
     * Handles command 8: posts a comment to uri or, for a reply, to the "replies" link found on
     * uri. The title is the localized reply prefix plus the given title. It replies 1 with the new
     * id.
     */
    private void addComment(ResultReceiver receiver, Intent intent) {
        Bundle b = new Bundle();
        String commentTitle = intent.getStringExtra("reply_comment_title");
        String commentText = intent.getStringExtra("reply_comment_text");
        SiteInfo siteInfo = FilrAppState.getInstance().getConfig();
        String url = intent.getStringExtra("uri");
        boolean isReply = intent.getBooleanExtra("uritype", false);

        try {
            Integer respCode = 0;
            if (isReply) {
                JSONObject object = callWithToken(siteInfo.getHomeUrl(), url,
                        siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
                JSONArray reply_tree = object.getJSONArray("links");
                for (int index = 0; index < reply_tree.length(); ++index) {
                    JSONObject link = reply_tree.getJSONObject(index);
                    if (link.getString("rel").equals("replies")) {
                        url = link.getString("href");
                        break;
                    }
                }
            }
            JSONObject commentData = new JSONObject();
            JSONObject description = new JSONObject();
            description.put("text", commentText);
            description.putOpt("format", 2);
            commentData.putOpt("description", description);
            commentData.put("title", getString(R.string.email_re_header) + commentTitle);
            JSONObject data = callWithToken(siteInfo.getHomeUrl(), url,
                    siteInfo.getShareUrl(), siteInfo.getFileUrl(), commentData);
            long id = data.getLong("id");
            b.putInt("response_code", respCode);
            b.putLong("comment_id", id);
            receiver.send(1, b);
        } catch (Exception e) {
            Log.e("FilrRestService", "exception during Add Comments", e);
            if (e instanceof ServiceException2) {
                b.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            b.putSerializable("exception", e);
            receiver.send(2, b);
        }
    }

	private static final String LOGCAT = "FilrRestService";

    /**
     * Registers this service for connection changes in onCreate; onDestroy releases it.
     */
    private NetworkMonitor.CallbackHolder bindingCallback;

	/**
	 * Renames a folder: POSTs title=<name> to its name url and saves the returned folder by vibe
	 * id.
	 */
	private void renameFolder(FilrItem folder) throws ServiceException2, IOException, JSONException {
		SiteInfo config = FilrAppState.getInstance().getConfig();
		if (config == null) {
			throw new ServiceException2(401);
		}

		String nameUrl = folder.getNameUrl();
		if (TextUtils.isEmpty(nameUrl)) {
			throw new IllegalStateException("Item Content URL cannot be empty.");
		}

		String postData = "title=" + URLEncoder.encode(folder.getName(), "UTF-8");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("OAuthorization", config.getFileUrl());

		JSONObject results = executeRequest(config.getHomeUrl(), "POST", nameUrl, config.getShareUrl(), postData, "application/x-www-form-urlencoded", headers);
		Log.i(LOGCAT, results.toString(2));
		if (results != null) {
			FilrDatabaseHelper.saveFolderByVibeId(this, new FilrItem(results));
		}
	}

    /**
     * Handles command 35: fetches the device record and performs the wipe when one is requested.
     * Errors are only logged, and no reply is sent.
     */
    private void checkDeviceWiped() {
        try {
            String url = FilrPreferences.getDeviceUrl(this);
            UserDetails response = fetchUserObject(url);
            if (response.isWipeRequested()) {
                wipeDevice();
                updateDeviceStatus(response.getUrl(), true);

                FilrAppState.getInstance().setConfig(this, null);

                Intent intent = new Intent("com.novell.filr.android.DEVICE_WIPED");
                broadcastManager.sendBroadcast(intent);
            }
        } catch(Exception e) {
            Log.e(LOGCAT, "Failed to get device object.", e);
        }
    }

	/**
	 * Handles command 5 through getAttachment.
	 */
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

	/**
	 * Sent by executeRequest on every 401, after the session has been cleared.
	 */
	private static void broadcastAuthFailed() {
		Intent intent = new Intent("com.novell.filr.android.AUTH_FAILED");
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Handles command 0: an online login first. When it fails for a reason other than a rejected
     * login, a stored account may be used offline.
     */
    private void login2(ResultReceiver receiver, Intent incoming) {
        Bundle data = new Bundle();

        String serverUrl = incoming.getStringExtra("address");
        String username = incoming.getStringExtra("username");
        String password = incoming.getStringExtra("password");
        boolean updateConfig = incoming.getBooleanExtra("check_server", false);
        try {
            SiteInfo user = login3(serverUrl, username, password, updateConfig);
            data.putParcelable("user", user);
            receiver.send(1, data);

            // Device registration runs after the reply, so the login result isn't held up by it.
            setupDevice();
        }
        catch (ServiceException2 se){
            boolean error = true;
            // A 401 is always reported; other failures may fall back to an offline login
            if (se.getStatusCode() != 401 && offlineLogin(serverUrl, username, password)) {
                error = false;
            }
            if (!error) {
                receiver.send(1, data);
            }
            else {
                data.putInt("response_code", se.getStatusCode());
                data.putSerializable("exception", se);
                receiver.send(2, data);
            }
        }
        catch (Exception e) {
            // RetryAfterException carries the status of the redirect or token step for the caller.
            if(e instanceof RetryAfterException){
                Log.e(LOGCAT, "Putting the response code for the exception before returning "+((RetryAfterException)e).responseCode());
                data.putInt("response_code", ((RetryAfterException)e).responseCode());
                data.putSerializable("exception", e);
                receiver.send(2, data);
            } else {

                boolean error = true;
                // Certificate problems, disabled mobile access and a product mismatch are reported
                // without trying an offline login.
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

    /**
     * Resets the offline count, marks the session active and broadcasts STATUS_ONLINE, adding
     * ShowToast only when the session was inactive.
     */
    private static void broadcastOnline() {
        offlineFailureCount = 0;
        Intent intent = new Intent("com.novell.filr.android.STATUS_ONLINE");
        if (!FilrAppState.getInstance().isActive()) {
            intent.putExtra("ShowToast", true);
        }
        FilrAppState.getInstance().setActive(true);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles command 1, using the search and session passed in the intent rather than the current
     * session. An offline device gets no reply.
     */
    private void search(final ResultReceiver receiver, final Intent intent) {
        if (ensureSession()) {
            Bundle data = new Bundle();
            try {
                SearchResults searchConfig = intent.getParcelableExtra("search");
                SiteInfo userConfig = intent.getParcelableExtra("user");
                if (searchConfig != null && userConfig != null) {
                    runSearch(userConfig, searchConfig);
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
		if (deviceModel.equals("sdk")) {
			deviceModel = "Android Emulator";
		}
		return deviceModel;
	}

    /**
     * Handles command 14: fetches the items listed in "file_ids" in one request and returns them
     * without saving. No ids returns an empty list.
     */
    private void getRootItems(final ResultReceiver receiver, final Intent intent) {
        final ArrayList<FilrItem> results = new ArrayList<FilrItem>();

        Bundle data = new Bundle();
        try {
            SiteInfo config = FilrAppState.getInstance().getConfig();
            String[] fileIds = intent.getStringArrayExtra("file_ids");
            if (fileIds != null && fileIds.length > 0) {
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

    /**
     * Handles command 32: links the item into the local folder tree of its collection. For other
     * collections it tries My Files, Net Folders, Shared with Me and Shared by Me in that order,
     * until one holds its ancestry. It replies 2 when none does.
     */
    private void cacheItem(final ResultReceiver receiver, final Intent intent) {
        FilrItem fileItem = intent.getParcelableExtra("filr_item");
        if (fileItem == null) {
            throw new IllegalStateException("Must have an item to cache");
        }

        FileSection collectionType = (FileSection)intent.getSerializableExtra("collection_type");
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

            default:
                folderId = getFolderIdForItem2(fileItem, FileSection.MY_FILES);

                if (folderId == -1) {
                    folderId = getFolderIdForItem2(fileItem, FileSection.NET_FOLDERS);
                }

                if (folderId == -1) {
                    folderId = getFolderIdForItem2(fileItem, FileSection.SHARED_WITH_ME);
                }

                if (folderId == -1) {
                    folderId = getFolderIdForItem2(fileItem, FileSection.SHARED_BY_ME);
                }
                break;
        }

        Bundle data = new Bundle();
        data.putParcelable("filr_item", fileItem);

        if (folderId != -1) {
            receiver.send(1, data);
        } else {
            receiver.send(2, data);
        }
    }

    /**
     * Handles command 16: saves a recent-items row for the item under its collection. It uses the
     * item's existing local rows first, and otherwise places the item through its ancestry; the
     * item is then saved with its folder path.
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
                // An item lacking a search or ancestry url is fetched again by its entry url.
                fileItem = this.getAttachment(fileItem.getEntryUrl());
            }

            FileSection collectionType = (FileSection)intent.getSerializableExtra("collection_type");
            if (collectionType == FileSection.SHARED_BY_ME) {
                // Also save the entry under its own collection type
                intent.putExtra("collection_type", getCollectionType(fileItem));
                // Shared-by-me items are also recorded under the collection their path belongs to.
                // The null receiver keeps the inner call silent, while the local collectionType
                // stays SHARED_BY_ME.
                addToRecent(null, intent);
            }

            if (collectionType == null) {
                throw new IllegalStateException("Must have a collection type");
            }

            // These collection types match any collection
            if (collectionType == FileSection.All || collectionType == FileSection.DOWNLOADS || collectionType == FileSection.GLOBAL_SEARCH) {
                collectionType = FileSection.UNKNOWN;
            }

            long recentId = -1;
            List<Pair<FileSection, Long>> itemTypes = getItemTypes(fileItem);
            for (Pair<FileSection, Long> pair : itemTypes) {
                // Only the first pair that matches the collection is saved.
                if (collectionType != FileSection.UNKNOWN && pair.first != collectionType) {
                    continue;
                }
                recentId = FilrDatabaseHelper.saveRecentEntry(this, pair.second, new Date(), pair.first);
                break;
            }

            // Nothing matched by item type, so try the item's folders
            if (recentId == -1) {
                // The ancestry lookup also saves the item under each matching root.
                List<Pair<FileSection, Long>> folderIds = getFolderIdsForItem(fileItem);
                for (Pair<FileSection, Long> pair : folderIds) {
                    if (collectionType != FileSection.UNKNOWN && pair.first != collectionType) {
                        continue;
                    }
                    recentId = FilrDatabaseHelper.saveRecentEntry(this, pair.second, new Date(), pair.first);
                    break;
                }
            }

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

    /**
     * Handles command 33: marks the share SAVING locally, saves it on the server, and stores the
     * reply as SAVED. On failure the input share is stored as ERROR.
     */
    private void saveShare(ResultReceiver receiver, Intent intent) {
        Share inputShare = intent.getParcelableExtra("share");
        if (inputShare == null) {
            throw new IllegalStateException("Must pass a share in the intent");
        }

        Bundle data = new Bundle();
        try {
            FilrItem filrItem = intent.getParcelableExtra("filr_item");

            boolean notify = intent.getBooleanExtra("notify", false);

            inputShare.setModifiedState(SyncState.SAVING);
            FilrDatabaseHelper.saveShare(FilrRestService.this, inputShare);

            Share newShare  = saveShare(inputShare, filrItem, notify);
            newShare.setModifiedState(SyncState.SAVED);
            FilrDatabaseHelper.saveShare(this, newShare);
            data.putParcelable("share", newShare);
            receiver.send(1, data);
        } catch (Exception e) {
            Log.e(LOGCAT, "Failed to save share", e);
            inputShare.setModifiedState(SyncState.ERROR);
            FilrDatabaseHelper.saveShare(this, inputShare);
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * Handles command 20: saves the share on the server and caches the reply, without marking
     * local states.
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

    /**
     * Handles command 26 through createShare; success sends an empty bundle.
     */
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
            newShare.setModifiedState(SyncState.SAVED);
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
     * Handles command 27 through saveItem, which performs the delete.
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
            share.setModifiedState(SyncState.ERROR_DELETED);
            FilrDatabaseHelper.saveShare(this, share);
            data.putSerializable("exception", e);
            receiver.send(2, data);
        }
    }

    /**
     * Handles command 22 through deleteItem; HTTP statuses are returned as "response_code".
     */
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
     * Handles command 24, choosing renameFolder or renameItem by the item's kind.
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
     * Handles command 23 through the static createFolder.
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
     * Handles command 31 through copyItemToFolder.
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

    /**
     * Handles command 28 through copyItem.
     */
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

    /**
     * Handles command 29 through copyFile.
     */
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
            FilrItem newItem = copyFile(filrItem, parentFolder);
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
     * Handles command 30 through createItem.
     */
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
	 * Maps each element's "id" to its "action"; returns null for a null or empty array.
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
     * Consecutive request failures since the server last answered.
     */
    private static int offlineFailureCount = 0;

    /**
     * Only a configured session reacts. Regaining a connection broadcasts online if the session
     * was inactive; losing it forces the offline broadcast, with a toast, if the session was
     * active.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            if (FilrAppState.getInstance().isConfigured() && !FilrAppState.getInstance().isActive()) {
                broadcastOnline();
            }
        } else {
            if (FilrAppState.getInstance().isConfigured() && FilrAppState.getInstance().isActive()) {
                notifyOfflineStatus((Exception)null, true);
            }
        }
    }

    /**
     * Refreshes the session's branding from the release-info url and stores the JSON on the
     * account; a missing session or app config throws.
     */
    public void refreshUser() throws ServiceException2, IOException, JSONException {
        SiteInfo config = FilrAppState.getInstance().getConfig();

        String serverAddress = config.getSiteName();
        String userName = config.getHomeUrl();

        JSONObject results = callWithToken(config.getHomeUrl(), config.getAppConfig().getReleaseInfoUrl(), config.getShareUrl(), config.getFileUrl(), null);
        if (results != null) {
            config.setBranding(new ReleaseInfo(results));
            FilrDatabaseHelper.updateAccountReleaseJson(this, serverAddress, userName, results.toString());
        }
    }

	/**
	 * The service can't be bound; work arrives only through startService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Per-instance setup: the network listener, the user agent, the SSL defaults and an empty
	 * login-token state.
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

	/**
	 * Clears the static broadcast and network references that the static helpers use; the next
	 * onStartCommand sets them again.
	 */
	@Override
	public void onDestroy() {
        broadcastManager = null;
        dataStore = null;
		bindingCallback.unregister();
		bindingCallback = null;
        super.onDestroy();

	}

	/**
	 * Sets the static broadcast manager and network monitor before queueing the intent, since
	 * request code uses them. START_STICKY asks the system to restart the service after it is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        dataStore = NetworkMonitor.getInstance(this);

        executeIntentAsync(intent);

        return START_STICKY;
	}
}
