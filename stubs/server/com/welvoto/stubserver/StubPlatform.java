/*
 * Stand-in of the GPS-tracker platform's SOAP web service and of the reverse geocoder, for the
 * tests and the start command: the state (seeded from seed.json) and the operations behind
 * StubServer, which documents the seed and the wire format.
 */
package com.welvoto.stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all platform state in memory and rebuilds it from the seed.json resource on each reset(),
 * so nothing persists between runs. Seed times given as numbers are seconds after the moment of
 * the reset, which lets the seeded tracks stay current. A fix is treated as received by the server
 * only once its device time plus one second has passed, so fixes in the future appear over time.
 * call() answers the SOAP operations from this state, and geocode() picks the nearest entry in the
 * seed's fixed list of places within 50 km.
 */
final class StubPlatform {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final int PAGE = 20, BATCH = 30;
	private static final double NEAR = 50000;// 逆地址解析的最大距离(米)
	private static final Set<String> OPS = Set.of("UserLogin", "UserLogout", "GetUserInfo", "ProductList", "ProductListByPageIndex", "ProductModel",
			"ProductAdd", "ProductUpdate", "ProductDelete", "SendCommand", "GetTrack", "GetAllTrack", "GetTrackHistory", "GetAlarmList");

	private static final class Product {
		int pid, uid, type, brand = 1, series = 1, catagory = 1, oil, team;
		String imei, name, install, stop;
	}

	private static final class Fix {
		long t;// 设备时间(ms)；服务器时间为 t + 1s
		double lat, lng, speed, course;
		String status, alarm;
	}

	private long base;
	private int nextPid;
	private JSONArray users, places;// 用户为种子里的对象，登录时写入 LastLoginTime、EnterIP
	private JSONObject types, alarms;
	private final TreeMap<Integer, Product> products = new TreeMap<>();
	private final Map<Integer, List<Fix>> fixes = new HashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, List<String>> commands = new HashMap<>();

	synchronized long base() {
		return base;
	}

	synchronized List<String> commands(String imei) {
		return new ArrayList<>(commands.getOrDefault(imei, List.of()));
	}

	synchronized void reset() {
		try (InputStream in = StubPlatform.class.getResourceAsStream("seed.json")) {
			JSONObject d = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			base = System.currentTimeMillis() / 1000 * 1000;// 整秒，与应答的时间文本一致
			products.clear(); fixes.clear(); sessions.clear(); commands.clear();
			users = d.getJSONArray("users");
			places = d.getJSONArray("places");
			types = d.getJSONObject("types");
			alarms = d.getJSONObject("alarms");
			JSONArray a = d.getJSONArray("products");
			for (int i = 0; i < a.length(); i++) product(a.getJSONObject(i), a.getJSONObject(i).getInt("PID"));
			JSONObject rule = d.getJSONObject("productRule");
			for (int pid = rule.getInt("from"); pid <= rule.getInt("to"); pid++) product(rule, pid);
			nextPid = products.lastKey() + 1;
			JSONObject f = d.getJSONObject("fixes");
			for (Iterator<String> it = f.keys(); it.hasNext();) {
				String pid = it.next();
				a = f.getJSONArray(pid);
				for (int i = 0; i < a.length(); i++) {
					JSONArray x = a.getJSONArray(i);
					fix(Integer.parseInt(pid), time(x.get(0)), x.getDouble(1), x.getDouble(2), x.getDouble(3), x.getDouble(4), x.optString(5, "A"), x.optString(6, "AA"));
				}
			}
			a = d.getJSONArray("lines");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				for (int k = 0; k < o.getInt("n"); k++) {
					fix(o.getInt("PID"), time(o.get("t")) + k * o.getLong("step") * 1000, o.getDouble("lat") + k * o.getDouble("dlat"), o.getDouble("lng") + k * o.getDouble("dlng"),
							o.getDouble("speed"), o.getDouble("course"), o.optString("status", "A"), o.optString("alarm", "AA"));
				}
			}
			fixes.values().forEach(l -> l.sort(Comparator.comparingLong(x -> x.t)));
		} catch (Exception e) {
			throw new IllegalStateException("seed.json: " + e, e);
		}
	}

	private void product(JSONObject o, int pid) throws JSONException {
		Product p = new Product();
		p.pid = pid; p.uid = p.team = o.getInt("UserID"); p.type = o.getInt("TypeID"); p.oil = o.optInt("Oil");
		p.imei = String.format(Locale.ROOT, o.getString("IMEI"), pid);
		p.name = String.format(Locale.ROOT, o.getString("TrackerName"), pid);
		p.install = o.getString("InstallTime"); p.stop = o.getString("StopTime");
		products.put(pid, p);
	}

	private void fix(int pid, long t, double lat, double lng, double speed, double course, String status, String alarm) {
		Fix f = new Fix();
		f.t = t; f.lat = lat; f.lng = lng; f.speed = speed; f.course = course; f.status = status; f.alarm = alarm;
		fixes.computeIfAbsent(pid, k -> new ArrayList<>()).add(f);
	}

	/** A number: seconds from base; a text: UTC time. */
	private long time(Object v) {
		return v instanceof Number ? base + Math.round(((Number) v).doubleValue()) * 1000 : parse(v.toString());
	}

	private static long parse(String s) {
		try {
			s = s.trim();
			return LocalDateTime.parse(s.length() == 10 ? s + " 00:00:00" : s, TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("bad time (yyyy-MM-dd HH:mm:ss): " + s);
		}
	}

	private static String fmt(long ms) {
		return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC));
	}

	private static String deg(double d) {
		return String.format(Locale.ROOT, "%.6f", Math.abs(d));
	}

	private static int num(Map<String, String> p, String k) {
		try {
			return Integer.parseInt(p.get(k).trim());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("bad " + k + ": " + p.get(k));
		}
	}

	private static String[] r(String result, String msg) {
		return new String[] { result, msg };
	}

	/** Fixes the server has received by now (ServerTime = device time + 1 s), oldest first. */
	private List<Fix> seen(int pid, long now) {
		List<Fix> l = new ArrayList<>();
		for (Fix f : fixes.getOrDefault(pid, List.of())) {
			if (f.t + 1000 <= now) l.add(f);
		}
		return l;
	}

	private Product own(int uid, Map<String, String> p) {
		Product pr = products.get(num(p, "PID"));
		return pr != null && pr.uid == uid ? pr : null;
	}

	private Product byImei(String imei) {
		for (Product pr : products.values()) {
			if (pr.imei.equals(imei)) return pr;
		}
		return null;
	}

	/** Answers [Result, OutMsg] of a SOAP operation (not Hello), null for an unknown one. */
	synchronized String[] call(String op, Map<String, String> p) throws Exception {
		if (!OPS.contains(op)) return null;
		long now = System.currentTimeMillis();
		String sid = p.getOrDefault("SessionUniqueIdentifier", "");
		if (op.equals("UserLogin")) {
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				if (!u.getString("UserName").equals(p.get("UserName"))) continue;
				if (u.optBoolean("Locked")) return r("", "2");
				if (!u.getString("password").equals(p.get("password"))) return r("", "4");
				sid = UUID.randomUUID().toString();
				sessions.put(sid, i);
				u.put("LastLoginTime", fmt(now)).put("EnterIP", p.getOrDefault("EnterIP", ""));
				return r(sid, "");
			}
			return r("", "1");
		}
		if (op.equals("UserLogout")) return sessions.remove(sid) != null ? r("true", "") : r("false", "session not found");
		Integer ui = sessions.get(sid);
		if (ui == null) return r("", "session not found or ended, sign in again");
		JSONObject u = users.getJSONObject(ui);
		int uid = u.getInt("UserID");
		switch (op) {
		case "GetUserInfo":
			return r(new JSONObject(u, new String[] { "UserID", "UserName", "Email", "Tel", "LastLoginTime", "EnterIP", "CreateTime" }).toString(), "");
		case "ProductList":
			return r(products(uid, 0, Integer.MAX_VALUE, now), "");
		case "ProductListByPageIndex": {
			int page = num(p, "PageIndex");
			if (page < 1) return r("", "PageIndex starts at 1");
			return r(products(uid, (page - 1) * PAGE, PAGE, now), "");
		}
		case "ProductModel": {
			Product pr = own(uid, p);
			return pr == null ? r("", "product not found") : r(product(pr, now).toString(), "");
		}
		case "ProductAdd": {
			String imei = p.getOrDefault("IMEI", "").trim();
			if (imei.isEmpty()) return r("", "IMEI is empty");
			if (byImei(imei) != null) return r("false", "IMEI " + imei + " is already registered");
			Product pr = new Product();
			LocalDate today = LocalDate.now(ZoneOffset.UTC);
			pr.uid = pr.team = uid; pr.name = ""; pr.install = today.toString(); pr.stop = today.plusYears(1).toString();
			update(pr, p);
			pr.imei = imei; pr.pid = nextPid++;
			products.put(pr.pid, pr);
			return r("true", "");
		}
		case "ProductUpdate": {
			Product pr = own(uid, p);
			if (pr == null) return r("false", "product not found");
			String imei = p.getOrDefault("IMEI", "").trim();
			Product other = imei.isEmpty() ? null : byImei(imei);
			if (other != null && other != pr) return r("false", "IMEI " + imei + " is already registered");
			update(pr, p);
			if (!imei.isEmpty()) pr.imei = imei;
			return r("true", "");
		}
		case "ProductDelete": {
			int n = 0;
			for (String s : p.getOrDefault("PIDs", "").split(",")) {
				Product pr = s.trim().matches("\\d+") ? products.get(Integer.parseInt(s.trim())) : null;
				if (pr != null && pr.uid == uid) {
					products.remove(pr.pid);
					fixes.remove(pr.pid);
					commands.remove(pr.imei);
					n++;
				}
			}
			return r("" + n, n > 0 ? "" : "no product of this user among " + p.get("PIDs"));
		}
		case "SendCommand": {
			Product pr = byImei(p.getOrDefault("IMEI", "").trim());
			String cmd = p.getOrDefault("Command", "");
			if (pr == null || pr.uid != uid) return r("false", "device not found");
			if (cmd.trim().isEmpty()) return r("false", "command is empty");
			commands.computeIfAbsent(pr.imei, k -> new ArrayList<>()).add(cmd);
			return r("true", "");
		}
		case "GetTrack": {
			Product pr = own(uid, p);
			if (pr == null) return r("", "product not found");
			List<Fix> l = seen(pr.pid, now);
			return l.isEmpty() ? r("", "no position yet") : r(track(pr, l, l.get(l.size() - 1)).toString(), "");
		}
		case "GetAllTrack": {
			JSONArray a = new JSONArray();
			for (Product pr : products.values()) {
				List<Fix> l = seen(pr.pid, now);
				if (pr.uid == uid && !l.isEmpty()) a.put(track(pr, l, l.get(l.size() - 1)));
			}
			return a.length() == 0 ? r("", "no product of this user has a position yet") : r(a.toString(), "");
		}
		case "GetTrackHistory": {
			int pid = num(p, "PID");
			if (pid != 0 && own(uid, p) == null) return r("", "product not found");
			long b = parse(p.get("BeginTime")), e = parse(p.get("EndTime"));
			List<Fix> l = seen(pid, now);
			JSONArray a = new JSONArray();
			for (Fix f : l) {
				if (f.t > b && f.t <= e && a.length() < BATCH) {
					int stop = stop(l, f, now);
					a.put(new JSONObject().put("latitude", deg(f.lat)).put("longitude", deg(f.lng)).put("speed", f.speed).put("course", f.course)
							.put("deviceUtcDate", fmt(f.t)).put("serverUtcTime", fmt(f.t + 1000)).put("IsStop", stop < 0 ? 0 : 1).put("stopTimeMinute", Math.max(stop, 0)));
				}
			}
			return a.length() == 0 ? r("", "no track in this period") : r(new JSONObject().put("devices", a).toString(), "");
		}
		case "GetAlarmList": {
			Product pr = own(uid, p);
			if (pr == null) return r("", "product not found");
			String id = p.getOrDefault("AlarmID", "").trim();
			boolean any = id.isEmpty() || id.equals("null");
			long b = parse(p.get("BeginTime")), e = parse(p.get("EndTime"));
			int page = num(p, "PageIndex"), size = num(p, "PageSize");
			if (page < 1 || size < 1) return r("", "PageIndex and PageSize start at 1");
			List<Fix> l = seen(pr.pid, now);
			JSONArray a = new JSONArray();
			int skip = (page - 1) * size;
			for (int i = l.size() - 1; i >= 0 && a.length() < size; i--) {// 新的在前
				Fix f = l.get(i);
				if (!f.alarm.equals("AA") && (any || f.alarm.equals(id)) && f.t >= b && f.t <= e && skip-- <= 0) {
					a.put(new JSONObject().put("IMEI", pr.imei).put("TrackerName", pr.name).put("AlarmID", f.alarm)
							.put("AlarmString", alarms.optString(f.alarm, f.alarm)).put("TrackerTime", fmt(f.t)).put("ServerTime", fmt(f.t + 1000)).put("RTC", fmt(f.t)));
				}
			}
			return a.length() == 0 ? r("", "no alarms") : r(a.toString(), "");
		}
		default:
			return null;// 不会到这里：OPS 已检查
		}
	}

	/** The fields that the request sends; the numbers are all checked before any is set. */
	private void update(Product pr, Map<String, String> p) {
		String[] k = { "TypeID", "BrandID", "SeriesID", "CatagoryID", "Oil", "TeamID" };
		int[] v = { pr.type, pr.brand, pr.series, pr.catagory, pr.oil, pr.team };
		for (int i = 0; i < k.length; i++) {
			if (p.containsKey(k[i])) v[i] = num(p, k[i]);
		}
		pr.type = v[0]; pr.brand = v[1]; pr.series = v[2]; pr.catagory = v[3]; pr.oil = v[4]; pr.team = v[5];
		if (p.containsKey("ProductName")) pr.name = p.get("ProductName");
	}

	private String products(int uid, int skip, int count, long now) throws JSONException {
		JSONArray a = new JSONArray();
		for (Product pr : products.values()) {
			if (pr.uid == uid && skip-- <= 0 && a.length() < count) a.put(product(pr, now));
		}
		return a.toString();
	}

	private JSONObject product(Product pr, long now) throws JSONException {
		List<Fix> l = seen(pr.pid, now);
		Fix f = l.isEmpty() ? null : l.get(l.size() - 1);
		return new JSONObject().put("PID", pr.pid).put("TypeID", pr.type).put("IMEI", pr.imei).put("UserID", pr.uid).put("TrackerName", pr.name)
				.put("InstallTime", pr.install).put("StopTime", pr.stop)
				.put("ActiveLastTime", f == null ? pr.install + " 00:00:00" : fmt(f.t + 1000))
				.put("LastAddress", f == null ? "" : String.format(Locale.ROOT, "%.4f,%.4f", f.lat, f.lng))
				.put("TypeName", types.optString("" + pr.type)).put("Oil", pr.oil);
	}

	private JSONObject track(Product pr, List<Fix> l, Fix f) throws JSONException {
		double m = 0;// 里程：到此点为止有效点之间的距离之和
		Fix prev = null;
		for (Fix x : l) {
			if (x.t > f.t) break;
			if (x.status.equals("A")) {
				if (prev != null) m += distance(prev.lat, prev.lng, x.lat, x.lng);
				prev = x;
			}
		}
		return new JSONObject().put("PID", pr.pid).put("IMEI", pr.imei).put("TrackerName", pr.name).put("TypeName", types.optString("" + pr.type))
				.put("AlarmID", f.alarm).put("AlarmName", alarms.optString(f.alarm, f.alarm)).put("GStatus", f.status)
				.put("Lat", deg(f.lat)).put("NS", f.lat < 0 ? "S" : "N").put("Lng", deg(f.lng)).put("WE", f.lng < 0 ? "W" : "E")
				.put("Speed", f.speed).put("Direction", f.course).put("Mileage", Math.round(m / 10) / 100.0)
				.put("TrackerTime", fmt(f.t)).put("ServerTime", fmt(f.t + 1000)).put("RTC", fmt(f.t));
	}

	/** Minutes that a valid fix at speed 0 stays parked (to the next moving fix, else now); -1 when moving. */
	private static int stop(List<Fix> l, Fix f, long now) {
		if (f.speed > 0 || !f.status.equals("A")) return -1;
		long end = now;
		for (Fix x : l) {
			if (x.t > f.t && x.speed > 0) {
				end = x.t;
				break;
			}
		}
		return (int) ((end - f.t) / 60000);
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6378137.0 * Math.asin(Math.sqrt(a));
	}

	/** The reverse geocoder's JSON answer: the nearest named place within NEAR metres. */
	synchronized String geocode(String latlng, String sensor) {
		if (!"true".equals(sensor) && !"false".equals(sensor)) {
			return "{\"status\":\"REQUEST_DENIED\",\"error_message\":\"sensor must be true or false\",\"results\":[]}";
		}
		double lat, lng;
		try {
			String[] s = latlng.split(",");
			lat = Double.parseDouble(s[0].trim());
			lng = Double.parseDouble(s[1].trim());
		} catch (RuntimeException e) {
			return "{\"status\":\"INVALID_REQUEST\",\"error_message\":\"latlng must be LAT,LNG\",\"results\":[]}";
		}
		String best = null;
		double min = NEAR;
		for (int i = 0; i < places.length(); i++) {
			JSONArray pl = places.optJSONArray(i);
			double d = distance(lat, lng, pl.optDouble(1), pl.optDouble(2));
			if (d <= min) {
				min = d;
				best = pl.optString(0);
			}
		}
		return best == null ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
				: "{\"status\":\"OK\",\"results\":[{\"formatted_address\":" + JSONObject.quote(best) + "}]}";
	}
}
