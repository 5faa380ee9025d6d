// Stand-in for the app's backend: crmImageManage / crmAlbumManage endpoints of the stand-in server.
package com.jalralor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Images keep (category, dataId, function) or (albumId, index); their bytes are in Db.blobs. */
class Images {
	static void register() {
		StandInServer.open("/crmImageManage/getImage.action", r -> {
			JSONObject i = r.p("imageId") != null ? r.db.get("image", r.p("imageId")) : latest(r.db, r.p("category"), r.p("dataId"), r.p("function"));
			if (i == null && "shop".equals(r.p("category")) && "logo".equals(r.p("function"))) {
				JSONObject s = r.db.get("store", r.p("dataId"));
				i = s == null ? null : latest(r.db, "shopApply", s.get("applyId"), "shopapply_shoplogo");
			}
			return bytes(r.db, i);
		});
		StandInServer.on("/crmImageManage/uploadImage.action", r -> {
			if (r.p("category") == null || r.p("dataId") == null || r.p("function") == null) {
				return Reply.text(500, "图片参数不完整");
			}
			JSONObject i = new JSONObject();
			for (String k : List.of("category", "dataId", "function", "description")) {
				i.put(k, r.p(k));
			}
			return add(r, i);
		});
		StandInServer.on("/crmImageManage/uploadImageToAlbum.action", r -> {
			JSONObject a = album(r.db, r.p("category"), r.p("dataId"), r.p("albumName"));
			if (a == null) {
				a = new JSONObject();
				a.put("category", r.p("category"));
				a.put("dataId", r.p("dataId"));
				a.put("name", r.p("albumName"));
				r.db.add("album", a);
			}
			JSONObject i = new JSONObject();
			i.put("albumId", a.get("id"));
			i.put("index", r.p("index") != null ? r.i("index", 0) : images(r.db, a.get("id")).size());
			i.put("description", r.p("description"));
			return add(r, i);
		});
		StandInServer.on("/crmImageManage/changeAlbumImages.action", r -> {
			List<JSONObject> in = images(r.db, r.p("albumId"));
			r.arr("jsonRemoveIds").forEach(id -> in.stream().filter(i -> Db.eq(i.get("id"), id)).forEach(i -> r.db.remove("image", i.get("id"))));
			JSONArray modify = r.arr("jsonModifyImages");
			for (int k = 0; k < modify.size(); k++) {
				JSONObject m = modify.getJSONObject(k);
				in.stream().filter(i -> Db.eq(i.get("id"), m.get("imageId"))).forEach(i -> i.put("index", m.getIntValue("index")));
			}
			return null;
		});
		StandInServer.on("/crmAlbumManage/getOneAlbumWithImageList.action", r -> {
			JSONObject a = album(r.db, r.p("category"), r.p("dataId"), r.p("albumName")), o = new JSONObject();
			o.put("album", Db.out(a, "number", "createTime"));
			o.put("imageList", a == null ? List.of() : images(r.db, a.get("id")).stream().map(i -> Db.out(i, "albumId", "number", "createTime"))
					.collect(Collectors.toList()));
			return o;
		});
		StandInServer.open("/crmAlbumManage/getAlbumImageByIndex.action", r -> {
			JSONObject a = r.p("albumId") != null ? r.db.get("album", r.p("albumId")) : album(r.db, r.p("category"), r.p("dataId"), r.p("albumName"));
			List<JSONObject> list = a == null ? List.of() : images(r.db, a.get("id"));
			int index = r.i("index", 0);
			return bytes(r.db, index < list.size() ? list.get(index) : null);
		});
	}

	private static Object add(Req r, JSONObject i) {
		if (r.files.get("file") == null) {
			return Reply.text(500, "没有上传文件");
		}
		r.db.add("image", i);
		r.db.blobs.put(i.getLong("id"), r.files.get("file"));
		JSONObject o = new JSONObject();
		o.put("id", i.get("id"));
		return o;
	}

	private static Object bytes(Db db, JSONObject image) {
		return image == null ? Reply.text(404, "") : db.blobs.get(image.getLong("id"));
	}

	/** The dataId as given plus the id and number of the record it names (the app uses either for member, employee, service ...). */
	private static Set<String> keys(Db db, String category, Object dataId) {
		JSONObject o = dataId == null ? null : db.find("shop".equals(category) ? "store" : category, dataId);
		return o == null ? Set.of(String.valueOf(dataId)) : new HashSet<>(Arrays.asList(String.valueOf(dataId), o.getString("id"), o.getString("number")));
	}

	private static JSONObject latest(Db db, String category, Object dataId, String function) {
		Set<String> keys = keys(db, category, dataId);
		List<JSONObject> found = db.where("image", i -> Db.eq(i.get("category"), category) && Db.eq(i.get("function"), function) && keys.contains(i.getString("dataId")));
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private static JSONObject album(Db db, String category, Object dataId, String name) {
		Set<String> keys = keys(db, category, dataId);
		return db.first("album", a -> Db.eq(a.get("category"), category) && keys.contains(a.getString("dataId")) && Objects.equals(a.get("name"), name));
	}

	private static List<JSONObject> images(Db db, Object albumId) {
		List<JSONObject> list = db.where("image", i -> Db.eq(i.get("albumId"), albumId));
		list.sort(Comparator.comparing((JSONObject i) -> i.getIntValue("index")).thenComparing(i -> i.getLongValue("id")));
		return list;
	}
}
