// Stand-in for the app's backend: crmDeptManage, crmRoleManage, crmMemberManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

class DeptRoleMember {
	static void register() {
		StandInServer.on("/crmDeptManage/storeDeptList.action", r -> Reply.rows(idNames(r.db.where("dept", d -> Db.eq(d.get("storeId"), r.store().get("id"))))));
		StandInServer.on("/crmDeptManage/addDept.action", r -> {
			JSONObject s = r.store(), d = r.json("jsonStoreDept");
			if (d.getString("name") == null || d.getString("name").isBlank()) {
				return "部门名称不能为空";
			}
			if (r.db.first("dept", x -> Db.eq(x.get("storeId"), s.get("id")) && Db.eq(x.get("name"), d.get("name"))) != null) {
				return "部门已存在";
			}
			d.put("storeId", s.get("id"));
			r.db.add("dept", d);
			return Reply.OK;
		});
		StandInServer.on("/crmRoleManage/storeRoleList.action", r -> Reply.rows(idNames(r.db.where("role", x -> Db.eq(x.get("storeId"), r.store().get("id"))))));
		StandInServer.on("/crmRoleManage/getAssignRoleList.action", r -> {
			JSONObject me = Employee.of(r.db, r.p("storeId"), r.member().get("id"));
			int level = me == null ? -1 : Employee.row(r.db, me).getIntValue("maxRoleLevel");
			return idNames(r.db.where("role", x -> Db.eq(x.get("storeId"), r.p("storeId")) && x.getIntValue("level") <= level));
		});
		StandInServer.on("/crmMemberManage/resetPassword.action", r -> {
			JSONObject s = r.store(), m = r.db.one("member", "number", r.p("memberNumber"));
			if (m == null || Employee.of(r.db, s.get("id"), m.get("id")) == null) {
				return Reply.fail("该员工不存在");
			}
			if (!Employee.functions(r.db, r.employee()).contains("RESET_EMPLOYEE_PASSWORD") || r.p("password") == null) {
				return Reply.fail("不能重置该员工的密码");
			}
			m.put("password", r.p("password"));
			Account.xmpp(m);
			return Reply.ok(null);
		});
		StandInServer.on("/crmMemberManage/modifyMemberInfo.action", r -> {
			JSONObject m = r.member(), in = r.json("jsonMember");
			JSONObject other = r.db.one("member", "mobile", in.get("mobile"));
			if (other != null && other != m) {
				return "该手机号已被使用";
			}
			for (String k : List.of("name", "nickName", "sex", "birthday", "mobile", "cardNo")) {
				if (in.containsKey(k)) {
					m.put(k, in.get(k));
				}
			}
			return Account.member(m);
		});
	}

	static Long addRole(Db db, JSONObject store, String name, int level, List<String> functions) {
		JSONObject x = new JSONObject();
		x.put("storeId", store.get("id"));
		x.put("name", name);
		x.put("level", level);
		x.put("functions", new JSONArray(new ArrayList<Object>(functions)));
		return db.add("role", x).getLong("id");
	}

	private static List<JSONObject> idNames(List<JSONObject> list) {
		return list.stream().map(x -> {
			JSONObject o = new JSONObject();
			o.put("id", x.get("id"));
			o.put("name", x.get("name"));
			return o;
		}).collect(Collectors.toList());
	}
}
