package com.fenvibex.play;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets TabHost run its own code, as on a device: Robolectric's default shadows only record the
 * tabs, so a tab whose content is an activity (GamesActivity's All Games and My Games) never
 * starts. The tabs' activities are run by TabActivities below, in place of the device's
 * ActivityThread. All three are named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * LocalActivityManager in single mode, as GamesActivity uses it: starts each tab's activity
	 * embedded in the host (getParent() is the host), keeps one resumed, and follows the host's
	 * create, resume and pause.
	 */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * The states are ordered, so moveTo can compare them with < and >=.
		 */
		private static final int CREATED = 1, STARTED = 2, RESUMED = 3;

		private Activity parent;
		/**
		 * Before dispatchCreate this is 0, below CREATED, so a tab started that early is only
		 * created.
		 */
		private int hostState;
		private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<>();
		private final Map<String, Integer> states = new LinkedHashMap<>();
		private String current;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
			hostState = CREATED;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// Single mode: the tab being left is paused before another one resumes. This only
			// happens while the host is resumed, since otherwise no tab is resumed.
			if (current != null && !current.equals(id) && hostState == RESUMED) {
				moveTo(current, STARTED);
			}
			if (!tabs.containsKey(id)) {
				Class<? extends Activity> type;
				try {
					// Needs an explicit intent: the tab's class comes from its component.
					type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				ActivityController<? extends Activity> tab = Robolectric.buildActivity(type, intent);
				// Both the Activity field and the shadow are set, so getParent() returns the host
				// by either path.
				ReflectionHelpers.setField(Activity.class, tab.get(), "mParent", parent);
				Shadows.shadowOf(tab.get()).setParent(parent);
				// the tab's window sits in the host's, under the host's action bar
				tab.get().getWindow().setContainer(parent.getWindow());
				// Window features must be requested before create sets the content.
				tab.get().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				// Only create runs here; moveTo then brings the tab up to the host's state.
				tab.create();
				tabs.put(id, tab);
				states.put(id, CREATED);
			}
			current = id;
			moveTo(id, hostState);
			return tabs.get(id).get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return tabs.containsKey(id) ? tabs.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : getActivity(current);
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		@Implementation
		protected void dispatchResume() {
			hostState = RESUMED;
			if (current != null) {
				moveTo(current, RESUMED);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			// A pause leaves tabs STARTED. Nothing here ever stops or destroys a tab.
			hostState = STARTED;
			if (current != null) {
				moveTo(current, STARTED);
			}
		}

		private void moveTo(String id, int target) {
			ActivityController<? extends Activity> tab = tabs.get(id);
			int state = states.get(id);
			// The tab moves one level at a time. A target of CREATED from STARTED does nothing.
			if (state == CREATED && target >= STARTED) {
				tab.start().postCreate(null);
				state = STARTED;
			}
			if (state == STARTED && target == RESUMED) {
				tab.resume().postResume();
				state = RESUMED;
			} else if (state == RESUMED && target < RESUMED) {
				tab.pause();
				state = STARTED;
			}
			states.put(id, state);
		}
	}
}
