/*
 * One long test follows a new user from having no saved games through two saves, the list, an edit
 * and a delete. The steps depend on their order: the first save takes the proposed name user-1, so
 * the second is offered user-2 and refuses user-1, and the list rows asserted later rely on both
 * saves. rows counts the list's entries, and slide sets a SeekBar directly before the screen is
 * read.
 */
package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

/** Issue 4, job 2: save a game as a template; saved games: list, open, delete. */
public class SavedGamesTest extends AppTest {

	@Test
	public void savedGamesAreListedOpenedEditedAndDeleted() {
		String user = registerNewUser();
		// A new user has no saved games, so the button starts disabled.
		assertFalse(app.find("btnSavedGames").isEnabled());

		// a template for 3 to 7 players, under the proposed name
		app.tap("btnCreateGames");
		app.waitForActivity(CreateGameActivity.class, 5);
		app.tapText("Next");
		app.waitForActivity(CreateGameOptionsActivity.class, 5);
		// Progress 1 gives a minimum of 3 players, as the review and the list show later.
		slide("slider_options_min_np", 1);
		app.tapText("Done");
		// Accepts the proposed name, which the list later shows as user-1.
		app.tap("btnConfirm");
		app.waitForActivity(GameReadyActivity.class, 5);
		app.tapText("Home");
		app.waitForActivity(StartActivity.class, 5);

		// a second one: the next free name is proposed, and a taken name is refused
		app.tap("btnCreateGames");
		app.waitForActivity(CreateGameActivity.class, 5);
		app.tapText("Next");
		app.waitForActivity(CreateGameOptionsActivity.class, 5);
		app.tapText("Done");
		// The next free name is user-2 because user-1 is taken.
		assertEquals(user + "-2", app.text("txtGameName"));
		app.type("txtGameName", user + "-1");
		app.tap("btnConfirm");
		// The duplicate name is refused with a field error from the app's string resource, and the
		// options screen stays open.
		assertEquals(app.current().getString(R.string.error_game_name_duplicate),
				String.valueOf(((TextView) app.find("txtGameName")).getError()));
		app.type("txtGameName", "Second");
		app.tap("btnConfirm");
		app.waitForActivity(GameReadyActivity.class, 5);
		app.tapText("Home");
		app.waitForActivity(StartActivity.class, 5);

		// the list
		assertTrue(app.find("btnSavedGames").isEnabled());
		app.tap("btnSavedGames");
		app.waitForActivity(SavedGamesActivity.class, 5);
		assertEquals(2, rows());
		// Columns: name, 5 subjects, 3 to 7 players, round time, and rounds; at 20 s a subject, 5
		// subjects give 100 s, shown as 1min 40s.
		assertEquals(user + "-1 | 5 | 3 | 7 | 1min 40s | 5 rounds. | ", app.rowText("saved_games_list", 0));
		assertTrue(app.rowText("saved_games_list", 1).startsWith("Second | "));

		// open one, change its subjects: it keeps its minimum players through options and save
		app.item("saved_games_list", 0);
		app.waitForActivity(GameReadyActivity.class, 5);
		assertEquals(user + "-1", app.text("txt_review_name"));
		assertEquals("3", app.text("txt_review_min_np"));
		app.tapText("Edit");
		app.waitForActivity(CreateGameActivity.class, 5);
		// Progress 4, once applied with Go, selects 8 subjects.
		slide("num_of_categories_slider", 4);
		app.tapText("Go");
		assertEquals("[8 selected]", app.text("numOfSelected"));
		app.tapText("Next");
		app.waitForActivity(CreateGameOptionsActivity.class, 5);
		assertEquals("3", app.text("options_min_np"));
		app.tapText("Done");
		// The opened game keeps its name, so saving updates it, and the list still holds 2
		// entries.
		assertEquals(user + "-1", app.text("txtGameName"));
		app.tap("btnConfirm");
		app.waitForActivity(GameReadyActivity.class, 5);
		assertEquals("Subjects (8)", app.text("txt_review_cat_num"));
		assertEquals("3", app.text("txt_review_min_np"));
		app.tapText("Saved");
		app.waitForActivity(SavedGamesActivity.class, 5);
		assertEquals(2, rows());
		// 8 subjects at 20 s each give 160 s, shown as 2min 40s.
		assertEquals(user + "-1 | 8 | 3 | 7 | 2min 40s | 5 rounds. | ", app.rowText("saved_games_list", 0));

		// delete one: the long press opens the actions only, not the game too
		assertTrue(app.longItem("saved_games_list", 0));
		AlertDialog actions = (AlertDialog) app.dialog();
		assertEquals("Delete", String.valueOf(actions.getListView().getItemAtPosition(0)));
		// Picks Delete from the dialog's list by its platform view id.
		app.item("select_dialog_listview", 0);
		assertEquals(1, rows());
		assertTrue(app.rowText("saved_games_list", 0).startsWith("Second | "));
		// and it stays deleted
		app.tap("btnBackSaved");
		app.waitForActivity(GameReadyActivity.class, 5);
		app.tapText("Saved");
		app.waitForActivity(SavedGamesActivity.class, 5);
		assertEquals(1, rows());
	}

	private int rows() {
		return ((ListView) app.find("saved_games_list")).getCount();
	}

	private void slide(String slider, int progress) {
		((SeekBar) app.find(slider)).setProgress(progress);
		// Lets the app finish its pending work before the next read.
		app.settle();
	}
}
