package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static stubserver.Store.s;

/** The legacy "mobile" XML API: {applicationPath}/mobile/{Action}.action (L1–L26). */
final class Legacy {
	private final StubServer server;
	private final Store st;

	Legacy(StubServer server, Store st) {
		this.server = server;
		this.st = st;
	}

	void handle(Req q, String action) throws Exception {
		switch (action) {
			case "GetUrl" -> {
				// 200 with this server's own URL, so the app keeps talking to the host it used
				Req.failIf(!st.companies.containsKey(q.param("cid", "")), 400);
				q.send(200, "text/plain; charset=UTF-8", "http://" + q.host() + st.appPath);
			}
			case "LoginEx" -> login(q);
			case "DeleteDeviceInfo" -> { // ログイン中でなくても受け付ける
				st.deviceTokens.remove(q.param("deviceInfo", ""));
				q.xml(new Xml().open("deviceInfoResponse").el("deviceInfo", q.param("deviceInfo", "")).close("deviceInfoResponse").toString());
			}
			default -> inSession(q, action);
		}
	}

	private void inSession(Req q, String action) throws Exception {
		StubServer.Session ses = server.session(q);
		boolean tying = action.equals("UserDeviceRelation");
		Req.failIf(ses == null || (ses.limit != null && !(tying && ses.limit.equals("device"))), 401);
		ObjectNode user = st.users.get(ses.userId);
		switch (action) {
			case "UserDeviceRelation" -> {
				ArrayNode devices = user.withArray("devices");
				if (!Store.has(devices, q.param("deviceId", ""))) {
					devices.add(q.param("deviceId", ""));
				}
				ses.limit = null;
				q.xml(new Xml().open("userDeviceRelationResponse").el("deviceId", q.param("deviceId", ""))
						.el("deviceName", q.param("deviceName", "")).close("userDeviceRelationResponse").toString());
			}
			case "RegisterDeviceInfo" -> {
				st.deviceTokens.put(q.param("deviceInfo", ""), ses.userId);
				q.xml(new Xml().open("deviceInfoResponse").el("deviceInfo", q.param("deviceInfo", "")).close("deviceInfoResponse").toString());
			}
			case "TaskListAll" -> taskList(q, user);
			case "GetTask" -> {
				ObjectNode task = st.tasks.get(q.param("taskId", ""));
				Req.failIf(task == null || !st.taskVisible(user, task), 404);
				q.xml(task(new Xml().open("taskListResponse"), task).close("taskListResponse").toString());
			}
			case "ReportDetail" -> reportDetail(q);
			case "Template" -> {
				ObjectNode t = st.template(q.param("templateId", ""), q.param("templateVersion", ""));
				Req.failIf(t == null, 404);
				q.xml(template(new Xml(), t, "templateResponse").toString());
			}
			case "TemplateListAll" -> templateList(q, user);
			case "PlaceListAll" -> placeList(q, user);
			case "GroupList" -> {
				Xml x = new Xml().open("groupListResponse");
				for (String gid : st.groupsOf(user)) {
					ObjectNode g = st.groups.get(gid);
					if (g != null) {
						x.open("group").el("groupId", gid).el("groupName", s(g, "name")).el("update", s(g, "updated")).close("group");
					}
				}
				q.xml(x.close("groupListResponse").toString());
			}
			case "UserListAll" -> userList(q, user);
			case "Image" -> {
				Xml x = new Xml().open("imageResponse");
				for (String id : q.param("imageId", "").split(",")) {
					ObjectNode img = st.images.get(id.trim());
					if (img != null) {
						x.open("image").el("id", s(img, "id")).el("update", s(img, "updated")).el("data", s(img, "data")).close("image");
					}
				}
				q.xml(x.close("imageResponse").toString());
			}
			case "GetReportID" -> q.send(200, "text/plain; charset=UTF-8", st.newId());
			case "DeleteTask" -> {
				ObjectNode t = st.tasks.get(q.param("taskId", ""));
				Req.failIf(t == null, 404);
				t.put("active", false);
				t.put("updated", st.stamp());
				reply(q, List.of(s(t, "id")));
			}
			case "TaskReportRegist", "ReportRegist", "UpdateTask", "SyncNewTasks" -> upload(q, action, upload(q), ses.userId);
			default -> q.send(404, null, (String) null);
		}
	}

	// ------------------------------------------------------------------ login

	private void login(Req q) throws Exception {
		ObjectNode u = st.users.get(q.param("userId", ""));
		String cid = q.param("companyId", "");
		ObjectNode company = st.companies.get(cid);
		Req.failIf(u == null || company == null || !s(u, "companyId").equals(cid) || !Store.active(u), 401);
		if (u.path("locked").asBoolean()) {
			q.send(401, "text/plain; charset=UTF-8", "7"); // アカウントロック
			return;
		}
		Req.failIf(!md5Hex(s(u, "password")).equalsIgnoreCase(q.param("password", "")), 401);
		String status = "0";
		if (u.path("passwordExpired").asBoolean()) {
			status = "1";
		} else if (u.path("requireDeviceTying").asBoolean() && !Store.has(u.path("devices"), q.param("deviceId", ""))) {
			status = "2";
		}
		StubServer.Session ses = server.newSession(s(u, "id"), status.equals("0") ? null : status.equals("1") ? "password" : "device");
		Xml x = new Xml().open("loginResponse").el("sessionId", ses.id).el("secure", company.path("secure").asText("false"))
				.el("loginStatus", status)
				.open("user").el("userId", s(u, "id")).el("userName", s(u, "name")).el("update", s(u, "updated")).close("user")
				.el("autoLogoutPeriod", company.path("autoLogoutPeriod").asText(""))
				.el("autoLogoutFlg", company.path("autoLogoutFlg").asText(""))
				.el("sendMiddleFlg", company.path("sendMiddleFlg").asText(""));
		q.xml(x.close("loginResponse").toString());
	}

	static String md5Hex(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ tasks and reports

	private void taskList(Req q, ObjectNode user) throws Exception {
		String from = Store.day(q.param("executionDate", ""));
		String to = q.param("executionDateEnd") == null ? from : Store.day(q.param("executionDateEnd"));
		Req.failIf(from.isEmpty() || to.isEmpty(), 400);
		Xml x = new Xml().open("taskListResponse");
		st.tasks.values().stream().filter(t -> st.taskVisible(user, t) && Store.day(s(t, "date")).compareTo(from) >= 0
				&& Store.day(s(t, "date")).compareTo(to) <= 0).sorted(Comparator.comparing(t -> s(t, "date"))).forEach(t -> task(x, t));
		q.xml(x.close("taskListResponse").toString());
	}

	/** One R-TASK element. */
	private Xml task(Xml x, ObjectNode t) {
		ObjectNode group = st.groups.get(s(t, "groupId"));
		ObjectNode user = st.users.get(s(t, "userId"));
		ObjectNode place = st.places.get(s(t, "placeId"));
		x.open("task").el("taskId", s(t, "id")).el("groupId", s(t, "groupId")).el("groupName", s(group, "name"))
				.el("indicatorId", s(t, "userId")).el("indicatorName", s(user, "name"))
				.el("executionTime", s(t, "date")).el("taskName", s(t, "name"))
				.el("placeId", s(t, "placeId")).el("placeName", s(place, "name")).el("placeAddress", s(place, "address"))
				.el("latitude", s(place, "latitude")).el("longitude", s(place, "longitude"))
				.el("scaleDenominator", s(place, "scale"))
				.el("templateId", s(t, "templateId")).el("templateVersion", s(t, "templateVersion"))
				.el("taskStates", Store.STATES.getOrDefault(s(t, "status"), 10))
				.el("effectiveFlg", Store.active(t)).el("update", s(t, "updated"))
				.el("registeredReport", st.reports.containsKey(s(t, "id")));
		if (t.has("comment")) {
			x.el("comment", s(t, "comment"));
		}
		return x.close("task");
	}

	/** R-REPORT: the report's items; a child form item lists its registered child reports. */
	private void reportDetail(Req q) throws Exception {
		String id = q.param("taskId", "");
		ObjectNode rep = st.reports.get(id);
		ObjectNode task = st.tasks.get(id);
		Req.failIf(rep == null && task == null, 404);
		Xml x = new Xml().open("reportDetailResponse").el("taskId", id)
				.el("update", rep != null ? s(rep, "updated") : s(task, "updated"));
		Map<String, List<ObjectNode>> children = new HashMap<>();
		for (ObjectNode c : st.children(id)) {
			children.computeIfAbsent(s(c, "itemId"), k -> new ArrayList<>()).add(c);
		}
		Set<String> itemIds = new LinkedHashSet<>();
		for (JsonNode item : rep == null ? Store.JSON.createArrayNode() : rep.path("items")) {
			String itemId = s(item, "itemId");
			if (children.containsKey(itemId)) {
				itemIds.add(itemId);
				continue;
			}
			x.open("item").el("itemId", itemId).el("itemValue", s(item, "value"));
			item.path("options").fields().forEachRemaining(e -> x.option(e.getKey(), e.getValue().asText()));
			x.el("order", item.path("order").asInt(1)).close("item");
		}
		itemIds.addAll(children.keySet());
		for (String itemId : itemIds) {
			x.open("item").el("itemId", itemId);
			for (ObjectNode c : children.get(itemId)) {
				x.open("childReport").el("reportId", s(c, "id")).el("order", c.path("order").asInt(1))
						.el("templateId", s(c, "templateId")).el("templateVersion", s(c, "templateVersion")).close("childReport");
			}
			x.close("item");
		}
		q.xml(x.close("reportDetailResponse").toString());
	}

	// ------------------------------------------------------------------ uploads

	/** The uploaded XML file (multipart part "report"); 412 when an md5 part does not match it. */
	private static Element upload(Req q) throws Exception {
		byte[] file = q.parts.get("report");
		Req.failIf(file == null, 400);
		byte[] md5 = q.parts.get("md5");
		Req.failIf(md5 != null && !Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(file))
				.equals(new String(md5, StandardCharsets.US_ASCII).trim()), 412);
		return Xml.parse(file);
	}

	private void upload(Req q, String action, Element root, String uid) throws Exception {
		Element regist = Xml.child(root, "taskRegist");
		Element isMiddle = Xml.find(root, "isMiddle");
		boolean middle = isMiddle != null && isMiddle.getTextContent().trim().equals("true");
		List<String> ids = new ArrayList<>();
		switch (action) {
			case "UpdateTask" -> {
				Map<String, String> f = Xml.fields(Xml.child(regist, "task"));
				ObjectNode t = st.tasks.get(f.getOrDefault("taskId", ""));
				Req.failIf(t == null || !Store.active(t), 404);
				st.updateTask(t, f, uid);
				ids.add(s(t, "id"));
			}
			case "SyncNewTasks" -> {
				for (Element e : Xml.children(regist, "task")) {
					Map<String, String> fields = Xml.fields(e);
					String id = fields.getOrDefault("taskId", "");
					ObjectNode known = st.tasks.get(id);
					if (id.isEmpty() || id.startsWith("N")) {
						ids.add(s(st.addTask(fields, uid, "registered"), "id"));
					} else if (known != null && Store.active(known)) {
						st.updateTask(known, fields, uid);
						ids.add(id);
					} else {
						ids.add("-1"); // 登録できないタスク(端末側で保留のまま)
					}
				}
				for (Element e : Xml.children(Xml.child(root, "deletedTasks"), "deletedTask")) {
					ObjectNode gone = st.tasks.get(e.getTextContent().trim());
					if (gone != null) {
						gone.put("active", false);
						gone.put("updated", st.stamp());
					}
				}
			}
			case "TaskReportRegist" -> {
				if (regist != null) {
					// 新規タスク＋報告内容
					ObjectNode nt = st.addTask(Xml.fields(Xml.child(regist, "task")), uid, middle ? "middle" : "reported");
					nt.put("reporter", uid);
					Element report = Xml.child(Xml.child(root, "reportRequest"), "report");
					st.putReport(s(nt, "id"), s(nt, "id"), items(report), s(nt, "templateId"), s(nt, "templateVersion"), middle);
					ids.add(s(nt, "id"));
				} else {
					// 子帳票(フォーム)の報告内容
					Map<String, String> ff = Xml.fields(root);
					Req.failIf(!st.tasks.containsKey(ff.getOrDefault("taskId", "")), 404);
					String rid = ff.getOrDefault("reportId", "");
					if (rid.isEmpty() || rid.startsWith("N")) {
						rid = st.newId();
					}
					Element report = Xml.child(Xml.child(root, "reportRegist"), "report");
					ObjectNode old = st.reports.get(rid);
					ArrayNode items = report != null ? items(report)
							: old != null ? (ArrayNode) old.path("items").deepCopy() : Store.JSON.createArrayNode();
					ObjectNode r = st.putReport(rid, ff.get("taskId"), items, ff.getOrDefault("templateId", ""), ff.getOrDefault("templateVersion", ""), middle);
					r.put("parentId", ff.getOrDefault("parentId", ""));
					r.put("itemId", ff.getOrDefault("itemId", ""));
					r.put("order", Integer.parseInt(ff.getOrDefault("order", "1").trim()));
					ids.add(rid);
				}
			}
			default -> { // ReportRegist
				Element request = Xml.child(root, "reportRequest");
				Element report = Xml.child(request, "report");
				String taskId = Xml.text(report, "taskId");
				ObjectNode rt = taskId == null ? null : st.tasks.get(taskId);
				Req.failIf(rt == null || !Store.active(rt), 404);
				ObjectNode r = st.putReport(taskId, taskId, items(report), s(rt, "templateId"), s(rt, "templateVersion"), middle);
				rt.put("status", middle ? "middle" : "reported");
				rt.put("reporter", uid);
				rt.put("updated", s(r, "updated"));
				ids.add(taskId);
			}
		}
		reply(q, ids);
	}

	/** The <item> elements of an uploaded <report>: {itemId, order, value, options{name: value}}. */
	private static ArrayNode items(Element report) {
		ArrayNode items = Store.JSON.createArrayNode();
		Map<String, Integer> orders = new HashMap<>();
		for (Element e : Xml.children(report, "item")) {
			ObjectNode item = items.addObject();
			String itemId = Xml.text(e, "itemId");
			item.put("itemId", itemId);
			item.put("order", orders.merge(itemId, 1, Integer::sum));
			String value = Xml.text(e, "itemValue");
			item.put("value", value == null ? "" : value);
			ObjectNode options = item.putObject("options");
			for (Element o : Xml.children(e, "optionValue")) {
				options.put(o.getAttribute("name"), o.getTextContent());
			}
		}
		return items;
	}

	private static void reply(Req q, List<String> taskIds) throws Exception {
		Xml x = new Xml().open("taskIdResponse");
		for (String id : taskIds) {
			x.el("taskId", id);
		}
		q.xml(x.close("taskIdResponse").toString());
	}

	// ------------------------------------------------------------------ master data

	/** R-TEMPLATE, ended by endName ("templateResponse" or "template"). */
	Xml template(Xml x, ObjectNode t, String endName) {
		x.open(endName).el("templateId", s(t, "id")).el("templateVersion", s(t, "version"))
				.el("templateName", s(t, "name")).el("itemCount", t.path("items").size())
				.el("formatId", s(t, "formatId")).el("update", s(t, "updated"))
				.el("pastReference", t.path("pastReference").asBoolean());
		for (JsonNode i : t.path("items")) {
			x.open("item").el("itemId", s(i, "id")).el("itemName", s(i, "name")).el("itemType", s(i, "type"))
					.el("itemLength", i.path("length").asLong()).el("required", i.path("required").asBoolean())
					.el("inputLimitation", s(i, "control")).el("initialValue", s(i, "value"))
					.el("initialInputMode", s(i, "mode")).el("multiline", i.path("multiline").asBoolean())
					.el("widthUnit", i.path("unit").asText("R")).el("width", i.path("width").asLong())
					.el("height", i.path("height").asLong()).el("repeatCount", i.path("count").asLong(1))
					.el("innerTemplateId", s(i, "innerTemplateId")).el("innerTemplateVersion", s(i, "innerTemplateVersion"))
					.el("maxValue", s(i, "maxValue")).el("minValue", s(i, "minValue"))
					.el("outOfRangeEnable", i.path("outOfRangeEnable").asBoolean())
					.el("requiredMiddle", i.path("requiredMiddle").asBoolean())
					.el("description", s(i, "description")).el("meterId", i.path("meterId").asLong());
			boolean tree = s(i, "type").equals("A");
			for (JsonNode c : i.path("choices")) {
				x.open("choice").el("choiceId", s(c, "id")).el("choiceLabel", s(c, "label"));
				if (tree) {
					x.el("choiceValue", c.path("value").asInt()).el("choiceParent", s(c, "parent")).el("choiceDepth", c.path("depth").asInt());
				}
				ObjectNode img = st.images.get(s(c, "imageId"));
				if (img != null) {
					x.el("id", s(img, "id")).el("update", s(img, "updated"));
				}
				x.close("choice");
			}
			x.close("item");
		}
		return x.close(endName);
	}

	/** What the app holds: key → update instant, from an uploaded list (templates.xml / places.xml). */
	private static Map<String, Instant> clientList(Element root, String listName, String entry, String... keys) {
		Map<String, Instant> map = new HashMap<>();
		for (Element e : Xml.children(Xml.child(root, listName), entry)) {
			StringBuilder key = new StringBuilder();
			for (String k : keys) {
				key.append(Xml.text(e, k)).append('\t');
			}
			map.put(key.toString(), Store.parse(Xml.text(e, "update"), false));
		}
		return map;
	}

	private static boolean newer(String updated, Instant client) {
		Instant server = Store.parse(updated, false);
		return client == null || server == null || server.isAfter(client);
	}

	private List<String> sharedGroups(ObjectNode user, JsonNode entity) {
		return Store.texts(entity.path("groups")).filter(st.groupsOf(user)::contains).collect(Collectors.toList());
	}

	/** A relation element (groupId + the entity's id under idTag) per group the user shares with each entity. */
	private void relations(Xml x, String tag, ObjectNode user, List<ObjectNode> entities, String idTag) {
		for (ObjectNode e : entities) {
			for (String gid : sharedGroups(user, e)) {
				x.open(tag).el("groupId", gid).el(idTag, s(e, "id")).close(tag);
			}
		}
	}

	private void templateList(Req q, ObjectNode user) throws Exception {
		Map<String, Instant> held = clientList(upload(q), "templateListResponse", "template", "templateId", "templateVersion");
		Xml x = new Xml().open("smartAttack").open("templateListResponse");
		for (ObjectNode t : st.templates.values()) {
			if (st.sharesGroup(user, t) && Store.active(t) && newer(s(t, "updated"), held.get(s(t, "id") + "\t" + s(t, "version") + "\t"))) {
				template(x, t, "template");
			}
		}
		relations(x.close("templateListResponse").open("templateGroupRelationResponse"), "templateGroupRelation", user,
				st.templates.values().stream().filter(t -> st.latestTemplate(s(t, "id")) == t && Store.active(t)).collect(Collectors.toList()), "templateId");
		q.xml(x.close("templateGroupRelationResponse").close("smartAttack").toString());
	}

	private void placeList(Req q, ObjectNode user) throws Exception {
		Map<String, Instant> held = clientList(upload(q), "placeListResponse", "place", "placeId");
		List<ObjectNode> mine = st.places.values().stream().filter(p -> st.sharesGroup(user, p) && Store.active(p)).collect(Collectors.toList());
		Xml x = new Xml().open("smartAttack").open("placeListResponse");
		for (ObjectNode p : mine) {
			if (newer(s(p, "updated"), held.get(s(p, "id") + "\t"))) {
				x.open("place").el("placeId", s(p, "id")).el("placeName", s(p, "name")).el("placeAddress", s(p, "address"))
						.el("latitude", s(p, "latitude")).el("longitude", s(p, "longitude"))
						.el("scaleDenominator", s(p, "scale")).el("pref", s(p, "pref")).el("update", s(p, "updated")).close("place");
			}
		}
		relations(x.close("placeListResponse").open("placeGroupRelationResponse"), "placeGroupRelation", user, mine, "placeId");
		x.close("placeGroupRelationResponse").open("folderRelationResponse");
		for (ObjectNode p : mine) {
			if (!s(p, "folderId").isEmpty()) {
				x.open("folderRelation").el("folderId", s(p, "folderId")).el("placeId", s(p, "id")).close("folderRelation");
			}
		}
		q.xml(x.close("folderRelationResponse").close("smartAttack").toString());
	}

	private void userList(Req q, ObjectNode user) throws Exception {
		List<ObjectNode> users = st.usersSharingGroups(user);
		Xml x = new Xml().open("smartAttack").open("userListResponse");
		for (ObjectNode u : users) {
			x.open("user").el("userId", s(u, "id")).el("userName", s(u, "name")).el("update", s(u, "updated")).close("user");
		}
		relations(x.close("userListResponse").open("userGroupRelationResponse"), "userGroupRelation", user, users, "userId");
		q.xml(x.close("userGroupRelationResponse").close("smartAttack").toString());
	}
}
