/*
 * Creates, seeds and versions the app's SQLite database. On first open, onCreate runs every create
 * statement from FCTpvDbContract, then inserts one counter row per counter id and one settings row
 * per setting. Any version change, up or down, drops every table and rebuilds from scratch, so
 * stored data is not carried over. The version is read from FCTpvDbContract once, and
 * SQLiteOpenHelper compares it with the version stored in the file to choose among these
 * callbacks.
 */
package net.selvevio.android.pos.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class FCTpvDbHelper extends SQLiteOpenHelper {

    private Context context;
	
	private static final String DATABASE_NAME = "tpvfullcarga.db";

	private static final int DATABASE_VERSION = FCTpvDbContract
			.getDatabaseVersion();

	public FCTpvDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
	}

	/**
	 * Runs the drop statements in array order; an exception from execSQL stops the loop and
	 * propagates out of onUpgrade before anything is recreated.
	 */
	private void dropTables(SQLiteDatabase db) {
		for (String table : FCTpvDbContract.SQL_DELETE_TABLE_ARRAY) {
			db.execSQL(table);
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Tables are created before seeding because the inserts below write into them. Counters
		// start at zero, TURNO at the shift its setting starts with (1); settings take the second
		// array element.
		for (String table : FCTpvDbContract.SQL_CREATE_TABLE_ARRAY) {
			db.execSQL(table);
		}
		// inserta registros iniciales de contadores
		for (String[] contador : FCTpvDbContract.ContadoresEntry.ID_CONTADORES_ARRAY) {
			insertContador(db, contador[0], FCTpvDbContract.ContadoresEntry.ID_CONTADOR_TURNO.equals(contador[0]) ? 1 : 0);
		}
        // inserta registros iniciales de settings
        for (String[] setting : FCTpvDbContract.SettingsEntry.ID_SETTINGS_ARRAY) {
            insertSetting(db, setting[0], setting[1]);
        }
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		dropTables(db);
		onCreate(db);
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Without this override SQLiteOpenHelper's default onDowngrade throws, so a lower version
		// would fail to open; here it gets the same drop-and-rebuild.
		onUpgrade(db, oldVersion, newVersion);
	}

	private long insertContador(SQLiteDatabase db, String idContador,
			int valorInicial) {
		ContentValues valores = new ContentValues();
		valores.put("idcontador", idContador);
		valores.put("contador", valorInicial);
		// SQLiteDatabase.insert returns the new row id, or -1 on error; onCreate ignores the
		// result.
		return db.insert("contadores", null, valores);
	}

    protected long insertSetting(SQLiteDatabase db, String idSetting,
                                String valorInicial) {
        ContentValues valores = new ContentValues();
        valores.put("clave", idSetting);
        valores.put("valor", valorInicial);
        // CONFLICT_IGNORE skips a row that breaks a table constraint instead of failing, keeping
        // the existing row and returning -1.
        return db.insertWithOnConflict("settings", null, valores, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
