// Part of the back-end stand-in: orders (/AMAPI/UpdRecharge.aspx). ReId "0" places a new order, unpaid (status 0):
// one row in "orders" (its goods lines kept verbatim as its text, the JSON array the app posted) and one row a goods
// line in "orderline". ReId an order's id changes that order, by the module whose form field the request carries.
package stub.backend;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Orders {

	/**
	 * The columns of an order row, the attributes of the order lists' items. KHID the customer's sid, SDID the
	 * merchant's uid (the store's Meid, which the merchant's lists send), Mrchid the store's sid, SHYID the delivery
	 * person's sid, addrsid the address's sid, orderStatu 0 unpaid / 5 / 10 paid / 20 / 30 / 40 / 50 done / 60
	 * refused, IsDel "1" once the customer deleted it, total what the customer pays (goods and delivery fee),
	 * addressType "10" delivered (20 fetched at the store), orderId the same as id.
	 */
	static final String[] COLS = { "id", "sid", "orderCode", "vcode", "KHID", "SDID", "Mrchid", "SHYID", "addrsid",
			"orderStatu", "IsDel", "total", "date", "sortNum", "rpos", "address", "addressJWD", "addressType", "userName",
			"userPhone", "SDName", "SDAddress", "Mname", "orderId", "ApType", "xml", "url", "text" };

	/** A change of an existing order. */
	interface Change {
		String apply(Backend.Request r, Map<String, String> order) throws Exception;
	}

	/**
	 * UpdRecharge.aspx with an order's ReId: the first change whose form field the request carries answers. A module
	 * adds its own in its register, e.g. Orders.CHANGES.put("field_8", (r, order) -> ...).
	 */
	static final Map<String, Change> CHANGES = new LinkedHashMap<>();

	static void register(Backend b) {
		b.route("/AMAPI/UpdRecharge.aspx", r -> {
			String reId = r.get("ReId").trim();
			if (reId.isEmpty() || reId.equals("0")) return place(b, r);
			Map<String, String> order = b.find("orders", "id", reId);
			if (order == null) return Backend.result("404", "订单不存在");
			for (Map.Entry<String, Change> c : CHANGES.entrySet())
				if (r.has(c.getKey())) return c.getValue().apply(r, order);
			return Backend.result("400", "未知操作");
		});
		// the orders of a customer (KHID its sid) or a merchant (SDID its uid), of one status or several (Statu
		// 10$20$30), not deleted (IsDel0); New newest first; VCode: each order carries its vcode anyway
		b.list("recharge", (r, t) -> {
			Map<String, String> by = Backend.by(t, "KHID", "SDID", "Statu", "IsDel", "New", "VCode");
			List<String> statu = by.containsKey("Statu") ? Arrays.asList(by.get("Statu").split("\\$")) : null;
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> o : b.table("orders"))
				if (Backend.match(o, "KHID", by.get("KHID")) && Backend.match(o, "SDID", by.get("SDID"))
						&& Backend.match(o, "IsDel", by.get("IsDel")) && (statu == null || statu.contains(o.get("orderStatu"))))
					out.add(o);
			if (by.containsKey("New")) out.sort((x, y) -> Long.compare(Long.parseLong(y.get("id")), Long.parseLong(x.get("id"))));
			return out;
		});
		// field_12 "1": the customer deletes the order (only a finished, refused or unpaid one)
		CHANGES.put("field_12", (r, order) -> {
			if (!r.get("field_12").trim().equals("1")) return Backend.result("400", "未知操作");
			if (!Arrays.asList("0", "5", "50", "60").contains(order.get("orderStatu")))
				return Backend.result("201", "订单正在进行中，不可以被删除");
			order.put("IsDel", "1");
			return Backend.data("200");
		});
	}

	/**
	 * A new order: field_5 the customer's sid, field_13 the store's sid, field_10 the delivery address's sid,
	 * field_14 its delivery person's sid, field_6 the total, field_9 the goods lines. Answers <result code="200"/>
	 * then <inf id odid/> (the order's id and code).
	 */
	static String place(Backend b, Backend.Request r) {
		Map<String, String> user = b.find("client", "sid", r.get("field_5").trim());
		Map<String, String> store = b.find("store", "sid", r.get("field_13").trim());
		Map<String, String> addr = b.find("useraddr", "sid", r.get("field_10").trim());
		if (user == null || store == null || addr == null) return Backend.result("404", "用户、店铺或地址不存在");
		if (!addr.get("KHID").equals(user.get("rid")) || !addr.get("Ifvalid").equals("2")) return Backend.result("201", "收货地址无效");
		if (store.get("Bstatus").equals("0")) return Backend.result("201", "店铺休息中");
		String total = r.get("field_6").trim();
		try {
			Double.parseDouble(total);
		} catch (NumberFormatException e) {
			return Backend.result("400", "金额有误");
		}
		List<Map<String, String>> lines = lines(r.get("field_9"));
		if (lines.isEmpty()) return Backend.result("400", "订单中没有商品");
		for (Map<String, String> l : lines) {
			Map<String, String> g = b.find("goods", "id", l.get("i"));
			int m = Backend.toInt(l.get("m"), 0);
			if (g == null || !g.get("SDID").equals(store.get("sid"))) return Backend.result("404", "商品不存在");
			if (g.get("Status").equals("0")) return Backend.result("201", g.get("title") + "已下架");
			if (m < 1 || m > Integer.parseInt(g.get("max"))) return Backend.result("201", g.get("title") + "库存不足");
		}

		Map<String, String> o = b.newRow("orders", "od", COLS);
		String id = o.get("id");
		Date now = new Date();
		o.put("orderCode", new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", Integer.parseInt(id)));
		o.put("vcode", String.format("%06d", new Random().nextInt(1000000)));
		o.put("KHID", user.get("sid"));
		o.put("SDID", store.get("Meid"));
		o.put("Mrchid", store.get("sid"));
		o.put("SHYID", r.get("field_14").trim());
		o.put("addrsid", addr.get("sid"));
		o.put("orderStatu", "0");
		o.put("IsDel", "0");
		o.put("total", total);
		o.put("date", Backend.date(now));
		o.put("sortNum", "0");
		o.put("address", addr.get("Address"));
		o.put("addressJWD", addr.get("jwd"));
		o.put("addressType", "10");
		o.put("userName", addr.get("contact"));
		o.put("userPhone", addr.get("cphone"));
		o.put("SDName", store.get("title"));
		o.put("SDAddress", store.get("Address"));
		o.put("Mname", store.get("title"));
		o.put("orderId", id);
		o.put("ApType", "recharge");
		o.put("text", r.get("field_9"));
		for (Map<String, String> l : lines) { // the app's keys: i goods id, n name, d price, m count, p image
			Map<String, String> row = b.newRow("orderline", null);
			row.put("orderid", id);
			for (String k : new String[] { "i", "n", "d", "m", "p" }) row.put(k, l.getOrDefault(k, ""));
		}
		Map<String, String> inf = new LinkedHashMap<>();
		inf.put("id", id);
		inf.put("odid", o.get("orderCode"));
		return Backend.data("200", Backend.tag("inf", inf, null));
	}

	/** The objects of a flat JSON array such as [{"d":12.5,"m":2,"p":"\/img\/g1.png","i":7,"n":"红烧肉"}], values as text. */
	static List<Map<String, String>> lines(String json) {
		List<Map<String, String>> out = new ArrayList<>();
		Matcher obj = Pattern.compile("\\{([^{}]*)\\}").matcher(json == null ? "" : json);
		while (obj.find()) {
			Map<String, String> line = new LinkedHashMap<>();
			Matcher kv = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+))").matcher(obj.group(1));
			while (kv.find()) line.put(kv.group(1), kv.group(2) != null ? unescape(kv.group(2)) : kv.group(3));
			out.add(line);
		}
		return out;
	}

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 == s.length()) {
				sb.append(c);
				continue;
			}
			char e = s.charAt(++i);
			if (e == 'u' && i + 4 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
		}
		return sb.toString();
	}
}
