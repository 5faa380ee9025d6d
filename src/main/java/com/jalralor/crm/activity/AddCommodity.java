/*
 * Reuses ModifyCommodity unchanged except for the inherited addUrl, which is set after the parent
 * constructor has finished.
 */
package com.jalralor.crm.activity;

/**
 * 增加商品: ModifyCommodity started without a commodity number.
 */
public class AddCommodity extends ModifyCommodity {
	{
		addUrl = "http://cherry.example:8616/crmStoreCommodityManage/addStoreCommodity.action";
	}
}
