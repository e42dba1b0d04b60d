package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Everything the stub server holds: the starting data from the data file and what the app sent
 * since. Entities are kept as JSON objects in the data file's own shape (see sample-data.json).
 */
final class Store {
	static final ObjectMapper JSON = new ObjectMapper();
	static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");
	/** The one date format both parsers of the app accept: yyyy-MM-ddTHH:mm:ss+09:00. */
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(TOKYO);
	private static final Pattern RELATIVE = Pattern.compile("(today([+-]\\d+)?|month/(\\d{1,2}))(?:\\s+(\\d{1,2}):(\\d{2}))?");

	/** Task status names of the data file and the legacy taskStates codes. */
	static final Map<String, Integer> STATES = Map.of("new", 10, "back", 31, "registered", 32, "middle", 40,
			"reported", 50, "confirmed", 70);

	final JsonNode data;
	final String appPath;
	final Map<String, ObjectNode> companies;
	final Map<String, ObjectNode> users;
	final Map<String, ObjectNode> groups;
	final Map<String, ObjectNode> places;
	/** Templates by "id/version", in data order (a template's versions in ascending order). */
	final Map<String, ObjectNode> templates;
	final Map<String, ObjectNode> images;
	final Map<String, ObjectNode> tasks;
	/** Reports by id: a task's report has the task id, a child form's report its own id. */
	final Map<String, ObjectNode> reports;
	/** Registered device tokens (RegisterDeviceInfo) → user id. */
	final Map<String, String> deviceTokens = new LinkedHashMap<>();
	final List<String> clientLogs = new ArrayList<>();
	private long nextId = 1001;
	private long lastStamp;

	Store(JsonNode data) {
		this.data = data;
		appPath = data.path("applicationPath").asText("/SmartAttack");
		companies = load(data.path("companies"));
		users = load(data.path("users"));
		groups = load(data.path("groups"));
		places = load(data.path("places"));
		templates = load(data.path("templates"));
		images = load(data.path("images"));
		tasks = load(data.path("tasks"));
		reports = load(data.path("reports"));
		for (ObjectNode t : tasks.values()) {
			t.put("date", resolve(t.path("date").asText(), LocalDate.now(TOKYO)));
			t.put("status", t.path("status").asText("new"));
		}
		tasks.keySet().forEach(this::bumpId);
		reports.keySet().forEach(this::bumpId);
	}

	/** Entities by id ("id/version" for templates); "updated" resolved, a day ago when absent. */
	private static Map<String, ObjectNode> load(JsonNode list) {
		Map<String, ObjectNode> map = new LinkedHashMap<>();
		for (JsonNode n : list) {
			ObjectNode o = n.deepCopy();
			o.put("updated", resolve(o.path("updated").asText(FMT.format(Instant.now().minusSeconds(86400))), LocalDate.now(TOKYO)));
			map.put(s(o, "id") + (o.has("version") ? "/" + s(o, "version") : ""), o);
		}
		return map;
	}

	private void bumpId(String id) {
		if (id.matches("\\d{1,17}")) {
			nextId = Math.max(nextId, Long.parseLong(id) + 1);
		}
	}

	/** A new numeric id for a task or a report (they share one numbering). */
	String newId() {
		return String.valueOf(nextId++);
	}

	/** Now, in the app's format; strictly increasing so that the app's text comparison sees every change. */
	String stamp() {
		lastStamp = Math.max(Instant.now().getEpochSecond(), lastStamp + 1);
		return FMT.format(Instant.ofEpochSecond(lastStamp));
	}

	// ------------------------------------------------------------------ dates

	/**
	 * Data file dates: an absolute date, or "today", "today+2", "month/15" (day of this month),
	 * each optionally followed by " HH:mm".
	 */
	static String resolve(String s, LocalDate today) {
		Matcher m = RELATIVE.matcher(s.trim());
		if (m.matches()) {
			LocalDate d = m.group(3) != null ? today.withDayOfMonth(Integer.parseInt(m.group(3)))
					: today.plusDays(m.group(2) == null ? 0 : Long.parseLong(m.group(2)));
			LocalTime t = m.group(4) == null ? LocalTime.of(9, 0)
					: LocalTime.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
			return FMT.format(ZonedDateTime.of(d, t, TOKYO));
		}
		Instant i = parse(s, false);
		return i == null ? s : FMT.format(i);
	}

	/**
	 * Reads the date forms the app sends: RFC 3339 (with or without fraction), +0900 offsets, and
	 * plain days (yyyy-MM-dd, yyyy/MM/dd, yyyyMMdd; the end of the day when endOfDay). Null when
	 * unreadable.
	 */
	static Instant parse(String s, boolean endOfDay) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		try {
			if (t.matches("\\d{4}[-/]\\d{2}[-/]\\d{2}|\\d{8}")) {
				String d = t.length() == 8 ? t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6) : t.replace('/', '-');
				LocalDate day = LocalDate.parse(d);
				return (endOfDay ? day.atTime(23, 59, 59) : day.atStartOfDay()).atZone(TOKYO).toInstant();
			}
			t = t.replace(' ', '+').replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
			return OffsetDateTime.parse(t).toInstant();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The Tokyo day (yyyy-MM-dd) of a stored date. */
	static String day(String date) {
		Instant i = parse(date, false);
		return i == null ? "" : i.atZone(TOKYO).toLocalDate().toString();
	}

	// ------------------------------------------------------------------ look-ups

	static String s(JsonNode n, String field) {
		return n == null ? "" : n.path(field).asText("");
	}

	static boolean active(JsonNode n) {
		return n.path("active").asBoolean(true);
	}

	/** The texts of a JSON array (e.g. a "groups" list). */
	static Stream<String> texts(JsonNode array) {
		return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText);
	}

	static boolean has(JsonNode array, String value) {
		return texts(array).anyMatch(value::equals);
	}

	Set<String> groupsOf(JsonNode user) {
		return texts(user.path("groups")).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** True when the entity's "groups" list shares a group with the user (no list: reachable by id only). */
	boolean sharesGroup(JsonNode user, JsonNode entity) {
		return texts(entity.path("groups")).anyMatch(groupsOf(user)::contains);
	}

	boolean taskVisible(JsonNode user, JsonNode task) {
		return groupsOf(user).contains(s(task, "groupId")) || s(task, "userId").equals(s(user, "id"));
	}

	List<ObjectNode> usersSharingGroups(JsonNode user) {
		return users.values().stream().filter(u -> u == user || sharesGroup(user, u)).collect(Collectors.toList());
	}

	ObjectNode template(String id, String version) {
		return templates.get(id + "/" + version);
	}

	/** The last version of the template in the data (versions are listed in ascending order). */
	ObjectNode latestTemplate(String id) {
		ObjectNode last = null;
		for (ObjectNode t : templates.values()) {
			last = s(t, "id").equals(id) ? t : last;
		}
		return last;
	}

	ObjectNode templateItem(String templateId, String version, String itemId) {
		ObjectNode t = template(templateId, version);
		return t == null ? null : (ObjectNode) StreamSupport.stream(t.path("items").spliterator(), false)
				.filter(i -> s(i, "id").equals(itemId)).findFirst().orElse(null);
	}

	/** The app's three-letter item code (type, limitation, mode; empty parts are X). */
	static String code(JsonNode item) {
		if (item == null) {
			return "XXX";
		}
		return x(s(item, "type")) + x(s(item, "control")) + x(s(item, "mode"));
	}

	private static String x(String part) {
		return part.isEmpty() ? "X" : part;
	}

	/** The meter ids the meter API knows: the data's "meters" list, else every template item's meter id. */
	boolean meterKnown(long meterId) {
		if (data.has("meters")) {
			return StreamSupport.stream(data.path("meters").spliterator(), false).anyMatch(m -> m.asLong() == meterId);
		}
		return templates.values().stream().flatMap(t -> StreamSupport.stream(t.path("items").spliterator(), false))
				.anyMatch(i -> meterId != 0 && i.path("meterId").asLong() == meterId);
	}

	/** Child form reports registered under a report, in item and order sequence. */
	List<ObjectNode> children(String reportId) {
		return reports.values().stream().filter(r -> !reportId.isEmpty() && s(r, "parentId").equals(reportId))
				.sorted(Comparator.comparingInt(r -> r.path("order").asInt())).collect(Collectors.toList());
	}

	/** Bytes of a stored blob: a data image by id, or an uploaded photo/voice named reportId_itemId_order. */
	byte[] blob(String name) {
		ObjectNode img = images.get(name);
		if (img != null) {
			return Base64.getMimeDecoder().decode(s(img, "data"));
		}
		String[] p = name.split("_", 3);
		ObjectNode rep = p.length == 3 ? reports.get(p[0]) : null;
		if (rep != null) {
			for (JsonNode item : rep.path("items")) {
				if (s(item, "itemId").equals(p[1]) && s(item, "order").equals(p[2])) {
					return Base64.getMimeDecoder().decode(s(item, "value"));
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ changes

	/** A new task from the fields the app sends in a <task> element (or the Lion new-task page). */
	ObjectNode addTask(Map<String, String> f, String userId, String status) {
		ObjectNode t = JSON.createObjectNode();
		t.put("id", newId());
		updateTask(t, f, userId);
		t.put("status", status);
		t.put("active", true);
		tasks.put(s(t, "id"), t);
		return t;
	}

	void updateTask(ObjectNode t, Map<String, String> f, String userId) {
		t.put("name", f.getOrDefault("taskName", s(t, "name")));
		t.put("groupId", f.getOrDefault("groupId", s(t, "groupId")));
		String instructor = f.getOrDefault("instractorId", "");
		t.put("userId", instructor.isEmpty() || instructor.equals("null") ? userId : instructor);
		if (f.containsKey("execDate")) {
			t.put("date", resolve(f.get("execDate"), LocalDate.now(TOKYO)));
		}
		t.put("placeId", f.getOrDefault("placeId", ""));
		t.put("templateId", f.getOrDefault("templateId", s(t, "templateId")));
		t.put("templateVersion", f.getOrDefault("templateVersion", s(t, "templateVersion")));
		t.put("updated", stamp());
	}

	/**
	 * Changes a user's password when the new one passes the checks; otherwise returns the
	 * WebAPI-ErrorCode: 242 policy (5–31 letters or digits), 243 same as the account, 244 the
	 * current or a previous password.
	 */
	String changePassword(ObjectNode user, String newPassword) {
		if (newPassword == null || !newPassword.matches("[A-Za-z0-9]{5,31}")) {
			return "242";
		}
		if (newPassword.equals(s(user, "id"))) {
			return "243";
		}
		ArrayNode previous = user.withArray("previousPasswords");
		if (newPassword.equals(s(user, "password")) || has(previous, newPassword)) {
			return "244";
		}
		previous.add(s(user, "password"));
		user.put("password", newPassword);
		user.put("passwordExpired", false);
		return null;
	}

	/** Stores (replaces) a report; items are {itemId, order, value, options{}}. */
	ObjectNode putReport(String id, String taskId, ArrayNode items, String templateId, String templateVersion, boolean middle) {
		ObjectNode r = reports.computeIfAbsent(id, k -> JSON.createObjectNode());
		r.put("id", id).put("taskId", taskId).put("templateId", templateId).put("templateVersion", templateVersion)
				.put("middle", middle).put("order", r.path("order").asInt(1)).put("updated", stamp());
		r.set("items", items);
		return r;
	}
}
