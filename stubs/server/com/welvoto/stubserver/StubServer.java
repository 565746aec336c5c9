/*
 * Stand-in of the GPS-tracker platform's SOAP web service and of the reverse geocoder, for the
 * tests and the start command: a JDK HttpServer on 127.0.0.1 (free port), state in memory from
 * seed.json (StubPlatform does the operations). start(); soapUrl() -> AppBase.SERVICE_URL,
 * geocodingUrl() -> AppBase.GEOCODING_URL; reset() (back to the seed); commands(imei); stop().
 *
 * Seed; a time written as a number is seconds from the start or last reset (baseMillis()); a fix
 * is known from its ServerTime (device time + 1 s) on, so the latest fix is the newest one not in
 * the future and the fixes after the start play out live:
 * - users demo/123456 (UserID 1), guest/guest (2: product 30, no fixes), locked/locked (locked).
 * - demo's products 1..24 (5..24 "Truck NN" by a rule, no fixes, offline): page 2 has 4, page 3 [].
 *   1 Car A: online, valid. Route -50..-2 min: speed 130, a 14 min stop, a "V" fix, SOS alarm,
 *     a 1.8 km jump; a fix every 5 s for 6 min from the start; a trip ~25 h before.
 *   2 Car B: online, latest invalid ("V" every 30 s from -1 to +18.5 min).
 *   3 Car C: online, alarming: overspeed "03" at -5 min, low battery "02" each minute from -30 s.
 *   4 Car D: offline (trips 26 h and 3 h before), valid.
 * - PID 0: demo track UTC 2013-06-06 14:55:40..16:09:40, a fix a minute (3 batches of 30).
 * - places around Shenzhen for the geocoder (nearest within 50 km).
 * Wire: see the templates in src/main/res/raw; the answer is <OpResponse xmlns=
 * "http://tempuri.org/"><OpResult>TEXT</OpResult></OpResponse> with no whitespace between tags,
 * TEXT "Hello" or {"Result": "...", "OutMsg": "..."}. Geocoder: GET ?latlng=LAT,LNG&sensor=true|false.
 */
package com.welvoto.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StubServer {
	public static final String SOAP_PATH = "/api/standard.asmx";
	public static final String GEOCODING_PATH = "/maps/api/geocode/json";

	private final StubPlatform platform = new StubPlatform();
	private final HttpServer http;

	private StubServer() throws IOException {
		platform.reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext(SOAP_PATH, this::soap);
		http.createContext(GEOCODING_PATH, this::geocoding);
		http.start();
	}

	/** Starts a server with the seed on a free port of 127.0.0.1. */
	public static StubServer start() throws IOException {
		return new StubServer();
	}

	/** The address to put in AppBase.SERVICE_URL. */
	public String soapUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + SOAP_PATH;
	}

	/** The address to put in AppBase.GEOCODING_URL. */
	public String geocodingUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + GEOCODING_PATH;
	}

	/** Epoch ms that the seed's relative times count from. */
	public long baseMillis() {
		return platform.base();
	}

	/** Back to the seed, relative times re-based on now, no sessions. */
	public void reset() {
		platform.reset();
	}

	/** The commands sent to a device so far, oldest first. */
	public List<String> commands(String imei) {
		return platform.commands(imei);
	}

	public void stop() {
		http.stop(0);
	}

	private void soap(HttpExchange ex) throws IOException {
		try (ex) {
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain; charset=utf-8", "POST a SOAP envelope");
				return;
			}
			String op;
			Map<String, String> p = new HashMap<>();
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
				Element e = child(child(root, "Body"), null);
				op = e.getLocalName();
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
				}
			} catch (Exception e) {
				fault(ex, "not a SOAP request: " + e);
				return;
			}
			String text = "Hello";
			if (!op.equals("Hello")) {
				String[] r;
				try {
					r = platform.call(op, p);
				} catch (Exception e) {
					r = new String[] { "", e.getMessage() == null ? e.toString() : e.getMessage() };
				}
				if (r == null) {
					fault(ex, "unknown operation " + op);
					return;
				}
				text = "{\"Result\": " + JSONObject.quote(r[0]) + ", \"OutMsg\": " + JSONObject.quote(r[1]) + "}";
			}
			send(ex, 200, "text/xml; charset=utf-8", envelope("<" + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>"
					+ esc(text) + "</" + op + "Result></" + op + "Response>"));
		}
	}

	private void geocoding(HttpExchange ex) throws IOException {
		try (ex) {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
			send(ex, 200, "application/json; charset=UTF-8", platform.geocode(q.get("latlng"), q.get("sensor")));
		}
	}

	/** The first element child of e with that local name (any name when null). */
	private static Element child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) return (Element) n;
		}
		throw new IllegalArgumentException("no " + (name == null ? "operation" : name) + " in " + e.getLocalName());
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	private static void fault(HttpExchange ex, String msg) throws IOException {
		send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
				+ esc(msg) + "</faultstring></soap:Fault>"));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
