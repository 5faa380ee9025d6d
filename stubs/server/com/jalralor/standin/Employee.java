// Stand-in for the app's backend: crmEmployeeManage endpoints and employee records of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class Employee {
	/** Every permission name the app knows (cache/FunctionCache). */
	static final List<String> ALL_FUNCTIONS = List.of(("COMMON OTHER STORE_APPLY_FOR_JOB END_BUSINESS MEMBER_INTERACTION MEMBER_MANAGE "
			+ "MEMBER_INTEGRAL_MANAGE MEMBER_CARD_MANAGE MEMBER_CARD_TYPE_MANAGE MEMBER_AND_MEMBER_CARD_MANAGE STORE_ORDER_MANAGE "
			+ "STORE_RESERVATION_MANAGE STORE_REPORTFORM_MANAGE IMAGE_MANAGE MEMBER_CONSULTATION STORE_MANAGE STORE_BUSINESSHOURS_MANAGE "
			+ "STORE_DEPT_MANAGE STORE_EMPLOYEE_MANAGE STORE_INFO_MANAGE STORE_COMMODITY_MANAGE STORE_SERVICE_MANAGE STORE_PACKAGE_MANAGE "
			+ "STORE_INDEX VIEW_EMPLOYEE_EVALUATE VIEW_STORE_NOTICE STORE_EMPLOYEE_WORK_REPORTFORM EMPLOYEE_QUIT SEND_STORE_NOTICE "
			+ "STORE_ACTIVITY_MANAGE CANCEL_STORE_ACTIVITY PUBLISH_STORE_ACTIVITY STORE_EXPENSE_MANAGE RESET_EMPLOYEE_PASSWORD "
			+ "VIEW_MEMBER_CONSUMERECORD SEND_TIP_TO_MEMBER ADD_RESERVATION MODIFY_RESERVATION ASSIGN_MEMBER_TO_EMPLOYEE "
			+ "ADD_MEMBER_PERSONFILE MEMBER_PERSONFILE_MANAGE RECHARGE_MEMBER_CARD MEMBER_CARD_PRESTORE BACK_MEMBER_CARD "
			+ "MEMBER_CARD_RECHARGE_HISTORY MEMBER_CARD_CONSUME_RECORD ADD_MEMBER_INTEGRAL PROMO_MANAGE ADD_PROMO MODIFY_PROMO REMOVE_PROMO "
			+ "ADD_MEMBER_CARD ADD_MEMBER_CARD_TYPE MODIFY_MEMBER_CARD_TYPE REMOVE_MEMBER_CARD_TYPE CHECKOUT MODIFY_STORE_SERVICE "
			+ "REMOVE_STORE_SERVICE MODIFY_STORE_COMMODITY REMOVE_STORE_COMMODITY REMOVE_STORE_ACTIVITY ADD_STORE_SERVICE "
			+ "ADD_STORE_COMMODITY ADD_STORE_ACTIVITY CHANGE_STORE_COMMODITY_STATE CHANGE_STORE_SERVICE_STATE ADD_STORE_PACKAGE "
			+ "MODIFY_STORE_PACKAGE REMOVE_STORE_PACKAGE CHANGE_STORE_PACKAGE_STATE MODIFY_STORE_BUSINESSHOURS MODIFY_STORE_INFO "
			+ "ADD_STORE_EXPENSE MODIFY_STORE_EXPENSE REMOVE_STORE_EXPENSE ADD_STORE_EMPLOYEE MODIFY_STORE_EMPLOYEE REMOVE_STORE_EMPLOYEE "
			+ "ADD_STORE_DEPT MODIFY_STORE_DEPT REMOVE_STORE_DEPT").split(" "));
	/** The plain staff role of a new store. */
	static final List<String> STAFF_FUNCTIONS = List.of("COMMON", "CHECKOUT", "ADD_MEMBER_CARD", "ADD_RESERVATION",
			"MEMBER_CONSULTATION", "VIEW_STORE_NOTICE");

	static void register() {
		StandInServer.on("/crmEmployeeManage/employeeList.action", r -> {
			JSONObject s = r.store();
			return Reply.rows(active(r.db, e -> Db.eq(e.get("storeId"), s.get("id"))).stream().map(e -> row(r.db, e)).collect(Collectors.toList()));
		});
		StandInServer.on("/crmEmployeeManage/getStoreEmployeeDetail.action", r -> {
			JSONObject e = inStore(r, r.p("employeeNumber")), m = r.db.get("member", e.get("memberId")), d = r.db.get("dept", e.get("deptId"));
			JSONObject o = row(r.db, e);
			o.put("dept", d == null ? null : d.get("name"));
			o.put("loginName", m.get("loginName"));
			o.put("nickName", m.get("nickName"));
			return o;
		});
		StandInServer.on("/crmEmployeeManage/addEmployee.action", r -> {
			JSONObject s = r.store(), e = r.json("jsonStoreEmployee"), user = r.json("jsonUser");
			JSONObject m = r.db.one("member", "mobile", e.get("mobile"));
			if (m == null) {
				if (r.db.one("member", "loginName", user.get("loginName")) != null) {
					return "登录名已存在";
				}
				m = Account.addMember(r.db, e.getString("mobile"), null);
				m.put("loginName", user.get("loginName"));
				m.put("password", user.getString("password"));
				Account.xmpp(m);
				m.put("name", e.get("name"));
				m.put("sex", e.get("sex"));
			}
			if (of(r.db, s.get("id"), m.get("id")) != null) {
				return "该会员已是本店员工";
			}
			return row(r.db, hire(r.db, s, m, e, r.arr("jsonRoleIds")));
		});
		StandInServer.on("/crmEmployeeManage/modifyEmployee.action", r -> {
			JSONObject in = r.json("jsonStoreEmployee"), e = inStore(r, in.get("id") != null ? in.get("id") : in.get("number"));
			for (String k : List.of("name", "sex", "idNumber", "mobile", "email", "address", "baseWage", "deptId", "post", "birthday")) {
				if (in.containsKey(k)) {
					e.put(k, in.get(k));
				}
			}
			if (r.p("jsonRoleIds") != null) {
				e.put("roleIds", r.arr("jsonRoleIds"));
			}
			return row(r.db, e);
		});
		StandInServer.on("/crmEmployeeManage/employeeQuit.action", r -> {
			JSONObject e = inStore(r, r.p("employeeId"));
			if (Db.eq(e.get("id"), r.employee().get("id"))) {
				return "不能让自己离职";
			}
			e.put("quit", true);
			e.put("quitReason", r.p("reason"));
			return Reply.OK;
		});
		StandInServer.on("/crmEmployeeManage/changeState.action", r -> {
			JSONObject e = r.employee(), hours = r.store().getJSONObject("businessHours");
			int status = r.i("status", 0);
			String today = hours == null ? null : hours.getString(LocalDate.now().getDayOfWeek().name().toLowerCase());
			if (today != null && today.contains("--")) {
				String[] se = today.split("--");
				if (status == 1 && !today.matches("\\d\\d:\\d\\d--\\d\\d:\\d\\d")) {
					return "1";
				}
				if (status == 1 && (LocalTime.now().isBefore(LocalTime.parse(se[0])) || LocalTime.now().isAfter(LocalTime.parse(se[1])))) {
					return "2";
				}
				if (status == 0 && se[1].contains(":") && LocalTime.now().isBefore(LocalTime.parse(se[1]))) {
					return "3";
				}
			}
			e.put("status", status);
			return Reply.OK;
		});
		StandInServer.on("/crmEmployeeManage/agreeApplyForJob.action", r -> {
			JSONObject a = r.db.get("applyForJob", r.p("applyForJobId"));
			String no = reply(r, a);
			if (no != null) {
				return no;
			}
			JSONObject m = r.db.get("member", a.get("memberId")), s = r.db.get("store", a.get("storeId"));
			if (of(r.db, s.get("id"), m.get("id")) != null) {
				return "该会员已是本店员工";
			}
			JSONObject e = new JSONObject();
			for (String k : List.of("name", "sex", "birthday", "idNumber")) {
				e.put(k, a.get(k));
			}
			e.put("post", r.p("post"));
			hire(r.db, s, m, e, r.arr("jsonRoleIds"));
			a.put("status", 1);
			return Reply.OK;
		});
		StandInServer.on("/crmEmployeeManage/refuseApplyForJob.action", r -> {
			JSONObject a = r.db.get("applyForJob", r.p("applyForJobId"));
			String no = reply(r, a);
			if (no != null) {
				return no;
			}
			a.put("status", 2);
			a.put("reason", r.p("reason"));
			return Reply.OK;
		});
	}

	/** Checks that the member may answer the pending application, and signs it with his name, post and the time. */
	private static String reply(Req r, JSONObject a) {
		if (a == null || a.getIntValue("status") != 0) {
			return "该申请不存在或已处理";
		}
		JSONObject me = of(r.db, a.get("storeId"), r.member().get("id"));
		if (!functions(r.db, me).contains("STORE_APPLY_FOR_JOB")) {
			return "您没有审核该申请的权限";
		}
		a.put("replyName", me.get("name"));
		a.put("replyPost", me.get("post"));
		a.put("replyTime", System.currentTimeMillis());
		return null;
	}

	/** The member's employee record in the store (not quit), or null. */
	static JSONObject of(Db db, Object storeId, Object memberId) {
		return active(db, e -> Db.eq(e.get("storeId"), storeId) && Db.eq(e.get("memberId"), memberId)).stream().findFirst().orElse(null);
	}

	static List<JSONObject> active(Db db, Predicate<JSONObject> p) {
		return db.where("employee", e -> !e.getBooleanValue("quit") && p.test(e));
	}

	/** An employee of the session's store, by id or number (404 otherwise). */
	static JSONObject inStore(Req r, Object idOrNumber) {
		JSONObject e = r.db.find("employee", idOrNumber);
		if (e == null || e.getBooleanValue("quit") || !Db.eq(e.get("storeId"), r.store().get("id"))) {
			throw new Req.Fail(Reply.text(404, "员工不存在"));
		}
		return e;
	}

	static JSONObject hire(Db db, JSONObject store, JSONObject member, JSONObject e, List<?> roleIds) {
		e.remove("id");
		e.remove("number");
		e.put("storeId", store.get("id"));
		e.put("memberId", member.get("id"));
		e.put("memberNumber", member.get("number"));
		e.putIfAbsent("mobile", member.get("mobile"));
		e.put("status", 0);
		e.put("roleIds", new JSONArray(new ArrayList<Object>(roleIds)));
		return db.add("employee", e);
	}

	/** The employee as the app reads it, with maxRoleLevel from the roles. */
	static JSONObject row(Db db, JSONObject e) {
		JSONObject o = Db.out(e, "quit", "quitReason");
		o.put("maxRoleLevel", roles(db, e).stream().mapToInt(x -> x.getIntValue("level")).max().orElse(0));
		return o;
	}

	static Set<String> functions(Db db, JSONObject e) {
		Set<String> f = new TreeSet<>();
		if (e != null) {
			roles(db, e).forEach(x -> f.addAll(x.getJSONArray("functions").toJavaList(String.class)));
		}
		return f;
	}

	private static List<JSONObject> roles(Db db, JSONObject e) {
		return db.where("role", x -> e.getJSONArray("roleIds").stream().anyMatch(id -> Db.eq(id, x.get("id"))));
	}
}
