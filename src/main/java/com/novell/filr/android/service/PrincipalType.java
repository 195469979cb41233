/*
 * Names the kinds of principal and maps stored ordinals and case-insensitive strings onto them,
 * falling back to Unknown.
 */
package com.novell.filr.android.service;

public enum PrincipalType{
	User, Group, Public, ExternalUser, Unknown, PublicLink; 
	
	/**
	 * Any other number, including Unknown's own ordinal 4, returns Unknown; reordering the
	 * constants changes how stored numbers map.
	 */
	public static PrincipalType fromOrdinal(int n){
		if (User.ordinal() == n){
			return User;
		}
		else if(Group.ordinal() == n){
			return Group;
		}
		else if(Public.ordinal() == n){
			return Public;
		}
		else if(ExternalUser.ordinal() == n){
			return ExternalUser;
		}
        else if(PublicLink.ordinal() == n) {
            return PublicLink;
        }
        
		return Unknown;
	}
	
	/**
	 * Both "external_user" and "externaluser" give ExternalUser; a null string throws
	 * NullPointerException.
	 */
	public static PrincipalType fromString(String str){
		if (str.equalsIgnoreCase("user")){
			return User;
		}
		else if(str.equalsIgnoreCase("group")){
			return Group;
		}
		else if(str.equalsIgnoreCase("public")){
			return Public;
		}
		else if(str.equalsIgnoreCase("external_user") || str.equalsIgnoreCase("externaluser")){
			return ExternalUser;
		}
		else if(str.equalsIgnoreCase("public_link") || str.equalsIgnoreCase("publiclink")){
			return PublicLink;
		}
		return Unknown;
	}
}
