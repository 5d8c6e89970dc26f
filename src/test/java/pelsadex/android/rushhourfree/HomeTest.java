/*
 * Checks that the package's launch intent opens Home, that each of Home's three buttons starts its
 * own screen, and that the Quick Play intent yields a game on level 1 with no squares moved; it
 * also checks that Tutorial's exit finishes that screen.
 */
package pelsadex.android.rushhourfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void launcherOpensHomeAndQuickPlayReachesTheGame() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Home.class.getName(), launch.getComponent().getClassName());

		Home home = Robolectric.buildActivity(Home.class, launch).setup().get();
		int[] buttons = {R.id.quickplay, R.id.challenge, R.id.home_settings};
		Class<?>[] opened = {RushHour.class, Challenge.class, Settings.class};
		Intent[] started = new Intent[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the shadow's list, so each click is
			// checked against only the one it started.
			started[i] = shadowOf(home).getNextStartedActivity();
			assertEquals(opened[i].getName(), started[i].getComponent().getClassName());
		}

		// Quick Play reaches the game: level 1 on the board
		Game game = new Game(started[0]);
		assertEquals("EASY #1", game.text(R.id.game_level_text));
		assertEquals("000", game.squares());
		// Prints the game's level, count and board to the test output.
		System.out.println("Game screen: " + game.text(R.id.game_level_text) + ", squares " + game.squares()
				+ ", board " + game.board());
		// Stopping destroys the game's surface before the test ends.
		game.stop();
	}

	@Test
	public void tutorialExitReturnsToTheGame() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		tutorial.findViewById(R.id.tutorial_exit).performClick();
		assertTrue(tutorial.isFinishing());
	}
}
