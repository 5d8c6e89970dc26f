package pelsadex.android.rushhourfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import host.DisplaySurface;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** RushHour as the app joins it: the view's own game thread draws on the display stand-in. */
class Game {
	final ActivityController<RushHour> controller;
	RushHour activity;
	RushHourView view;
	private DisplaySurface surface;

	Game(Intent intent) {
		controller = Robolectric.buildActivity(RushHour.class, intent).setup();
		attach();
	}

	Game() {
		this(null);
	}

	/** Hands the activity's view a surface, as Android does, and waits for its level to load. */
	void attach() {
		activity = controller.get();
		view = activity.findViewById(R.id.view);
		idle();
		surface = new DisplaySurface(view);
		view.surfaceCreated(surface);
		waitForLevel();
	}

	private void waitForLevel() {
		waitFor(() -> view.getState() == RushHourView.STATE_PLAYING && view.isUserInControl());
	}

	/** The first number that sql selects from the app's database, or -1 when it selects no row. */
	static int number(String sql) {
		SQLiteDatabase db = new RushHourDatabase(RuntimeEnvironment.getApplication(), "RushHourDB", null, 1).getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		int value = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		db.close();
		return value;
	}

	static void setProperty(String name, int value) {
		SQLiteDatabase db = new RushHourDatabase(RuntimeEnvironment.getApplication(), "RushHourDB", null, 1).getWritableDatabase();
		db.execSQL("UPDATE properties SET value=? WHERE name=?", new Object[] {value, name});
		db.close();
	}

	void stop() {
		view.surfaceDestroyed(surface);
		idle();
		pause(50);
	}

	/** Leaves the game and comes back to it, as when another screen was on top. */
	void leaveAndReturn() {
		controller.pause();
		resume();
	}

	/** Comes back to the game and waits for it to load its level again. */
	void resume() {
		controller.resume();
		waitForLevel();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			idle();
			if (System.currentTimeMillis() > end) fail("timed out");
			pause(5);
		}
		idle();
	}

	void frames(int count) {
		int target = surface.frames() + count;
		waitFor(() -> surface.frames() >= target);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Waits for the game to start another screen, and returns its intent. */
	Intent nextStarted() {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	String squares() {
		return text(R.id.main_moves_100) + text(R.id.main_moves_10) + text(R.id.main_moves_1);
	}

	/** The colour that the last frame shows at x, y on the game view. */
	int pixel(int x, int y) {
		return surface.bitmap().getPixel(x, y);
	}

	String board() {
		return view.levelToString();
	}

	private void touch(int action, float column, float row) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 35 + column * 50, 35 + row * 50, 0));
	}

	/** Touches the square at column, row, moves the finger to toColumn, toRow and lifts it. */
	void drag(int column, int row, float toColumn, float toRow) {
		touch(MotionEvent.ACTION_DOWN, column, row);
		waitFor(view::isMoving);
		touch(MotionEvent.ACTION_MOVE, toColumn, toRow);
		frames(3);
		touch(MotionEvent.ACTION_UP, toColumn, toRow);
		waitFor(() -> !view.isMoving());
	}

	/** Touches the square at column, row and lifts the finger there. */
	void tap(int column, int row) {
		touch(MotionEvent.ACTION_DOWN, column, row);
		frames(3);
		touch(MotionEvent.ACTION_UP, column, row);
		frames(2);
	}

	/** Clicks Undo and waits for the move to be taken back. */
	void undo() {
		click(R.id.main_undo);
		waitFor(() -> view.getState() == RushHourView.STATE_PLAYING && !view.isMoving());
	}

	/** Clicks Hint and waits for its move to be played. */
	void hint() {
		click(R.id.main_hint);
		waitFor(() -> view.getState() != RushHourView.STATE_HINT && !view.isMoving());
	}
}
