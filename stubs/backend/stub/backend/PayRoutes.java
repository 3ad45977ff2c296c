// Part of the back-end stand-in: paying an order, from the customer's balance (PayByBalance) or after Alipay said it
// was paid (PayNotify). A paid order's status becomes "10", and the payment is one more row in "records".
package stub.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;

class PayRoutes {

	static void register(Backend b) {
		// token the customer's token, id the order's id, odid its code. Takes the order's total from the balance and
		// answers <result code="200" balance="new balance"/>, or 501 when the balance is below the total.
		b.route("/CAPool/PayByBalance.aspx", r -> {
			Map<String, String> user = Clients.byToken(b, r);
			if (user == null) return Backend.result("401", "请先登录");
			Map<String, String> order = order(b, r);
			if (order == null || !user.get("sid").equals(order.get("KHID"))) return Backend.result("404", "订单不存在");
			if (!unpaid(order)) return Backend.result("201", "订单已付款");
			BigDecimal price = new BigDecimal(order.get("total").trim());
			BigDecimal balance = new BigDecimal(user.get("balance").trim());
			if (balance.compareTo(price) < 0) return Backend.result("501");
			balance = balance.subtract(price).setScale(2, RoundingMode.HALF_UP);
			user.put("balance", balance.toPlainString());
			order.put("orderStatu", "10");
			record(b, order, price, "余额支付");
			Map<String, String> res = new LinkedHashMap<>();
			res.put("code", "200");
			res.put("balance", balance.toPlainString());
			return Backend.tag("result", res, null);
		});
		// id, odid, price of an order Alipay was paid for: marks it paid. A repeated notice of a paid order is
		// answered 200 again.
		b.route("/CAPool/PayNotify.aspx", r -> {
			Map<String, String> order = order(b, r);
			if (order == null) return Backend.result("404", "订单不存在");
			BigDecimal price = price(r);
			if (price == null) return Backend.result("400", "金额有误");
			if (unpaid(order)) {
				order.put("orderStatu", "10");
				record(b, order, price, "支付宝");
			} else if (!order.get("orderStatu").equals("10")) return Backend.result("201", "订单状态有误");
			return Backend.result("200");
		});
	}

	/** The order of form field id, if odid (when sent) is its code. */
	static Map<String, String> order(Backend b, Backend.Request r) {
		String id = r.get("id").trim(), odid = r.get("odid").trim();
		Map<String, String> order = id.isEmpty() ? null : b.find("orders", "id", id);
		if (order == null || (!odid.isEmpty() && !odid.equals(order.get("orderCode")))) return null;
		return order;
	}

	/** The customer's record of paying the order (see the records table in the seed). */
	static void record(Backend b, Map<String, String> order, BigDecimal price, String exchange) {
		Map<String, String> rec = b.newRow("records", "r");
		rec.put("userID", order.get("KHID"));
		rec.put("orderNum", order.get("orderCode"));
		rec.put("orderSID", order.get("sid"));
		rec.put("case", "购买商品");
		rec.put("Price", price.toPlainString());
		rec.put("Exchange", exchange);
		rec.put("Jprice", price.negate().toPlainString());
		rec.put("date", Backend.date(new Date()));
		rec.put("xml", "");
		rec.put("url", "");
		rec.put("ApType", "ShoppingSheet");
		rec.put("text", "");
	}

	static boolean unpaid(Map<String, String> order) {
		return order.get("orderStatu").equals("0") || order.get("orderStatu").equals("5");
	}

	/** Form field price as a non-negative amount, else null. */
	static BigDecimal price(Backend.Request r) {
		try {
			BigDecimal p = new BigDecimal(r.get("price").trim());
			return p.signum() < 0 ? null : p;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
