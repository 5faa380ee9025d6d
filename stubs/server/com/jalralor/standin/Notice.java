// Stand-in for the app's backend: crmNotice endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class Notice {
	static void register() {
		StandInServer.on("/crmNotice/addNotice.action", r -> {
			JSONObject s = r.store(), me = r.employee(), n = r.json("jsonNotice");
			if (n.getString("content") == null || n.getString("content").isBlank()) {
				return Reply.text(500, "请输入通知内容");
			}
			List<Object> to = n.getIntValue("range") == 2 ? r.arr("jsonReceiverIds")
					: Employee.active(r.db, e -> Db.eq(e.get("storeId"), s.get("id")) && e != me).stream().map(e -> e.get("memberId")).collect(Collectors.toList());
			n.put("storeId", s.get("id"));
			n.put("senderId", me.get("id"));
			n.put("createEmpId", me.get("memberId"));
			n.put("time", System.currentTimeMillis());
			r.db.add("notice", n);
			for (Object memberId : to) {
				JSONObject x = new JSONObject();
				x.put("noticeId", n.get("id"));
				x.put("memberId", Long.valueOf(memberId.toString()));
				x.put("status", 0);
				r.db.add("noticeReceiver", x);
			}
			return n;
		});
		StandInServer.on("/crmNotice/getMyNoticeInfoList.action", r -> {
			JSONObject q = r.json("jsonParams"), m = r.member();
			List<JSONObject> mine = r.db.where("noticeReceiver", x -> Db.eq(x.get("memberId"), m.get("id")));
			Collections.reverse(mine);
			return r.page(mine.stream().filter(x -> MyShop.same(q, r.db.get("notice", x.get("noticeId")), "storeId")).map(x -> {
				JSONObject o = row(r.db, r.db.get("notice", x.get("noticeId")));
				o.put("status", x.get("status"));
				return o;
			}).collect(Collectors.toList()));
		});
		StandInServer.on("/crmNotice/getStoreNoticeInfoList.action", r -> {
			List<JSONObject> list = r.db.where("notice", n -> Db.eq(n.get("storeId"), r.store().get("id")));
			Collections.reverse(list);
			return r.page(list).stream().map(n -> row(r.db, n)).collect(Collectors.toList());
		});
		StandInServer.on("/crmNotice/getNoticeDetailInfo.action", r -> {
			JSONObject n = r.db.get("notice", r.p("noticeId")), x = receiver(r);
			if (n == null) {
				return Reply.text(404, "通知不存在");
			}
			JSONObject o = row(r.db, n);
			o.put("post", r.db.get("employee", n.get("senderId")).get("post"));
			o.put("isRead", x == null || x.getIntValue("status") == 1);
			return o;
		});
		StandInServer.on("/crmNotice/getNoticeReceiverInfoList.action", r -> {
			JSONObject n = r.db.get("notice", r.p("noticeId"));
			return r.db.where("noticeReceiver", x -> Db.eq(x.get("noticeId"), r.p("noticeId"))).stream().map(x -> {
				JSONObject o = new JSONObject(), e = Employee.of(r.db, n.get("storeId"), x.get("memberId"));
				o.put("receiverName", e != null ? e.get("name") : r.db.get("member", x.get("memberId")).get("name"));
				o.put("status", x.get("status"));
				return o;
			}).collect(Collectors.toList());
		});
		StandInServer.on("/crmNotice/read.action", r -> {
			JSONObject x = receiver(r);
			if (x != null) {
				x.put("status", 1);
			}
			return null;
		});
	}

	/** The session member's receipt of the notice, or null. */
	private static JSONObject receiver(Req r) {
		return r.db.first("noticeReceiver", x -> Db.eq(x.get("noticeId"), r.p("noticeId")) && Db.eq(x.get("memberId"), r.member().get("id")));
	}

	private static JSONObject row(Db db, JSONObject n) {
		JSONObject o = Db.out(n, "range", "storeId", "senderId"), e = db.get("employee", n.get("senderId"));
		o.put("sender", e.get("name"));
		o.put("senderNumber", e.get("number"));
		o.put("storeName", db.get("store", n.get("storeId")).get("storeName"));
		return o;
	}
}
