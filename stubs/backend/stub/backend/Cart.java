// Part of the back-end stand-in: the customer's cart. The spct list (a customer's rows of one area) and taking rows
// out of it (UpdSPCart cmd=delt one row, cmd=deltall one store's rows); putting rows in (adit) is in Shop.
// The delete requests carry no user key: delt names a row (its sid), which is one customer's; deltall names only a
// store, so its customer is the one whose cart was last listed from the same network address.
package stub.backend;

import java.util.*;

class Cart {

	static void register(Backend b) {
		// KHID the customer's sid, PQID the area: the rows with the store's current name and minimum order and the
		// goods' current prices and image
		b.list("spct", (r, t) -> {
			Map<String, String> by = Backend.by(t, "KHID", "PQID");
			String user = by.getOrDefault("KHID", "");
			if (b.find("client", "sid", user) == null) return new ArrayList<>();
			remember(b, r.remote, user);
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> c : b.where("cart", "KHID", user)) {
				if (!Backend.match(c, "PQID", by.get("PQID"))) continue;
				Map<String, String> item = new LinkedHashMap<>(c);
				Map<String, String> s = b.find("store", "sid", c.get("Mrchid"));
				Map<String, String> g = b.find("goods", "sid", c.get("Goodsid"));
				if (s != null) {
					item.put("MrchName", s.get("title"));
					item.put("USAmount", s.get("SendMoney"));
				}
				if (g != null) {
					item.put("SPrice", g.get("SPrice"));
					item.put("XPrice", g.get("XPrice"));
					item.put("img", g.get("img"));
				}
				out.add(item);
			}
			return out;
		});
		// sid a cart row's sid; the other fields a request may carry are not used
		Shop.CART.put("delt", r -> {
			Map<String, String> c = b.find("cart", "sid", r.get("sid").trim());
			String user = customer(b, r.remote);
			if (c == null) return Backend.result("404", "购物车中没有此商品");
			if (user != null && !user.equals(c.get("KHID"))) return Backend.result("403", "不是您购物车中的商品");
			b.table("cart").remove(c);
			return Backend.data("200");
		});
		// sid a store's sid: that store's rows in the cart of the customer known at this address
		Shop.CART.put("deltall", r -> {
			String user = customer(b, r.remote), store = r.get("sid").trim();
			if (user == null) return Backend.result("401", "请先查看购物车");
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> c : b.where("cart", "KHID", user))
				if (c.get("Mrchid").equals(store)) rows.add(c);
			if (rows.isEmpty()) return Backend.result("404", "购物车中没有此店铺的商品");
			b.table("cart").removeAll(rows);
			return Backend.data("200");
		});
	}

	/** Notes whose cart was listed from that address (table "cartsession": addr, KHID). */
	static void remember(Backend b, String addr, String user) {
		Map<String, String> s = b.find("cartsession", "addr", addr);
		if (s == null) {
			s = new LinkedHashMap<>();
			s.put("addr", addr);
			b.insert("cartsession", s);
		}
		s.put("KHID", user);
	}

	/** The customer whose cart was last listed from that address, or null. */
	static String customer(Backend b, String addr) {
		Map<String, String> s = b.find("cartsession", "addr", addr);
		return s == null ? null : s.get("KHID");
	}
}
