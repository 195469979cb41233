package com.novell.filr.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: delivers a ResultReceiver's result as Android does, on the receiver's Handler
 * (Robolectric's own shadow calls onReceiveResult on the sending thread, so a service's worker
 * thread would touch the views).
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver {
	@RealObject
	private ResultReceiver real;

	@Implementation
	protected void send(final int resultCode, final Bundle resultData) {
		Handler handler = ReflectionHelpers.getField(real, "mHandler");
		Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
				ReflectionHelpers.ClassParameter.from(int.class, resultCode),
				ReflectionHelpers.ClassParameter.from(Bundle.class, resultData));
		if (handler != null) {
			handler.post(deliver);
		} else {
			deliver.run();
		}
	}
}
