// Stand-in for the app's backend: crmEvaluateManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Customers rate employees in the members' app; ratings are records of kind "evaluate" {employeeId, score, createTime, serviceRecordId (the service rated)}. */
class Evaluate {
	static void register() {
		StandInServer.on("/crmEvaluateManage/getEvaluateSingleReport.action", r -> {
			List<JSONObject> all = of(r);
			JSONObject o = new JSONObject();
			o.put("lastWeek", average(since(all, LocalDate.now().minusDays(7))));
			o.put("lastMonth", average(since(all, LocalDate.now().minusMonths(1))));
			o.put("lastYear", average(since(all, LocalDate.now().minusYears(1))));
			o.put("currentYear", average(since(all, LocalDate.now().withDayOfYear(1))));
			return o;
		});
		StandInServer.on("/crmEvaluateManage/getEvaluatesReport.action", r -> {
			List<JSONObject> all = of(r);
			JSONObject o = new JSONObject();
			o.put("lastWeek", series(since(all, LocalDate.now().minusDays(7)), LocalDate::toString));
			o.put("lastMonth", series(since(all, LocalDate.now().minusMonths(1)), LocalDate::toString));
			o.put("lastYear", series(since(all, LocalDate.now().minusYears(1)), d -> d.getYear() + "-" + d.getMonthValue() + "月"));
			return o;
		});
	}

	/** Ratings of the employee given by id or number. */
	private static List<JSONObject> of(Req r) {
		JSONObject e = r.db.find("employee", r.p("empId"));
		return e == null ? List.of() : r.db.where("evaluate", x -> Db.eq(x.get("employeeId"), e.get("id")));
	}

	private static LocalDate day(JSONObject x) {
		return Instant.ofEpochMilli(x.getLongValue("createTime")).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static List<JSONObject> since(List<JSONObject> all, LocalDate from) {
		return all.stream().filter(x -> !day(x).isBefore(from)).collect(Collectors.toList());
	}

	private static Double average(List<JSONObject> list) {
		return list.isEmpty() ? null : list.stream().mapToDouble(x -> x.getDoubleValue("score")).average().getAsDouble();
	}

	/** Average score per day or month, in date order: [{cdate, score}]. */
	private static List<JSONObject> series(List<JSONObject> list, Function<LocalDate, String> label) {
		Map<LocalDate, List<JSONObject>> by = new TreeMap<>(list.stream().collect(Collectors.groupingBy(x -> day(x))));
		Map<String, List<JSONObject>> labelled = new LinkedHashMap<>();
		by.forEach((d, xs) -> labelled.computeIfAbsent(label.apply(d), k -> new ArrayList<>()).addAll(xs));
		return labelled.entrySet().stream().map(e -> {
			JSONObject o = new JSONObject();
			o.put("cdate", e.getKey());
			o.put("score", average(e.getValue()));
			return o;
		}).collect(Collectors.toList());
	}
}
