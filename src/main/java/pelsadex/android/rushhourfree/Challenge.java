/*
 * A level picker that shows one page of 25 level buttons, starting at topLeft. A page always stays
 * inside a single difficulty. The tab buttons jump to the first page of a difficulty, and
 * previous/next step through pages, snapping at difficulty borders. updateButtons redraws the page
 * from the level_saves and level_stats tables, marking saved levels and solved or perfect ones.
 * Choosing a level writes it to the properties table and starts RushHour. onCreate first sets
 * topLeft to the page that holds the stored current level.
 */
package pelsadex.android.rushhourfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

public class Challenge extends Activity {
	
	/**
	 * Indexed by difficulty minus one, so the first entry belongs to the first difficulty.
	 */
	private static int[] tabResources = {R.drawable.tabeasy, R.drawable.tabmedium,
		R.drawable.tabhard, R.drawable.tabexpert};
	
	private int[] buttonIds;
	/**
	 * Level number on the first of the 25 buttons. Every handler changes it and then calls
	 * updateButtons to redraw.
	 */
	private int topLeft = 1;
	
	private OnClickListener levelButtonListener = new OnClickListener() {
		public void onClick(View v) {
			SQLiteDatabase db = new RushHourDatabase(Challenge.this,
					"RushHourDB", null, 1).getWritableDatabase();
			// The button's tag is parsed as an integer offset from topLeft, so each of the 25
			// buttons maps to one level of the page.
			int newLevel = topLeft + Integer.parseInt((String)v.getTag());
			db.execSQL("UPDATE properties SET value=" + newLevel + 
					" WHERE name='level'");
			db.execSQL("UPDATE properties SET value=0 WHERE name='loadwithoutasking'");
			db.close();
			Intent i = new Intent(Challenge.this, RushHour.class);
			startActivity(i);
			finish();
		}
	};
	
	private OnClickListener prevNextButtonListener = new OnClickListener() {
		public void onClick(View v) {
			int oldDifficulty = RushHour.getDifficultyFromLevel(topLeft);
			topLeft += Integer.parseInt((String)v.getTag());
			int newDifficulty = RushHour.getDifficultyFromLevel(topLeft);
			// If the step crossed into another difficulty, the page snaps to the first level of
			// the neighbouring difficulty in the step's direction, so one page never mixes two
			// difficulties.
			if (oldDifficulty != newDifficulty) {
				newDifficulty = oldDifficulty + (int)Math.signum(
						Integer.parseInt((String) v.getTag()));
				topLeft = RushHour.getFirstLevelInDifficulty(newDifficulty);
			}
			// Stepping back into an earlier difficulty moves forward 25 at a time to its last
			// page, so previous shows the page just before the one left.
			if (newDifficulty < oldDifficulty)
				while (RushHour.getDifficultyFromLevel(topLeft+25) == newDifficulty)
					topLeft += 25;
			((ImageView)findViewById(R.id.challenge_tab))
				.setImageResource(tabResources[(topLeft-1)/625]);
			// updateButtons sets the tab image again from the difficulty of topLeft, so the image
			// chosen above is always replaced.
			updateButtons();
		}
	};
	
	private OnClickListener tabButtonListener = new OnClickListener() {
		public void onClick(View v) {
			int difficulty = Integer.parseInt((String)v.getTag());
			((ImageView)findViewById(R.id.challenge_tab))
				.setImageResource(tabResources[difficulty]); 
			topLeft = RushHour.getFirstLevelInDifficulty(difficulty + 1);
			updateButtons();
		}
	};
	
	private void updateButtons () {
		SQLiteDatabase db = new RushHourDatabase(this,
				"RushHourDB", null, 1).getWritableDatabase();
		// Both queries are sorted by level over the same 25-level range. The loop below can then
		// walk each cursor like a merge, moving it on only when its row matches the current
		// button.
		Cursor saves = db.rawQuery("select level from level_saves where level between " + 
				topLeft + " and " + (topLeft+24) + " order by level", null);
		Cursor stats = db.rawQuery("select level, perfect from level_stats where level between " + 
				topLeft + " and " + (topLeft+24) + " order by level", null);
		saves.moveToFirst();
		stats.moveToFirst();
		((Button)findViewById(R.id.challenge_previous))
			.setVisibility(topLeft == 1 ? Button.INVISIBLE : Button.VISIBLE);
		((Button)findViewById(R.id.challenge_next))
			.setVisibility(topLeft + 25 > RushHour.LEVELS && 
					RushHour.getDifficultyFromLevel(topLeft) == 
						RushHour.CHALLENGE_TYPES.length ? Button.INVISIBLE : Button.VISIBLE);
		// Buttons past the last level of this difficulty are hidden, so a short final page shows
		// fewer than 25.
		int lastLevel = 	
			RushHour.getLastLevelInDifficulty(RushHour.getDifficultyFromLevel(topLeft));
		// Example: if saves holds levels 3 and 7 of the page, the cursor sits on 3 until button 3
		// matches it, then on 7 until button 7, then runs past the end.
		for (int i = 0; i < 25; i++){
			Button b = (Button)findViewById(buttonIds[i]);
			b.setVisibility(topLeft + i > lastLevel ? Button.INVISIBLE : Button.VISIBLE);
			if (!saves.isAfterLast() && saves.getInt(0) == topLeft + i) {
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.levelsaved));
				saves.moveToNext();
			}
			else {
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.levelnotsaved));
			}
			if (!stats.isAfterLast() && stats.getInt(0) == topLeft + i) {
				b.setCompoundDrawablesWithIntrinsicBounds(null, getResources().
						getDrawable(R.drawable.blank), null, getResources().getDrawable(
								stats.getInt(1) == 1 ? R.drawable.leveltickstar : R.drawable.leveltick));
				stats.moveToNext();
			}
			else
				b.setCompoundDrawablesWithIntrinsicBounds(null, getResources().
					getDrawable(R.drawable.blank), null, getResources().getDrawable(R.drawable.levelblank));
			// The label counts from 1 within the level's own difficulty: topLeft + i + 1 minus
			// that difficulty's first level.
			b.setText("" + ((topLeft + i + 1) - RushHour.getFirstLevelInDifficulty(
					RushHour.getDifficultyFromLevel(topLeft + i))));
		}
		((ImageView)findViewById(R.id.challenge_tab))
				.setImageResource(tabResources[RushHour.getDifficultyFromLevel(topLeft) - 1]); 
		saves.close();
		stats.close();
		db.close();
	}
	
	public void onCreate(Bundle icicle) {
		// standard setup
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
		          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.challenge);

		// top row
		((Button)findViewById(R.id.challenge_easy)).setOnClickListener(tabButtonListener);
		((Button)findViewById(R.id.challenge_medium)).setOnClickListener(tabButtonListener);
		((Button)findViewById(R.id.challenge_hard)).setOnClickListener(tabButtonListener);
		((Button)findViewById(R.id.challenge_expert)).setOnClickListener(tabButtonListener);
		
		//second row
		((Button)findViewById(R.id.challenge_previous)).setOnClickListener(prevNextButtonListener);
		((Button)findViewById(R.id.challenge_next)).setOnClickListener(prevNextButtonListener);
		
		// get button ids
		buttonIds = new int[25];
		for (int i = 0; i < 25; i++) {
			// The ids are looked up by name, button0 through button24, in this package's
			// resources.
			buttonIds[i] = getResources().getIdentifier(getPackageName() + ":id/button" + i, "", "");
			((Button)findViewById(buttonIds[i])).setOnClickListener(levelButtonListener);
		}
		
		// other buttons
		Button button = (Button)findViewById(R.id.challenge_back);
		button.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				Intent i = new Intent(Challenge.this, Home.class);
				startActivity(i);
				finish();
			}
		});
		Button home = (Button)findViewById(R.id.challenge_home);
		home.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				Intent i = new Intent(Challenge.this, Home.class);
				startActivity(i);
				finish();
			}
		});
		
		Button tutorial = (Button)findViewById(R.id.challenge_tutorial);
		tutorial.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				SQLiteDatabase db = new RushHourDatabase(Challenge.this,
			    		"RushHourDB", null, 1).getWritableDatabase();
				db.execSQL("UPDATE properties SET value=1 WHERE name='tutorial'");
				db.close();
				Intent i = new Intent(Challenge.this, RushHour.class);
				startActivity(i);
				finish();
			}
		});
		
		// set up level access
		SQLiteDatabase db = new RushHourDatabase(this,
			    "RushHourDB", null, 1).getWritableDatabase();
		
    	Cursor cursor = db.rawQuery("SELECT value FROM properties WHERE name='level'", null);
    	// With no stored level row, the first page of all levels is shown.
    	if (cursor.moveToFirst()) {
    		int lev = cursor.getInt(0);
    		topLeft = RushHour.getFirstLevelInDifficulty(
    				RushHour.getDifficultyFromLevel(lev));
    		// advance to the page of 25 that contains the current level
    		while (topLeft + 25 <= lev)
    			topLeft += 25;
    	}
    	else
    		topLeft = 1;
    	cursor.close();
    	db.close();
    	
    	updateButtons();
		
		System.gc();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back is swallowed, so this screen is left only through its own buttons.
		if(keyCode == KeyEvent.KEYCODE_BACK) 
			return true; 
		return super.onKeyDown(keyCode, event); 
	}
}
