/*
 * Robolectric tests of the cart tab (ShopCartFrameLayout), the confirm and pay screens, and the
 * orders tab (OrderInfoFrameLayout), run against the Backend from StandIn with customer c1 signed
 * in. A test opens a tab with cart() or orders() and taps views found by id in the visible view
 * tree with click(). After each tap it calls settle(), so any progress dialog is gone before the
 * asserts. Static fields carry state between screens: ShopCartFrameLayout.fragmentList holds
 * pushed pages, and PayActivity's statics hold the order id, code, price, subject and count that
 * each test reads after determine().
 */
package com.talranix.supermarket;

import static com.talranix.StandIn.customerSignIn;
import static com.talranix.StandIn.idle;
import static com.talranix.StandIn.started;
import static com.talranix.StandIn.text;
import static com.talranix.StandIn.toast;
import static com.talranix.StandIn.write;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.StandIn;
import com.talranix.entity.GetAddress;
import com.talranix.entity.OrderInfo;
import com.talranix.entity.UserInfo;
import com.talranix.alipay.PayActivity;
import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;

/** The cart, confirming an order, paying it, and the customer's orders, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // tall enough to lay out every row of the lists
public class CartOrderTest {

	/**
	 * The app's backend. Tests seed rows by copying existing ones under nextId, and check the rows
	 * the app changed.
	 */
	private Backend backend;
	private Application app;

	@Before
	public void setUp() throws Exception {
		backend = StandIn.backend();
		app = RuntimeEnvironment.getApplication();
		write("bool.b", "1");
		MainActivity.bool = 1;
		customerSignIn("13800000001"); // customer c1: goods of 赵六小馆 (m1, two rows) and 钱七便利超市 (m2) in the cart
		UserInfo.view_w = app.getResources().getDisplayMetrics().widthPixels; // as the sign-in screen sets it
		// Paying through Alipay is set to come back unpaid, which the unpaid-payment test relies
		// on. The toast record is cleared so each test reads only its own toasts.
		PayTask.setPaidForTest(false);
		ShadowToast.reset();
	}

	// ---- the jobs ----

	@Test
	public void cartGroupsByStoreAndSelectionKeepsToOneStore() {
		Activity a = cart(2);
		assertEquals(list("赵六小馆", "钱七便利超市"), texts(a, R.id.parent_title));
		assertEquals(list("共0件商品", "共0件商品"), texts(a, R.id.parent_total_nm));
		// The fee shown is 5, the delivery fee used in the totals below.
		assertEquals(a.getString(R.string.carriage) + "5", text(a, R.id.carriage));

		click(a, R.id.parent_checkbox, 0); // the whole of 赵六小馆: 28×1 + 5×2, and the fee once
		// 28 × 1 + 5 × 2 = 38, plus the fee 5, gives 43.0. The settle count 3 is the quantity sum
		// 1 + 2.
		assertEquals(a.getString(R.string.total) + " 43.0", text(a, R.id.total));
		assertEquals(a.getString(R.string.settle) + "(3)", text(a, R.id.settle));
		assertEquals(list(true, true, false), checked(a));

		click(a, R.id.sub_checkbox, 2); // an item of the other store clears the first
		assertEquals(list(false, false, true), checked(a));
		// The other store's row alone gives 2 × 3 = 6, plus 5, so 11.0. The plus button makes it 2
		// × 4 = 8, plus 5, so 13.0, and the settle count becomes 4.
		assertEquals(a.getString(R.string.total) + " 11.0", text(a, R.id.total));
		click(a, R.id.jia_button, 2);
		assertEquals(a.getString(R.string.total) + " 13.0", text(a, R.id.total));
		assertEquals(a.getString(R.string.settle) + "(4)", text(a, R.id.settle));
		assertEquals(list("x 1", "x 2", "x 4"), texts(a, R.id.sub_max));
		click(a, R.id.jian_button, 0); // 1 is the least
		assertEquals(list("x 1", "x 2", "x 4"), texts(a, R.id.sub_max));
		assertEquals("3", backend.find("cart", "sid", "sc3").get("num")); // a local change only
	}

	@Test
	public void deleteAnItemThenAStore() {
		Activity a = cart(2);
		click(a, R.id.sub_del, 0);
		StandIn.until(() -> texts(a, R.id.sub_goods_title).size() == 2);
		// The deleted row is removed from the backend as well as from the screen.
		assertNull(backend.find("cart", "sid", "sc1"));
		assertEquals(list("酸梅汤", "矿泉水"), texts(a, R.id.sub_goods_title));

		click(a, R.id.parent_del, 0);
		StandIn.until(() -> texts(a, R.id.parent_title).size() == 1);
		assertEquals(list("钱七便利超市"), texts(a, R.id.parent_title));
		assertNull(backend.find("cart", "sid", "sc2"));
		assertNotNull(backend.find("cart", "sid", "sc4")); // customer c2's row of the same store stays
		assertNotNull(backend.find("cart", "sid", "sc3"));
	}

	@Test
	public void settleShowsTheOrderAndDeterminePlacesItUnpaid() {
		Activity a = cart(2);
		click(a, R.id.parent_checkbox, 0);
		click(a, R.id.settle, 0);
		// Settle pushes one ConfirmActivity onto ShopCartFrameLayout.fragmentList. That page lists
		// the two selected goods with quantities 1 and 2 and the same 43.0 total.
		assertEquals(1, ShopCartFrameLayout.fragmentList.size());
		assertTrue(ShopCartFrameLayout.fragmentList.get(0) instanceof ConfirmActivity);
		assertEquals(a.getString(R.string.take_goods_address) + " 上海市黄浦区南京东路100号", text(a, R.id.take_goods_address));
		assertEquals(a.getString(R.string.take_goods_person) + " 张三", text(a, R.id.take_goods_person));
		assertEquals(list("红烧肉", "酸梅汤"), texts(a, R.id.goods_title));
		assertEquals(list("x 1", "x 2"), texts(a, R.id.max));
		assertEquals(a.getString(R.string.number) + " 3", text(a, R.id.number));
		assertEquals(a.getString(R.string.totalall) + " 43.0", text(a, R.id.totalall));

		determine(a);
		// The order is looked up by the id PayActivity keeps. It is unpaid (status 0) for c1 and
		// store m1, totals 43.0, and has one orderline per selected row; only the bought cart rows
		// are removed.
		Map<String, String> order = backend.find("orders", "id", PayActivity.orderID);
		assertEquals(order.get("orderCode"), PayActivity.odid);
		assertEquals("c1", order.get("KHID"));
		assertEquals("m1", order.get("Mrchid"));
		assertEquals("0", order.get("orderStatu"));
		assertEquals("43.0", order.get("total"));
		assertEquals(2, backend.where("orderline", "orderid", order.get("id")).size());
		assertNull(backend.find("cart", "sid", "sc1")); // the bought rows left the cart
		assertNull(backend.find("cart", "sid", "sc2"));
		assertNotNull(backend.find("cart", "sid", "sc3"));
		assertEquals("赵六小馆", PayActivity.subject);
		assertEquals("3", PayActivity.nb);
		assertTrue(PayActivity.price.startsWith("43.0&"));

		String price = PayActivity.price; // back unpaid, and the order placed again: the same amounts
		determine(a);
		assertEquals(price, PayActivity.price);
	}

	@Test
	public void payByBalanceMarksThePaidOrderAndClosesTheConfirmPage() {
		ActivityController<ShopCartFrameLayout> cart = cartTab(2);
		Activity a = cart.get();
		click(a, R.id.parent_checkbox, 0);
		click(a, R.id.settle, 0);
		// The cart is paused before PayActivity is built, as happens when the pay screen covers
		// it, and it is resumed after paying.
		cart.pause();
		PayActivity p = Robolectric.buildActivity(PayActivity.class, determine(a)).setup().get();
		assertEquals("￥43.00", text(p, R.id.pay_price_tv));
		p.findViewById(R.id.yuezhifu).performClick();
		StandIn.until(p::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("10", backend.find("orders", "id", PayActivity.orderID).get("orderStatu"));
		// Paying 43 from the balance leaves 157.00 in the client row and 157.0 in
		// UserInfo.balance, and the order status becomes 10.
		assertEquals("157.00", backend.find("client", "sid", "c1").get("balance"));
		assertEquals(157.0, UserInfo.balance, 0.001);

		cart.resume(); // back from paying: the confirm page closes and the cart reloads
		assertEquals(0, ShopCartFrameLayout.fragmentList.size());
		// After the reload only the second store is left, because the paid rows left the cart.
		StandIn.until(() -> texts(a, R.id.parent_title).equals(list("钱七便利超市")));

		Activity orders = orders(3);
		assertEquals("订单状态   已付款", texts(orders, R.id.order_state_tv).get(0));
	}

	@Test
	public void tooLittleBalanceOrAnUnpaidAlipayLeavesTheOrderUnpaid() {
		Activity a = cart(2);
		click(a, R.id.parent_checkbox, 0);
		click(a, R.id.settle, 0);
		PayActivity p = Robolectric.buildActivity(PayActivity.class, determine(a)).setup().get();
		Map<String, String> order = backend.find("orders", "id", PayActivity.orderID);
		backend.find("client", "sid", "c1").put("balance", "10.00"); // spent meanwhile elsewhere
		p.findViewById(R.id.yuezhifu).performClick();
		// With a balance of 10.00 against 43, the payment is refused and neither the order nor the
		// balance changes.
		toast("余额不足");
		assertEquals("0", order.get("orderStatu"));
		assertEquals("10.00", backend.find("client", "sid", "c1").get("balance"));

		p.findViewById(R.id.zhifubao).performClick(); // the billing stand-in answers unpaid
		toast("支付未完成");
		assertEquals("0", order.get("orderStatu"));
		// After the unpaid Alipay result the pay screen stays open and the confirm page's pop_bool
		// stays false.
		assertFalse(p.isFinishing());
		assertFalse(ConfirmActivity.pop_bool);
	}

	@Test
	public void ordersNewestFirstTenAPageWithStatusFilter() throws Exception {
		List<Map<String, String>> added = new ArrayList<>();
		for (int i = 0; i < 11; i++) added.add(order("0")); // with the seed's two: 13 orders of c1
		Activity a = orders(10);
		// Orders come newest first, ten to a page: the first row is the last order added (index
		// 10) and the tenth is index 1. Loading more adds the last three, ending with order id 1.
		assertEquals(added.get(10).get("id"), String.valueOf(shown(a).get(0).getId()));
		assertEquals(added.get(1).get("id"), String.valueOf(shown(a).get(9).getId()));
		assertEquals(a.getString(R.string.order_no) + added.get(10).get("orderCode"), texts(a, R.id.order_no_tv).get(0));
		assertEquals(a.getString(R.string.totalall) + "33.0", texts(a, R.id.total_tv).get(0)); // 28 + the fee
		a.findViewById(R.id.xlistview_footer_content).performClick(); // load more
		StandIn.until(() -> shown(a).size() == 13);
		assertEquals(1, shown(a).get(12).getId());
		a.findViewById(R.id.xlistview_footer_content).performClick();
		// A further load finds nothing and leaves the count at 13.
		toast("没有更多订单了");
		assertEquals(13, shown(a).size());

		a.findViewById(R.id.order_more_iv).performClick();
		ListView filters = a.findViewById(R.id.order_listview);
		// The filter list has eight entries. Position 5 leaves only the one order with status 50.
		assertEquals(8, filters.getAdapter().getCount());
		filters.performItemClick(null, 5, 5); // 已完成
		StandIn.until(() -> shown(a).size() == 1);
		assertEquals("(已完成)", text(a, R.id.order_title_state_tv));
		assertEquals("50", shown(a).get(0).getOrderStatu());

		StandIn.failNext(backend, "recharge"); // a refresh fails: the emptied list shows no order
		((OrderInfoActivity) OrderInfoFrameLayout.fm.findFragmentById(R.id.mainView)).onRefresh();
		toast("请求超时");
		settle();
		assertEquals(list(), texts(a, R.id.order_no_tv));
		StandIn.failNext(backend, "recharge"); // another filter fails: the last filter's orders are not shown
		a.findViewById(R.id.order_more_iv).performClick();
		filters.performItemClick(null, 2, 2); // 备货中
		toast("没有更多订单了");
		assertEquals("(备货中)", text(a, R.id.order_title_state_tv));
		// The title follows the new filter even though its request failed, and the list stays
		// empty.
		assertEquals(0, shown(a).size());
	}

	@Test
	public void deleteOnlyAFinishedRefusedOrUnpaidOrder() {
		Activity a = orders(2); // order 2 being stocked, order 1 finished
		// Order 2 is still in progress, so deleting it only shows a toast and IsDel stays 0. Order
		// 1 is finished, so deleting it sets IsDel to 1 and drops it from the list.
		click(a, R.id.del_bt, 0);
		assertEquals("订单正在进行中，不可以被删除哟", ShadowToast.getTextOfLatestToast());
		assertEquals("0", backend.find("orders", "id", "2").get("IsDel"));
		click(a, R.id.del_bt, 1);
		StandIn.until(() -> shown(a).size() == 1);
		assertEquals(2, shown(a).get(0).getId());
		assertEquals("1", backend.find("orders", "id", "1").get("IsDel"));
	}

	@Test
	public void payAnUnpaidOrderFromTheListThenANewOrderIsAnnounced() {
		Map<String, String> unpaid = order("0");
		ActivityController<OrderInfoFrameLayout> tab = Robolectric.buildActivity(OrderInfoFrameLayout.class).setup();
		Activity a = tab.get();
		// The two seeded orders plus the new unpaid one make three, with the new one first and
		// showing a pay button.
		StandIn.until(() -> shown(a).size() == 3);
		assertEquals(a.getString(R.string.pay), texts(a, R.id.pay_bt).get(0));
		click(a, R.id.pay_bt, 0);
		Intent pay = started(PayActivity.class);
		assertEquals(unpaid.get("id"), PayActivity.orderID);
		assertEquals(unpaid.get("orderCode"), PayActivity.odid);
		// 33.0 is one 28.0 dish plus the fee 5.
		assertEquals("33.0", PayActivity.price);
		assertEquals("红烧肉（28.0) X 1", PayActivity.body); // the price, not the image path
		tab.pause();
		PayActivity p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		p.findViewById(R.id.yuezhifu).performClick();
		StandIn.until(p::isFinishing);
		assertEquals("10", unpaid.get("orderStatu"));
		tab.resume();
		StandIn.until(() -> "订单状态   已付款".equals(texts(a, R.id.order_state_tv).get(0)));

		ShadowToast.reset();
		Map<String, String> newer = order("5"); // unpaid too
		tab.pause().resume();
		// The toast announces the newer order, but the list grows to four only after onRefresh.
		toast("有新订单，请下拉刷新查看");
		// the list's pull-down calls this (a drag here would also reach the end of the short list and load more)
		((OrderInfoActivity) OrderInfoFrameLayout.fm.findFragmentById(R.id.mainView)).onRefresh();
		StandIn.until(() -> shown(a).size() == 4);
		assertEquals(newer.get("id"), String.valueOf(shown(a).get(0).getId()));
		settle();
		assertEquals("订单状态   未付款", texts(a, R.id.order_state_tv).get(0)); // in the row that showed 已付款
	}

	@Test
	public void aFailedChangeOfTheDefaultAddressKeepsTheCart() {
		// Adds a second valid address for c1 as a copy of a1, so the address list offers a row to
		// change to.
		Map<String, String> other = new LinkedHashMap<>(backend.find("useraddr", "sid", "a1"));
		other.put("id", backend.nextId("useraddr", "id"));
		other.put("sid", "a" + other.get("id"));
		backend.insert("useraddr", other);
		Activity a = cart(2);
		a.findViewById(R.id.address_textview).performClick();
		String url = GetAddress.URLS;
		GetAddress.URLS = "http://127.0.0.1:1"; // the back end out of reach
		try {
			((ListView) a.findViewById(R.id.address_listview)).performItemClick(null, 1, 1);
			toast("更改默认地址失败，请重试");
		} finally {
			// The URL is restored in finally, so a failing check cannot leave later tests using a
			// URL nothing answers on.
			GetAddress.URLS = url;
		}
		// Both stores of the cart are still listed after the failed change.
		assertEquals(2, ((ListView) a.findViewById(R.id.store_listView)).getAdapter().getCount());
	}

	@Test
	public void aDefaultAddressGoneWhileAwayLoadsNoCartForIt() {
		ActivityController<ShopCartFrameLayout> tab = cartTab(2);
		backend.find("useraddr", "sid", "a1").put("Ifvalid", "1"); // a delivery person found it invalid
		tab.pause().resume();
		// Idling 1.5 seconds gives the resumed tab time to reload. With no valid default address,
		// it lists no store.
		StandIn.idleFor(1500);
		assertEquals(0, ((ListView) tab.get().findViewById(R.id.store_listView)).getAdapter().getCount());
	}

	@Test
	public void aGermanPhoneCountsTheCartAndTheOrdersInCents() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			Activity a = cart(2);
			click(a, R.id.parent_checkbox, 1); // 2 × 3 and the fee; the XPrice 2.5 × 3 is 7.5
			assertEquals(a.getString(R.string.total) + " 11.0", text(a, R.id.total));
			// An order line priced 12.5 must total 12.5 + 5 = 17.5 under the German locale.
			order("0").put("text", "[{\"d\":12.5,\"m\":1,\"p\":\"/img/g1.png\",\"i\":1,\"n\":\"红烧肉\"}]");
			assertEquals(a.getString(R.string.totalall) + "17.5", texts(orders(3), R.id.total_tv).get(0));
		} finally {
			Locale.setDefault(locale);
		}
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void settleRefusesNothingSelectedBelowTheMinimumAndMoreThanTwentyRows() {
		int orders = backend.table("orders").size();
		Activity a = cart(2);
		click(a, R.id.settle, 0);
		// With nothing selected, settling is refused first.
		assertEquals("亲！您还未选择您想买的哟...", ShadowToast.getTextOfLatestToast());
		click(a, R.id.sub_checkbox, 2); // 钱七便利超市: 3 × 2 below its minimum of 30
		click(a, R.id.settle, 0);
		assertEquals("亲，您还没有达到起送金额哟，请再添加一些喜欢的商品吧...", ShadowToast.getTextOfLatestToast());

		for (int i = 0; i < 19; i++) { // 21 rows of 赵六小馆
			Map<String, String> row = new LinkedHashMap<>(backend.find("cart", "sid", "sc2"));
			row.put("id", backend.nextId("cart", "id"));
			row.put("sid", "sc" + row.get("id"));
			backend.insert("cart", row);
		}
		Activity b = cart(2);
		click(b, R.id.parent_checkbox, 0);
		click(b, R.id.settle, 0);
		// Nineteen copies of sc2 plus the two existing rows make 21 rows. Settling all of them
		// exceeds the 20-row limit, so no confirm page is pushed and no order is written.
		assertEquals("亲，一次性最多只能购买20种商品哟...", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ShopCartFrameLayout.fragmentList.size());
		assertEquals(orders, backend.table("orders").size());
	}

	// ---- helpers ----

	/** Taps determine on the confirm page and returns the PayActivity it opens. */
	private Intent determine(Activity a) {
		a.findViewById(R.id.determine).performClick();
		return started(PayActivity.class);
	}

	/** The orders tab, once it shows that many orders. */
	private static Activity orders(int n) {
		Activity a = Robolectric.buildActivity(OrderInfoFrameLayout.class).setup().get();
		// settle() runs after the count wait, so no loading dialog is still showing when the
		// caller reads rows.
		StandIn.until(() -> shown(a).size() == n);
		settle();
		return a;
	}

	/** The orders the list holds, in its order. */
	private static List<OrderInfo> shown(Activity a) {
		ListView lv = a.findViewById(R.id.order_lv);
		List<OrderInfo> out = new ArrayList<>();
		// Only items that are OrderInfo are kept, so adapter items of any other type are skipped.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof OrderInfo) out.add((OrderInfo) lv.getAdapter().getItem(i));
		return out;
	}

	/** A further order of customer c1 in the stand-in, newer than the others: one 红烧肉. */
	private Map<String, String> order(String statu) {
		Map<String, String> o = new LinkedHashMap<>(backend.find("orders", "id", "1"));
		o.put("id", backend.nextId("orders", "id"));
		o.put("sid", "od" + o.get("id"));
		// The order code is a fixed prefix followed by the id padded to ten digits; id 3, for
		// example, gives the prefix plus 0000000003.
		o.put("orderCode", "20150107" + String.format("%010d", Integer.parseInt(o.get("id"))));
		o.put("orderStatu", statu);
		return backend.insert("orders", o);
	}

	/** The cart tab, once it shows that many stores. */
	private static Activity cart(int stores) {
		return cartTab(stores).get();
	}

	private static ActivityController<ShopCartFrameLayout> cartTab(int stores) {
		ActivityController<ShopCartFrameLayout> tab = Robolectric.buildActivity(ShopCartFrameLayout.class).setup();
		Activity a = tab.get();
		ListView lv = a.findViewById(R.id.store_listView);
		// Waits for that many store groups and at least one shown title, then calls settle().
		StandIn.until(() -> lv.getAdapter().getCount() == stores && !texts(a, R.id.parent_title).isEmpty());
		settle();
		return tab;
	}

	/** Clicks the n-th view with that id on the screen and waits for the screen to settle. */
	private static void click(Activity a, int id, int n) {
		// n counts only visible views with that id, in the depth-first order that views() returns.
		views(a.getWindow().getDecorView(), id).get(n).performClick();
		settle();
	}

	/** Waits until the screen's progress dialog (shown while its worker thread runs) is gone. */
	private static void settle() {
		// The wait ends when no dialog was ever shown or the latest one has closed.
		StandIn.until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		idle();
	}

	private static List<Boolean> checked(Activity a) {
		List<Boolean> out = new ArrayList<>();
		for (View v : views(a.getWindow().getDecorView(), R.id.sub_checkbox)) out.add(((CheckBox) v).isChecked());
		return out;
	}

	private static List<String> texts(Activity a, int id) {
		List<String> out = new ArrayList<>();
		for (View v : views(a.getWindow().getDecorView(), id)) out.add(((TextView) v).getText().toString());
		return out;
	}

	/** The shown views with that id, in screen order. */
	private static List<View> views(View root, int id) {
		List<View> out = new ArrayList<>();
		// An invisible or gone view hides its whole subtree, so nothing beneath it is returned.
		if (root.getVisibility() != View.VISIBLE) return out;
		if (root.getId() == id) out.add(root);
		// Each parent comes before its children, and children are searched in index order, which
		// gives depth-first order.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), id));
		return out;
	}

	@SafeVarargs
	private static <T> List<T> list(T... items) {
		return java.util.Arrays.asList(items);
	}
}
