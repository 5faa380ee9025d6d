/*
 * Wraps outgoing text in a JSON envelope of type and message, and unpacks incoming Smack Message
 * stanzas into Msg objects carrying bare user names.
 */
package com.jalralor.smack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;

public class MsgUtils {
	
	/*
	 * 创建消息字符串
	 */
	public static String createMessage(int type, String msg){
		JSONObject msgObj = new JSONObject();
		msgObj.put("type", type);
		msgObj.put("message", msg);
		return msgObj.toJSONString();
	}
	
	/**
	 * 将原始Message对象转成Msg对象
	 * @param message
	 * @return
	 */
	public static Msg parseMessage(Message message){
		Msg msg = new Msg();
		String from = message.getFrom();
		if(from != null && from.indexOf("@")>0){
			from = from.substring(0, from.indexOf("@"));
		}
		msg.setFrom(from);
		String to = message.getTo();
		if(to != null && to.indexOf("@")>0){
			to = to.substring(0, to.indexOf("@"));
		}
		msg.setTo(to);
		msg.setId(message.getPacketID());
		msg.setTime(new Date());
		
		String body = message.getBody();
		JSONObject obj = null;
		try{
			obj = JSON.parseObject(body);
			msg.setType(obj.getIntValue("type"));
			msg.setMessage(obj.getString("message"));
		}catch(Exception e){
			// A body that is not the createMessage envelope falls back to type 0 (CHAT), with the
			// raw body as its text.
			msg.setType(0);
			msg.setMessage(body);
		}
		
		return msg;
	}
	
}
