package com.jalralor.smack;

/**
 * 消息类型
 */
public class MsgType {
	/**
	 * 聊天
	 */
	public static final int CHAT = 0;
	
	/**
	 * 预约
	 */
	public static final int RESERVATION = 1;
	
	/**
	 * 营业通知
	 */
	public static final int CONSUME = 2;

	/**
	 * 活动通知
	 */
	public static final int ACTIVITY = 3;
	
	/**
	 * 广告通知
	 */
	public static final int AD = 4;
	
	/**
	 * 钻款通知
	 */
	public static final int DUANG = 5;
	
	/**
	 * 公告通知
	 */
	public static final int NOTICE = 6;
	
	/**
	 * 备忘通知
	 */
	public static final int TIP = 7;
	
	/**
	 * 员工日报
	 */
	public static final int DAILY_REPORT_FORM = 8;
	
	/**
	 * 申请入职
	 */
	public static final int APPLY_FOR_JOB = 9;
	
	/**
	 * 员工离职
	 */
	public static final int EMPLOYEE_QUIT = 10;
}
