/*
 * Drives the app under Robolectric by keeping its own activity back stack and running the app's
 * work in rounds. push builds and sets up an activity and stops the one below it; step idles the
 * main looper, runs started services, then either pushes the next activity started for result or
 * pops a finishing top and hands its result down; settle and waitFor repeat step. stack and
 * requests are parallel lists that every push and pop must change together, and services keeps one
 * controller per service class. Every driver registers in a static list so closeAll can end what
 * tests left running.
 */
package com.novell.filr.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app the way a device does (the launcher intent, through the
 * manifest's application class), runs the services and activities that it starts, and hands
 * activity results back, so tests and the start command see what a user sees.
 */
public class AppDriver {
	/**
	 * Activity controllers, bottom first; the last one is the top activity.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * For each stack entry, the intent that started it for a result, or null when no result is
	 * wanted; finishTop uses it to route the result to the activity below.
	 */
	private final List<Intent> requests = new ArrayList<>();
	/**
	 * Service controllers keyed by class name, so a service started twice is created once and
	 * receives both start commands.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Every driver ever created, until closeAll clears the list.
	 */
	private static final List<AppDriver> drivers = new ArrayList<>();

	public AppDriver() {
		// Registration lets closeAll reach this driver even when the test never calls it.
		drivers.add(this);
	}

	/**
	 * Ends every activity and service that a test left running, as the end of its process does,
	 * so that no window of it is drawn in the next test.
	 */
	public static void closeAll() {
		for (AppDriver driver : drivers) {
			// Activities are ended top first, as a process end would.
			for (int i = driver.stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = driver.stack.get(i);
				try {
					// If a lifecycle step throws because the app already moved the activity on,
					// destroy alone is tried, and any failure there is ignored too.
					controller.pause().stop().destroy();
				} catch (RuntimeException e) {
					// already paused, stopped or destroyed by the app itself
					try {
						controller.destroy();
					} catch (RuntimeException ignored) {
					}
				}
			}
			driver.stack.clear();
			driver.requests.clear();
			for (ServiceController<? extends Service> service : driver.services.values()) {
				try {
					service.destroy();
				} catch (RuntimeException ignored) {
				}
			}
			driver.services.clear();
		}
		// After this, drivers created earlier are no longer tracked.
		drivers.clear();
	}

	/** Launches the launcher activity and every activity that it starts in turn. */
	public Activity launch() {
		// The launcher intent names the activity class directly, so no manifest resolution is
		// needed.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), FilrHomePagerActivity.class.getName());
		return start(intent);
	}

	/** Starts an activity from outside the app (a launcher or another app's intent). */
	public Activity start(Intent intent) {
		// A request code of -1 records no result request, so nothing is delivered back when this
		// activity finishes.
		push(intent, -1);
		return settle();
	}

	private void push(Intent intent, int requestCode) {
		// An activity that is already finishing was already moved on by the app, so it is not
		// paused or stopped again.
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			stack.add(controller);
			// Only a non-negative request code marks an activity whose result is wanted.
			requests.add(requestCode >= 0 ? intent : null);
			// setup runs create, start, postCreate, resume and the first visible layout.
			controller.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One round of the app's work: the main looper, the services it started, the activities
	 * it started or finished. Returns whether anything happened.
	 */
	public boolean step() {
		idle();
		boolean busy = runStartedServices();
		if (stack.isEmpty()) {
			return busy;
		}
		Activity top = top();
		// This takes the next recorded start from the shadow, so each start is handled once.
		ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
		if (next != null) {
			// Starts aimed at another package, or with no component, are consumed but not pushed;
			// the round still counts as busy.
			if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName()
					.equals(RuntimeEnvironment.getApplication().getPackageName())) {
				push(next.intent, next.requestCode);
			}
			busy = true;
		} else if (top.isFinishing()) {
			finishTop();
			busy = true;
		}
		idle();
		return busy;
	}

	private void finishTop() {
		ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
		// The request is removed with its controller, so the two lists stay the same length.
		Intent request = requests.remove(requests.size() - 1);
		Activity finished = controller.get();
		ShadowActivity shadow = shadowOf(finished);
		controller.pause().stop().destroy();
		if (stack.isEmpty()) {
			return;
		}
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		if (request != null) {
			// The result goes down only if the finished activity was started for a result.
			shadowOf(below.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
		}
		// An activity below that is itself finishing is not resumed; the next step pops it.
		if (!below.get().isFinishing()) {
			below.restart().start().resume();
		}
	}

	/** Runs the app's work until nothing is left to do. */
	public Activity settle() {
		// At most 50 rounds, so an app that keeps starting work cannot hang the test; the loop
		// also stops at the first round with nothing to do.
		for (int i = 0; i < 50 && step(); i++) {
		}
		return stack.isEmpty() ? null : top();
	}

	/**
	 * Runs the app's work until the condition holds, within a bound of real time. The main
	 * looper's clock moves with real time, so the app's delayed tasks run as on a device.
	 */
	public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		// Times are in wall-clock milliseconds from System.currentTimeMillis.
		long end = System.currentTimeMillis() + timeoutMillis;
		long last = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!step()) {
				try {
					// When a round did nothing, it waits 20 ms of real time so background threads
					// can progress.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			long now = System.currentTimeMillis();
			// The main looper's clock is moved by the real time elapsed since the last pass, so a
			// task posted with a 500 ms delay runs after about 500 ms of waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		// Once the condition holds, the app's remaining work runs before returning.
		settle();
		return true;
	}

	/** Creates each service that the app started, and hands it the start intent. */
	private boolean runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		boolean ran = false;
		Intent intent;
		// Each started service is consumed once from the application's shadow queue.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// A service intent without a component is dropped here.
			if (intent.getComponent() == null) {
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				// The service is created only on its first start; later starts reuse the same
				// instance.
				if (controller == null) {
					Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
					controller = Robolectric.buildService(cls, intent).create();
					services.put(name, controller);
				}
				// Each start is delivered with flags 0 and start id 1.
				controller.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ran = true;
		}
		return ran;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	public boolean isEmpty() {
		return stack.isEmpty();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into an edit field of the top activity. */
	public void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	/** Taps a row of a list, as the list does on a tap. */
	public void clickRow(View row) {
		// The row's parent must be the AdapterView, otherwise the cast throws.
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** Taps the action bar tab with this tag (a collection's), as a finger does. */
	public void selectTab(String tag) {
		ActionBar bar = ((SherlockFragmentActivity) top()).getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Tabs are matched by their tag, not by their visible text.
			if (tag.equals(bar.getTabAt(i).getTag())) {
				bar.selectTab(bar.getTabAt(i));
				settle();
				return;
			}
		}
		// A missing tag fails the test immediately.
		throw new AssertionError("no tab " + tag);
	}

	/** Clicks a view of the top activity, or of a dialog that shows. */
	public void click(int id) {
		View view = find(id);
		if (view == null) {
			throw new AssertionError("no view " + id + " on screen:\n" + screen());
		}
		view.performClick();
		settle();
	}

	/** Clicks the visible button with this text, in a dialog first, else in the top activity. */
	public void clickText(String text) {
		for (View root : roots()) {
			Button button = AppTestBase.findButton(root, text);
			if (button != null) {
				button.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no button '" + text + "' on screen:\n" + screen());
	}

	private View find(int id) {
		List<View> roots = roots();
		// roots lists dialogs first and the activity last, so walking backwards searches the
		// activity before any dialog; only a view that is shown counts.
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = roots.get(i).findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		return null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				// Each showing dialog is inserted at the front, so the last dialog in the shadow's
				// list is searched first.
				roots.add(0, dialog.getWindow().getDecorView());
			}
		}
		// The top activity's window is always the last root.
		roots.add(top().getWindow().getDecorView());
		return roots;
	}

	/** The texts of the visible views of the top activity and of every dialog that shows. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		if (stack.isEmpty()) {
			return "(no activity)\n";
		}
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
		// Views that are INVISIBLE or GONE are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// Text is listed as it is, and an empty field lists its hint in parentheses instead.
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

	/** The user leaves the app (the Home key): the top activity pauses and stops. */
	public void background() {
		// Only the top activity is paused; the ones below were already stopped when it was pushed.
		stack.get(stack.size() - 1).pause().stop();
		idle();
	}

	/** The user comes back to the app: the top activity restarts, then the app's work runs. */
	public Activity foreground() {
		stack.get(stack.size() - 1).restart().start().resume();
		return settle();
	}

	/**
	 * Another app starts one of this app's activities (getCallingPackage() names that app). A
	 * service that the activity starts by action within its own package is resolved to its
	 * component, as the system does.
	 */
	public Activity startFrom(String callerPackage, Intent intent) {
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The calling activity is set before setup, so the activity sees the caller's package from
		// its first lifecycle call.
		shadowOf(controller.get()).setCallingActivity(new android.content.ComponentName(callerPackage, "Caller"));
		stack.add(controller);
		requests.add(null);
		controller.setup();
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> started = new ArrayList<>();
		Intent next;
		// The services this start queued are drained first so implicit intents can be resolved
		// before they run.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			started.add(next);
		}
		for (Intent service : started) {
			// Only an implicit intent that names this app's package is resolved; any other service
			// intent is queued again unchanged and later dropped by runStartedServices.
			if (service.getComponent() == null && app.getPackageName().equals(service.getPackage())) {
				android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(service, 0);
				if (info != null) {
					service.setClassName(app, info.serviceInfo.name);
				}
			}
			// Re-queuing through startService lets runStartedServices pick the intent up in
			// settle.
			app.startService(service);
		}
		return settle();
	}

	/**
	 * Starts an intent whose component may be an activity-alias of the manifest (such as a chooser
	 * target), as the system does: the class that the alias targets runs with the intent as given.
	 */
	public Activity startAlias(Intent intent) {
		try {
			android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.getActivityInfo(intent.getComponent(), 0);
			// An alias carries the class it targets in targetActivity; a plain activity entry has
			// none, so its own name is used.
			String name = info.targetActivity != null ? info.targetActivity : info.name;
			if (!stack.isEmpty() && !top().isFinishing()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(name).asSubclass(Activity.class), intent);
			stack.add(controller);
			requests.add(null);
			controller.setup();
		} catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return settle();
	}

	/** Destroys every activity still open, top first, as the end of the process would close their windows. */
	public void endActivities() {
		boolean top = true;
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			requests.remove(requests.size() - 1);
			// Only the top can still be resumed; a finishing top is not paused or stopped again,
			// and every activity is destroyed.
			if (top && !controller.get().isFinishing()) {
				controller.pause().stop();
			}
			controller.destroy();
			top = false;
		}
		idle();
	}

	/** The instance of a service that the app started and that still runs, or null. */
	public Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		return controller == null ? null : controller.get();
	}

	/**
	 * Like step(), and also when no activity is left (a share target that finished while its
	 * upload service still runs): the main looper and the services the app started.
	 */
	public boolean stepAll() {
		// With activities left this is exactly step.
		if (!stack.isEmpty()) {
			return step();
		}
		idle();
		boolean busy = runStartedServices();
		idle();
		return busy;
	}
}
