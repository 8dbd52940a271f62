/*
 * Reads and writes pharmacy rows in the SQLite table defined by PharmaciesSQLiteHelper, converting
 * between Pharmacy objects and table rows. The constructor only creates the helper, and open()
 * must run before savePharmacy, deleteAllRecord or getAllPharmacies, because they all use the db
 * field that open() sets. Writes go through ContentValues keyed by column name, while reads map
 * cursor columns by position in cursorToPharmacy, so both sides depend on allColumns keeping its
 * order.
 */
package it.fenratra.farmaciediturno.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.fenratra.farmaciediturno.Pharmacy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PharmaciesDataSource {

    private SQLiteDatabase db;
    private PharmaciesSQLiteHelper dbHelper;
    /**
     * Projection used by every query here; its order fixes the indexes read in cursorToPharmacy,
     * with the id at 0 and the seven hour columns at 5 through 11.
     */
    private String[] allColumns = {
            PharmaciesSQLiteHelper.COLUMN_ID,
            PharmaciesSQLiteHelper.COLUMN_CITY,
            PharmaciesSQLiteHelper.COLUMN_NAME,
            PharmaciesSQLiteHelper.COLUMN_POSITION,
            PharmaciesSQLiteHelper.COLUMN_PHONE,
            PharmaciesSQLiteHelper.COLUMN_HOUR_0,
            PharmaciesSQLiteHelper.COLUMN_HOUR_1,
            PharmaciesSQLiteHelper.COLUMN_HOUR_2,
            PharmaciesSQLiteHelper.COLUMN_HOUR_3,
            PharmaciesSQLiteHelper.COLUMN_HOUR_4,
            PharmaciesSQLiteHelper.COLUMN_HOUR_5,
            PharmaciesSQLiteHelper.COLUMN_HOUR_6
    };

    public PharmaciesDataSource(Context context) {
        dbHelper = new PharmaciesSQLiteHelper(context);
    }

    /**
     * Opens the database, creating it on first use; the helper runs onCreate for a new file or
     * onUpgrade when the stored version is lower.
     */
    public void open()throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    /**
     * Inserts the pharmacy and reads the new row back by its generated id, so the returned object
     * holds what was stored. getHours() must hold at least seven entries, one per hour column, or
     * the indexing below throws.
     */
    public Pharmacy savePharmacy(Pharmacy pharmacy){
        ContentValues values = new ContentValues();
        values.put(PharmaciesSQLiteHelper.COLUMN_CITY,pharmacy.getCity());
        values.put(PharmaciesSQLiteHelper.COLUMN_NAME,pharmacy.getName());
        values.put(PharmaciesSQLiteHelper.COLUMN_POSITION, pharmacy.getPosition());
        values.put(PharmaciesSQLiteHelper.COLUMN_PHONE,pharmacy.getPhone());
        values.put(PharmaciesSQLiteHelper.COLUMN_HOUR_0,pharmacy.getHours()[0]);
        values.put(PharmaciesSQLiteHelper.COLUMN_HOUR_1,pharmacy.getHours()[1]);
        values.put(PharmaciesSQLiteHelper.COLUMN_HOUR_2,pharmacy.getHours()[2]);
        values.put(PharmaciesSQLiteHelper.COLUMN_HOUR_3,pharmacy.getHours()[3]);
        values.put(PharmaciesSQLiteHelper.COLUMN_HOUR_4,pharmacy.getHours()[4]);
        values.put(PharmaciesSQLiteHelper.COLUMN_HOUR_5,pharmacy.getHours()[5]);
        values.put(PharmaciesSQLiteHelper.COLUMN_HOUR_6,pharmacy.getHours()[6]);

        long inserId = db.insert(PharmaciesSQLiteHelper.TABLE_PHARMACIES,null, values);
        Cursor cursor = db.query(PharmaciesSQLiteHelper.TABLE_PHARMACIES, allColumns, PharmaciesSQLiteHelper.COLUMN_ID + "= " + inserId, null, null, null, null);
        cursor.moveToFirst();
        Pharmacy newPharmacy = cursorToPharmacy(cursor);
        cursor.close();
        return newPharmacy;
    }

    /**
     * A null where clause makes delete remove every row; the result is true whatever delete
     * returns.
     */
    public boolean deleteAllRecord(){
        Log.i(PharmaciesDataSource.class.getName(), "all pharmacies deleted");
        db.delete(PharmaciesSQLiteHelper.TABLE_PHARMACIES, null, null);
        return true;
    }

    public List<Pharmacy> getAllPharmacies(){
        List<Pharmacy> pharmacies = new ArrayList<>();
        Cursor cursor = db.query(PharmaciesSQLiteHelper.TABLE_PHARMACIES, allColumns,null,null,null,null,null);
        // On an empty table moveToFirst finds no row and isAfterLast is already true, so an empty
        // list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Pharmacy pharmacy = cursorToPharmacy(cursor);
            pharmacies.add(pharmacy);
            cursor.moveToNext();
        }

        cursor.close();
        return pharmacies;
    }

    /**
     * Reads the cursor's current row by column index; the id at index 0 is not copied into the
     * Pharmacy.
     */
    private Pharmacy cursorToPharmacy(Cursor cursor) {
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.setCity(cursor.getString(1));
        pharmacy.setName(cursor.getString(2));
        pharmacy.setPosition(cursor.getString(3));
        pharmacy.setPhone(cursor.getString(4));

        String[] hours = new String[]{
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11)
        };

        pharmacy.setHours(hours);
        return pharmacy;
    }
}
