package com.fenvibex.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvibex.networking.Connection;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.stub.StandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Hosts the app under Robolectric the way the device would: starts the manifest's launcher,
 * brings up each activity the app starts, drops the ones it finishes, and lets the main
 * looper's clock move with real time so that network replies and timers run. The start
 * command and the tests drive the app through it.
 */
public class AppDriver {

	/**
	 * Each step sleeps this long, so waitUntil checks its condition about 50 times a second.
	 */
	private static final long STEP_MS = 20;

	private final Application app = RuntimeEnvironment.getApplication();
	/** When the app's clock was last moved on. */
	private long lastStep = System.currentTimeMillis();
	/**
	 * The controllers in start order, with the top last.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Intents with no component or for another package, kept for the tests instead of being
	 * launched.
	 */
	public final List<Intent> outsideIntents = new ArrayList<>();

	/** Starts the stand-in servers (unless they run already) and points the app at them. */
	public AppDriver() {
		StandIn.ensureRunning();
		System.setProperty("http.proxyHost", StandIn.NET + ".1");
		System.setProperty("http.proxyPort", String.valueOf(StandIn.HTTP_PORT));
		// The device plays the app's sounds and video. Each lasts ten minutes here: the game
		// screens loop their music, and Robolectric's player queues more messages on each loop.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
		// The room list sets the address; until then the default points at this machine too.
		Connection.SERVERIP = StandIn.NET + ".1";
	}

	/** Launches the manifest's launcher activity, as a fresh start of the app's process would. */
	public AppDriver start() {
		// Old activities and the app manager go first, so a second start behaves like a fresh
		// process.
		closeActivities();
		try {
			AppManagerSingleton.destroyAppManager();
		} catch (NullPointerException noManagerYet) {
			// nothing was running
		}
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launcher);
		settle();
		return this;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The dialog shown on top, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first, so the dialog on top wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Activity owner = activityOf(shown.get(i).getContext());
			// a dialog of a tab's activity (GamesActivity's tabs) shows over its host
			if (shown.get(i).isShowing() && owner != null && (owner == current() || owner.getParent() == current())) {
				return shown.get(i);
			}
		}
		return null;
	}

	private static Activity activityOf(Context context) {
		// Unwraps wrapped contexts down to the Activity; an application context gives null.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	public void waitSeconds(double seconds) {
		// do-while: at least one step runs, even for zero seconds.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the condition holds; fails with the screen when it doesn't in time. */
	public void waitUntil(String what, double seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// The condition is checked before the deadline, so one that already holds passes even with
		// zero seconds.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "\n" + screen());
			}
			step();
		}
	}

	public void waitForActivity(Class<? extends Activity> type, double seconds) {
		waitUntil(type.getSimpleName(), seconds, () -> type.isInstance(current()));
	}

	public void waitForText(String text, double seconds) {
		waitUntil("\"" + text + "\"", seconds, () -> screen().contains(text));
	}

	/**
	 * Lets the app run for a moment. Its clock moves on by the real time since the last step,
	 * so the time spent in the app's work and between steps counts too.
	 */
	public void step() {
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		long now = System.currentTimeMillis();
		// Never negative, even if the wall clock is set back.
		long elapsed = Math.max(now - lastStep, 0);
		lastStep = now;
		// Moves the paused main looper's clock on and runs whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
		settle();
	}

	/**
	 * Runs what the app has posted to its main thread and is due (a device's main thread does
	 * that between a person's actions, however long the test spent elsewhere).
	 */
	public void catchUp() {
		shadowOf(Looper.getMainLooper()).idle();
		settle();
	}

	public boolean hasId(String idName) {
		return app.getResources().getIdentifier(idName, "id", app.getPackageName()) != 0;
	}

	/** Finds a shown view by its id name, in the dialog on top first, then in the activity. */
	public View find(String idName) {
		View view = lookup(idName);
		if (view == null) {
			throw new AssertionError("no view " + idName + " on the screen\n" + screen());
		}
		return view;
	}

	/** The view of that id on the screen (in the dialog on top if there is one), or null. */
	private View lookup(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		if (id == 0) {
			// Falls back to the framework's ids, such as android:id/list.
			id = app.getResources().getIdentifier(idName, "id", "android");
		}
		if (id == 0) {
			throw new AssertionError("no id " + idName);
		}
		Dialog dialog = dialog();
		View view = dialog != null ? dialog.findViewById(id) : null;
		// With a dialog shown, the views under it are never searched.
		if (view == null && dialog == null && current() != null) {
			// walked by hand: findViewById stops at a tab's own window (GamesActivity's tabs)
			View root = current().getWindow().getDecorView();
			// Shown views first, then any view, so a visible view wins over a hidden one with the
			// same id.
			view = byId(root, id, true);
			if (view == null) {
				view = byId(root, id, false);
			}
		}
		return view;
	}

	private static View byId(View view, int id, boolean shownOnly) {
		if (shownOnly && view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = byId(((ViewGroup) view).getChildAt(i), id, shownOnly);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public String text(String idName) {
		return ((TextView) find(idName)).getText().toString();
	}

	private View usable(String idName) {
		View view = find(idName);
		// A view a person could not tap fails the test instead of being clicked.
		if (!view.isShown() || !view.isEnabled()) {
			throw new AssertionError(idName + " is not shown or not enabled\n" + screen());
		}
		return view;
	}

	public void tap(String idName) {
		// Work already posted runs before the tap, as it would between a person's actions.
		catchUp();
		usable(idName).performClick();
		settle();
	}

	/** Taps the shown button that carries this text (for the buttons that have no id). */
	public void tapText(String text) {
		catchUp();
		View view = findText(dialog() != null ? dialog().getWindow().getDecorView()
				: current().getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no shown \"" + text + "\"\n" + screen());
		}
		view.performClick();
		settle();
	}

	private View findText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void longTap(String idName) {
		catchUp();
		usable(idName).performLongClick();
		settle();
	}

	public void type(String idName, String text) {
		catchUp();
		TextView field = (TextView) usable(idName);
		field.setError(null); // typing on the keyboard hides the field's error
		field.setText(text);
		settle();
	}

	public void item(String idName, int position) {
		catchUp();
		AdapterView<?> list = (AdapterView<?>) usable(idName);
		// Child indexes count from the first visible row: if the first visible row is 3, position
		// 5 is child 2. A row that is not drawn is built from the adapter.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(position, null, list);
		}
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** Long-presses row N of a list, as the list's long-press handling does; true when the press was consumed (else an item click follows on a device). */
	public boolean longItem(String idName, int position) {
		catchUp();
		AdapterView<?> list = (AdapterView<?>) usable(idName);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(position, null, list);
		}
		// Calls the listener directly; a list with no long-click listener throws
		// NullPointerException.
		boolean consumed = list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		settle();
		return consumed;
	}

	/** The position of the first row of a list that shows the text (in any of its texts), or -1 (also when the list is not on the screen). */
	public int row(String idName, String text) {
		AdapterView<?> list = (AdapterView<?>) lookup(idName);
		try {
			// A list that is not on the screen gives -1.
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				if (rowText(list, i).contains(text)) {
					return i;
				}
			}
		} catch (IndexOutOfBoundsException changing) {
			// the app's network thread changed the list while it was read: not found this time
		}
		return -1;
	}

	/** The texts row N of a list shows (from its adapter, as drawn next), each followed by " | ". */
	public String rowText(String idName, int position) {
		return rowText((AdapterView<?>) find(idName), position);
	}

	private static String rowText(AdapterView<?> list, int position) {
		StringBuilder out = new StringBuilder();
		collectTexts(list.getAdapter().getView(position, null, list), out);
		return out.toString();
	}

	private static void collectTexts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			// Every text is followed by " | ", e.g. "Ann | 12 | ".
			out.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	public void back() {
		catchUp();
		Dialog dialog = dialog();
		if (dialog != null) {
			// Calls onBackPressed directly, so an activity's onKeyDown does not run; backKey sends
			// the key instead.
			dialog.onBackPressed();
		} else if (current() != null) {
			current().onBackPressed();
		}
		settle();
	}

	/**
	 * Presses the device's Back key: the key event goes through the dialog on top or the activity,
	 * so an activity's own onKeyDown (a quit dialog, say) runs as on a device.
	 */
	public void backKey() {
		Dialog dialog = dialog();
		// DOWN then UP, as one press of the key.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (dialog != null) {
				dialog.dispatchKeyEvent(event);
			} else if (current() != null) {
				current().dispatchKeyEvent(event);
			}
		}
		settle();
	}

	/** Answers an intent the app sent to another app for a result (an image picker, say). */
	public void answerOutside(Intent request, int resultCode, Intent data) {
		shadowOf(current()).receiveResult(request, resultCode, data);
		settle();
	}

	/** Brings up the activities the app started and drops the ones it finished. */
	public void settle() {
		boolean changed = true;
		// Repeats until nothing changes, since a launched activity can start another and finishing
		// one can finish more.
		while (changed) {
			changed = false;
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				launch(next);
				changed = true;
			}
			// Walks from the top down, so a removal never shifts an index not yet visited.
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing()) {
					boolean top = i == stack.size() - 1;
					stack.remove(i);
					// Only the top activity was resumed; those below were already stopped and only
					// stop and are destroyed.
					if (top) {
						c.pause();
					}
					c.stop().destroy();
					if (top && !stack.isEmpty()) {
						// The activity now on top was stopped; restart and resume bring it back.
						stack.get(stack.size() - 1).restart().resume();
					}
					changed = true;
				}
			}
		}
	}

	private void launch(Intent intent) {
		// Implicit intents and intents for other apps are recorded, not started.
		if (intent.getComponent() == null
				|| !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			outsideIntents.add(intent);
			return;
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// CLEAR_TOP finishes the matching activity and everything above it; a new instance is then
		// built, so the match is recreated and not reused.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (type.isInstance(stack.get(i).get())) {
					while (stack.size() > i) {
						finishTop();
					}
					break;
				}
			}
		}
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// The old top pauses before the new activity is set up and stops after it, in that order
		// as on a device.
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		controller.setup();
		if (previous != null && !previous.get().isFinishing()) {
			previous.stop();
		}
	}

	private void finishTop() {
		ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
		c.get().finish();
		c.pause().stop().destroy();
	}

	private void closeActivities() {
		while (!stack.isEmpty()) {
			finishTop();
		}
		// Empties the started-activity queue, so no intent from the last run is launched.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// drop what the last run left
		}
	}

	/** Stops the app: its activities and its connection. */
	public void close() {
		closeActivities();
		try {
			AppManagerSingleton.destroyAppManager();
		} catch (NullPointerException noManager) {
			// nothing was running
		}
	}

	/** The activity, the dialog on top if any, and each shown view with its id, class, text and state. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = current();
		out.append("activity: ").append(activity == null ? "none" : activity.getClass().getSimpleName()).append('\n');
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("dialog:\n");
			describe(dialog.getWindow().getDecorView(), out, "  ");
		}
		if (activity != null) {
			out.append(dialog != null ? "under the dialog:\n" : "");
			describe(activity.getWindow().getDecorView(), out, "  ");
		}
		return out.toString();
	}

	private void describe(View view, StringBuilder out, String indent) {
		// A hidden view and all of its children are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String idName = null;
		if (view.getId() != View.NO_ID) {
			try {
				idName = view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException noName) {
				idName = null;
			}
		}
		boolean text = view instanceof TextView;
		// Only TextViews and views with an id from the app's package are listed, so framework
		// layout views stay out. The local app hides the field, so the field is read through
		// app().
		boolean app = view.getId() != View.NO_ID && idName != null
				&& app().getPackageName().equals(resourcePackage(view));
		if (text || app) {
			out.append(indent).append(idName == null ? "-" : idName).append(' ')
					.append(view.getClass().getSimpleName());
			if (text) {
				out.append(" \"").append(((TextView) view).getText()).append('"');
				if (((TextView) view).getError() != null) {
					out.append(" error \"").append(((TextView) view).getError()).append('"');
				}
			}
			if (view instanceof android.widget.CompoundButton) {
				out.append(((android.widget.CompoundButton) view).isChecked() ? " checked" : " unchecked");
			}
			if (view instanceof android.webkit.WebView) {
				out.append(' ').append(((android.webkit.WebView) view).getUrl());
			}
			if (view instanceof ListView || view instanceof android.widget.GridView) {
				out.append(" rows=").append(((AdapterView<?>) view).getCount());
			}
			if (!view.isEnabled()) {
				out.append(" disabled");
			}
			out.append('\n');
		}
		// No rows are drawn yet, so they are built from the adapter as the list will draw them.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getChildCount() == 0) {
			// rows not drawn yet (a dialog's list just shown): as the list will draw them
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				describe(list.getAdapter().getView(i, null, list), out, indent);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out, indent);
			}
		}
	}

	private Application app() {
		return app;
	}

	private static String resourcePackage(View view) {
		try {
			return view.getResources().getResourcePackageName(view.getId());
		} catch (RuntimeException none) {
			// An id with no resource gives "", which never equals the package name.
			return "";
		}
	}
}
