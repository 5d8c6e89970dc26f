/*
 * Runs the settings screen: a sound on/off pair and a reset of all saved progress. Each sound
 * click writes the properties table at once and then redraws both buttons, so the screen matches
 * the stored value. Reset first asks for confirmation, then empties the stats, saves and metrics
 * tables and sets the level back to 1. The screen finishes itself on pause and ignores the Back
 * key, so it is left through Go Back or by leaving the app.
 */
package pelsadex.android.rushhourfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class Settings extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

		// Set the window to full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Load the layout
		setContentView(R.layout.settings);

		Button goBack = (Button)findViewById(R.id.settings_goback);
		goBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Settings.this.finish();
			}
		});

		Button reset = (Button)findViewById(R.id.settings_reset);
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDialog(1);
			}
		});

		Button fxOn = (Button)findViewById(R.id.settings_fxon);
		fxOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				RushHourDatabase rhdb = new RushHourDatabase(Settings.this, "RushHourDB", null, 1);
				SQLiteDatabase db = rhdb.getWritableDatabase();
				db.execSQL("UPDATE properties SET value=1 WHERE name='sound'");
				db.close();
				updateButtons(true);
			}
		});

		Button fxOff = (Button)findViewById(R.id.settings_fxoff);
		fxOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				RushHourDatabase rhdb = new RushHourDatabase(Settings.this, "RushHourDB", null, 1);
				SQLiteDatabase db = rhdb.getWritableDatabase();
				db.execSQL("UPDATE properties SET value=0 WHERE name='sound'");
				db.close();
				updateButtons(false);
			}
		});

		// Update the sound buttons with whatever they should be set to
		RushHourDatabase rhdb = new RushHourDatabase(Settings.this, "RushHourDB", null, 1);
		SQLiteDatabase db = rhdb.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT value FROM properties WHERE name='sound'", null);
		// Sound counts as on only when the row exists and holds 1; a missing row shows as off.
		boolean soundOn = cursor.moveToFirst() && (cursor.getInt(0) == 1);
		updateButtons(soundOn);
		cursor.close();
		db.close();
	}

	/**
	 * Exactly one button of the pair shows its selected image, matching soundOn.
	 */
	private void updateButtons(boolean soundOn) {
		((Button)findViewById(R.id.settings_fxon)).setBackgroundResource(soundOn ? R.drawable.fxonselected : R.drawable.fxonunselected);
		((Button)findViewById(R.id.settings_fxoff)).setBackgroundResource(soundOn ? R.drawable.fxoffunselected : R.drawable.fxoffselected);
	}

    @Override
	protected void onPause() {
		// Finishing on pause means the screen is rebuilt from the database each time it is opened.
		finish();
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // The id is ignored, because 1 is the only dialog shown. "No, don't" has no listener and
	    // only closes the dialog.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Are you sure you want to reset all saved data?  All saved games and stats will be removed.")
	    	   .setTitle("Reset Saved Data")
	           .setCancelable(false)
	           .setNegativeButton("No, don't", null)
	           .setPositiveButton("Yes, reset", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
					   RushHourDatabase rhdb = new RushHourDatabase(Settings.this, "RushHourDB", null, 1);
					   SQLiteDatabase db = rhdb.getWritableDatabase();
					   db.execSQL("DELETE FROM level_stats");
					   db.execSQL("DELETE FROM level_saves");
					   db.execSQL("DELETE FROM level_metrics");
					   // Only the level property is reset; sound, pack, tutorial and
					   // loadwithoutasking keep their values.
					   db.execSQL("UPDATE properties SET value=1 WHERE name='level'");
					   db.close();
					   Toast.makeText(Settings.this, "Game data has been reset.", 2000).show();
	               }
	           });
	    return builder.create();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
    	// The Back key is consumed, so Go Back is the way out.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		return true;
    	}

    	return super.onKeyDown(keyCode, e);
	}
}
