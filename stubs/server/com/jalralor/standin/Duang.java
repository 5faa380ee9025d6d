// Stand-in for the app's backend: crmDuang, crmDuangReply, crmDuangPraise and crmReport endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Replies, praises and reports of a store's posts (kind duang, added and listed by CatalogueScreens); createEmpId = employee id, as the app compares it with Config.employee.id. */
class Duang {
	static void register() {
		StandInServer.on("/crmDuang/getBean.action", r -> Db.out(duang(r, r.p("id")), "storeId"));
		StandInServer.on("/crmDuang/remove.action", r -> {
			JSONObject d = duang(r, r.p("id"));
			if (!"employee".equals(d.get("createEmpType")) || !Db.eq(d.get("createEmpId"), r.employee().get("id"))) {
				return Reply.text(500, "只能删除自己的梦想");
			}
			r.db.remove("duang", d.get("id"));
			return null;
		});
		StandInServer.on("/crmDuangReply/getList.action", r -> {
			List<JSONObject> list = replies(r.db, duang(r, r.json("params").get("duangId")).get("id")), rows = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				JSONObject o = Db.out(list.get(i), "duangId");
				o.put("floor", i + 1);
				o.put("nickName", nickName(r.db, list.get(i)));
				rows.add(o);
			}
			return r.page(rows);
		});
		StandInServer.on("/crmDuangReply/add.action", r -> {
			JSONObject in = r.json("json"), x = new JSONObject();
			if (in.getString("content") == null || in.getString("content").isBlank()) {
				return Reply.text(500, "请输入回复内容");
			}
			x.put("duangId", duang(r, in.get("duangId")).get("id"));
			x.put("createEmpType", "employee");
			x.put("createEmpId", r.employee().get("id"));
			x.put("content", in.get("content"));
			return r.db.add("duangReply", x);
		});
		StandInServer.on("/crmDuangPraise/get.action", r -> {
			Object id = duang(r, r.p("duangId")).get("id");
			JSONObject o = new JSONObject();
			o.put("count", r.db.where("duangPraise", p -> Db.eq(p.get("duangId"), id)).size());
			o.put("isPraised", praise(r, id) == null ? 0 : 1);
			return o;
		});
		StandInServer.on("/crmDuangPraise/add.action", r -> {
			Object id = duang(r, r.p("duangId")).get("id");
			if (praise(r, id) == null) {
				JSONObject p = new JSONObject();
				p.put("duangId", id);
				p.put("createEmpType", "employee");
				p.put("createEmpId", r.employee().get("id"));
				r.db.add("duangPraise", p);
			}
			return null;
		});
		StandInServer.on("/crmDuangPraise/remove.action", r -> {
			JSONObject p = praise(r, duang(r, r.p("duangId")).get("id"));
			if (p != null) {
				r.db.remove("duangPraise", p.get("id"));
			}
			return null;
		});
		StandInServer.on("/crmReport/get.action", r -> {
			JSONObject o = new JSONObject();
			o.put("isReported", report(r, r.p("category"), r.p("dataId")) == null ? 0 : 1);
			return o;
		});
		StandInServer.on("/crmReport/add.action", r -> {
			JSONObject in = r.json("json");
			if (in.get("dataId") == null || in.get("reasonType") == null) {
				return Reply.text(500, "请选择举报原因");
			}
			if (report(r, in.getString("category"), in.get("dataId")) != null) {
				return Reply.text(500, "您已经举报过了");
			}
			in.remove("id");
			in.put("memberId", r.member().get("id"));
			return r.db.add("report", in);
		});
	}

	/** A post of the session's store (404 otherwise). */
	private static JSONObject duang(Req r, Object id) {
		return r.ofStore(r.db.get("duang", id), "梦想不存在");
	}

	private static List<JSONObject> replies(Db db, Object duangId) {
		return db.where("duangReply", x -> Db.eq(x.get("duangId"), duangId));
	}

	private static JSONObject praise(Req r, Object duangId) {
		return r.db.first("duangPraise", p -> Db.eq(p.get("duangId"), duangId) && Db.eq(p.get("createEmpId"), r.employee().get("id")));
	}

	private static JSONObject report(Req r, String category, Object dataId) {
		return r.db.first("report", x -> Db.eq(x.get("category"), category) && Db.eq(x.get("dataId"), dataId) && Db.eq(x.get("memberId"), r.member().get("id")));
	}

	/** The nick name of the writer (an employee's member), else the employee's name. */
	private static Object nickName(Db db, JSONObject x) {
		JSONObject e = db.get("employee", x.get("createEmpId")), m = e == null ? null : db.get("member", e.get("memberId"));
		return m != null && m.get("nickName") != null ? m.get("nickName") : e == null ? null : e.get("name");
	}
}
