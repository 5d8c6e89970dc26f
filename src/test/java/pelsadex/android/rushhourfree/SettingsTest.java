/*
 * Tests the Settings screen through a Robolectric-built activity and checks the results in the
 * game's SQLite tables through Game.number. The sound buttons must store 0 or 1 under the 'sound'
 * property and swap their selected and unselected drawables. A rebuilt activity must show the
 * stored choice. The reset button opens a dialog: cancelling leaves seeded rows alone, and
 * confirming empties the level tables, sets the level back to 1 and shows a toast. The go-back
 * button finishes the activity.
 */
package pelsadex.android.rushhourfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit builds a new instance for each test, so each test starts with a freshly set-up
	 * activity.
	 */
	private Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

	/**
	 * Compares button backgrounds by colour, so the drawable that a button shows can be checked
	 * against a resource id.
	 */
	private int colour(int buttonId) {
		return ChallengeTest.colour(settings.findViewById(buttonId).getBackground());
	}

	/**
	 * The table name is joined into the SQL, so it is used only with the fixed table names in this
	 * class.
	 */
	private static int count(String table) {
		return Game.number("SELECT count(*) FROM " + table);
	}

	@Test
	public void soundButtonsStoreTheSettingAndShowWhichIsSelected() {
		assertEquals(ChallengeTest.colour(R.drawable.fxonselected), colour(R.id.settings_fxon));
		settings.findViewById(R.id.settings_fxoff).performClick();
		assertEquals(0, Game.number("SELECT value FROM properties WHERE name='sound'"));
		assertEquals(ChallengeTest.colour(R.drawable.fxonunselected), colour(R.id.settings_fxon));
		assertEquals(ChallengeTest.colour(R.drawable.fxoffselected), colour(R.id.settings_fxoff));
		settings = Robolectric.buildActivity(Settings.class).setup().get(); // shows what is stored
		assertEquals(ChallengeTest.colour(R.drawable.fxoffselected), colour(R.id.settings_fxoff));
		settings.findViewById(R.id.settings_fxon).performClick();
		assertEquals(1, Game.number("SELECT value FROM properties WHERE name='sound'"));
		assertEquals(ChallengeTest.colour(R.drawable.fxonselected), colour(R.id.settings_fxon));
		assertEquals(ChallengeTest.colour(R.drawable.fxoffunselected), colour(R.id.settings_fxoff));
	}

	/**
	 * Each call clicks reset again, so each call returns a newly shown dialog, checked by its
	 * title.
	 */
	private AlertDialog resetDialog() {
		settings.findViewById(R.id.settings_reset).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reset Saved Data", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void resetClearsTheGameDataOnlyWhenConfirmed() {
		// Seeds one row for level 4 of pack 1 in each of the three tables and sets the stored
		// level to 4, so a reset can be seen.
		SQLiteDatabase db = new RushHourDatabase(settings, "RushHourDB", null, 1).getWritableDatabase();
		db.execSQL("INSERT INTO level_stats (pack_id, level, record_moves, perfect) VALUES (1, ?, 7, 1)", new Object[] {4});
		db.execSQL("INSERT INTO level_saves (pack_id, level, save_string, save_moves) VALUES (1, ?, '', 1)", new Object[] {4});
		db.execSQL("INSERT INTO level_metrics (pack_id, level, complete) VALUES (1, ?, 1)", new Object[] {4});
		db.execSQL("UPDATE properties SET value=? WHERE name='level'", new Object[] {4});
		db.close();

		resetDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Game.idle();
		// Counts cannot be negative, so a product of 1 means every table still holds its one row.
		assertEquals(1, count("level_stats") * count("level_saves") * count("level_metrics"));
		assertEquals(4, Game.number("SELECT value FROM properties WHERE name='level'"));

		resetDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		// A sum of 0 means all three tables are empty.
		assertEquals(0, count("level_stats") + count("level_saves") + count("level_metrics"));
		assertEquals(1, Game.number("SELECT value FROM properties WHERE name='level'"));
		assertEquals("Game data has been reset.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goBackClosesTheScreen() {
		settings.findViewById(R.id.settings_goback).performClick();
		assertTrue(settings.isFinishing());
	}
}
