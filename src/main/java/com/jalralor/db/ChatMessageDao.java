package com.jalralor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.config.Config;
import com.jalralor.smack.ChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMessageDao {

	private static ChatMessageDao instance;

	private DBConnection dbConnection = null;

	private SQLiteDatabase database = null;

	private Cursor cursor = null;

	private ChatMessageDao(Context context){
		dbConnection = new DBConnection(context);
		database = dbConnection.getWritableDatabase();
	}
	public static ChatMessageDao getInstance(Context context){
		if (instance==null) {
			instance = new ChatMessageDao(context);
		}
		return instance;
	}

	public synchronized boolean save(ChatMessage chatMessage){
		boolean flag = true;
		String sql = "insert into chat_message(_user,_direction,_to,_tonumber,_nick,_message,_time,_read) values(?,?,?,?,?,?,?,?)";
		try {
			String user = Config.getMemberObj().getString("loginName");
			database.execSQL(sql, new Object[]{
					user, 
					chatMessage.getDirection(),
					chatMessage.getTo(),
					chatMessage.getToNumber(),
					chatMessage.getNick(),
					chatMessage.getMessage(),
					chatMessage.getTime().getTime(),
					chatMessage.getRead(),
			});
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public synchronized List<ChatMessage> findByTo(String username,Integer page,Integer rows){
		String user = Config.getMemberObj().getString("loginName");
		String sql = "select * from chat_message where _user=? and _to=? order by _time desc";
		List<ChatMessage> list = null;
		try {
			cursor = database.rawQuery(sql, new String[]{
					user, username
			});
			list = new ArrayList<ChatMessage>();
			int start = 0;
			int count = cursor.getCount();
			if (page!=null&&rows!=null) {
				start = ((page-1)*rows);
				count = rows;
			}
			cursor.moveToPosition(start-1);
			for (int i = 0; cursor.moveToNext()&&i<count; i++) {
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				chatMessage.setDirection(cursor.getInt(cursor.getColumnIndex("_direction")));
				chatMessage.setTo(cursor.getString(cursor.getColumnIndex("_to")));
				chatMessage.setToNumber(cursor.getString(cursor.getColumnIndex("_tonumber")));
				chatMessage.setNick(cursor.getString(cursor.getColumnIndex("_nick")));
				chatMessage.setMessage(cursor.getString(cursor.getColumnIndex("_message")));
				chatMessage.setTime(new Date(cursor.getLong(cursor.getColumnIndex("_time"))));
				chatMessage.setRead(cursor.getInt(cursor.getColumnIndex("_read")));
				list.add(chatMessage);
			}
			setMessageToRead(username);
		} catch (SQLException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
	
	public synchronized ChatMessage findNewestMessage(){
		String user = Config.getMemberObj().getString("loginName");
		try {
			String sql = "select * from chat_message where _user=? and _direction=0 order by _time desc limit 1";
			cursor = database.rawQuery(sql, new String[]{user});
			List<ChatMessage> list = new ArrayList<ChatMessage>();
			while (cursor.moveToNext()) {
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				chatMessage.setDirection(cursor.getInt(cursor.getColumnIndex("_direction")));
				chatMessage.setTo(cursor.getString(cursor.getColumnIndex("_to")));
				chatMessage.setToNumber(cursor.getString(cursor.getColumnIndex("_tonumber")));
				chatMessage.setNick(cursor.getString(cursor.getColumnIndex("_nick")));
				chatMessage.setMessage(cursor.getString(cursor.getColumnIndex("_message")));
				chatMessage.setTime(new Date(cursor.getLong(cursor.getColumnIndex("_time"))));
				chatMessage.setRead(cursor.getInt(cursor.getColumnIndex("_read")));
				list.add(chatMessage);
			}
			if (list.size()>0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized void setMessageToRead(String username){
		String user = Config.getMemberObj().getString("loginName");
		String updateSql = "update chat_message set _read=1 where _user=? and _read=0 and _to=?";
		database.execSQL(updateSql, new Object[]{
				user,username
		});
	}

	public synchronized List<JSONObject> findUnreadMessageList(){
		String user = Config.getMemberObj().getString("loginName");
		List<JSONObject> list = null;
		try {
			String sql =
					"select _to,_tonumber,max(_nick) _nick,count(*) _total,_unread._unreadcount _count,max(_time) _time,_message from chat_message  "+
					"left join (select _tonumber tnumber,count(*) _unreadcount from chat_message  where _user=? and _direction=0 and _read=0  group by _tonumber) _unread on _unread.tnumber=_tonumber  "+
					"where _user=? "+
					" group by _to,_tonumber ";
			cursor = database.rawQuery(sql, new String[]{
					user,user
			});
			list = new ArrayList<JSONObject>();
			while (cursor.moveToNext()) {
				JSONObject obj = new JSONObject();
				obj.put("to", cursor.getString(cursor.getColumnIndex("_to")));
				obj.put("toNumber", cursor.getString(cursor.getColumnIndex("_tonumber")));
				obj.put("nick", cursor.getString(cursor.getColumnIndex("_nick")));
				obj.put("total", cursor.getString(cursor.getColumnIndex("_total")));
				obj.put("count", cursor.getString(cursor.getColumnIndex("_count")));
				obj.put("time", cursor.getString(cursor.getColumnIndex("_time")));
				obj.put("message", cursor.getString(cursor.getColumnIndex("_message")));
				list.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}
	
	public synchronized Integer findUnreadMessageCount(){
		String user = Config.getMemberObj().getString("loginName");
		String sql = "select count(*) from chat_message where _user=? and _read=0";
		cursor = database.rawQuery(sql, new String[]{user});
		return cursor.moveToFirst()?cursor.getInt(0):0;
	}
	
	public void close(){
		database.close();
	}
	
}
