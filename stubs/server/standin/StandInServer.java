// Stand-in for the game's server: answers every address the SDK calls on 127.0.0.1:80 and :443
// (stubs/hosts points the names here), with answers computed from the request and state kept in memory.
// It pays nothing: pay pages are not served.
package standin;

import com.drareria.pay.utils.EncryptionUtils;
import com.pelvivia.util.RequestSigner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	/** An account as the server keeps it. */
	public static class Acct {
		public String name, pwdMd5, uid, passid, phone = "", regType = "0", token = "";
		public String realName = "", idNo = "", birthDay = "";
		public int coin;
		/** gift id -> code this account got */
		public final Map<String, String> gifts = new HashMap<String, String>();
	}

	/** Every request: its path, its scheme, each query/form parameter, and "data" decoded. */
	public static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Role reports (saveUserGameInfo): the decoded "request" fields. */
	public static final List<Map<String, String>> roles = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Accounts by user name. */
	public static final Map<String, Acct> accounts = new ConcurrentHashMap<String, Acct>();
	/** Newest game version the update check knows; a sent versionCode below it gets the update. */
	public static volatile int latestVersionCode = 1;
	/** Whether the game asks every user for real-name verification (isCheckIDInfo). */
	public static volatile boolean forceRealName;
	/** Failed password sign-ins since the last success; from 2 on the sign-in asks for a captcha. */
	public static volatile int signinFailures;

	static final String[][] GIFTS = { // id, name, content, total, needs a bound phone
			{"1", "新手礼包", "金币x100，体力x50", "100", "0"}, {"2", "手机绑定礼包", "钻石x20", "50", "1"}};
	/** The statistics project and its key, as the app's manifest meta-data gives them. */
	static final String STATS_PROJECT = "wujin", STATS_KEY = "wujin-stats-key";
	static final Map<String, Integer> giftSent = new HashMap<String, Integer>();
	static final Map<String, String> signins = new HashMap<String, String>();   // I cookie -> name
	static final Map<String, String> captchas = new HashMap<String, String>();  // PHPSESSID -> code
	static final Map<String, String> sms = new ConcurrentHashMap<String, String>(); // phone -> code
	static final List<String> regTokens = new ArrayList<String>();
	static volatile String lastCaptcha;
	static final Map<Integer, byte[]> apks = new HashMap<Integer, byte[]>();
	static final SecureRandom rnd = new SecureRandom();
	static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	static final String RELOGIN = "登录已失效，请重新登录";
	static final Object LOCK = new Object();
	static int nextUid = 10001;
	static boolean started;

	public static synchronized void start() {
		if (started) return;
		Exception[] err = new Exception[1];
		// Made on a daemon thread, so the servers' dispatcher threads are daemons too and the JVM can exit.
		Thread t = new Thread(() -> {
			try {
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
				for (HttpServer s : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50), https}) {
					s.createContext("/", StandInServer::serve);
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread w = new Thread(r, "standin");
						w.setDaemon(true);
						return w;
					}));
					s.start();
				}
			} catch (Exception e) {
				err[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (err[0] != null) throw new IllegalStateException("stand-in server did not start", err[0]);
		started = true;
	}

	static SSLContext ssl() throws Exception {
		File f = new File("stubs/standin.jks");
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		// Sets up the JDK's TLS tables now, before Robolectric puts its own provider first.
		c.createSSLEngine();
		return c;
	}

	// ---- test-facing helpers ----

	public static Acct addAccount(String name, String password) {
		synchronized (LOCK) {
			return newAcct(name, md5(password), "0");
		}
	}

	/** The last SMS code sent to this phone (null if none). */
	public static String smsCode(String phone) { return sms.get(phone); }

	/** The code of the last captcha image served. */
	public static String captcha() { return lastCaptcha; }

	/** The last request whose path ends with key or whose "d" or "action" parameter is key. */
	public static Map<String, String> last(String key) {
		synchronized (received) {
			for (int i = received.size() - 1; i >= 0; i--) {
				Map<String, String> m = received.get(i);
				if (m.get("path").endsWith(key) || key.equals(m.get("d")) || key.equals(m.get("action"))) return m;
			}
		}
		return null;
	}

	public static void reset() {
		synchronized (LOCK) {
			received.clear(); roles.clear(); accounts.clear(); giftSent.clear(); signins.clear();
			captchas.clear(); sms.clear(); regTokens.clear();
			latestVersionCode = 1; forceRealName = false; signinFailures = 0; lastCaptcha = null;
		}
	}

	// ---- request handling ----

	static class Reply {
		int status = 200;
		String type = "application/json;charset=utf-8";
		byte[] body = new byte[0];
		final List<String> cookies = new ArrayList<String>();

		Reply json(Object... kv) {
			body = gson.toJson(map(kv)).getBytes(StandardCharsets.UTF_8);
			return this;
		}

		Reply cookie(String name, String value) {
			// Domain=.example: the passport hosts share the session cookies, as the client expects.
			cookies.add(name + "=" + value + "; Domain=.example; Path=/");
			return this;
		}
	}

	static Reply notServed(Reply r) {
		r.status = 404;
		return e(r, 404, "not served");
	}

	/** A JSON answer: code, msg, then more keys and values. */
	static Reply e(Reply r, int code, String msg, Object... more) {
		Object[] kv = Arrays.copyOf(new Object[] {"code", code, "msg", msg}, 4 + more.length);
		System.arraycopy(more, 0, kv, 4, more.length);
		return r.json(kv);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static void serve(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> p = new LinkedHashMap<String, String>();
			parse(x.getRequestURI().getRawQuery(), p);
			byte[] in = readAll(x.getRequestBody());
			String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			if (ct.contains("form-urlencoded")) parse(new String(in, StandardCharsets.UTF_8), p);
			Map<String, String> cookies = new HashMap<String, String>();
			List<String> ch = x.getRequestHeaders().get("Cookie");
			if (ch != null) for (String h : ch) for (String c : h.split("[;,]")) {
				int e = c.indexOf('=');
				if (e > 0 && !c.trim().startsWith("$")) cookies.put(c.substring(0, e).trim(), c.substring(e + 1).trim());
			}
			JsonObject data = null;
			if (p.get("data") != null) {
				try {
					data = JsonParser.parseString(EncryptionUtils.strDeCode(p.get("data"))).getAsJsonObject();
				} catch (Exception e) {
					data = null;
				}
			}
			Map<String, String> rec = new LinkedHashMap<String, String>(p);
			rec.put("path", path);
			rec.put("scheme", x instanceof HttpsExchange ? "https" : "http");
			if (data != null) rec.put("data", data.toString());
			received.add(rec);
			Reply r;
			synchronized (LOCK) {
				r = answer(path, p, cookies, data, x.getRequestHeaders().getFirst("Range"));
			}
			for (String c : r.cookies) x.getResponseHeaders().add("Set-Cookie", c);
			x.getResponseHeaders().set("Content-Type", r.type);
			x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0) {
				OutputStream o = x.getResponseBody();
				o.write(r.body);
				o.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				x.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			x.close();
		}
	}

	static void parse(String q, Map<String, String> into) throws Exception {
		if (q == null || q.isEmpty()) return;
		for (char c : q.toCharArray()) if (c > 127) { // raw UTF-8 bytes read as Latin-1
			q = new String(q.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			break;
		}
		for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			if (e < 0) into.put(URLDecoder.decode(kv, "UTF-8"), "");
			else into.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static Reply answer(String path, Map<String, String> p, Map<String, String> ck, JsonObject data,
			String range) throws Exception {
		Reply r = new Reply();
		JsonObject req = data != null && data.get("request") instanceof JsonObject ? data.getAsJsonObject("request") : new JsonObject();
		if (path.equals("/index.php") && p.containsKey("action")) { // statistics (app.stats.example)
			return r.json("status", STATS_PROJECT.equals(v(p, "project")) && RequestSigner.sign(STATS_KEY, v(p, "data")).equals(v(p, "sign")));
		}
		if (path.equals("/index.php")) return index(String.valueOf(p.get("d")), ck, req, r);
		if (path.endsWith("/captcha")) {
			String sid = ck.containsKey("PHPSESSID") ? ck.get("PHPSESSID") : hex(16);
			String code = String.format("%04d", rnd.nextInt(10000));
			captchas.put(sid, code);
			lastCaptcha = code;
			r.type = "image/png";
			r.body = captchaPng(code);
			return r.cookie("PHPSESSID", sid);
		}
		if (path.startsWith("/clientapi/")) return passport(path.substring(11), p, ck, r);
		if (path.endsWith(".apk")) return apk(path, range, r);
		if (path.startsWith("/avatar/")) {
			r.type = "image/png";
			BufferedImage img = solid(160, 160, 0xFF000000 | path.hashCode() & 0xFFFFFF);
			Random grain = new Random(path.hashCode()); // grain as in a photo: the PNG (tens of KB) comes in more than one read
			for (int i = 0; i < 160 * 160; i++) img.setRGB(i % 160, i / 160, img.getRGB(0, 0) ^ grain.nextInt(64));
			r.body = png(img);
			return r;
		}
		return PAGES.containsKey(path) ? page(r, PAGES.get(path)) : notServed(r);
	}

	// ---- index.php?c=..&d=.. (api, assistant, update, pay, zhushou) ----

	static Reply index(String d, Map<String, String> ck, JsonObject req, Reply r)
			throws Exception {
		Acct byUid = acct("uid", s(req, "uid"));
		Acct signed = signedIn(ck);
		switch (d) {
			case "getSdkConfig":
				return e(r, 200, "ok", "sdkConfig", map("agreementUrl", "http://login.example/licence.html",
						"privacyUrl", "http://login.example/declare.html", "tipsForQQLogin", "QQ登录后请绑定手机号，以免账号丢失",
						"tipsAuthen", "根据国家规定，游戏用户需进行实名认证", "contactTel", "400-000-0000",
						"contactQQ", "800000000", "showQQLogin", 1));
			case "getGameUserInfo":
				if (signed == null) return e(r, 401, RELOGIN);
				return e(r, 200, "ok", "contents", "新服活动火热进行中", "userInfo", userInfo(signed));
			case "getUserCoinNum":
				if (signed == null) return e(r, 401, RELOGIN);
				return e(r, 200, "ok", "coinNum", signed.coin);
			case "realNameAuth": {
				String name = s(req, "realName"), id = s(req, "idNo").toUpperCase();
				if (byUid == null) return e(r, 401, "用户不存在");
				String birth = birthOf(id);
				if (name.length() < 2) return e(r, 400, "姓名格式错误");
				if (birth == null) return e(r, 400, "身份证号码错误");
				byUid.realName = name;
				byUid.idNo = id;
				byUid.birthDay = birth;
				return e(r, 200, "认证成功", "birthDay", birth, "realName", name, "idNo", mask(id));
			}
			case "getPayNotice":
				if (!"1".equals(s(req, "showEventDialog"))) return e(r, 1, "暂无公告");
				return e(r, 0, "ok", "info", map("title", "新服开启", "content", "新服开启，登录即送好礼",
						"contentUrl", "http://assistant.example/index.php?c=sdkApi&d=eventPage&screen=s",
						"contentUrlLand", "http://assistant.example/index.php?c=sdkApi&d=eventPage&screen=h"));
			case "getCouponList":
				return page(r, "代金券", byUid == null ? "请先登录" : "您暂无可用的代金券");
			case "getGiftList": {
				if (byUid == null) return e(r, 401, "请先登录");
				List<Object> info = new ArrayList<Object>();
				for (String[] g : GIFTS) {
					int total = Integer.parseInt(g[3]), sent = sent(g[0]);
					String mine = byUid.gifts.get(g[0]);
					info.add(map("id", g[0], "name", g[1], "content", g[2], "tip", "1".equals(g[4]) ? "绑定手机后可领取" : "",
							"endDate", "2099-12-31", "userGiftCode", mine == null ? "" : mine, "btnStatus", mine != null ? 4 : sent >= total ? 2 : 1));
				}
				return e(r, 0, "ok", "info", info);
			}
			case "getGiftCode": {
				String[] g = null;
				for (String[] x : GIFTS) if (x[0].equals(s(req, "giftId"))) g = x;
				if (byUid == null) return e(r, 401, "请先登录");
				if (g == null) return e(r, 1, "礼包不存在");
				int total = Integer.parseInt(g[3]);
				String mine = byUid.gifts.get(g[0]);
				if (mine != null) return e(r, 4, "您已领取过该礼包", "gift", mine, "giftSend", sent(g[0]), "giftTotal", total);
				if (sent(g[0]) >= total) return e(r, 5, "礼包已被抢光", "giftSend", total, "giftTotal", total);
				if ("1".equals(g[4]) && byUid.phone.isEmpty()) return e(r, 9, "请先绑定手机号");
				mine = "WJ" + g[0] + hex(4).toUpperCase();
				byUid.gifts.put(g[0], mine);
				giftSent.put(g[0], sent(g[0]) + 1);
				return e(r, 0, "领取成功", "gift", mine, "giftSend", sent(g[0]), "giftTotal", total);
			}
			case "getGoldNum": {
				double fee = req.has("fee") ? req.get("fee").getAsDouble() : 0;
				if (byUid == null || fee <= 0) return e(r, 1, "无金币奖励");
				return e(r, 0, "ok", "gold", (int) Math.round(fee * 10));
			}
			case "saveLog":
				return e(r, 0, "ok");
			case "saveUserGameInfo": {
				Map<String, String> role = new LinkedHashMap<String, String>();
				for (Map.Entry<String, JsonElement> e : req.entrySet())
					role.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
				roles.add(role);
				return e(r, 0, "ok");
			}
			case "checkNeedForcedUpdate": {
				int v = latestVersionCode;
				if (!req.has("versionCode") || req.get("versionCode").getAsInt() >= v) return e(r, 1, "已是最新版本");
				byte[] apk = apkBytes(v);
				return e(r, 0, "ok", "info", map("version", "1." + (v - 1), "versionCode", v,
						"packageName", "com.zykj.wujin", "url", "http://download.example/game/wujin_" + v + ".apk",
						"fileLength", String.format(java.util.Locale.US, "%.2fKB", apk.length / 1024.0),
						"fileMd5", md5(apk), "filename", "wujin_" + v));
			}
		}
		return PAGES.containsKey(d) ? page(r, PAGES.get(d)) : notServed(r);
	}

	// ---- passport: /clientapi/... ----

	static Reply passport(String api, Map<String, String> p, Map<String, String> ck, Reply r) {
		String phone = v(p, "phone"), code = v(p, "verify_code");
		boolean phoneOk = phone.matches("1\\d{10}");
		Acct me = signedIn(ck);
		switch (api) {
			case "check/IsShowCapCode":
				r.cookie("U", hex(16));
				return signinFailures >= 2 ? e(r, 1, "请输入验证码") : e(r, 0, "无需验证码");
			case "check/AutoMakeToken": {
				String t = hex(16);
				regTokens.add(t);
				return e(r, 200, "ok", "data", t);
			}
			case "check/CheckRepetitionName": {
				String n = v(p, "value");
				if (n.isEmpty()) return e(r, 400, "用户名格式错误");
				return accounts.containsKey(n) ? e(r, 300, "该用户名已被注册") : e(r, 200, "用户名可用");
			}
			case "reg/Username": {
				String n = v(p, "username"), pw = v(p, "password");
				if (!regTokens.remove(v(p, "identityId"))) return e(r, 403, "请求已失效，请重试");
				if ((signinFailures >= 2 || p.containsKey("captcha_code")) && !captchaOk(ck, p)) return e(r, 406, "验证码错误");
				if (n.isEmpty()) return e(r, 400, "用户名格式错误");
				if (accounts.containsKey(n)) return e(r, 300, "该用户名已被注册");
				if (pw.length() < 6) return e(r, 400, "密码至少6位");
				return issue(newAcct(n, md5(pw), "0"), r, "注册成功");
			}
			case "login/Username": {
				if (signinFailures >= 2 && !captchaOk(ck, p)) return e(r, 406, "验证码错误");
				Acct a = accounts.get(v(p, "username"));
				if (a == null) a = acct("phone", v(p, "username"));
				if (a == null || a.pwdMd5 == null || !a.pwdMd5.equalsIgnoreCase(v(p, "password"))) {
					signinFailures++;
					return e(r, 401, "用户名或密码错误");
				}
				signinFailures = 0;
				return issue(a, r, "登录成功");
			}
			case "login/Cookie":
				if (me == null) return e(r, 401, RELOGIN);
				signins.remove(ck.get("I"));
				return issue(me, r, "登录成功");
			case "login/Token":
				return tokenLogin(p.get("passid"), p.get("access"), r);
			case "qq/remote": {
				String t = v(p, "access_token");
				if (t.isEmpty() || v(p, "appid").isEmpty()) return e(r, 400, "QQ授权失败");
				String n = "qq_" + md5(t).substring(0, 10);
				Acct a = accounts.containsKey(n) ? accounts.get(n) : newAcct(n, null, "1");
				return issue(a, r, "登录成功");
			}
			case "check/Phone":
				if (!phoneOk) return e(r, 400, "手机号格式错误");
				if (!v(p, "check_code").isEmpty() && !captchaOk(ck, p)) return e(r, 406, "验证码错误");
				return e(r, 200, "ok", "data", map("status", acct("phone", phone) != null ? 1 : 0));
			case "sms/LoginCode":
			case "sms/RegCode":
				if (!phoneOk) return e(r, 400, "手机号格式错误");
				if (!captchaOk(ck, p)) return e(r, 406, "验证码错误");
				if (api.equals("sms/LoginCode") == (acct("phone", phone) == null))
					return e(r, 300, api.equals("sms/LoginCode") ? "该手机号未注册" : "该手机号已注册");
				return sendSms(phone, r);
			case "login/Phone":
			case "reg/Phone": {
				if (code.isEmpty() || !code.equals(sms.get(phone))) return e(r, 402, "短信验证码错误");
				Acct a = acct("phone", phone);
				if (api.equals("login/Phone") == (a == null)) return e(r, 300, a == null ? "该手机号未注册" : "该手机号已注册");
				sms.remove(phone);
				if (a == null) {
					a = newAcct("m" + phone, null, "2");
					a.phone = phone;
				}
				return issue(a, r, "登录成功");
			}
			case "password": {
				if (me == null) return e(r, 401, RELOGIN);
				String nw = v(p, "password_new");
				if (me.pwdMd5 != null && !me.pwdMd5.equals(md5(v(p, "password")))) return e(r, 401, "原密码错误");
				if (nw.length() < 6 || nw.length() > 16) return e(r, 400, "新密码需为6-16位");
				me.pwdMd5 = md5(nw);
				signins.remove(ck.get("I"));
				return issue(me, r, "密码修改成功");
			}
		}
		if (api.startsWith("phone/")) {
			if (me == null) return e(r, 401, RELOGIN);
			Acct other = acct("phone", phone);
			switch (api.substring(6)) {
				case "sendBindCode":
					if (!me.phone.isEmpty()) return e(r, 300, "账号已绑定手机");
					if (!phoneOk) return e(r, 400, "手机号格式错误");
					if (other != null) return e(r, 300, "该手机号已绑定其他账号");
					return sendSms(phone, r);
				case "sendVerifyCode":
					if (me.phone.isEmpty()) return e(r, 300, "账号未绑定手机");
					return sendSms(me.phone, r);
				case "checkVerifyCode":
					return codeOk(me.phone, code) ? e(r, 200, "验证成功") : e(r, 402, "验证码错误");
				case "sendEditCode":
					if (!codeOk(me.phone, code)) return e(r, 402, "原手机验证码错误");
					if (!phoneOk) return e(r, 400, "手机号格式错误");
					if (other != null) return e(r, 300, "该手机号已绑定其他账号");
					return sendSms(phone, r);
				case "bind":
				case "edit":
					if (api.endsWith("bind") != me.phone.isEmpty()) return e(r, 300, me.phone.isEmpty() ? "账号未绑定手机" : "账号已绑定手机");
					if (other != null) return e(r, 300, "该手机号已绑定其他账号");
					if (!codeOk(phone, code)) return e(r, 402, "验证码错误");
					sms.remove(phone);
					sms.remove(me.phone);
					me.phone = phone;
					return e(r, 200, api.endsWith("bind") ? "绑定成功" : "换绑成功");
			}
		}
		return notServed(r);
	}

	// ---- accounts, cookies, codes ----

	static Acct newAcct(String name, String pwdMd5, String regType) {
		Acct a = new Acct();
		a.name = name;
		a.pwdMd5 = pwdMd5;
		a.uid = String.valueOf(nextUid++);
		a.passid = String.valueOf(Long.parseLong(a.uid) * 7 + 5000000);
		a.regType = regType;
		accounts.put(name, a);
		return a;
	}

	static Acct acct(String field, String value) {
		if (value == null || value.isEmpty()) return null;
		for (Acct a : accounts.values())
			if (value.equals("uid".equals(field) ? a.uid : "passid".equals(field) ? a.passid : a.phone)) return a;
		return null;
	}

	static Acct signedIn(Map<String, String> ck) {
		String n = signins.get(ck.get("I"));
		return n == null ? null : accounts.get(n);
	}

	static Reply issue(Acct a, Reply r, String msg) {
		String i = hex(16);
		signins.put(i, a.name);
		return e(r.cookie("I", i), 200, msg, "data", map("I", i));
	}

	static Reply tokenLogin(String passid, String token, Reply r) {
		Acct a = acct("passid", passid);
		if (a == null || a.token.isEmpty() || !a.token.equals(token)) return e(r, 401, RELOGIN);
		return issue(a, r, "登录成功");
	}

	static Map<String, Object> userInfo(Acct a) {
		boolean real = !a.idNo.isEmpty();
		int check = forceRealName || real ? 1 : 0;
		return map("uname", a.name, "uid", a.uid, "passid", a.passid, "avatar", "http://assistant.example/avatar/" + a.uid + ".png",
				"regType", a.regType, "phone", a.phone, "coinNum", a.coin, "isRealName", real ? 1 : 0,
				"isCheckIDInfo", check, "birthDay", a.birthDay, "realName", a.realName, "idNo", real ? mask(a.idNo) : "");
	}

	/**
	 * No message goes out here. The six-digit code is only kept in the sms map, where smsCode()
	 * reads it, even though the reply says the code was sent. A real SMS code service delivers the
	 * code to the phone.
	 */
	static Reply sendSms(String phone, Reply r) {
		sms.put(phone, String.format("%06d", rnd.nextInt(1000000)));
		return e(r, 200, "验证码已发送");
	}

	static boolean codeOk(String phone, String code) {
		return !phone.isEmpty() && !code.isEmpty() && code.equals(sms.get(phone));
	}

	static boolean captchaOk(Map<String, String> ck, Map<String, String> p) {
		String want = captchas.get(ck.get("PHPSESSID"));
		String got = p.containsKey("captcha_code") ? p.get("captcha_code") : p.get("check_code");
		return want != null && want.equalsIgnoreCase(got);
	}

	/** yyyy-MM-dd from an 18-character ID number with a valid check digit, else null. */
	static String birthOf(String id) {
		if (!id.matches("\\d{17}[\\dX]")) return null;
		int sum = 0;
		for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
		if ("10X98765432".charAt(sum % 11) != id.charAt(17)) return null;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			f.setLenient(false);
			return new SimpleDateFormat("yyyy-MM-dd").format(f.parse(id.substring(6, 14)));
		} catch (Exception e) {
			return null;
		}
	}

	static String mask(String id) {
		return id.length() < 8 ? id : id.substring(0, 3) + id.substring(3, id.length() - 4).replaceAll(".", "*") + id.substring(id.length() - 4);
	}

	static int sent(String giftId) {
		Integer n = giftSent.get(giftId);
		return n == null ? 0 : n;
	}

	static String s(JsonObject o, String k) {
		return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
	}

	static String v(Map<String, String> p, String k) {
		return p.get(k) == null ? "" : p.get(k);
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		rnd.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	/** MD5 of a password as the client makes it: the low byte of each char. */
	static String md5(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
		return md5(b);
	}

	static String md5(byte[] b) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x & 0xff));
			return s.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- pages, images, the update package ----

	/** Web pages by path or by "d": title, text. */
	static final Map<String, String[]> PAGES = new HashMap<String, String[]>();
	static {
		String[][] t = {{"/licence.html", "用户协议", "这是游戏的用户协议。"}, {"/declare.html", "隐私政策", "这是游戏的隐私政策。"},
				{"/find", "找回密码", "请通过绑定的手机号找回密码。"}, {"eventPage", "活动", "新服开启，登录即送好礼。"},
				{"getPayActivityList", "活动", "新服开启，登录即送好礼。"}, {"loginByQq", "QQ账号绑定手机", "请在游戏内用QQ登录后绑定手机号。"},
				{"kefuH", "客服中心", "客服电话 400-000-0000，客服QQ 800000000"}};
		for (String[] x : t) PAGES.put(x[0], new String[] {x[1], x[2]});
		for (String k : new String[] {"kefuS", "kefuVipH", "kefuVipS"}) PAGES.put(k, PAGES.get("kefuH"));
	}

	static Reply page(Reply r, String... titleText) {
		String title = titleText[0], text = titleText[1];
		r.type = "text/html;charset=utf-8";
		r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		return r;
	}

	/** 3x5 pixel digits, one row of three bits after another. */
	static final int[] DIGITS = {0b111101101101111, 0b010110010010111, 0b111001111100111, 0b111001111001111,
			0b101101111001001, 0b111100111001111, 0b111100111101111, 0b111001001001001, 0b111101111101111,
			0b111101111001111};

	static byte[] captchaPng(String code) throws Exception {
		BufferedImage img = solid(84, 32, 0xFFEEF3F8);
		Random noise = new Random();
		for (int i = 0; i < 120; i++) img.setRGB(noise.nextInt(84), noise.nextInt(32), 0xFF9AA8B8);
		for (int k = 0; k < code.length(); k++) {
			int bits = DIGITS[code.charAt(k) - '0'], x0 = 6 + k * 19, y0 = 5 + noise.nextInt(3);
			for (int row = 0; row < 5; row++) for (int col = 0; col < 3; col++)
				if ((bits >> (14 - row * 3 - col) & 1) == 1)
					for (int dy = 0; dy < 4; dy++) for (int dx = 0; dx < 4; dx++)
						img.setRGB(x0 + col * 4 + dx, y0 + row * 4 + dy, 0xFF1F4E8C);
		}
		return png(img);
	}

	static BufferedImage solid(int w, int h, int argb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
		return img;
	}

	static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** The package of a version: a zip holding its version and a 256 KB payload, the same bytes every time. */
	static byte[] apkBytes(int version) throws Exception {
		byte[] apk = apks.get(version);
		if (apk != null) return apk;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("assets/version.txt"));
			z.write(("versionCode=" + version + "\n").getBytes(StandardCharsets.UTF_8));
			byte[] payload = new byte[256 * 1024];
			new Random(version).nextBytes(payload);
			ZipEntry e = new ZipEntry("assets/payload.bin");
			e.setMethod(ZipEntry.STORED);
			e.setSize(payload.length);
			CRC32 crc = new CRC32();
			crc.update(payload);
			e.setCrc(crc.getValue());
			z.putNextEntry(e);
			z.write(payload);
		}
		apks.put(version, apk = b.toByteArray());
		return apk;
	}

	/** GET /game/wujin_N.apk, with "Range: bytes=a-" for resuming. */
	static Reply apk(String path, String range, Reply r) throws Exception {
		Matcher m = Pattern.compile(".*/wujin_(\\d+)\\.apk").matcher(path);
		if (!m.matches() || Integer.parseInt(m.group(1)) > latestVersionCode) return notServed(r);
		byte[] all = apkBytes(Integer.parseInt(m.group(1)));
		r.body = all;
		Matcher rg = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		if (rg.matches()) {
			int from = Integer.parseInt(rg.group(1));
			r.status = from >= all.length ? 416 : 206;
			r.body = Arrays.copyOfRange(all, Math.min(from, all.length), all.length);
		}
		return r;
	}
}
