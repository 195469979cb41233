package com.novell.filr.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test helper: ResultReceiver.send as Android does it. Robolectric's own shadow calls
 * onReceiveResult at once on the sending thread (here the rest service's worker), whereas a
 * device posts it to the receiver's Handler, on the thread that made it (the main thread).
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiverShadow {
	@RealObject
	private ResultReceiver real;

	@Implementation
	protected void send(final int resultCode, final Bundle resultData) {
		Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
		Handler handler = ReflectionHelpers.getField(real, "mHandler");
		if (handler != null) {
			handler.post(deliver);
		} else {
			deliver.run();
		}
	}
}
