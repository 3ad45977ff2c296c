// Part of the back-end stand-in: sign-in of the three roles, the customer's addresses, the merchant's store.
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
			if (c == null || !c.get("pwd").equals(pwd)) return "<data>" + Backend.result("201") + "</data>";
			c.put("token", UUID.randomUUID().toString().replace("-", ""));
			return "<data>" + Backend.result("200") + Backend.tag("userinf", c, USERINF) + "</data>";
		});
		b.route("/AMAPI/DeviLogin.aspx", r -> {
			Map<String, String> d = b.find("delivery", "Account", r.get("field_2"));
			if (d == null || !d.get("pwd").equals(r.get("field_3"))) return "<data>" + Backend.result("201") + "</data>";
			return "<data>" + Backend.result("200") + Backend.tag("Deviinf", d, DEVIINF) + "</data>";
		});
		b.route("/AMAPI/MertLogin.aspx", r -> {
			Map<String, String> m = b.find("merchant", "account", r.get("field_16"));
			if (m == null || !m.get("pwd").equals(r.get("field_17"))) return Backend.result("201");
			Map<String, String> res = new LinkedHashMap<>();
			res.put("code", "200");
			for (String k : MERTINF) res.put(k, m.get(k));
			return Backend.tag("result", res, null);
		});
		b.list("useraddr", (r, t) -> {
			Map<String, String> by = Backend.by(t, "KHID", "Statu", "PQID");
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> a : b.table("useraddr"))
				if (match(a, "KHID", by.get("KHID")) && match(a, "Ifvalid", by.get("Statu")) && match(a, "Area", by.get("PQID")))
					out.add(a);
			return out;
		});
		// the stores: a merchant's own (Meid), an area's (PQID), by kind (Type 1 dish / 2 shop) or category (CType);
		// _byMoney sorts by the minimum order, _byYDates by the opening hours
		b.list("Merchant", (r, t) -> {
			Map<String, String> by = Backend.by(t, "Meid", "PQID", "Type", "CType", "Money", "YDates");
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> s : b.table("store"))
				if (match(s, "Meid", by.get("Meid")) && match(s, "PQID", by.get("PQID")) && match(s, "Type", by.get("Type"))
						&& match(s, "CType", by.get("CType")))
					out.add(s);
			if (by.containsKey("Money")) out.sort(Comparator.comparingDouble(s -> Double.parseDouble(s.get("SendMoney"))));
			if (by.containsKey("YDates")) out.sort(Comparator.comparing(s -> s.get("statuDate")));
			return out;
		});
	}

	/** True when the filter is absent or the row's column holds it. */
	static boolean match(Map<String, String> row, String col, String want) {
		return want == null || want.equals(row.get(col));
	}

	/** A string member of the small JSON objects the app posts in its "data" field. */
	static String json(String data, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(data);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : "";
	}
}
