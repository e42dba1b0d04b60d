package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import static stubserver.Store.s;

/** The JSON REST API under /sa/api/ (J1–J26 and the calls fixed in api-shapes.md). */
final class Rest {
	static final String BASE = "/sa/api/";
	private final StubServer server;
	private final Store st;

	Rest(StubServer server, Store st) {
		this.server = server;
		this.st = st;
	}

	private static ObjectNode obj() {
		return Store.JSON.createObjectNode();
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	void handle(Req q, String p) throws Exception {
		if (p.equals("session")) {
			// J1: セッションIDからユーザー情報(XML)
			StubServer.Session ses = server.sessions.get(q.param("sessionId", ""));
			ObjectNode u = ses == null || ses.limit != null ? null : st.users.get(ses.userId);
			if (u == null) {
				q.send(401, null, (String) null);
			} else {
				q.xml(new Xml().open("user").el("id", s(u, "id")).el("name", s(u, "name")).el("updated", s(u, "updated")).close("user").toString());
			}
			return;
		}
		if (p.equals("users/password.json") && q.method.equals("PUT")) {
			password(q);
			return;
		}
		StubServer.Session ses = server.session(q);
		Req.failIf(ses == null || ses.limit != null, 401);
		ObjectNode me = st.users.get(ses.userId);
		Matcher m;
		if (p.equals("logout")) {
			server.sessions.remove(ses.id);
			q.send(204, null, (String) null);
		} else if (p.equals("tasks.json")) {
			tasks(q, me);
		} else if ((m = match("tasks/([^/]+)\\.json", p)) != null) {
			ObjectNode t = st.tasks.get(m.group(1));
			Req.failIf(t == null || !st.taskVisible(me, t), 404);
			q.json(200, obj().set("task", task(t, true, q.param("report", "false").equals("true"))));
		} else if ((m = match("tasks/([^/]+)/items/([^/]+)/choices\\.json", p)) != null) {
			choices(q);
		} else if ((m = match("templates/([^/]+)/([^/]+)\\.json", p)) != null) {
			ObjectNode t = st.template(m.group(1), m.group(2));
			send(q, t == null ? null : obj().set("template", template(t)));
		} else if ((m = match("templates/([^/]+)\\.json", p)) != null) {
			ObjectNode t = st.latestTemplate(m.group(1));
			send(q, t == null ? null : obj().set("templates", obj().set("template", template(t))));
		} else if ((m = match("(images|voices)/(.+)\\.json", p)) != null) {
			byte[] data = st.blob(m.group(2));
			Req.failIf(data == null, 404);
			q.send(200, "application/octet-stream", data);
		} else if (p.equals("groups.json")) {
			q.json(200, page(q, p, "groups", "group", st.groupsOf(user(q, me)).stream().filter(st.groups::containsKey)
					.map(g -> named(st.groups.get(g))).collect(Collectors.toList())));
		} else if (p.equals("users.json")) {
			String group = q.param("group");
			q.json(200, page(q, p, "users", "user", (group != null ? new ArrayList<>(st.users.values()) : st.usersSharingGroups(user(q, me)))
					.stream().filter(u -> (group == null || Store.has(u.path("groups"), group)) && updatedFrom(q, u))
					.map(Rest::named).collect(Collectors.toList())));
		} else if (p.equals("places.json")) {
			q.json(200, page(q, p, "places", "place", st.places.values().stream()
					.filter(pl -> st.sharesGroup(user(q, me), pl) && updatedFrom(q, pl)).map(Rest::place).collect(Collectors.toList())));
		} else if (p.equals("places/relations.json")) {
			q.json(200, page(q, p, "folders", "folder", st.places.values().stream()
					.filter(pl -> st.sharesGroup(me, pl) && !s(pl, "folderId").isEmpty())
					.map(pl -> obj().put("folderId", s(pl, "folderId")).put("placeId", s(pl, "id"))).collect(Collectors.toList())));
		} else if (p.equals("templates.json")) {
			q.json(200, page(q, p, "templates", "template", st.templates.values().stream()
					.filter(t -> st.sharesGroup(user(q, me), t) && updatedFrom(q, t)).map(this::template).collect(Collectors.toList())));
		} else if ((m = match("(users|groups)/([^/]+)/relations/(users|places|templates)\\.json", p)) != null) {
			relations(q, m.group(1).equals("users"), m.group(2), m.group(3));
		} else if ((m = match("users/([^/]+)\\.json", p)) != null) {
			ObjectNode u = st.users.get(m.group(1));
			send(q, u == null ? null : obj().set("user", named(u)));
		} else if ((m = match("places/([^/]+)\\.json", p)) != null) {
			ObjectNode pl = st.places.get(m.group(1));
			send(q, pl == null ? null : obj().set("place", place(pl)));
		} else if (p.equals("clientLog.json")) {
			st.clientLogs.add(Store.JSON.readTree(q.body).path("clientLog").path("body").asText(""));
			q.send(201, null, (String) null);
		} else if (p.equals("meterImages.json")) {
			meter(q);
		} else if (p.equals("server/settings/all.json")) {
			q.json(200, obj().set("settings", st.data.path("serverSettings").deepCopy()));
		} else if (p.equals("contractors.json")) {
			JsonNode c = st.data.path("contractor");
			String url = s(c, "customMapUrl");
			q.json(200, obj().set("contractor", obj().put("customMapUrl", url.startsWith("/") ? "http://" + q.host() + url : url)
					.put("customMapParameters", s(c, "customMapParameters"))));
		} else {
			q.send(404, null, (String) null);
		}
	}

	private static void send(Req q, JsonNode json) throws Exception {
		Req.failIf(json == null, 404);
		q.json(200, json);
	}

	/** The "user" query parameter's user, or the session's own. */
	private ObjectNode user(Req q, ObjectNode me) {
		ObjectNode u = st.users.get(q.param("user", ""));
		return u != null ? u : me;
	}

	private static boolean updatedFrom(Req q, JsonNode entity) {
		Instant from = Store.parse(q.param("updated_from"), false);
		Instant updated = Store.parse(s(entity, "updated"), false);
		return from == null || updated == null || !updated.isBefore(from);
	}

	/** {plural: {singular: [...], link?}}; a next link while more entries follow the page. */
	private static ObjectNode page(Req q, String path, String plural, String singular, List<? extends JsonNode> all) {
		int limit = Math.max(1, q.intParam("limit", 100));
		int offset = Math.max(0, q.intParam("offset", 0));
		ObjectNode content = obj();
		ArrayNode array = content.putArray(singular);
		for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
			array.add(all.get(i));
		}
		if (offset + limit < all.size()) {
			content.putObject("link").put("@rel", "next").put("@href", BASE + path + "?limit=" + limit + "&offset=" + (offset + limit));
		}
		return (ObjectNode) obj().set(plural, content);
	}

	// ------------------------------------------------------------------ entities

	private static ObjectNode named(JsonNode n) {
		return obj().put("id", s(n, "id")).put("name", s(n, "name")).put("active", Store.active(n)).put("updated", s(n, "updated"));
	}

	private static ObjectNode place(JsonNode p) {
		ObjectNode o = named(p).put("address", s(p, "address")).put("pref", p.path("pref").asInt());
		o.put("latitude", p.path("latitude").asDouble()).put("longitude", p.path("longitude").asDouble()).put("scale", p.path("scale").asLong());
		return o;
	}

	/** T-JSON; an item's "order" is its id (the app takes the id from "order" and matches reports on "id"). */
	private ObjectNode template(ObjectNode t) {
		ObjectNode o = obj().put("id", s(t, "id")).put("active", Store.active(t)).put("name", s(t, "name"))
				.put("version", s(t, "version")).put("updated", s(t, "updated")).put("count", t.path("items").size())
				.put("pastReference", t.path("pastReference").asBoolean());
		o.putObject("formats").putObject("format").put("id", s(t, "formatId"));
		ArrayNode items = o.putObject("items").putArray("item");
		for (JsonNode i : t.path("items")) {
			ObjectNode it = items.addObject().put("id", s(i, "id")).put("order", s(i, "id"));
			for (String f : List.of("name", "type", "control", "mode", "value", "innerTemplateId", "innerTemplateVersion",
					"maxValue", "minValue", "description")) {
				it.put(f, s(i, f));
			}
			it.put("length", i.path("length").asLong()).put("required", i.path("required").asBoolean())
					.put("multiline", i.path("multiline").asBoolean()).put("unit", i.path("unit").asText("R"))
					.put("width", i.path("width").asLong()).put("height", i.path("height").asLong())
					.put("count", i.path("count").asLong(1)).put("outOfRangeEnable", i.path("outOfRangeEnable").asBoolean())
					.put("requiredMiddle", i.path("requiredMiddle").asBoolean()).put("meterId", i.path("meterId").asLong());
			if (i.path("choices").size() > 0) {
				ArrayNode choices = it.putObject("choices").putArray("choice");
				for (JsonNode c : i.path("choices")) {
					choices.addObject().put("id", s(c, "id")).put("label", s(c, "label")).put("value", c.path("value").asInt())
							.put("parent", s(c, "parent")).put("depth", c.path("depth").asInt())
							.put("imageId", c.path("imageId").asText("0"));
				}
			}
		}
		return o;
	}

	static String apiStatus(String status) {
		switch (status) {
			case "middle":
				return "send";
			case "reported":
			case "back":
			case "confirmed":
				return status;
			default:
				return "new";
		}
	}

	/** A task; in the detail (J4) its template is the full T-JSON, since the app may import it from there. */
	private ObjectNode task(ObjectNode t, boolean detail, boolean fullReport) {
		ObjectNode group = st.groups.get(s(t, "groupId"));
		ObjectNode user = st.users.get(s(t, "userId"));
		ObjectNode reporter = st.users.get(t.path("reporter").asText(s(t, "userId")));
		ObjectNode place = st.places.get(s(t, "placeId"));
		ObjectNode template = st.template(s(t, "templateId"), s(t, "templateVersion"));
		ObjectNode o = obj().put("id", s(t, "id")).put("name", s(t, "name")).put("date", s(t, "date"))
				.put("updated", s(t, "updated")).put("status", apiStatus(s(t, "status"))).put("active", Store.active(t));
		if (t.has("comment")) {
			o.put("comment", s(t, "comment"));
		}
		o.putObject("group").put("id", s(t, "groupId")).put("name", s(group, "name"));
		o.putObject("user").put("id", s(t, "userId")).put("name", s(user, "name"));
		o.putObject("reporter").put("account", s(reporter, "id")).put("name", s(reporter, "name"));
		ObjectNode pl = place == null ? obj().put("id", "").put("name", "").put("address", "") : place(place);
		o.set("place", pl.without(List.of("active", "updated", "pref")));
		o.set("template", detail && template != null ? template(template)
				: obj().put("id", s(t, "templateId")).put("version", s(t, "templateVersion")).put("name", s(template, "name")));
		ObjectNode rep = st.reports.get(s(t, "id"));
		if (rep != null) {
			o.set("report", fullReport ? report(rep) : obj().put("taskId", s(rep, "id")).put("updated", s(rep, "updated")));
		}
		return o;
	}

	/** R-JSON of a stored report; child form items carry their child reports as innerReports. */
	private ObjectNode report(ObjectNode rep) {
		String id = s(rep, "id");
		ObjectNode r = obj().put("taskId", id).put("order", rep.path("order").asInt(1)).put("templateId", s(rep, "templateId"))
				.put("templateVersion", s(rep, "templateVersion")).put("updated", s(rep, "updated"));
		Map<String, List<ObjectNode>> children = new LinkedHashMap<>();
		for (ObjectNode c : st.children(id)) {
			children.computeIfAbsent(s(c, "itemId"), k -> new ArrayList<>()).add(c);
		}
		ArrayNode items = Store.JSON.createArrayNode();
		for (JsonNode item : rep.path("items")) {
			String itemId = s(item, "itemId");
			if (children.containsKey(itemId)) {
				continue;
			}
			ObjectNode ti = st.templateItem(s(rep, "templateId"), s(rep, "templateVersion"), itemId);
			String code = Store.code(ti);
			String v = s(item, "value");
			ObjectNode o = items.addObject().put("itemId", itemId);
			if (code.startsWith("P") || code.startsWith("V")) {
				if (!v.isEmpty()) {
					// the app takes the href's last segment as the blob's name and asks for {name}.json
					o.putObject("link").put("@href", BASE + (code.startsWith("P") ? "images/" : "voices/")
							+ id + "_" + itemId + "_" + s(item, "order"));
				}
			} else if (code.equals("NDX") || code.equals("NRX") || code.equals("ADX")) {
				String choiceId = v.substring(v.lastIndexOf(',') + 1);
				o.put("choiceId", choiceId).put("value", label(ti, choiceId));
			} else if (code.equals("EDX") && v.contains(":")) {
				o.put("code", v.substring(0, v.indexOf(':'))).put("value", v.substring(v.indexOf(':') + 1));
			} else {
				o.put("value", v);
			}
			ArrayNode options = Store.JSON.createArrayNode();
			item.path("options").fields().forEachRemaining(e -> options.addObject()
					.put("@name", e.getKey().equals("recordedTime") ? "date" : e.getKey().equals("horizontalAccuracy") ? "accuracy" : e.getKey())
					.put("$", e.getValue().asText()));
			if (options.size() > 0) {
				o.set("optionValue", options);
			}
		}
		for (Map.Entry<String, List<ObjectNode>> e : children.entrySet()) {
			ArrayNode inner = items.addObject().put("itemId", e.getKey()).putObject("innerReports").putArray("report");
			for (ObjectNode c : e.getValue()) {
				inner.add(report(c));
			}
		}
		r.put("itemCount", items.size());
		if (items.size() == 1) {
			r.set("item", items.get(0));
		} else if (items.size() > 1) {
			r.set("item", items);
		}
		return r;
	}

	private static String label(JsonNode templateItem, String choiceId) {
		for (JsonNode c : templateItem == null ? Store.JSON.createArrayNode() : templateItem.path("choices")) {
			if (s(c, "id").equals(choiceId)) {
				return s(c, "label");
			}
		}
		return "";
	}

	// ------------------------------------------------------------------ calls

	/** J3: search keys task_name, from, to, group, user, place, template, reporter, status; order, limit. */
	private void tasks(Req q, ObjectNode me) throws Exception {
		String name = q.param("task_name", "");
		Instant from = Store.parse(q.param("from"), false);
		Instant to = Store.parse(q.param("to"), true);
		Set<String> groups = split(q.param("group"));
		Set<String> statuses = split(q.param("status"));
		boolean activeOnly = !"false".equals(q.param("active"));
		List<ObjectNode> found = new ArrayList<>();
		for (ObjectNode t : st.tasks.values()) {
			Instant date = Store.parse(s(t, "date"), false);
			if (!st.taskVisible(me, t) || (activeOnly && !Store.active(t)) || !s(t, "name").contains(name)
					|| (from != null && (date == null || date.isBefore(from))) || (to != null && (date == null || date.isAfter(to)))
					|| (!groups.isEmpty() && !groups.contains(s(t, "groupId")))
					|| (!statuses.isEmpty() && !statuses.contains(apiStatus(s(t, "status"))))
					|| !q.param("user", s(t, "userId")).equals(s(t, "userId"))
					|| !q.param("place", s(t, "placeId")).equals(s(t, "placeId"))
					|| !q.param("template", s(t, "templateId")).equals(s(t, "templateId"))
					|| (q.param("reporter") != null && !q.param("reporter").equals(s(t, "reporter")))) {
				continue;
			}
			found.add(t);
		}
		boolean asc = q.param("order", "desc").equals("asc");
		found.sort((a, b) -> (asc ? 1 : -1) * s(a, "date").compareTo(s(b, "date")));
		q.json(200, page(q, "tasks.json", "tasks", "task", found.stream().map(t -> task(t, false, false)).collect(Collectors.toList())));
	}

	private static Set<String> split(String s) {
		return s == null || s.isEmpty() ? Set.of() : new TreeSet<>(Arrays.asList(s.split(",")));
	}

	/** J10–J14: relations of a user's or a group's places, templates or users. */
	private void relations(Req q, boolean ofUser, String id, String kind) throws Exception {
		String plural = kind.equals("users") ? "userRelations" : kind.equals("places") ? "placeRelations" : "templateRelations";
		ObjectNode root = obj();
		ArrayNode list = root.putObject(plural).putArray(plural.substring(0, plural.length() - 1));
		String owner = ofUser ? "userId" : "groupId";
		List<ObjectNode> targets = new ArrayList<>(kind.equals("users") ? st.users.values()
				: kind.equals("places") ? st.places.values() : st.templates.values());
		String idKey = kind.equals("users") ? "userId" : kind.equals("places") ? "placeId" : "templateId";
		ObjectNode user = ofUser ? st.users.get(id) : null;
		Set<String> seen = new TreeSet<>();
		for (ObjectNode t : targets) {
			// ユーザーの関連はユーザーに個別指定された場所・テンプレート("places"/"templates")
			boolean related = ofUser ? user != null && Store.has(user.path(kind), s(t, "id"))
					: Store.has(t.path("groups"), id);
			if (related && seen.add(s(t, "id"))) {
				list.addObject().put(owner, id).put(idKey, s(t, "id"));
			}
		}
		q.json(200, root);
	}

	/** J26 (api-shapes 3): the external list of the item's srid, narrowed to the parent key. */
	private void choices(Req q) throws Exception {
		JsonNode list = st.data.path("externalChoices").path(q.param("srid", ""));
		Req.failIf(!list.isArray(), 404);
		String key = q.param("key");
		ArrayNode out = Store.JSON.createArrayNode();
		for (JsonNode c : list) {
			if (key == null || !c.has("parent") || s(c, "parent").equals(key)) {
				out.addObject().put("key", s(c, "key")).put("value", s(c, "value"));
			}
		}
		q.json(200, out);
	}

	/** J21: 200, 401 for a wrong account or password, 400 with WebAPI-ErrorCode 242/243/244. */
	private void password(Req q) throws Exception {
		JsonNode b = Store.JSON.readTree(q.body).path("userPassword");
		ObjectNode u = st.users.get(s(b, "account"));
		Req.failIf(u == null || !s(u, "companyId").equals(s(b, "companyId")) || !s(u, "password").equals(s(b, "password")), 401);
		String error = st.changePassword(u, s(b, "new_password"));
		if (error == null) {
			q.json(200, obj().set("userPassword", obj().put("account", s(u, "id"))));
		} else {
			q.send(400, null, (String) null, "WebAPI-ErrorCode", error);
		}
	}

	/**
	 * J23: reads a meter value from the photo. The value is derived from the image bytes (CRC32),
	 * so the same photo always gives the same reading. 400 + WebAPI-ErrorCode 260 when the image is
	 * empty, 261 when it is not Base64 of a JPEG/PNG/GIF/BMP/WebP image, 263 for a meter id it does not know.
	 */
	private void meter(Req q) throws Exception {
		JsonNode info = Store.JSON.readTree(q.body).path("meterImageInfo");
		String image = s(info, "image");
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(image);
		} catch (IllegalArgumentException e) {
			bytes = null;
		}
		String error = image.isEmpty() ? "260" : bytes == null || !isImage(bytes) ? "261"
				: !st.meterKnown(info.path("meterId").asLong()) ? "263" : null;
		if (error != null) {
			q.send(400, null, (String) null, "WebAPI-ErrorCode", error);
			return;
		}
		CRC32 crc = new CRC32();
		crc.update(bytes);
		long v = crc.getValue() % 1000000;
		q.json(200, obj().set("meterResult", obj().put("meterValue", (v / 10) + "." + (v % 10))));
	}

	private static boolean isImage(byte[] b) {
		return b.length > 4 && ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 // JPEG
				|| (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
				|| b[0] == 'G' && b[1] == 'I' && b[2] == 'F'
				|| b[0] == 'B' && b[1] == 'M'
				|| b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F');
	}
}
