/*
 * A results screen for a solved level, filled from intent extras. These give the level, the
 * squares moved, the minimum possible, the stored record, and whether hints were used or sound is
 * on. It compares the result with the minimum and the record to choose the message and the
 * animation. A Handler chain plays the animation one frame every 83 ms. Sound starts on the first
 * window focus and is released on losing focus or on destroy. The buttons either move the stored
 * level on by one, return, or open Challenge.
 */
package pelsadex.android.rushhourfree;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Congrats extends Activity {
	
	private static final int NEXT_FRAME = 1;
	
	/**
	 * The last frame is blank, so the one-shot win animation ends by clearing the image.
	 */
	private int[] animFrames= {R.drawable.carwin01, R.drawable.carwin02, R.drawable.carwin03, 
    		R.drawable.carwin04,R.drawable.carwin05, R.drawable.carwin06, 
    		R.drawable.carwin07, R.drawable.carwin08,R.drawable.carwin09, 
    		R.drawable.carwin10, R.drawable.carwin11, R.drawable.carwin12, 
    		R.drawable.carwin13, R.drawable.carwin14,R.drawable.carwin15, 
    		R.drawable.carwin16, R.drawable.blank};
	/**
	 * Index of the next frame to show. The handler advances it, and it returns to 0 only when
	 * looping.
	 */
	private int animFrame = 0;
	private boolean animLoop = false;
	MediaPlayer mp = null;
	private boolean soundPlayed = false;
	private boolean perfect = false;
	
	private Handler handler = new Handler() {
		public void handleMessage (Message msg) {
			switch (msg.what) {
			case NEXT_FRAME:
				// Each message shows one frame and schedules the next 83 ms later. Past the last
				// frame, the chain restarts only when animLoop is set, so the 17-frame win clip
				// plays once.
				if (animFrame < animFrames.length)
					((ImageView)findViewById(R.id.carwinanimation)).setBackgroundResource(
					animFrames[animFrame++]);
				if (animFrame >= animFrames.length) {
					if (animLoop) {
						animFrame = 0;
						sendMessageDelayed(obtainMessage(NEXT_FRAME), 83);
					}
				}
				else
					sendMessageDelayed(obtainMessage(NEXT_FRAME), 83);
				break;
			default:
				break;
			}
		}
	};
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
		          WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.congrats);

        // read current square count and best so far
        int squaresMoved = getIntent().getExtras().getInt(
        	"pelsadex.android.rushhour.SquaresMoved");
        int minPossible = getIntent().getExtras().getInt(
        	"pelsadex.android.rushhour.MinimumPossible");
        int record = getIntent().getExtras().getInt(
        	"pelsadex.android.rushhour.Record");        
        
        ((TextView)findViewById(R.id.level)).setText(RushHour.getLevelText(getIntent().getExtras().getInt("pelsadex.android.rushhour.Level")));
        ((TextView)findViewById(R.id.squaresmovedvalue)).setText(squaresMoved + (getIntent().getExtras().getBoolean(
        		"pelsadex.android.rushhour.HintsUsed") ? "H" : ""));
        ((TextView)findViewById(R.id.minpossiblevalue)).setText("" + minPossible);
        ((TextView)findViewById(R.id.recordvalue)).setText("" + (record == 0 ? squaresMoved : record));
        
        String message = "";
        
        // announce new record
        if (squaresMoved < record) {
        	message = "NEW RECORD!  ";
        	((TextView)findViewById(R.id.recordlabel)).setText("PREVIOUS RECORD:");
        	((TextView)findViewById(R.id.recordvalue)).setText("" + record);
        }
        
        // A perfect result replaces any "NEW RECORD!" text. The previous-record label set just
        // above still stays.
        if (squaresMoved <= minPossible) {
        	perfect = true;
        	message = "PERFECT!";
        	((Button)findViewById(R.id.tryagain)).setText("Replay");
        	((TextView)findViewById(R.id.message)).setTextSize(30);
        	animFrames = new int[] {R.drawable.carperfect01, R.drawable.carperfect02, R.drawable.carperfect03, 
            		R.drawable.carperfect04,R.drawable.carperfect05, R.drawable.carperfect06, 
            		R.drawable.carperfect07, R.drawable.carperfect08,R.drawable.carperfect09, 
            		R.drawable.carperfect10, R.drawable.carperfect11, R.drawable.carperfect12, 
            		R.drawable.carperfect13, R.drawable.carperfect14,R.drawable.carperfect15, 
            		R.drawable.carperfect16, R.drawable.carperfect17, R.drawable.carperfect18, 
            		R.drawable.carperfect19, R.drawable.carperfect20,R.drawable.carperfect21, 
            		R.drawable.carperfect22, R.drawable.carperfect23, R.drawable.carperfect24, 
            		R.drawable.carperfect25, R.drawable.carperfect26,R.drawable.carperfect27, 
            		R.drawable.carperfect28, R.drawable.carperfect29, R.drawable.carperfect30, 
            		R.drawable.carperfect31, R.drawable.carperfect32,R.drawable.carperfect33, 
            		R.drawable.carperfect34, R.drawable.carperfect35, R.drawable.carperfect36, 
            		R.drawable.carperfect37, R.drawable.carperfect38,R.drawable.carperfect39};
        	animLoop = true;
        }
		else if (squaresMoved < record) {
			message += ("\n" + squaresMoved + " SQUARES!");
        	((TextView)findViewById(R.id.message)).setTextSize(18);
		}
        
        // display message, if any
        if (!message.equals(""))
        	((TextView)findViewById(R.id.message)).setText(message);     
        
        // remove nextpuzzle button if necessary 
        Button button = (Button)findViewById(R.id.nextpuzzle);
        // On the final level there is no next puzzle, so the button is hidden.
        if (getIntent().getExtras().getInt("pelsadex.android.rushhour.Level") ==
        		RushHour.LEVELS) 
        		button.setVisibility(Button.INVISIBLE);
        
        // set up nextpuzzle button
        button.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				SQLiteDatabase db = new RushHourDatabase(Congrats.this,
			    		"RushHourDB", null, 1).getWritableDatabase();
				// The stored level goes up by one in SQL, so the next start of the game reads the
				// following level.
				db.execSQL("UPDATE properties SET value=value+1 WHERE name='level'");
				db.execSQL("UPDATE properties SET value=0 WHERE name='loadwithoutasking'");
				db.close();
				finish();
			}
		});
        
        // set up tryagain button  
        button = (Button)findViewById(R.id.tryagain);
		button.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) { 
				finish();
			}
		});
		
		// set up challenges button  
        button = (Button)findViewById(R.id.challenges);
		button.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				Intent i = new Intent(Congrats.this, Challenge.class);
				startActivity(i);
				finish();
			}
		});
    }
	
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The animation starts when the window gains focus, once the layout is on screen. A
			// frame still pending from an earlier focus is dropped, so only one chain runs.
			handler.removeMessages(NEXT_FRAME);
			handler.sendMessage(handler.obtainMessage(NEXT_FRAME));
			// soundPlayed is set even when sound is off, so a later focus gain never starts it. A
			// perfect result loops its sound until the player is released.
			if (!soundPlayed && getIntent().getExtras().getBoolean(
				"pelsadex.android.rushhour.Sound")) {
				mp = MediaPlayer.create(this, (perfect ? R.raw.gameperfect : R.raw.gamewon));
				mp.setLooping(perfect);
				mp.start();
			}
			soundPlayed = true;
		}
		else {
			// Losing focus releases the player. Because soundPlayed is already true, the sound
			// does not restart when focus returns.
			if (mp != null) {
				mp.release();
				mp = null;
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back is swallowed, so the player must pick one of the on-screen buttons.
		if(keyCode == KeyEvent.KEYCODE_BACK) 
			return true; 
		return super.onKeyDown(keyCode, event); 
	}
	
	/**
	 * The handler is tied to this activity, so pending frames are removed here before it goes
	 * away.
	 */
	protected void onDestroy() {
        // stop the frame chain, which a perfect finish keeps looping
        handler.removeMessages(NEXT_FRAME);
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }
}
