package com.fenvibex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

/** Issue 4, job 1: create a game (subjects, custom subjects, options) and see its summary. */
public class CreateGameTest extends AppTest {

	@Test
	public void createGameWithCustomSubjectAndOptionsShowsSummary() {
		String user = registerNewUser();
		app.tap("btnCreateGames");
		app.waitForActivity(CreateGameActivity.class, 5);
		// Five subjects start selected. Each custom subject added below is selected too, so two of
		// them make 7.
		assertEquals("[5 selected]", app.text("numOfSelected"));
		int standard = ((android.widget.GridView) app.find("categories_grid")).getCount();

		// two custom subjects: both are added to the grid and selected
		addSubject("Blips", "Any blip");
		addSubject("Zorbs", "Things that zorb");
		assertEquals("[7 selected]", app.text("numOfSelected"));
		// Custom subjects go after the standard ones in the order added: Blips at standard, Zorbs
		// at standard + 1. Their rows end in "**".
		assertEquals("Zorbs** | ", app.rowText("categories_grid", standard + 1));

		// a name taken already, in any case, is refused with the duplicate error
		app.tapText("New subject");
		// "zorbs" in lower case is still refused because "Zorbs" exists; the duplicate check
		// ignores case.
		app.type("txtSubjectName", "zorbs");
		app.tap("btnConfirm");
		assertEquals(app.current().getString(R.string.error_custom_subject_duplicate),
				String.valueOf(((TextView) app.find("txtSubjectName")).getError()));
		app.tap("btnCancel");
		// Cancelling after the error adds nothing: the grid still has only the two custom
		// subjects.
		assertEquals(standard + 2, ((android.widget.GridView) app.find("categories_grid")).getCount());

		// editing a subject's description without renaming it is accepted and kept; the long
		// press opens the edit only, it does not also toggle the subject's selection
		assertTrue(app.longItem("categories_grid", standard + 1));
		assertEquals("Edit Subject", app.text("lblLoginHeader"));
		assertEquals("Zorbs", app.text("txtSubjectName"));
		app.type("txtSubjectDescription", "Anything that zorbs");
		app.tap("btnConfirm");
		// The edit is opened again to read the stored description back.
		app.longItem("categories_grid", standard + 1);
		assertEquals("Anything that zorbs", app.text("txtSubjectDescription"));
		app.tap("btnCancel");

		// deleting a subject takes it off the grid and out of the selection
		app.longItem("categories_grid", standard);
		assertEquals("Blips", app.text("txtSubjectName"));
		app.tap("btnDelete");
		assertEquals(standard + 1, ((android.widget.GridView) app.find("categories_grid")).getCount());
		assertEquals("Zorbs** | ", app.rowText("categories_grid", standard));
		// 7 selected minus the deleted Blips leaves 6.
		assertEquals("[6 selected]", app.text("numOfSelected"));

		app.tapText("Next");
		app.waitForActivity(CreateGameOptionsActivity.class, 5);
		assertEquals("[6 subjects]", app.text("numOfSelectedOptions"));
		// defaults: 2 to 7 players, 20 s a subject, 5 rounds
		assertEquals("2", app.text("options_min_np"));
		assertEquals("7", app.text("options_max_np"));
		assertEquals("2min 0s", app.text("options_max_rt"));
		assertEquals("5", app.text("game_ends_num"));
		// These progress values give 3 to 5 players, 3min 0s and 200 points, as the summary below
		// checks.
		slide("slider_options_min_np", 1);
		slide("slider_options_max_np", 3);
		slide("slider_options_max_rt", 5);
		// 3min 0s over 6 subjects is 180 / 6 = 30 s, shown as 0:30 per subject.
		assertEquals("0:30 per Subject", app.text("lblTPR"));
		app.tap("radio_points");
		slide("slider_options_game_ends_points", 2);
		assertEquals("200", app.text("game_ends_num"));
		// a custom subject lets the game be in another language
		app.tap("cg_pnl7");
		app.item("lstLanguages", app.row("lstLanguages", "German"));
		assertEquals("German", app.text("lblLanguage"));

		app.tapText("Done");
		// The suggested game name is the user's name plus "-1".
		assertEquals(user + "-1", app.text("txtGameName"));
		app.type("txtGameName", "Zorb night");
		app.tap("btnConfirm");
		app.waitForActivity(GameReadyActivity.class, 5);
		assertEquals("Zorb night", app.text("txt_review_name"));
		assertEquals("Subjects (6)", app.text("txt_review_cat_num"));
		assertEquals("3", app.text("txt_review_min_np"));
		assertEquals("5", app.text("txt_review_max_np"));
		assertEquals("200 points", app.text("txt_review_game_ends"));
		assertEquals("3min 0s", app.text("txt_review_max_rt"));
		assertEquals("German", app.text("txt_language"));
		assertNotEquals(-1, app.row("listReviewCategories", "Zorbs**"));
		assertEquals(-1, app.row("listReviewCategories", "Blips**"));
	}

	/**
	 * Adds one custom subject through its dialog; the dialog must be closed afterwards, or the
	 * name or description was refused.
	 */
	private void addSubject(String name, String description) {
		app.tapText("New subject");
		app.type("txtSubjectName", name);
		app.type("txtSubjectDescription", description);
		app.tap("btnConfirm");
		assertTrue(app.dialog() == null);
	}

	/**
	 * Sets the progress directly, then lets the app settle so the labels it updates can be read.
	 */
	private void slide(String slider, int progress) {
		((SeekBar) app.find(slider)).setProgress(progress);
		app.settle();
	}
}
