/*
 * Share roles looked up either by declaration position or by case-insensitive name, with NONE as
 * the last constant.
 */
package com.novell.filr.android.service;

/**
 * Share roles, resolvable by index or by name.
 */
public enum ShareRole
{
    Viewer,
    Editor,
    Contributor,
    Custom,
    
    // Used to identify a role that is not currently known by this version of the client.
    NONE; 

    
    public static ShareRole fromIndex(int index) {
        // The index is the ordinal: 0 gives Viewer, 4 gives NONE, and 5 or any negative value
        // throws IllegalArgumentException.
        if (index<0 || index >= values().length)
            throw new IllegalArgumentException("No matching role");
        
        return values()[index];
    }
    
    public static ShareRole fromName(String name)
    {
        ShareRole role;
        
        // Matching ignores case, so "editor" and "EDITOR" both give Editor; a null name throws
        // NullPointerException at this first comparison.
        if (name.equalsIgnoreCase(Viewer.toString()))
        {
        	role = Viewer;
        }
        else if (name.equalsIgnoreCase(Editor.toString()))
        {
        	role = Editor;
        }
        else if (name.equalsIgnoreCase(Contributor.toString()))
        {
        	role = Contributor;
        }
        else if (name.equalsIgnoreCase(Custom.toString()))
        {
        	role = Custom;
        }
        else if (name.equalsIgnoreCase(NONE.toString()))
        {
        	role = NONE;
        }
        else
        {
        	throw new IllegalArgumentException("No matching role");
        }
        
        return role;
    }
}
