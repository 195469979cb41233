/*
 * Lets content be reloaded on request through refresh.
 */
package com.novell.filr.android;

public interface Refreshable
{
	public void refresh();
}
