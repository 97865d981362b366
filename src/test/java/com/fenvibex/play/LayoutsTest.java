/*
 * Inflates every layout resource found by reflection on R.layout's public fields into a throwaway
 * FrameLayout inside a TempActivity. A layout with a broken view or attribute throws or returns
 * null, and the assertion names the failing field.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.fenvibex.entity.Player;
import com.fenvibex.singleton.AppManagerSingleton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Every screen, dialog and row the code inflates inflates, custom views included. */
public class LayoutsTest extends AppTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(TempActivity.class).get();
		AppManagerSingleton.getAppManager().player = new Player();
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (Field layout : R.layout.class.getFields()) {
			assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), new FrameLayout(activity), true));
		}
		// verify_email_dialog sits under drawable, not layout, so the loop over R.layout misses it
		// and it is inflated on its own.
		assertNotNull(inflater.inflate(R.drawable.verify_email_dialog, new FrameLayout(activity), true));
	}
}
