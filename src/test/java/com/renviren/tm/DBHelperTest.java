/*
 * Checks DBHelper's upgrade path: a version-3 myTM.db with a narrower Chat table and one row,
 * opened through the helper, must come out at version 4 with an empty Chat table in the six
 * current columns.
 */
package com.renviren.tm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void upgradeDropsAndRecreatesChatTable() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("myTM.db"), null);
		old.execSQL("CREATE TABLE Chat (IDX INTEGER PRIMARY KEY AUTOINCREMENT, RoomIDX INTEGER, Data TEXT);");
		old.execSQL("INSERT INTO Chat VALUES(null, 7, 'old');");
		// A stored version below the helper's makes getWritableDatabase run the upgrade.
		old.setVersion(3);
		old.close();

		SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
		assertEquals(4, db.getVersion());
		Cursor c = db.rawQuery("SELECT * FROM Chat", null);
		assertEquals("IDX,RoomIDX,UserName,Data,SendTime,IsRead", String.join(",", c.getColumnNames()));
		assertEquals(0, c.getCount());
	}
}
