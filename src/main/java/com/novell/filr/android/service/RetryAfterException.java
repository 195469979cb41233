/*
 * HttpRetryException raised with a detail message, HTTP status code and location.
 */
package com.novell.filr.android.service;

import java.net.HttpRetryException;

public class RetryAfterException extends HttpRetryException {

	public RetryAfterException(String detail, int code, String location) {
		super(detail, code, location);
	}
}
