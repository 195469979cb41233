/*
 * Callbacks for the start, finish, failure and cancellation of a load.
 */
package com.novell.filr.android;

public interface LoadListener
{
	public void onLoadStarted();
	public void onLoadFinished();
	public void onLoadFailed();
	public void onLoadCancelled();
}
