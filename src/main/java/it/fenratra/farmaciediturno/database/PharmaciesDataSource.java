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
     * Order must match the indices read in cursorToPharmacy: id at 0, city 1, name 2, position 3,
     * phone 4, hour0 to hour6 at 5 to 11. Reordering shifts every field.
     */
    private String[] allColumns = {
            "id",
            "city",
            "name",
            "position",
            "phone",
            "hour0",
            "hour1",
            "hour2",
            "hour3",
            "hour4",
            "hour5",
            "hour6"
    };

    public PharmaciesDataSource(Context context) {
        dbHelper = new PharmaciesSQLiteHelper(context);
    }

    /**
     * Must run before any save, delete or query, since db is only assigned here.
     */
    public void open()throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    /**
     * Reads the row back by its new id, so the returned object holds what was stored. getHours()
     * needs at least seven entries, mapped in order to hour0..hour6.
     */
    public Pharmacy savePharmacy(Pharmacy pharmacy){
        ContentValues values = new ContentValues();
        values.put("city",pharmacy.getCity());
        values.put("name",pharmacy.getName());
        values.put("position", pharmacy.getPosition());
        values.put("phone",pharmacy.getPhone());
        values.put("hour0",pharmacy.getHours()[0]);
        values.put("hour1",pharmacy.getHours()[1]);
        values.put("hour2",pharmacy.getHours()[2]);
        values.put("hour3",pharmacy.getHours()[3]);
        values.put("hour4",pharmacy.getHours()[4]);
        values.put("hour5",pharmacy.getHours()[5]);
        values.put("hour6",pharmacy.getHours()[6]);

        long inserId = db.insert("pharmacies",null, values);
        Cursor cursor = db.query("pharmacies", allColumns, "id= " + inserId, null, null, null, null);
        cursor.moveToFirst();
        Pharmacy newPharmacy = cursorToPharmacy(cursor);
        cursor.close();
        return newPharmacy;
    }

    public boolean deleteAllRecord(){
        Log.i(PharmaciesDataSource.class.getName(), "all pharmacies deleted");
        db.delete(PharmaciesSQLiteHelper.TABLE_PHARMACIES, null, null);
        return true;
    }

    public List<Pharmacy> getAllPharmacies(){
        List<Pharmacy> pharmacies = new ArrayList<>();
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        Cursor cursor = db.query("pharmacies", allColumns,null,null,null,null,null);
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
     * Reads by column index, not name. Index 0 (id) is never copied into the Pharmacy.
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
