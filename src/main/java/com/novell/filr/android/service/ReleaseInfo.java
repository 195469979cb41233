/*
 * Carries the server's product, version, build and licence details, parsed once from a JSON object
 * and passed between components as a Parcel. The JSON constructor requires every key it reads and
 * treats the two timestamps as RFC 3339 strings, logging any it cannot parse and leaving that
 * field null. writeToParcel and the private Parcel constructor share one positional order.
 * advancedLicense is set only from JSON and is not part of that order, so a ReleaseInfo rebuilt
 * from a Parcel reports false.
 */
package com.novell.filr.android.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.novell.filr.android.util.DateHelper;

public class ReleaseInfo implements Parcelable
{
    /**
     * The fields have package access, so classes in this package can read and assign them directly
     * without the getters.
     */
    long                applianceBuildNumber;
    String              productVersion;
    String              contentVersion;
    Date                buildDate;
    String              productName;
    boolean             licensedEdition;
    long                buildNumber;
    String              applianceVersion;
    long                restApiRevision;
    Date                serverStartTime;
    boolean             advancedLicense;

    /**
     * Fields are read in the order writeToParcel writes them, and the licensedEdition flag comes
     * back from an int where only 1 means true.
     */
    private ReleaseInfo(Parcel source)
    {
        this.applianceBuildNumber = source.readLong();
        this.productVersion       = source.readString();
        this.contentVersion       = source.readString();
        try
        {
            // The string is consumed before parsing, so an unparseable date is logged and left
            // null while the later reads stay aligned.
            this.buildDate = DateHelper.parseRfc3339(source.readString());
        }
        catch (ParseException e)
        {
            Log.e("FilrReleaseInfo", "Error parsing buildDate from Parcel", e);
        }
        this.productName          = source.readString();
        this.licensedEdition      = (source.readInt() == 1);
        this.buildNumber          = source.readLong();
        this.applianceVersion     = source.readString();
        this.restApiRevision      = source.readLong();

        try
        {
            this.serverStartTime = DateHelper.parseRfc3339(source.readString());
        }
        catch (ParseException e)
        {
            Log.e("FilrReleaseInfo", "Error parsing serverStartTime from Parcel", e);
        }
    }


    public ReleaseInfo(JSONObject obj) throws JSONException
    {
        // Each get call throws JSONException for a missing or mistyped key, so an incomplete
        // object aborts construction partway through.
        this.applianceBuildNumber     = obj.getLong("appliance_build_number");
        this.productVersion           = obj.getString("product_version");
        this.contentVersion           = obj.getString("content_version");
        this.advancedLicense          = obj.getBoolean("advanced_license");
        String str                    = obj.getString("build_date");
        try
        {
            this.buildDate = DateHelper.parseRfc3339(str);
        }
        catch (ParseException e)
        {
            Log.e("FilrReleaseInfo", "Error parsing build date", e);
        }

        this.productName              = obj.getString("product_name");
        this.licensedEdition          = obj.getBoolean("licensed_edition");
        this.buildNumber              = obj.getLong("build_number");
        this.applianceVersion         = obj.getString("appliance_version");
        this.restApiRevision          = obj.getLong("rest_api_revision");

        // server_start_time must also be present, but a badly formatted value only logs an error
        // and leaves serverStartTime null.
        str = obj.getString("server_start_time");
        try
        {
            this.serverStartTime = DateHelper.parseRfc3339(str);
        }
        catch (ParseException e)
        {
            Log.e("FilrReleaseInfo", "Error parsing serverStartTime", e);
        }
    }


    public String getProductVersion()
    {
        return productVersion;
    }


    public Date getBuildDate()
    {
        return buildDate;
    }


    public String getProductName()
    {
        return productName;
    }


    public long getBuildNumber()
    {
        return buildNumber;
    }


    public int describeContents()
    {
        return 0;
    }


    public String getApplianceVersion()
    {
        return applianceVersion;
    }


    public boolean isAdvancedLicense()
    {
        return advancedLicense;
    }

    public static final Parcelable.Creator<ReleaseInfo> CREATOR = new Parcelable.Creator<ReleaseInfo>()
    {
        public ReleaseInfo createFromParcel(Parcel p)
        {
            return readFromParcel(p);
        }

        public ReleaseInfo readFromParcel(Parcel p)
        {
            return new ReleaseInfo(p);
        }

        public ReleaseInfo[] newArray(int size)
        {
            return createArray(size);
        }

        public ReleaseInfo[] createArray(int size)
        {
            return new ReleaseInfo[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this.applianceBuildNumber);
        dest.writeString(this.productVersion);
        dest.writeString(this.contentVersion);
        dest.writeString(DateHelper.toRfc3339(this.buildDate));
        dest.writeString(this.productName);
        // Booleans are written as ints, 1 for true and 0 for false, to match the == 1 test on
        // read.
        dest.writeInt(this.licensedEdition ? 1 : 0);
        dest.writeLong(this.buildNumber);
        dest.writeString(this.applianceVersion);
        dest.writeLong(this.restApiRevision);
        dest.writeString(DateHelper.toRfc3339(this.serverStartTime));
    }
}
