/*
 * SQLite helper for a local cache of chat messages kept in a single table. Android calls onCreate
 * when the database is first opened and onUpgrade when the stored version is below 16. An upgrade
 * drops the table and recreates it, so cached messages are lost on every version change.
 */
package com.jalralor.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBConnection extends SQLiteOpenHelper{

	private static final String dbName = "jalralor.db";
	
	private static final int version= 16;
	
	// 缓存聊天消息表
	private static final String createChatMessageTableSql = "create table chat_message("
			+ "_id integer primary key autoincrement,"
			+ "_user varchar(30),"
			+ "_direction integer,"
			+ "_to varchar(30),"
			+ "_tonumber varchar(30),"
			+ "_nick varchar(255),"
			+ "_message varchar(1024),"
			+ "_time integer,"
			+ "_read integer"
			+ ")";
	
	public DBConnection(Context context){
		super(context, dbName, null, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failure to create the table is only logged and not rethrown.
		try {
			db.execSQL(createChatMessageTableSql);
			Log.w("CHERRY","数据库创建成功");
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e("CHERRY", "数据库创建失败");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first keeps the create statement from failing on an existing table.
		deleteDB(db);
		onCreate(db);
	}
	
	private void deleteDB(SQLiteDatabase db){
		db.execSQL("drop table if exists chat_message");
	}

}
