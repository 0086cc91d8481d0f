/*
 * Stand-in for the watch platform's web service (the real one commands watches, so it is not
 * rebuilt). A small HTTP server on a loopback port: each web method is POST /<Method> with the
 * properties as form fields, and the reply body is the result text in the form the app parses.
 * Accounts, watches, settings, geofences, alarms, voice messages and commands live in memory,
 * loaded from a data file (stubs/server/data.json by default). A command for a known, online watch
 * is applied to that watch's settings when the watch answers it (GetResponse); a watch whose
 * "silent" flag is set never answers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WatchServer {

	public final JSONArray users;
	public final JSONArray devices;
	public final JSONArray addresses;
	/** Every request received, oldest first: the method under "method", then its properties. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<JSONObject> commands = new ArrayList<JSONObject>();
	private final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
	private final Map<String, byte[]> voiceFiles = new HashMap<String, byte[]>();
	private int nextId = 1000;
	private HttpServer http;

	public WatchServer(String dataFile) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
		users = data.getJSONArray("users");
		devices = data.getJSONArray("devices");
		addresses = data.optJSONArray("addresses") == null ? new JSONArray() : data.getJSONArray("addresses");
		for (int i = 0; i < devices.length(); i++) {
			JSONObject d = devices.getJSONObject(i);
			for (String key : new String[] { "geofences", "warns", "voices", "track" }) {
				JSONArray list = d.optJSONArray(key) == null ? new JSONArray() : d.getJSONArray(key);
				d.put(key, list);
				for (int j = 0; j < list.length(); j++) {
					stamp(d, key, list.getJSONObject(j));
				}
			}
			if (d.optJSONObject("settings") == null) {
				d.put("settings", new JSONObject());
			}
			if (d.optJSONObject("steps") == null) {
				d.put("steps", new JSONObject());
			}
		}
	}

	/** Starts on a free loopback port and points the app's WebService setting at it. */
	public WatchServer start() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
		System.setProperty("webservice.url", url());
		return this;
	}

	public String url() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The properties of the last request for a method, or null. */
	public Map<String, String> last(String method) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (method.equals(requests.get(i).get("method"))) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			byte[] reply;
			String type = "text/plain; charset=UTF-8";
			if (path.startsWith("img/")) {
				synchronized (this) {
					reply = images.get(Integer.parseInt(path.substring(4)));
				}
				type = "image/png";
			} else if (path.startsWith("voice/")) {
				synchronized (this) {
					reply = voiceFiles.get(path.substring(6));
				}
				type = "audio/amr";
			} else {
				Map<String, String> p = form(ex.getRequestBody());
				p.put("method", path);
				requests.add(p);
				synchronized (this) {
					reply = call(path, p).getBytes("UTF-8");
				}
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> form(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	String call(String method, Map<String, String> p) throws Exception {
		switch (method) {
		case "Login": {
			JSONObject u = find(users, "loginName", p.get("Name"));
			if (u == null || p.get("Name").isEmpty() || !u.getString("pass").equals(p.get("Pass"))) {
				return state(1).toString();
			}
			return state(0).put("userInfo", new JSONObject().put("userID", u.getInt("id")).put("timeZone", u.getString("timeZone"))).toString();
		}
		case "GetDeviceList": {
			JSONArray arr = new JSONArray();
			for (JSONObject d : owned(num(p, "ID"))) {
				arr.put(new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name")).put("model", d.getInt("model"))
						.put("phone", d.getString("phone")).put("sendCommand", d.optString("sendCommand")).put("status", d.getString("status")));
			}
			return state(arr.length() == 0 ? 2002 : 0).put("arr", arr).toString();
		}
		case "RegisterByPhone": {
			JSONObject u = find(users, "id", p.get("UserID"));
			JSONObject d = find(devices, "imei", p.get("IMEI"));
			if (find(users, "loginName", p.get("LoginName")) != null) {
				return "2";
			}
			if (u == null || d == null || d.getInt("userId") != u.getInt("id") || u.getString("loginName").length() > 0) {
				return "0";
			}
			u.put("loginName", p.get("LoginName"));
			return "1";
		}
		case "ValidateIMEI": {
			// The account that the watch belongs to: -1 unknown watch, -2 already signed up.
			JSONObject d = find(devices, "imei", p.get("IMEI"));
			JSONObject u = d == null ? null : find(users, "id", d.getString("userId"));
			if (u == null) {
				return "-1";
			}
			return u.getString("loginName").length() > 0 ? "-2" : String.valueOf(u.getInt("id"));
		}
		case "AddDevice": {
			JSONObject d = find(devices, "imei", p.get("IMEI"));
			if (d == null || d.getInt("userId") != 0 || find(users, "id", p.get("UserID")) == null) {
				return "0";
			}
			d.put("userId", num(p, "UserID")).put("name", p.get("DeviceName"));
			return "1";
		}
		case "UpdateLoginName": {
			JSONObject u = find(users, "id", p.get("UserID"));
			JSONObject other = find(users, "loginName", p.get("LoginName"));
			if (other != null && other != u) {
				return "2";
			}
			if (u == null) {
				return "0";
			}
			u.put("loginName", p.get("LoginName"));
			return "1";
		}
		case "UpdateUserPass":
		case "UpdateDevicePass": {
			JSONObject o = method.equals("UpdateUserPass") ? find(users, "id", p.get("UserID")) : find(devices, "id", p.get("DeviceID"));
			if (o == null || !o.optString("pass").equals(p.get("OldPass"))) {
				return "0";
			}
			o.put("pass", p.get("NewPass"));
			return "1";
		}
		case "GetUserInfo": {
			JSONObject u = find(users, "id", p.get("UserID"));
			if (u == null) {
				return state(1).toString();
			}
			JSONObject r = state(0);
			for (String key : new String[] { "name", "dateOfBirth", "gender", "height", "tizhong", "buju", "desc" }) {
				r.put(key, u.getString(key));
			}
			return r.put("headImg", images.containsKey(u.getInt("id")) ? url() + "/img/" + u.getInt("id") : "").toString();
		}
		case "UpdateUserInfo": {
			JSONObject u = find(users, "id", p.get("UserID"));
			if (u == null) {
				return "0";
			}
			String[][] fields = { { "name", "UserName" }, { "gender", "Gender" }, { "dateOfBirth", "DateOfBirth" }, { "height", "Height" }, { "desc", "Description" } };
			String[] field = fields[num(p, "TypeID")];
			u.put(field[0], p.get(field[1]));
			return "1";
		}
		case "UpdateWeight":
		case "UpdateStep": {
			JSONObject o = p.containsKey("UserID") ? find(users, "id", p.get("UserID")) : find(devices, "id", p.get("DeviceID"));
			if (o == null) {
				return "0";
			}
			JSONObject target = p.containsKey("UserID") ? o : o.getJSONObject("settings");
			if (p.containsKey("Tizhong")) {
				target.put("tizhong", p.get("Tizhong"));
			}
			if (p.containsKey("Buju")) {
				target.put("buju", p.get("Buju"));
			}
			return "1";
		}
		case "UploadImg": {
			String hex = p.get("ImgHex");
			if (find(users, "id", p.get("UserID")) == null || hex == null || hex.length() == 0) {
				return "";
			}
			images.put(num(p, "UserID"), bytes(hex));
			return url() + "/img/" + p.get("UserID");
		}
		case "GetDeviceStatus": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null) {
				return state(1).toString();
			}
			JSONArray warns = d.getJSONArray("warns");
			JSONObject w = warns.length() == 0 ? null : warns.getJSONObject(warns.length() - 1);
			return state(0).put("status", d.getString("status")).put("warnTxt", w == null ? "" : w.getString("warn"))
					.put("warnTime", w == null ? "" : w.getString("createDate")).toString();
		}
		case "GetDeviceSetInfo": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null) {
				return state(1).toString();
			}
			JSONObject s = d.getJSONObject("settings");
			JSONObject r = state(0).put("phoneNumber", d.getString("phone"));
			for (String key : new String[] { "sos1", "sos2", "sos3", "setting_sos", "setting_geofance", "setting_low_power", "setting_cast_off",
					"centerPhone", "uploadTime", "tizhong", "buju", "jbqkg", "clock", "silencetime", "dhb" }) {
				r.put(key, s.optString(key));
			}
			return r.toString();
		}
		case "SendCommandByAPP": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null) {
				return "-1";
			}
			if (!online(d)) {
				return "-2";
			}
			JSONObject c = new JSONObject().put("id", ++nextId).put("device", d.getInt("id")).put("type", p.get("CommandType"))
					.put("param", p.containsKey("Paramter") ? p.get("Paramter") : "").put("answered", false);
			commands.add(c);
			return String.valueOf(c.getInt("id"));
		}
		case "GetResponse": {
			JSONObject c = find(commands, "id", p.get("CommandID"));
			if (c == null) {
				return state(2002).toString();
			}
			if (!c.getBoolean("answered")) {
				if (find(devices, "id", c.getString("device")).optBoolean("silent")) {
					// A watch set "silent" has not answered yet.
					return state(0).put("isResponse", 0).toString();
				}
				// The watch answers the command now: it applies it to its settings.
				c.put("answered", true);
				apply(find(devices, "id", c.getString("device")), c.getString("type"), c.getString("param"));
			}
			return state(0).put("isResponse", 1).toString();
		}
		case "SetDevicePhone": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null || p.get("PhoneNumber").isEmpty()) {
				return "1";
			}
			d.put("phone", p.get("PhoneNumber"));
			return "0";
		}
		case "UpdateAlarmSetting": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null) {
				return "1";
			}
			d.getJSONObject("settings").put("setting_sos", p.get("sos")).put("setting_geofance", p.get("geofance"))
					.put("setting_low_power", p.get("lowpower")).put("setting_cast_off", p.get("caseoff"));
			return "0";
		}
		case "GetTracking": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null || !d.has("lat")) {
				return state(2002).toString();
			}
			return state(0).put("positionTime", d.getString("positionTime")).put("lat", d.getString("lat")).put("lng", d.getString("lng"))
					.put("course", d.getString("course")).put("speed", d.getString("speed")).put("isStop", d.getDouble("speed") == 0 ? 1 : 0)
					.put("isGPS", d.getInt("isGPS")).put("status", d.getString("status")).toString();
		}
		case "GetDevicesHistory": {
			// The watch's positions between StartTime and EndTime ("yyyy/MM/dd HH:mm:ss" sorts as text), oldest first.
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			JSONArray arr = new JSONArray();
			for (int i = 0; d != null && i < d.getJSONArray("track").length(); i++) {
				JSONObject t = d.getJSONArray("track").getJSONObject(i);
				if (t.getString("time").compareTo(p.get("StartTime")) >= 0 && t.getString("time").compareTo(p.get("EndTime")) <= 0) {
					arr.put(new JSONObject().put("lat", t.getString("lat")).put("lng", t.getString("lng")).put("time", t.getString("time"))
							.put("speed", t.getString("speed")));
				}
			}
			return state(arr.length() == 0 ? 2002 : 0).put("arr", arr).toString();
		}
		case "GetAddressByLatlng": {
			// The address stored nearest to the point, within about a kilometre.
			double lat = Double.parseDouble(p.get("Lat")), lng = Double.parseDouble(p.get("Lng"));
			String best = "";
			double bestDist = 0.01;
			for (int i = 0; i < addresses.length(); i++) {
				JSONObject a = addresses.getJSONObject(i);
				double dist = Math.hypot(a.getDouble("lat") - lat, a.getDouble("lng") - lng);
				if (dist < bestDist) {
					bestDist = dist;
					best = a.getString("address");
				}
			}
			return best;
		}
		case "GetGeofence": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null || d.getJSONArray("geofences").length() == 0) {
				return state(2002).toString();
			}
			return state(0).put("geofences", d.getJSONArray("geofences")).toString();
		}
		case "SaveGeofence": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null || p.get("GeofenceName").isEmpty()) {
				return "0";
			}
			JSONObject g = num(p, "GeofenceID") == 0 ? null : find(d.getJSONArray("geofences"), "geofenceID", p.get("GeofenceID"));
			if (g == null) {
				g = new JSONObject();
				stamp(d, "geofences", g);
				d.getJSONArray("geofences").put(g);
			}
			g.put("fenceName", p.get("GeofenceName")).put("lat", p.get("Lat")).put("lng", p.get("Lng")).put("radius", p.get("Radius"))
					.put("isEnable", p.get("isEnable"));
			return String.valueOf(g.getInt("geofenceID"));
		}
		case "DelGeofence": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			return d != null && remove(d.getJSONArray("geofences"), "geofenceID", p.get("GeofenceID")) ? "1" : "0";
		}
		case "GetWarnList": {
			JSONObject d = find(devices, "id", p.get("ID"));
			if (d == null || d.getJSONArray("warns").length() == 0) {
				return state(2002).toString();
			}
			JSONArray warns = d.getJSONArray("warns"), arr = new JSONArray();
			int size = num(p, "PageCount"), from = (num(p, "PageNo") - 1) * size;
			// Newest first.
			for (int i = warns.length() - 1 - from; i >= 0 && arr.length() < size; i--) {
				JSONObject w = warns.getJSONObject(i);
				arr.put(new JSONObject().put("id", w.getInt("id")).put("createDate", w.getString("createDate")).put("deviceDate", w.getString("deviceDate"))
						.put("name", d.getString("name")).put("warn", w.getString("warn")));
			}
			return state(0).put("resSize", warns.length()).put("arr", arr).toString();
		}
		case "ClearExceptionMessageByID": {
			for (int i = 0; i < devices.length(); i++) {
				if (remove(devices.getJSONObject(i).getJSONArray("warns"), "id", p.get("ExceptionID"))) {
					return "1";
				}
			}
			return "0";
		}
		case "GetNewWarn": {
			// The oldest alarm after LastID across the watches, so that none is stepped over.
			JSONObject first = null, owner = null;
			for (JSONObject d : watched(p)) {
				JSONArray warns = d.getJSONArray("warns");
				for (int i = 0; i < warns.length(); i++) {
					JSONObject w = warns.getJSONObject(i);
					if (w.getInt("id") > num(p, "LastID") && (first == null || w.getInt("id") < first.getInt("id"))) {
						first = w;
						owner = d;
					}
				}
			}
			if (first == null) {
				return state(2002).toString();
			}
			return state(0).put("id", first.getInt("id")).put("deviceID", owner.getInt("id")).put("warnTxt", first.getString("warn"))
					.put("warnTime", first.getString("createDate")).toString();
		}
		case "GetSteps": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			JSONObject day = d == null || p.get("SearchTime") == null ? null : d.getJSONObject("steps").optJSONObject(p.get("SearchTime"));
			if (day == null) {
				return state(2002).toString();
			}
			JSONObject r = state(0);
			for (String key : new String[] { "distance", "sleepCount", "step", "ka", "flower" }) {
				r.put(key, day.optString(key));
			}
			return r.toString();
		}
		case "GetVoiceList": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null || d.getJSONArray("voices").length() == 0) {
				return state(2002).toString();
			}
			JSONArray voices = d.getJSONArray("voices"), arr = new JSONArray();
			int size = num(p, "PageCount"), from = (num(p, "PageNo") - 1) * size;
			for (int i = voices.length() - 1 - from; i >= 0 && arr.length() < size; i--) {
				arr.put(voices.getJSONObject(i));
			}
			return state(arr.length() == 0 ? 2002 : 0).put("arr", arr).toString();
		}
		case "GetVoiceNew": {
			// The watch's new messages only: the app shows what it sent itself when SendVoice answers.
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			JSONArray n = newer(d == null ? new JSONArray() : d.getJSONArray("voices"), "VoiceId", num(p, "VoiceId")), arr = new JSONArray();
			for (int i = 0; i < n.length(); i++) {
				if (!"0".equals(n.getJSONObject(i).getString("Source"))) {
					arr.put(n.getJSONObject(i));
				}
			}
			return state(arr.length() == 0 ? 2002 : 0).put("arr", arr).toString();
		}
		case "GetVoiceNewAlter": {
			// In VoiceId order across the watches, so that LastID only moves forward.
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject d : watched(p)) {
				JSONArray n = newer(d.getJSONArray("voices"), "VoiceId", num(p, "LastID"));
				for (int i = 0; i < n.length(); i++) {
					if (!"0".equals(n.getJSONObject(i).getString("Source"))) {
						list.add(n.getJSONObject(i));
					}
				}
			}
			list.sort((a, b) -> Integer.compare(a.optInt("VoiceId"), b.optInt("VoiceId")));
			return state(list.isEmpty() ? 2002 : 0).put("arr", new JSONArray(list)).toString();
		}
		case "SendVoice": {
			JSONObject d = find(devices, "id", p.get("DeviceID"));
			if (d == null) {
				return state(1).toString();
			}
			JSONObject v = new JSONObject().put("Type", p.get("Type")).put("Length", p.get("Length")).put("Source", "0")
					.put("Path", "1".equals(p.get("Type")) ? p.get("Voice") : url() + "/voice/" + (nextId + 1) + ".amr");
			stamp(d, "voices", v);
			if (!"1".equals(p.get("Type"))) {
				voiceFiles.put(v.getString("VoiceId") + ".amr", bytes(p.get("Voice")));
			}
			d.getJSONArray("voices").put(v);
			return state(0).put("Path", v.getString("Path")).put("Type", v.getString("Type")).toString();
		}
		default:
			return state(404).toString();
		}
	}

	/** Gives a new item its id, its owner and its time, as the platform does on storing it. */
	public void stamp(JSONObject device, String list, JSONObject item) throws JSONException {
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		if (list.equals("geofences")) {
			item.put("geofenceID", ++nextId).put("createTime", item.optString("createTime", now));
		} else if (list.equals("warns")) {
			item.put("id", ++nextId).put("createDate", item.optString("createDate", now)).put("deviceDate", item.optString("deviceDate", now));
		} else if (list.equals("voices")) {
			item.put("VoiceId", String.valueOf(++nextId)).put("CreateTime", item.optString("CreateTime", now)).put("DeviceId", device.getInt("id"));
		}
	}

	/** The watch carries out a command: settings commands change what GetDeviceSetInfo shows. */
	private void apply(JSONObject d, String type, String param) throws JSONException {
		JSONObject s = d.getJSONObject("settings");
		switch (type) {
		case "S2": s.put("centerPhone", param); break;
		case "D1": s.put("uploadTime", param); break;
		case "REMIND": s.put("clock", param); break;
		case "SILENCETIME": s.put("silencetime", param); break;
		case "PHB": s.put("dhb", param); break;
		case "STEPON": s.put("jbqkg", "True"); break;
		case "STEPOFF": s.put("jbqkg", "False"); break;
		case "S8": {
			String[] sos = (param + ",,").split(",", -1);
			s.put("sos1", sos[0]).put("sos2", sos[1]).put("sos3", sos[2]);
		} break;
		case "FLOWER": {
			String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
			JSONObject steps = d.getJSONObject("steps");
			if (steps.optJSONObject(today) == null) {
				steps.put(today, new JSONObject());
			}
			steps.getJSONObject(today).put("flower", param);
		} break;
		default: break;
		}
	}

	private static boolean online(JSONObject d) throws JSONException {
		String code = d.getString("status").split("-")[0];
		return code.equals("1") || code.equals("2");
	}

	/** The watches a service poll asks about: the user's (TypeID 0) or the one device. */
	private List<JSONObject> watched(Map<String, String> p) throws JSONException {
		if (num(p, "TypeID") == 0) {
			return owned(num(p, "ID"));
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (find(devices, "id", p.get("ID")) != null) {
			list.add(find(devices, "id", p.get("ID")));
		}
		return list;
	}

	private List<JSONObject> owned(int userId) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getJSONObject(i).getInt("userId") == userId) {
				list.add(devices.getJSONObject(i));
			}
		}
		return list;
	}

	private static JSONArray newer(JSONArray list, String key, int after) throws JSONException {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt(key) > after) {
				arr.put(list.getJSONObject(i));
			}
		}
		return arr;
	}

	private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private static boolean remove(JSONArray list, String key, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (list.optJSONObject(i).optString(key).equals(value)) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}

	/** The bytes that the app sends as two hex characters each. */
	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static int num(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	private static JSONObject state(int state) throws JSONException {
		return new JSONObject().put("state", state);
	}
}
