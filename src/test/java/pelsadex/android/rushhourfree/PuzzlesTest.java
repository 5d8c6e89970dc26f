/*
 * Checks every stored puzzle against the game by driving a Robolectric-built RushHour activity and
 * its RushHourView level by level. For each line of the raw puzzles resource it loads the level
 * and checks the board text, the level caption and the solve check. It then presses the hint
 * button until the view reports a win and reads the counts that the win sends on to the next
 * screen. The level loop and the file are read in step, so line N of the resource must describe
 * level N.
 */
package pelsadex.android.rushhourfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzlesTest {
	/** Runs the view's update as its game thread would, a second a step, until the hint is played. */
	private static void playHint(RushHour game, RushHourView view) {
		game.findViewById(R.id.main_hint).performClick();
		// The wall-clock cap stops the loop after 30 seconds, so a hint that never ends fails the
		// test's assertions instead of hanging.
		long end = System.currentTimeMillis() + 30000;
		while ((view.getState() == RushHourView.STATE_HINT || view.isMoving()) && System.currentTimeMillis() < end) {
			view.update(1000);
		}
		// Runs the UI work that the updates posted to the main looper before the caller reads
		// state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyLevelLoadsAndHintsPlayItsStoredSolutionToAWin() throws Exception {
		RushHour game = Robolectric.buildActivity(RushHour.class).setup().get();
		RushHourView view = game.findViewById(R.id.view);
		view.loadResources();
		view.update(16);
		BufferedReader puzzles = new BufferedReader(new InputStreamReader(
				game.getResources().openRawResource(R.raw.puzzles)));
		for (int level = 1; level <= RushHour.LEVELS; level++) {
			// A null here, from a file shorter than LEVELS, fails with a NullPointerException at
			// the substring call below.
			String line = puzzles.readLine();
			view.setLevel(level);
			shadowOf(Looper.getMainLooper()).idle();
			// Characters 1 to 36, which is 36 characters, hold the board, and the rest of the line
			// from index 37 holds the stored solution.
			assertEquals(line.substring(1, 37), view.levelToString());
			assertEquals(RushHour.getLevelText(level), ((TextView)game.findViewById(R.id.game_level_text)).getText().toString());
			assertEquals(0, view.solveCheckFinished(view.levelToString()));

			// One hint may not finish the level, so hints repeat until the state leaves
			// STATE_PLAYING.
			while (view.getState() == RushHourView.STATE_PLAYING) {
				playHint(game, view);
			}
			assertEquals(RushHourView.STATE_WON, view.getState());
			Intent congrats = shadowOf(game).getNextStartedActivity();
			Bundle extras = congrats.getExtras();
			assertEquals(level, extras.getInt("pelsadex.android.rushhour.Level"));
			// Both counts must equal the stored solution's length, so the hints must follow a
			// shortest solution.
			assertEquals(RushHourView.countMoves(line.substring(37)), extras.getInt("pelsadex.android.rushhour.SquaresMoved"));
			assertEquals(RushHourView.countMoves(line.substring(37)), extras.getInt("pelsadex.android.rushhour.MinimumPossible"));
		}
		// The resource must hold exactly LEVELS lines.
		assertTrue(puzzles.readLine() == null);
	}
}
