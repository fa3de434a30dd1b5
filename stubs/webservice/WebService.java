/*
 * Stand-in for the app's web service: the server behind every R.string.*_url (values/urls.xml),
 * getBalanceAPI, sip_domain_name, syn_contact_update_end_point, the push-token update and the
 * account-expiry calls of xmlrpc.XmlRpcHelper. A small HTTP server on loopback (JDK built-in
 * com.sun.net.httpserver) keeping its state in memory: POST form-encoded requests, JSON replies,
 * each endpoint's success code as the app's parsing expects it.
 *
 * Run on its own:  java webservice.WebService [PORT] [--voucher CODE=AMOUNT]... [--user NUMBER]...
 * From tests:      WebService.start(18080); ... WebService.pinFor("97333123456"); WebService.stop();
 * Every PIN "sent by SMS" is printed to stdout as one plain line and readable through pinFor.
 * Numbers are full international digits: country dial code followed by the mobile number.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WebService {
	public static final int DEFAULT_PORT = 18080;
	static final String SIP_DOMAIN = "localhost", SIP_PROXY = "localhost:5060";
	static final long VALIDITY_MILLIS = 30L * 24 * 60 * 60 * 1000;
	static final double[] DEFAULT_RATE = {0.020, 0.030}; // BHD per minute: internet, toll-free

	static class Account {
		String number, iAccount, sipId, sipPassword, apiPwd, custId, deviceId;
		BigDecimal balance = BigDecimal.ZERO.setScale(3);
		long expire;
	}

	private static HttpServer server;
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, String> pins = new HashMap<>();          // number -> PIN
	private static final Map<String, Account> users = new LinkedHashMap<>();  // number -> account
	private static final Map<String, BigDecimal> vouchers = new HashMap<>();  // unused code -> amount
	private static final Set<String> usedVouchers = new HashSet<>();
	private static final Map<String, String> syncKeys = new HashMap<>();      // unique_key -> UserId
	private static final Map<String, Map<String, String>> contacts = new HashMap<>(); // unique_key -> id -> number
	private static final Map<String, String> pushTokens = new HashMap<>();    // DeviceId -> token
	private static final Map<String, double[]> rates = new HashMap<>();       // destination prefix -> rates
	private static int nextAccount = 1001;

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--voucher") && i + 1 < args.length) {
				String[] kv = args[++i].split("=", 2);
				addVoucher(kv[0], kv[1]);
			} else if (args[i].equals("--user") && i + 1 < args.length) {
				addUser(args[++i]);
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		start(port);
		System.out.println("Web service listening on http://localhost:" + port + "/");
	}

	/** Starts the server on loopback; vouchers and users added before are kept. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) server.stop(0);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", WebService::serve);
		server.start();
	}

	/** Stops the server and forgets all state. */
	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
		pins.clear(); users.clear(); vouchers.clear(); usedVouchers.clear(); syncKeys.clear();
		contacts.clear(); pushTokens.clear(); rates.clear();
	}

	// ---- operator / test API ----

	/** The last PIN sent to a number (full international digits, or the mobile number alone). */
	public static synchronized String pinFor(String number) {
		String n = digits(number);
		if (pins.containsKey(n)) return pins.get(n);
		for (Map.Entry<String, String> e : pins.entrySet())
			if (e.getKey().endsWith(n)) return e.getValue();
		return null;
	}

	public static synchronized void addVoucher(String code, String amount) {
		vouchers.put(code, new BigDecimal(amount).setScale(3, RoundingMode.HALF_UP));
		usedVouchers.remove(code);
	}

	/** Adds a registered user (full international digits); returns its i_account. */
	public static synchronized String addUser(String number) {
		Account a = users.get(digits(number));
		return (a != null ? a : createAccount(digits(number))).iAccount;
	}

	public static synchronized boolean isUser(String number) {
		return users.containsKey(digits(number));
	}

	public static synchronized void setBalance(String number, String amount) {
		users.get(digits(number)).balance = new BigDecimal(amount).setScale(3, RoundingMode.HALF_UP);
	}

	public static synchronized String balanceOf(String number) {
		return users.get(digits(number)).balance.toPlainString();
	}

	/** Sets when the account of a number expires (millis since the epoch). */
	public static synchronized void setExpire(String number, long millis) {
		users.get(digits(number)).expire = millis;
	}

	/** Per-minute rates (internet, toll-free) for destinations starting with the prefix. */
	public static synchronized void setRate(String prefix, double internet, double tollfree) {
		rates.put(digits(prefix), new double[] {internet, tollfree});
	}

	// ---- HTTP ----

	private static void serve(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		Map<String, Object> reply;
		synchronized (WebService.class) {
			reply = handle(ex.getRequestURI().getPath(), params);
		}
		byte[] out = (reply == null ? "{\"error_code\":\"404\",\"error_msg\":\"Unknown endpoint\"}" : toJson(reply))
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static Map<String, Object> handle(String path, Map<String, String> p) {
		switch (path) {
			case "/service_verification": return serviceVerification(p);
			case "/verification": return verification(p);
			case "/contact_sync": return contactSync(p, false);
			case "/contact_sync_update": return contactSync(p, true);
			case "/balance": case "/get_balance": return balance(p);
			case "/purchase": return purchase(p);
			case "/minutes": return minutes(p);
			case "/sync_new_contact": case "/sync_updated_contact": return syncContacts(p);
			case "/sync_delete_contact": return deleteContacts(p);
			case "/gcm_update": return pushToken(p);
			case "/account_linked": return accountLinked(p);
			case "/account_expire": return accountExpire(p);
			default: return null;
		}
	}

	// ---- endpoints ----

	/** ccode, ID, device_id: sends a new 6-digit PIN; "000" with account_exists Y/N. */
	static Map<String, Object> serviceVerification(Map<String, String> p) {
		if (digits(p.get("ID")).isEmpty()) return reply("101", "Invalid mobile number");
		String number = fullNumber(p.get("ccode"), p.get("ID"));
		String pin = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		pins.put(number, pin);
		System.out.println("SMS to +" + number + ": PIN " + pin);
		Map<String, Object> r = reply("000", "PIN sent");
		r.put("account_exists", users.containsKey(number) ? "Y" : "N");
		return r;
	}

	/** ID, ccode, PIN, plan, account_exists, device_id: right PIN gives the account's details. */
	static Map<String, Object> verification(Map<String, String> p) {
		String number = fullNumber(p.get("ccode"), p.get("ID"));
		String pin = pins.get(number);
		if (pin == null) return reply("102", "No PIN was sent to this number");
		if (!pin.equals(p.get("PIN"))) return reply("103", "Invalid PIN, please try again");
		Account a = users.containsKey(number) ? users.get(number) : createAccount(number);
		a.deviceId = p.get("device_id");
		Map<String, Object> r = reply("000", "Verified");
		r.put("i_account", a.iAccount);
		r.put("sip_id", a.sipId);
		r.put("sip_password", a.sipPassword);
		r.put("api_pwd", a.apiPwd);
		r.put("sip_ip", SIP_DOMAIN);
		r.put("sip_proxy", SIP_PROXY);
		r.put("cust_ID", a.custId);
		return r;
	}

	/** AppId, UserId, DeviceId, gcm_apnsToken, os, Key, MD5 (+ unique_key for the update). */
	static Map<String, Object> contactSync(Map<String, String> p, boolean update) {
		String userId = p.get("UserId");
		if (!md5(p.get("AppId") + "*#" + userId + "*#" + p.get("Key")).equalsIgnoreCase(String.valueOf(p.get("MD5"))))
			return reply("0", "Authentication failed");
		String key = p.get("unique_key");
		if (update && !syncKeys.containsKey(key)) return reply("0", "Invalid unique key");
		if (!update) {
			key = null;
			for (Map.Entry<String, String> e : syncKeys.entrySet())
				if (e.getValue().equals(userId)) key = e.getKey();
			if (key == null) key = randomHex(16);
			syncKeys.put(key, userId);
		}
		pushTokens.put(p.get("DeviceId"), p.get("gcm_apnsToken"));
		Map<String, Object> r = reply("1", "Success");
		if (!update) r.put("unique_key", key);
		return r;
	}

	/** i_account, cust_ID, key (PIN), hash = md5(api_pwd + PIN + i_account). */
	static Map<String, Object> balance(Map<String, String> p) {
		Account a = authorized(p);
		if (a == null) return reply("104", "Authentication failed");
		Map<String, Object> r = reply("000", "Success");
		r.put("balance", a.balance.toPlainString());
		return r;
	}

	/** The balance request plus voucher_id: credits an unused voucher. */
	static Map<String, Object> purchase(Map<String, String> p) {
		Account a = authorized(p);
		if (a == null) return reply("104", "Authentication failed");
		String code = p.get("voucher_id");
		if (usedVouchers.contains(code)) return reply("106", "This voucher has already been used");
		BigDecimal amount = vouchers.remove(code);
		if (amount == null) return reply("105", "Invalid voucher code");
		usedVouchers.add(code);
		a.balance = a.balance.add(amount);
		Map<String, Object> r = reply("000", "Success");
		r.put("balance", a.balance.toPlainString());
		r.put("amount", amount.toPlainString());
		return r;
	}

	/** destination, type, i_account: per-minute prices and the minutes the balance buys. */
	static Map<String, Object> minutes(Map<String, String> p) {
		Account a = null;
		for (Account u : users.values())
			if (u.iAccount.equals(p.get("i_account"))) a = u;
		if (a == null) return reply("0", "Invalid account");
		String dest = digits(p.get("destination")).replaceFirst("^00", "");
		double[] rate = DEFAULT_RATE;
		int best = -1;
		for (Map.Entry<String, double[]> e : rates.entrySet())
			if (dest.startsWith(e.getKey()) && e.getKey().length() > best) {
				best = e.getKey().length();
				rate = e.getValue();
			}
		Map<String, Object> r = reply("1", "Success");
		r.put("internet_price_1", String.format(Locale.ROOT, "%.3f", rate[0]));
		r.put("internet_min", String.valueOf((long) Math.floor(a.balance.doubleValue() / rate[0])));
		r.put("tollfree_price_1", String.format(Locale.ROOT, "%.3f", rate[1]));
		r.put("tollfree_min", String.valueOf((long) Math.floor(a.balance.doubleValue() / rate[1])));
		return r;
	}

	/** AppId, unique_key, phone_no_list (JSON array of "id,number"), reset_sync: the app users among them. */
	static Map<String, Object> syncContacts(Map<String, String> p) {
		String key = p.get("unique_key");
		if (!syncKeys.containsKey(key)) return reply("0", "Invalid unique key");
		Map<String, String> book = contacts.computeIfAbsent(key, k -> new HashMap<>());
		if ("1".equals(p.get("reset_sync"))) book.clear();
		List<String> found = new ArrayList<>();
		for (String item : parseStringArray(p.get("phone_no_list"))) {
			String[] idNumber = item.split(",", 2);
			if (idNumber.length < 2) continue;
			book.put(idNumber[0], idNumber[1]);
			if (registered(idNumber[1])) found.add(item);
		}
		Map<String, Object> r = reply("1", "Success");
		r.put("contact", found);
		return r;
	}

	/** unique_key, contact_id (comma-separated ids). */
	static Map<String, Object> deleteContacts(Map<String, String> p) {
		if (!syncKeys.containsKey(p.get("unique_key"))) return reply("0", "Invalid unique key");
		Map<String, String> book = contacts.get(p.get("unique_key"));
		if (book != null)
			for (String id : String.valueOf(p.get("contact_id")).split(","))
				book.remove(id);
		return reply("1", "Success");
	}

	/** gcm_apnsToken, DeviceId. */
	static Map<String, Object> pushToken(Map<String, String> p) {
		pushTokens.put(p.get("DeviceId"), p.get("gcm_apnsToken"));
		return reply("1", "Token updated");
	}

	/** username, password (the SIP account): "1" with linked = "1" (verified through its number). */
	static Map<String, Object> accountLinked(Map<String, String> p) {
		Account a = sipAccount(p);
		if (a == null) return reply("0", "Invalid account");
		Map<String, Object> r = reply("1", "Success");
		r.put("linked", a.number != null ? "1" : "0");
		return r;
	}

	/** username, password: "1" with expire = millis timestamp. */
	static Map<String, Object> accountExpire(Map<String, String> p) {
		Account a = sipAccount(p);
		if (a == null) return reply("0", "Invalid account");
		Map<String, Object> r = reply("1", "Success");
		r.put("expire", String.valueOf(a.expire));
		return r;
	}

	// ---- helpers ----

	static Account createAccount(String number) {
		Account a = new Account();
		a.number = number;
		a.iAccount = String.valueOf(nextAccount++);
		a.sipId = number;
		a.sipPassword = randomHex(8);
		a.apiPwd = randomHex(8);
		a.custId = "C" + a.iAccount;
		a.expire = System.currentTimeMillis() + VALIDITY_MILLIS;
		users.put(number, a);
		return a;
	}

	static Account authorized(Map<String, String> p) {
		for (Account a : users.values())
			if (a.iAccount.equals(p.get("i_account")) && a.custId.equals(p.get("cust_ID"))
					&& md5(a.apiPwd + p.get("key") + a.iAccount).equalsIgnoreCase(String.valueOf(p.get("hash"))))
				return a;
		return null;
	}

	static Account sipAccount(Map<String, String> p) {
		for (Account a : users.values())
			if (a.sipId.equals(p.get("username")) && a.sipPassword.equals(p.get("password"))) return a;
		return null;
	}

	/** A contact number belongs to a user when it is the user's number, in full or without the country code. */
	static boolean registered(String contactNumber) {
		String n = digits(contactNumber).replaceFirst("^00", "");
		String local = n.replaceFirst("^0+", "");
		for (String number : users.keySet())
			if (number.equals(n) || (local.length() >= 6 && number.endsWith(local))) return true;
		return false;
	}

	static String fullNumber(String ccode, String id) {
		return digits(ccode) + digits(id).replaceFirst("^0+", "");
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static Map<String, Object> reply(String code, String message) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("error_code", code);
		r.put("error_msg", message);
		return r;
	}

	static String randomHex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) sb.append(String.format(Locale.ROOT, "%02x", random.nextInt(256)));
		return sb.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String toJson(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (sb.length() > 1) sb.append(',');
			sb.append(quote(e.getKey())).append(':');
			if (e.getValue() instanceof List) {
				sb.append('[');
				List<?> list = (List<?>) e.getValue();
				for (int i = 0; i < list.size(); i++) sb.append(i > 0 ? "," : "").append(quote(String.valueOf(list.get(i))));
				sb.append(']');
			} else {
				sb.append(quote(String.valueOf(e.getValue())));
			}
		}
		return sb.append('}').toString();
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** The strings of a JSON array of strings, e.g. ["7,+15550100","8,33123456"]. */
	static List<String> parseStringArray(String json) {
		List<String> out = new ArrayList<>();
		if (json == null) return out;
		for (int i = 0; i < json.length(); i++) {
			if (json.charAt(i) != '"') continue;
			StringBuilder sb = new StringBuilder();
			for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
				char c = json.charAt(i);
				if (c == '\\' && i + 1 < json.length()) {
					char e = json.charAt(++i);
					if (e == 'u' && i + 4 < json.length()) {
						sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
						i += 4;
					} else {
						sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
					}
				} else {
					sb.append(c);
				}
			}
			out.add(sb.toString());
		}
		return out;
	}
}
