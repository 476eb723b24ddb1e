/*
 * Local SQLite store with three tables: service definitions with amount limits and required-field
 * flags, rates keyed by service, type and prefix, and saved numbers. Insert and clear methods open
 * the writable database and close it when they finish. Query methods return an open Cursor that
 * the caller is responsible for closing. The rate lookups also match rows whose TYPE is -1,
 * whatever type is asked for.
 */
package plus.sbs.MK;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RechargeDatabase extends SQLiteOpenHelper {

    public RechargeDatabase(Context context) {
        // The database file is easy_recharge at schema version 1; raising the version makes
        // onUpgrade run on existing installs.
        super(context, "easy_recharge", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The flag and amount columns are INTEGER while callers pass strings; SQLite's column
        // affinity stores numeric text in them as integers.
        db.execSQL("create table services (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TITLE TEXT," +
                "TYPE INTEGER," +
                "STATUS INTEGER," +
                "MIN_AMOUNT INTEGER," +
                "MAX_AMOUNT INTEGER," +
                "REQUIRED_PIN INTEGER," +
                "REQUIRED_NID INTEGER," +
                "REQUIRED_NIDNAME INTEGER," +
                "CID INTEGER)");
        db.execSQL("create table rates(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "SERVICE_ID INTEGER," +
                "TYPE INTEGER," +
                "PREFIX TEXT," +
                "RATE REAL," +
                "COMMISSION REAL," +
                "CHARGE REAL," +
                "STATUS INTEGER," +
                "NAME TEXT)");
        // NUMBER has no unique constraint, so the same number can be stored more than once.
        db.execSQL("create table numbers(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NUMBER TEXT)");
    }

    /**
     * Drops and recreates all three tables, discarding every stored row; the old and new version
     * numbers are not consulted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        db.execSQL("DROP TABLE IF EXISTS services");
        db.execSQL("DROP TABLE IF EXISTS rates");
        db.execSQL("DROP TABLE IF EXISTS numbers");
        onCreate(db);
    }

    public boolean insertService(String title, String type, String status, String minAmount,
                                 String maxAmount, String requiredPin, String requiredNid,
                                 String requiredNidName, String cid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("TITLE", title);
        contentValues.put("TYPE", type);
        contentValues.put("STATUS", status);
        contentValues.put("MIN_AMOUNT", minAmount);
        contentValues.put("MAX_AMOUNT", maxAmount);
        contentValues.put("REQUIRED_PIN", requiredPin);
        contentValues.put("REQUIRED_NID", requiredNid);
        contentValues.put("REQUIRED_NIDNAME", requiredNidName);
        contentValues.put("CID", cid);

        // insert returns -1 when the row could not be written, which becomes false below.
        long result = db.insert("services", null, contentValues);

        db.close();
        return result != -1;
    }

    /**
     * The database is left open here so the returned cursor stays readable.
     */
    public Cursor queryServices() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT TITLE, TYPE, STATUS, CID FROM services", null);
    }

    /**
     * Every service with this type is returned; a caller reading only the first row gets one of
     * them.
     */
    public Cursor queryServiceLimits(String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT MIN_AMOUNT, MAX_AMOUNT, REQUIRED_PIN, REQUIRED_NID, REQUIRED_NIDNAME " +
                "FROM services WHERE TYPE=?", new String[]{String.valueOf(type)});
    }

    public Cursor queryServiceTitles(String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT TITLE FROM services WHERE TYPE=?", new String[]{String.valueOf(type)});
    }

    /**
     * Deletes all rows but keeps the table; AUTOINCREMENT ids continue from the previous maximum
     * rather than restarting.
     */
    public void clearServices() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM services");
        db.close();
    }

    public boolean insertRate(String serviceId, String type, String prefix, String rate,
                              String commission, String charge, String status, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("SERVICE_ID", serviceId);
        contentValues.put("TYPE", type);
        contentValues.put("PREFIX", prefix);
        contentValues.put("RATE", rate);
        contentValues.put("COMMISSION", commission);
        contentValues.put("CHARGE", charge);
        contentValues.put("STATUS", status);
        contentValues.put("NAME", name);

        long result = db.insert("rates", null, contentValues);

        db.close();
        return result != -1;
    }

    public Cursor queryRates() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT SERVICE_ID, TYPE, PREFIX, RATE, COMMISSION, CHARGE, " +
                "STATUS, NAME FROM rates", null);
    }

    /**
     * TYPE -1 acts as a wildcard: for type 2, rows with TYPE 2 or TYPE -1 and the exact SERVICE_ID
     * and PREFIX all match, so more than one row can come back.
     */
    public Cursor queryRateByPrefix(String serviceId, String type, String prefix) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT RATE, COMMISSION, CHARGE, STATUS FROM rates WHERE " +
                "SERVICE_ID=? AND (TYPE=? OR TYPE='-1') " +
                "AND PREFIX=?",
                new String[]{String.valueOf(serviceId), String.valueOf(type), String.valueOf(prefix)});
    }

    public Cursor queryPrefixes(String serviceId, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT PREFIX FROM rates WHERE " +
                "SERVICE_ID=? AND (TYPE=? OR TYPE='-1')",
                new String[]{String.valueOf(serviceId), String.valueOf(type)});
    }

    /**
     * Same filter as queryRateByPrefix but accepts either of two prefixes. LIMIT 1 returns a
     * single row, and since there is no ORDER BY, SQLite decides which one when several match.
     */
    public Cursor queryRateByPrefixes(String serviceId, String type, String prefix1, String prefix2) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT RATE, COMMISSION, CHARGE, STATUS FROM rates WHERE " +
                "SERVICE_ID=? AND (TYPE=? OR TYPE='-1') " +
                "AND (PREFIX=? OR PREFIX=?) LIMIT 1",
                new String[]{String.valueOf(serviceId), String.valueOf(type),
                        String.valueOf(prefix1), String.valueOf(prefix2)});
    }

    public void clearRates() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM rates");
        db.close();
    }

    public boolean insertNumber(String number) {
        // insert number to the database
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("NUMBER", number);

        long result = db.insert("numbers", null, contentValues);

        db.close();
        return result != -1;
    }

    public Cursor queryNumbers() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT NUMBER FROM numbers", null);
    }

    /**
     * Removes every row that holds this number, duplicates included.
     */
    public void deleteNumber(String number) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM numbers WHERE NUMBER=?", new Object[]{String.valueOf(number)});
        db.close();
    }

    public void clearNumbers() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM numbers");
        db.close();
    }
}
