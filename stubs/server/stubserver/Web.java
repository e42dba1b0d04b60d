package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static stubserver.Store.s;

/**
 * The web pages the app opens in a WebView: the Lion pages (password change, new task) whose
 * links lead back to the app with sat:// URLs (see SAWebViewActivity), and the custom map page
 * (contractors.json customMapUrl) with the JavaScript functions MyLocationWebMapView calls.
 */
final class Web {
	static final String PASSWORD = "/always-s/mobile/password";
	static final String NEW_TASK = "/always-s/mobile/msh/input/login";
	static final String REGIST = "/always-s/mobile/msh/input/regist";
	private final Store st;

	Web(Store st) {
		this.st = st;
	}

	/** Path of the map page: the path part of the data's customMapUrl. */
	String mapPath() {
		String url = s(st.data.path("contractor"), "customMapUrl");
		return url.isEmpty() ? null : URI.create(url).getPath();
	}

	boolean handles(String path) {
		return path.equals(PASSWORD) || path.equals(NEW_TASK) || path.equals(REGIST) || path.equals(mapPath());
	}

	void handle(Req q) throws Exception {
		if (q.path.equals(mapPath())) {
			map(q);
			return;
		}
		ObjectNode u = st.users.get(q.param("userId", ""));
		if (u == null || !s(u, "password").equals(q.param("password", "")) || u.path("locked").asBoolean() || !Store.active(u)) {
			q.html(401, page("認証エラー", "<p>ユーザーIDまたはパスワードが正しくありません。</p>" + close()));
		} else if (q.path.equals(PASSWORD)) {
			password(q, u);
		} else if (q.path.equals(NEW_TASK)) {
			q.html(200, page("新規作業登録", taskForm(q, u)));
		} else {
			regist(q, u);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
				+ "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}

	private static String close() {
		return "<p><a id=\"close\" href=\"sat://?cmd=webViewClose\">閉じる</a></p>";
	}

	private static String hidden(Req q) {
		return "<input type=\"hidden\" name=\"userId\" value=\"" + esc(q.param("userId", "")) + "\">"
				+ "<input type=\"hidden\" name=\"password\" value=\"" + esc(q.param("password", "")) + "\">";
	}

	private void password(Req q, ObjectNode u) throws Exception {
		String message = "";
		String next = q.param("new_password");
		if (next != null) {
			String error = !next.equals(q.param("confirm_password", "")) ? "confirm" : st.changePassword(u, next);
			if (error == null) {
				q.html(200, page("パスワード変更", "<p id=\"result\">パスワードを変更しました。</p>" + close()));
				return;
			}
			Map<String, String> messages = Map.of("confirm", "確認用のパスワードが一致しません。",
					"242", "パスワードがポリシーに違反しています（半角英数字5～31文字）。",
					"243", "アカウントと同じパスワードは使用できません。",
					"244", "最近使用したパスワードは使用できません。");
			message = "<p id=\"error\">" + messages.get(error) + "</p>";
		}
		q.html(200, page("パスワード変更", message + "<p>パスワードの有効期限が切れています。新しいパスワードを入力してください。</p>"
				+ "<form method=\"post\" action=\"" + PASSWORD + "\">" + hidden(q)
				+ "<p>新しいパスワード <input type=\"password\" name=\"new_password\"></p>"
				+ "<p>新しいパスワード(確認) <input type=\"password\" name=\"confirm_password\"></p>"
				+ "<p><input type=\"submit\" value=\"変更\"></p></form>" + close()));
	}

	private String taskForm(Req q, ObjectNode u) {
		StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"" + REGIST + "\">").append(hidden(q));
		sb.append("<p>作業名 <input type=\"text\" name=\"taskName\"></p><p>グループ <select name=\"groupId\">");
		for (String gid : st.groupsOf(u)) {
			sb.append("<option value=\"").append(esc(gid)).append("\">").append(esc(s(st.groups.get(gid), "name"))).append("</option>");
		}
		sb.append("</select></p><p>テンプレート <select name=\"template\">");
		for (ObjectNode t : st.templates.values()) {
			if (st.sharesGroup(u, t) && Store.active(t) && st.latestTemplate(s(t, "id")) == t) {
				sb.append("<option value=\"").append(esc(s(t, "id") + "/" + s(t, "version"))).append("\">").append(esc(s(t, "name"))).append("</option>");
			}
		}
		sb.append("</select></p><p>現場 <select name=\"placeId\"><option value=\"\">(なし)</option>");
		for (ObjectNode p : st.places.values()) {
			if (st.sharesGroup(u, p) && !s(p, "address").isEmpty()) {
				sb.append("<option value=\"").append(esc(s(p, "id"))).append("\">").append(esc(s(p, "name"))).append("</option>");
			}
		}
		String day = q.param("selectedDate", "").replace('/', '-');
		sb.append("</select></p><p>実施日 <input type=\"date\" name=\"date\" value=\"").append(esc(day)).append("\">")
				.append(" <input type=\"time\" name=\"time\" value=\"09:00\"></p><p><input type=\"submit\" value=\"登録\"></p></form>");
		return sb.append(close()).toString();
	}

	private void regist(Req q, ObjectNode u) throws Exception {
		String[] template = q.param("template", "/").split("/", 2);
		String execDate = q.param("date", "") + "T" + q.param("time", "09:00") + ":00+09:00";
		if (template.length < 2 || st.template(template[0], template[1]) == null || Store.parse(execDate, false) == null
				|| !st.groupsOf(u).contains(q.param("groupId", ""))) {
			q.html(400, page("新規作業登録", "<p id=\"error\">入力内容に誤りがあります。</p>" + taskForm(q, u)));
			return;
		}
		Map<String, String> f = new HashMap<>();
		f.put("taskName", q.param("taskName", ""));
		f.put("groupId", q.param("groupId", ""));
		f.put("execDate", execDate);
		f.put("placeId", q.param("placeId", ""));
		f.put("templateId", template[0]);
		f.put("templateVersion", template[1]);
		ObjectNode t = st.addTask(f, s(u, "id"), "new");
		String link = "sat://?cmd=task&taskId=" + s(t, "id") + "&date=" + Store.day(s(t, "date")).replace("-", "") + "&uid=" + s(u, "id");
		q.html(200, page("新規作業登録", "<p id=\"result\">作業「" + esc(s(t, "name")) + "」を登録しました。</p>"
				+ "<p><a id=\"task\" href=\"" + esc(link) + "\">作業選択へ</a></p>" + close()));
	}

	private void map(Req q) throws Exception {
		String params = s(st.data.path("contractor"), "customMapParameters");
		String auth = q.header("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8));
		if (!params.isEmpty() && !expected.equals(auth)) {
			q.html(401, page("認証エラー", "<p>認証が必要です。</p>"), "WWW-Authenticate", "Basic realm=\"map\"");
			return;
		}
		JsonNode first = st.places.values().stream().filter(p -> !s(p, "address").isEmpty()).findFirst().orElse(null);
		String center = first == null ? "35.681236,139.767125" : first.path("latitude").asDouble() + "," + first.path("longitude").asDouble();
		q.html(200, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
				+ "<title>地図</title><style>html,body,#map{margin:0;width:100%;height:100%;overflow:hidden;background:#e8eef2;font:12px sans-serif}"
				+ "#map{position:relative}.m{position:absolute;width:12px;height:12px;margin:-8px 0 0 -8px;border-radius:8px;border:2px solid #fff;background:red}"
				+ ".me{background:#2a7fff}#info{position:absolute;left:4px;bottom:4px;color:#567}</style></head>"
				+ "<body><div id=\"map\"></div><div id=\"info\"></div><script>\n"
				+ "var center={lat:" + center.split(",")[0] + ",lng:" + center.split(",")[1] + "},zoom=15,markers={},me=null;\n"
				+ "function draw(){var m=document.getElementById('map'),s=256*Math.pow(2,zoom)/360,all=[];m.innerHTML='';\n"
				+ " for(var k in markers)all.push(markers[k]);if(me&&me.pin)all.push(me);\n"
				+ " all.forEach(function(p){var d=document.createElement('div');d.className=p===me?'m me':'m';\n"
				+ "  d.style.left=(m.clientWidth/2+(p.lng-center.lng)*s)+'px';d.style.top=(m.clientHeight/2-(p.lat-center.lat)*s)+'px';\n"
				+ "  if(p!==me&&p.pin)d.style.background=p.pin;d.title=p.info||'';m.appendChild(d);});\n"
				+ " document.getElementById('info').textContent=center.lat.toFixed(6)+', '+center.lng.toFixed(6)+' z'+zoom;}\n"
				+ "function setUserLocation(lat,lng,follow){me={lat:lat,lng:lng,pin:me&&me.pin};if(follow)center={lat:lat,lng:lng};draw();}\n"
				+ "function setUserLocationPin(){if(me){me.pin=true;draw();}}\n"
				+ "function addMarker(lat,lng,info,pin){markers[info]={lat:lat,lng:lng,info:info,pin:pin};if(!(info in window))window[info]=info;draw();return info;}\n"
				+ "function removeMarker(m){var k=typeof m==='string'?m:(m===window.location?'location':String(m));delete markers[k];draw();}\n"
				+ "function setMapLocation(lat,lng){center={lat:lat,lng:lng};draw();}\n"
				+ "function setMapLocationAndZoom(lat,lng,z){zoom=z;setMapLocation(lat,lng);}\n"
				+ "window.onresize=draw;window.onload=draw;\n</script></body></html>");
	}
}
