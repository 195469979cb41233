/*
 * Represents one share of an entry with a recipient, with the sharer, role, expiry, note, sharing
 * rights, sync state and public link URLs. It can be built four ways: from a contact as a new
 * share (ADDED, Viewer, 30-day After expiry, optionally overwritten from an old share), from a
 * database Cursor row, from a server JSON object, or from a Parcel. isSameAs compares only the
 * editable settings, while equals and hashCode identify a share by entry, recipient type, sharer
 * and recipient. writeToParcel and Share(Parcel) must write and read fields in the same order.
 */
package com.novell.filr.android.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.util.DateHelper;

public class Share implements Parcelable {

    private static final String TAG = "FilrShare";

    /**
     * Delegates to the Share(Parcel) constructor, which reads fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<Share> CREATOR = new Parcelable.Creator<Share>() {

        public Share createFromParcel(Parcel in) {
            return new Share(in);
        }

        public Share[] newArray(int size) {
            return new Share[size];
        }
    };


    /**
     * -1 means no entry is assigned, as set by Share(Context).
     */
    private long entryId = -1;
    //The author of the share
    private long shareById;
    //the entity being shared with
    private long shareWithId;
    //role
    private ShareRole role;
    //first create date
    private Date shareDate;
    //explicit expire date
    private Date expirationDate;
    //url for the share owner
    private String shareByUrl;
    /* Url for the alternate representation being shared with */
    private String shareWithUrl;
    //note for recipient
    private String note = "";
    // unique id for object
    private long filrId = -1;
    private String url = "";
    //recipient type
    private PrincipalType recipientType = PrincipalType.Unknown;
    // privileges for the share
    private boolean canShareExternal = false;
    private boolean canShare = false;
    private boolean canSharePublic = false;
    private boolean canSharePublicLink = false;
    /**
     * Starts as UNCHANGED; the contact constructor marks new shares as ADDED.
     */
    private SyncState modifiedState = SyncState.UNCHANGED;
    //if the share is for an external user, this will have the email address
    private String sharedWithEmail = "";
    /**
     * On goes with an explicit date from the server. After is used when expiry is counted in days,
     * as with the 30-day default and days_to_expire.
     */
    private TimeRelation expireType = TimeRelation.On;
    /**
     * The Cursor constructor builds this from contact_id and display_name only.
     */
    private Contact contact;
    /**
     * The download and view link URLs are filled from JSON permalinks only for PublicLink
     * recipients, or restored from a cursor or parcel.
     */
    private String downloadLinkUrl;
    private String viewLinkUrl;

    public Contact getContact() {
        return contact;
    }

    public void setModifiedState(SyncState state) {
        modifiedState = state;
    }


    public void setRole(ShareRole role) {
        this.role = role;
    }

    public void setRecipientType(PrincipalType recipientType) {
        this.recipientType = recipientType;
    }


    public void setExpireType(TimeRelation expireType){
        this.expireType = expireType;
    }

    public void setNote(String note) {
        this.note = note;
    }


    public void setExpirationDate(Date expDate) {
        expirationDate = expDate;
    }

    public void setCanShare(boolean canShare){
        this.canShare = canShare;
    }

    public void setCanShareExternal(boolean canShareExternal) {
        this.canShareExternal = canShareExternal;
    }

    public void setCanSharePublic(boolean canSharePublic) {
        this.canSharePublic = canSharePublic;
    }

    public void setCanSharePublicLink(boolean canSharePublicLink) {
        this.canSharePublicLink = canSharePublicLink;
    }

    //returns true if the role, expiration, note and sharing rights match those of oldShare
    public boolean isSameAs(Share oldShare)
    {
        // A null oldShare gives false. Entry and recipient are not compared, so shares with
        // different recipients can still match here.
        boolean same = (oldShare != null &&
                this.role == oldShare.getRole() &&
                isExpirationSame(oldShare) &&
                this.note.equals(oldShare.getNote()) &&
                this.canShareExternal == oldShare.isCanShareExternal() &&
                this.canShare == oldShare.isCanShare() &&
                this.canSharePublic == oldShare.isCanSharePublic() &&
                this.canSharePublicLink == oldShare.isCanSharePublicLink());

        return same;

    }


    /**
     * A null share leaves this share unchanged. The expiration Date object is shared by reference,
     * not copied.
     */
    public void copyFrom(Share share)
    {
        if(share != null)
        {
            role = share.getRole();
            expirationDate = share.getExpirationDate();
            expireType = share.getExpireType();
            note = share.getNote();
            canShareExternal = share.isCanShareExternal();
            canShare = share.isCanShare();
            canSharePublic = share.isCanSharePublic();
            canSharePublicLink = share.isCanSharePublicLink();
        }
    }

    /* new shares expire 30 days from now by default */
    private void initDefaults(Context ctx)
    {
        setExpirationDate(DateHelper.daysFromNow(30));
        expireType = TimeRelation.After;

    }

    /**
     * shareById comes from the configured site id, and shareDate is the current time. A null
     * contact leaves contact null and the recipient Unknown. Only ExternalUser recipients get the
     * contact's email; other types keep "".
     */
    public Share(Contact contact,Share oldShare,long parentId,Context ctx){
        entryId = parentId;
        shareById = FilrAppState.getInstance().getConfig().getSiteId();
        url = "";
        modifiedState = SyncState.ADDED;
        shareDate = new Date();
        role = ShareRole.Viewer;


        if(contact != null){
            // Stores a new Contact built from the given one rather than the caller's instance.
            this.contact = new Contact(contact);
            recipientType = contact.getType();

            shareWithId = contact.getId();
            shareWithUrl = contact.getContactUrl();
            //if it's an external user, copy the email
            if(recipientType == PrincipalType.ExternalUser)
            {
                sharedWithEmail = contact.getEmail();
            }

        }
        else{
            recipientType = PrincipalType.Unknown;
        }

        initDefaults(ctx);

        // Copies role, note, rights and expiration from oldShare over the Viewer and 30-day
        // defaults set above.
        if(oldShare != null)
        {
            copyFrom(oldShare);
        }

    }

    /**
     * Only entryId, url and the expiry defaults are set. Role stays null, the recipient stays
     * Unknown and the state stays UNCHANGED.
     */
    public Share(Context ctx)
    {
        entryId = -1;
        url = "";


        initDefaults(ctx);
	}

	/**
	 * Columns read with getColumnIndexOrThrow are required. The later columns (expire_type,
	 * filr_id, shared_with_email and the link URLs) are read only when present, so rows without
	 * them keep the field defaults.
	 */
	public Share(Cursor c) {
	    entryId = c.getLong(c.getColumnIndex(("entry_id")));
	    shareById = c.getLong(c.getColumnIndex(("share_by_id")));
	    shareWithId = c.getLong(c.getColumnIndex(("share_with_id")));
	    shareByUrl = c.getString(c.getColumnIndex(("share_by_url")));
        shareWithUrl = c.getString(c.getColumnIndex(("share_with_url")));
	    
	    // Dates are stored as millisecond values in double columns and truncated to long.
	    double creationDate = c.getDouble(c
	              .getColumnIndexOrThrow("share_date"));
	    shareDate = new Date((long)creationDate);
	    
	    double expDate = c.getDouble(c.getColumnIndex("expiration_date"));
	    // A non-positive stored value means no expiration, and the field stays null.
	    if(expDate > 0)
        {
	        expirationDate = new Date((long)expDate);
        }
        role = ShareRole.fromName(c.getString(c
                .getColumnIndexOrThrow("role")));
        note = c.getString(c
                .getColumnIndexOrThrow("note"));
    
        // Rights are stored as integers, and only 1 counts as true.
        canShare = (c.getInt(c.getColumnIndex("can_share")) == 1);
        canShareExternal = (c.getInt(c.getColumnIndex("can_share_external")) == 1);
        canSharePublic = (c.getInt(c.getColumnIndex(("can_share_public"))) == 1);
        canSharePublicLink = (c.getInt(c.getColumnIndex(("can_share_public_link"))) == 1);
        recipientType = PrincipalType.fromString(c.getString(c
                .getColumnIndexOrThrow("recipeint_type")) );
       
        url = c.getString(c.getColumnIndexOrThrow("url"));

        long contactId = c.getLong(c.getColumnIndexOrThrow("contact_id"));
        String displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
        contact = new Contact(contactId, displayName);

        modifiedState = (SyncState.fromCode(c
                .getInt(c.getColumnIndex("modified_state"))));

        int expireTypeIndex = c.getColumnIndex("expire_type");
        // The stored value is the enum ordinal, so reordering the TimeRelation constants would
        // change what stored rows mean.
        if(expireTypeIndex > -1)
            expireType = TimeRelation.values()[c.getInt(expireTypeIndex)] ;

        int index = c.getColumnIndex("filr_id");
        if (index > -1)
            filrId = c.getLong(index);

        int emailColumn = c.getColumnIndex("shared_with_email");
        if(emailColumn > -1)
        {
            sharedWithEmail = c.getString(emailColumn);
        }

        int downloadLinkIndex = c.getColumnIndex("share_download_link_url");
        if(downloadLinkIndex > -1)
        {
            downloadLinkUrl = c.getString(downloadLinkIndex);
        }

        int viewLinkIndex = c.getColumnIndex("share_view_link_url");
        if(viewLinkIndex > -1)
        {
            viewLinkUrl = c.getString(viewLinkIndex);
        }


    }
	
	public Date getShareDate()
	{
	    return shareDate;
	}
    
    /**
     * Logs the whole JSON, indented by 2, at debug level before parsing it.
     */
    public Share(JSONObject jsonShare) throws JSONException
    {
        Log.d(TAG, jsonShare.toString(2));

        /* shared_entity - entry with share */
        JSONObject sharedEntity = jsonShare.getJSONObject("shared_entity");
        entryId = sharedEntity.getLong("id");
        url = jsonShare.getString("href");
        filrId = jsonShare.getLong("id");

        /* role is either in access or at the top level */
        JSONObject access = jsonShare.optJSONObject("access");
        // When "access" is present it supplies both the role and the sharing rights, and
        // "public_link" defaults to false if absent. Without it, only the top-level role is read
        // and the rights stay false.
        if(access != null)
        {
            role = ShareRole.fromName(access.getString("role"));

            JSONObject sharing = access.getJSONObject("sharing");
            canShareExternal = sharing.getBoolean("external");
            canShare = sharing.getBoolean("internal");
            canSharePublic = sharing.getBoolean("public");
            canSharePublicLink = sharing.optBoolean("public_link");
        }
        else
        {
            role = ShareRole.fromName(jsonShare.getString("role"));
        }


        /*share creation date - caller needs to verify it's parsed. */
        String stringDate = jsonShare.getString("sharing_date");
        // On a parse failure the error is logged and shareDate stays null.
        try
        {
            shareDate = DateHelper.parseRfc3339(stringDate);
        }
        catch(ParseException e)
        {
            Log.e(TAG,"Error parsing creation date",e);
        }

        // optString returns "" for a missing key, so the block is skipped. expireType becomes On
        // even if the date fails to parse.
        String jsonExpirationDate = jsonShare.optString("expiration");
        if(!TextUtils.isEmpty(jsonExpirationDate))
        {
            try {
                expirationDate = DateHelper.parseRfc3339(jsonExpirationDate);
            }
            catch(ParseException e)
            {
                Log.e(TAG,"Error parsing creation date",e);
            }
            expireType = TimeRelation.On;
        }

        // This check runs after the expiration block, so when both keys are present After wins.
        // For example, an expiration date with days_to_expire 30 keeps the parsed date but sets
        // the type to After.
        int daysToExpire = jsonShare.optInt("days_to_expire",-1);
        if(daysToExpire != -1)
        {
            expireType = TimeRelation.After;
        }

       	/* recipient */
        JSONObject recipient = jsonShare.optJSONObject("recipient");
        if (recipient != null) {
            String type = recipient.optString("type");
            recipientType = PrincipalType.fromString(type);

            // For these recipient types, missing fields fall back to the opt defaults: 0 for the
            // id and "" for href and email.
            if (recipientType == PrincipalType.User || recipientType == PrincipalType.Group || recipientType == PrincipalType.ExternalUser) {
                shareWithId = recipient.optLong("id");
                shareWithUrl = recipient.optString("href");
                sharedWithEmail = recipient.optString("email");
            } else if (recipientType == PrincipalType.PublicLink) {
                // Each permalink's "rel" is matched against the download and view action names,
                // and other rels are ignored. A later matching entry overwrites an earlier one.
                JSONArray permalinks = jsonShare.optJSONArray("permalinks");
                JSONObject permalink = null;
                for(int i=0;i<permalinks.length();i++)
                {
                    permalink = permalinks.getJSONObject(i);
                    String linkType = permalink.getString("rel");

                    if(linkType.equals(ActionTypes.downloadAction))
                    {
                        downloadLinkUrl = permalink.getString("href");
                    }
                    else if(linkType.equals(ActionTypes.viewAction))
                    {
                        viewLinkUrl = permalink.getString("href");
                    }
                }
            }
        }

        	/* sharer */
        JSONObject sharer = jsonShare.optJSONObject("sharer");
        // When a sharer is present its "href" is required, while its id defaults to 0.
        if(sharer != null){
            shareById = sharer.optLong("id");

            shareByUrl = sharer.getString("href");

        }

        // Note
        note = jsonShare.optString("comment");

    }

    public long getEntryId() {
        return entryId;
    }

    public long getShareById() {
        return shareById;
    }

    public long getShareWithId() {
        return shareWithId;
    }

    public ShareRole getRole() {
        return role;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getShareByUrl() {
        return shareByUrl;
    }

    public String getShareWithUrl() {
        return shareWithUrl;
    }

    public String getNote() {
        return note;
    }

    public String getUrl() {
        return url;
    }

    /* returns true if both shares have the same expire type and same date */
    private boolean isExpirationSame(Share s)
    {
        // Both dates null counts as the same whatever the expire types are, and exactly one null
        // counts as different. When both are set, the types must match and the instants must be
        // equal. For example, On plus date D against After plus date D gives false.
        boolean sameDate = true;
        //the equality cases
        if(this.expirationDate == null && s.expirationDate == null)
        {
            //both are null, continue
        }
        else if((this.expirationDate == null) ||
                (s.expirationDate == null))
        {
            sameDate = false;
        }
        else
        {
            /* compare type first*/
            if(this.expireType != s.expireType)
            {
                sameDate = false;
            }
            else{
               if(this.expirationDate.compareTo(s.getExpirationDate()) != 0)
               {
                   sameDate = false;
               }

            }
        }

        return sameDate;
    }



    @Override
	public boolean equals(Object o) {
		   if (o == null || !(o instanceof Share)) {
		      return false;
		   }
		   Share rhs = (Share) o;
		   boolean rtn =   rhs.getEntryId() == entryId
                    && rhs.getRecipientType() == recipientType
		            && (TextUtils.isEmpty(rhs.getSharedWithEmail())?
                            TextUtils.isEmpty(sharedWithEmail):rhs.getSharedWithEmail().equalsIgnoreCase(sharedWithEmail))
                    && rhs.getShareById() == shareById
				    && rhs.getShareWithId() == shareWithId;
		   return rtn;
	}

    /** Built from the fields that equals compares, leaving out the email it compares ignoring case. */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { entryId, recipientType, shareById, shareWithId });
    }

	public boolean isCanShareExternal() {
        return canShareExternal;
    }

    public boolean isCanShare() {
        return canShare;
    }

    public boolean isCanSharePublic() {
        return canSharePublic;
    }

    public boolean isCanSharePublicLink() {
        return canSharePublicLink;
    }

    public SyncState getModifiedState()
    {
        return modifiedState;
    }



    public PrincipalType getRecipientType() {
		return recipientType;
	}

    public String getSharedWithEmail() {
        return sharedWithEmail;
    }

    public TimeRelation getExpireType() {
        return expireType;
    }



    /**
     * The id is parsed from the text after the last '/' in url and cached. For example,
     * ".../shares/42" gives 42. A non-numeric tail throws NumberFormatException, and an empty url
     * leaves -1.
     */
    public long getFilrId()
    {
        if(filrId != -1)
        {
            return filrId;
        }
        else
        {
            if(!TextUtils.isEmpty(url))
            {
               filrId = Long.valueOf(url.substring(url.lastIndexOf('/') + 1));
            }
        }
        
       return filrId;
    }

    public String getDownloadLinkUrl() {
        return downloadLinkUrl;
    }

    public String getViewLinkUrl() {
        return viewLinkUrl;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The order must match Share(Parcel). A null role is written as "", which the reader turns
		// back into null.
		dest.writeLong(entryId);
		dest.writeLong(shareById);
		dest.writeLong(shareWithId);
        dest.writeString(role != null ? role.toString() : "");
        dest.writeString(DateHelper.toRfc3339(shareDate));
        dest.writeString(DateHelper.toRfc3339(expirationDate));
        dest.writeString(shareByUrl);
		dest.writeString(shareWithUrl);
		dest.writeString(note);
		dest.writeString(url);
		dest.writeString(recipientType.toString());
		dest.writeInt(canShareExternal ? 1 : 0);
        dest.writeInt(canShare ? 1:0);
        dest.writeInt(canSharePublic ? 1 : 0);
        dest.writeInt(canSharePublicLink ? 1 : 0);
        // This is read back with SyncState.valueOf, so it relies on toString returning the
        // constant name.
        dest.writeString(modifiedState.toString());
        dest.writeString(sharedWithEmail);
		// Written as an ordinal and read back by indexing TimeRelation.values().
		dest.writeInt(expireType.ordinal());
        dest.writeLong(filrId);
        dest.writeString(downloadLinkUrl);
        dest.writeString(viewLinkUrl);


    }

	/**
	 * A date that fails to parse is logged, and that field stays null while the rest of the parcel
	 * is still read in order.
	 */
	public Share(Parcel in) {
		entryId = in.readLong();
		shareById = in.readLong();
		shareWithId = in.readLong();

        String roleString = in.readString();
        if(!TextUtils.isEmpty(roleString))
        {
            role = ShareRole.fromName(roleString);
        }

        try
        {
            shareDate = DateHelper.parseRfc3339(in.readString());
        }
        catch(ParseException e)
        {
            Log.e(TAG,"Error parsing creation date from Parcel",e);
        }

        try
        {
            expirationDate = DateHelper.parseRfc3339(in.readString());
        }
        catch(ParseException e)
        {
            Log.e(TAG,"Error parsing creation date from Parcel",e);
        }

        shareByUrl = in.readString();
		shareWithUrl = in.readString();
		note = in.readString();
		url = in.readString();
		recipientType = PrincipalType.fromString(in.readString());
		canShareExternal = in.readInt() == 1;
        canShare = in.readInt() == 1;
        canSharePublic = in.readInt() == 1;
        canSharePublicLink = in.readInt() == 1;
        modifiedState = SyncState.valueOf(in.readString());
        sharedWithEmail = in.readString();
		expireType = TimeRelation.values()[in.readInt()];
        filrId = in.readLong();
        downloadLinkUrl = in.readString();
        viewLinkUrl = in.readString();

    }

}
