// Stand-in for the app's backend: endpoints of the customer, reservation and status screens and the members' app's bookings and ratings, of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

class CustomerScreens {
	/** Reservation status changes allowed from each status (ReservationStatus: 200 confirmed, 201 canceled, 202 finished, 203 waiting). */
	private static final Map<Integer, List<Integer>> NEXT = Map.of(203, List.of(200, 201), 200, List.of(201, 202));

	static void register() {
		StandInServer.on("/crmStoreCustomerManage/getStoreCustomerDetail.action", r -> detail(r, customer(r)));
		StandInServer.on("/crmStoreCustomerManage/addIntegral.action", r -> {
			JSONObject c = customer(r);
			int integral = r.i("integral", 0);
			if (integral <= 0) {
				return Reply.fail("积分必须大于0");
			}
			c.put("integral", c.getIntValue("integral") + integral);
			return Reply.ok(detail(r, c));
		});
		StandInServer.on("/crmStoreCustomerManage/sendTip.action", r -> {
			JSONObject c = customer(r);
			if (r.p("content") == null) {
				return Reply.fail("请输入提醒内容");
			}
			JSONObject tip = new JSONObject();
			tip.put("storeId", c.get("storeId"));
			tip.put("customerNumber", c.get("number"));
			tip.put("memberNumber", c.get("memberNumber"));
			tip.put("employeeId", r.employee().get("id"));
			tip.put("content", r.p("content"));
			return Reply.ok(r.db.add("tip", tip));
		});
		// members book in their own app: the session's member books with an employee of the store
		StandInServer.on("/reservationManage/addReservation.action", r -> {
			JSONObject in = r.json("jsonReservation"), s = r.db.one("store", "number", in.get("storeNumber"));
			JSONObject e = s == null ? null : r.db.first("employee", x -> Db.eq(x.get("storeId"), s.get("id")) && Db.eq(x.get("number"), in.get("employeeNumber")));
			if (e == null || in.getLong("reservationTime") == null) {
				return Reply.fail("请选择店铺、美容师和预约时间");
			}
			JSONObject o = new JSONObject();
			o.put("storeId", s.get("id"));
			o.put("employeeId", e.get("id"));
			o.put("memberId", r.member().get("id"));
			o.put("reservationTime", in.getLong("reservationTime"));
			o.put("reservationService", in.get("reservationService"));
			o.put("description", in.get("description"));
			o.put("status", 203);
			return Reply.ok(r.db.add("reservation", o).get("id"));
		});
		// and rate a service done for them: the rating names the service record
		StandInServer.on("/crmEvaluateManage/addEvaluate.action", r -> {
			JSONObject in = r.json("jsonEvaluate"), x = r.db.get("serviceRecord", in.get("serviceRecordId"));
			if (x == null || in.getInteger("score") == null) {
				return Reply.fail("请选择服务记录和评分");
			}
			JSONObject o = new JSONObject();
			o.put("serviceRecordId", x.get("id"));
			o.put("employeeId", x.get("employeeId"));
			o.put("score", in.getInteger("score"));
			return Reply.ok(r.db.add("evaluate", o).get("id"));
		});
		StandInServer.on("/reservationManage/changeState.action", r -> {
			JSONObject s = r.store(), o = r.db.get("reservation", r.p("id"));
			if (o == null || !Db.eq(o.get("storeId"), s.get("id"))) {
				return Reply.fail("预约不存在");
			}
			int to = r.i("status", 0);
			if (!NEXT.getOrDefault(o.getIntValue("status"), List.of()).contains(to)) {
				return Reply.fail("预约状态已变更，不能进行此操作");
			}
			o.put("status", to);
			o.put("modifyTime", System.currentTimeMillis());
			return Reply.ok(null);
		});
		status("skinStatus", "SkinStatus");
		status("physStatus", "PhysStatus");
		status("skinTesting", "SkinTesting");
	}

	/** A customer of the current store by customerNumber. */
	private static JSONObject customer(Req r) {
		JSONObject c = Customer.of(r.db, r.store().get("id"), r.p("customerNumber"));
		if (c == null) {
			throw new Req.Fail(Reply.fail("客户不存在"));
		}
		return c;
	}

	/** The customer with the member's id and points. */
	private static JSONObject detail(Req r, JSONObject c) {
		JSONObject o = Customer.row(c), m = r.db.one("member", "number", c.get("memberNumber"));
		o.put("memberId", m == null ? null : m.get("id"));
		o.put("integral", c.getIntValue("integral"));
		return o;
	}

	/** {kind}/get{Name}ByArchivesNumber and {kind}/save{Name} (param {kind}Json): one record per archive, answered in shape D. */
	private static void status(String kind, String name) {
		StandInServer.on("/" + kind + "/get" + name + "ByArchivesNumber.action", r -> {
			r.store();
			return Reply.info(kind, r.db.one(kind, "archivesNumber", r.p("archivesNumber")));
		});
		StandInServer.on("/" + kind + "/save" + name + ".action", r -> {
			r.store();
			JSONObject in = JSON.parseObject(r.p(kind + "Json"));
			if (in == null || in.getString("archivesNumber") == null) {
				return Reply.error("info", "缺少档案编号");
			}
			r.db.all(kind).removeIf(o -> Db.eq(o.get("archivesNumber"), in.get("archivesNumber")));
			r.db.add(kind, in);
			return Reply.info(null, null);
		});
	}
}
