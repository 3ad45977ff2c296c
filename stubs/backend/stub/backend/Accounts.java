// Part of the back-end stand-in: sign-in of the three roles (customer, delivery person, merchant).
package stub.backend;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Accounts {

	static final String[] USERINF = { "rid", "userid", "headimg", "sexid", "integral", "birthday", "nickname", "mobile",
			"email", "tjh", "token", "addrsid", "balance", "sid" };
	static final String[] DEVIINF = { "rid", "dename", "Account", "sid", "No", "phone", "Plane", "Idnumber", "email",
			"eara", "price", "address", "whether", "Accident", "TJH", "DDSB", "TJRTC", "SHTC", "juese" };
	static final String[] MERTINF = { "uid", "sid", "juese", "Mname", "Marea", "MPrice", "OPwd", "msg", "TJM", "PTSF",
			"TJRSF", "DDSB", "TJRTC" };

	static void register(Backend b) {
		b.route("/CAPool/ClientLogin.aspx", r -> {
			String data = r.get("data"), uid = json(data, "uid").trim(), pwd = json(data, "pwd");
			Map<String, String> c = b.find("client", "mobile", uid);
			if (c == null) c = b.find("client", "userid", uid);
			if (c == null || !c.get("pwd").equals(pwd)) return Backend.data("201");
			c.put("token", Clients.token());
			return signedIn(c);
		});
		b.route("/AMAPI/DeviLogin.aspx", r -> {
			Map<String, String> d = b.find("delivery", "Account", r.get("field_2"));
			if (d == null || !d.get("pwd").equals(r.get("field_3"))) return Backend.data("201");
			return Backend.data("200", Backend.tag("Deviinf", d, DEVIINF));
		});
		b.route("/AMAPI/MertLogin.aspx", r -> {
			Map<String, String> m = b.find("merchant", "account", r.get("field_16"));
			if (m == null || !m.get("pwd").equals(r.get("field_17"))) return Backend.result("201");
			Map<String, String> res = new LinkedHashMap<>();
			res.put("code", "200");
			for (String k : MERTINF) res.put(k, m.get(k));
			return Backend.tag("result", res, null);
		});
	}

	/** The answer that signs the customer in (login, registering, a token by SMS code): the profile with its token. */
	static String signedIn(Map<String, String> client) {
		return Backend.data("200", Backend.tag("userinf", client, USERINF));
	}

	/** A string member of the small JSON objects the app posts in its "data" field, unescaped. */
	static String json(String data, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(data);
		return m.find() ? Orders.unescape(m.group(1)) : "";
	}
}
