package com.novell.filr.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.novell.filr.android.SessionState;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.util.DateHelper;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilrRestService extends Service implements NetworkMonitor.Listener {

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
        // Only 11 selects the files URL; every other value selects the folders URL.
        if (mediaType == 11) {
            href = item.getFilesUrl();
        } else {
            href = item.getFoldersUrl();
        }
        if (TextUtils.isEmpty(href)) {
            throw new IllegalArgumentException("Href is emtpy");
        }
        // The parameters open with '?', so href must not already carry a query string. Pages are
        // 500 items from the offset first, e.g. first=1000 asks for items 1000 to 1499.
        href += "?parent_binder_paths=true&first=" + first + "&count=500";

        // The header goes on before the call and is stored again from its response, so the next
        // fetch of this item and media type sends the newer value.
        addModifiedSinceHeader(item, mediaType, headers);

        if (config.getFileUrl() != null) {
            headers.put("OAuthorization", config.getFileUrl());
        }

        contents = callRest(config.getHomeUrl(), href, sessionToken, null, headers);

        storeModifedSinceHeader(item, mediaType, contents);

        // Skip listings larger than 50000 items.
        if (contents.optInt("total", -1) > 50000) {
            // Null marks an oversize listing; an empty list means the page had no items.
            return null;
        }

        JSONArray jsonItems = contents.optJSONArray("items");
        if (jsonItems != null) {
            addEntriesFromJson(items, jsonItems);
        }

        return items;
    }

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
            addCombinedModifiedHeader(item, headers);
        }

        // Without a site config no request is made and null is returned, the same as for an
        // oversize listing.
        if (siteConfig != null) {
            headers.put("OAuthorization", siteConfig.getFileUrl());
            contents = callRest(siteConfig.getHomeUrl(), href, sessionToken, null, headers);
        }

        if (contents != null) {
            storeListingModifedMetadata(item, contents);

            // Same 50000 limit as fetchFolderPage, and the same null versus empty list rule.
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

    private String fetchShareAccessUrl(FilrItem item, Intent i) throws OperationApplicationException, RemoteException, ServiceException2, IOException, JSONException {

        // The cache is synced unless the intent sets update_cache to false.
        boolean updateCache = i.getBooleanExtra("update_cache", true);
        SiteInfo siteConfig = SessionState.getInstance().getConfig();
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
            // An empty share list is still passed when the response has no items.
            FilrDatabaseHelper.syncShares(this, item, shares, null, null, true);
        }

        String notificationUrl = null;
        try {
            // Only the first share's notification URL is read. An empty array or a missing key
            // throws JSONException, and null is returned.
            JSONObject jsonShare = entries.getJSONObject(0);
            notificationUrl = jsonShare.getString("share_access_notification_url");
        } catch (JSONException e) {}

        return notificationUrl;
    } 

    /**
     * Adds a since parameter with '&', so url must already hold a query string.
     */
    private String appendSinceParam(FilrItem item, String url) {
        Cursor c = getContentResolver().query(FilrDatabaseProvider.FOLDER_URI, new String[] { "files_url_lm" },
                "vibe_id = ?", new String[] { String.valueOf(item.getEntryId()) }, null);
        
        if (c != null) {
            if (c.moveToFirst()) {
                try {
                    // The stored value is read as milliseconds since the epoch, e.g. 1000 formats
                    // as 1970-01-01T00:00:01Z. Zero or less leaves the URL unchanged.
                    Double lm = c.getDouble(0);
                    if (lm > 0) {
                        // Append the stored time as a UTC timestamp (yyyy-MM-dd'T'HH:mm:ss'Z')
                        url += "&since=";

                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        // SimpleDateFormat uses the device zone by default, so without UTC here
                        // the 'Z' suffix would not match the time.
                        df.setTimeZone(tz);
                        url += df.format(new Date(lm.longValue()));
                    }
                } catch (Exception e) {
                    // Leave the URL unchanged if the value can't be read.
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }        
        return url;
    }
    
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * A share with no URL but with an item is posted as a public link to the item's shares URL;
     * otherwise it is saved to its own URL. A null email array is rejected, but an empty one is
     * allowed.
     */
    private Share createShare(Share share, FilrItem item, String[] emails, boolean notify) throws ServiceException2, IOException, JSONException {
        SiteInfo siteConfig = SessionState.getInstance().getConfig();
        if (siteConfig == null) {
            throw new ServiceException2(HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        if (emails == null) {
            throw new ServiceException2(HttpURLConnection.HTTP_UNSUPPORTED_TYPE);
        }

        boolean isPublicLink = false;
        String link;

        if (TextUtils.isEmpty(share.getUrl()) && item != null) {
            isPublicLink = true;
            link = item.getSharesUrl();
        } else {
            link = share.getUrl();
        }

        if (TextUtils.isEmpty(link)) {
            throw new IllegalStateException("Can't get a URL to save the share.");
        }

        // notify comes first because it opens the query string that the notify_address parameters
        // extend.
        link += "?notify=" + (notify ? "true" : "false");

        JSONObject object = new JSONObject();

        if (isPublicLink) {
            JSONObject recipient = new JSONObject();
            // Only PublicLink sets a type; any other type sends an empty recipient object.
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
            // After sends a relative day count; any other expire type sends an absolute ISO-8601
            // UTC time.
            if (share.getExpireType() == ExpireType.After) {
                long days = DateHelper.daysUntil(share.getExpirationDate());
                object.put("days_to_expire", days);
            } else {
                object.put("expiration", DateHelper.formatIso8601Utc(share.getExpirationDate()));
            }
        }

        // Add each email/etc to the URL.
        StringBuilder emailBuilder = new StringBuilder();
        for (String notifyAddress : emails) {
            // Trim surrounding whitespace
            notifyAddress = notifyAddress.trim();
            // Blank entries are dropped after trimming, so an array of only spaces adds no
            // parameters.
            if (!TextUtils.isEmpty(notifyAddress)) {
                emailBuilder.append("&").append("notify_address=").append(notifyAddress);
            }
        }

        link += emailBuilder.toString();

        Log.d("FilrRestService", "Request object is " + object.toString(2));

        JSONObject shareItem = callWithToken(siteConfig.getHomeUrl(), link, siteConfig.getShareUrl(), siteConfig.getFileUrl(), object);
        
        return new Share(shareItem);
    }

    /**
     * Search for contacts matching the given query.
     */
    public static List<Contact> searchEntries(final Context context, final CharSequence query, final int count) throws ServiceException2, IOException, JSONException {
        ArrayList<Contact> items = new ArrayList<Contact>();

        SiteInfo siteConfig = SessionState.getInstance().getConfig();
        if (siteConfig == null) {
            throw new ServiceException2(HttpURLConnection.HTTP_UNAUTHORIZED);
        }
        String queryParam = "";
        
        // Use the single search URL when the server provides one.
        if(!TextUtils.isEmpty(siteConfig.getAppConfig().getSearchUrl())) {
            String encoded = URLEncoder.encode(query.toString(), "UTF-8");
            String baseUrl = siteConfig.getAppConfig().getSearchUrl();
            
            final boolean b = FilrDatabaseHelper.isGroupSearchUnrestricted(context);
            queryParam = "?keyword=" + encoded + "*&first=0&count=" + count;
            // Unless group search is unrestricted, results are limited to local groups.
            if (!b) {
                queryParam += "&included_groups=local";
            }
            
            final String url = baseUrl + queryParam;
            fetchItemsInto(siteConfig, items, url);
        } else {
            // Otherwise search by keyword and by name separately.
            String encoded = URLEncoder.encode(query.toString(), "UTF-8");
            String queryParamSearch = "?keyword=" + encoded + "*&first=0&count=" + count;
            String queryParamName =  "?name=" + encoded + "*&first=0&count=" + count;
            
            String baseUrlSearch = siteConfig.getAppConfig().getKeywordSearchUrl();
            String baseUrlName = siteConfig.getAppConfig().getNameSearchUrl();

            String userSearchUrl = baseUrlSearch + queryParamSearch;
            fetchItemsInto(siteConfig, items, userSearchUrl);
            
            String groupSearchUrl = baseUrlName + queryParamName;
            fetchItemsInto(siteConfig, items, groupSearchUrl);
            
        }
        
        return items;
    }

    /**
     * Each id adds "id=<id>&", e.g. ids a and b give "?id=a&id=b&". An empty set sends the items
     * URL with a bare '?'.
     */
    public static List<FilrItem> fetchByIds(Set<String> ids) throws ServiceException2, IOException, JSONException {
        ArrayList<FilrItem> items = new ArrayList<FilrItem>();

        SiteInfo siteConfig = SessionState.getInstance().getConfig();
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
        
        // The OAuthorization header takes its value from the fileUrl argument.
        headers.put("OAuthorization", fileUrl);
        
        return callWithHeaders(url, "DELETE", base, filr2, null, headers);
    }
}
