// Stand-in for the app's backend: crmVote endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

class Vote {
	static void register() {
		StandInServer.on("/crmVote/getStoreActivityVoteList.action", r -> votes(r.db, r.p("storeActivityId")));
		StandInServer.on("/crmVote/doVote.action", r -> {
			JSONObject m = r.member();
			JSONArray in = r.arr("jsonVoteResults");
			for (int i = 0; i < in.size(); i++) {
				JSONObject v = in.getJSONObject(i), option = r.db.get("voteOption", v.get("optionId"));
				if (option == null || !Db.eq(option.get("voteId"), v.get("voteId"))) {
					return Reply.text(500, "投票选项不存在");
				}
				Object activityId = r.db.get("vote", v.get("voteId")).get("storeActivityId");
				if (!"NORMAL".equals(r.db.get("storeActivity", activityId).get("status"))) {
					return Reply.text(500, "活动已取消");
				}
				if (r.db.first("voteResult", x -> Db.eq(x.get("storeActivityId"), activityId) && Db.eq(x.get("memberId"), m.get("id"))) != null) {
					return Reply.text(500, "您已经投过票了");
				}
				v.put("storeActivityId", activityId);
				v.put("memberId", m.get("id"));
			}
			in.forEach(v -> r.db.add("voteResult", (JSONObject) v));
			return null;
		});
		StandInServer.on("/crmVote/getStoreActivityVoteAndResult.action", r -> {
			List<JSONObject> results = r.db.where("voteResult", x -> Db.eq(x.get("storeActivityId"), r.p("storeActivityId")));
			JSONObject o = new JSONObject();
			o.put("voterCount", results.stream().map(x -> x.get("memberId")).distinct().count());
			o.put("votes", votes(r.db, r.p("storeActivityId")));
			o.put("voteResults", results.stream().collect(Collectors.groupingBy(x -> x.getLong("optionId"), Collectors.counting()))
					.entrySet().stream().map(e -> {
						JSONObject c = new JSONObject();
						c.put("optionId", e.getKey());
						c.put("count", e.getValue());
						return c;
					}).collect(Collectors.toList()));
			return o;
		});
	}

	/** The votes [{title, type, options:[{title}]}] of a new activity. */
	static void add(Db db, JSONObject activity, JSONArray votes) {
		for (int i = 0; i < votes.size(); i++) {
			JSONObject in = votes.getJSONObject(i), v = new JSONObject();
			v.put("storeActivityId", activity.get("id"));
			v.put("title", in.get("title"));
			v.put("type", in.get("type"));
			db.add("vote", v);
			JSONArray options = in.getJSONArray("options");
			for (int j = 0; options != null && j < options.size(); j++) {
				JSONObject o = new JSONObject();
				o.put("voteId", v.get("id"));
				o.put("title", options.getJSONObject(j).get("title"));
				db.add("voteOption", o);
			}
		}
	}

	private static List<JSONObject> votes(Db db, Object activityId) {
		return db.where("vote", v -> Db.eq(v.get("storeActivityId"), activityId)).stream().map(v -> {
			JSONObject o = Db.out(v, "storeActivityId", "number", "createTime");
			o.put("options", db.where("voteOption", x -> Db.eq(x.get("voteId"), v.get("id"))).stream()
					.map(x -> Db.out(x, "voteId", "number", "createTime")).collect(Collectors.toList()));
			return o;
		}).collect(Collectors.toList());
	}
}
