package com.melsalor.verogram;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The reports written on this device, uploaded (sent = 1) or kept for later (sent = 0).
 */
final class DBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "reports";

    DBHelper(Context context) {
        super(context, "reports.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, description TEXT,"
                + " date TEXT, sent INTEGER, json TEXT, latitude TEXT, longitude TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    void addReport(String path, String description, String date, int sent, String json, String latitude, String longitude) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("description", description);
        values.put("date", date);
        values.put("sent", sent);
        values.put("json", json);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        getWritableDatabase().insert(TABLE, null, values);
    }

    Cursor getData(int id) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE id = ?", new String[]{String.valueOf(id)});
    }

    void updateReportStatus(int id, int sent) {
        ContentValues values = new ContentValues();
        values.put("sent", sent);
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    void deleteReport(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    ArrayList<ReportParser> getAllReports() {
        ArrayList<ReportParser> reports = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE + " ORDER BY id", null)) {
            while (c.moveToNext()) {
                ReportParser report = new ReportParser(c.getString(c.getColumnIndexOrThrow("path")),
                        c.getString(c.getColumnIndexOrThrow("description")),
                        c.getString(c.getColumnIndexOrThrow("date")),
                        c.getString(c.getColumnIndexOrThrow("longitude")),
                        c.getString(c.getColumnIndexOrThrow("latitude")),
                        c.getInt(c.getColumnIndexOrThrow("sent")));
                report.setID(c.getInt(c.getColumnIndexOrThrow("id")));
                reports.add(report);
            }
        }
        return reports;
    }
}
