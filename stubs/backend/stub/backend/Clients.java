// Part of the back-end stand-in: SMS codes (kept in the outbox instead of sent), registering a customer, a token
// by SMS code, changing the customer's own fields by token, and the plain HTML pages the app shows in a WebView.
package stub.backend;

import java.util.*;

class Clients {

	/** UpdClienter's form fields and the client columns they set. */
	static final Map<String, String> FIELDS = new LinkedHashMap<>();
	static {
		FIELDS.put("field_11", "pwd");
		FIELDS.put("field_17", "addrsid");
	}

	static void register(Backend b) {
		// isreg "1": a code for registering, refused ("Y") when the phone is already registered;
		// isreg "0": a code for resetting the password, refused ("W") when no customer has that phone, or a notice
		// of an order, sent to the order's phone.
		b.route("/CAPool/SendSMS.aspx", r -> {
			String phone = r.get("mphone").trim(), isreg = r.get("isreg").trim(), content = r.get("content");
			if (!phone.matches("\\d{11}") || content.isEmpty() || !(isreg.equals("1") || isreg.equals("0")))
				return Backend.result("400");
			boolean known = b.find("client", "mobile", phone) != null;
			if (isreg.equals("1") && known) return Backend.result("Y");
			if (isreg.equals("0") && !known && !Delivery.orderNotice(b, phone, content)) return Backend.result("W");
			b.outbox.add(new String[] { phone, content });
			System.out.println("[SMS outbox] " + phone + ": " + content); // where a person trying the app reads it
			return Backend.result("200");
		});
		b.route("/CAPool/ClientRegister.aspx", r -> {
			String data = r.get("data"), phone = Accounts.json(data, "mbp").trim(), pwd = Accounts.json(data, "pwd"),
					tjh = Accounts.json(data, "tjh").trim();
			if (!phone.matches("\\d{11}") || pwd.isEmpty()) return Backend.result("201", "手机号或密码有误");
			if (b.find("client", "mobile", phone) != null) return Backend.result("201", "该手机号已被注册");
			if (!tjh.isEmpty() && b.find("client", "userid", tjh) == null) return Backend.result("201", "推荐码不存在");
			Map<String, String> c = new LinkedHashMap<>();
			List<Map<String, String>> clients = b.table("client");
			for (String k : clients.isEmpty() ? Arrays.asList(Accounts.USERINF) : clients.get(0).keySet()) c.put(k, "");
			c.put("rid", b.nextId("client", "rid"));
			c.put("userid", b.nextId("client", "userid"));
			c.put("pwd", pwd);
			c.put("sexid", "0");
			c.put("integral", "0");
			c.put("mobile", phone);
			c.put("tjh", tjh);
			c.put("token", token());
			c.put("balance", "0.00");
			c.put("sid", "c" + c.get("rid"));
			if (!clients.isEmpty()) c.put("text", clients.get(0).get("text")); // the delivery fee the seeded customers pay
			b.insert("client", c);
			return Accounts.signedIn(c);
		});
		// Only a code that was sent to that phone gives a token.
		b.route("/CAPool/GetTokenBySMS.aspx", r -> {
			String phone = r.get("mphone").trim();
			Map<String, String> c = b.find("client", "mobile", phone);
			if (c == null || !sent(b, phone, r.get("smscode").trim())) return Backend.data("201");
			c.put("token", token());
			return Accounts.signedIn(c);
		});
		// The customer found by token gets the fields sent (none: just the profile back).
		b.route("/CAPool/UpdClienter.aspx", r -> {
			Map<String, String> c = byToken(b, r);
			if (c == null) return Backend.result("201");
			Map<String, String> set = new LinkedHashMap<>();
			for (Map.Entry<String, String> f : FIELDS.entrySet())
				if (r.has(f.getKey())) set.put(f.getValue(), r.get(f.getKey()));
			if (set.containsKey("pwd") && set.get("pwd").isEmpty()) return Backend.result("202");
			if (set.containsKey("addrsid") && !Addresses.canBeDefault(b, c, set.get("addrsid"))) return Backend.result("203");
			c.putAll(set);
			return Backend.data("200", profile(c));
		});
		b.route("/CAPool/ComHtmlPage.aspx", r -> {
			Map<String, String> p = b.find("htmlpage", "pagename", r.get("pagename").trim());
			if (p == null) return null;
			String title = Backend.esc(p.get("title"));
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
					+ title + "</title></head><body><h3>" + title + "</h3>" + p.get("body") + "</body></html>";
		});
	}

	/** True when a message in the outbox to that phone carries the code (as a number of its own). */
	static boolean sent(Backend b, String phone, String code) {
		if (!code.matches("\\d+")) return false;
		for (String[] m : b.outbox)
			if (m[0].equals(phone) && Arrays.asList(m[1].split("\\D+")).contains(code)) return true;
		return false;
	}

	/** The customer whose token the request's field "token" is, or null (an empty token is no one's). */
	static Map<String, String> byToken(Backend b, Backend.Request r) {
		String token = r.get("token").trim();
		return token.isEmpty() ? null : b.find("client", "token", token);
	}

	/** The customer's profile as UpdClienter answers it; the balance goes out as "balance" and as "price", the name
	 * the address panels read it by. */
	static String profile(Map<String, String> client) {
		Map<String, String> inf = new LinkedHashMap<>();
		for (String k : Accounts.USERINF) inf.put(k, client.get(k));
		inf.put("price", client.get("balance"));
		inf.put("text", client.get("text"));
		return Backend.tag("userinf", inf, null);
	}

	static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
