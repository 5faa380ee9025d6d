/*
 * Holds one payment method's name, with a no-argument constructor and a setter alongside the
 * one-argument constructor.
 */
package com.jalralor.bean;

/**
 * 付款方式
 */
public class PaymentMode {

	private String name;

	public PaymentMode() {
	}

	public PaymentMode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
