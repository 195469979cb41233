package com.novell.filr.android;

/**
 * Gives access to a fragment that survives configuration changes.
 */
public interface FragmentProvider {
	// Return a retained fragment
	public RetainedFragment getFragment();
}
