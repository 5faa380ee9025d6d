// Stand-in for the app's backend: crmStoreCommodityManage endpoints of the stand-in server.
package com.jalralor.standin;

class StoreCommodity {
	static void register() {
		// the same list and changeState as services
		StoreService.register(StoreService.COMMODITY);
	}
}
