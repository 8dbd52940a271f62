/*
 * Defines the pharmacies table's name, columns and create statement, and gives Android's
 * SQLiteOpenHelper the file name and schema version so the database is created or rebuilt when
 * opened. The column constants are shared with PharmaciesDataSource for its inserts and queries.
 */
package it.fenratra.farmaciediturno.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PharmaciesSQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_PHARMACIES = "pharmacies";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_HOUR_0 = "hour0";
    public static final String COLUMN_HOUR_1 = "hour1";
    public static final String COLUMN_HOUR_2 = "hour2";
    public static final String COLUMN_HOUR_3 = "hour3";
    public static final String COLUMN_HOUR_4 = "hour4";
    public static final String COLUMN_HOUR_5 = "hour5";
    public static final String COLUMN_HOUR_6 = "hour6";



    public static final String DATABASE_NAME = "pharmacies.db";
    /**
     * Raising this makes the next open call onUpgrade, which discards all stored rows.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * SQLite generates id on insert; name is the only required column, so an insert without a name
     * fails, while city, position, phone and the seven hour columns may be null.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PHARMACIES + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CITY + " text, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_POSITION + " text, "
            + COLUMN_PHONE + " text, "
            + COLUMN_HOUR_0 + " text, "
            + COLUMN_HOUR_1 + " text, "
            + COLUMN_HOUR_2 + " text, "
            + COLUMN_HOUR_3 + " text, "
            + COLUMN_HOUR_4 + " text, "
            + COLUMN_HOUR_5 + " text, "
            + COLUMN_HOUR_6 + " text"
            + ");";

    public PharmaciesSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(PharmaciesSQLiteHelper.class.getName(), "Upgrade db from " + oldVersion + " to " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMACIES);
        onCreate(db);
    }
}
