package com.telrira.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Verifier;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote reference service: a small HTTP server (the JDK's
 * com.sun.net.httpserver) on the loopback address that answers the client's
 * XML API from the in-memory data of {@link StubData}. Its sign-in part is a
 * plain stand-in: it checks that accesskeyid, signature and expires are there
 * and that expires is not past, and never recomputes the MAC.
 */
public class RemoteServiceStub {

	public static final int DEFAULT_PORT = 8280;

	/** Calls that carry no session. */
	private static final Set<String> NO_SESSION = new HashSet<String>(Arrays.asList(
			"authentication/newsess", "user/create", "user/delete", "user/userbyid"));

	private final StubData data;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(8);

	public RemoteServiceStub(int port) throws Exception {
		data = StubData.seeded();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		RemoteServiceStub stub = new RemoteServiceStub(port);
		stub.start();
		System.out.println("Remote service stand-in listening on localhost:" + stub.getPort() + "/rw");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public StubData getData() {
		return data;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = readAll(exchange.getRequestBody());
		Element result = answer(query == null ? "" : query, body);
		Format format = Format.getRawFormat().setEncoding("UTF-8");
		byte[] out = new XMLOutputter(format).outputString(new Document(new Element("RWResponse").addContent(result)))
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Runs one call and returns its RWResult, an error result when it fails. */
	private Element answer(String query, byte[] body) {
		long start = System.currentTimeMillis();
		Element result;
		try {
			result = call(query, body);
		} catch (StubData.StubError e) {
			result = errorResult(query, e.result, e.code, e.getMessage());
		} catch (Exception e) {
			result = errorResult(query, 500, 1500, e.toString());
		}
		return result.setAttribute("processTime", (System.currentTimeMillis() - start) + "ms");
	}

	private Element call(String query, byte[] body) throws Exception {
		Map<String, List<String>> params = parse(query);
		String className = first(params, "class");
		String method = first(params, "method");
		String key = className + "/" + method;
		if (first(params, "accesskeyid") == null || first(params, "signature") == null) {
			throw new StubData.StubError(401, 1003, "Invalid signature or access key");
		}
		if (toLong(first(params, "expires"), -1) < System.currentTimeMillis()) {
			throw new StubData.StubError(401, 1004, "The request has expired");
		}
		synchronized (data) {
			StubData.User user = NO_SESSION.contains(key) ? null : data.sessionUser(first(params, "sess"));
			Element result = new Element("RWResult").setAttribute("result", "200").setAttribute("resultMsg", "OK")
					.setAttribute("resultMsgCode", "0");
			Element callInfo = callInfo(className, method, params, query);
			result.addContent(callInfo);
			Element payload = payload(key, params, body, user, callInfo);
			if (payload != null) {
				result.addContent(payload);
			}
			return result;
		}
	}

	private Element payload(String key, Map<String, List<String>> params, byte[] body, StubData.User user,
			Element callInfo) throws Exception {
		if (key.equals("batch/call")) {
			return batch(body);
		} else if (key.equals("authentication/newsess")) {
			Element acct = account(body);
			callInfo.setAttribute("sess", data.login(acct.getAttributeValue("loginName"),
					acct.getAttributeValue("groupCode"), acct.getAttributeValue("password"), false));
			return null;
		} else if (key.equals("user/create")) {
			return data.profile(data.createUser(account(body)));
		} else if (key.equals("user/delete")) {
			data.deleteUser(account(body));
			return null;
		} else if (key.equals("user/getprofile")) {
			return data.profile(user);
		} else if (key.equals("user/userbyid")) {
			return data.profile(data.userById(first(params, "id"), first(params, "uid")));
		} else if (key.equals("user/userlogin")) {
			return data.userLogin(user);
		} else if (key.equals("user/getsettings")) {
			return new Element("RWSettings").addContent(new Element("sortCollationID").setText(String.valueOf(user.sortCollationId)));
		} else if (key.equals("subscriber/fromgroupcode")) {
			return data.subscriber(user, first(params, "groupcode"));
		} else if (key.startsWith("properties/") || key.equals("outputstyle/fieldlabels")) {
			return data.properties(key.substring(key.indexOf('/') + 1), first(params, "language"));
		} else if (key.startsWith("folders/")) {
			return data.folders(user, key.substring(8), params);
		} else if (key.startsWith("retrieve/")) {
			return data.retrieve(user, key.substring(9), params);
		} else if (key.equals("importfilter/search")) {
			return data.importFilters(first(params, "search"));
		} else if (key.equals("reference/import")) {
			return data.importReferences(user, params, body);
		} else if (key.equals("outputstyle/get")) {
			return data.outputStyle(user, toLong(first(params, "id"), -1));
		} else if (key.startsWith("outputstyle/")) {
			return data.outputStyleList(user, key.substring(12), "true".equals(first(params, "default")),
					"true".equals(first(params, "includedates")));
		} else if (key.equals("utility/wncversioncheck")) {
			return data.platforms();
		}
		throw new StubData.StubError(400, 1100, "Unknown call: " + key);
	}

	/**
	 * Runs each inner query in order. An inner call that fails gets its own
	 * error result, except outputstyle/get, which fails the whole batch.
	 */
	private Element batch(byte[] body) throws Exception {
		Element batchResult = new Element("BatchResult");
		for (Element call : parseXML(body).getChild("batch").getChildren("call")) {
			String query = call.getChildText("querystring");
			query = query.startsWith("?") ? query.substring(1) : query;
			try {
				batchResult.addContent(call(query, null));
			} catch (StubData.StubError e) {
				if ("get".equals(first(parse(query), "method"))) {
					throw e;
				}
				batchResult.addContent(errorResult(query, e.result, e.code, e.getMessage()));
			}
		}
		return batchResult;
	}

	private static Element callInfo(String className, String method, Map<String, List<String>> params, String query) {
		Element callInfo = new Element("CallInfo");
		for (Map.Entry<String, List<String>> entry : params.entrySet()) {
			String name = entry.getKey();
			if (!name.equals("signature") && !name.equals("accesskeyid") && !name.equals("expires")
					&& Verifier.checkAttributeName(name) == null) {
				callInfo.setAttribute(name, entry.getValue().get(0));
			}
		}
		callInfo.setAttribute("class", String.valueOf(className)).setAttribute("method", String.valueOf(method));
		return callInfo.addContent(new Element("QueryStr").setText("?" + query));
	}

	private static Element errorResult(String query, int result, int code, String message) {
		Map<String, List<String>> params = parse(query);
		return new Element("RWResult").setAttribute("result", String.valueOf(result))
				.setAttribute("resultMsg", String.valueOf(message)).setAttribute("resultMsgCode", String.valueOf(code))
				.addContent(callInfo(first(params, "class"), first(params, "method"), new LinkedHashMap<String, List<String>>(), query));
	}

	private static Element account(byte[] body) throws StubData.StubError {
		Element acct = parseXML(body).getChild("AcctInfo");
		if (acct == null) {
			throw new StubData.StubError(400, 1101, "AcctInfo is missing");
		}
		return acct;
	}

	static Element parseXML(byte[] body) throws StubData.StubError {
		try {
			return new SAXBuilder().build(new ByteArrayInputStream(body)).getRootElement();
		} catch (Exception e) {
			throw new StubData.StubError(400, 1101, "Malformed body: " + e.getMessage());
		}
	}

	/** Splits a query string, form-decoding keys and values and keeping every value of a key. */
	static Map<String, List<String>> parse(String query) {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			List<String> values = params.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(name, values);
			}
			values.add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return params;
	}

	/** Form-decodes as UTF-8; a '%' not followed by two hex digits stays a literal '%'. */
	static String decode(String value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '+') {
				bytes.write(' ');
			} else if (c == '%' && i + 2 < value.length() && Character.digit(value.charAt(i + 1), 16) >= 0
					&& Character.digit(value.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				int codePoint = value.codePointAt(i);
				byte[] utf8 = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
				bytes.write(utf8, 0, utf8.length);
				i += Character.charCount(codePoint) - 1;
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	static String first(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	static long toLong(String value, long otherwise) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
