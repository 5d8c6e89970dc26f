/*
 * Opens the game's SQLite database, creating the schema on first open: a packs list, per-level
 * stats, saves and metrics keyed by pack and level, and a name/value properties table. Creation
 * seeds pack 1 and the default properties, and every caller shown opens it as "RushHourDB" version
 * 1. onUpgrade changes nothing.
 */
package pelsadex.android.rushhourfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RushHourDatabase extends SQLiteOpenHelper {
	public RushHourDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE packs (pack_id INTEGER PRIMARY KEY, pack_name TEXT)");
		db.execSQL("INSERT INTO packs (pack_id, pack_name) VALUES (1,'Classic')");
		db.execSQL("CREATE TABLE level_stats (pack_id INTEGER, level INTEGER, record_moves INTEGER, record_time LONG, perfect INTEGER, hints INTEGER, PRIMARY KEY (pack_id,level))");
		db.execSQL("CREATE TABLE level_saves (pack_id INTEGER, level INTEGER, save_string TEXT, save_moves INTEGER, save_time LONG, hints INTEGER, undo_string TEXT, PRIMARY KEY (pack_id,level))");
		db.execSQL("CREATE TABLE level_metrics (pack_id INTEGER, level INTEGER, solves, INTEGER, restarts INTEGER, hints INTEGER, total_time LONG, total_moves INTEGER, complete INTEGER, PRIMARY KEY (pack_id,level))");
		db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value INTEGER)");
		// Default settings: pack 1, level 1, sound on, tutorial flag 0 and loadwithoutasking 1.
		db.execSQL("INSERT INTO properties (name, value) VALUES ('pack',1)");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('level',1)");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('sound',1)");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('tutorial',0)");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('loadwithoutasking',1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No upgrade steps
	}
}
