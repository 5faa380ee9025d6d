// Stand-in for the app's backend: reservationManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Members book in their own app: records of kind "reservation" {storeId, employeeId, memberId, reservationTime, reservationService, description, status 200-203}. */
class Reservation {
	static void register() {
		StandInServer.on("/reservationManage/reservationList.action", r -> {
			JSONObject q = r.json("jsonParams");
			Predicate<JSONObject> who;
			if (q.get("storeNumber") != null) {
				JSONObject s = r.db.one("store", "number", q.get("storeNumber"));
				who = x -> s != null && Db.eq(x.get("storeId"), s.get("id"));
			} else {
				Object emp = q.get("employeeNumber");
				who = x -> {
					JSONObject e = r.db.get("employee", x.get("employeeId"));
					return e != null && (emp != null ? Db.eq(e.get("number"), emp) : Db.eq(e.get("memberNumber"), q.get("employeeMemberNumber")));
				};
			}
			LocalDate day = q.getDate("date") == null ? null : day(q.getDate("date").getTime());
			List<JSONObject> list = r.db.where("reservation", x -> who.test(x) && MyShop.same(q, x, "status")
					&& (day == null || day.equals(day(x.getLongValue("reservationTime")))));
			list.sort(Comparator.comparing(x -> x.getLongValue("reservationTime")));
			return Reply.ok(list.stream().map(x -> {
				JSONObject o = row(r.db, x), c = r.db.first("customer", y -> Db.eq(y.get("storeId"), x.get("storeId")) && Db.eq(y.get("memberNumber"), o.get("memberNumber")));
				o.put("customerName", c != null ? c.get("name") : o.get("memberNickName"));
				o.put("customerMobile", c != null ? c.get("mobile") : o.get("memberMobile"));
				return o;
			}).collect(Collectors.toList()));
		});
		StandInServer.on("/reservationManage/getMyByEmp.action", r -> {
			JSONObject q = r.json("jsonParam"), e = r.employee();
			Long from = q.getLong("startDate"), to = q.getLong("endDate");
			List<JSONObject> list = r.db.where("reservation", x -> Db.eq(x.get("employeeId"), e.get("id")) && MyShop.same(q, x, "status")
					&& (from == null || x.getLongValue("reservationTime") >= from) && (to == null || !day(x.getLongValue("reservationTime")).isAfter(day(to))));
			list.sort(Comparator.comparing(x -> x.getLongValue("reservationTime")));
			return Reply.rows(list.stream().map(x -> Db.out(x, "storeId", "employeeId", "reservationService", "status")).collect(Collectors.toList()));
		});
		StandInServer.on("/reservationManage/getReservationDetail.action", r -> {
			JSONObject x = r.db.get("reservation", r.p("id"));
			return x == null ? Reply.text(404, "预约不存在") : row(r.db, x);
		});
	}

	private static LocalDate day(long ms) {
		return LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
	}

	/** The reservation with its member and employee. */
	private static JSONObject row(Db db, JSONObject x) {
		JSONObject o = Db.out(x, "storeId", "employeeId"), m = db.get("member", x.get("memberId")), e = db.get("employee", x.get("employeeId"));
		o.put("memberNumber", m == null ? null : m.get("number"));
		o.put("memberNickName", m == null ? null : m.get("nickName"));
		o.put("memberMobile", m == null ? null : m.get("mobile"));
		o.put("empId", x.get("employeeId"));
		o.put("empName", e == null ? null : e.get("name"));
		o.put("empMobile", e == null ? null : e.get("mobile"));
		return o;
	}
}
