package com.jalralor.crm.activity;

import com.jalralor.R;

/**
 * 修改商品: ModifyService's screen with AddCommodity's form, filled from getStoreCommodityDetail and the commodity album.
 */
public class ModifyCommodity extends ModifyService {
	{
		category = "commodity";
		storeKey = "storeCommodity";
		typeKey = "commodityModel";
		rowTypeKey = "modelName";
		jsonKey = "jsonStoreCommodity";
		jsonTypesKey = "jsonStoreCommodityModels";
		word = "商品";
		typeWord = "型号";
		detailUrl = "http://shop-api.example:8616/crmStoreCommodityManage/getStoreCommodityDetail.action";
		modifyUrl = "http://cherry.example:8616/crmStoreCommodityManage/modifyStoreCommodity.action";
		layoutId = R.layout.activity_add_commodity;
		typeLayoutId = R.layout.layout_commodity_model;
		typeRowId = R.id.commodity_model;
		typeId = R.id.model;
		addTypeId = R.id.add_commodity_model;
		deleteTypeId = R.id.delete_commodity_model;
	}
}
