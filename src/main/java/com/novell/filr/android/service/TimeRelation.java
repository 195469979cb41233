/*
 * Declares two time relations, After and On, with ordinals 0 and 1.
 */
package com.novell.filr.android.service;

public enum TimeRelation {
	After, On
}
