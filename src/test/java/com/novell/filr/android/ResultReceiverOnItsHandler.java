package com.novell.filr.android;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Test helper: a ResultReceiver that delivers as Android does. Robolectric's own shadow calls
 * onReceiveResult at once on the sender's thread (here a FilrRestService worker), while a device
 * posts it to the receiver's Handler, the main thread for every receiver the app makes. This
 * shadow implements nothing, so the framework's own send() runs.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverOnItsHandler {
}
