package com.novell.filr.android;

import android.os.Bundle;

/**
 * Callback that receives the result or the error of a task, bound to its host fragment.
 * @param <T> Callback result object.
 */
public abstract class TaskCallback<T>
{
	/**
	 * The host is fixed at construction; extras are optional and stay null until setExtras is
	 * called.
	 */
	public TaskCallback(RetainedFragment host)
	{
		this.host = host;
	}

	public RetainedFragment getHost()
	{
		return host;
	}

	public abstract void onError(int errorId, Throwable throwable);
	public void setExtras(Bundle extras)
	{
		this.extras = extras;
	}
	public abstract void onResult(T result);
	public Bundle getExtras()
	{
		return extras;
	}

	private RetainedFragment host;
	private Bundle extras;
}
