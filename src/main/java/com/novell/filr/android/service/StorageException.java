/*
 * An IOException subtype adding no members, so it is caught as IOException.
 */
package com.novell.filr.android.service;

import java.io.IOException;

public class StorageException extends IOException {

}
