/*
 * Holds a principal's names, email, avatar, type, URL and modification time. It can be built from
 * a content-provider Cursor, a Parcel, another Contact or a server JSON entry. The JSON path works
 * out the avatar URL through parseAvatarUrl, which tries the avatar links first and then falls
 * back to a picture custom field that points into the attachments list. writeToParcel and the
 * private Parcel constructor share one fixed field order, and the Cursor constructor keeps the
 * field defaults for any column the cursor lacks.
 */
package com.novell.filr.android.service;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.novell.filr.android.util.DateHelper;

/**
 * Represents a contact
 * 
 */
public class Contact implements Parcelable
{
    private static final String TAG          = null;

    private long                id           = 0;
    /**
     * These defaults matter for the Cursor constructor: when a column is missing, firstName and
     * displayName stay empty and the other fields stay null.
     */
    private String              firstName    = "";
    private String              lastName     = null;
    private String              displayName  = "";
    private String              email        = null;
    private String              avatarUrl    = null;
    private byte[]              avatar       = null;
    /**
     * type has no default, so a Contact from the no-argument or id/name constructor has a null
     * type until setType is called.
     */
    private PrincipalType       type;
    private String              contactUrl;
    private Date                lastModified;

    public Contact()
    {
    }

	
    public Contact(long id, String name) 
    {
		this.id 		 = id;
		this.displayName = name;
	}
    
    
    /**
     * Creates a Contact from the flat Cursor, returned by a Content Provider.
     * @param cursor the cursor returned by the Content Provider
     */
    public Contact(Cursor cursor) 
    {

        // getColumnIndex returns -1 for an absent column, so each field is copied only when the
        // projection includes it, and the column order in the cursor does not matter.
        int col = 0;

        col = cursor.getColumnIndex( "firstname" );
        if( col >= 0 )
		    this.firstName = cursor.getString( col );
        
        col = cursor.getColumnIndex( "type" );
        if( col >= 0 )
            this.type = PrincipalType.fromOrdinal(cursor.getInt( col ));
        
        col = cursor.getColumnIndex( "contact_url" );
        if( col >= 0 )
    	    this.contactUrl = cursor.getString( col );
        
        col = cursor.getColumnIndex( "lastname" );
        if( col >= 0 )
            this.lastName = cursor.getString( col );
        
        col = cursor.getColumnIndex( "display_name" );
        if( col >= 0 )
            this.displayName = cursor.getString( col );
        
        col = cursor.getColumnIndex( "contact_id" );
        if( col >= 0 )
    	    this.id = cursor.getLong( col );
        
        col = cursor.getColumnIndex( "email" );
        if( col >= 0 )
    	    this.email = cursor.getString( col );
        
        col = cursor.getColumnIndex( "avatar_url" );
        if( col >= 0 )
    	    this.avatarUrl = cursor.getString( col );
        
        col = cursor.getColumnIndex( "avatar" );
        if( col >= 0 )
    	    this.avatar = cursor.getBlob( col );
        
        col = cursor.getColumnIndex( "last_modified" );
        // last_modified is read as a double and truncated to a long millisecond count for the
        // Date; for example, 1.5E12 becomes 1500000000000.
        if( col >= 0 )
            this.lastModified = new Date(  (long)cursor.getDouble( col ) );
    }
    

    /**
     * Creates a Contact from the Parcel, typically passed between Activities.
     * @param source the Parcel
     */
    private Contact(Parcel source)
    {

        // Fields are read in the same order writeToParcel writes them, and the avatar bytes come
        // back through createByteArray to match writeByteArray.
        this.id           = source.readLong();
        this.displayName  = source.readString();
        this.firstName    = source.readString();
        this.lastName     = source.readString();
        this.email        = source.readString();
        this.avatarUrl    = source.readString();
        this.avatar       = source.createByteArray();
        this.type         = PrincipalType.fromOrdinal(source.readInt());
        this.contactUrl   = source.readString();    
        try
        {
            // A date that fails to parse is logged and lastModified stays null, and because the
            // string has already been read, the Parcel stays aligned.
            this.lastModified = DateHelper.parseRfc3339( source.readString() );
        }
        catch (ParseException e)
        {
            Log.e(TAG, "Error parsing creation date from Parcel", e);
        }
    }
    

    public Contact(Contact contact)
    {
        // Each field is copied through its getter, so the avatar byte array and the Date object
        // are shared with the source rather than duplicated.
        this.id             = contact.getId();
        this.displayName    = contact.getDisplayName();
        this.firstName      = contact.getFirstName();
        this.lastName       = contact.getLastName();
        this.email          = contact.getEmail();
        this.avatarUrl      = contact.getAvatarUrl();
        this.avatar         = contact.getAvatar();
        this.type           = contact.getType();
        this.contactUrl     = contact.getContactUrl();
        this.lastModified   = contact.getLastModified();
    }

    public Contact(JSONObject jentry) throws JSONException
    {
        // Same as the two-argument form, with no avatar bytes.
        this(jentry, null);
    }

    public Contact(JSONObject jentry, byte[] avatar) throws JSONException
    {
        // optString and optLong give an empty string or 0 for absent keys, while entity_type and
        // href are read with getString, so either one missing throws JSONException.
        this.firstName    = jentry.optString("first_name");
        this.displayName  = jentry.optString("title");
        this.lastName     = jentry.optString("last_name");
        this.id           = jentry.optLong("id");
        this.email        = jentry.optString("email_address");
        this.type         = PrincipalType.fromString(jentry.getString("entity_type"));
        this.contactUrl   = jentry.getString("href");
       	
        // An external user whose title is missing or empty falls back to the email address as the
        // display name.
        if( type == PrincipalType.ExternalUser && TextUtils.isEmpty(this.displayName) ) {
       		this.displayName = this.email;
       	}
       	
        this.avatar = avatar;

        parseAvatarUrl(jentry);

        // Modification
        JSONObject item = jentry.optJSONObject("modification");
        if (item != null)
        {
            String dateStr = item.getString("date");
            try
            {
                this.lastModified = DateHelper.parseRfc3339(dateStr);
            }
            catch (ParseException e)
            {
                Log.e(TAG, "Error parsing creation date", e);
            }
        }
    }

    private void parseAvatarUrl(JSONObject jentry) throws JSONException
    {
        // First source: any link with rel thumbnail under avatar.links. The loop has no break, so
        // when several match, the last one wins.
        if (jentry.has("avatar"))
        {
            JSONArray items = jentry.getJSONObject("avatar").getJSONArray("links");
            int count       = items.length();
            
            for(int i=0; i < count; i++)
            {
                JSONObject link  = (JSONObject) items.getJSONObject(i);
                String strRel    = link.getString( "rel");
                if (strRel.equals("thumbnail"))
                {
                    this.avatarUrl = link.getString("href");
                }
            }
        }
        
        // Second source, tried only when the first found nothing: the first custom field named
        // picture supplies an attachment id, and the thumbnail link of the attachment with that id
        // becomes the URL.
        if ( (this.avatarUrl == null || TextUtils.isEmpty(this.avatarUrl)) && jentry.has("custom_fields"))
        {
            JSONArray items     = jentry.getJSONArray("custom_fields");
            int count           = items.length();
            String attachmentId = "";
            
            // only the first "picture" field is considered
            for(int i=0; i < count; i++)
            {
                JSONObject field  = (JSONObject) items.getJSONObject(i);
                String strName    = field.getString( "name");
                if (strName.equals("picture"))
                {
                    // A picture field whose values entry is null still ends the search, leaving
                    // attachmentId unchanged, and only the first element of a non-null values
                    // array is used.
                    if (!field.isNull("values"))
                    {
                        String strValue = field.getJSONArray("values").getString(0);
                        attachmentId = strValue;
                    }
                    break;
                }
            }

            // attachments is required whenever custom_fields exists, because getJSONArray throws
            // JSONException when it is absent.
            JSONArray attachments = jentry.getJSONArray("attachments");
            count = attachments.length();
            
            for(int i=0; i < count; i++)
            {
                JSONObject attachment       = (JSONObject) attachments.getJSONObject(i);
                String     strAttachmentId  = attachment.getString( "id");
                // Only the first attachment with a matching id is examined, and inside it only its
                // first thumbnail link is taken.
                if (strAttachmentId.equals(attachmentId))
                {
                    JSONArray attachmentLinks = attachment.getJSONArray("links");
                    int linksCnt              = attachmentLinks.length();
                    
                    for (int linkInd=0; linkInd < linksCnt; linkInd++)
                    {
                        JSONObject link = (JSONObject) attachmentLinks.getJSONObject(linkInd);
                        String strRel   = link.getString("rel");
                        if (strRel.equals("thumbnail"))
                        {
                            this.avatarUrl = link.getString("href");
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public long getId()
    {
        return id;
    }

    
    public void setId(long id) {
    	this.id = id;
    }

	public void setType(PrincipalType type) {
		this.type = type;
	}
    

	public void setDisplayName(String name) {
		this.displayName = name;
	}
	
	
    public String getFirstName()
    {
        return this.firstName;
    }

    
    public void setEmail(String email) {
    	this.email = email;
    }
    

    public String getLastName()
    {
        return this.lastName;
    }

    
    public String getDisplayName()
    {
        return this.displayName;
    }


    public int describeContents()
    {
        return 0;
    }


    public String getEmail()
    {
        return this.email;
    }


    public String getAvatarUrl()
    {
        return this.avatarUrl;
    }


    public byte[] getAvatar()
    {
        return this.avatar;
    }


    public PrincipalType getType()
    {
        return this.type;
    }


    public String getContactUrl()
    {
        return this.contactUrl;
    }


    public Date getLastModified()
    {
        return this.lastModified;
    }


    /**
     * Android looks up this public static CREATOR field to rebuild Contact instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>()
    {
        public Contact createFromParcel(Parcel p)
        {
            return readFromParcel(p);
        }

        public Contact readFromParcel(Parcel p)
        {
            return new Contact(p);
        }

        public Contact[] newArray(int size)
        {
            return createArray(size);
        }

        public Contact[] createArray(int size)
        {
            return new Contact[size];
        }
    };

    /**
     * The write order here defines the Parcel layout and must match the private Parcel constructor
     * field for field.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this.id);
        dest.writeString(this.displayName);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.avatarUrl);
        dest.writeByteArray(this.avatar);
        // type.ordinal() throws NullPointerException when type is null, so type must be set before
        // a Contact is written to a Parcel.
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.contactUrl);
        dest.writeString( DateHelper.toRfc3339(this.lastModified) );
    }
}
