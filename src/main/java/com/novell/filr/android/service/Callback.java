/*
 * Single-method receiver that is handed one result of type T.
 */
package com.novell.filr.android.service;

public interface Callback<T>
{
    void onResult(T result);
}
