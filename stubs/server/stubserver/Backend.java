/*
 * Holds the whole backend state in memory and answers requests that ReplacementServer has already
 * parsed into a Req. handle matches method and path in a fixed order and calls one endpoint
 * method. That method returns a JSON element, returns a {type, bytes} array for binary data, or
 * throws Fail to give an error status. The constructor deep-copies the seed's users, reviews,
 * contacts, payments, orders and messages, so later changes do not reach the seed object, and it
 * derives tasks and message groups from the orders. A single counter, seq, hands out ids to
 * payments, messages, orders, groups, contacts and uploads, so ids never repeat across these
 * kinds. Login and registration issue tokens that every later endpoint resolves back to the
 * caller.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Stands in for the app's backend (a replacement, not the real service): the state and the REST
 * endpoints that ReplacementServer serves over HTTP. State lives in memory, seeded from seed.json.
 */
class Backend {
	/**
	 * User id of customer service. It is the second member of every service group, and displayName
	 * maps it to the realName of the seed's serviceUser.
	 */
	static final long SERVICE_USER = 9000;

	/** A request as the endpoints see it; path has no leading slash and no doubled slashes. */
	static class Req {
		String method, path, token, fileType;
		/**
		 * Query parameters by name. dq and iq read them and turn a missing key into 0.
		 */
		Map<String, String> q = new HashMap<String, String>();
		JsonObject json;
		byte[] file;
		/**
		 * Segments matched by "*" in the most recent successful m call, in path order. m replaces
		 * this list only when a whole pattern matches.
		 */
		List<String> args = new ArrayList<String>();
	}

	/** An error reply: a non-200 status with {"description": ...}. */
	static class Fail extends RuntimeException {
		final int status;
		Fail(int status, String description) { super(description); this.status = status; }
	}

	final Gson gson = new Gson();
	final JsonObject seed;
	final String staticBase;
	/**
	 * Called once for each recipient of a posted message, with that member's user id and the
	 * message JSON text.
	 */
	final BiConsumer<Long, String> publisher;
	/**
	 * Keyed by user id in insertion order. The stored objects keep password, cashAmount and city,
	 * and userView strips these from replies.
	 */
	final Map<Long, JsonObject> users = new LinkedHashMap<Long, JsonObject>();
	/**
	 * Maps a token to a user id. One user can hold several tokens, because every login or register
	 * adds one and only logout removes one.
	 */
	final Map<String, Long> tokens = new HashMap<String, Long>();
	final Map<Integer, JsonObject> categories = new LinkedHashMap<Integer, JsonObject>();
	/**
	 * Keyed by the staff id as a string. Orders and order groups parse that string as a long, so
	 * order-related code expects staff ids to be numeric.
	 */
	final Map<String, JsonObject> staff = new LinkedHashMap<String, JsonObject>();
	final Map<Long, JsonObject> orders = new LinkedHashMap<Long, JsonObject>();
	/**
	 * Each task points to its order through careTransId. Each group's members array is [customer,
	 * other side], and only order groups carry an orderId.
	 */
	final List<JsonObject> tasks = new ArrayList<JsonObject>(), reviews = new ArrayList<JsonObject>(),
			payments = new ArrayList<JsonObject>(), groups = new ArrayList<JsonObject>(),
			messages = new ArrayList<JsonObject>(), feedback = new ArrayList<JsonObject>();
	/**
	 * Per-user contact lists. contactsOf creates the list on first use.
	 */
	final Map<Long, List<JsonObject>> contacts = new HashMap<Long, List<JsonObject>>();
	final Map<String, Object[]> files = new HashMap<String, Object[]>(); // path -> {type, bytes}
	/**
	 * Uploaded voice data, keyed by the seq id returned to the client.
	 */
	final Map<Long, byte[]> voices = new HashMap<Long, byte[]>();
	/**
	 * Last id handed out. Every new id is ++seq, so the first seeded payment gets 10001.
	 */
	long seq = 10000;

	/**
	 * Loading order matters here: messages are loaded after users because displayName looks sender
	 * names up in users and staff.
	 */
	Backend(JsonObject seed, String staticBase, BiConsumer<Long, String> publisher) {
		this.seed = seed;
		this.staticBase = staticBase;
		this.publisher = publisher;
		for (JsonElement e : seed.getAsJsonArray("users")) users.put(l(e.getAsJsonObject(), "id"), e.getAsJsonObject().deepCopy());
		for (JsonElement e : seed.getAsJsonArray("careCategories")) categories.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("staff")) staff.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("reviews")) reviews.add(e.getAsJsonObject().deepCopy());
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("contacts").entrySet()) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement c : e.getValue().getAsJsonArray()) list.add(c.getAsJsonObject().deepCopy());
			contacts.put(Long.valueOf(e.getKey()), list);
		}
		for (JsonElement e : seed.getAsJsonArray("payments")) {
			JsonObject p = e.getAsJsonObject().deepCopy();
			// Seeded payments get fresh ids and status 2 (completed), which is the status
			// payments(userId) lists.
			p.addProperty("id", ++seq);
			p.addProperty("paymentStreamStatus", 2);
			p.addProperty("paymentReasonDesc", reasonDesc(p.get("paymentReason").getAsInt()));
			payments.add(p);
		}
		// Each key is a customer id and each value a group id. The resulting group has members
		// [customer, SERVICE_USER] and no orderId.
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("serviceGroups").entrySet())
			groups.add(group(e.getValue().getAsLong(), Long.parseLong(e.getKey()), SERVICE_USER, null));
		for (JsonElement e : seed.getAsJsonArray("orders")) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			// doneTasks is removed so it never appears in order replies. The first "done" tasks
			// are created finished, and makeTasks then rewrites dateStart and dateEnd from the
			// generated days.
			int done = o.remove("doneTasks").getAsInt();
			orders.put(l(o, "id"), o);
			makeTasks(o, parseDay(s(o, "dateStart")), done);
			groups.add(group(l(o, "groupId"), l(o, "customerId"), Long.parseLong(s(o, "staffId")), l(o, "id")));
		}
		for (JsonElement e : seed.getAsJsonArray("messages")) {
			JsonObject m = e.getAsJsonObject().deepCopy();
			m.addProperty("id", ++seq);
			m.addProperty("fromDisplayName", displayName(l(m, "fromUserId")));
			messages.add(m);
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pages").entrySet())
			files.put(e.getKey(), new Object[] {"text/html; charset=utf-8", e.getValue().getAsString().getBytes(ReplacementServer.UTF8)});
		files.put("/web/pkg/android/userupdate.json", new Object[] {"application/json", seed.get("update").toString().getBytes(ReplacementServer.UTF8)});
	}

	// ---------------------------------------------------------------- routing

	Object handle(Req r) {
		if (m(r, "POST", "rest/user/login")) return login(r);
		if (m(r, "POST", "rest/user/register")) return register(r);
		if (m(r, "GET", "rest/user/*/forgetpassword")) return forgetPassword(r.args.get(0));
		// Works without login. A missing or unknown token is ignored and the reply is still empty.
		if (m(r, "POST", "rest/user/loccity")) {
			Long uid = r.token == null ? null : tokens.get(r.token);
			if (uid != null) users.get(uid).addProperty("city", r.q.get("city"));
			return new JsonObject();
		}
		if (m(r, "GET", "rest/address/cities")) return wrap("cityList", cities());
		if (m(r, "GET", "rest/address/converttocity")) return nearestCity(dq(r, "lat"), dq(r, "lng"));
		if (m(r, "GET", "rest/carecategory/all")) return wrap("careCategoryList", new ArrayList<JsonElement>(categories.values()));
		// A non-numeric id makes Integer.parseInt throw NumberFormatException here rather than a
		// Fail.
		if (m(r, "GET", "rest/carecategory/*")) return wrap("careCategoryList", listOf(category(Integer.parseInt(r.args.get(0)))));
		if (m(r, "GET", "rest/campaign/all")) return campaigns();
		if (m(r, "GET", "rest/ad/banner")) return seed.get("banners");
		if (m(r, "GET", "rest/search/staff") || m(r, "GET", "rest/search/staff/category/v2")) {
			// careCategory takes precedence over category. If both are absent, parseInt(null)
			// throws NumberFormatException.
			String cat = r.q.containsKey("careCategory") ? r.q.get("careCategory") : r.q.get("category");
			return searchStaff(r, Integer.parseInt(cat));
		}
		if (m(r, "GET", "rest/search/staff/v2")) {
			// Looks up the campaign in the seed and searches staff of that campaign's care
			// category.
			int campaign = Integer.parseInt(r.q.get("campaignId"));
			for (JsonElement c : seed.getAsJsonArray("campaigns"))
				if (c.getAsJsonObject().get("id").getAsInt() == campaign) return searchStaff(r, c.getAsJsonObject().get("careCategory").getAsInt());
			throw new Fail(404, "活动不存在");
		}
		if (m(r, "GET", "rest/staff/*/workinghour")) return staffPart(r.args.get(0), "workingHour");
		if (m(r, "GET", "rest/staff/*/intro")) return staffPart(r.args.get(0), "intro");
		if (m(r, "GET", "rest/care/task/feedback")) return staffReviews(r.q.get("staffId"), iq(r, "page"));

		// everything below is sent by MemberUtils and needs the token
		JsonObject u = me(r);
		// Removes only the token of this request; other tokens of the same user stay valid.
		if (m(r, "GET", "rest/user/logout")) { tokens.remove(r.token); return new JsonObject(); }
		if (m(r, "POST", "rest/user/update")) return updateUser(u, r.json);
		if (m(r, "POST", "rest/user/updatepasswd")) return changePassword(u, r.json);
		if (m(r, "POST", "rest/user/*/portrait")) return portrait(own(u, r), r);
		if (m(r, "GET", "rest/user/*/contact")) return wrap("userContactList", new ArrayList<JsonElement>(contactsOf(l(own(u, r), "id"))));
		if (m(r, "POST", "rest/user/*/contact")) return saveContact(own(u, r), r.json);
		if (m(r, "DELETE", "rest/user/*/contact/*")) return deleteContact(own(u, r), r.args.get(1));
		// status is a comma-separated list of order status codes, for example "20,99".
		if (m(r, "GET", "rest/care/list")) return wrap("careTransList", myOrders(u, iq(r, "page"), r.q.get("status")));
		if (m(r, "POST", "rest/care/create")) return reserve(u, r.json);
		if (m(r, "GET", "rest/care/task")) return wrap("careTaskList", taskViews(myOrder(u, r.q.get("careTransId"))));
		if (m(r, "POST", "rest/care/task/completecurrent")) return completeCurrent(myOrder(u, r.q.get("careTransId")));
		if (m(r, "POST", "rest/care/task/action")) return confirmSign(u, r.json);
		if (m(r, "POST", "rest/care/task/feedback")) return comment(u, r.json);
		if (m(r, "GET", "rest/care/*")) return orderView(myOrder(u, r.args.get(0)));
		if (m(r, "POST", "rest/payment/prepay/trans")) return prepayTrans(u, myOrder(u, r.q.get("careTransId")));
		if (m(r, "POST", "rest/payment/prepay/recharge")) return prepayRecharge(u, dq(r, "amount"));
		if (m(r, "POST", "rest/payment/*/complete")) return completePayment(u, Long.parseLong(r.args.get(0)));
		if (m(r, "GET", "rest/account/user")) { JsonObject a = new JsonObject(); a.addProperty("cashAmount", balance(l(u, "id"))); return a; }
		// Unlike the staff search, where pageSize defaults to 10, this endpoint defaults to 50.
		if (m(r, "GET", "rest/payment/payment_stream")) return paymentStream(u, iq(r, "page"), r.q.containsKey("pageSize") ? iq(r, "pageSize") : 50);
		if (m(r, "POST", "rest/about/feedback")) {
			JsonObject f = r.json.deepCopy();
			f.addProperty("userId", l(u, "id"));
			f.addProperty("createdDate", now());
			feedback.add(f);
			return new JsonObject();
		}
		if (m(r, "GET", "rest/message/v2/summary")) return summary(u, r.q.get("fromDate"));
		if (m(r, "GET", "rest/message/v2/groups")) return orderGroups(u);
		// The caller's service group is created on first use. Its id is returned together with up
		// to 20 of its messages.
		if (m(r, "GET", "rest/message/v2/service")) {
			JsonObject res = new JsonObject(), g = new JsonObject();
			long gid = serviceGroupId(l(u, "id"));
			g.addProperty("id", gid);
			res.add("messageGroup", g);
			res.add("messageList", page(gid, r.q.get("fromDate"), r.q.get("toDate")));
			return res;
		}
		// memberGroup answers 404 for an unknown group and 403 for a non-member, so messages are
		// only read for groups the caller belongs to.
		if (m(r, "GET", "rest/message/v2/group/*")) return wrap("messageList", listOf(page(memberGroup(u, Long.parseLong(r.args.get(0))), r.q.get("fromDate"), r.q.get("toDate"))));
		if (m(r, "POST", "rest/message/v2/send")) return send(u, r.json);
		if (m(r, "POST", "rest/message/v2/image")) {
			// The extension is .png if fileType contains "png", otherwise .jpg. The same stored
			// path is returned as both the thumbnail and the full image.
			String path = store("/message/" + (++seq) + ext(r.fileType), r);
			JsonObject res = new JsonObject();
			res.addProperty("imageThumbnailUrl", path);
			res.addProperty("imageUrl", path);
			return res;
		}
		if (m(r, "POST", "rest/message/v2/voice")) {
			if (r.file == null) throw new Fail(400, "没有语音数据");
			JsonObject res = new JsonObject();
			res.addProperty("id", ++seq);
			voices.put(seq, r.file);
			return res;
		}
		if (m(r, "GET", "rest/message/v2/voice/*")) {
			byte[] v = voices.get(Long.valueOf(r.args.get(0)));
			if (v == null) throw new Fail(404, "语音不存在");
			return new Object[] {"audio/amr", v};
		}
		throw new Fail(404, "接口不存在: " + r.method + " " + r.path);
	}

	/** Matches method and path; "*" matches one segment, which is added to r.args. */
	static boolean m(Req r, String method, String pattern) {
		String[] p = pattern.split("/"), s = r.path.split("/");
		if (!method.equals(r.method) || p.length != s.length) return false;
		List<String> args = new ArrayList<String>();
		for (int i = 0; i < p.length; i++) {
			if (p[i].equals("*")) args.add(s[i]);
			else if (!p[i].equals(s[i])) return false;
		}
		// Assigned only after a full match, so a failed attempt leaves the args of the previous
		// match in place.
		r.args = args;
		return true;
	}

	// ---------------------------------------------------------------- accounts

	JsonObject me(Req r) {
		Long uid = r.token == null ? null : tokens.get(r.token);
		if (uid == null) throw new Fail(401, "请先登录");
		return users.get(uid);
	}

	/** The path's user name must be the caller's own. */
	JsonObject own(JsonObject u, Req r) {
		if (!r.args.get(0).equals(s(u, "username"))) throw new Fail(403, "无权访问");
		return u;
	}

	/**
	 * Linear scan in insertion order. A null name gives null.
	 */
	JsonObject userByName(String name) {
		for (JsonObject u : users.values()) if (name != null && name.equals(s(u, "username"))) return u;
		return null;
	}

	/**
	 * Every call creates and registers a new token: a random UUID with its dashes removed, which
	 * gives 32 hex characters. Building this reply therefore also logs the user in.
	 */
	JsonObject userView(JsonObject u) {
		JsonObject v = u.deepCopy();
		v.remove("password");
		v.remove("cashAmount");
		v.remove("city");
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, l(u, "id"));
		v.addProperty("token", token);
		return v;
	}

	/**
	 * A missing body, an unknown user name and a wrong password all give the same 401.
	 */
	Object login(Req r) {
		JsonObject u = r.json == null ? null : userByName(s(r.json, "username"));
		if (u == null || !s(u, "password").equals(s(r.json, "password"))) throw new Fail(401, "用户名或密码错误");
		return userView(u);
	}

	/**
	 * The new id is one more than the largest existing user id, with 1 as the minimum. For
	 * example, existing ids 1, 2 and 7 give 8. This id is independent of seq.
	 */
	Object register(Req r) {
		String name = r.json == null ? null : s(r.json, "username"), pw = r.json == null ? null : s(r.json, "password");
		if (name == null || name.length() == 0 || pw == null || pw.length() == 0) throw new Fail(400, "用户名和密码不能为空");
		if (userByName(name) != null) throw new Fail(409, "该用户名已注册");
		long id = 1;
		for (long k : users.keySet()) id = Math.max(id, k + 1);
		JsonObject u = new JsonObject();
		u.addProperty("id", id);
		u.addProperty("guid", UUID.randomUUID().toString());
		u.addProperty("username", name);
		u.addProperty("password", pw);
		u.addProperty("mobilePhone", s(r.json, "mobilePhone"));
		u.addProperty("userAgent", s(r.json, "userAgent"));
		u.addProperty("age", 0);
		u.addProperty("cashAmount", 0.0);
		users.put(id, u);
		return userView(u);
	}

	/**
	 * Only reports a result: code 1000 when the user has a non-empty email, otherwise 1001. No
	 * state changes.
	 */
	Object forgetPassword(String name) {
		JsonObject u = userByName(name);
		if (u == null) throw new Fail(404, "用户不存在");
		JsonObject res = new JsonObject();
		boolean mail = s(u, "email") != null && s(u, "email").length() > 0;
		res.addProperty("code", mail ? 1000 : 1001);
		res.addProperty("description", mail ? "发送找回密码邮件成功" : "该用户还未设置邮箱，请联系客服找回密码");
		return res;
	}

	/**
	 * The body must name the caller's own user name. Only these five fields are copied, and any
	 * other keys are ignored.
	 */
	Object updateUser(JsonObject u, JsonObject body) {
		if (body == null || !s(u, "username").equals(s(body, "username"))) throw new Fail(403, "只能修改自己的资料");
		for (String k : new String[] {"realName", "gender", "birthday", "mobilePhone", "email"})
			if (body.has(k)) u.add(k, body.get(k));
		return new JsonObject();
	}

	/**
	 * The stored password must equal currentPassword before newPassword replaces it.
	 */
	Object changePassword(JsonObject u, JsonObject body) {
		if (body == null || !s(u, "username").equals(s(body, "username"))) throw new Fail(403, "只能修改自己的密码");
		if (!s(u, "password").equals(s(body, "currentPassword"))) throw new Fail(400, "原密码错误");
		String pw = s(body, "newPassword");
		if (pw == null || pw.length() == 0) throw new Fail(400, "新密码不能为空");
		u.addProperty("password", pw);
		return new JsonObject();
	}

	/**
	 * The path is /portrait/<user id>_<new seq><ext>. For example, user 3 with seq at 10020 and a
	 * PNG upload gets /portrait/3_10021.png.
	 */
	Object portrait(JsonObject u, Req r) {
		String path = store("/portrait/" + l(u, "id") + "_" + (++seq) + ext(r.fileType), r);
		u.addProperty("portraitUrl", path);
		JsonObject res = new JsonObject();
		res.addProperty("portraitUrl", path);
		return res;
	}

	/**
	 * Throws 400 before storing anything when no file came with the request. The content type
	 * defaults to application/octet-stream.
	 */
	String store(String path, Req r) {
		if (r.file == null) throw new Fail(400, "没有上传文件");
		files.put(path, new Object[] {r.fileType == null ? "application/octet-stream" : r.fileType, r.file});
		return path;
	}

	static String ext(String type) {
		return type != null && type.contains("png") ? ".png" : ".jpg";
	}

	double balance(long userId) {
		return users.get(userId).get("cashAmount").getAsDouble();
	}

	// ---------------------------------------------------------------- cities, categories, staff

	List<JsonElement> cities() {
		List<JsonElement> list = new ArrayList<JsonElement>();
		for (JsonElement e : seed.getAsJsonArray("cities")) list.add(cityView(e.getAsJsonObject()));
		return list;
	}

	/**
	 * Coordinates are kept only for nearestCity and removed from every city reply.
	 */
	JsonObject cityView(JsonObject c) {
		JsonObject v = c.deepCopy();
		v.remove("lat");
		v.remove("lng");
		return v;
	}

	/**
	 * Compares squared differences of latitude and longitude in degrees. On a tie the earlier seed
	 * city wins, because only a strictly smaller distance replaces the best.
	 */
	JsonObject nearestCity(double lat, double lng) {
		JsonObject best = null;
		double bestD = Double.MAX_VALUE;
		for (JsonElement e : seed.getAsJsonArray("cities")) {
			JsonObject c = e.getAsJsonObject();
			double d = Math.pow(c.get("lat").getAsDouble() - lat, 2) + Math.pow(c.get("lng").getAsDouble() - lng, 2);
			if (d < bestD) { bestD = d; best = c; }
		}
		return cityView(best);
	}

	JsonObject category(int id) {
		JsonObject c = categories.get(id);
		if (c == null) throw new Fail(404, "服务类别不存在");
		return c;
	}

	/**
	 * Each campaign carries its full category object. One campaign with an unknown category makes
	 * the whole call fail with 404.
	 */
	JsonArray campaigns() {
		JsonArray a = new JsonArray();
		for (JsonElement e : seed.getAsJsonArray("campaigns")) {
			JsonObject c = new JsonObject();
			c.add("id", e.getAsJsonObject().get("id"));
			c.add("careCategory", category(e.getAsJsonObject().get("careCategory").getAsInt()));
			a.add(c);
		}
		return a;
	}

	/**
	 * workingHour and intro are removed here because staffPart serves them through their own
	 * endpoints.
	 */
	JsonObject staffView(JsonObject st) {
		JsonObject v = st.deepCopy();
		v.remove("workingHour");
		v.remove("intro");
		return v;
	}

	JsonObject staffOf(String id) {
		JsonObject st = id == null ? null : staff.get(id);
		if (st == null) throw new Fail(404, "服务人员不存在");
		return st;
	}

	/**
	 * Falls back to the seed's staffDefaults when the staff record lacks the key.
	 */
	Object staffPart(String id, String key) {
		JsonObject st = staffOf(id);
		return st.has(key) ? st.get(key) : seed.getAsJsonObject("staffDefaults").get(key);
	}

	/** Location mode sorts by distance from lat/lng (unless 0); keyword mode filters by city and keyword. */
	Object searchStaff(Req r, final int category) {
		// dq turns a missing or unparsable position into 0, and (0, 0) means no sorting by
		// distance.
		final double lat = dq(r, "lat"), lng = dq(r, "lng");
		String city = r.q.get("city"), kw = r.q.get("keyword");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject st : staff.values()) {
			if (st.get("careCategory").getAsInt() != category) continue;
			// The city filter drops the character 市 from the asked city before comparing, and
			// staff whose address is 全市 pass for any city.
			if (city != null && !city.replace("市", "").equals(s(st, "city")) && !"全市".equals(s(st, "address"))) continue;
			// The keyword is searched in the whole JSON text of the staff record, so field names
			// and hidden fields such as intro can also match.
			if (kw != null && kw.length() > 0 && !(st.toString().contains(kw))) continue;
			list.add(st);
		}
		if (lat != 0 || lng != 0)
			list.sort((a, b) -> Double.compare(dist(a, lat, lng), dist(b, lat, lng)));
		int page = iq(r, "page"), size = r.q.containsKey("pageSize") ? iq(r, "pageSize") : 10;
		List<JsonElement> out = new ArrayList<JsonElement>();
		// Pages start at 0. For example, page 1 with size 10 returns items 10 to 19, or fewer when
		// the list is shorter.
		for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) out.add(staffView(list.get(i)));
		return wrap("staffList", out);
	}

	/**
	 * Gives the squared distance in degrees. Staff at (0, 0) get Double.MAX_VALUE, so the stable
	 * sort in searchStaff places them last in their original order.
	 */
	static double dist(JsonObject st, double lat, double lng) {
		double a = st.get("latitude").getAsDouble(), b = st.get("longitude").getAsDouble();
		return a == 0 && b == 0 ? Double.MAX_VALUE : Math.pow(a - lat, 2) + Math.pow(b - lng, 2);
	}

	/**
	 * Ten reviews per page, starting at page 0. An unknown staff id gives 404 through staffOf.
	 */
	Object staffReviews(String staffId, int page) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		List<JsonObject> list = reviews(staffOf(staffId).get("id").getAsString());
		for (int i = page * 10; i < Math.min(list.size(), page * 10 + 10); i++) out.add(list.get(i));
		return wrap("taskFeedbackList", out);
	}

	/** Newest first. */
	List<JsonObject> reviews(String staffId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject v : reviews) if (staffId.equals(s(v, "staffId"))) list.add(0, v);
		list.sort((a, b) -> s(b, "createdDate").compareTo(s(a, "createdDate")));
		return list;
	}

	/**
	 * rate defaults to 2, which fails the range check, so a rate from -1 to 1 is required. When
	 * careTaskId is given, the task must belong to one of the caller's orders with that staff, and
	 * each task can be reviewed only once. Without careTaskId, the review is not tied to any
	 * order.
	 */
	Object comment(JsonObject u, JsonObject body) {
		JsonObject st = staffOf(s(body, "staffId"));
		int rate = body.has("rate") ? body.get("rate").getAsInt() : 2;
		if (rate < -1 || rate > 1) throw new Fail(400, "评价等级不正确");
		String taskId = s(body, "careTaskId");
		if (taskId != null) {
			JsonObject t = task(taskId);
			JsonObject o = t == null ? null : orders.get(l(t, "careTransId"));
			if (o == null || l(o, "customerId") != l(u, "id") || !s(o, "staffId").equals(s(st, "id"))) throw new Fail(404, "任务不存在");
			for (JsonObject v : reviews) if (taskId.equals(s(v, "careTaskId"))) throw new Fail(400, "该任务已评价");
		}
		JsonObject v = new JsonObject();
		v.addProperty("staffId", s(st, "id"));
		v.addProperty("careTaskId", taskId);
		v.addProperty("rate", rate);
		v.addProperty("comments", s(body, "comments"));
		v.addProperty("createdDate", now());
		v.addProperty("submittedBy", s(u, "username"));
		reviews.add(v);
		return new JsonObject();
	}

	// ---------------------------------------------------------------- contacts

	List<JsonObject> contactsOf(long userId) {
		List<JsonObject> list = contacts.get(userId);
		if (list == null) contacts.put(userId, list = new ArrayList<JsonObject>());
		return list;
	}

	/**
	 * A non-empty id edits that contact of the caller, or gives 404 if it is not in the caller's
	 * list. Otherwise a new contact gets a seq id. Fields missing from the body are written as
	 * JSON null.
	 */
	Object saveContact(JsonObject u, JsonObject body) {
		if (body == null || s(body, "name") == null || s(body, "phone") == null || s(body, "address") == null) throw new Fail(400, "请填写联系人、电话和地址");
		List<JsonObject> list = contactsOf(l(u, "id"));
		JsonObject c = new JsonObject();
		String id = s(body, "id");
		if (id != null && id.length() > 0) {
			c = contact(list, id);
		} else {
			c.addProperty("id", String.valueOf(++seq));
			list.add(c);
		}
		for (String k : new String[] {"name", "phone", "province", "city", "address"}) c.addProperty(k, s(body, k));
		return new JsonObject();
	}

	static JsonObject contact(List<JsonObject> list, String id) {
		for (JsonObject c : list) if (id.equals(s(c, "id"))) return c;
		throw new Fail(404, "联系人不存在");
	}

	Object deleteContact(JsonObject u, String id) {
		List<JsonObject> list = contactsOf(l(u, "id"));
		list.remove(contact(list, id));
		return new JsonObject();
	}

	// ---------------------------------------------------------------- orders and tasks

	static final String[] TASK_STATUS = {"", "任务创建", "签到", "签到确认", "签退", "任务完成", "存在争议", "任务取消"};

	/**
	 * An order of another customer gives the same 404 as a missing order. A non-numeric id makes
	 * Long.valueOf throw.
	 */
	JsonObject myOrder(JsonObject u, String id) {
		JsonObject o = id == null ? null : orders.get(Long.valueOf(id));
		if (o == null || l(o, "customerId") != l(u, "id")) throw new Fail(404, "订单不存在");
		return o;
	}

	List<JsonElement> myOrders(JsonObject u, int page, String status) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : orders.values())
			if (l(o, "customerId") == l(u, "id") && (status == null || ("," + status + ",").contains("," + o.get("currentStatus").getAsInt() + ",")))
				list.add(0, o);
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (int i = page * 10; i < Math.min(list.size(), page * 10 + 10); i++) out.add(orderView(list.get(i)));
		return out;
	}

	/**
	 * Scans tasks in creation order, so an order's tasks come day by day.
	 */
	List<JsonObject> tasksOf(long orderId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject t : tasks) if (l(t, "careTransId") == orderId) list.add(t);
		return list;
	}

	JsonObject task(String id) {
		for (JsonObject t : tasks) if (s(t, "id").equals(id)) return t;
		return null;
	}

	/**
	 * The first task still below status 5. Tasks at 6 or 7 count neither as current nor as
	 * remaining.
	 */
	JsonObject currentTask(long orderId) {
		for (JsonObject t : tasksOf(orderId)) if (t.get("currentStatus").getAsInt() < 5) return t;
		return null;
	}

	/**
	 * Returns the stored task objects, not copies.
	 */
	List<JsonElement> taskViews(JsonObject o) {
		return new ArrayList<JsonElement>(tasksOf(l(o, "id")));
	}

	void setTaskStatus(JsonObject t, int status) {
		t.addProperty("currentStatus", status);
		t.addProperty("currentStatusDesc", TASK_STATUS[status]);
	}

	/** One task a day from day, "H:mm" times of the order or 08:00-12:00; the first done are finished. */
	void makeTasks(JsonObject o, Date day, int done) {
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		for (int i = 0; i < o.get("quantity").getAsInt(); i++) {
			JsonObject t = new JsonObject();
			t.addProperty("id", String.valueOf(l(o, "id") * 100 + i + 1));
			t.addProperty("careTransId", l(o, "id"));
			t.addProperty("taskStart", d.format(cal.getTime()) + " " + clock(s(o, "timeStart"), "08:00"));
			t.addProperty("taskEnd", d.format(cal.getTime()) + " " + clock(s(o, "timeEnd"), "12:00"));
			setTaskStatus(t, i < done ? 5 : 1);
			tasks.add(t);
			if (i == 0) o.addProperty("dateStart", d.format(cal.getTime()));
			o.addProperty("dateEnd", d.format(cal.getTime()));
			cal.add(Calendar.DATE, 1);
		}
	}

	/**
	 * Normalises to "HH:mm:00". For example, "9:30" becomes "09:30:00". A null value or one
	 * without a colon uses the default, and non-numeric parts throw NumberFormatException.
	 */
	static String clock(String hm, String def) {
		if (hm == null || !hm.contains(":")) hm = def;
		String[] p = hm.split(":");
		return String.format("%02d:%02d:00", Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
	}

	/**
	 * Works on a copy that drops the internal customerId, groupId and staffId. Order status 10
	 * reads as awaiting confirmation, 99 as finished, and any other code as in service. The live
	 * current task is attached, and remainingQuantity counts the tasks below status 5.
	 */
	JsonObject orderView(JsonObject o) {
		JsonObject v = o.deepCopy();
		for (String k : new String[] {"customerId", "groupId", "staffId"}) v.remove(k);
		int status = o.get("currentStatus").getAsInt(), pay = o.get("paymentStatus").getAsInt(), type = o.get("paymentType").getAsInt();
		v.addProperty("careCategoryDesc", s(category(o.get("careCategory").getAsInt()), "description"));
		v.addProperty("currentStatusDesc", status == 10 ? "待确认" : status == 99 ? "已完成" : "服务中");
		v.addProperty("paymentStatusDesc", pay == 1 ? "未支付" : "已支付");
		v.addProperty("paymentTypeDesc", type == 300 ? "支付宝" : type == 200 ? "服务卡" : "线下支付");
		int remaining = 0;
		for (JsonObject t : tasksOf(l(o, "id"))) if (t.get("currentStatus").getAsInt() < 5) remaining++;
		v.addProperty("remainingQuantity", remaining);
		JsonObject cur = currentTask(l(o, "id"));
		if (cur != null) v.add("currentTask", cur);
		v.add("staffInfo", staffView(staffOf(s(o, "staffId"))));
		return v;
	}

	/**
	 * The staff's unitPrice wins over the category's. Without any price, the order waits at status
	 * 10 with no amount. With a price, it goes to status 20 with amount = price × quantity ×
	 * hours, where hours is 1 except for category 23. For category 23, hours is the end hour minus
	 * the start hour, at least 1: 8:00 to 12:00 gives 4, so price 50 and quantity 3 give "600.0".
	 */
	Object reserve(JsonObject u, JsonObject body) {
		JsonObject cat = category(body.get("careCategory").getAsInt()), st = staffOf(s(body, "staffId"));
		int quantity = body.has("quantity") ? Integer.parseInt(s(body, "quantity")) : 0;
		if (quantity < 1) throw new Fail(400, "预约次数不正确");
		JsonObject c = body.has("userContactInfo") ? body.getAsJsonObject("userContactInfo") : null;
		if (c == null || empty(s(c, "name")) || empty(s(c, "phone")) || empty(s(c, "address"))) throw new Fail(400, "请填写联系人、电话和地址");
		JsonObject o = new JsonObject();
		long id = ++seq;
		o.addProperty("id", id);
		o.addProperty("customerId", l(u, "id"));
		o.addProperty("staffId", s(st, "id"));
		o.add("careCategory", cat.get("id"));
		o.addProperty("quantity", quantity);
		o.addProperty("paymentType", body.has("paymentType") ? body.get("paymentType").getAsInt() : 1);
		o.addProperty("paymentStatus", 1);
		if (body.has("timeStart")) o.add("timeStart", body.get("timeStart"));
		if (body.has("timeEnd")) o.add("timeEnd", body.get("timeEnd"));
		if (body.has("patientInfo")) o.add("patientInfo", body.get("patientInfo"));
		o.add("userContactInfo", c);
		o.addProperty("createdDate", now());
		JsonElement price = st.get("unitPrice") != null && !st.get("unitPrice").isJsonNull() ? st.get("unitPrice") : cat.get("unitPrice");
		if (price == null || price.isJsonNull()) {
			o.addProperty("currentStatus", 10);
		} else {
			double hours = 1;
			if (cat.get("id").getAsInt() == 23) hours = Math.max(1, Integer.parseInt(clock(s(o, "timeEnd"), "12:00").substring(0, 2)) - Integer.parseInt(clock(s(o, "timeStart"), "08:00").substring(0, 2)));
			o.addProperty("amount", String.valueOf(price.getAsDouble() * quantity * hours));
			o.addProperty("currentStatus", 20);
		}
		// The group id is taken right after the order id, so the two are consecutive seq values.
		// Tasks start the next day.
		long groupId = ++seq;
		o.addProperty("groupId", groupId);
		orders.put(id, o);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		makeTasks(o, tomorrow.getTime(), 0);
		groups.add(group(groupId, l(u, "id"), Long.parseLong(s(st, "id")), id));
		return orderView(o);
	}

	/**
	 * Allowed only for orders at status 20. It marks the first pending task done whatever step it
	 * is at, and finishing the last pending task moves the order to 99.
	 */
	Object completeCurrent(JsonObject o) {
		JsonObject t = currentTask(l(o, "id"));
		if (t == null || o.get("currentStatus").getAsInt() != 20) throw new Fail(400, "没有进行中的任务");
		setTaskStatus(t, 5);
		if (currentTask(l(o, "id")) == null) o.addProperty("currentStatus", 99);
		return new JsonObject();
	}

	/** Sign-in (3) / sign-out (4) confirmations by the customer, stored and sent to the staff as action messages. */
	Object confirmSign(JsonObject u, JsonObject body) {
		int action = body.get("action").getAsInt();
		JsonObject t = task(s(body, "targetId"));
		JsonObject o = t == null ? null : orders.get(l(t, "careTransId"));
		// "to" must be the order's staff id. Action 3 is accepted only while the task is at status
		// 2, and action 5 only at status 4; a 5 that finishes the last pending task also finishes
		// the order.
		if (o == null || l(o, "customerId") != l(u, "id") || !s(o, "staffId").equals(s(body, "to"))) throw new Fail(404, "任务不存在");
		int status = t.get("currentStatus").getAsInt();
		if (!(action == 3 && status == 2) && !(action == 5 && status == 4)) throw new Fail(400, "任务当前状态不能确认");
		setTaskStatus(t, action);
		if (action == 5 && currentTask(l(o, "id")) == null) o.addProperty("currentStatus", 99);
		JsonObject msg = new JsonObject();
		msg.addProperty("messageType", 2);
		msg.addProperty("fromUserId", l(u, "id"));
		msg.addProperty("toGroupId", l(o, "groupId"));
		msg.addProperty("action", action);
		msg.addProperty("actionTargetId", Long.parseLong(s(t, "id")));
		post(msg);
		return new JsonObject();
	}

	// ---------------------------------------------------------------- payments

	static String reasonDesc(int reason) {
		return new String[] {"", "消费", "充值", "提现", "退款"}[reason];
	}

	/**
	 * Creates a pending record (status 1) and does not touch the balance; completePayment settles
	 * it later. The subject is the order's category description, or the recharge text when there
	 * is no order.
	 */
	JsonObject payment(JsonObject u, int reason, double amount, Long orderId) {
		JsonObject p = new JsonObject();
		p.addProperty("id", ++seq);
		if (orderId != null) p.addProperty("careTransId", orderId);
		p.addProperty("customerId", l(u, "id"));
		p.addProperty("paymentReason", reason);
		p.addProperty("paymentReasonDesc", reasonDesc(reason));
		p.addProperty("paymentStreamStatus", 1);
		p.addProperty("paymentAmount", amount);
		p.addProperty("subject", orderId != null ? s(category(orders.get(orderId).get("careCategory").getAsInt()), "description") : "账户充值");
		p.addProperty("lastUpdatedDate", now());
		payments.add(p);
		return p;
	}

	/**
	 * Each call adds another pending record. amount exists only on orders that were priced when
	 * reserved.
	 */
	Object prepayTrans(JsonObject u, JsonObject o) {
		if (o.get("paymentStatus").getAsInt() != 1) throw new Fail(400, "订单已支付");
		if (s(o, "amount") == null) throw new Fail(400, "订单金额未确定");
		return payment(u, 1, Double.parseDouble(s(o, "amount")), l(o, "id"));
	}

	/**
	 * Written as !(amount > 0) so that NaN is rejected as well. A missing amount arrives here as
	 * 0.
	 */
	Object prepayRecharge(JsonObject u, double amount) {
		if (!(amount > 0)) throw new Fail(400, "充值金额必须大于0");
		return payment(u, 2, amount, null);
	}

	/** Order payment: the balance pays what it can, the rest counts as paid by Alipay. Recharge: raises the balance. */
	Object completePayment(JsonObject u, long id) {
		JsonObject p = null;
		// Only a record of the caller matches. If several matched, the last one in the list would
		// win.
		for (JsonObject x : payments) if (l(x, "id") == id && l(x, "customerId") == l(u, "id")) p = x;
		if (p == null) throw new Fail(404, "支付记录不存在");
		if (p.get("paymentStreamStatus").getAsInt() != 1) throw new Fail(400, "该支付已完成");
		double amount = p.get("paymentAmount").getAsDouble(), balance = balance(l(u, "id"));
		if (p.get("paymentReason").getAsInt() == 2) {
			u.addProperty("cashAmount", balance + amount);
			p.addProperty("paymentAccountType", 300);
		} else {
			JsonObject o = orders.get(l(p, "careTransId"));
			if (o.get("paymentStatus").getAsInt() != 1) throw new Fail(400, "订单已支付");
			// For example, a balance of 30 against 100 leaves a balance of 0 and account type 300.
			// A balance of 150 leaves 50 and type 100.
			double fromAccount = Math.min(balance, amount);
			u.addProperty("cashAmount", balance - fromAccount);
			p.addProperty("paymentAccountType", fromAccount == amount ? 100 : 300);
			o.addProperty("paymentStatus", 2);
		}
		p.addProperty("paymentStreamStatus", 2);
		p.addProperty("lastUpdatedDate", now());
		return new JsonObject();
	}

	/**
	 * Pages start at 0. For example, page 2 with size 50 returns items 100 to 149.
	 */
	Object paymentStream(JsonObject u, int page, int size) {
		List<JsonObject> list = payments(l(u, "id"));
		JsonArray out = new JsonArray();
		for (int i = page * size; i < Math.min(list.size(), page * size + size); i++) out.add(list.get(i));
		return out;
	}

	/** Completed payments of the user, newest first. */
	List<JsonObject> payments(long userId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject p : payments)
			if (l(p, "customerId") == userId && p.get("paymentStreamStatus").getAsInt() == 2) list.add(0, p);
		// Pending records are excluded. Dates are compared as fixed-width text, and equal dates
		// keep the later-added record first.
		list.sort((a, b) -> s(b, "lastUpdatedDate").compareTo(s(a, "lastUpdatedDate")));
		return list;
	}

	// ---------------------------------------------------------------- messages

	static JsonObject group(long id, long user, long other, Long orderId) {
		JsonObject g = new JsonObject();
		g.addProperty("id", id);
		JsonArray members = new JsonArray();
		members.add(user);
		members.add(other);
		g.add("members", members);
		if (orderId != null) g.addProperty("orderId", orderId);
		return g;
	}

	JsonObject groupOf(long id) {
		for (JsonObject g : groups) if (l(g, "id") == id) return g;
		throw new Fail(404, "会话不存在");
	}

	long memberGroup(JsonObject u, long id) {
		JsonObject g = groupOf(id);
		if (!g.getAsJsonArray("members").contains(new JsonPrimitive(l(u, "id")))) throw new Fail(403, "不是会话成员");
		return id;
	}

	/**
	 * Finds the first group without an orderId whose first member is the user. If none exists, it
	 * adds one with a new seq id and returns that id.
	 */
	long serviceGroupId(long userId) {
		for (JsonObject g : groups)
			if (!g.has("orderId") && g.getAsJsonArray("members").get(0).getAsLong() == userId) return l(g, "id");
		groups.add(group(++seq, userId, SERVICE_USER, null));
		return seq;
	}

	/**
	 * Looks in customer service, then users, then staff by string id. An unknown id gives null.
	 */
	String displayName(long id) {
		if (id == SERVICE_USER) return s(seed.getAsJsonObject("serviceUser"), "realName");
		if (users.containsKey(id)) return s(users.get(id), "realName");
		JsonObject st = staff.get(String.valueOf(id));
		return st == null ? null : s(st, "realName");
	}

	/** Stores a message (new id, server date) and publishes it to the other members' topics. */
	JsonObject post(JsonObject msg) {
		JsonObject g = groupOf(l(msg, "toGroupId"));
		// Any id or createdDate in the message is overwritten. A fromDisplayName already present
		// is kept.
		msg.addProperty("id", ++seq);
		msg.addProperty("createdDate", now());
		if (s(msg, "fromDisplayName") == null) msg.addProperty("fromDisplayName", displayName(l(msg, "fromUserId")));
		messages.add(msg);
		String json = msg.toString();
		for (JsonElement m : g.getAsJsonArray("members"))
			if (m.getAsLong() != l(msg, "fromUserId")) publisher.accept(m.getAsLong(), json);
		return msg;
	}

	/**
	 * The body is copied, and fromUserId always comes from the token, never from the body.
	 */
	Object send(JsonObject u, JsonObject body) {
		if (body == null || !body.has("messageType")) throw new Fail(400, "消息格式不正确");
		memberGroup(u, l(body, "toGroupId"));
		JsonObject msg = body.deepCopy();
		msg.addProperty("fromUserId", l(u, "id"));
		post(msg);
		JsonObject res = new JsonObject();
		res.add("id", msg.get("id"));
		res.add("createdDate", msg.get("createdDate"));
		return res;
	}

	/** The other member of a group: customer service in a service group, the staff in an order group. */
	long otherSide(long groupId) {
		return groupOf(groupId).getAsJsonArray("members").get(1).getAsLong();
	}

	/** Newest first, 20 at most, strictly between fromDate and toDate (yyyyMMddHHmm[ss]). */
	JsonArray page(long groupId, String fromDate, String toDate) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject m : messages)
			if (l(m, "toGroupId") == groupId && after(m, fromDate) && (toDate == null || stamp(m).compareTo(pad(toDate)) < 0)) list.add(0, m);
		list.sort((a, b) -> stamp(b).compareTo(stamp(a)));
		JsonArray out = new JsonArray();
		for (int i = 0; i < Math.min(20, list.size()); i++) out.add(list.get(i));
		return out;
	}

	static String stamp(JsonObject m) {
		return s(m, "createdDate").replaceAll("[^0-9]", "");
	}

	static String pad(String date) {
		// Pads with zeros to exactly 14 characters and cuts anything longer.
		return (date + "00000000000000").substring(0, 14);
	}

	static boolean after(JsonObject m, String date) {
		return date == null || stamp(m).compareTo(pad(date)) > 0;
	}

	/**
	 * For each group the caller belongs to, counts messages from others after fromDate. Groups
	 * with no such messages are left out, and service groups are listed under orderMessageGroups
	 * too.
	 */
	Object summary(JsonObject u, String fromDate) {
		JsonObject res = new JsonObject();
		JsonArray list = new JsonArray();
		int total = 0;
		for (JsonObject g : groups) {
			if (!g.getAsJsonArray("members").contains(new JsonPrimitive(l(u, "id")))) continue;
			int n = 0;
			for (JsonObject m : messages)
				if (l(m, "toGroupId") == l(g, "id") && l(m, "fromUserId") != l(u, "id") && after(m, fromDate)) n++;
			if (n == 0) continue;
			JsonObject item = new JsonObject();
			item.add("id", g.get("id"));
			item.addProperty("receivedCount", n);
			list.add(item);
			total += n;
		}
		res.addProperty("totalMessageCount", total);
		res.add("orderMessageGroups", list);
		return res;
	}

	/**
	 * Lists one entry per order of the caller, in insertion order, pairing the order's group id
	 * with its order view.
	 */
	Object orderGroups(JsonObject u) {
		JsonArray out = new JsonArray();
		for (JsonObject o : orders.values()) {
			if (l(o, "customerId") != l(u, "id")) continue;
			JsonObject g = new JsonObject();
			g.add("id", o.get("groupId"));
			g.add("careTransInfo", orderView(o));
			out.add(g);
		}
		return out;
	}

	// ---------------------------------------------------------------- helpers

	static JsonObject wrap(String key, List<? extends JsonElement> list) {
		JsonArray a = new JsonArray();
		for (JsonElement e : list) a.add(e);
		JsonObject o = new JsonObject();
		o.add(key, a);
		return o;
	}

	/**
	 * A JSON array is flattened into its items; any other element becomes a one-item list.
	 */
	static List<JsonElement> listOf(JsonElement e) {
		List<JsonElement> list = new ArrayList<JsonElement>();
		if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) list.add(x);
		else list.add(e);
		return list;
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o.get(k);
		// Missing keys and JSON null give null. A number comes back as its text.
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static long l(JsonObject o, String k) {
		JsonElement e = o.get(k);
		// Missing keys and JSON null give 0, so two records that both lack an id compare equal.
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	static double dq(Req r, String k) {
		String v = r.q.get(k);
		try {
			return v == null ? 0 : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0; // the app sends "null" for a missing position
		}
	}

	static int iq(Req r, String k) {
		String v = r.q.get(k);
		// A missing key gives 0, the first page. Non-numeric text throws NumberFormatException.
		return v == null ? 0 : Integer.parseInt(v);
	}

	/**
	 * Local time in a fixed-width format, so these strings sort chronologically as plain text.
	 */
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Date parseDay(String day) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(day);
		} catch (java.text.ParseException e) {
			// Rethrows as an unchecked exception so that callers need no throws clause.
			throw new IllegalArgumentException(day);
		}
	}
}
