// Stand-in for the app's backend: crmAdvert endpoints of the stand-in server.
package com.jalralor.standin;

class Advert {
	static void register() {
		// adverts are made by the operator, not by this app: records of kind "advert" {type, url}, image advert/<id>/main
		StandInServer.on("/crmAdvert/getNewAdvertList.action", r -> Reply.ok(r.db.where("advert", a -> Db.eq(a.get("type"), r.p("type")))));
	}
}
