/*
 * Opens the local myTM.db database, holding one Chat table whose autoincrement IDX gives insertion
 * order for chat history reads and trimming.
 */
package com.renviren.tm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "myTM.db";
    private static final int DATABASE_VERSION = 4;

    public DBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Chat (IDX INTEGER PRIMARY KEY AUTOINCREMENT, RoomIDX INTEGER,UserName TEXT,Data TEXT,SendTime TEXT,IsRead TEXT);");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On any version change the table is dropped and recreated empty, so stored history is
        // lost.
        db.execSQL("DROP TABLE Chat");
        onCreate(db);
    }
}
