package com.fenvibex.play;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tabs whose content is an activity (GamesActivity's All Games and My Games), as on a device:
 * Robolectric's default ShadowTabHost only records the tabs and never shows their content, and
 * LocalActivityManager can't start activities through Robolectric's ActivityThread. Here TabHost
 * runs its own code, and each tab's activity is built by Robolectric with the host as its parent.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** TabHost.TabSpec's own code (the default shadow keeps the indicator and content to itself). */
	@Implements(className = "android.widget.TabHost$TabSpec")
	public static class RealTabSpec {
	}

	/** Starts each tab's activity once, with the host activity as its parent, and gives its window. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = started.get(id);
			if (c == null) {
				Class<? extends Activity> type;
				try {
					type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				c = Robolectric.buildActivity(type, intent).create();
				Activity host = ReflectionHelpers.getField(real, "mParent");
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", host);
				Shadows.shadowOf(c.get()).setParent(host);
				c.start().postCreate(null).resume();
				started.put(id, c);
			}
			return c.get().getWindow();
		}
	}
}
