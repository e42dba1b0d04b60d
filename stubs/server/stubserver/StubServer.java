/*
 * A small replacement of the app's server (SmartAttack), for local runs and tests. It is not the
 * real server: it loads its starting data from a JSON data file (see sample-data.json), keeps in
 * memory what the app sends, and answers every call from what it holds. It serves plain HTTP:
 *   - the legacy XML API: {applicationPath}/mobile/{Action}.action (GetUrl, LoginEx, TaskListAll, ...)
 *   - the JSON API: /sa/api/... (tasks.json, templates, users/password.json, meterImages.json, ...)
 *   - the Lion web pages /always-s/mobile/password and /always-s/mobile/msh/input/login
 *   - the custom map page (contractors.json customMapUrl), behind HTTP Basic auth.
 * Point the app at it with sat://?cmd=ini&u=<host>&c=<companyId>&s=plain&p=<port>.
 *
 * HTTP is a small HTTP/1.1 loop on a ServerSocket (one request per connection), because the
 * JDK's HttpServer rewrites response header names and the app matches "WebAPI-ErrorCode" exactly.
 *
 * Run: java -cp <classes>:<jackson jars> stubserver.StubServer <port> <data.json>
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class StubServer {

	/** A login session; limit is "password" (expired password) or "device" (device not yet tied), else null. */
	static final class Session {
		final String id;
		final String userId;
		String limit;

		Session(String id, String userId, String limit) {
			this.id = id;
			this.userId = userId;
			this.limit = limit;
		}
	}

	private final Store store;
	private final ServerSocket socket;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Legacy legacy;
	private final Rest rest;
	private final Web web;
	final Map<String, Session> sessions = new LinkedHashMap<>();
	private final List<String> requests = new ArrayList<>();
	private final List<Map<String, String>> requestParams = new ArrayList<>();

	private StubServer(int port, JsonNode data) throws IOException {
		store = new Store(data);
		legacy = new Legacy(this, store);
		rest = new Rest(this, store);
		web = new Web(store);
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		executor.execute(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					try {
						executor.execute(() -> serve(client));
					} catch (RejectedExecutionException e) {
						client.close(); // 停止中
					}
				} catch (IOException e) {
					// 停止時
				}
			}
		});
	}

	private void serve(Socket client) {
		try (client) {
			client.setSoTimeout(60000);
			Req q = Req.read(client);
			if (q == null) {
				return;
			}
			try {
				synchronized (store) {
					requests.add(q.method + " " + q.path);
					requestParams.add(new LinkedHashMap<>(q.params));
					dispatch(q);
				}
			} catch (Req.Status e) {
				q.send(e.code, null, (String) null);
			} catch (Exception e) {
				e.printStackTrace();
				if (!q.sent) {
					q.send(500, "text/plain; charset=UTF-8", String.valueOf(e));
				}
			}
		} catch (IOException e) {
			// 接続切れ・不正な要求
		}
	}

	/** Starts on the port (0 = a free port) with the data file's starting data. */
	public static StubServer start(int port, File dataFile) throws IOException {
		return start(port, Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
	}

	public static StubServer start(int port, InputStream data) throws IOException {
		return start(port, new String(data.readAllBytes(), StandardCharsets.UTF_8));
	}

	public static StubServer start(int port, String json) throws IOException {
		return new StubServer(port, Store.JSON.readTree(json));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException ignored) {
			// 停止済み
		}
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: StubServer <port> <data.json>");
			System.exit(2);
		}
		StubServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("StubServer listening on port " + s.getPort() + " (application path " + s.store.appPath + ")");
	}

	private void dispatch(Req q) throws Exception {
		String path = q.path;
		String mobile = store.appPath + "/mobile/";
		if (path.startsWith(mobile) && path.endsWith(".action")) {
			legacy.handle(q, path.substring(mobile.length(), path.length() - ".action".length()));
		} else if (path.startsWith(Rest.BASE)) {
			rest.handle(q, path.substring(Rest.BASE.length()));
		} else if (web.handles(path)) {
			web.handle(q);
		} else {
			q.send(404, null, (String) null); // 不明なアプリケーションパス
		}
	}

	Session session(Req q) {
		String id = q.cookie("sessionId");
		return id == null ? null : sessions.get(id);
	}

	Session newSession(String userId, String limit) {
		Session s = new Session(UUID.randomUUID().toString().replace("-", ""), userId, limit);
		sessions.put(s.id, s);
		return s;
	}

	// ------------------------------------------------------------------ read accessors for tests

	private <T> T read(java.util.function.Function<Store, T> f) {
		synchronized (store) {
			return f.apply(store);
		}
	}

	/** A task as held (data file shape: id, name, date, status, active, reporter, ...), or null. */
	public JsonNode getTask(String taskId) {
		return read(st -> st.tasks.containsKey(taskId) ? st.tasks.get(taskId).deepCopy() : null);
	}

	public List<String> getTaskIds() {
		return read(st -> new ArrayList<>(st.tasks.keySet()));
	}

	/**
	 * A stored report (a task's report has the task id; a child form's its own id):
	 * {id, taskId, parentId?, itemId?, order, templateId, templateVersion, middle, updated,
	 * items: [{itemId, order, value, options: {name: value}}]}, or null.
	 */
	public JsonNode getReport(String reportId) {
		return read(st -> st.reports.containsKey(reportId) ? st.reports.get(reportId).deepCopy() : null);
	}

	/** Registered device tokens (RegisterDeviceInfo, minus DeleteDeviceInfo) → user id. */
	public Map<String, String> getDeviceTokens() {
		return read(st -> new LinkedHashMap<>(st.deviceTokens));
	}

	/** Device ids tied to the user (data "devices" plus UserDeviceRelation). */
	public Set<String> getTiedDevices(String userId) {
		return read(st -> {
			Set<String> set = new LinkedHashSet<>();
			st.users.getOrDefault(userId, Store.JSON.createObjectNode()).path("devices").forEach(d -> set.add(d.asText()));
			return set;
		});
	}

	/** The user's current plain password (after PUT users/password.json or the Lion page). */
	public String getPassword(String userId) {
		return read(st -> st.users.containsKey(userId) ? st.users.get(userId).path("password").asText() : null);
	}

	/** Texts posted to clientLog.json, in order. */
	public List<String> getClientLogs() {
		return read(st -> new ArrayList<>(st.clientLogs));
	}

	/** Every request received, as "METHOD path", in order. */
	public List<String> getRequests() {
		return read(st -> new ArrayList<>(requests));
	}

	/** The query and form parameters of every request, in the order of getRequests(). */
	public List<Map<String, String>> getRequestParams() {
		return read(st -> new ArrayList<>(requestParams));
	}
}
