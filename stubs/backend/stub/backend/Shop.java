// Part of the back-end stand-in: what a customer browses and buys from. The home ads (adi), the store lists
// (Merchant_*), the dish categories (ccls), a store's goods categories and a customer's favourites (bdlb, changed by
// UpdUABinder), a store's goods (cmdt), one goods item's details (SimplePlanCmd cmd=GPdtInf) and putting goods in the
// customer's cart (UpdSPCart cmd=adit).
package stub.backend;

import java.util.*;

class Shop {

	/** SimplePlanCmd.aspx answers by its cmd; a module adds its own in its register: Shop.CMDS.put("Name", r -> ...). */
	static final Map<String, Backend.Route> CMDS = new HashMap<>();
	/** UpdSPCart.aspx answers by its cmd; a module adds its own in its register: Shop.CART.put("delt", r -> ...). */
	static final Map<String, Backend.Route> CART = new HashMap<>();

	/** The columns of a cart row (table "cart"), which are the attributes of an spct list item. */
	static final String[] CART_COLS = { "id", "sid", "KHID", "PQID", "xml", "url", "ApType", "title", "Mrchid", "Goodsid",
			"Goodid", "MrchName", "USAmount", "num", "img", "SPrice", "XPrice", "text" };
	/** The attributes of the <inf> that names a new or changed cart row or favourite. */
	static final String[] ID_SID = { "id", "sid" };

	static void register(Backend b) {
		b.route("/AMAPI/SimplePlanCmd.aspx", r -> {
			Backend.Route c = CMDS.get(r.get("cmd").trim());
			return c == null ? null : c.handle(r);
		});
		b.route("/CAPool/UpdSPCart.aspx", r -> {
			Backend.Route c = CART.get(r.get("cmd").trim());
			return c == null ? Backend.result("400", "未知命令") : c.handle(r);
		});

		// the ads of one place in the app (AppNm); an ad's pictures go out as a JSON array in its text
		b.list("adi", (r, t) -> {
			String place = Backend.by(t, "AppNm").get("AppNm");
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> ad : b.table("ad"))
				if (Backend.match(ad, "AppNm", place)) {
					StringBuilder json = new StringBuilder("[");
					for (Map<String, String> p : b.where("adpic", "ad", ad.get("sid")))
						json.append(json.length() > 1 ? "," : "").append("{\"nm\":").append(quote(p.get("nm")))
								.append(",\"id\":").append(quote(p.get("id"))).append(",\"fp\":").append(quote(p.get("fp")))
								.append(",\"at\":").append(quote(p.get("at"))).append('}');
					Map<String, String> item = new LinkedHashMap<>(ad);
					item.put("text", json.append(']').toString());
					out.add(item);
				}
			return out;
		});
		// the stores: a merchant's own (Meid), an area's (PQID), by kind (Type 1 dish / 2 shop) or category (CType);
		// _byMoney sorts by the minimum order, _byYDates by the opening hours
		b.list("Merchant", (r, t) -> {
			Map<String, String> by = Backend.by(t, "Meid", "PQID", "Type", "CType", "Money", "YDates");
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> s : b.table("store"))
				if (Backend.match(s, "Meid", by.get("Meid")) && Backend.match(s, "PQID", by.get("PQID"))
						&& Backend.match(s, "Type", by.get("Type")) && Backend.match(s, "CType", by.get("CType")))
					out.add(s);
			if (by.containsKey("Money")) out.sort(Comparator.comparingDouble(s -> Double.parseDouble(s.get("SendMoney"))));
			if (by.containsKey("YDates")) out.sort(Comparator.comparing(s -> s.get("statuDate")));
			return out;
		});
		// the dish categories under one parent (PrtNm); an item's id is the CType of the stores in it
		b.list("ccls", (r, t) -> {
			String parent = Backend.by(t, "PrtNm").get("PrtNm");
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> c : b.table("dishcls"))
				if (Backend.match(c, "PrtNm", parent)) out.add(c);
			return out;
		});
		// UseType a store's sid: that store's goods categories. UseType a customer's sid: the customer's favourites
		// (of one object: AppType its sid; of one kind: UseKind 400 stores / 500 goods), each the favoured store or
		// goods row with the binding's id, sid and kind as bdid, bdsid, bdtp.
		b.list("bdlb", (r, t) -> {
			Map<String, String> by = Backend.by(t, "UseType", "AppType", "UseKind");
			String owner = by.getOrDefault("UseType", "");
			if (b.find("store", "sid", owner) != null) return b.where("goodscls", "SDID", owner);
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> bd : b.where("binder", "UseType", owner)) {
				Map<String, String> obj = bound(b, bd.get("UseKind"), bd.get("AppType"));
				if (obj == null || !Backend.match(bd, "AppType", by.get("AppType"))
						|| !Backend.match(bd, "UseKind", by.get("UseKind")))
					continue;
				Map<String, String> item = new LinkedHashMap<>(obj);
				item.put("bdid", bd.get("id"));
				item.put("bdsid", bd.get("sid"));
				item.put("bdtp", bd.get("UseKind"));
				out.add(item);
			}
			return out;
		});
		// adit: field_5 the customer's sid favours field_6 (a store's sid with field_3 400, a goods sid with 500);
		// <inf sid> is the binding's sid, which delt (sid) takes to remove it
		b.route("/CAPool/UpdUABinder.aspx", r -> {
			String cmd = r.get("cmd").trim();
			if (cmd.equals("adit")) {
				String user = r.get("field_5").trim(), kind = r.get("field_3").trim(), obj = r.get("field_6").trim();
				if (b.find("client", "sid", user) == null) return Backend.result("404", "用户不存在");
				if (bound(b, kind, obj) == null) return Backend.result("404", "收藏的店铺或商品不存在");
				Map<String, String> bd = null;
				for (Map<String, String> old : b.where("binder", "UseType", user))
					if (old.get("UseKind").equals(kind) && old.get("AppType").equals(obj)) bd = old;
				if (bd == null) {
					bd = b.newRow("binder", "bd");
					bd.put("UseType", user);
					bd.put("UseKind", kind);
					bd.put("AppType", obj);
				}
				return Backend.data("200", Backend.tag("inf", bd, ID_SID));
			}
			if (cmd.equals("delt")) {
				Map<String, String> bd = b.find("binder", "sid", r.get("sid").trim());
				if (bd == null) return Backend.result("404", "收藏不存在");
				b.table("binder").remove(bd);
				return Backend.data("200");
			}
			return Backend.result("400", "未知命令");
		});
		// a store's goods (SDID its sid), of one category (FLID the category's sid) or with a keyword in the name
		// or description (KWords)
		b.list("cmdt", (r, t) -> {
			Map<String, String> by = Backend.by(t, "SDID", "FLID", "KWords");
			String kw = by.getOrDefault("KWords", "").trim().toLowerCase(Locale.ROOT);
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> g : b.table("goods"))
				if (Backend.match(g, "SDID", by.get("SDID")) && Backend.match(g, "FLID", by.get("FLID"))
						&& (has(g, "title", kw) || has(g, "the", kw)))
					out.add(g);
			return out;
		});
		// data: the goods sid
		CMDS.put("GPdtInf", r -> {
			Map<String, String> g = b.find("goods", "sid", r.get("data").trim());
			if (g == null) return null;
			StringBuilder sb = new StringBuilder("<root><result code=\"200\" statu=\"").append(Backend.esc(g.get("Status")))
					.append("\" id=\"").append(Backend.esc(g.get("id"))).append("\"/>");
			for (String[] e : new String[][] { { "titleCN", "title" }, { "max", "max" }, { "SPrice", "SPrice" },
					{ "XPrice", "XPrice" }, { "Btime", "Btime" }, { "img", "img" }, { "the", "the" } })
				sb.append('<').append(e[0]).append('>').append(Backend.esc(g.get(e[1]))).append("</").append(e[0]).append('>');
			return sb.append("</root>").toString();
		});
		// field_5 the customer's sid puts field_2 of goods field_3 (sid, named field_1) of store field_6 in the cart of
		// the area field_7; the same goods again adds to its count
		CART.put("adit", r -> {
			Map<String, String> user = b.find("client", "sid", r.get("field_5").trim());
			Map<String, String> g = b.find("goods", "sid", r.get("field_3").trim());
			Map<String, String> s = b.find("store", "sid", r.get("field_6").trim());
			int num = r.getInt("field_2", 0);
			String area = r.get("field_7").trim();
			if (user == null || g == null || s == null || !g.get("SDID").equals(s.get("sid"))) return Backend.result("404", "商品不存在");
			if (num < 1 || area.isEmpty()) return Backend.result("400", "数量或地区有误");
			if (g.get("Status").equals("0")) return Backend.result("201", "此商品已下架");
			for (Map<String, String> c : b.where("cart", "KHID", user.get("sid")))
				if (c.get("Goodsid").equals(g.get("sid")) && c.get("PQID").equals(area)) {
					c.put("num", String.valueOf(Integer.parseInt(c.get("num")) + num));
					return Backend.data("200", Backend.tag("inf", c, ID_SID));
				}
			Map<String, String> c = b.newRow("cart", "sc", CART_COLS);
			c.put("KHID", user.get("sid"));
			c.put("PQID", area);
			c.put("ApType", "spct");
			c.put("title", r.get("field_1").trim().isEmpty() ? g.get("title") : r.get("field_1").trim());
			c.put("Mrchid", s.get("sid"));
			c.put("Goodsid", g.get("sid"));
			c.put("Goodid", g.get("id"));
			c.put("MrchName", s.get("title"));
			c.put("USAmount", s.get("SendMoney"));
			c.put("num", String.valueOf(num));
			c.put("img", g.get("img"));
			c.put("SPrice", g.get("SPrice"));
			c.put("XPrice", g.get("XPrice"));
			return Backend.data("200", Backend.tag("inf", c, ID_SID));
		});
	}

	/** The store (kind 400) or goods (kind 500) that a favourite is of, or null. */
	static Map<String, String> bound(Backend b, String kind, String sid) {
		if ("400".equals(kind)) return b.find("store", "sid", sid);
		if ("500".equals(kind)) return b.find("goods", "sid", sid);
		return null;
	}

	/** True when the row's column holds the (lower-case) keyword. */
	static boolean has(Map<String, String> row, String col, String kw) {
		return String.valueOf(row.get(col)).toLowerCase(Locale.ROOT).contains(kw);
	}

	static String quote(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}
}
