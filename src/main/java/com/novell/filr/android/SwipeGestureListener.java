/*
 * Turns fling gestures into LoadListener calls, one callback for each of the four directions.
 * Horizontal swipes are tested before vertical ones, so a diagonal fling that passes both tests
 * counts as horizontal.
 */
package com.novell.filr.android;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
{
	private final static int GESTURE_START_X_THRESHOLD = 10000;
	private final static int GESTURE_START_Y_THRESHOLD = 10000;
	private final static int GESTURE_VELOCITY_THRESHOLD = 100;
	private final static int GESTURE_LENGTH_THRESHOLD = 100;

	public SwipeGestureListener(LoadListener callbacks)
	{
		this.callbacks = callbacks;
	}

	/**
	 * Returning true from onDown lets the GestureDetector go on to report the fling.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean result = false;

		if ((e1 != null) && (e2 != null))
		{
			// Filter out weird events.
			float startX = Math.abs(e1.getX() - e2.getX());
			float startY = Math.abs(e1.getY() - e2.getY());
			// Flings whose start and end lie more than 10000 pixels apart on either axis are
			// dropped.
			if ((startX > GESTURE_START_X_THRESHOLD) || (startY > GESTURE_START_Y_THRESHOLD))
			{
				return false;
			}

			velocityX = Math.abs(velocityX);
			velocityY = Math.abs(velocityY);
			// Speed and distance must both exceed 100 on that axis. For example, moving from x 300
			// to x 100 at 500 px/s gives a distance of 200, a leftward swipe, and a call to
			// onLoadStarted.
			if ((velocityX > GESTURE_VELOCITY_THRESHOLD) && (startX > GESTURE_LENGTH_THRESHOLD))
			{
				if (e1.getX() > e2.getX())
				{
					callbacks.onLoadStarted();
					result = true;
				}
				else
				{
					callbacks.onLoadFinished();
					result = true;
				}
			}
			else if ((velocityY > GESTURE_VELOCITY_THRESHOLD) && (startY > GESTURE_LENGTH_THRESHOLD))
			{
				// A fling that starts lower than it ends (upward) calls onLoadFailed; a downward
				// fling calls onLoadCancelled.
				if (e1.getY() > e2.getY())
				{
					callbacks.onLoadFailed();
					result = true;
				}
				else
				{
					callbacks.onLoadCancelled();
					result = true;
				}
			}
		}

		return result;
	}

	private LoadListener callbacks;
}
