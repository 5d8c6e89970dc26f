/*
 * Runs the puzzle screen: a RushHourView board with level arrows, navigation, solve, hint, undo,
 * reset and tutorial buttons, a three-digit move counter and a tutorial overlay. Code holding
 * getHandler posts the MSG_ codes, and the handler updates the widgets on the thread that created
 * the activity. The static helpers map a global level number onto a difficulty name and a position
 * within that difficulty, using CHALLENGE_TYPES. On pause the level and the loadwithoutasking flag
 * go to the properties table and the view saves its board. On resume the sound setting is read
 * back before the game is unpaused.
 */
package pelsadex.android.rushhourfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class RushHour extends Activity {
	/**
	 * MSG_START_FROM_PREVIOUS_DIALOG is also passed to showDialog as the dialog id, and
	 * onCreateDialog builds the same resume prompt whatever id it gets.
	 */
	protected static final int MSG_START_FROM_PREVIOUS_DIALOG = 1;
	protected static final int MSG_HIDE_TUTORIAL = 2;
	protected static final int MSG_START_TUTORIAL_ACTIVITY = 3;
	protected static final int MSG_START_TUTORIAL = 4;
	protected static final int MSG_UPDATE_FOR_LEVEL = 5;
	protected static final int MSG_UPDATE_MOVES = 6;
	protected static final int MSG_UPDATE_MOVES_HEADING = 7;
	protected static final int MSG_REMOVE_BACKGROUND = 8;

	/**
	 * Indexed by difficulty minus one, so difficulty 1 maps to EASY and difficulty 4 maps to
	 * EXPERT.
	 */
	protected static final String[] difficultyNames = { "EASY", "MEDIUM", "HARD", "EXPERT" };
	/**
	 * Number of levels in each difficulty, in order; the level helpers walk this array to convert
	 * between global and per-difficulty numbers.
	 */
	protected static final int[] CHALLENGE_TYPES = {10, 10, 10, 5};
	/**
	 * Gives 10 + 10 + 10 + 5 = 35, the highest level number. It sums exactly four entries, so a
	 * new difficulty must be added here as well.
	 */
	protected static final int LEVELS = CHALLENGE_TYPES[0] + CHALLENGE_TYPES[1] + CHALLENGE_TYPES[2] +
	CHALLENGE_TYPES[3];

	private RushHourView gameView;

	protected Handler getHandler() {
		return this.handler;
	}

	/**
	 * A Handler built in a field initializer binds to the looper of the thread creating the
	 * activity, so messages sent to it from any thread are handled on that thread, where the
	 * widgets can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case MSG_START_FROM_PREVIOUS_DIALOG:
				showDialog(MSG_START_FROM_PREVIOUS_DIALOG);
				break;

			case MSG_HIDE_TUTORIAL:
				// Hides the three overlay widgets that startTutorial makes visible.
				findViewById(R.id.game_exitarrow).setVisibility(View.INVISIBLE);
				findViewById(R.id.game_tutorialbutton).setVisibility(View.INVISIBLE);
				findViewById(R.id.game_tutorialtext).setVisibility(View.INVISIBLE);
				break;

			case MSG_START_TUTORIAL_ACTIVITY:
				Intent i = new Intent(RushHour.this, Tutorial.class);
				startActivity(i);
				// After launching the tutorial screen, the board is paused and returned to its
				// original layout.
				gameView.setPaused(true);
				gameView.restoreToOriginal();
				break;

			case MSG_START_TUTORIAL:
				startTutorial();
				break;

			case MSG_UPDATE_FOR_LEVEL:
				// Update the level indicator
				TextView levelText = ((TextView)findViewById(R.id.game_level_text));
				// arg1 is the global level number; a value of 0 or less is shown as TUTORIAL.
				levelText.setText(getLevelText(m.arg1));

				// Update the next/previous buttons
				((Button)findViewById(R.id.main_previous)).setVisibility(m.arg1 > 1 ? View.VISIBLE : View.INVISIBLE);
				((Button)findViewById(R.id.main_next)).setVisibility(m.arg1 < LEVELS ? View.VISIBLE : View.INVISIBLE);
				break;

			case MSG_UPDATE_MOVES:
				// Update the moves display
				String moveString = "" + m.arg1;
				// The count is left-padded to three digits, one per TextView; for example 7
				// becomes "007" and shows 0, 0, 7. Counts of 1000 or more show only their first
				// three digits.
				while (moveString.length() < 3) {
					moveString = "0" + moveString;
				}
				((TextView)findViewById(R.id.main_moves_100)).setText("" + moveString.charAt(0));
				((TextView)findViewById(R.id.main_moves_10)).setText("" + moveString.charAt(1));
				((TextView)findViewById(R.id.main_moves_1)).setText("" + moveString.charAt(2));

				// Update reset/undo buttons
				((Button)findViewById(R.id.main_reset)).setEnabled(m.arg1 > 0);
				((Button)findViewById(R.id.main_reset)).setBackgroundResource(m.arg1 == 0 ? R.drawable.buttonresetdisabled : R.drawable.buttonreset);
				((Button)findViewById(R.id.main_undo)).setEnabled(m.arg1 > 0);
				((Button)findViewById(R.id.main_undo)).setBackgroundResource(m.arg1 == 0 ? R.drawable.buttonundodisabled : R.drawable.buttonundo);
				break;

			case MSG_UPDATE_MOVES_HEADING:
				// arg1 is the record for the level, with 0 meaning none, so the plain heading
				// shows. Otherwise a record at or below arg2 earns a star, and anything above
				// earns a tick; for example record 12 with arg2 14 shows a star.
				if (m.arg1 == 0) {
					((TextView)findViewById(R.id.main_moves_heading)).setText("SQUARES");
					((ImageView)findViewById(R.id.main_moves_icon)).setBackgroundDrawable(null);
				} else {
					((TextView)findViewById(R.id.main_moves_heading)).setText("Record:" + m.arg1);
					if (m.arg1 <= m.arg2) {
						((ImageView)findViewById(R.id.main_moves_icon)).setBackgroundResource(R.drawable.star);
					} else {
						((ImageView)findViewById(R.id.main_moves_icon)).setBackgroundResource(R.drawable.tick);
					}
				}
				break;

			case MSG_REMOVE_BACKGROUND:
				gameView.setBackgroundDrawable(null);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Expects a level of 0 or less, or 1 to LEVELS. For level 23 the difficulty is 3, and its
	 * first level is 21, so the text is "HARD #" plus 23 - 21 + 1, which is "HARD #3".
	 */
	protected static String getLevelText(int level) {
		String difficulty;

		if (level > 0) {
			int levelType = getDifficultyFromLevel(level);
			int inTypeLevel = ((level - getFirstLevelInDifficulty(levelType)) + 1);
			difficulty = difficultyNames[levelType-1] + " #" + inTypeLevel;
		} else {
			difficulty = "TUTORIAL";
		}

		return difficulty;
	}

	/**
	 * Adds the level counts of every earlier difficulty to 1. Difficulty 1 gives 1, and difficulty
	 * 4 gives 1 + 10 + 10 + 10 = 31.
	 */
	protected static int getFirstLevelInDifficulty(int difficulty) {
		int level = 1;
		for (int i = 1; i < difficulty; i++) {
			level += CHALLENGE_TYPES[i-1];
		}
		return level;
	}

	/**
	 * One less than the first level of the next difficulty; for difficulty 4,
	 * getFirstLevelInDifficulty(5) is 36, so the result is 35.
	 */
	protected static int getLastLevelInDifficulty(int difficulty) {
		return getFirstLevelInDifficulty(difficulty+1)-1;
	}

	/**
	 * Subtracts each difficulty's count until the remainder drops below 1. Level 10 gives 0 after
	 * EASY, so the result is 1; level 11 gives 1, then -9, so the result is 2. A level above
	 * LEVELS returns 0.
	 */
	protected static int getDifficultyFromLevel(int level) {
		for (int i = 0; i < CHALLENGE_TYPES.length; i++) {
			level -= CHALLENGE_TYPES[i];
			if (level < 1) {
				return i+1;
			}
		}
		return 0;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

		// Set the window to full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Prevent auto-rotation
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Load the layout
		this.setContentView(R.layout.main);

		// Load up the view object
		gameView = ((RushHourView)this.findViewById(R.id.view));
		// savedInstanceState is null on a first launch and holds what populateBundle stored after
		// a recreation.
		gameView.restoreState(savedInstanceState);

		////////////////////////////////////////////////
		//
		// Handle buttons (only while the view is playing and nothing is moving)
		//
		////////////////////////////////////////////////
		Button previous = (Button)findViewById(R.id.main_previous);
		// Every button ignores clicks unless the view is playing and nothing is moving.
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving()) {
					return;
				}

				// The arrow does nothing at level 1, and the handler also hides it there.
				if (gameView.getLevel() > 1) {
					gameView.setLevel(gameView.getLevel()-1);
				}
			}
		});

		Button next = (Button)findViewById(R.id.main_next);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving()) {
					return;
				}

				// Stops at LEVELS, the last level; MSG_UPDATE_FOR_LEVEL hides this button there.
				if (gameView.getLevel() < LEVELS) {
					gameView.setLevel(gameView.getLevel()+1);
				}
			}
		});

		Button back = (Button)findViewById(R.id.main_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving()) {
					return;
				}

				Intent i = new Intent(RushHour.this, Challenge.class);
				startActivity(i);

			}
		});

		Button home = (Button)findViewById(R.id.main_home);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving()) {
					return;
				}

				Intent i = new Intent(RushHour.this, Home.class);
				startActivity(i);
			}
		});

		Button solve = (Button)findViewById(R.id.main_solve);
		solve.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving()) {
					return;
				}

				// Solve and hint both call solve, and the state passed in selects a full solution
				// (STATE_SHOWING) or a single hint (STATE_HINT).
				gameView.solve(RushHourView.STATE_SHOWING);
			}
		});

		Button hint = (Button)findViewById(R.id.main_hint);
		hint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving()) {
					return;
				}

				gameView.solve(RushHourView.STATE_HINT);
			}
		});

		Button undo = (Button)findViewById(R.id.main_undo);
		undo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Undo also needs a non-empty undo history, besides the checks every button makes.
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving() || gameView.isUndoEmpty()) {
					return;
				}

				gameView.undo();
			}
		});

		Button reset = (Button)findViewById(R.id.main_reset);
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving()) {
					return;
				}

				// Reset reloads the current level from its start.
				gameView.loadLevel();

			}
		});

		Button tutorial = (Button)findViewById(R.id.main_tutorial);
		tutorial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gameView.getState() != RushHourView.STATE_PLAYING || gameView.isMoving()) {
					return;
				}

				startTutorial();
			}
		});

		////////////////////////////////////////////////////
		//
		// Handle the animated tutorial
		//
		////////////////////////////////////////////////////
		Button tutorialButton = (Button)findViewById(R.id.game_tutorialbutton);
		// Steps the animated tutorial: STATE_TUTORIAL_1 shows the second message and moves to
		// STATE_TUTORIAL_2, which hides the button and runs the tutorial solve.
		tutorialButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				switch (gameView.getState()) {
				case RushHourView.STATE_TUTORIAL_1:
					findViewById(R.id.game_exitarrow).setVisibility(View.INVISIBLE);
					((TextView)findViewById(R.id.game_tutorialtext)).setText("But efficient driving is key!\nDo it in the fewest squares possible\nto get a perfect score.");
					gameView.setState(RushHourView.STATE_TUTORIAL_2);
					break;
				case RushHourView.STATE_TUTORIAL_2:
					findViewById(R.id.game_tutorialbutton).setVisibility(View.INVISIBLE);
					((TextView)findViewById(R.id.game_tutorialtext)).setText("Like so...");
					gameView.solve(RushHourView.STATE_TUTORIAL_SOLVE);
					break;
				}
			}
		});

	}

	protected void startTutorial() {
		// STATE_TUTORIAL_1 is set before loadLevel so the load happens in tutorial state, and again
		// after it so the view stays in that state whatever loadLevel sets.
		gameView.setState(RushHourView.STATE_TUTORIAL_1);
		gameView.loadLevel();
		gameView.setState(RushHourView.STATE_TUTORIAL_1);
		// These three widgets are hidden again by MSG_HIDE_TUTORIAL.
		findViewById(R.id.game_exitarrow).setVisibility(View.VISIBLE);
		findViewById(R.id.game_tutorialbutton).setVisibility(View.VISIBLE);
		TextView text = ((TextView)findViewById(R.id.game_tutorialtext));
		text.setVisibility(View.VISIBLE);
		text.setText("To win, exit the Red Car by moving\nthe other cars out of the way.");
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Pauses the view, lets the framework save widget state, then adds the view's own state,
    	// which restoreState reads back in onCreate.
    	gameView.setPaused(true);
    	super.onSaveInstanceState(outState);
    	gameView.populateBundle(outState);
    }

	@Override
	protected void onPause() {
		// Totals, the current level and the save are written before super.onPause. Setting
		// loadwithoutasking to 1 means the next start loads this game without asking. The game is
		// paused first, so its thread does not reload the level, and use up the save, before
		// onResume.
		gameView.setPaused(true);
		gameView.updateMetricTotals();
		// Every caller opens the same database by name and version, so it shares the properties
		// row read back in onResume.
		RushHourDatabase rhdb = new RushHourDatabase(RushHour.this, "RushHourDB", null, 1);
		SQLiteDatabase db = rhdb.getWritableDatabase();
		db.execSQL("UPDATE properties SET value=" + gameView.getLevel() + " WHERE name='level'");
		db.execSQL("UPDATE properties SET value=1 WHERE name='loadwithoutasking'");
		db.close();
		gameView.saveLevel();
		gameView.resetChecks();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Garbage collect
		System.gc();

		// Read whether sound is switched on
		RushHourDatabase rhdb = new RushHourDatabase(RushHour.this, "RushHourDB", null, 1);
		SQLiteDatabase db = rhdb.getReadableDatabase();
		// The query matches only when sound is 1, so moveToFirst is true exactly when sound is on;
		// a missing row counts as off.
		Cursor cursor = db.rawQuery("SELECT value FROM properties WHERE name = 'sound' AND value = 1", null);
		gameView.setSoundOn(cursor.moveToFirst());
		cursor.close();
		db.close();

		// Force the view to draw
		gameView.forceDraw();

		// Unpause the game
		gameView.setPaused(false);
	}

	@Override
	protected void onDestroy() {
		// The view's background and sound pool go with the screen.
		gameView.clean();
		super.onDestroy();
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
	    // Only when the window gains focus, and only once gameView has been found in onCreate.
	    if (hasFocus == true && gameView != null) {
	    	gameView.showDummyBackground();
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // Has no cancel, so the player must choose. "Yes Please!" has no listener and simply
	    // closes the dialog, keeping the board as restored; "No, Reset" reloads the level from its
	    // start.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Would you like to load the last game at the point you left off?")
	           .setCancelable(false)
	           .setPositiveButton("Yes Please!", null)
	           .setNegativeButton("No, Reset", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   gameView.loadLevel();
	               }
	           });
	    return builder.create();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
    	// The Back key is consumed, so the screen is left only through its own buttons.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		return true;
    	}

    	return super.onKeyDown(keyCode, e);
	}
}
