package pelsadex.android.rushhourfree;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import pelsadex.android.graphics2D.FadingPaint;
import pelsadex.android.state.GameView;

// Main game view
public class RushHourView extends GameView
    {
    // constants
    private static final int GRID_LEFT = 10;
    private static final int GRID_TOP = 10;
    /**
     * Full speed in pixels per unit of timeElapsed, before update applies the ramp and state
     * multipliers.
     */
    private static final float VELOCITY = 0.1f;
    /**
     * Pixel size of one cell, also the cell size in the vehicles sheet. Touch, drawing and
     * snapping all use GRID_LEFT or GRID_TOP + cell * CELL_SIZE.
     */
    private static final int CELL_SIZE = 50;

    // definitions of "working feedback" states - this will be used when the hint/solve function is accessed

    // no solution known or needed currently
    private static final int SOLVE_NONE = 0;

    // solver thread is working on a solution
    private static final int SOLVE_WORKING = 1;

    // solution (or part of a partial solution) has been found
    private static final int SOLVE_COMPLETE = 2;

    // size of the direction arrays, which are indexed by group character
    private static final int MAX_GROUP = 121;

    // size of the puzzle grid - 6x6 by default
    public static final int GRID_SIZE_X = 6;

    // size of the puzzle grid - 6x6 by default
    public static final int GRID_SIZE_Y = 6;

    // definitions of different states - note that some states require only a subset of the game features
    // to be available - for instance STATE_SHOWING only requires brackground redraws, and is used to 
    // display the solution for the current puzzle without allowing user interaction

    // loading screen - needs to be drawn full screen
    protected static final int STATE_LOADING = 0;

    // playing game - all features available
    protected static final int STATE_PLAYING = 1;

    // puzzle completed - interaction and partial screen redraw only needed to move puzzle pieces
    protected static final int STATE_WON = 2;

    // showing the solution, so only a subset of screen redraws need to occur
    protected static final int STATE_SHOWING = 3;

    // busy providing a hint to the user
    protected static final int STATE_HINT = 4;

    // unrolling a previous move
    protected static final int STATE_UNDO = 5;

    // busy showing the first tutorial level, where we solve it for them
    protected static final int STATE_TUTORIAL_1 = 6;

    // second tutorial level - user control, but no Hint button
    protected static final int STATE_TUTORIAL_2 = 7;

    // busy solving the current level for the tutorial
    protected static final int STATE_TUTORIAL_SOLVE = 8;

    // grid of group references
    private int[][] grid;

    // increment to move groups across grid
    private int[] dx, dy;

    // metrics for current move
    private Bitmap movingBitmap;
    private RectF movingRect;
    private float movingX, movingY, movingOffsetX, movingOffsetY, movingDistance;
    /**
     * movingGroup is the character code of the vehicle in hand; movingStart is its starting cell
     * along the axis of travel.
     */
    private int movingGroup, movingStart;

    // HashMap for vehicle bitmaps
    private HashMap<String,Bitmap> vehicleBitmaps;

    // vehicle data string (key character, image position and length)
    private String vehicleData;

    // store list of all vehicles on board
    private String allGroups;

    // current state
    private int state = STATE_LOADING;

    // processed Bitmaps
    private Bitmap background;

    /** audio playback subsystem */
    private SoundPool soundPool;

    /** sound id for pickup sound */
    private int soundPickup = 0;

    // finished state
    private boolean levelComplete;

    // is sound currently on
    private boolean soundsOn = true;

    // difficulty level of this puzzle
    private int difficulty;

    // held as a reference for user-initiated undo
    private int moves;
    private long time;
    /**
     * Totals since the last flush to level_metrics; updateMetricTotals adds them and zeroes both.
     */
    private long metricTime;
    private int metricMoves;
    /**
     * Reverse moves, three characters each (group, direction letter, one-digit distance); the last
     * entry is undone first.
     */
    private String undo;
    /**
     * 0 means no record stored yet, and drop then treats any finish as a new record.
     */
    private int record;
    private long recordTime;
    private boolean hintsUsed;

    // saved state passed in via restoreState, used by loadLevel
    private Bundle levelBundle;

    // current puzzle pack id
    private int packId = 1;

    // move to be solved currently
    private volatile String solve;

    // optimal solution stored with the puzzle
    private String masterSolve = "";

    // current level to play
    private int level = 0;

    // when a solve is underway, we will store details in this variable, so that should "Solve" be pressed
    // during the operation, we can instantly restore to the original board
    private Bundle solveOriginal;

    // number of squares moved so far in the current solve step (e.g. right 3)
    private float solveMovedSoFar;

    // position in the current solve list
    private int solvePos;

    // number of cycles to keep drawing (used to ensure we have at least one "double buffer" draw in place)
    private int drawCycles;

    // bitmaps for feedback purposes
    private Bitmap workingBitmap;
    /**
     * drawScaled centres both feedback bitmaps using payAttention's width and height.
     */
    private Bitmap payAttention;
    private Bitmap nowYouTry;

    // timer used for setting to fade up or down in a set period of time
    private long workingTimer;

    // have we started the play timer?
    private boolean timerStarted = false;

    // once at least one draw has occurred and the dummy intro has been removed from the layout, we can
    // force-load the level with an asynchronous call
    private boolean dummyShowing = true;

    // color for fading the working bitmates
    private FadingPaint workingPaint = null;

    // whether this is the first run (has tutorial occurred?)
    private boolean checkedForTutorial = false;

    // whether we've checked if a Load is needed
    private boolean checkedForLoadLevel = false;

    // did the user hit solve and have it worked out to completion?
    private volatile int solveState = SOLVE_NONE;
    
    // are we allowed to have user control?
    private boolean userControl;

    // constructor
    public RushHourView(Context context, AttributeSet attrs)
        {
        // call parent
        super(context,attrs);
        
        // create sound pool
        soundPool = new SoundPool(4,AudioManager.STREAM_MUSIC,0);
        }    
        
    // clean up
    public void clean()
        {
        // get lock on Holder
        synchronized(getHolder())
            {
            // release the background
            background = null;

            // release the sound pool, which the view created
            soundPool.release();
            }
        }

    // current state
    public int getState()
        {
        // yep
        return state;
        }

    // set the state
    public void setState(int newState)
        {
        // set new state
        state = newState;
        }

    // pause sound effects
    public void setSoundOn(boolean isOn)
        {
        // set
        soundsOn = isOn;
        }

    // reset "checked" variables
    public void resetChecks()
        {
        // Makes the next update reload the stored level and check the tutorial again.
        checkedForTutorial = false;
        checkedForLoadLevel = false;
        }

    // level
    public int getLevel()
        {
        // return level
        return level;
        }

    // set level
    public void setLevel(int newLevel)
        {
        // are we allowed?
        if (userControl)
            {
            // nope
            userControl = false;

            // update metric totals now - we won't get a chance to update it otherwise
            updateMetricTotals();

            // save old level
            saveLevel();

            // set new one
            level = newLevel;
            // loadLevel reads level to find the file line, records and any save. The metric flush
            // and save above key their rows by the old level, so they must run before it changes.
            loadLevel();
            userControl = true;
            }
        }

	// save level
    protected void saveLevel()
        {
        // are we in a state to save?
        if (state != STATE_WON && state != STATE_HINT && state != STATE_SHOWING && moves > 0)
            {
        	// create database and open for writing
        	RushHourDatabase db = new RushHourDatabase(getContext(), "RushHourDB", null, 1);
        	// Delete then insert keeps at most one save per pack and level. A save is made only
        	// after at least one move, and never after a win or while a hint or solution is
        	// running.
        	SQLiteDatabase db2 = db.getWritableDatabase();

        	// drop possible existing one
        	db2.execSQL("delete from level_saves where pack_id = " + packId + " AND level = " + level);
        		
        	// insert in to database
        	db2.execSQL("insert into level_saves(pack_id,level,save_string,save_moves,save_time,hints,undo_string) values (" + packId + "," +
        			level + ",'" + levelToString() + "'," + moves + "," + time + "," + (hintsUsed ? "1" : "0") + ",'" + undo + "')");
        		
        	// close database
            db2.close();
	        }
        }

    // is the user allowed to change the idea?
    public boolean isUserInControl()
        {
        // return true if allowed, false otherwise
        return (userControl && movingBitmap == null);
        }
        
    // returns whether a piece is being moved
    public boolean isMoving()        
        {
        // return true if piece being dragged
        return (movingBitmap != null);        
        }
    
    // returns whether undo is empty
    public boolean isUndoEmpty()        
        {
        // return true if there is nothing to undo
        return (undo.length() == 0);        
        }

    // checks if a solve is under way
    public boolean isSolving()
        {
        // return true if the solver is working, or a solution is being shown
        return (solveState == SOLVE_WORKING || state == STATE_SHOWING);
        }
    
    // used by the Solve Hint so that it always reverts back to the state BEFORE we started showing
    public void restoreToOriginal()
        {
        // reset - this will drop any current move, then reload the level from the Bundle which we stored just
        // before solving
        restoreState(solveOriginal);
        loadLevel();
        }
    
    // store state details in bundle so that they
    // can be restored after a destroy/recreate
    public Bundle populateBundle(Bundle bundle)
        {
        // check for movement whilst the screen was preparing to exit
        drop();
        
        // populate details
        bundle.putInt("level", level);
        // drop above puts any piece in hand back into the grid, so the board string includes it.
        bundle.putInt("moves", moves);
        bundle.putLong("time", time);
        bundle.putInt("record", record);
        bundle.putLong("recordTime", recordTime);
        bundle.putBoolean("hintsUsed", hintsUsed);
        // Same layout as a puzzle file line: one difficulty digit, 36 board characters, then the
        // stored solution, which loadLevel parses at fixed offsets 1 and 37. difficulty must stay
        // a single digit.
        bundle.putString("grid", difficulty + levelToString() + masterSolve);
        bundle.putString("undo", undo);

        // return reference back
        return bundle;
        }

    // restore state from bundle
    public void restoreState(Bundle bundle)
        {
        // let loadLevel do the work
        levelBundle = bundle;
        }

    // load resources
    @Override
    public void loadResources()
        {
        // load level?
        level = levelBundle == null ? 1 : levelBundle.getInt("level");
        
        // create bitmaps
        background = BitmapFactory.decodeResource(getResources(),R.drawable.maingrid);
        payAttention = BitmapFactory.decodeResource(getResources(),R.drawable.pay_attention);
        nowYouTry = BitmapFactory.decodeResource(getResources(),R.drawable.now_you_try);

        /** read the vehicle data into a HashMap. Each entry is four characters: the key character, x, y and
         length in cells. Multiply these values by CELL_SIZE and use them to grab a bitmap from
         vehicles.png. Copy the bitmap and perform a 90 degree rotation for the second Bitmap */

        vehicleData = getResources().getString(R.string.vehicle_data);
        Bitmap vehicles = BitmapFactory.decodeResource(getResources(),R.drawable.vehicles);

        vehicleBitmaps = new HashMap<String,Bitmap>();
        Matrix rotateMatrix = new Matrix();
        // Rotating the imageLength * 50 by 50 strip by 90 degrees gives a 50-wide, imageLength *
        // 50-tall bitmap for vertical vehicles.
        rotateMatrix.postRotate(90, 0, CELL_SIZE);
        // Keys are the group character plus dx and dy, such as "a10" for horizontal and "a01" for
        // vertical, matching how pickUp and drawScaled build them.
        for (int pos = 0; pos < vehicleData.length(); pos += 4)
            {
            // define grid positions
            int imageX = Integer.parseInt("" + vehicleData.charAt(pos + 1));
            // Each field is one digit. Group characters must not be digits, since pickUp, drop and
            // loadLevel find a vehicle's entry with indexOf and take the character three places on
            // as its length.
            int imageY = Integer.parseInt("" + vehicleData.charAt(pos + 2));
            int imageLength = Integer.parseInt("" + vehicleData.charAt(pos + 3));

            // create the horizontal bitmap
            Bitmap vehicleTemp = Bitmap.createBitmap(vehicles, imageX * CELL_SIZE, imageY * CELL_SIZE, imageLength * CELL_SIZE, CELL_SIZE);
            // save in to the HashMap (use vehicle character, movement direction as the key)
            vehicleBitmaps.put(vehicleData.charAt(pos) + "10",vehicleTemp);

            // now create the vertical bitmap
            vehicleTemp = Bitmap.createBitmap(vehicles, imageX * CELL_SIZE, imageY * CELL_SIZE, imageLength * CELL_SIZE, CELL_SIZE, rotateMatrix, true);
            // save in to the HashMap (use vehicle character, movement direction as the key)
            vehicleBitmaps.put(vehicleData.charAt(pos) + "01", vehicleTemp);
            }

        // load the sound
        soundPickup = soundPool.load(getContext(),R.raw.pickupsound,1);

        // create fading paint
        workingPaint = new FadingPaint(0,Paint.Style.FILL);

        // check if we were looking at an alternative level to the first one
        int data = getProperty("level", false);
        // A stored level property overrides the bundle's level; -1 means no row.
        if (data != -1) level = data;

        // initialise pack id
        packId = getProperty("pack", false);
        }

    // update metric totals
    protected void updateMetricTotals()
        {
        // update totals
        updateMetrics("total_time", metricTime);
        updateMetrics("total_moves", metricMoves);

        // zero metrics
        metricTime = 0;
        metricMoves = 0;
        }

    // update metrics
    protected void updateMetrics(String field, long add)
        {
        // create database and open for writing
        RushHourDatabase db = new RushHourDatabase(getContext(), "RushHourDB", null, 1);
        // Creates a zeroed row on first use. Once complete is 1, no field changes any more, which
        // also holds complete at 1 instead of counting up; drop therefore flushes the totals
        // before setting complete.
        SQLiteDatabase db2 = db.getWritableDatabase();

        // do not save if the level is complete
        boolean solved = false;

        // read the completion flag for this level
        Cursor result = db2.rawQuery("SELECT complete FROM level_metrics WHERE pack_id = " + packId + " AND level = " + level, null);

        // did we retrieve data?
        if (result.moveToFirst())
            {
            // if completed, set true
            solved = result.getInt(0) == 1;
            }
        else
            {
            // record doesn't exist, so create it
            db2.execSQL("INSERT INTO level_metrics (pack_id,level,solves,restarts,hints,total_time,total_moves,complete) VALUES (" +
                    packId + "," + level + ",0,0,0,0,0,0)");
            }

        // close cursor
        result.close();

        // if not solved, update total
        if (!solved) db2.execSQL("UPDATE level_metrics SET " + field + "=" + field + "+" + add + " WHERE pack_id = " + packId +
                " AND level = " + level);

        // close database
        db2.close();
        }

    // return a property
    public int getProperty(String name, boolean erase)
        {
        // create database and open for reading and writing
        RushHourDatabase hdb = new RushHourDatabase(getContext(),"RushHourDB",null,1);
        SQLiteDatabase db = hdb.getWritableDatabase();

        // do select
        Cursor c = db.rawQuery("SELECT value FROM properties WHERE name = '" + name + "'",null);
        // -1 when no row exists. With erase the stored value is then set to 0, so flags such as
        // tutorial and loadwithoutasking read as 1 only once.
        int ret = -1;

        // did we get data?
        if (c.moveToFirst())
            {
            // get number
            ret = c.getInt(0);
            }

        // close cursor
        c.close();

        // are we erasing after read?
        if (erase) db.execSQL("UPDATE properties SET value=0 WHERE name='" + name + "'");

        // close database
        db.close();

        // return number
        return ret;
        }

    // level undo
    public void undo()
        {
        // this is a user-initiated move, so check we are allowed one
        if (undo.length() > 0 && userControl)
        	{
            // no user control
            userControl = false;

            // position of the last move in the undo list
        	int pos = undo.length() - 3;
        	
        	// start move
        	pickUp(undo.charAt(pos));
        	
        	// define move (direction sign times distance)
        	String direction = undo.substring(pos+1,pos+2);
        	// Entries are already the reverse of the move made, so "ar2" slides group a right by
        	// 100 pixels; l and u give negative distances. drop in STATE_UNDO subtracts the cells
        	// from moves and hands control back.
        	movingDistance = (direction.equals("l") || direction.equals("u") ? -1 : 1) * CELL_SIZE * Integer.parseInt(undo.substring(pos+2,pos+3));
        	solveMovedSoFar = 0.0f;
        	
        	// update undo list
            undo = undo.substring(0,undo.length() - 3);
        	
            // set state to undo
            state = STATE_UNDO;
        	}
        }
    
    // key started solve, so thread and shift state
    public void solve(int startState)
        {
        // check we are playing, and that we're not in the middle of a move
        if ((state == STATE_PLAYING || state == STATE_TUTORIAL_2) && movingBitmap == null)
            {

            // increment hint count if hint command
            if (startState == STATE_HINT)
                {
                // we have now used a hint on this level
                hintsUsed = true;
                
                // update hint count
                updateMetrics("hints", 1);
                }
            
            // showing the full solution?
            if (startState == STATE_SHOWING)
                {
                // increment solve count if solver has been launched
                updateMetrics("solves", 1);
                
                // save the state so that we can restore at any point
                solveOriginal = new Bundle();
                // The snapshot is taken before any solving move, so restoreToOriginal returns to
                // this board. Pay Attention fades in and stays for the 1000 timer, and pieces move
                // only once it has faded back out.
                solveOriginal = populateBundle(solveOriginal);
                workingPaint.setColor(0x00000000);
                workingPaint.fadeTo(0xff000000,250);
                workingBitmap = payAttention;
                workingTimer = 1000;
                }
            
            // tutorial solve
            if (startState == STATE_TUTORIAL_SOLVE)
                {
                // use tutorial solve
                solve = masterSolve;
                }
            
            // any pre-loaded solution?
            else if (solve.equals("") )
                {
                // no more user control
                userControl = false;

                // reset
                solveState = SOLVE_WORKING;

                // create new solve thread
                Thread thread = new Thread(new Solver());
                // The thread writes solve and solveState; update starts moving pieces once solve
                // is no longer empty. A solution left over from an earlier hint skips the thread.
                thread.start();
                }

            // set state to move to first position ASAP
            state = startState;

            // start from first move
            solvePos = 0;

            // no movement yet
            solveMovedSoFar = 0.0f;
            }
        }

    // force the next draw cycles
    public void forceDraw()
        {
        // set two draw cycles
        drawCycles = 2;
        }
    
    // show the dummy constructor background for immediate load. Also displays the Loading dialog
    protected void showDummyBackground()
        {
        // ensure we have the correct background
        setBackgroundResource(R.drawable.maingrid);

        // waiting for draw to occur
        dummyShowing = true;
        }

    // update function - any drawing or movement is done here
    @Override
    public boolean update(long timeElapsed)
        {
        // ensure we shift to another level first!
        if (!checkedForLoadLevel)
            {
            // set checked now
            checkedForLoadLevel = true;

            // check for load of previous level
	        int lev = getProperty("level", false);

	        // got one?
	        lev = Math.max(1,lev);
	        // Math.max turns a missing property (-1) or 0 into level 1, so this branch always
	        // loads.
	        if (lev > 0)
	            {
	            // we have a level!
	            level = lev;
	            // Returns at once so the new board is drawn before the tutorial check on the next
	            // cycle.
	            loadLevel();
	            
	            // return true to exit this update cycle and force a draw
	            return true;
	            }
            }
            
        // check for tutorial
        if (!checkedForTutorial)
            {
            // set checked now
            checkedForTutorial = true;
        
        	// first time - start tutorial!
        	if (checkTutorial())
        	    {
        		// launch tutorial
        		messageToActivity(RushHour.MSG_START_TUTORIAL, 0, 0);
        	    }
            }
                    
        // have we dropped the dummy and need to look at a real level?
        if (dummyShowing)
            {
            // message to activity to proceed with loading
            messageToActivity(RushHour.MSG_REMOVE_BACKGROUND, 0, 0);
            
            // loaded!
            dummyShowing = false;
            }
        
        // showing/ Now You Try feedback?
        // (or are we fading out after having been previously displayed?)
        if (workingPaint.isFading() || workingTimer > 0 )
             {
            // continue fade
            workingPaint.update(timeElapsed);
            
            // check if behaviour has just stopped
            workingTimer -= timeElapsed;
            // When the 1000 timer runs out, the message fades to transparent. Showing mode moves
            // no pieces, and Now You Try does not restore the board, until the colour is fully
            // transparent.
            if (workingTimer <= 0)
                {
                // starting fade to nothing?
                if (!workingPaint.isFading() && workingPaint.getColor() != 0x00000000)
                    workingPaint.fadeTo(0x00000000,250);
                }

            // solved hint - now you try?
            if (workingPaint.getColor() == 0x00000000 && workingBitmap != null && workingBitmap.equals(nowYouTry))
                {
                // force return back to solved state
                restoreToOriginal();
                }
            
            // always use double-buffering in and out of this state
            forceDraw();
            }

        // increment timer
        if (timerStarted)
            {
            // add time elapsed
            metricTime += timeElapsed;
            // time is the level's play time and goes into saves and records; metricTime is flushed
            // to level_metrics and zeroed.
            time += timeElapsed;
            }
                    
        // set up next move
        if (!solve.equals("") && (state == STATE_HINT || state == STATE_TUTORIAL_SOLVE ||
                (state == STATE_SHOWING && workingPaint.getColor() == 0x00000000)))
            {
            // check there's another move in the queue and user isn't direct-moving peices
            if (solvePos < solve.length() && movingBitmap == null)
                {
                // get data for next move
                pickUp(solve.charAt(solvePos));
                // Each step of solve is three characters (group, direction letter, one-digit
                // distance), which is why solvePos advances by 3.
                String direction = solve.substring(solvePos + 1, solvePos + 2);
                int cellsToMove = Integer.parseInt(solve.substring(solvePos + 2, solvePos + 3));
                
                // last move?
                if (solvePos == (solve.length() - 3))
                    {
                    // last move - drive off the board when showing, stop one short for a hint
                	if (state == STATE_SHOWING || state == STATE_TUTORIAL_SOLVE) cellsToMove += 3;
                	// On the last step, showing adds three cells so the target leaves the board. A
                	// hint stops one cell short of the solver's final move so the target rests on
                	// the exit cells.
                	if (state == STATE_HINT) cellsToMove--;
                    }
                
                // define move (direction sign times distance)
                movingDistance = (direction.equals("l") || direction.equals("u") ? -1 : 1) * CELL_SIZE * cellsToMove;
                // Reset so the showing ramp-up starts again for every step.
                solveMovedSoFar = 0.0f;
                
                // ensure we don't pick up this move again!
                solvePos += 3;
                }
            }

        // get last touch info
        float lastX = getTouchLastX();
        float lastY = getTouchLastY();
        int lastEvent = getTouchLastEvent();

        // process any user input
        if (movingBitmap == null)
            {
            // check if user has just begun to touch the screen
            if (state == STATE_PLAYING && lastY >= GRID_TOP && (lastEvent == MotionEvent.ACTION_MOVE || lastEvent == MotionEvent.ACTION_DOWN))
                {
                // work out which cell we are touching
                int thisCellX = (int) ((lastX - GRID_LEFT) / CELL_SIZE);
                // The lastY guard keeps (int) truncation from mapping points just above the grid
                // to row 0.
                int thisCellY = (int) ((lastY - GRID_TOP) / CELL_SIZE);

                // piece being touched?
                int refPiece = getCell(thisCellX, thisCellY);
                // getCell returns 0 outside the grid, so touches there pick nothing up.
                if (refPiece != 0)
                    {
                    // pick this piece up
                    pickUp(refPiece);

                    // store difference in location between our piece and the touch location
                    movingOffsetX = lastX - movingX;
                    // Keeping the finger-to-piece offset stops the piece jumping to put its corner
                    // under the finger.
                    movingOffsetY = lastY - movingY;
                    }
                }
            }

        // continue a piece movement
        else if (movingDistance != 0)
            {
            // work out how fast the piece should be moving
            // at the start of the show, we want to display at a slow speed, which can then gradually step up
            // until we have reached optimum. At the end, it should gradually slow down and move in to the target
            // peg
            float increase;
            // CELL_SIZE / 5 is the integer 10. In showing mode the first 10 pixels ramp speed from
            // 0.1 to full. Otherwise speed falls over the last 10 pixels of the slide, never below
            // 0.1 of full.
            if (state == STATE_SHOWING && solveMovedSoFar < (CELL_SIZE / 5))
                {
                // slowly approaching movement
                increase = Math.max(1, solveMovedSoFar) / (CELL_SIZE / 5);
                }
            else
                {
                // normal move - work out velocity
                increase = Math.min(1,Math.max(1, Math.abs(movingDistance)) / (CELL_SIZE / 5));
                }

            // move faster when showing, winning or solving the tutorial
            if (state == STATE_SHOWING || state == STATE_WON) increase *= 5;
            // At full factor a step of 16 gives 0.1 * 1 * 16 = 1.6 pixels, or 8 pixels while
            // showing or won.
            if (state == STATE_TUTORIAL_SOLVE) increase *= 2;

            // increment distance already moved
            solveMovedSoFar += (VELOCITY * increase * timeElapsed);
            
            // restrict velocity to available distance
            float velocity = Math.signum(movingDistance) *
                Math.min(Math.abs(movingDistance),VELOCITY * increase * timeElapsed);

            // move object by this amount
            movingX += dx[movingGroup] * velocity;
            // The step above was clamped to the remaining distance, so movingDistance reaches
            // exactly 0 and the == 0 test fires. dx and dy are 0 or 1, so only the axis of travel
            // changes.
            movingY += dy[movingGroup] * velocity;

            // reduce distance
            movingDistance -= velocity;

            // are we there?
            if (movingDistance == 0) drop();

            // force double buffer
            forceDraw();
            }
        else
            {
            // user is dragging a piece
            if (state == STATE_PLAYING && userControl)
                {
                // make sure we are drawn
                forceDraw();

                // released?
                if (lastEvent == MotionEvent.ACTION_UP)
                    {
                    // place at the release point, then slide to the nearest cell
                    movingX = Math.min(movingRect.right - movingBitmap.getWidth(),Math.max(movingRect.left,lastX - movingOffsetX));
                    // Clamps into the travel rectangle (right and bottom less the bitmap size keep
                    // the whole vehicle inside), then rounds to the nearest cell. movingDistance
                    // becomes the signed gap along the axis: movingX of 137 rounds to column 3 at
                    // 160, giving +23.
                    movingY = Math.min(movingRect.bottom - movingBitmap.getHeight(),Math.max(movingRect.top,lastY - movingOffsetY));
                    int xpos = Math.round((movingX - GRID_LEFT) / CELL_SIZE) * CELL_SIZE + GRID_LEFT;
                    int ypos = Math.round((movingY - GRID_TOP) / CELL_SIZE) * CELL_SIZE + GRID_TOP;
                    movingDistance = ((xpos - movingX) * dx[movingGroup]) + ((ypos - movingY) * dy[movingGroup]);
                    // Already on a cell edge, so drop now; the sliding branch only runs while
                    // movingDistance is nonzero.
                    if (movingDistance == 0) drop();
                    }

                // still dragging within the range of movement?
                else if ((dx[movingGroup] != 0 && lastX >= movingRect.left && lastX <= movingRect.right)
                        || (dy[movingGroup] != 0 && lastY >= movingRect.top && lastY <= movingRect.bottom))
                    {
                    // move vehicle based on direct control now
                    movingX = Math.min(movingRect.right - movingBitmap.getWidth(),Math.max(movingRect.left,lastX - movingOffsetX));
                    movingY = Math.min(movingRect.bottom - movingBitmap.getHeight(),Math.max(movingRect.top,lastY - movingOffsetY));
                    
                    // reset movement so that new limits work
                    movingOffsetX = lastX - movingX;
                    // Recomputed after clamping, so once the finger passes a limit, reversing it
                    // moves the piece at once instead of after the finger comes back.
                    movingOffsetY = lastY - movingY;
                    }
                }
            }

        // all done for this time
        return (drawCycles-- > 0);
        }

    // update paused - this is only called if loading is true
    @Override
    public boolean updatePaused(long timeElapsed)
        {
    	// no pause!
    	return false;
        }

    // process button press by user
    private void pickUp(int group)
        {
        // if not in "Complete" state, then play pickup sound
        if (state != STATE_WON)
            {
            // play sound
            playSound(soundPickup);
            }

        // start timer - piece must have been picked up to start timer
        timerStarted = true;

        // pick up group
        movingGroup = group;

        // get size
        int imageLength = Integer.parseInt(""+vehicleData.charAt(vehicleData.indexOf(movingGroup) + 3));

        // retrieve source bitmap
        movingBitmap = vehicleBitmaps.get(""+((char)movingGroup) + dx[movingGroup] + dy[movingGroup]);
        
        // get current puzzle state
        String board = levelToString();
        
        // work out grid x,y
        int xpos = board.indexOf((char)movingGroup) % GRID_SIZE_X;
        // Row-major index, so index 14 is column 2, row 2. The first occurrence is the vehicle's
        // top or left cell.
        int ypos = board.indexOf((char)movingGroup) / GRID_SIZE_X;

        // get possibles moves at this point
        int[] range = solvePossibleMoves(board,movingGroup);

        // position to right depending on side of object bitmap should be placed
        range[1] += imageLength;
        
        // set maximum range of movement
        movingRect = new RectF(GRID_LEFT + (dx[movingGroup] * range[0] + xpos) * CELL_SIZE, GRID_TOP + (dy[movingGroup] * range[0] + ypos) * CELL_SIZE, 
                GRID_LEFT + (Math.max(1, dx[movingGroup] * range[1]) + xpos) * CELL_SIZE, GRID_TOP + (Math.max(1,dy[movingGroup] * range[1]) + ypos) * CELL_SIZE);

        // remove from grid
        int ypos2 = 0;
        // This clearing must follow the position and range reads above, which need the group still
        // on the board. movingRect spans the whole travel plus the vehicle: with xpos 1, range
        // {-1, 3} and length 2, left is 10 and right is 10 + 6 * 50 = 310. Math.max(1, ...) makes
        // the cross axis one cell thick.
        while (ypos2 < GRID_SIZE_Y)
            {
            // go through x direction
            int xpos2 = 0;
            while (xpos2 < GRID_SIZE_X)
                {
                // clear grid ref to this group
                if (grid[xpos2][ypos2] == movingGroup)
                    grid[xpos2][ypos2] = 0;

                // increment cell
                ++xpos2;
                }

            // increment to next row
            ++ypos2;
            }
        
        // set current position as start
        movingStart = dx[movingGroup] * xpos + dy[movingGroup] * ypos;

        // init moving position
        movingX = GRID_LEFT + (xpos * CELL_SIZE);
        // Pixel position of the top or left cell. movingStart above is the index of that cell
        // along the axis, which drop subtracts to get the signed distance moved.
        movingY = GRID_TOP + (ypos * CELL_SIZE);
        }

    // handle drop
    private void drop()
        {
		// ensure we haven't already scored from a previous drop/multiple call
		if (levelComplete) return;

        // recognise immediately!
        if (movingBitmap != null)
            {
            // find out cell this piece is being dropped at
            int xpos = Math.round((movingX - GRID_LEFT) / CELL_SIZE);
            // Rounds to the nearest cell. A vehicle not wholly on the board, such as a target
            // driven past column 4, and a won target wherever it is, fall through to the completion
            // branches below.
            int ypos = Math.round((movingY - GRID_TOP) / CELL_SIZE);

            // get size
            int imageLength = Integer.parseInt(""+vehicleData.charAt(vehicleData.indexOf(movingGroup) + 3));

            // is this space available?
            if (state != STATE_WON && xpos >= 0 && xpos + dx[movingGroup] * (imageLength - 1) < GRID_SIZE_X
                    && ypos >= 0 && ypos + dy[movingGroup] * (imageLength - 1) < GRID_SIZE_Y)
                {
                // update ref in grid
                for (int part = 0;part < imageLength;part++)
                    grid[xpos + dx[movingGroup] * part][ypos + dy[movingGroup] * part] = movingGroup;

                // how far is the piece moving in each axis
                int m = (dx[movingGroup] * xpos + dy[movingGroup] * ypos) - movingStart;

                // if not showing the solution, then increase number of moves. If in undo mode, we should
                // decrement the total instead
                if (state == STATE_UNDO)
                	{
                	// reduce move count
                	moves -= Math.abs(m);
                	}
                else if (state != STATE_SHOWING)
                	{
	                // increase move count (capped at 999)
                    moves += Math.abs(m);
                    // Moves count cells, not slides. The displayed total stops at 999 while
                    // metricMoves keeps counting.
                    metricMoves += Math.abs(m);
	                if (moves > 999) moves = 999;
	
	                // remember the reverse of this move for the Undo function
	                if (m != 0) undo += ((char) movingGroup) + (m < 0 ? (dx[movingGroup] == 1 ? "r" : "d") : (dx[movingGroup] == 1 ? "l" : "u"))
	                        + Math.abs(m);
                	}

                // update tracking moves
                messageToActivity(RushHour.MSG_UPDATE_MOVES, moves, 0);
                
                // have we just made the move specified by the hint string?
                String thisMove = ((char) movingGroup) + (m > 0 ? (dx[movingGroup] == 1 ? "r" : "d") : (dx[movingGroup] == 1 ? "l" : "u")) + Math.abs(m);
                // Any hand move, hint move or undo ends up here. The move is compared with the
                // first three characters of solve. A match strips it so the next hint needs no new
                // search. Anything else clears the cached solution, including a drop back on the
                // start cell (distance 0) and the shortened last hint move.
                if (state != STATE_SHOWING && state != STATE_TUTORIAL_SOLVE && state != STATE_WON)
                    {
                    if (solve.startsWith(thisMove))
                        {
                        // strip this move from the solution
                        solve = solve.substring(3);
                        }
                    else
                        {
                        // we've done something different - abort solve!
                        solve = "";
                        solveState = SOLVE_NONE;
                        }

                    // no more showing/solving
                    state = STATE_PLAYING;
                    // Control returns here after a hint or undo finishes, and state goes back to
                    // STATE_PLAYING.
                    userControl = true;
                    }

                // check for winning move - game-over!
                if (win())
                	{
                	// complete!
                	state = STATE_WON;
                	
                    // pick up the target vehicle
                    pickUp(120);
                    
                    // drive it off the board
                    movingDistance = 150;
                    
                    // increment move count
                    moves++;
                    // The exit drive counts as one more move. The return below skips clearing
                    // movingBitmap, so the target stays in hand and update drives it the 150
                    // pixels (three cells) off the board.
                    metricMoves++;
                    
                    // update tracking moves
                    messageToActivity(RushHour.MSG_UPDATE_MOVES, moves, 0);

                    // done getting rid of additional details
                    return;
                	}

                // no piece being moved
                movingBitmap = null;
                }
            else if ((state == STATE_WON) || (state == STATE_HINT))
                {
                // got out!
                levelComplete = true;
                
                // skip any dropping effect
                movingBitmap = null;

                // show party
                Intent i = new Intent(getContext(), Congrats.class);
                i.putExtra("pelsadex.android.rushhour.Level", level);
                i.putExtra("pelsadex.android.rushhour.SquaresMoved", moves);
                i.putExtra("pelsadex.android.rushhour.HintsUsed", hintsUsed);
                // countMoves sums the digit of every three-character step, so it counts cells:
                // "al1xr3" gives 4.
                i.putExtra("pelsadex.android.rushhour.MinimumPossible", countMoves(masterSolve));
                i.putExtra("pelsadex.android.rushhour.Record", record);
                i.putExtra("pelsadex.android.rushhour.Sound", soundsOn);

                // new record?
                if (record == 0 || moves < record || time < recordTime)
                    {
                    // create database and open for writing
                    RushHourDatabase db = new RushHourDatabase(getContext(), "RushHourDB", null, 1);
                    // A row is written when there is no record yet, or when this run used fewer
                    // moves or less time. Moves and time are each stored as the better of old and
                    // new. perfect is 1 if this run or the old record is at or below the stored
                    // minimum.
                    SQLiteDatabase db2 = db.getWritableDatabase();

                    // drop possible existing one
                    db2.execSQL("delete from level_stats where pack_id = " + packId + " AND level = " + level + ";");

                    // insert in to database
                    db2.execSQL("insert into level_stats(pack_id,level,record_moves,record_time,hints,perfect) values (" + packId + "," +
                            level + "," + ((record == 0 || moves < record) ? moves : record) + "," + ((recordTime == 0 || time < recordTime) ? time : recordTime) + ","
                            + (hintsUsed ? "1" : "0") + ","
                            + ((moves <= countMoves(masterSolve) || (record > 0 && record <= countMoves(masterSolve))) ? "1" : "0") +  ")");

                    // close database
                    db2.close();
                    }
                	
                // final metric update
                updateMetricTotals();
                
                // update completed
                updateMetrics("complete", 1);
                
                // launch activity
                getContext().startActivity(i);
                }
            else if (state == STATE_SHOWING)
            	{
            	// set to fade
            	workingBitmap = nowYouTry;
    	        // After the last shown move drives the target off, Now You Try fades in. Once it
    	        // fades out, update restores the board saved before solving.
    	        workingPaint.fadeTo(0xff000000,250);
    	        workingTimer = 1000;
            	}
            else
            	{
            	// the tutorial solve has driven off - hide the tutorial overlay
            	messageToActivity(RushHour.MSG_HIDE_TUTORIAL, 0, 0);
            	
            	// then open the tutorial screen
            	messageToActivity(RushHour.MSG_START_TUTORIAL_ACTIVITY, 0, 0);
            	}
            }
        }
    
    // play sound
    private void playSound(int sound)
    	{
    	// no sound?
    	if (soundsOn)
    	    {
    		// get current volume
    		AudioManager mgr = (AudioManager)(getContext().getSystemService(Context.AUDIO_SERVICE));
        	int curVol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            soundPool.play(soundPickup, curVol, curVol, 1, 0, 1f);
    	    }
    	}
    	
    // send message to activity
    private void messageToActivity(int messageType, int arg1, int arg2)
    	{
    	// cast activity
        Message msg = ((RushHour)getContext()).getHandler().obtainMessage();
        msg.what = messageType;
    	msg.arg1 = arg1;
    	msg.arg2 = arg2;
        ((RushHour)getContext()).getHandler().sendMessage(msg);    	
    	}
    
    // get data for level - 1 is used by preview
    private String getLevelData(int level)
        {
        // open a stream - we await reading to lines in the level pack
        BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.puzzles)));
        // Returns line n of the puzzle file for level n, counting from 1. A level below 1 or a
        // read error gives "". If the file has fewer lines, the last line read is returned.
        String data;
        try 
            {
            // default to nothing
            data = "";

            // read until found current level
            for (int l = 0;l < level && in.ready();l++)
                data = in.readLine();

            // close reader
            in.close();
            } 
        catch (Exception e) 
            {
            // return nothing
            data = "";
            }

        // return data
        return data;
        }
	
     // loads a given, or saved level. Synchronized with drawScaled, so no frame draws a board
     // that is half rebuilt.
    public synchronized void loadLevel()
        {
		// ensure we can't move whilst loading - this section will be quite slow in larger puzzles
        // prevent user control
        userControl = false;

        // force garbage collection
        System.gc();
        	
        // if loading tutorial, save original level
        if (state == STATE_TUTORIAL_1)
        	{
        	// save the state so that we can reset at end of tutorial
            solveOriginal = new Bundle();
            // Snapshot of the level being played before the tutorial board replaces it.
            solveOriginal = populateBundle(solveOriginal);
            
        	}
        else
        	{
        	// hide the tutorial overlay
        	messageToActivity(RushHour.MSG_HIDE_TUTORIAL, 0, 0);
        	}
        
        // create grid
        grid = new int[GRID_SIZE_X][GRID_SIZE_Y];

        // reset moves
        moves = 0;
        time = 0;
        metricMoves = 0;
        metricTime = 0;
        timerStarted = false;
        
        // not drawing/moving
        movingBitmap = null;
        workingBitmap = null;
        movingDistance = 0;
        solveState = SOLVE_NONE;
        // Clearing solve makes the next hint start a fresh solver run.
        solve = "";
        undo = "";
                
        // reset level record
        record = 0;
        recordTime = 0;
        hintsUsed = false;
        
        // scored?
        levelComplete = false;

        // get level data - by default, just dump in nothing
        String data = "";

        // is this the tutorial?
        if (state == STATE_TUTORIAL_1)
        	{
        	// fixed tutorial puzzle
        	data = "0----o-----o---xxo----a-----abb------xl1au1bl3ad1od3xr3";
        	}

        // check for passed bundle (takes precedence)
        else if (levelBundle != null)
            {
            // read saved game details from passed bundle
            data = levelBundle.getString("grid");
            // A bundle takes precedence over the database. It is cleared after use, so later loads
            // read saves again.
            moves = levelBundle.getInt("moves");
            time = levelBundle.getLong("time");
            undo = levelBundle.getString("undo");
            record = levelBundle.getInt("record");
            recordTime = levelBundle.getLong("recordTime");
            hintsUsed = levelBundle.getBoolean("hintsUsed");

            // clear any remaining saved game
            levelBundle = null;
            }

        // read the level from the puzzle file
        else if (level <= RushHour.LEVELS)
            {
        	// create database and open for reading
        	RushHourDatabase db = new RushHourDatabase(getContext(), "RushHourDB", null, 1);
        	SQLiteDatabase db2 = db.getReadableDatabase();

            // get level records
            Cursor result = db2.rawQuery("SELECT record_moves, record_time FROM level_stats WHERE pack_id = " + packId + " AND level = " + level + ";", null);
        	
            // got data?
			if (result.moveToFirst())
			    {
                // retrieve record details
                record = result.getInt(0);
                recordTime = result.getLong(1);
				}

            // close cursor
            result.close();

            // read level data
            data = getLevelData(level);

            // check if we load a saved level without asking
            boolean loadWithoutAsking = getProperty("loadwithoutasking", true) == 1;

            // try to read a saved game for this level
            result = db2.rawQuery("SELECT save_string, save_moves, hints, undo_string, save_time FROM level_saves WHERE pack_id = " +
                	packId + " AND level = " + level + ";", null);
			// A save replaces only the 36 board characters; difficulty and the stored solution
			// still come from the puzzle file. The save row is deleted after reading, so it is
			// used once, and saveLevel writes a new one on leaving.
			if (result.moveToFirst())
			    {
				// these details will be needed
				data = data.substring(0,1) + result.getString(0) + data.substring(37);
				
				// store in globals
				moves = result.getInt(1);
				hintsUsed = result.getInt(2) == 1;
		    	undo = result.getString(3);
		    	time = result.getLong(4);

		    	// asking?
		    	if (!loadWithoutAsking)
		    	    {
                    // ask if they want a reset
                	messageToActivity(RushHour.MSG_START_FROM_PREVIOUS_DIALOG, 0, 0);
		    	    }
			    }
            else
                {
                // restart count increment
                updateMetrics("restarts", 1);
                }

            // close cursor
            result.close();
        	
        	// drop this save
            db2.execSQL("DELETE FROM level_saves WHERE pack_id = " + packId + " AND level = " + level);
        	
        	// close database
        	db2.close();
            }
        	
        // target array
        dx = new int[MAX_GROUP];
        // Fresh zeroed arrays, because a group with dx and dy both 0 is treated as not yet seen
        // below.
        dy = new int[MAX_GROUP];

        // difficulty level
        difficulty = Integer.parseInt(data.substring(0,1));
        // These offsets assume one difficulty digit: characters 1 to 36 are the board, 37 onward
        // the solution.
        masterSolve = data.substring(37);
        
        // get grid
        data = data.substring(1,37);

        // go through all items to paint
        for (int i = 0;i < data.length();i++)
            {
            // get next item
            char group = data.charAt(i);

            // don't display
            if (group != '-')
                {
                // do we need to define direction?
                if (dx[group] == 0 && dy[group] == 0)
                    {
                    // is next square same group?
                    dx[group] = data.charAt(i + 1) == group ? 1 : 0;
                    // The first occurrence in row-major order is the top or left cell, so a
                    // horizontal vehicle continues at i+1 and a vertical one at i+6, one row down.
                    if (dx[group] == 0) dy[group] = data.charAt(i + GRID_SIZE_X) == group ? 1 : 0;

                    // get size
                    int imageLength = Integer.parseInt(""+vehicleData.charAt(vehicleData.indexOf(group) + 3));

                    // update ref in grid
                    for (int part = 0;part < imageLength;part++)
                        grid[(i % GRID_SIZE_X) + (dx[group] * part)][(i / GRID_SIZE_X) + (dy[group] * part)] = group;
                    }
                }
            }

        // clear all groups
        allGroups = "";

        // extract existing groups from board
        for (int i = 0; i < data.length(); i++)
            {
            // get current car
            char car = data.charAt(i);

            // no car?
            if (car != '-')
                {
                // not already processed?
                if (allGroups.indexOf(car) == -1)
                    {
                    // add to list
                    allGroups += car;
                    }
                }
            }

        // message activity to update level
        messageToActivity(RushHour.MSG_UPDATE_FOR_LEVEL, state == STATE_TUTORIAL_1 ? 0 : level, 0);
        
        // update tracking moves
        messageToActivity(RushHour.MSG_UPDATE_MOVES, moves, 0);
        
        // also change the record, if any
        messageToActivity(RushHour.MSG_UPDATE_MOVES_HEADING, record, countMoves(masterSolve));
        
		// done!
        state = STATE_PLAYING;

        // user control is back
        userControl = true;

        // update any double-buffer views
        forceDraw();
        }

    // check tutorial requirements
    protected boolean checkTutorial()
    	{
    	// check for zero-entry in properties table
    	return (getProperty("tutorial", true) == 1);
    	}

    // have we just won?
    public boolean win()
        {
        // super simple
        return (grid[4][2] == 120 && grid[5][2] == 120);
        }

    // get cell
    private int getCell(int x,int y)
        {
    	// valid coords
    	if (x >= 0 && x < GRID_SIZE_X && y >= 0 && y < GRID_SIZE_Y)
    	    {
    		// return cell contents
    		return grid[x][y];
    	    }
    	else
    	    {
    		// not valid
    		return 0;
    	    }
        }
    
    // full redraw
    @Override
    public void drawFull(Canvas canvas) {}
    
    // scaled redraw
    @Override
    public synchronized void drawScaled(Canvas canvas)
        {
        // lock screen
        synchronized(getHolder())
            {
            // background needs to be done first so that font is overlaid
            if (background != null) canvas.drawBitmap(background,0,0,null);

            // group drawn store
            String groupsDrawn = "";

            // go through all items to paint
            int ypos = 0;
            // Each bitmap covers the whole vehicle, so it is drawn once, at the first cell met in
            // row-major order, which is its top or left cell.
            while (ypos < GRID_SIZE_Y)
                {
                // go through x direction
                int xpos = 0;
                while (xpos < GRID_SIZE_X)
                    {
                    // don't display
                    if (grid[xpos][ypos] != 0)
                        {
                        // get char
                        char group = (char)grid[xpos][ypos];

                        // has this piece been drawn already?
                        if (!groupsDrawn.contains("" + group))
                            {
                            // no, so make a note
                            groupsDrawn += group;

                            // draw from source
                            canvas.drawBitmap(vehicleBitmaps.get("" + group + dx[group] + dy[group]),GRID_LEFT + (xpos * CELL_SIZE),
                                GRID_TOP + (ypos * CELL_SIZE),null);
                            }
                        }

                    // increment to next grid location
                    xpos++;
                    }

                // increment row
                ypos++;
                }

            // draw move in progress (if any) this will either be a user pointer-driving it,
            // or the Show dialog
            if (movingBitmap != null)
                canvas.drawBitmap(movingBitmap,movingX,movingY,null);

            // show help?
            if (workingBitmap != null && state != STATE_HINT && (solveState == SOLVE_WORKING || workingPaint.isFading() || workingTimer > 0))
                canvas.drawBitmap(workingBitmap, GRID_LEFT + ((((GRID_SIZE_X * CELL_SIZE) - payAttention.getWidth()) / 2)), GRID_TOP +
                               ((((GRID_SIZE_Y * CELL_SIZE) - payAttention.getHeight()) / 2)),workingPaint);
            }
        }

    // get level data
    public String levelToString()
        {
        // return string
        String ret = "";

        // go through all items to paint
        int ypos = 0;
        // 36 characters, row by row, '-' for empty, index = y * 6 + x; loadLevel and every solver
        // method assume this layout.
        while (ypos < GRID_SIZE_Y)
            {
            // go through x direction
            int xpos = 0;
            while (xpos < GRID_SIZE_X)
                {
                // is this details blank?
                if (grid[xpos][ypos] == 0)
                    ret += "-";
                else
                    {
                    // get char
                    char cur = (char) grid[xpos][ypos];
                    ret += cur;
                    }

                // increment x pos
                xpos++;
                }

            // increment row
            ypos++;
            }

        // return value
        return ret;
        }

    // count moves within string
    public static int countMoves(String answer)
    	{
    	// count
    	int mvs = 0;
    	
    	// work through string
    	for (int pos = 2;pos < answer.length();pos += 3)
    		{
    		// increment moves by length
            mvs += Integer.parseInt(answer.substring(pos,pos + 1));
    		}
    	
    	// return count
    	return mvs;
    	}
    
/** Solve methods */

    // background solve thread
    private class Solver implements Runnable
        {
        // run
        @Override
        public void run()
            {
            // get level ref
            String startGrid = levelToString();
            // Breadth-first search over 36-character board strings, starting from the board as it
            // is now. Each slide of any length counts as one step, so the first solution found has
            // the fewest slides, not the fewest cells. The result goes into solve and solveState
            // for update to pick up. If the queue runs dry, the thread ends with solve empty and
            // solveState still SOLVE_WORKING.
            String pathBoard;
            int i;

            // track the boards along the stored optimal solution, with the moves remaining from each
            HashMap<String,String> optimalPath = new HashMap<String,String>();
            // Maps every board along masterSolve to the moves still needed from it, starting from
            // the puzzle file's opening board rather than the current one. Reaching any of these
            // boards lets the search stop and append the stored remainder. The board after the
            // last stored move is never added.
            for (pathBoard = getLevelData(level).substring(1,37),i = 0;i < masterSolve.length();i += 3)
                {
                // add to the optimal list - we will check whenever we get a solution
                optimalPath.put(pathBoard, masterSolve.substring(i));

                // make move for the next odes
                char group = masterSolve.charAt(i);
                // l and u give -1, r and d give +1 on their axis; the distance is a single digit.
                int moveX = masterSolve.charAt(i + 1) == 'l' ? -1 : masterSolve.charAt(i + 1) == 'r' ? 1 : 0;
                int moveY = masterSolve.charAt(i + 1) == 'u' ? -1 : masterSolve.charAt(i + 1) == 'd' ? 1 : 0;
                int distance = Integer.parseInt("" + masterSolve.charAt(i + 2));
                pathBoard = solveMoveVehicle(pathBoard,group,moveX * distance,moveY * distance);
                }

            // keep booard positions we have already checked
            HashMap<String,String> positions = new HashMap<String,String>();

            // boards one move deeper, built while working through the current depth
            ArrayList<String> curLevel = new ArrayList<String>();

            // boards at the current depth
            ArrayList<String> prevLevel = new ArrayList<String>();

            // give the level an answer, which is initally empty
            prevLevel.add(startGrid + "/");

            // start in this position
            positions.put(startGrid, null);

            // breadth-first search, one move depth at a time
            while (prevLevel.size() > 0)
                {
                // work through all possible moves incrementing from this position
                for (int x = 0;x < prevLevel.size();x++)
                    {
                    // starting position, with answer associated
                    String board = prevLevel.get(x);

                    // get answer and solved info from entry
                    String ans = board.substring(board.indexOf("/"));
                    // Queue entries are "board/answer". ans keeps its leading '/', which
                    // substring(1) drops when a solution is written, so no group character may be
                    // '/'.
                    board = board.substring(0,board.indexOf("/"));

                    // solved?
                    int solved = solveCheckFinished(board);
                    // A nonzero result is the number of free cells right of the target in row 2
                    // when nothing blocks it from reaching column 4. The appended move is one cell
                    // longer than that gap. A hint shortens the last move by one, so it lands
                    // exactly on columns 4 and 5: a target at column 1 with three free cells gives
                    // "xr4" and the hint drives 3. A target already at column 4 also returns 0.
                    if (solved != 0)
                        {
                        // add final move
                        solve = ans.substring(1) + "xr" + (solved + 1);

                        // we have a solution
                        solveState = SOLVE_COMPLETE;
                        return;
                        }

                    // have we hit upon an optimal path?
                    if (optimalPath.containsKey(board))
                        {
                        // rewrite the solved string with the included optimal path
                        solve = ans.substring(1) + optimalPath.get(board);

                        // done
                        solveState = SOLVE_COMPLETE;
                        return;
                        }

                    // go throguh all pieces on the baoard - start with a blank list
                    for (i = 0;i < allGroups.length();i++)
                        {
                        // get current group
                        char group = allGroups.charAt(i);

                        // get range of movement
                        int[] range = solvePossibleMoves(board,group);

                        // work out individual moves
                        for (int steps = 1;steps <= Math.max(-range[0],range[1]);steps++)
                            {
                            // Tries each length in both directions, keeping only those inside the
                            // free range; range = {-1, 3} yields -1, 1, 2 and 3.
                            for (int mult = -1;mult < 2;mult += 2)
                                {
                                // indicate if we can move this
                                if ((mult * steps >= range[0]) && (mult * steps <= range[1]))
                                    {
                                    // only do this if position has not been found previously
                                    String nextBoard = solveMoveVehicle(board,group,steps * mult * dx[group],steps * mult * dy[group]);
                                    // positions holds every board ever queued, so each board is
                                    // expanded at most once and the first, shortest path to it is
                                    // the one kept.
                                    if (!positions.containsKey(nextBoard))
                                        {
                                        // remember this board
                                        positions.put(nextBoard,board);

                                        // add this state - it's a new move
                                        curLevel.add(
                                            nextBoard + ans + group + (dx[group] != 0 ? (mult < 0 ? "l" : "r") : (mult < 0 ? "u" : "d")) +
                                                steps);
                                        }
                                    }
                                }
                            }
                        }
                    }

                // so next pass starts with these new states
                prevLevel = (ArrayList<String>)curLevel.clone();
                // The copy is needed because curLevel is cleared and refilled for the next depth.
                curLevel.clear();
                }
            }
        }        

    // check if done - generate solution so that we can use it from the current position. By definition
    // we will ONLY be moving the target piece, with just one move to complete. If solve complete, returns
    // number of moves
    public int solveCheckFinished(String solveGrid)
        {
        // get location of group 120
        int x = 0;

        // go throguh positions until we match the target!
        while (solveCellContents(solveGrid,x,2) != 120)
            x++;

        // check each possible move of this group to see if it hits side of board
        return (solvePossibleMoves(solveGrid,120)[1] + x) == 4 ? solvePossibleMoves(solveGrid,120)[1] : 0;
        }

    // get the ranges of movement for this piece
    private int[] solvePossibleMoves(String solveString,int group)
        {
        // range
        int[] ret =
            { 0, 0 };

        // get exact location of piece
        int start = solveString.indexOf(group);

        // extract grid position from this
        int x = start % GRID_SIZE_X;
        // Returns {backward, forward} free cells along the group's axis: ret[0] is zero or
        // negative, ret[1] zero or positive. The scan starts at the group's first cell, passes
        // over its own cells without counting them, and stops at another group or at the -1 that
        // solveCellContents gives off the board. A horizontal two-cell vehicle in columns 1 and 2
        // of an otherwise empty row gives {-1, 3}. dx and dy for the group must already be set by
        // loadLevel.
        int y = start / GRID_SIZE_X;

        // go through possible movement values
        for (int dir = -1; dir <= 1; dir += 2)
            {
            // get contents of next grid reference
            int contents;

            // count number of movers we can step
            int offset = 0;

            // check continuous series of space
            contents = solveCellContents(solveString,x + (dx[group] * dir * offset),y + (dy[group] * dir * offset));
            while (contents == 0 || contents == group)
                {
                // incrment position
                if (contents == 0) ret[dir == -1 ? 0 : 1] += dir;

                // increment offsets
                offset++;

                // get new position
                contents = solveCellContents(solveString,x + (dx[group] * dir * offset),y + (dy[group] * dir * offset));
                }
            }

        // return range
        return ret;
        }

    // get solver based moves
    private String solveMoveVehicle(String solveString,int group,int distanceX,int distanceY)
        {
        // positions of the (up to three) squares of this block
        int[] pos = new int[3];
        // Assumes a vehicle of at most three cells; any further cells would be blanked but not
        // rewritten. For a two-cell vehicle the third indexOf gives -1, which ends the write loop
        // below.
        int lastPos = 0;

        // grab the three squares - this assumes a violation hasn't occurred, as we are always just
        // moving a block to a new empty space
        for (int p = 0; p < 3; p++)
            {
            // find next block
            pos[p] = solveString.indexOf(group,lastPos);
            lastPos = pos[p] + 1;
            }

        // put in to char array
        char[] chars = solveString.replace((char) group, '-').toCharArray();

        // get new move direction
        int move = distanceX + distanceY * GRID_SIZE_X;

        // update target positions
        for (int p = 0;p < 3 && pos[p] != -1;p++)
            {
            // The offset is dx + 6 * dy in the row-major string, so one row down is +6. The caller
            // keeps the distance within the free range, so a sideways move never wraps into the
            // next row.
            chars[pos[p] + move] = (char) group;
            }

        // return updated string
        return new String(chars);
        }

    // utility - content of cell x,y
    private int solveCellContents(String grid,int x,int y)
        {
        // move out of area?
        if (x < 0 || x >= GRID_SIZE_X || y < 0 || y >= GRID_SIZE_Y)
            // lie...seperate area
            return -1;
        else
            // return valid contents
            return grid.charAt((y * GRID_SIZE_X) + x) == '-' ? 0 : grid.charAt((y * GRID_SIZE_X) + x);
        }
    }
