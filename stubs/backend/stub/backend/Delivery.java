// Part of the back-end stand-in: the delivery person's side. The orders given to a delivery person
// (RechargeAff_bySHYID{sid}), their delivery sequence (UpdateROrder), the receipt code the customer shows at the
// hand-over (SimplePlanCmd cmd=Voucher), the delivery person's own record (UPDelivery), the confirmation of a
// customer's address (UpdUAddress without a customer, from Addresses) and the order notices texted to a customer.
// The status moves themselves (30 to 40 arrived, 40 to 50 handed over) are UpdRecharge field_8, in Merchant.
package stub.backend;

import java.util.*;

class Delivery {

	/** UPDelivery's form fields and the delivery columns they set; an empty field leaves the column as it is. */
	static final String[][] FIELDS = { { "field_1", "dename" }, { "field_6", "address" }, { "field_7", "phone" },
			{ "field_8", "Plane" }, { "field_9", "Idnumber" }, { "field_10", "email" }, { "field_13", "whether" },
			{ "field_14", "Accident" } };

	static void register(Backend b) {
		// the orders of the delivery person SHYID (its sid) still to fetch (30) or to hand over (40): the unsorted
		// ones (sortNum 0) first, then the others by their sequence number; the receipt code stays with the customer
		b.list("RechargeAff", (r, t) -> {
			String sid = Backend.by(t, "SHYID").getOrDefault("SHYID", "").trim();
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> o : b.where("orders", "SHYID", sid))
				if (onRound(o)) {
					Map<String, String> item = new LinkedHashMap<>(o);
					item.remove("vcode");
					out.add(item);
				}
			out.sort(Comparator.comparingInt(o -> Integer.parseInt(o.get("sortNum"))));
			return out;
		});

		// pos the order's place in the delivery person's round (a whole number above 0), rid the order's id
		b.route("/AMAPI/UpdateROrder.aspx", r -> {
			Map<String, String> o = b.find("orders", "id", r.get("rid").trim());
			int pos = r.getInt("pos", 0);
			if (o == null || !onRound(o)) return Backend.result("404", "订单不存在或已完成");
			if (pos < 1) return Backend.result("400", "序号有误");
			o.put("sortNum", String.valueOf(pos));
			return Backend.result("200");
		});

		// data: the order's id * the receipt code the customer gave; right only for an order being handed over
		Shop.CMDS.put("Voucher", r -> {
			String[] d = r.get("data").split("\\*", 2);
			Map<String, String> o = b.find("orders", "id", d[0].trim());
			if (o == null || !o.get("orderStatu").equals("40")) return Backend.result("404", "订单不存在或不在配送中");
			if (d.length < 2 || !o.get("vcode").equals(d[1].trim())) return Backend.result("201", "收货码错误");
			return Backend.result("200");
		});

		// id the delivery person's rid; field_13 "0" busy / "1" idle, field_14 "1" insured / "0" not
		b.route("/AMAPI/UPDelivery.aspx", r -> {
			Map<String, String> d = b.find("delivery", "rid", r.get("id").trim());
			if (d == null) return Backend.result("404", "配送员不存在");
			for (String f : new String[] { "field_13", "field_14" }) {
				String v = r.get(f).trim();
				if (!v.isEmpty() && !v.equals("0") && !v.equals("1")) return Backend.result("400", "状态有误");
			}
			for (String[] f : FIELDS) {
				String v = r.get(f[0]).trim();
				if (!v.isEmpty()) d.put(f[1], v);
			}
			return Backend.result("200", "修改成功");
		});
	}

	/**
	 * UpdUAddress cmd=adit from a delivery person (no customer in field_5): rid the address's id, still pending;
	 * field_6 "1" finds it invalid, "2" confirms it at field_8 "lng,lat", served then by the area's delivery person.
	 */
	static String confirm(Backend b, Backend.Request r) {
		Map<String, String> a = b.find("useraddr", "id", r.get("rid").trim());
		String s = r.get("field_6").trim(), jwd = r.get("field_8").trim();
		if (a == null) return Backend.result("404");
		if (!a.get("Ifvalid").equals("0")) return Backend.result("201");
		if (s.equals("2")) {
			if (!jwd.matches(Addresses.JWD)) return Backend.result("400");
			List<Map<String, String>> area = b.where("delivery", "eara", a.get("Area"));
			a.put("jwd", jwd);
			a.put("psyid", area.isEmpty() ? "" : area.get(0).get("sid"));
			a.put("psynm", area.isEmpty() ? "" : area.get(0).get("dename"));
		} else if (!s.equals("1")) return Backend.result("400");
		a.put("Ifvalid", s);
		return Backend.data("200");
	}

	/** True when the order is on its delivery person's round: still to fetch (30) or to hand over (40). */
	static boolean onRound(Map<String, String> order) {
		return order.get("orderStatu").equals("30") || order.get("orderStatu").equals("40");
	}

	/** True when the text is a notice of an order of that phone: it names the code of an order texted to it. */
	static boolean orderNotice(Backend b, String phone, String text) {
		for (Map<String, String> o : b.where("orders", "userPhone", phone))
			if (text.contains(o.get("orderCode"))) return true;
		return false;
	}
}
