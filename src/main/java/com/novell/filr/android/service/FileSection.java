/*
 * Enumerates the file-browsing sections and converts each one to and from its ordinal, to a
 * localized display label, and to a fixed key string. Both ordinal conversions send anything
 * unrecognised to UNKNOWN, while getKeyName returns null for sections that have no key.
 */
package com.novell.filr.android.service;

import android.content.Context;

import com.novell.filr.android.R;

/**
 * FileSection defines the values for the following categories of stuff:
 * 		MyFiles, NetFolders, SharedWithMe, etc.
 */
public enum FileSection {
	
	/**
	 * The trailing numbers are the ordinals that toOrdinal and fromOrdinal use, so reordering the
	 * constants changes what a stored number maps back to.
	 */
	MY_FILES,  			// 0
	SHARED_WITH_ME, 	// 1
	NET_FOLDERS,		// 2
	DOWNLOADS, 			// 3
	SHARED_BY_ME, 		// 4
	GLOBAL_SEARCH,		// 5
	All,  				// 6
	PUBLIC,  			// 7
	UNKNOWN;			// 8
	
	// Returns the ordinal of the given section, UNKNOWN's for anything else.
	
	public static int toOrdinal( FileSection section ) {

		// Every constant, with UNKNOWN reached through default, maps to its own ordinal; a null
		// section makes the switch throw NullPointerException.
		switch( section ) {
		case MY_FILES:
			return MY_FILES.ordinal();
			
		case SHARED_WITH_ME:
			return SHARED_WITH_ME.ordinal();
			
		case NET_FOLDERS:		
			return NET_FOLDERS.ordinal();
			
		case DOWNLOADS:
			return DOWNLOADS.ordinal();

		case SHARED_BY_ME:
			return SHARED_BY_ME.ordinal();

		case GLOBAL_SEARCH:
			return GLOBAL_SEARCH.ordinal();
			
		case All:
			return All.ordinal();
			
		case PUBLIC:
			return PUBLIC.ordinal();
			
		default:
			return UNKNOWN.ordinal();
		}
	}
	
	public static FileSection fromOrdinal( int ordinal ) {
		
		// A linear search over the constants: for example, 3 gives DOWNLOADS, while a negative
		// number or anything from 9 upward gives UNKNOWN.
		for( FileSection section : FileSection.values() ) {
			if( section.ordinal() == ordinal )
				return section;
		}
		
		return UNKNOWN;
	}
	
	public static String getLabel( FileSection section, Context context ) {
		switch (section) {
		case MY_FILES:
			return context.getResources().getString(R.string.my_files);
			
		case SHARED_WITH_ME:
			return context.getResources().getString( R.string.shared );

		case NET_FOLDERS:
			return context.getResources().getString( R.string.net_folders );

		case DOWNLOADS:
			return context.getResources().getString(R.string.downloads);
			
		case SHARED_BY_ME:
			return context.getResources().getString( R.string.shared_by_me );

		case GLOBAL_SEARCH:
			return context.getResources().getString( R.string.search );

		case All:
			return context.getResources().getString( R.string.all );

		case PUBLIC:
			return context.getResources().getString(R.string.public_files);
			
		default:
			// UNKNOWN gets a fixed, untranslated string instead of a resource.
			return "Unknown";
		}
	}
	
	public static String getKeyName( FileSection section ) {
		// SHARED_WITH_ME maps to SHARED_FILES rather than to its constant name. DOWNLOADS,
		// GLOBAL_SEARCH, All and UNKNOWN fall through to default and get null, so callers must
		// handle a null key.
		switch (section) {
		case MY_FILES:
			return "MY_FILES"; 
			
		case SHARED_WITH_ME:
			return "SHARED_FILES";

		case NET_FOLDERS:
			return "NET_FOLDERS";
			
		case SHARED_BY_ME:
			return "SHARED_BY_ME";
			
		case PUBLIC:
			return "PUBLIC";
			
		default:
			return null;
		}
	}

	
}
