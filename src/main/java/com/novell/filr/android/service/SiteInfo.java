/*
 * Holds one site's settings: the section URLs, sync and mobile-app policy values parsed from the
 * server's site JSON, plus section entries, branding and other URLs that callers set afterwards.
 * It is Parcelable so it can pass between Android components, and the private Parcel constructor
 * and writeToParcel must read and write fields in exactly the same order and types. Mobile-app
 * policy flags are kept in an AccessSettings object. The boolean getters near the end read them
 * back, treating a flag that was never set as true.
 */
package com.novell.filr.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.novell.filr.android.AccessSettings;

public class SiteInfo implements Parcelable

{
    /**
     * URL fields start as empty strings rather than null, so a site JSON without the matching link
     * still yields "" from the getters; fileUrl, mobileDevicesUrl and androidBrandingUrl have no
     * such default.
     */
    private String siteName = "";
    private String siteTitle;
    
    private String myFilesUrl = "";
    private FilrItem myFilesEntry = null;
    
    private String netFoldersUrl = "";
    private FilrItem netFoldersEntry = null;
    
    private String sharedWithMeUrl = "";
    private FilrItem sharedWithMeEntry = null;
        
    private String sharedByMeUrl = "";
    private FilrItem sharedByMeEntry = null;
    
    private String publicSharesUrl = "";
    private FilrItem publicSharesEntry = null;
    
    private String homeUrl = "";
    private String fileUrl;
    private String shareUrl = "";
    /**
     * Used unchanged when the site JSON has no mobile_app_config object: the app counts as
     * enabled, syncInterval stays 20 and forcePinCode stays false.
     */
    private boolean mobileAppEnabled = true;
    private String androidBrandingUrl;
    private LoginChallenge appConfig;
    /**
     * Created eagerly so applyMobileAppConfig can call its setters directly; a Parcel read
     * replaces it with whatever was written.
     */
    private AccessSettings sharingPolicy = new AccessSettings();
    private ReleaseInfo branding;
    private int syncInterval = 20;
    private String mobileDevicesUrl;
    private long siteId = -1;
    private boolean forcePinCode = false;


    /**
     * Android uses this creator to rebuild instances from a Parcel; newArray only allocates an
     * empty array.
     */
    public static final Parcelable.Creator<SiteInfo> CREATOR = new Parcelable.Creator<SiteInfo>() {
        @Override
        public SiteInfo createFromParcel(Parcel in) {
            return new SiteInfo(in);
        }

        @Override
        public SiteInfo[] newArray(int size) {
            return new SiteInfo[size];
        }
    };
    
    /**
     * Reads fields in the exact order writeToParcel writes them; adding or moving a field on one
     * side without the other shifts every later read. Each readParcelable uses the class loader of
     * the expected type, and a null written on the other side comes back as null.
     */
    private SiteInfo(Parcel in) {
        siteName = in.readString();
        siteTitle = in.readString();
        myFilesUrl = in.readString();
        netFoldersUrl = in.readString();
        sharedWithMeUrl = in.readString();
        sharedByMeUrl = in.readString();
        homeUrl = in.readString();
        shareUrl = in.readString();
        appConfig = in.readParcelable(LoginChallenge.class.getClassLoader());
        myFilesEntry = in.readParcelable(FilrItem.class.getClassLoader());
        netFoldersEntry = in.readParcelable(FilrItem.class.getClassLoader());
        sharedWithMeEntry = in.readParcelable(FilrItem.class.getClassLoader());
        sharedByMeEntry = in.readParcelable(FilrItem.class.getClassLoader());
        // Booleans travel as ints: 1 means true and any other value false.
        mobileAppEnabled = in.readInt()==1;
        siteId = in.readLong();
        branding = in.readParcelable(ReleaseInfo.class.getClassLoader());
        sharingPolicy = in.readParcelable(AccessSettings.class.getClassLoader());
        publicSharesUrl = in.readString();
        mobileDevicesUrl = in.readString();
        androidBrandingUrl = in.readString();
        forcePinCode = in.readInt()==1;
        syncInterval = in.readInt();
        fileUrl = in.readString();
        publicSharesEntry = in.readParcelable(FilrItem.class.getClassLoader());
    }

    /**
     * Requires name, links and id. A missing key, or a link entry without rel or href, makes the
     * constructor throw JSONException, while title falls back to the empty string through
     * optString.
     */
    public SiteInfo(JSONObject site ) throws JSONException {
        // Parse site's JSON form.
        siteName = site.getString("name");
        siteTitle = site.optString("title");
        
        // There better be links!
        JSONArray links = site.getJSONArray("links");
        // Links are matched by exact rel value; unknown rels are skipped, and if a rel appears
        // twice the later href overwrites the earlier one.
        for (int i = 0; i < links.length(); i++)
        {
            // Parse the JSON for the current link.
            JSONObject currentLink = links.getJSONObject(i);
            String rel = currentLink.getString("rel");
            if (rel.equals("my_files"))
            {	// This is the "my files" URL.
                myFilesUrl = currentLink.getString("href");
            }
            else if (rel.equals("net_folders"))
            {	// This is the "net folders" URL.
                netFoldersUrl = currentLink.getString("href");
            }
            else if (rel.equals("shared_with_me"))
            {	// This is the "shared with me" URL.
                sharedWithMeUrl = currentLink.getString("href");
            }
            else if (rel.equals("shared_by_me"))
            {	// This is the "shared by me" URL.
                sharedByMeUrl = currentLink.getString("href");
            }
            else if (rel.equals("public_shares"))
            {	// This is the "public shares" URL.
                publicSharesUrl = currentLink.getString("href");
            }
            else if (rel.equals("mobile_devices"))
            {   // This is the "mobile devices" URL.
                mobileDevicesUrl = currentLink.getString("href");
            }
        }

        // optJSONObject gives null when the key is absent or not an object, in which case every
        // policy field keeps its default.
        JSONObject appConfig = site.optJSONObject("mobile_app_config");
        if (appConfig!=null) {
            // Inside mobile_app_config, enabled and sync_interval are required; force_pin_code
            // defaults to false.
            boolean enabled = appConfig.getBoolean("enabled");
            mobileAppEnabled = enabled;
            syncInterval = appConfig.getInt("sync_interval");
            forcePinCode = appConfig.optBoolean("force_pin_code", false);
            JSONArray branding = appConfig.optJSONArray("branding");
            if (branding != null) {
                // Only entries named "android" are kept; when several match, the last one's href
                // wins, and a missing href gives the empty string.
                for (int i=0; i<branding.length(); i++) {
                    JSONObject obj = branding.getJSONObject(i);
                    String platform = obj.optString("name");
                    if (platform!=null && platform.equals("android")) {
                        androidBrandingUrl = obj.optString("href");
                    }
                }
            }

            // Policy parsing runs only when mobile_app_config exists, so sharingPolicy otherwise
            // keeps the values AccessSettings starts with.
            applyMobileAppConfig(appConfig);
        }

        // Required; getLong throws JSONException when id is absent.
        siteId = site.getLong("id");
    }

    /**
     * Copies mobile policy flags into sharingPolicy: allow_cached_password and
     * allow_cached_content are required, while the cut/copy, rooted-device and screen-capture
     * flags default to true when absent.
     */
    private void applyMobileAppConfig(JSONObject mobileAppConfig) throws JSONException {
        sharingPolicy.setAllowView(mobileAppConfig.getBoolean("allow_cached_password"));
        sharingPolicy.setAllowDownload(mobileAppConfig.getBoolean("allow_cached_content"));
        sharingPolicy.setAllowCopy(mobileAppConfig.optBoolean("allow_cut_copy", true)); // cut, copy, and paste operation check
        sharingPolicy.setAllowPublic(mobileAppConfig.optBoolean("allow_rooted_devices", true)); // rooted, jailbroken, and emulator check
        sharingPolicy.setAllowEmail(mobileAppConfig.optBoolean("allow_screen_capture", true)); // screen capture and video recording check

        // The open-in-apps mode comes from allowed_open_in_apps when that key exists; a value
        // other than all, none or selected leaves the mode untouched.
        if ( mobileAppConfig.has("allowed_open_in_apps"))
        {
            // The server sends the allowed_open_in_apps attribute, so use it.
            String allowedOpenInApps = mobileAppConfig.getString("allowed_open_in_apps");
            if(allowedOpenInApps.equals("all")){
                sharingPolicy.setMode(AccessSettings.AccessMode.All);
            }
            else if(allowedOpenInApps.equals("none")){
                sharingPolicy.setMode(AccessSettings.AccessMode.Off);
            }
            else if(allowedOpenInApps.equals("selected")){
                sharingPolicy.setMode(AccessSettings.AccessMode.WhiteList);
                JSONArray array = mobileAppConfig.optJSONArray("android_app_whitelist");
                // With mode selected, a missing android_app_whitelist yields an empty whitelist
                // rather than null; for example ["a","b"] becomes a two-element String array in
                // the same order.
                if (array!=null) {
                    String[] whitelist = new String[array.length()];
                    for (int i = 0; i < whitelist.length; i++) {
                        whitelist[i] = array.getString(i);
                    }
                    sharingPolicy.setWhiteList(whitelist);
                } else {
                    sharingPolicy.setWhiteList(new String[0]);
                }
            }
        }
        else{
            // Without allowed_open_in_apps, fall back to the allow_play_with_other_apps attribute.
            boolean allowedOpenInAppsDeprecated = mobileAppConfig.getBoolean("allow_play_with_other_apps");
            if(allowedOpenInAppsDeprecated == true){
                sharingPolicy.setMode(AccessSettings.AccessMode.All);
            }
            else{
                sharingPolicy.setMode(AccessSettings.AccessMode.Off);
            }
        }
    }

    public long getSiteId() {
        return siteId;
    }

    public ReleaseInfo getBranding() {
        return branding;
    }

    public AccessSettings getSharingPolicy() {
        return sharingPolicy;
    }

    public String getSiteName()
    {
        return siteName;
    }
    
    public void setNetFoldersEntry(FilrItem netFoldersEntry)
    {
        this.netFoldersEntry = netFoldersEntry;
    }
    
    public void setEntry(FilrItem filrEntry, FileSection filrCollectionType)
    {
        // Routes the item to the slot for its section; any section value not listed falls into
        // default and is ignored. A null section makes the switch throw NullPointerException.
        switch ( filrCollectionType )
        {
            case MY_FILES:
            {	// Save a "my files" entry.
                setMyFilesEntry(filrEntry);
                break;
            }
            
            case SHARED_WITH_ME:
            {	// Save a "shared with me" entry.
                setSharedWithMeEntry(filrEntry);
                break;
            }
            
            case SHARED_BY_ME:
            {	// Save a "shared by me" entry.
                setSharedByMeEntry(filrEntry);
                break;
            }
            
            case NET_FOLDERS:
            {	// Save a "net folders" entry.
                setNetFoldersEntry(filrEntry);
                break;
            }
            
            case PUBLIC:
            {	// Save an "public shares" entry.
                setPublicSharesEntry(filrEntry);
                break;
            }
            default:
                break;
        }
    }
    public void setBranding(ReleaseInfo releaseInfo) {
        branding = releaseInfo;
    }
    
    public void setAppConfig(LoginChallenge challenge)
    {
        appConfig = challenge;
    }
    
    protected void setHomeUrl(String homeUrl)
    {
        this.homeUrl = homeUrl;
    }

    public String getSiteTitle() {
        return siteTitle;
    }

    public void setFileUrl(String fileUrl)
    {
        this.fileUrl = fileUrl;
    }
    
    public void setPublicSharesEntry(FilrItem publicSharesEntry)
    {
        this.publicSharesEntry = publicSharesEntry;
    }
    
    public String getMyFilesUrl()
    {
        return myFilesUrl;
    }
    
    public void setShareUrl(String shareUrl)
    {
        this.shareUrl = shareUrl;
    }
    
    public void setSharedWithMeEntry(FilrItem sharedWithMeEntry)
    {
        this.sharedWithMeEntry = sharedWithMeEntry;
    }
    
    protected String getNetFoldersUrl()
    {
        return netFoldersUrl;
    }
    
    public void setSharedByMeEntry(FilrItem sharedByMeEntry)
    {
        this.sharedByMeEntry = sharedByMeEntry;
    }
    
    protected String getSharedWithMeUrl()
    {
        return sharedWithMeUrl;
    }
    
    public void setMyFilesEntry(FilrItem myFilesEntry)
    {
        this.myFilesEntry = myFilesEntry;
    }
    
    public String getSharedByMeUrl()
    {
        return sharedByMeUrl;
    }

    public String getPublicSharesUrl(){return publicSharesUrl;}

    public String getMobileDevicesUrl() {
        return mobileDevicesUrl;
    }
    
    public String getAndroidBrandingUrl() {
        return androidBrandingUrl;
    }

    public String getHomeUrl()
    {
        return homeUrl;
    }
    
    public String getFileUrl()
    {
        return fileUrl;
    }
    
    public String getShareUrl()
    {
        return shareUrl;
    }

    public LoginChallenge getAppConfig()
    {
        return appConfig;
    }
    
    public FilrItem getNetFoldersEntry()
    {
        return netFoldersEntry;
    }

    public FilrItem getPublicSharesEntry(){return publicSharesEntry;}

    public FilrItem getSharedWithMeEntry()
    {
        return sharedWithMeEntry;
    }

    public FilrItem getSharedByMeEntry()
    {
        return sharedByMeEntry;
    }

    public FilrItem getMyFilesEntry()
    {
        return myFilesEntry;
    }

    public boolean getMobileAppEnabled() {
        return mobileAppEnabled;
    }

    /**
     * Reads the flag filled from allow_cached_password, treating an unset (null) value as true.
     */
    public boolean getAllowCachedPassword() {
        Boolean value = sharingPolicy.getAllowView();
        return value==null? true: value;
    }

    /**
     * A null flag in sharingPolicy counts as true, as in the other Boolean-backed getters below.
     */
    public boolean getAllowScreenCapture() {
        Boolean value = sharingPolicy.getAllowDownload();
        return value==null? true: value;
    }

    public boolean getForcePinCode() {
        return forcePinCode;
    }

    /**
     * Reads the flag filled from allow_rooted_devices, which itself defaults to true when the key
     * is absent.
     */
    public boolean getAllowRootedDevices() {
        Boolean value = sharingPolicy.getAllowPublic();
        return value==null? true: value;
    }

    public boolean getAllowCachedContent() {
        Boolean value = sharingPolicy.getAllowCopy();
        return value==null? true: value;
    }

    public boolean getAllowOpenInApps() {
        Boolean value = sharingPolicy.getAllowEmail();
        return value==null? true: value;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(siteName);
        out.writeString(siteTitle);
        out.writeString(myFilesUrl);
        out.writeString(netFoldersUrl);
        out.writeString(sharedWithMeUrl);
        out.writeString(sharedByMeUrl);
        out.writeString(homeUrl);
        out.writeString(shareUrl);
        out.writeParcelable(appConfig, 0);
        out.writeParcelable(myFilesEntry, 0);
        out.writeParcelable(netFoldersEntry, 0);
        out.writeParcelable(sharedWithMeEntry, 0);
        out.writeParcelable(sharedByMeEntry, 0);
        // Written as 1 or 0 so the reader's ==1 test restores the boolean.
        out.writeInt(mobileAppEnabled?1:0);
        out.writeLong(siteId);
        out.writeParcelable(branding, 0);
        out.writeParcelable(sharingPolicy, 0);
        out.writeString(publicSharesUrl);
        out.writeString(mobileDevicesUrl);
        out.writeString(androidBrandingUrl);
        out.writeInt(forcePinCode?1:0);
        out.writeInt(syncInterval);
        out.writeString(fileUrl);
        out.writeParcelable(publicSharesEntry, 0);
    }
}
