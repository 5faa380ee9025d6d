/*
 * Reservation states, each carrying a numeric code plus color and text resource ids; get maps a
 * code back to its state so callers can pick the color and label to show.
 */
package com.jalralor.enums;

import com.jalralor.R;

public enum ReservationStatus {
	/**
	 * 已确认
	 */
	CONFIRMED(200, R.color.reservation_status_confirmed,R.string.reservation_status_confirmed),

	/**
	 * 已取消
	 */
	CANCELED(201, R.color.reservation_status_canceled,R.string.reservation_status_canceled),
	
	/**
	 * 已完成
	 */
	FINISHED(202, R.color.reservation_status_finished,R.string.reservation_status_finished),
	
	/**
	 * 待确认
	 */
	WAITING_CONFIRM(203, R.color.reservation_status_waitting_confirm,R.string.reservation_status_waitting_confirm);
	
	private final int value;
	private final int colorResId;
	private final int textResId;

	private ReservationStatus(int value,int colorResId,int textResId) {
		this.value = value;
		this.colorResId = colorResId;
		this.textResId =textResId;
	}
	
	public int getValue() {
		return this.value;
	}
	public int getColorResId() {
		return this.colorResId;
	}

	public int getTextResId() {
		return this.textResId;
	}
	
	/**
	 * Searches the values in order by code: get(201) returns CANCELED, while any code outside
	 * 200–203 returns null, so callers must check the result.
	 */
	public static ReservationStatus get(int value) {
		for (ReservationStatus t : ReservationStatus.values()) {
			if (t.value == value) {
				return t;
			}
		}
		return null;
	}
}
