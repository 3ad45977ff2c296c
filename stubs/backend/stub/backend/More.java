// Part of the back-end stand-in: the account records behind the balance screens of the three roles (ShoppingSheet),
// feedback (PostCGMessage), a merchant's password change (SimplePlanCmd cmd=Merspwd), the profile fields a customer
// changes through UpdClienter, and the app's update: /xml/Version.xml from the version the stand-in holds, and the
// download of that version's APK (bytes the stand-in makes up).
package stub.backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

class More {

	/** Where the app finds the stand-in (its R.string.url). */
	static final String HOST = "http://app.shop-server.example";

	static void register(Backend b) {
		// MoreSetting's fields: sex (2 male, 1 female), birthday, nickname, email
		Clients.FIELDS.put("field_6", "sexid");
		Clients.FIELDS.put("field_10", "birthday");
		Clients.FIELDS.put("field_12", "nickname");
		Clients.FIELDS.put("field_15", "email");

		// the records of one account (sid: a customer's, a store's or a delivery person's sid) of the last Fdate
		// days, today counting as the first; newest first
		b.list("ShoppingSheet", (r, t) -> {
			Map<String, String> by = Backend.by(t, "sid", "Fdate");
			int days = Backend.toInt(by.getOrDefault("Fdate", "1").trim(), 1);
			Calendar from = Calendar.getInstance();
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			from.add(Calendar.DAY_OF_MONTH, 1 - Math.max(1, days));
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> rec : b.where("records", "userID", by.getOrDefault("sid", "")))
				if (!when(rec).before(from.getTime())) out.add(rec);
			out.sort((x, y) -> when(y).compareTo(when(x)));
			return out;
		});

		// userid is the sender's account by appid: 1 a customer's rid, 2 a merchant's uid, 3 a delivery person's sid
		b.route("/CAPool/PostCGMessage.aspx", r -> {
			String appid = r.get("appid").trim(), userid = r.get("userid").trim(), message = r.get("message").trim();
			Map<String, String> who = appid.equals("1") ? b.find("client", "rid", userid)
					: appid.equals("2") ? b.find("merchant", "uid", userid)
							: appid.equals("3") ? b.find("delivery", "sid", userid) : null;
			if (who == null) return Backend.result("404", "用户不存在");
			if (message.isEmpty()) return Backend.result("201", "反馈内容不能为空");
			Map<String, String> f = b.newRow("feedback", null);
			f.put("appid", appid);
			f.put("userid", userid);
			f.put("dtoken", r.get("dtoken"));
			f.put("contact", r.get("contact").trim());
			f.put("message", message);
			f.put("date", Backend.date(new Date()));
			return Backend.data("200");
		});

		// data: the store's sid * the old password * the new one (each URL-encoded)
		Shop.CMDS.put("Merspwd", r -> {
			String[] p = r.get("data").split("\\*", 3);
			Map<String, String> m = b.find("merchant", "sid", p[0].trim());
			if (m == null || p.length < 3) return Backend.result("404", "商家不存在");
			if (!m.get("pwd").equals(p[1])) return Backend.result("201", "原密码错误");
			if (p[2].length() < 6) return Backend.result("202", "新密码长度至少为6个字母或数字");
			m.put("pwd", p[2]);
			m.put("OPwd", p[2]);
			return Backend.result("200", "修改成功");
		});

		// the version the stand-in holds (the first appversion row) and where its APK is
		b.route("/xml/Version.xml", r -> {
			Map<String, String> v = version(b);
			if (v == null) return null;
			return "<update><version>" + Backend.esc(v.get("version")) + "</version><name>" + Backend.esc(v.get("name"))
					+ "</name><url>" + Backend.esc(HOST + "/CAPool/DownApp.aspx?v=" + v.get("version")) + "</url></update>";
		});
		// v: the version held; its APK is size bytes made from its name and version
		b.route("/CAPool/DownApp.aspx", r -> {
			Map<String, String> v = version(b);
			if (v == null || !v.get("version").equals(r.get("v").trim())) return null;
			int size = Integer.parseInt(v.get("size"));
			String line = "PK " + v.get("name") + " " + v.get("version") + "\n";
			StringBuilder sb = new StringBuilder(size);
			while (sb.length() < size) sb.append(line);
			sb.setLength(size);
			return sb.toString();
		});
	}

	static Map<String, String> version(Backend b) {
		List<Map<String, String>> v = b.table("appversion");
		return v.isEmpty() ? null : v.get(0);
	}

	/**
	 * When a record was made. A seed record's date may be "-N": N days before the stand-in first reads it, which
	 * then becomes its date.
	 */
	static Date when(Map<String, String> rec) {
		String d = rec.get("date").trim();
		SimpleDateFormat f = new SimpleDateFormat(Backend.DATE);
		if (d.startsWith("-")) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(d));
			rec.put("date", f.format(c.getTime()));
			return c.getTime();
		}
		try {
			return f.parse(d);
		} catch (ParseException e) {
			return new Date(0);
		}
	}
}
