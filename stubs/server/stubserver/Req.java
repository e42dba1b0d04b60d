/*
 * Parses one HTTP/1.1 request from a socket and writes its single answer. read skips blank lines
 * before the request line. The constructor then reads the headers and takes parameters from the
 * query string. It sends an interim 100 Continue when asked, reads the body, and fills params or
 * parts from it. Handlers query header, param, cookie and friends, then call one send variant,
 * which closes the exchange with Connection: close and sets sent. Or they call failIf, whose
 * Status exception leaves the bare status code for the server loop to send.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP/1.1 request of the stub server (read from the socket), with its query and form
 * parameters, multipart parts and cookies, and the helpers that send the answer. Response header
 * names are written exactly as given: the app matches "WebAPI-ErrorCode" case-sensitively, which
 * the JDK's HttpServer (it rewrites names to "Webapi-errorcode") cannot deliver.
 */
final class Req {
	private static final Map<Integer, String> REASONS = Map.of(100, "Continue", 200, "OK", 201, "Created", 204, "No Content",
			400, "Bad Request", 401, "Unauthorized", 404, "Not Found", 412, "Precondition Failed", 500, "Internal Server Error");
	private final Socket socket;
	final String method;
	final String path;
	/** Request headers by lower-case name (repeated headers joined with "; "). */
	private final Map<String, String> headers = new LinkedHashMap<>();
	/** Query and form parameters; the first value of a repeated name wins. */
	final Map<String, String> params = new LinkedHashMap<>();
	/** Multipart parts by name. */
	final Map<String, byte[]> parts = new LinkedHashMap<>();
	final byte[] body;
	boolean sent;

	/** Reads one request; null when the connection closed before a request line. */
	static Req read(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String line = line(in);
		while (line != null && line.isEmpty()) {
			line = line(in);
		}
		return line == null ? null : new Req(socket, in, line);
	}

	private Req(Socket socket, InputStream in, String requestLine) throws IOException {
		this.socket = socket;
		String[] r = requestLine.split(" ");
		method = r[0];
		String target = r.length > 1 ? r[1] : "/";
		int qm = target.indexOf('?');
		path = URLDecoder.decode((qm < 0 ? target : target.substring(0, qm)).replace("+", "%2B"), StandardCharsets.UTF_8);
		for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
			int colon = h.indexOf(':');
			if (colon > 0) {
				headers.merge(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim(), (a, b) -> a + "; " + b);
			}
		}
		parseForm(qm < 0 ? null : target.substring(qm + 1));
		if ("100-continue".equalsIgnoreCase(header("Expect"))) {
			socket.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		body = readBody(in);
		String type = header("Content-Type");
		if (type != null && type.startsWith("multipart/")) {
			parseMultipart(type);
		} else if (type == null || type.contains("x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The body by Content-Length (the app's requests always carry one). */
	private byte[] readBody(InputStream in) throws IOException {
		// Only a Content-Length body is read; a chunked body, which HTTP/1.1 servers must accept,
		// is left unread in this stub.
		String length = header("Content-Length");
		return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				out.write(c);
			}
		}
		return c < 0 && out.size() == 0 ? null : out.toString(StandardCharsets.UTF_8);
	}

	/** Ends the request with a bare status (sent by the server loop). */
	static final class Status extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Status(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	static void failIf(boolean failed, int status) {
		if (failed) {
			throw new Status(status);
		}
	}

	String header(String name) {
		return headers.get(name.toLowerCase());
	}

	String param(String name) {
		return params.get(name);
	}

	String param(String name, String def) {
		String v = params.get(name);
		return v == null || v.isEmpty() ? def : v;
	}

	int intParam(String name, int def) {
		try {
			return Integer.parseInt(param(name, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** Host (and port) the request came to, as the client addressed it. */
	String host() {
		String h = header("Host");
		return h != null ? h : "localhost:" + socket.getLocalPort();
	}

	String cookie(String name) {
		String line = header("Cookie");
		if (line != null) {
			for (String c : line.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
					String v = c.substring(eq + 1).trim();
					return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
				}
			}
		}
		return null;
	}

	void send(int status, String type, String text, String... headers) throws IOException {
		send(status, type, text == null ? null : text.getBytes(StandardCharsets.UTF_8), headers);
	}

	/** Sends the answer and closes the connection ("Connection: close"). */
	void send(int status, String type, byte[] data, String... headers) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
				.append(REASONS.getOrDefault(status, "Status")).append("\r\n");
		for (int i = 0; i + 1 < headers.length; i += 2) {
			head.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
		}
		if (type != null) {
			head.append("Content-Type: ").append(type).append("\r\n");
		}
		byte[] content = data == null || status == 204 ? new byte[0] : data;
		if (status != 204) {
			head.append("Content-Length: ").append(content.length).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.flush();
		sent = true;
	}

	void xml(String xml) throws IOException {
		send(200, "application/xml; charset=UTF-8", xml);
	}

	void json(int status, Object json) throws IOException {
		send(status, "application/json; charset=UTF-8", json.toString());
	}

	void html(int status, String html, String... headers) throws IOException {
		send(status, "text/html; charset=UTF-8", html, headers);
	}

	private void parseForm(String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.putIfAbsent(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // 生の本文(Lionの userId=..&password=..)はそのまま使う
		}
	}

	private void parseMultipart(String type) {
		String boundary = type.replaceFirst("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			parts.put(name, Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
