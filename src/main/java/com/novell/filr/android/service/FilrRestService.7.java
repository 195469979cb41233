package com.novell.filr.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.novell.filr.android.FeatureSupport;
import com.novell.filr.android.R;
import com.novell.filr.android.SessionState;
import com.novell.filr.android.TaskCallback;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FilrRestService extends Service implements NetworkMonitor.Listener {
    private static String userAgent;
    private static SSLContext sslContext;

    private static NetworkMonitor dataStore;
    private static LocalBroadcastManager broadcastManager;
    private static String receiverExtraKey = "receiver";
    private static boolean deviceWiped = false;

    private FilrItem copyFile(FilrItem item, FilrItem folder) throws ServiceException2, IOException, JSONException {
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        if (TextUtils.isEmpty(item.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty.");
        }
        // The server copies by source id, so only the name and the file id are sent. The
        // OAuthorization header carries the site's file URL value.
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
            // The copy is linked to the destination folder's local row before it is saved, so it
            // appears in that folder's listing.
            newFile.setParentFolderId(folder.getRowId());
            FilrDatabaseHelper.saveFile(this, newFile, null, null);
        }
        return newFile;
    }

    private FilrItem getAttachment(String uri) throws ServiceException2, IOException, JSONException {
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        if(siteInfo == null) {
            throw new ServiceException2(401);
        }
        JSONObject object = callWithToken(siteInfo.getHomeUrl(), uri,
                siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
        // An empty attachments array makes getJSONObject(0) throw a JSONException, and only the
        // first attachment is returned.
        JSONArray links = object.getJSONArray("attachments");
        JSONObject attachment = links.getJSONObject(0);
        return new FilrItem(attachment);
    }

    /**
     * The agent is built once and cached for the process. It is rebuilt only while the cached
     * value is null or empty.
     */
    public static synchronized String getUserAgent(Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = buildUserAgent(context);
        }
        return userAgent;
    }

    private List<Pair<FileSection,Long>> getItemTypes(FilrItem file){
        List<Pair<FileSection, Long>> pairList = new ArrayList<>();
        List<FilrItem> items = FilrDatabaseHelper.getFilesForEntry(this, file.getEntryId());
        for(FilrItem item : items) {
            FileSection type = FilrDatabaseHelper.getCollectionForEntry(this, item);
            // Items whose collection cannot be determined are left out, so the list can be shorter
            // than the number of stored copies.
            if(type != FileSection.UNKNOWN ) {
                Pair<FileSection, Long> pair = new Pair<>(type, item.getRowId());
                pairList.add(pair);
            }
        }
        return pairList;
    }

    public static void requestAccess(Context context, final FilrItem item, final TaskCallback<ShareSettings> callback) {
        Intent intent = new Intent(context, FilrRestService.class);
        // new Handler() binds to the calling thread's Looper, so results are delivered on that
        // thread. The call must come from a thread that has a Looper. Code 1 carries the "access"
        // settings, code 2 carries "exception" and "response_code".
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
        intent.putExtra("command", 31);
        intent.putExtra("filr_item", item);
        context.startService(intent);
    }

    public static void copyItem(Context context, final FilrItem file, final FilrItem destinationFolder, final TaskCallback<Bundle> callback) {
        Intent intent = new Intent(context, FilrRestService.class);
        // Code 1 passes the whole result bundle to the callback. Code 2 reads "exception" and
        // "response_code", and response_code is 0 when the service did not set it. Any other code
        // is ignored.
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

    private void getChildItems2(ResultReceiver receiver, Intent intent) {
        int totalCount = 0;
        Bundle b = new Bundle();
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        Exception folderError = null;
        Exception fileError = null;
        FilrItem parentFolder = intent.getParcelableExtra("parent_folder");
        // The same starting index pages both the folder list and the file list, and each sync
        // receives it so rows from earlier pages are kept.
        final int startingIndex = intent.getIntExtra("first", 0);
        // Entry type 10 fetches the child folders, 11 the child files.
        try {
            List<FilrItem> children = fetchFolderPage(siteInfo, parentFolder,
                    startingIndex, 10);
            if (children != null) {
                FilrDatabaseHelper.syncFolderEntries(this, children, parentFolder, startingIndex);
                totalCount += children.size();
            }
        } catch (ServiceException2 e) {
            // HTTP 304 means nothing changed on the server. It is logged and not counted as an
            // error, so both fetches returning 304 still reports success with a total count of 0.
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
        // Observers are notified whatever the outcome, because either fetch may already have
        // written rows before the other failed.
        getContentResolver().notifyChange(FilrDatabaseProvider.FOLDER_URI, null);
        getContentResolver().notifyChange(FilrDatabaseProvider.FILE_URI, null);
        getContentResolver().notifyChange(FilrDatabaseProvider.FILE_LISTING_URI, null);
        // Success is reported if any items arrived, even when one fetch failed. For example, 3
        // folders fetched while the file fetch fails with 500 sends code 1 with total_count 3, and
        // the bundle also holds the exception. Code 2 is sent only when nothing arrived and at
        // least one fetch failed.
        if(totalCount > 0 || (folderError == null && fileError == null)) {
            b.putInt("total_count", totalCount);
            receiver.send(1, b);
        } else {
            receiver.send(2, b);
        }
    }

    public static boolean ensureSession() {
        boolean online = false;
        // Only network connectivity is checked here. Being online triggers the online broadcast,
        // and being offline sends an offline notice with no exception.
        if(dataStore.isConnected()) {
            online = true;
            broadcastOnline();
        } else {
            notifyOffline((Exception)null);
        }
        return online;
    }

    private ShareSettings getAccessRights(FilrItem item) {
        ShareSettings access = new ShareSettings();
        // The root of all items grants contributor rights.
        if(item.getEntryId() == -100L) {
            access.setRole(ShareRole.Contributor);
        }
        return access;
    }

    private FilrItem createItem(FilrItem newItem, FilrItem parent) throws ServiceException2,
            IOException, JSONException {
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        if (TextUtils.isEmpty(newItem.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty.");
        }
        // The new folder is created under the parent's folders URL. The returned entry gets both
        // the parent's local row id and its server entry id before it is saved locally.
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

    protected static void initSsl() {
        // Checked key-management and algorithm failures come back as an unchecked
        // IllegalStateException, so callers don't have to declare them.
        try {
            setupSslContext();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to initialize SSL.", e);
        }
    }

    public static void moveItem3(Context context, final FilrItem file, FilrItem destinationFolder, final TaskCallback<Bundle> callback) {
        Intent intent = new Intent(context, FilrRestService.class);
        // The receiver behaves the same way as in copyItem: code 1 means success, code 2 means
        // error.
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

    private void getCollection(ResultReceiver receiver, Intent intent) {
        getChildItemsAndNotify(receiver, intent, false, FileSection.UNKNOWN);
    }

    protected static synchronized void setupSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        // The null check runs under the class lock, so the TLS context and the process-wide
        // HttpsURLConnection socket factory and hostname verifier are installed once per process.
        // Every HttpsURLConnection opened afterwards uses them.
        if (sslContext == null) {
            sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = {new DefaultTrustManager()};
            sslContext.init(null, trustManagers, null);

            HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(sslContext.getSocketFactory()));
            // When the standard browser-compatible hostname check fails, the peer's first
            // certificate is parsed again as X.509 and accepted only if
            // DefaultTrustManager.isTrustedCertificate approves it. Instead of returning false, a
            // rejection throws a ServiceRuntimeException carrying a one-element chain with that
            // certificate, which is null if parsing threw.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    if (!SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(s, sslSession)) {
                        X509Certificate x509Certificate = null;
                        try {
                            ByteArrayInputStream inStream = new ByteArrayInputStream(sslSession.getPeerCertificateChain()[0].getEncoded());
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

    private static void clearCache(Context context) {
        try {
            FileManager.getInstance(context).clearBranding();
        } catch (IOException | IllegalArgumentException e) {
            // Clearing the branding is best effort.
        }
    }

    private void getParentFolder(ResultReceiver receiver, Intent intent) {
        Bundle b = new Bundle();
        FileSection collectionType = (FileSection)intent.getSerializableExtra("collection_type");
        FilrItem parentFolder = getRootItem(b, collectionType);
        if (parentFolder != null) {
            intent.putExtra("parent_folder", parentFolder);
            b.putParcelable("parent_folder", parentFolder);
            // A root without a children URL is filled by syncRootItems instead of a server
            // listing.
            if(!TextUtils.isEmpty(parentFolder.getChildrenUrl())) {
                getChildItemsAndNotify(receiver, intent, true, collectionType);
            } else {
                syncRootItems(intent, b, parentFolder);
            }
        }
        if(receiver != null) {
            // Success requires a root item and no exception recorded by the child or root sync.
            // Nothing is sent when the receiver is null.
            if (parentFolder != null && b.getSerializable("exception") == null) {
                receiver.send(1, b);
            } else {
                receiver.send(2, b);
            }
        }
    }

    private boolean isSpecialFolder(FilrItem item) {
        // Special folders carry reserved negative entry ids.
        return item.getEntryId() == -100L || item.getEntryId() == -103L ||
                item.getEntryId() == -102L || item.getEntryId() == -101L ||
                item.getEntryId() == -104L;
    }

    private ShareSettings fetchShares(FilrItem item) throws ServiceException2, IOException, JSONException {
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        String url = item.getSharesUrl();
        // Shares can only be fetched for items that expose a shares URL, and an empty one fails
        // before any request is made.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Item must have a shares URL");
        }
        JSONObject object = callWithToken(siteInfo.getHomeUrl(), url,
                siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
        return new ShareSettings(object);
    }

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
        // This produces "<model>; Android <release>; Filr Android <versionName>", which is a
        // different layout from buildUserAgent.
        final StringBuilder builder = new StringBuilder();
        builder.append(getDeviceModel());
        builder.append("; " + "Android " + Build.VERSION.RELEASE + ";");
        builder.append(" " + appName + " " + version);
        Log.d("FilrRestService", "User agent is " + builder.toString());
        return builder.toString();
    }

    private void doGetContact(ResultReceiver resultReceiver, Intent intent) {
        Bundle bundle = new Bundle();
        String url = intent.getStringExtra("uri");
        long entryId = intent.getLongExtra("CONTACT_ID", 0);
        try {
            Contact contact = getContact(entryId, url);
            // A null contact still counts as success, and the bundle then has no CONTACT key.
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
        // The format is "FilrAndroid/<versionName> (<model>; Android <release>; Build <display>)".
        // The version stays "0" when the package lookup fails.
        builder.append(appName).append("/").append(version);
        String deviceModel = getDeviceModel();
        builder.append(" (" + deviceModel);
        builder.append("; " + "Android " + Build.VERSION.RELEASE + ";");
        builder.append(" Build " + Build.DISPLAY + ")");

        Log.d("FilrRestService", "User agent is " + builder.toString());
        return builder.toString();
    }

    private void setupDevice() {
        try {
            // The device check runs only when the server supports device lists. Any failure is
            // logged and does not propagate.
            if (FeatureSupport.isSupported(FeatureSupport.ServerDeviceList)) {
                checkDeviceStatus();
            }
        } catch (Exception e) {
            Log.e("FilrRestService", "Failed to setup device", e);
        }
    }

    private void getWhatsNew(ResultReceiver receiver, Intent intent) {
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        // Without a session config the method returns without sending anything, so the receiver
        // never gets a result.
        if (siteInfo == null) {
            return;
        }
        Bundle b = new Bundle();
        final int startIndex = intent.getIntExtra("start_index", 0);
        try {
            String url;
            // The first page omits the "first" parameter. Later pages add it with the same page
            // size, so a start index of 20 appends "&first=20".
            if (startIndex == 0) {
                url = (siteInfo.getAppConfig().getWhatsNewUrl() + "?text_descriptions=true&parent_binder_paths=true&count="
                        + getResources().getInteger(R.integer.whatnew_initial_item_count));
            } else {
                url = (siteInfo.getAppConfig().getWhatsNewUrl() + "?text_descriptions=true&parent_binder_paths=true&count="
                        + getResources().getInteger(R.integer.whatnew_initial_item_count)) + "&first=" + startIndex;
            }
            JSONObject whatsNewAll = callWithToken(siteInfo.getHomeUrl(), url,
                    siteInfo.getShareUrl(), siteInfo.getFileUrl(), null);
            // The server's total is reported, not the number of items on this page.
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

    private void deleteItem(FilrItem item) throws ServiceException2, IOException, JSONException {
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        // Folders are deleted by their entry URL and files by their content URL, so whichever URL
        // applies must be present.
        if ((TextUtils.isEmpty(item.getContentUrl()) && !item.isFolder()) || (item.isFolder() && TextUtils.isEmpty(item.getEntryUrl()))) {
            throw new IllegalStateException("Item Entry URL cannot be empty.");
        }
        if (item.isFolder()) {
            sendDelete(siteInfo.getHomeUrl(), item.getEntryUrl(), siteInfo.getShareUrl(), siteInfo.getFileUrl());
        } else if(!item.isFolder()) {
            sendDelete(siteInfo.getHomeUrl(), item.getContentUrl(), siteInfo.getShareUrl(), siteInfo.getFileUrl());
        }
        // Local rows are removed only after sendDelete returns without throwing, so a failed
        // server delete leaves the cache unchanged.
        FilrDatabaseHelper.deleteSharesForEntry(this, item);
        if (item.isFolder()) {
            FilrDatabaseHelper.deleteEntryTree(this, item);
        } else {
            FilrDatabaseHelper.deleteFile(this, item);
            long id = FilrDatabaseHelper.findDownloadRowId(this, item.getEntryId());
            // findDownloadRowId returns -1 when the file was never downloaded.
            if(id > -1) {
                FilrDatabaseHelper.deleteDownload(this, id);
            }
        }
    }

    private void checkDeviceStatus() throws ServiceException2, IOException, JSONException {
        String deviceUrl = FilrPreferences.getDeviceUrl(this);
        String deviceId = FilrPreferences.getDeviceId(this);
        // A missing URL or id means this device is not registered yet. An existing id is reused,
        // and a new UUID is generated only when none is stored. Both values are saved only after
        // registration returns.
        if(TextUtils.isEmpty(deviceUrl) || TextUtils.isEmpty(deviceId)) {
            if(TextUtils.isEmpty(deviceId)) {
                deviceId = generateUuid();
            }
            MobileDevice device = registerMobileDevice(deviceId);
            FilrPreferences.setDeviceUrl(this, device.getUrl());
            FilrPreferences.setDeviceId(this, deviceId);
            return;
        }
        MobileDevice device;
        try {
            device = updateDeviceStatus(deviceUrl, false);
            // After a server-requested wipe, the status is reported again with the wiped flag. The
            // session config is then cleared and DEVICE_WIPED is broadcast so listeners can react.
            if (device.isWipeRequested()) {
                // Need to wipe the device.
                wipeDevice();
                device = updateDeviceStatus(deviceUrl, true);
                SessionState.getInstance().setConfig(this, null);
                broadcastManager.sendBroadcast(new Intent("com.novell.filr.android.DEVICE_WIPED"));
            }
        } catch (ServiceException2 se) {
            // A 404 means the server no longer knows this device. It is registered again under the
            // same id, and only the URL is replaced.
            if (se.getStatusCode() == 404) {
                device = registerMobileDevice(deviceId);
                FilrPreferences.setDeviceUrl(this, device.getUrl());
            }
        }
    }

    private void getComments(ResultReceiver receiver, Intent intent) {
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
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
            // Stale comments are deleted only when the tree returned at least one comment. An
            // empty tree leaves the cached comments in place.
            if (comments.size() > 0) {
                FilrDatabaseHelper.deleteStaleComments(this, comments, entryId);
                refreshFromItems(siteInfo, comments);
                for (Comment comment : comments) {
                    FilrDatabaseHelper.saveComment(this, comment);
                }
            }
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

    private void renameItem(FilrItem item) throws ServiceException2, IOException,
            JSONException {
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        if (siteInfo == null) {
            throw new ServiceException2(401);
        }
        if (TextUtils.isEmpty(item.getNameUrl())) {
            throw new IllegalStateException("Item Content URL cannot be empty.");
        }
        // The server expects a form-encoded body with a single "name" field holding the UTF-8
        // encoded new name.
        final StringBuilder builder = new StringBuilder();
        builder.append("name=");
        builder.append(URLEncoder.encode(item.getName(), "UTF-8"));

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("OAuthorization", siteInfo.getFileUrl());
        JSONObject data = executeRequest(siteInfo.getHomeUrl(), "POST", item.getNameUrl(),
                siteInfo.getShareUrl(), builder.toString(), "application/x-www-form-urlencoded",
                extraHeaders);
        Log.d("FilrRestService", data.toString(2));
        // The local name is updated from the server's response, not from the name that was sent.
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
            // An IOException from clearing storage skips the database and preference resets that
            // follow, because they are in the same try block.
            FileManager fm = FileManager.getInstance(this);
            fm.clearStorage();
            FilrDatabaseHelper.clearContentCache(this);
            FilrPreferences.resetDeviceSettings(this);
        } catch (IOException e) {
            Log.e("FilrRestService", "Wipe failed", e);
        }
    }

    private void addComment(ResultReceiver receiver, Intent intent) {
        Bundle b = new Bundle();
        String commentTitle = intent.getStringExtra("reply_comment_title");
        String commentText = intent.getStringExtra("reply_comment_text");
        SiteInfo siteInfo = SessionState.getInstance().getConfig();
        String url = intent.getStringExtra("uri");
        boolean isReply = intent.getBooleanExtra("uritype", false);

        try {
            Integer respCode = 0;
            // A reply is posted to the target's "replies" link. If no such link exists, the
            // original URI is used.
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
            // The title is the localized reply prefix followed by the original title.
            commentData.put("title", getString(R.string.email_re_header) + commentTitle);
            JSONObject data = callWithToken(siteInfo.getHomeUrl(), url,
                    siteInfo.getShareUrl(), siteInfo.getFileUrl(), commentData);
            long id = data.getLong("id");
            // A successful post always reports response code 0.
            b.putInt("response_code", respCode);
            b.putLong("comment_id", id);
            receiver.send(1, b);
        } catch (Exception e) {
            Log.e("FilrRestService", "exception during Add Comments", e);
            // Only a ServiceException2 carries an HTTP status. For other failures "response_code"
            // is left unset.
            if (e instanceof ServiceException2) {
                b.putInt("response_code", ((ServiceException2)e).getStatusCode());
            }
            b.putSerializable("exception", e);
            receiver.send(2, b);
        }
    }
}
