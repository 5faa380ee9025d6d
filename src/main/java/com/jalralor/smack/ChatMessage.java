/*
 * Models one chat message and converts it between four forms: the JSON inside a Msg, the outgoing
 * wire payload, local storage through ChatMessageDao, and list-preview text. sendMessage puts the
 * sender's number and nickname next to the text and hands them to Smack as a CHAT message. On the
 * peer side getFromMsg reads that same JSON back, so the sender's number and nickname arrive as
 * toNumber and nick. saveMessage and createSaveMessage build the local outgoing copy, and only
 * saveMessage persists it.
 */
package com.jalralor.smack;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.config.Config;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.utils.SpannableUtils;

import java.util.Date;

/**
 * 聊天消息
 */
public class ChatMessage{
	
	/**
	 * 进入
	 */
	public static final int DIRECTION_IN = 0;
	
	/**
	 * 送出
	 */
	public static final int DIRECTION_OUT = 1;
	
	/**
	 * Stays null in every factory method here; setId is the only place it is filled.
	 */
	private Long id;
	
	/**
	 * 消息方向
	 */
	private int direction;
	
	/**
	 * 消息内容
	 */
	private String message;
	
	/**
	 * 发送时间
	 */
	private Date time;
	
	/**
	 * 阅读状态
	 */
	private int read;
	
	/**
	 * 对话对象
	 */
	private String to;
	
	/**
	 * 对话手机号
	 */
	private String toNumber;
	
	/**
	 * 对话昵称
	 */
	private String nick;

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
	
	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
	
	public String getToNumber() {
		return toNumber;
	}

	public void setToNumber(String toNumber) {
		this.toNumber = toNumber;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	/**
	 * 从消息对象转成聊天消息对象
	 * @param msg
	 * @return
	 */
	public static ChatMessage getFromMsg(Msg msg){
		ChatMessage chat = new ChatMessage();
		try {
			// Copies matching JSON keys onto a new instance, then overwrites direction, sender,
			// time and read state locally, so any values the payload carries for these are
			// discarded.
			JSONObject msgObj = JSONObject.parseObject(msg.getMessage());
			chat = JSONObject.toJavaObject(msgObj, ChatMessage.class);
			chat.setDirection(ChatMessage.DIRECTION_IN);
			chat.setTo(msg.getFrom());
			chat.setTime(new Date());
			chat.setRead(0);
		} catch (Exception e) {
			if (chat == null) {
				chat = new ChatMessage();
			}
			// A payload that fails to parse or map is kept as raw text, shown under a fixed system
			// nickname with an empty number.
			chat.setDirection(ChatMessage.DIRECTION_IN);
			chat.setMessage(msg.getMessage());
			chat.setDirection(ChatMessage.DIRECTION_IN);
			chat.setTo(msg.getFrom());
			chat.setToNumber("");
			chat.setNick("系统消息");
			chat.setTime(new Date());
			chat.setRead(0);
		}
		return chat;
	}
	
	/**
	 * 生成普通聊天消息(非带图文件消息)
	 * @param to 消息接收方
	 * @param message 消息内容
	 * @return
	 */
	public static ChatMessage sendMessage(String to, String message){
		ChatMessage chat = new ChatMessage();
		chat.setMessage(message);
		
		// Sender identity comes from the logged-in member data in Config; time and read are left
		// unset because the receiver fills them in getFromMsg.
		chat.setToNumber(Config.getMemberObj().getString("number"));
		chat.setNick(Config.getMemberObj().getString("nickName"));
		
		JSONObject msgObj = (JSONObject) JSON.toJSON(chat);
		Smack.getInstance().sendMessage(to, MsgType.CHAT, msgObj.toJSONString());
		return chat;
	}
	
	/**
	 * 保存聊天消息
	 * @param context
	 * @param message
	 * @return
	 */
	public static ChatMessage saveMessage(Context context, String to, String toNumber, String nick, String message){
		ChatMessage chat = new ChatMessage();
		chat.setDirection(DIRECTION_OUT);
		chat.setMessage(message);
		chat.setTo(to);
		chat.setToNumber(toNumber);
		chat.setNick(nick);
		chat.setTime(new Date());
		// Outgoing messages are stored as already read (1), while incoming ones from getFromMsg
		// start at 0.
		chat.setRead(1);
		ChatMessageDao chatMessageDao = ChatMessageDao.getInstance(context);
		chatMessageDao.save(chat);
		return chat;
	}
	
	/**
	 * 创建不保存的聊天消息
	 * @param message
	 * @return
	 */
	public static ChatMessage createSaveMessage(String to, String toNumber, String nick, String message){
		// Same fields as saveMessage, except that read stays at its default 0 and nothing is
		// written to the database.
		ChatMessage chat = new ChatMessage();
		chat.setDirection(DIRECTION_OUT);
		chat.setMessage(message);
		chat.setTo(to);
		chat.setToNumber(toNumber);
		chat.setNick(nick);
		chat.setTime(new Date());
		return chat;
	}
	
	/**
	 * 替换成显示类消息内容
	 * @param message
	 * @return
	 */
	public static String formatMessage(String message, Context context){
		try {
			// A JSON object with an imageId or imageFile key previews as [图片]; any other JSON
			// object is returned unchanged.
			JSONObject json = JSONObject.parseObject(message);
			if(json.containsKey("imageId") || json.containsKey("imageFile")) return "[图片]";
		} catch (Exception e) {
			// Only text that fails to parse as a JSON object reaches this path, which turns
			// emotion_ tokens into [表情].
			message = SpannableUtils.replaceEmotionsToText(message, "emotion_", "[表情]", context);
		}
		return message;
	}
	
}
