// Part of the back-end stand-in: the customer's delivery addresses (the useraddr list; UpdUAddress: add, edit,
// delete) and a stand-in for Baidu's geocoding web service (api.map.baidu.com/geocoder/v2/), which can't be had.
// Both read the seed's table of districts: the geocoder knows the districts listed there and their coordinates; a
// district is served when it has a delivery area (Area), and an address elsewhere is refused with 502.
package stub.backend;

import java.util.*;

class Addresses {

	/** The columns of a useraddr row, in the order the list sends them. */
	static final String[] COLS = { "id", "sid", "KHID", "xml", "url", "ApType", "Address", "Ifvalid", "Area", "jwd",
			"psyid", "psynm", "contact", "cphone", "text" };
	/** An address's coordinates as the app sends them: "lng,lat". */
	static final String JWD = "-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?";

	static void register(Backend b) {
		// a customer's addresses (KHID the customer's rid), or the addresses of an area (PQID) in one state (Statu:
		// Ifvalid 0 pending, 1 invalid, 2 confirmed)
		b.list("useraddr", (r, t) -> {
			Map<String, String> by = Backend.by(t, "KHID", "Statu", "PQID");
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> a : b.table("useraddr"))
				if (Backend.match(a, "KHID", by.get("KHID")) && Backend.match(a, "Ifvalid", by.get("Statu"))
						&& Backend.match(a, "Area", by.get("PQID")))
					out.add(a);
			return out;
		});
		// address=<city + district + detail>: the district's coordinates; status 2 for an address it can't place
		b.route("/geocoder/v2/", r -> {
			Map<String, String> d = district(b, r.get("address"));
			if (d == null) return "<GeocoderSearchResponse><status>2</status></GeocoderSearchResponse>";
			return "<GeocoderSearchResponse><status>0</status><result><location><lng>" + d.get("lng") + "</lng><lat>"
					+ d.get("lat") + "</lat></location></result></GeocoderSearchResponse>";
		});
		b.route("/CAPool/UpdUAddress.aspx", r -> {
			String cmd = r.get("cmd").trim();
			if (cmd.equals("delt")) {
				Map<String, String> a = b.find("useraddr", "sid", r.get("sid").trim());
				// a customer's default address stays
				if (a == null || b.find("client", "addrsid", a.get("sid")) != null) return Backend.result("201");
				b.table("useraddr").remove(a);
				return Backend.data("200");
			}
			if (!cmd.equals("adit")) return Backend.result("201");
			if (!r.has("field_5")) return Delivery.confirm(b, r); // a delivery person confirms it (field_6)
			Map<String, String> c = b.find("client", "sid", r.get("field_5").trim());
			String rid = r.get("rid").trim(), jwd = r.get("field_8").trim();
			if (c == null || !jwd.matches(JWD)) return Backend.result("201");
			Map<String, String> d = district(b, r.get("field_1"));
			if (d == null || d.get("Area").isEmpty()) return Backend.result("502");
			Map<String, String> a;
			if (rid.equals("0")) {
				a = b.newRow("useraddr", "a", COLS);
				a.put("KHID", c.get("rid"));
				a.put("ApType", "useraddr");
			} else {
				a = b.find("useraddr", "id", rid);
				if (a == null || !a.get("KHID").equals(c.get("rid"))) return Backend.result("503");
			}
			// added or changed, it waits to be confirmed again (and given its delivery person then)
			a.put("Address", r.get("field_1").trim());
			a.put("Ifvalid", "0");
			a.put("Area", d.get("Area"));
			a.put("jwd", jwd);
			a.put("psyid", "");
			a.put("psynm", "");
			a.put("contact", r.get("field_13").trim());
			a.put("cphone", r.get("field_14").trim());
			a.put("text", r.get("field_12").trim());
			// a fresh map: the address's text (the remark) is not the text of <inf>
			Map<String, String> inf = new LinkedHashMap<>();
			inf.put("id", a.get("id"));
			inf.put("sid", a.get("sid"));
			return Backend.data("200", Backend.tag("inf", inf, null));
		});
	}

	/** The district row whose city and name begin the address (spaces ignored), or null. */
	static Map<String, String> district(Backend b, String address) {
		String s = address.replace(" ", "");
		for (Map<String, String> d : b.table("district"))
			if (s.startsWith(d.get("city") + d.get("name"))) return d;
		return null;
	}

	/** True when the customer may have that address as the default: it is theirs, or already their default. */
	static boolean canBeDefault(Backend b, Map<String, String> client, String sid) {
		Map<String, String> a = b.find("useraddr", "sid", sid);
		return sid.equals(client.get("addrsid")) || a != null && a.get("KHID").equals(client.get("rid"));
	}
}
