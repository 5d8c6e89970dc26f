/*
 * Exercises the RushHour game screen on level 1 through the Game helper, which runs the view's
 * game thread on a display surface and feeds it touches by board cell. A board reads as 36
 * characters, six rows of six from the top left, each vehicle's letter on every square it covers
 * and a dash for an empty one, so column c, row r is character 6r + c. The tests cover dragging,
 * winning and records, undo, reset, next and previous, hints, solve, the tutorial, saving and
 * loading, and sound; @After stops the last game built.
 */
package pelsadex.android.rushhourfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import host.DisplaySurface;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** The game screen's jobs on level 1: jj------e-ffxxe--ph-aa-phggccprrr--- (solution pd1eu1xr5). */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * p stands in column 5, rows 2 to 4, and e in column 2, rows 1 and 2, both blocking row 2,
	 * where the target xx sits in columns 0 and 1.
	 */
	private static final String LEVEL_1 = "jj------e-ffxxe--ph-aa-phggccprrr---";
	private Game game;

	@After
	public void stopGame() {
		if (game != null) game.stop();
	}

	private boolean enabled(int id) {
		return game.activity.findViewById(id).isEnabled();
	}

	@Test
	public void playSlidesAVehicleAlongItsAxisWithinTheFreeSquares() {
		game = new Game();
		assertEquals(LEVEL_1, game.board());
		assertFalse(enabled(R.id.main_reset));
		assertFalse(enabled(R.id.main_undo));

		game.drag(2, 1, 2, 0); // e up one
		// Character 14 empties and character 2 fills, so e now covers column 2, rows 0 and 1, and
		// one square is counted.
		assertEquals("jje-----e-ffxx---ph-aa-phggccprrr---", game.board());
		assertEquals("001", game.squares());
		assertTrue(enabled(R.id.main_reset));
		assertTrue(enabled(R.id.main_undo));

		game.drag(0, 0, 4, 0); // j is blocked by e
		game.drag(3, 3, 5, 3); // a stops at the free square before p
		game.drag(2, 0, 4, 1); // e sideways and down: only down counts
		// Counting e's first move, j's blocked drag, a's one square and e's one square down gives
		// 1 + 0 + 1 + 1 = 3.
		assertEquals("jj------e-ffxxe--ph--aaphggccprrr---", game.board());
		assertEquals("003", game.squares());

		game.drag(5, 2, 5, 2.4f); // let go 20 pixels on: back to its cell
		assertEquals("003", game.squares());
		game.drag(5, 2, 5, 2.6f); // 30 pixels on: the next cell
		// p now covers column 5, rows 3 to 5, clearing its square in the target's row.
		assertEquals("jj------e-ffxxe---h--aaphggccprrr--p", game.board());
		assertEquals("004", game.squares());

		game.tap(3, 1); // an empty square
		assertFalse(game.view.isMoving());
		assertEquals("jj------e-ffxxe---h--aaphggccprrr--p", game.board());
	}

	/**
	 * Wins with p down, e up and the target dragged to column 4; each extra round trip of p adds
	 * two squares, so an odd extraSquares rounds up.
	 */
	private Bundle win(int extraSquares) {
		game.drag(5, 2, 5, 3);
		for (int i = 0; i < extraSquares; i += 2) {
			game.drag(5, 3, 5, 2);
			game.drag(5, 2, 5, 3);
		}
		game.drag(2, 1, 2, 0);
		game.drag(0, 2, 4, 2);
		Intent congrats = game.nextStarted();
		assertEquals(Congrats.class.getName(), congrats.getComponent().getClassName());
		return congrats.getExtras();
	}

	@Test
	public void bringingTheTargetToTheExitWinsAndKeepsTheBetterRecord() {
		game = new Game();
		// A minimal finish on a fresh database: 7 squares against a minimum of 7, no earlier
		// record, and the stats and metrics rows written as record 7, perfect and complete.
		Bundle extras = win(0);
		assertEquals(1, extras.getInt("pelsadex.android.rushhour.Level"));
		assertEquals(7, extras.getInt("pelsadex.android.rushhour.SquaresMoved"));
		assertEquals(7, extras.getInt("pelsadex.android.rushhour.MinimumPossible"));
		assertEquals(0, extras.getInt("pelsadex.android.rushhour.Record"));
		assertFalse(extras.getBoolean("pelsadex.android.rushhour.HintsUsed"));
		assertTrue(extras.getBoolean("pelsadex.android.rushhour.Sound"));
		assertEquals(7, Game.number("SELECT record_moves FROM level_stats WHERE level=1"));
		assertEquals(1, Game.number("SELECT perfect FROM level_stats WHERE level=1"));
		assertEquals(1, Game.number("SELECT complete FROM level_metrics WHERE level=1"));

		game.leaveAndReturn(); // Try Again
		assertEquals(LEVEL_1, game.board());
		// Two extra squares make 9; the earlier 7 is passed on as the record, and the stored
		// record and perfect flag stay as they were.
		extras = win(2);
		assertEquals(9, extras.getInt("pelsadex.android.rushhour.SquaresMoved"));
		assertEquals(7, extras.getInt("pelsadex.android.rushhour.Record"));
		assertEquals(7, Game.number("SELECT record_moves FROM level_stats WHERE level=1"));
		assertEquals(1, Game.number("SELECT perfect FROM level_stats WHERE level=1"));
	}

	@Test
	public void leavingWhileTheWonTargetDrivesOffScoresTheWinOnce() throws Exception {
		// movingX is private, so reflection reads it; the test treats 10 + column × 50 as the
		// target's x at a given column.
		Field movingX = RushHourView.class.getDeclaredField("movingX");
		movingX.setAccessible(true);
		for (int column = 4; column <= 5; column++) { // on the exit squares, then half off the board
			if (game != null) game.stop();
			game = new Game();
			game.drag(5, 2, 5, 3);
			game.drag(2, 1, 2, 0);
			game.click(R.id.main_hint); // drives the target onto the exit squares, which wins
			// Busy-waits until the win is declared and the target has passed column − 0.4; for
			// column 4 that is 10 + 3.6 × 50 = 190.
			while (game.view.getState() != RushHourView.STATE_WON || (float)movingX.get(game.view) < 10 + (column - 0.4f) * 50) {
				Game.pause(1);
			}
			game.controller.pause();
			game.frames(2);
			// After the pause and two more frames the target still rounds to that column; for
			// column 4, x stays below 235.
			assertEquals(column, Math.round(((float)movingX.get(game.view) - 10) / 50));
			game.controller.saveInstanceState(new Bundle());
			// Saving instance state after the pause must leave a started Congrats intent carrying
			// all 7 squares of the win.
			Intent congrats = shadowOf(game.activity).getNextStartedActivity();
			assertEquals(7, congrats.getExtras().getInt("pelsadex.android.rushhour.SquaresMoved"));
		}
	}

	@Test
	public void theGameLoadsItsLevelThroughFramesThatTheSurfaceCannotLend() {
		RushHourView view = Robolectric.buildActivity(RushHour.class).setup().get().findViewById(R.id.view);
		Game.idle();
		// A one-element array lets the anonymous surface count down, so its first three lockCanvas
		// calls return null.
		int[] refusals = {3};
		DisplaySurface surface = new DisplaySurface(view) {
			@Override
			public Canvas lockCanvas() {
				return refusals[0]-- > 0 ? null : super.lockCanvas();
			}
		};
		view.surfaceCreated(surface);
		// Pixel 35, 135 is the centre of column 0, row 2 under the helper's mapping of 35 + 50 ×
		// cell, where the target starts.
		Game.waitFor(() -> surface.frames() > 0 && surface.bitmap().getPixel(35, 135) == Color.rgb(220, 20, 20)); // the target
		assertEquals(LEVEL_1, view.levelToString());
		view.surfaceDestroyed(surface);
	}

	@Test
	public void undoTakesBackTheLastMove() {
		game = new Game();
		game.drag(5, 2, 5, 3);
		game.drag(2, 1, 2, 0);
		// The first undo takes back only e's move, leaving p down and one square counted.
		game.undo();
		assertEquals("jj------e-ffxxe---h-aa-phggccprrr--p", game.board());
		assertEquals("001", game.squares());
		game.undo();
		assertEquals(LEVEL_1, game.board());
		assertEquals("000", game.squares());
		assertFalse(enabled(R.id.main_undo));
		game.undo(); // nothing to undo
		assertEquals(LEVEL_1, game.board());
		assertEquals("000", game.squares());
	}

	@Test
	public void resetBringsBackTheOpeningBoard() {
		game = new Game();
		game.drag(5, 2, 5, 3);
		game.drag(2, 1, 2, 0);
		// Reset restores the opening board, zeroes the count and disables itself until the next
		// move.
		game.click(R.id.main_reset);
		assertEquals(LEVEL_1, game.board());
		assertEquals("000", game.squares());
		assertFalse(enabled(R.id.main_reset));
	}

	@Test
	public void nextAndPreviousStepThroughTheLevelsAndSaveTheBoardLeft() {
		game = new Game();
		assertEquals(View.INVISIBLE, game.activity.findViewById(R.id.main_previous).getVisibility());
		game.drag(5, 2, 5, 3);
		// Moving on saves level 1's board with its one square in level_saves; Previous then brings
		// that board back with its count.
		game.click(R.id.main_next);
		assertEquals("EASY #2", game.text(R.id.game_level_text));
		assertEquals("000", game.squares());
		assertEquals(View.VISIBLE, game.activity.findViewById(R.id.main_previous).getVisibility());
		assertEquals(1, Game.number("SELECT save_moves FROM level_saves WHERE level=1"));
		game.click(R.id.main_previous);
		assertEquals("EASY #1", game.text(R.id.game_level_text));
		assertEquals("001", game.squares());
	}

	@Test
	public void nextIsHiddenOnTheLastLevelAndLeadsIntoTheNextDifficulty() {
		// Level 10 is the last easy level, so Next crosses into medium; the first game is stopped
		// by hand because @After stops only the last one.
		Game.setProperty("level", 10);
		game = new Game();
		assertEquals("EASY #10", game.text(R.id.game_level_text));
		game.click(R.id.main_next);
		assertEquals("MEDIUM #1", game.text(R.id.game_level_text));
		game.stop();
		Game.setProperty("level", RushHour.LEVELS);
		game = new Game();
		assertEquals("EXPERT #5", game.text(R.id.game_level_text));
		assertEquals(View.INVISIBLE, game.activity.findViewById(R.id.main_next).getVisibility());
	}

	@Test
	public void hintPlaysOneMoveOfASolutionFromTheBoardAsItIs() {
		game = new Game();
		game.drag(3, 3, 2, 3); // a left one, off the stored solution: the hints first move it back
		String before = game.board();
		game.hint();
		assertEquals("002", game.squares());
		int changed = 0;
		// A one-square move of any vehicle clears one cell and fills another, so exactly two
		// characters differ.
		for (int i = 0; i < 36; i++) {
			if (before.charAt(i) != game.board().charAt(i)) changed++;
		}
		assertEquals(2, changed); // one vehicle moved one square
		// Hints are taken until the game leaves the playing state, which the win does; the finish
		// then reports 9 squares with hints used, shown on Congrats as 9H.
		while (game.view.getState() == RushHourView.STATE_PLAYING) {
			game.hint();
		}
		Intent congrats = game.nextStarted();
		assertTrue(congrats.getExtras().getBoolean("pelsadex.android.rushhour.HintsUsed"));
		assertEquals(9, congrats.getExtras().getInt("pelsadex.android.rushhour.SquaresMoved"));
		Congrats screen = Robolectric.buildActivity(Congrats.class, congrats).create().get();
		assertEquals("9H", ((TextView)screen.findViewById(R.id.squaresmovedvalue)).getText().toString());
	}

	@Test
	public void solveShowsTheWholeSolutionThenPutsTheBoardBack() {
		game = new Game();
		game.drag(2, 1, 2, 0);
		String before = game.board();
		game.click(R.id.main_solve);
		// The pixel at 160, 160 takes one fill colour before the solution plays and another after
		// it; the board then returns to how it stood before Solve.
		Game.waitFor(() -> game.pixel(160, 160) == Color.rgb(250, 220, 60)); // pay attention
		Game.waitFor(() -> !game.board().contains("x")); // the target is driven off
		Game.waitFor(() -> game.pixel(160, 160) == Color.rgb(60, 200, 250)); // now you try
		Game.waitFor(() -> game.board().equals(before));
		// A shown solution changes neither the player's count nor the stored record, and starts no
		// Congrats screen.
		assertEquals("001", game.squares());
		assertNull(shadowOf(game.activity).peekNextStartedActivity());
		assertEquals(-1, Game.number("SELECT record_moves FROM level_stats WHERE level=1"));
	}

	/**
	 * The tutorial's board: the target in row 2, columns 2 and 3, blocked by o standing in column
	 * 4, rows 0 to 2.
	 */
	private static final String TUTORIAL_BOARD = "----o-----o---xxo----a-----abb------";

	@Test
	public void tutorialPlaysItselfOpensTheTutorialScreenAndBringsTheLevelBack() {
		game = new Game();
		game.drag(5, 2, 5, 3);
		String before = game.board();
		// The tutorial replaces the level's board, steps through its texts with the tutorial
		// button, starts the Tutorial screen after the third, then restores the level's board and
		// hides the text.
		game.click(R.id.main_tutorial);
		assertEquals(TUTORIAL_BOARD, game.board());
		assertEquals("TUTORIAL", game.text(R.id.game_level_text));
		assertEquals(View.VISIBLE, game.activity.findViewById(R.id.game_tutorialtext).getVisibility());
		assertTrue(game.text(R.id.game_tutorialtext).startsWith("To win, exit the Red Car"));
		game.click(R.id.game_tutorialbutton);
		assertTrue(game.text(R.id.game_tutorialtext).startsWith("But efficient driving is key!"));
		game.click(R.id.game_tutorialbutton);
		assertEquals("Like so...", game.text(R.id.game_tutorialtext));
		assertEquals(Tutorial.class.getName(), game.nextStarted().getComponent().getClassName());
		Game.waitFor(() -> game.board().equals(before));
		assertEquals(View.INVISIBLE, game.activity.findViewById(R.id.game_tutorialtext).getVisibility());
		game.leaveAndReturn();
		assertEquals(before, game.board());
		assertEquals("EASY #1", game.text(R.id.game_level_text));
	}

	@Test
	public void thePickersTutorialButtonStartsTheTutorial() {
		Challenge picker = Robolectric.buildActivity(Challenge.class).setup().get();
		picker.findViewById(R.id.challenge_tutorial).performClick();
		game = new Game(shadowOf(picker).getNextStartedActivity());
		Game.waitFor(() -> game.view.getState() == RushHourView.STATE_TUTORIAL_1);
		assertEquals(TUTORIAL_BOARD, game.board());
		assertEquals("TUTORIAL", game.text(R.id.game_level_text));
	}

	private Game pickLevel1() {
		Challenge picker = Robolectric.buildActivity(Challenge.class).setup().get();
		// Clicks the first button of the page the picker opens on, which these tests treat as
		// level 1.
		picker.findViewById(R.id.button0).performClick();
		return new Game(shadowOf(picker).getNextStartedActivity());
	}

	private AlertDialog loadDialog() {
		Game.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to load the last game at the point you left off?",
				shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void leavingSavesTheGameAndComingBackLoadsIt() {
		game = new Game();
		game.drag(5, 2, 5, 3);
		String saved = game.board();
		game.controller.pause();
		// Pausing stores level 1 as the current level and its one-square board as a save.
		assertEquals(1, Game.number("SELECT value FROM properties WHERE name='level'"));
		assertEquals(1, Game.number("SELECT save_moves FROM level_saves WHERE level=1"));
		game.stop();

		game = pickLevel1();
		AlertDialog dialog = loadDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertEquals(saved, game.board());
		assertEquals("001", game.squares());
		game.controller.pause();
		game.stop();

		game = pickLevel1();
		// No discards the save, so the opening board comes back with nothing counted.
		loadDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Game.waitFor(() -> game.board().equals(LEVEL_1));
		assertEquals("000", game.squares());
		game.drag(5, 2, 5, 3);
		game.controller.pause();
		game.stop();

		// Clearing the shadow's dialogs lets the null check below show that Quick Play, started
		// with no intent, loads the save without asking.
		ShadowAlertDialog.reset();
		game = new Game(); // Quick Play
		game.frames(5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// That save is from the third session, whose one move gives the same board as the first;
		// undo shows its move list was stored as well.
		assertEquals(saved, game.board());
		game.undo();
		assertEquals(LEVEL_1, game.board()); // the undo list came back too

		game.drag(5, 2, 5, 3);
		game.stop();
		// Recreating the activity and attaching a new surface keeps both the board and the count.
		game.controller.recreate();
		game.attach();
		assertEquals(saved, game.board());
		assertEquals("001", game.squares());
	}

	@Test
	public void pickupPlaysTheSoundOnlyWhenSoundIsOn() throws Exception {
		game = new Game();
		// soundPool is private, so reflection fetches it for Robolectric's record of played
		// resources.
		Field field = RushHourView.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((SoundPool)field.get(game.view));
		game.drag(5, 2, 5, 3);
		assertTrue(sounds.wasResourcePlayed(R.raw.pickupsound));

		// With the sound property off, the game is left and resumed, and the played list cleared,
		// before the next pickup.
		Game.setProperty("sound", 0);
		game.leaveAndReturn();
		sounds.clearPlayed();
		game.drag(5, 3, 5, 2);
		assertFalse(sounds.wasResourcePlayed(R.raw.pickupsound));
	}
}
