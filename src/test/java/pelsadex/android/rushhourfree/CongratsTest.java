/*
 * Builds the Congrats screen from the extras RushHour sends after a win and checks its texts, its
 * sound and win animation, and where its three buttons lead. open sets the screen up and gives it
 * window focus; the first test later takes focus away and back to see the player released and not
 * replayed. frame idles the main looper before sampling the animation view's background, so
 * pending animation steps run before the colour is read.
 */
package pelsadex.android.rushhourfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CongratsTest {
	private Congrats screen;

	@Before
	public void mediaInfo() {
		// the host's part: what the media player is told of the sounds it opens
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * The keys carry the pelsadex.android.rushhour prefix; a record of 0 makes the screen show
	 * this finish's own squares as the record, as the first test expects.
	 */
	private static Intent result(int level, int squares, int minimum, int record, boolean hints, boolean sound) {
		return new Intent(RuntimeEnvironment.getApplication(), Congrats.class)
				.putExtra("pelsadex.android.rushhour.Level", level)
				.putExtra("pelsadex.android.rushhour.SquaresMoved", squares)
				.putExtra("pelsadex.android.rushhour.MinimumPossible", minimum)
				.putExtra("pelsadex.android.rushhour.Record", record)
				.putExtra("pelsadex.android.rushhour.HintsUsed", hints)
				.putExtra("pelsadex.android.rushhour.Sound", sound);
	}

	private ActivityController<Congrats> open(Intent intent) {
		ActivityController<Congrats> controller = Robolectric.buildActivity(Congrats.class, intent).setup().windowFocusChanged(true);
		screen = controller.get();
		return controller;
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private int frame() {
		Game.idle();
		return ChallengeTest.colour(screen.findViewById(R.id.carwinanimation).getBackground());
	}

	@Test
	public void aFinishShowsItsCountsAndPlaysTheWinAnimationAndSoundOnce() {
		ActivityController<Congrats> controller = open(result(12, 20, 15, 0, true, true));
		// Level 12 is the second of the medium range 11 to 20, and the H after 20 marks that hints
		// were used.
		assertEquals("MEDIUM #2", text(R.id.level));
		assertEquals("20H", text(R.id.squaresmovedvalue));
		assertEquals("15", text(R.id.minpossiblevalue));
		assertEquals("20", text(R.id.recordvalue));
		assertEquals("", text(R.id.message));
		MediaPlayer sound = screen.mp;
		assertEquals(R.raw.gamewon, shadowOf(sound).getSourceResId());
		assertTrue(sound.isPlaying());
		assertFalse(sound.isLooping());

		assertEquals(ChallengeTest.colour(R.drawable.carwin01), frame());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ChallengeTest.colour(R.drawable.blank), frame()); // the one-shot ends cleared
		// Losing window focus releases the player: the field is cleared and the shadow reports
		// END, and regaining focus does not create a new one.
		controller.windowFocusChanged(false);
		assertNull(screen.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		controller.windowFocusChanged(true);
		assertNull(screen.mp); // played once only
	}

	@Test
	public void aNewRecordShowsThePreviousOne() {
		open(result(12, 18, 15, 20, false, false));
		// 18 beats the record of 20, so the message names the new count and the record row turns
		// into the previous record; with sound off no player is made.
		assertEquals("NEW RECORD!  \n18 SQUARES!", text(R.id.message));
		assertEquals("PREVIOUS RECORD:", text(R.id.recordlabel));
		assertEquals("20", text(R.id.recordvalue));
		assertNull(screen.mp);

		open(result(12, 22, 15, 20, false, false)); // no better
		assertEquals("", text(R.id.message));
		assertEquals("20", text(R.id.recordvalue));
	}

	@Test
	public void aPerfectFinishLoopsItsAnimationAndSoundUntilTheScreenGoes() {
		ActivityController<Congrats> controller = open(result(12, 15, 15, 20, false, true));
		// Squares equal to the minimum, 15 of 15, count as perfect, and the try-again button reads
		// Replay.
		assertEquals("PERFECT!", text(R.id.message));
		assertEquals("Replay", text(R.id.tryagain));
		assertEquals(ChallengeTest.colour(R.drawable.carperfect01), frame());
		// 39 × 83 = 3237 ms of looper time brings the looping animation back to its first frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(39 * 83));
		assertEquals(ChallengeTest.colour(R.drawable.carperfect01), frame()); // round again
		assertEquals(R.raw.gameperfect, shadowOf(screen.mp).getSourceResId());
		assertTrue(screen.mp.isLooping());
		// Once the screen is destroyed, a further 83 ms of looper time must leave the frame where
		// it was.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(83));
		assertEquals(ChallengeTest.colour(R.drawable.carperfect01), frame()); // the loop stopped
	}

	@Test
	public void nextPuzzleReturnsToTheGameWhichLoadsTheNextLevel() {
		// Plays level 1 through with the real game, pauses it as it would be beneath Congrats, and
		// feeds Congrats the intent the game started.
		Game game = new Game();
		game.drag(5, 2, 5, 3);
		game.drag(2, 1, 2, 0);
		game.drag(0, 2, 4, 2);
		Intent won = game.nextStarted();
		game.controller.pause();
		open(won);
		screen.findViewById(R.id.nextpuzzle).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(0, Game.number("SELECT value FROM properties WHERE name='loadwithoutasking'"));
		game.resume();
		assertEquals("EASY #2", game.text(R.id.game_level_text));
		game.stop();

		// On the last level, RushHour.LEVELS, there is no next puzzle, so its button is hidden.
		open(result(RushHour.LEVELS, 50, 43, 0, false, false));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.nextpuzzle).getVisibility());
	}

	@Test
	public void tryAgainAndChallenges() {
		open(result(1, 9, 7, 0, false, false));
		// Try Again just finishes the screen; Challenges starts the picker and finishes as well.
		screen.findViewById(R.id.tryagain).performClick();
		assertTrue(screen.isFinishing());
		open(result(1, 9, 7, 0, false, false));
		screen.findViewById(R.id.challenges).performClick();
		assertEquals(Challenge.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
