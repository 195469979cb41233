package com.novell.filr.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts the app the way a device does (the launcher intent, through the
 * manifest's application class) and follows the activities that it starts, so tests and the
 * start command see the screen a user sees.
 */
public class AppDriver {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** Launches the launcher activity and every activity that it starts in turn. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return start(FilrHomePagerActivity.class, intent);
	}

	public <T extends Activity> Activity start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller);
		controller.setup();
		idle();
		return followStarted();
	}

	/** Starts the activities that the top one asked for, until none is left; returns the top. */
	public Activity followStarted() {
		while (true) {
			Activity top = top();
			ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next == null || next.intent.getComponent() == null) {
				return top;
			}
			try {
				Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next.intent);
				stack.add(controller);
				controller.setup();
				idle();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the visible views of the top activity and of every dialog that shows. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity top = top();
		out.append("[").append(top.getClass().getSimpleName()).append("] ").append(top.getTitle()).append('\n');
		collect(top.getWindow().getDecorView(), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.append("[dialog]\n");
				collect(dialog.getWindow().getDecorView(), out);
			}
		}
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				out.append("  ").append(text).append('\n');
			} else if (hint != null && hint.length() > 0) {
				out.append("  (").append(hint).append(")\n");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
