/*
 * Holds an access policy (an AccessMode, an optional whitelist of server addresses and nullable
 * permission flags) and answers whether a given server address is allowed. It also travels between
 * components as a Parcelable. writeToParcel and the private Parcel constructor must keep exactly
 * the same field order: four flags, mode, whitelist length and strings, then allowPublic. Nullable
 * values are encoded as integers, with -1 standing for null.
 */
package com.novell.filr.android;

import android.os.Parcel;
import android.os.Parcelable;

public class AccessSettings  implements Parcelable {
	public static final Parcelable.Creator<AccessSettings> CREATOR
			= new Parcelable.Creator<AccessSettings>() {
		public AccessSettings createFromParcel(Parcel in) {
			return new AccessSettings(in);
		}
		
		@Override
		public AccessSettings[] newArray(int size) {
			return new AccessSettings[size];
		}
	};
	
	public enum AccessMode {
		Off,
		All,
		WhiteList
	};
	
	private AccessMode mode = AccessMode.All;
	private String[] whiteList;
	private Boolean allowView = true;
	private Boolean allowDownload = true;
	private Boolean allowCopy = true;
	private Boolean allowEmail = true;
	private Boolean allowPublic = true;
	
	public AccessSettings() {
		
	}
	
	private static AccessMode modeFromOrdinal(int ordinal) {
		AccessMode mode;
		
		if (ordinal == -1) {
			mode = null;
		}
		else {
			// The ordinal is stored in the parcel, so the declaration order of AccessMode decides
			// how a written mode reads back. An ordinal of -1 restores null.
			mode = AccessMode.values()[ordinal];
		}
		return mode;
	}	
	
	private static Boolean booleanFromInt(int i) {
		Boolean b = null;
		
		// Reverses the writeToParcel encoding: 0 reads as false, 1 as true, and any other value
		// (the -1 written for null) reads as null.
		switch (i) {
		case 0:
			b = false;
			break;
			
		case 1:
			b = true;
			break;
			
		default:
			// null
		}
		return b;
	}
	
	private AccessSettings(Parcel in) {
		
		allowView = booleanFromInt(in.readInt());
		allowDownload = booleanFromInt(in.readInt());
		allowCopy = booleanFromInt(in.readInt());
		allowEmail = booleanFromInt(in.readInt());
		mode = modeFromOrdinal(in.readInt());
		// The length is written just before the strings, so it sizes the array that
		// readStringArray fills. A null whitelist was written as length 0, so it reads back as an
		// empty array, not null.
		whiteList = new String[in.readInt()];
		in.readStringArray(whiteList);
		allowPublic = booleanFromInt(in.readInt());
	}
	
	public AccessMode getMode() {
		return mode;
	}
	public void setMode(AccessMode mode) {
		this.mode = mode;
	}

	public void setAllowCopy(Boolean allowCopy) {
		this.allowCopy = allowCopy;
	}

	public void setWhiteList(String[] whiteList) {
		this.whiteList = whiteList;
	}
	/**
	 * Returns true when mode is null or All. WhiteList needs an exact, case-sensitive match
	 * against an entry; with a list ["x","y"], "y" is allowed and "z" is not, and a null list
	 * allows nothing. Off falls into the default branch and denies.
	 */
	public boolean isAllowed(String serverAddress) {
		boolean allowed = true;
		
		if ((mode != null)) {
			
			switch (mode) {
			case All:
				allowed = true;
				break;
				
			case WhiteList:
				allowed = false; 
				
				if (whiteList != null) {
					for (String s: whiteList) {
						
						if (s.equals(serverAddress)) {
							
							allowed = true;
							break;
						}
					}
				}
				break;
				
			default:
				allowed = false;
				break;
			}
		}
		return allowed;
	}
	
	public Boolean getAllowCopy() {
		return allowCopy;
	}
	public void setAllowDownload(Boolean allowDownload) {
		this.allowDownload = allowDownload;
	}
	public Boolean getAllowView() {
		return allowView;
	}
	
	public void setAllowView(Boolean allowView) {
		this.allowView = allowView;
	}
	public Boolean getAllowDownload() {
		return allowDownload;
	}
	
	public void setAllowEmail(Boolean allowEmail) {
		this.allowEmail = allowEmail;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public Boolean getAllowEmail() {
		return allowEmail;
	}
	
	public void setAllowPublic(Boolean allowPublic) {
		this.allowPublic = allowPublic;
	}
	public Boolean getAllowPublic() {
		return allowPublic;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Encodes each nullable flag as 1 for true, 0 for false and -1 for null, matching
		// booleanFromInt.
		dest.writeInt(allowView != null ? allowView ? 1 : 0 : - 1);
		dest.writeInt(allowDownload != null ? allowDownload ? 1 : 0 : -1);
		dest.writeInt(allowCopy != null ? allowCopy ? 1 : 0 : -1);
		dest.writeInt(allowEmail != null ? allowEmail ? 1 : 0: -1);
		dest.writeInt(mode != null ? mode.ordinal() : -1);
		dest.writeInt(whiteList != null ? whiteList.length : 0);
		// An empty array is written for a null whitelist so that the count written above (0) and
		// the string data stay consistent.
		dest.writeStringArray(whiteList != null ? whiteList : new String[] {});
		dest.writeInt(allowPublic != null ?  allowPublic ? 1: 0 : -1);
	}
}
