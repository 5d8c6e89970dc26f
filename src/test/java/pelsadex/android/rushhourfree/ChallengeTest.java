/*
 * Drives the Challenge level picker under Robolectric: its difficulty tabs and arrows, how the
 * level buttons look for saved, completed and perfect levels, the buttons that leave it, and
 * RushHour's level-to-difficulty arithmetic behind its pages. Drawables are compared by the colour
 * of a single pixel, and the stored level and other properties are set and read through Game's
 * database helpers.
 */
package pelsadex.android.rushhourfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {
	private Challenge picker;

	/**
	 * Compares drawables only by the pixel at 1, 1, so two images that share that pixel count as
	 * equal; the cast fails for any drawable that is not a BitmapDrawable.
	 */
	static int colour(Drawable drawable) {
		return ((BitmapDrawable)drawable).getBitmap().getPixel(1, 1);
	}

	static int colour(int drawableId) {
		return colour(RuntimeEnvironment.getApplication().getResources().getDrawable(drawableId));
	}

	private static Challenge picker() {
		return Robolectric.buildActivity(Challenge.class).setup().get();
	}

	private Button button(int i) {
		// Finds level buttons by resource name, button0 upward, so button i holds the page's level
		// i + 1.
		return (Button)picker.findViewById(picker.getResources().getIdentifier("button" + i, "id", picker.getPackageName()));
	}

	private int tab() {
		return colour(((ImageView)picker.findViewById(R.id.challenge_tab)).getDrawable());
	}

	private int visibility(int id) {
		return picker.findViewById(id).getVisibility();
	}

	/** Shows the page's difficulty, numbers its levels from 1 and hides the buttons past its last. */
	private void assertPage(int tabImage, int levels) {
		assertEquals(colour(tabImage), tab());
		assertEquals("1", button(0).getText().toString());
		assertEquals(View.VISIBLE, button(levels - 1).getVisibility());
		assertEquals(View.INVISIBLE, button(levels).getVisibility());
	}

	@Test
	public void opensOnTheStoredLevelsTabAndStepsThroughTheDifficulties() {
		// Level 33 lies in 31 to 35, so the picker opens on the expert tab with five levels, and
		// Next is hidden because no harder difficulty follows.
		Game.setProperty("level", 33);
		picker = picker();
		assertPage(R.drawable.tabexpert, 5);
		assertEquals(View.INVISIBLE, visibility(R.id.challenge_next));
		picker.findViewById(R.id.challenge_previous).performClick();
		assertPage(R.drawable.tabhard, 10);
		picker.findViewById(R.id.challenge_easy).performClick();
		assertPage(R.drawable.tabeasy, 10);
		assertEquals(View.INVISIBLE, visibility(R.id.challenge_previous));
		picker.findViewById(R.id.challenge_next).performClick();
		assertPage(R.drawable.tabmedium, 10);
		assertEquals(View.VISIBLE, visibility(R.id.challenge_previous));
		picker.findViewById(R.id.challenge_expert).performClick();
		assertPage(R.drawable.tabexpert, 5);

		button(2).performClick(); // expert #3
		// The pick stores level 33 and sets loadwithoutasking to 0 before starting RushHour.
		assertEquals(33, Game.number("SELECT value FROM properties WHERE name='level'"));
		assertEquals(0, Game.number("SELECT value FROM properties WHERE name='loadwithoutasking'"));
		assertEquals(RushHour.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void levelButtonsShowSavesAndCompletedAndPerfectLevels() {
		// The picker is built here only as a Context for opening the database; it is built again
		// after the inserts so that it reads the new rows.
		SQLiteDatabase db = new RushHourDatabase(picker(), "RushHourDB", null, 1).getWritableDatabase();
		db.execSQL("INSERT INTO level_saves (pack_id, level, save_string, save_moves) VALUES (1, ?, '', 1)", new Object[] {2});
		db.execSQL("INSERT INTO level_stats (pack_id, level, record_moves, perfect) VALUES (1, ?, 9, 0)", new Object[] {3});
		db.execSQL("INSERT INTO level_stats (pack_id, level, record_moves, perfect) VALUES (1, ?, 7, 1)", new Object[] {4});
		db.close();
		picker = picker();
		// Button i shows level i + 1: level 2 has a save, level 3 a record that is not perfect,
		// level 4 a perfect one, and level 1 none of these.
		int[] backgrounds = {R.drawable.levelnotsaved, R.drawable.levelsaved, R.drawable.levelnotsaved, R.drawable.levelnotsaved};
		int[] marks = {R.drawable.levelblank, R.drawable.levelblank, R.drawable.leveltick, R.drawable.leveltickstar};
		for (int i = 0; i < 4; i++) {
			assertEquals(colour(backgrounds[i]), colour(button(i).getBackground()));
			// Index 3 of getCompoundDrawables is the bottom drawable, which carries the blank,
			// tick or tick-and-star mark.
			assertEquals(colour(marks[i]), colour(button(i).getCompoundDrawables()[3]));
		}
	}

	@Test
	public void tutorialBackAndHomeButtons() {
		picker = picker();
		picker.findViewById(R.id.challenge_tutorial).performClick();
		assertEquals(1, Game.number("SELECT value FROM properties WHERE name='tutorial'"));
		assertEquals(RushHour.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		// A fresh picker for each button, so each check reads the one intent that button started.
		for (int id : new int[] {R.id.challenge_back, R.id.challenge_home}) {
			picker = picker();
			picker.findViewById(id).performClick();
			assertEquals(Home.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void levelAndDifficultyArithmeticAtTheBorders() {
		// Borders: 0 counts as the first difficulty, each difficulty spans ten levels up to 30,
		// the last spans 31 to 35, and 36, past the end, gives 0.
		int[] levels = {0, 1, 10, 11, 20, 21, 30, 31, 35, 36};
		int[] difficulties = {1, 1, 1, 2, 2, 3, 3, 4, 4, 0};
		for (int i = 0; i < levels.length; i++) {
			assertEquals(difficulties[i], RushHour.getDifficultyFromLevel(levels[i]));
		}
		assertEquals(31, RushHour.getFirstLevelInDifficulty(4));
		assertEquals(35, RushHour.getLastLevelInDifficulty(4));
		assertEquals(30, RushHour.getLastLevelInDifficulty(3));
		assertEquals("TUTORIAL", RushHour.getLevelText(0));
		assertEquals("MEDIUM #10", RushHour.getLevelText(20));
		assertEquals("EXPERT #1", RushHour.getLevelText(31));
	}
}
