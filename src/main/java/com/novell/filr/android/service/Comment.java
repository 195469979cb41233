/*
 * Models one reply to an entry, built either from a server JSON resource or from a Parcel when it
 * is passed between Android components. The JSON constructor checks the document type first and
 * only then fills the fields, and parseLinks supplies the replies link. writeToParcel and the
 * private Parcel constructor must keep exactly the same field order, because a Parcel is read back
 * by position. The selection flag lives only in memory and is not written to the Parcel, so a
 * Comment rebuilt from one starts unselected.
 */
package com.novell.filr.android.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.novell.filr.android.util.DateHelper;

public class Comment implements Parcelable
{
    /**
     * id and position are passed in by the caller, while replyId is read from the resource's own
     * id key.
     */
    private long        id          = 0;
	private int       	position 	= 0;
    private String      description;
    private String      repliesHref;
    private Date        creationDate;
    private long        principalId;
    private String      principalHref;
    private long        replyId;
    private long        topEntryId;
    private String      topEntryHref;
    private String      entryUrl;

    private boolean     selected 	= false;
	
    
    public Comment(long id, int position, JSONObject resource, String entryInfoUrl )
        throws JSONException
    {

    	this.id = id;
		this.position = position;

    	this.entryUrl = entryInfoUrl;

    	// trust but verify
		String docType   = resource.getString("doc_type");
		
		// Anything other than an entry of type reply keeps only id, position and entryUrl, and
		// every other field stays null or zero. If the doc_type or entry_type key is missing,
		// getString throws JSONException instead.
		if( !docType.equals("entry") || !resource.getString("entry_type").equals("reply" ) )
			return;

    	// creation is optional, so a resource without it yields a null creation date and no
    	// principal.
    	JSONObject item = resource.optJSONObject("creation");
        if (item != null)
        {
            String dateStr = item.getString("date");
            try
            {
                this.creationDate = DateHelper.parseRfc3339(dateStr);
            }
            catch (ParseException e)
            {
                // A malformed date is logged and skipped rather than failing the whole comment,
                // and creationDate stays null.
                Log.e("FilrComment", "Error parsing creation date", e);
            }
            
            // Once creation is present, principal is mandatory, because getJSONObject throws
            // JSONException when the key is absent.
            item = item.getJSONObject("principal");
            if (item != null)
            {
                this.principalHref = item.getString("href");
                this.principalId   = item.getLong("id");
            }
        }

        //
        //  reply id
        this.replyId          = resource.getLong("id");

        //
        // description
        item                  = resource.getJSONObject("description");
        // The description and top_entry objects and the links array are mandatory, and a missing
        // one makes construction throw JSONException.
        this.description      = item.getString("text");

        //
        //  top entry
        item                  = resource.getJSONObject("top_entry");
        this.topEntryHref     = item.getString("href");
        this.topEntryId       = item.getLong("id");

        parseLinks(resource);

    }
    
    
    private void parseLinks(JSONObject resource) throws JSONException
    {
        String strRel = "";

        JSONArray items = resource.getJSONArray("links");
        int count       = items.length();
        
        // Every link is scanned with no break, so if several carry rel replies the last one wins,
        // and if none does repliesHref stays null.
        for(int i=0; i < count; i++)
        {
            JSONObject link = (JSONObject) items.getJSONObject(i);
            strRel = link.getString( "rel");
            if ( strRel.equals ("replies") )
                this.repliesHref = link.getString("href");
        }

        
    }

    ///
    ///  accessors
    /// 
    public long getId()
    {
        return (this.id);
    }

    
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    
    public int getPosition()
    {
        return ( this.position );
    }
    
    
    public Date getCreationDate()
    {
        return ( this.creationDate );
    }

    
    public String getDescription()
    {
        return ( this.description );
    }

    
    public int describeContents()
    {
        return ( 0 );
    }

    
    //
    // Parcelable
	//////////////////////////////////////////////////////////////////////////////////////
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() 
	{
	    // Android looks up this public static CREATOR field to rebuild Comment instances and
	    // arrays from a Parcel.
	    public Comment createFromParcel(Parcel p) 
	    {
	        return ( readFromParcel(p) );
	    }

	    public Comment readFromParcel(Parcel p) 
	    {
	        return ( new Comment(p) );
	    }

	    public Comment[] newArray(int size) 
	    {
	        return ( createArray(size) );
	    }
	    
	    public Comment[] createArray(int size) 
	    {
	        return ( new Comment[size] );
	    }
	};

	
    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    private Comment(Parcel source) 
    {

        this.id                 = source.readLong();
		this.position 			= source.readInt( );

        try
        {
            // The string is consumed before parsing, so a date that fails to parse is logged and
            // left null while the following reads stay aligned.
            this.creationDate = DateHelper.parseRfc3339( source.readString() );
        }
        catch (ParseException e)
        {
            Log.e("FilrComment", "Error parsing creation date from Parcel", e);
        }
        this.description        = source.readString();
        this.repliesHref        = source.readString();
        this.principalId        = source.readLong();
        this.principalHref      = source.readString();
        this.replyId            = source.readLong();
        this.topEntryId         = source.readLong();
        this.topEntryHref       = source.readString();
        this.entryUrl	        = source.readString();
    }
    

    public String getRepliesHref()
    {
        return (this.repliesHref);
    }
    

    public long getPrincipalId()
    {
        return (this.principalId);
    }


	public String getPrincipalHref()
    {
        return (this.principalHref);
    }


	public long getReplyId()
    {
        return (this.replyId);
    }


	public long getTopEntryId()
    {
        return (this.topEntryId);
    }

    
	public String getTopEntryHref()
    {
        return (this.topEntryHref);
    }

    
    public String getEntryUrl() { return ( this.entryUrl ); }
    
    
    
	/**
	 * The date travels as an RFC 3339 string rather than a long, so the reader has to parse it
	 * back through DateHelper.
	 */
	public void writeToParcel(Parcel dest, int flags) 
	{
	    dest.writeLong ( this.id );
		dest.writeInt  ( this.position );
	    dest.writeString( DateHelper.toRfc3339(this.creationDate) );
	    dest.writeString( this.description );
	    dest.writeString( this.repliesHref );
	    dest.writeLong  ( this.principalId );
	    dest.writeString( this.principalHref );
	    dest.writeLong  ( this.replyId ); 
	    dest.writeLong  ( this.topEntryId ); 
	    dest.writeString( this.topEntryHref ); 
	    dest.writeString( this.entryUrl ); 
	}
}
