/*
 * Shares one SQLite connection to oldmanphone.db through a static field. open() reuses that
 * connection while it is open. query() creates its table before it runs the select. close() clears
 * the field, so the next open() reconnects.
 */
package app.calc.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 程序数据库（黑名单、桌面程序、声音等表），一个 SQLite 文件
 */
public class BlacklistDb {
	public static SQLiteDatabase db;

	public void open() {
		if (db == null || !db.isOpen())
			db = DialogUtils.context.openOrCreateDatabase("oldmanphone.db", Context.MODE_PRIVATE, null);
	}

	//先建表，再查询，返回移到第一行的游标
	public Cursor query(String createSql, String sql) {
		open();
		// The create statement is expected to be "if not exists", so it can run before every
		// query.
		db.execSQL(createSql);
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		return c;
	}

	public void close() {
		if (db != null)
			db.close();
		db = null;
	}
}
