/*
 * Holds an item's sharing settings: a role, whether sharing is allowed externally, internally,
 * publicly or by public link, whether resharing can be granted, and a maximum role. It is built
 * from a server JSON object and written back to the same JSON shape by toJson. It is passed
 * between components through a Parcel whose read and write orders match field for field.
 */
package com.novell.filr.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareSettings implements Parcelable {

    /**
     * These defaults apply only to the no-argument constructor; JSON and Parcel construction
     * overwrite every field.
     */
    private ShareRole   role        = ShareRole.Viewer;
    private ShareRole   maxRole     = ShareRole.Custom;

    private boolean     external    = false;
    private boolean     internal    = false;
    private boolean     publicShare = false;
    private boolean     publicLink  = false;
    private boolean     grantReshare = false;
    
    public ShareSettings() {
    }
    
    public ShareSettings(JSONObject json) throws JSONException {
        
        // role, the sharing object and its external, internal and public flags are mandatory and
        // throw JSONException when absent. public_link defaults to false, grant_reshare to true,
        // and max_role to NONE.
        role = ShareRole.fromName(json.getString("role"));

        JSONObject sharing = json.getJSONObject("sharing");
        external = sharing.getBoolean("external");
        internal = sharing.getBoolean("internal");
        publicShare = sharing.getBoolean("public");
        publicLink = sharing.optBoolean("public_link");
        grantReshare = sharing.optBoolean("grant_reshare", true);
        maxRole = ShareRole.fromName(sharing.optString("max_role", "NONE"));
    }

    public ShareRole getRole() {
        return (role);
    }

    public void setRole(ShareRole role) {
        this.role = role;
    }

    public boolean isExternal() {
        return (external);
    }

    public boolean isInternal() {
        return (internal);
    }

    public boolean isPublicShare() {
        return (publicShare);
    }

    public boolean isPublicLink() {
        return publicLink;
    }

    /**
     * Convenience function to determine if the item is shared at all.
     */
    public boolean isShared() {
        // publicLink is not counted, so an item that has only a public link reports false.
        return (external || internal || publicShare);
    }

    public boolean isGrantReshare() {
        return grantReshare;
    }

    public ShareRole getMaxRole() {
        return (maxRole);
    }

    public JSONObject toJson() {
        
        JSONObject json = new JSONObject();
        // On a JSONException the result is null instead, which toJsonString turns into an empty
        // string.
        try {
            // Both roles are written with toString, while the JSON constructor reads them back
            // with ShareRole.fromName.
            json.put("role", this.role.toString());
            JSONObject sharing = new JSONObject();
            sharing.put("external", this.external);
            sharing.put("internal", this.internal);
            sharing.put("public", this.publicShare);
            sharing.put("public_link", this.publicLink);
            sharing.put("grant_reshare", this.grantReshare);
            sharing.put("max_role", this.maxRole.toString());
            json.put("sharing", sharing);
        } catch (JSONException e) {
            json = null;
        }
        
        return (json);
    }
    
    /**
     * @return JSON formatted String representation of this ShareSettings.
     */
    public String toJsonString() {
        JSONObject json = toJson();
        return ((json != null) ? json.toString() : "");
    }

    public static final Parcelable.Creator<ShareSettings> CREATOR = new Parcelable.Creator<ShareSettings>() {
        public ShareSettings createFromParcel(Parcel p) {
            return readFromParcel(p);
        }

        public ShareSettings   readFromParcel(Parcel p) {
            return new ShareSettings(p);
        }

        public ShareSettings[] newArray(int size) {
            return createArray(size);
        }

        public ShareSettings[] createArray(int size) {
            return new ShareSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return (0);
    }

    private ShareSettings(Parcel source) {

        // The order here must mirror writeToParcel: role, then the five flags as 1 or 0 ints, then
        // maxRole.
        role = ShareRole.fromIndex(source.readInt());
        
        external = (source.readInt() == 1);
        internal = (source.readInt() == 1);
        publicShare = (source.readInt() == 1);
        publicLink = (source.readInt() == 1);
        grantReshare = (source.readInt() == 1);

        maxRole = ShareRole.fromIndex(source.readInt());
    }

    public void writeToParcel(Parcel dest, int flags) {

        // Roles go out as ordinals and are read back with ShareRole.fromIndex.
        dest.writeInt(this.role.ordinal());
        
        dest.writeInt(this.external ? 1 : 0);
        dest.writeInt(this.internal ? 1 : 0);
        dest.writeInt(this.publicShare ? 1 : 0);
        dest.writeInt(this.publicLink ? 1 : 0);
        dest.writeInt(this.grantReshare ? 1 : 0);
        
        dest.writeInt(this.maxRole.ordinal());
    }

}
