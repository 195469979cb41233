/*
 * Receives an asynchronous outcome: a typed result, or a status code with its cause.
 */
package com.novell.filr.android.service;

public interface ResultCallback<T> {
	public void onSuccess(T result);
	public void onError(int statusCode, Throwable exception);
}
