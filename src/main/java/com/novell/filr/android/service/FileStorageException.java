/*
 * IOException subtype whose only addition is a constructor taking a message.
 */
package com.novell.filr.android.service;

import java.io.IOException;

public class FileStorageException extends IOException {
	public FileStorageException (String error) {
		super(error);
	}
}
